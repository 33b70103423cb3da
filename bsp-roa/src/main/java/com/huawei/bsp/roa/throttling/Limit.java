package com.huawei.bsp.roa.throttling;

/**
 * Limit of one method: permits per second for each caller of the chosen identity type.
 */
public class Limit {
    /**
     * Values outside [1, size] are clamped by ThrottlingAOP to the first or last identity.
     */
    private final int identity;

    private final int limit;

    /**
     * @param identity 1-based index into ThrottlingConfig.getIdentities()
     * @param limit permits per second, above 0
     */
    public Limit(int identity, int limit) {
        this.identity = identity;
        this.limit = limit;
    }

    public int getIdentity() {
        return identity;
    }

    public int getLimit() {
        return limit;
    }
}
