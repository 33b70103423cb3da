package com.huawei.bsp.deploy.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A database entry of the app version file.
 */
@Getter
@Setter
public class Database {
    private String dbInstanceName;

    private String dbName;

    private String type;

    private String serverName;

    /**
     * Read with Jackson asInt, so non-numeric text is stored as 0.
     */
    private int port;

    private String user;

    /**
     * The passwd value, kept as it stands in the file.
     */
    private String xxx;
}
