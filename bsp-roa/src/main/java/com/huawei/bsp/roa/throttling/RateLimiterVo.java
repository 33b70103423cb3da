/*
 * Pairs a Guava RateLimiter with the key it throttles and the time it was last used successfully,
 * which the pool's sweeper compares against its idle timeout.
 */
package com.huawei.bsp.roa.throttling;

import com.google.common.util.concurrent.RateLimiter;

/**
 * Rate limiter value object.
 */
public class RateLimiterVo {
    private String key;
    private RateLimiter rateLimiter;
    private long lastTime;
    
    public RateLimiterVo(String key, int count) {
        this.key=key;
        // count is permits per second; Guava rejects zero or negative rates with
        // IllegalArgumentException.
        this.rateLimiter = RateLimiter.create(count);
        // Starting at creation time keeps a new limiter from being swept before its first use.
        this.lastTime = System.currentTimeMillis();
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public RateLimiter getRateLimiter() {
        return rateLimiter;
    }
    
    public void setRateLimiter(RateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }
    
    public long getLastTime() {
        return lastTime;
    }
    
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
