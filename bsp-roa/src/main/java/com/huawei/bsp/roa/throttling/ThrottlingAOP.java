/*
 * Throttling advice run before a method call: when a config is set and enabled it takes one permit
 * from the global limiter and then one from a per-method limiter. The per-method key is the
 * declaring class name, a dot, the method name and an identity suffix from the key provider, so
 * different callers can get separate limiters. Limiters come from RateLimiterPool and are created
 * on first use with the configured rate. Failing to get a permit within one second throws
 * ServiceException with code 406.
 */
package com.huawei.bsp.roa.throttling;

import com.google.common.util.concurrent.RateLimiter;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.common.HttpContext;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;

/**
 * ThrottlingAOP.
 */
public class ThrottlingAOP {

    private ThrottlingConfig throttlingConfig;
    
    private IKeyProvider keyProvider;

    /**
     * Access control.
     * 
     * @param joinPoint
     *            joinPoint
     * @param context
     *            context
     */
    public void checkThrotting(JoinPoint joinPoint, HttpContext context) throws ServiceException {
        
        // No config means no throttling at all.
        if (throttlingConfig == null) {
            return;
        }

        if (!throttlingConfig.isEnable()) {
            return;
        }

        // A total of -1 or less turns off the global limit; the global permit is taken before the
        // per-method one.
        if (throttlingConfig.getTotal() > -1) {
            tryAquire(RateLimiterPool.TOTAL_KEY, throttlingConfig.getTotal());
        }

        Signature signature = joinPoint.getSignature();
        
        String className = signature.getDeclaringType().getName();
        String methodName = signature.getName();
        String key = className + "." + methodName;
        // Methods without a configured limit are throttled only by the global limiter.
        Limit limit = throttlingConfig.getCurIndentity(key);	  
        if (limit == null) {
            return;
        }
        
        // For example "com.a.Svc.get" plus a suffix gives each caller identity its own limiter.
        key += appendKey(limit, context);
                
        tryAquire(key, limit.getLimit());
    }
    
    private String appendKey(Limit limit, HttpContext context) {
        List<Identity> identities = throttlingConfig.getIdentities();
        
        if (identities == null || identities.isEmpty()) {
            return "";
        }
        
        // The 1-based index is clamped into 1..size: 0 picks the first identity, and 5 with three
        // identities picks the third.
        int limitIdentity = limit.getIdentity();
        if (limitIdentity <= 0) {
            limitIdentity = 1;
        }
        
        if (limitIdentity > identities.size()) {
            limitIdentity = identities.size();
        }
        
        Identity identity = identities.get(limitIdentity - 1);
        
        // Reached only when identities are configured, so keyProvider must be set in that case.
        String appendKey = keyProvider.getAppendKey(context, identity);
                
        if (appendKey == null) {
            appendKey = "";
        }
        
        return appendKey;
    }
    
    private void tryAquire(String key, int limit) throws ServiceException {
        RateLimiterVo limiter = RateLimiterPool.getInstance().getLimiter(key);
        // The add keeps the limiter that another thread may have added meanwhile.
        if (limiter == null) {
            // The rate is fixed when the limiter is created; a later change to the configured
            // limit does not reach an existing limiter until the sweeper removes it.
            limiter = RateLimiterPool.getInstance().addLimiter(key, limit);
        }
        
        if (limiter.getRateLimiter() == null) {
            throw new ServiceException("ACESS_THROTTLING", 406);
        }
        
        RateLimiter rateLimiter = limiter.getRateLimiter();
        // Waits up to one second for a permit; success refreshes lastTime so the sweeper keeps
        // this limiter.
        if (rateLimiter.tryAcquire(1L, TimeUnit.SECONDS)) {
            limiter.setLastTime(System.currentTimeMillis());
        } else {
            throw new ServiceException("ACESS_THROTTLING", 406);
        }
    }

    public ThrottlingConfig getThrottlingConfig() {
        return throttlingConfig;
    }

    public void setThrottlingConfig(ThrottlingConfig throttlingConfig) {
        this.throttlingConfig = throttlingConfig;
    }

    public IKeyProvider getKeyProvider() {
        return keyProvider;
    }

    public void setKeyProvider(IKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }
}
