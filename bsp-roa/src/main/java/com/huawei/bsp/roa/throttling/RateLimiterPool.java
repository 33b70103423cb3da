/*
 * Keeps a single process-wide map from throttling key to RateLimiterVo and runs a background
 * sweeper on a one-thread executor. Every 60 seconds the sweeper removes each entry whose last
 * successful acquire is more than 10 seconds old, except the TOTAL_KEY entry. Request threads look
 * up limiters with getLimiter and create them through addLimiter, whose computeIfAbsent makes
 * racing creators share one instance.
 */
package com.huawei.bsp.roa.throttling;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RateLimiterPool {

    private static final OssLog LOGGER = OssLogFactory.getLogger(RateLimiterPool.class);

    public static final String TOTAL_KEY = "SERVICE_TOTAL_THROTTING";

    /**
     * Idle time in milliseconds after which a per-key limiter may be swept.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Pause in milliseconds between sweeps, so an idle entry can survive for up to about 70
     * seconds.
     */
    private static final int INTERVAL_TIME = 60000;

    /**
     * Created eagerly, so the sweeper thread starts when this class is first loaded.
     */
    private static RateLimiterPool instance = new RateLimiterPool();

    /**
     * Read and written by request threads and by the monitor thread at once, so a concurrent map.
     */
    private Map<String, RateLimiterVo> rateLimitPool;

    private ExecutorService monitor;

    private RateLimiterPool() {
        this.rateLimitPool = new ConcurrentHashMap<>();
        monitor = Executors.newSingleThreadExecutor();
        startInternal();
        LOGGER.warn("Init rateLimiter pool success!");
    }

    public static RateLimiterPool getInstance() {
        return instance;
    }

    /**
     * Submits another sweep loop to the same one-thread executor; it stays queued behind the loop
     * started by the constructor, which never returns.
     */
    public void start() {
        startInternal();
    }

    private void startInternal() {
        monitor.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    long currentTime = System.currentTimeMillis();
                    // Expired keys are gathered first and removed after the scan.
                    List<String> removes = new ArrayList<>();
                    for (Map.Entry<String, RateLimiterVo> entry : rateLimitPool.entrySet()) {
                        // The global limiter is never evicted, so its rate persists across idle
                        // periods.
                        if (TOTAL_KEY.equals(entry.getKey())) {
                            continue;
                        }
                        RateLimiterVo rateLimiterVo = entry.getValue();
                        // With lastTime 5000 and currentTime 20000 the gap is 15000, above 10000,
                        // so the key is removed.
                        if (currentTime - rateLimiterVo.getLastTime() > TIMEOUT) {
                            removes.add(entry.getKey());
                        }
                    }
                    for (String key : removes) {
                        rateLimitPool.remove(key);
                    }
                    try {
                        // An interrupt is only logged, and the loop keeps sweeping.
                        Thread.sleep(INTERVAL_TIME);
                    } catch (InterruptedException e) {
                        LOGGER.error("Monitor exutor error!", e);
                    }
                }
            }
        });
    }

    /**
     * Returns null when no limiter exists for the key, including one the sweeper just removed.
     */
    public RateLimiterVo getLimiter(String key) {
        RateLimiterVo rateLimiterVo = this.rateLimitPool.get(key);
        if (rateLimiterVo == null) {
            return null;
        }
        return rateLimiterVo;
    }

    /**
     * Adds a limiter for the key unless one is there, atomically; returns the one kept.
     */
    public RateLimiterVo addLimiter(String key, int permitPerSec) {
        return this.rateLimitPool.computeIfAbsent(key, k -> new RateLimiterVo(k, permitPerSec));
    }
}
