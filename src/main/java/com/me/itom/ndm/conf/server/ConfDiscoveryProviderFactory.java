/*
 * Chooses a discovery provider from the template's isConfV1 flag: V1 templates get
 * ConfDiscoveryProvider and all others get ConfV2DiscoveryProvider. Each three-argument overload,
 * picked by the static type of its second argument, serves only one template kind and throws for
 * the other.
 */
package com.me.itom.ndm.conf.server;

import com.adventnet.persistence.DataObject;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.config.DeviceTemplateConfig;

public class ConfDiscoveryProviderFactory {
    public static ConfDiscoveryProvider create(DeviceTemplateConfig deviceTemplateConfig){
        if(deviceTemplateConfig.isConfV1()){
            return new ConfDiscoveryProvider(deviceTemplateConfig);
        }else{
            return new ConfV2DiscoveryProvider(deviceTemplateConfig);
        }
    }

    public static ConfDiscoveryProvider create(DeviceTemplateConfig deviceTemplateConfig, DataObject dataObject, boolean isChildDiscovery) throws ConfException{
        if(deviceTemplateConfig.isConfV1()){
            return new ConfDiscoveryProvider(deviceTemplateConfig,dataObject,isChildDiscovery);
        }else{
           throw new ConfException("Unsupported operation except for conf V1 device template type");
        }
    }

    /**
     * A V1 template here throws an unchecked RuntimeException, not the declared ConfException, so
     * a caller that catches only ConfException will not see it.
     */
    public static ConfDiscoveryProvider create(DeviceTemplateConfig deviceTemplateConfig, ConfDeviceDO dataObject, boolean isChildDiscovery) throws ConfException{
        if(deviceTemplateConfig.isConfV1()){
            throw new RuntimeException("The operation is not supported for conf V1 device template type");
        }else{
            return  new ConfV2DiscoveryProvider(deviceTemplateConfig,dataObject,isChildDiscovery);
        }
    }
}
