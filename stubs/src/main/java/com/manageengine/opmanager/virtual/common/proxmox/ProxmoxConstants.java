/* Stand-in for the host's ProxmoxConstants: Proxmox device types and the answer keys kept as additional data. */
package com.manageengine.opmanager.virtual.common.proxmox;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The ADDNPROPS_* lists name answer keys the processor moves into one JSON column; none of them
 * is read from the row afterwards (unique_id, name, nodename, ostype, type, ... stay out).
 */
public class ProxmoxConstants {

    public static final List<String> ADDNPROPS_CLUSTER = Arrays.asList("version", "quorate", "nodes");
    public static final List<String> ADDNPROPS_NODE = Arrays.asList("level", "uptime", "ssl_fingerprint", "kversion", "pveversion");
    public static final List<String> ADDNPROPS_NODEDISK = Arrays.asList("disk_gpt", "disk_model", "disk_serial", "disk_vendor", "disk_wwn", "disk_health");
    public static final List<String> ADDNPROPS_VM = Arrays.asList("tags", "lock", "pid", "qmpstatus", "machine", "bios");
    public static final List<String> ADDNPROPS_LXC = Arrays.asList("tags", "lock", "pid", "swap", "maxswap", "arch");
    public static final List<String> ADDNPROPS_STORAGE = Arrays.asList("content", "plugintype", "path", "active");
    public static final List<String> ADDNPROPS_SPVOLUME = Arrays.asList("vol_format", "vol_ctime", "vol_notes", "vol_parent", "vol_protected");

    /** Template device types whose entities become managed devices. */
    public static final Collection<String> PROXMOX_MO_DEVICETYPES = Arrays.asList("Proxmox Node", "Proxmox Virtual Machine", "Proxmox Container");
}
