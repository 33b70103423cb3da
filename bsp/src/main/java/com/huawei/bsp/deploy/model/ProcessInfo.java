/*
 * Mutable model of one process entry, filled by the reader of the app version file and read back
 * through the Lombok getters.
 */
package com.huawei.bsp.deploy.model;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A process of the app version file: its MQ addresses, named endpoints and uds resources.
 */
@Getter
public class ProcessInfo {
    @Setter
    private String name;

    private List<IpPortPair> mQAddress = new ArrayList<>();

    /**
     * Keyed by field name; a repeated name replaces the earlier endpoint, and ConcurrentHashMap
     * throws on a null key or value.
     */
    private final Map<String, IpPortPair> values = new ConcurrentHashMap<>();

    private final Map<String, ResourceMeta> resourceMetas = new ConcurrentHashMap<>();

    public void setMQAddress(List<IpPortPair> mqAddress) {
        this.mQAddress = mqAddress;
    }

    public void setValue(String fieldName, String ip, String port) {
        values.put(fieldName, new IpPortPair(ip, port));
    }

    public void setResourceMeta(String name, ResourceMeta resourceMeta) {
        resourceMetas.put(name, resourceMeta);
    }

    /**
     * Null when nothing was stored under that exact name.
     */
    public ResourceMeta getResourceMeta(String name) {
        return resourceMetas.get(name);
    }
}
