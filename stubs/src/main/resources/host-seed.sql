-- Stand-in for what the host itself holds before the module starts: its device categories, its
-- own device types and its settings. MERGE keeps a second start from adding them again.
MERGE INTO CategoryDefinition (CATEGORYID, CATEGORYNAME, MAPDISPLAY, POLICYNAME) KEY (CATEGORYNAME) VALUES
    (1, 'Server', 'Servers', 'Server Policy'),
    (2, 'Desktop', 'Desktops', 'Desktop Policy'),
    (3, 'Router', 'Routers', 'Router Policy'),
    (4, 'Switch', 'Switches', 'Switch Policy'),
    (5, 'Firewall', 'Firewalls', 'Firewall Policy'),
    (6, 'Wireless', 'Wireless', 'Wireless Policy'),
    (7, 'Virtualization', 'Virtualization', 'Virtualization Policy'),
    (8, 'Storage', 'Storage', 'Storage Policy');
MERGE INTO ParentCategory (CATEGORYID, PARENTNAME) KEY (CATEGORYID) VALUES (1, NULL), (2, NULL), (3, NULL),
    (4, NULL), (5, NULL), (6, NULL), (7, NULL), (8, NULL);
MERGE INTO DevicePackage (DEVICETYPEID, DEVICETYPE, CATEGORY, VENDORID) KEY (DEVICETYPE) VALUES
    (101, 'Linux Server', 'Server', 1),
    (102, 'Windows Server', 'Server', 2),
    (103, 'Generic Router', 'Router', 3);
MERGE INTO DevicePackage (DEVICETYPEID, DEVICETYPE, CATEGORY, VENDORID) KEY (DEVICETYPE) VALUES
    (111, 'Celona Orchestrator', 'Wireless', 11),
    (112, 'Celona Edge Express', 'Wireless', 11),
    (113, 'Celona Access Points', 'Wireless', 11);
MERGE INTO DevicePackage (DEVICETYPEID, DEVICETYPE, CATEGORY, VENDORID) KEY (DEVICETYPE) VALUES
    (121, 'Proxmox Cluster', 'Virtualization', 12),
    (122, 'Proxmox Node', 'Virtualization', 12),
    (123, 'Proxmox Virtual Machine', 'Virtualization', 12),
    (124, 'Proxmox Container', 'Virtualization', 12),
    (125, 'Proxmox Storage', 'Storage', 12),
    (126, 'Proxmox Resource Pool', 'Virtualization', 12);
MERGE INTO SystemSettings (PROPNAME, PROPVAL) KEY (PROPNAME) VALUES ('enableScriptDiscovery', 'true');
