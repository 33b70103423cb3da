package com.huawei.bsp.roa.throttling;

/**
 * A type of caller identity (such as user or client address) that a limit is counted by.
 */
public class Identity {
    /**
     * Passed to IKeyProvider, which derives the caller's key from it.
     */
    private final String name;

    public Identity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
