package com.huawei.bsp.deploy.model;

import lombok.Builder;
import lombok.Getter;

/**
 * A uds resource of a process: its name and socket path.
 */
@Getter
@Builder
public class ResourceMeta {
    /**
     * There are no setters, so the values are fixed once built.
     */
    private String name;

    private String uds;
}
