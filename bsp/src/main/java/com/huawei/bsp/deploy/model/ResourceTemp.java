package com.huawei.bsp.deploy.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A uds entry as it stands in the app version file.
 */
@Getter
@Setter
public class ResourceTemp {
    private String name;

    /**
     * A relative path; the loader prefixes a UDS root and the file separator.
     */
    private String path;
}
