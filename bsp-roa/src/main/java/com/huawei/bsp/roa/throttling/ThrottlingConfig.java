package com.huawei.bsp.roa.throttling;

import java.util.List;
import java.util.Map;

/**
 * Throttling settings: on/off, the global permits per second and the per-method limits.
 */
public class ThrottlingConfig {
    private final boolean enable;

    private final int total;

    /**
     * Keyed by "className.methodName" without parameter types.
     */
    private final Map<String, Limit> limits;

    private final List<Identity> identities;

    /**
     * @param enable whether throttling is on
     * @param total global permits per second; -1 or below turns the global limit off
     * @param limits limits by "className.methodName"
     * @param identities the caller-identity types that Limit.getIdentity() indexes (from 1)
     */
    public ThrottlingConfig(boolean enable, int total, Map<String, Limit> limits, List<Identity> identities) {
        this.enable = enable;
        this.total = total;
        // The map and list are kept as given, not copied, so later changes by the caller show
        // here.
        this.limits = limits;
        this.identities = identities;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getTotal() {
        return total;
    }

    /**
     * @param methodKey "className.methodName"
     * @return the method's limit, or null when it is not limited
     */
    public Limit getCurIndentity(String methodKey) {
        // A null map means no method is limited.
        return limits == null ? null : limits.get(methodKey);
    }

    public List<Identity> getIdentities() {
        return identities;
    }
}
