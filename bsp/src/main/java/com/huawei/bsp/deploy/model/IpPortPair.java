package com.huawei.bsp.deploy.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An ip and port of a process endpoint.
 */
@Getter
@AllArgsConstructor
public class IpPortPair {
    private String ip;

    /**
     * Kept as text, as read from the file; it is not checked to be numeric.
     */
    private String port;
}
