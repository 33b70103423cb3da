/*
 * Process-wide singleton, created on the first getInstance through the holder class, that owns the
 * sample rate, the URL black list, the span and SLA processors and the per-thread trace context.
 * The constructor reads the save mode, default "2", builds one saver shared by both processors,
 * then compiles the comma-separated black list. A non-numeric mode or an invalid regex makes the
 * constructor throw, so the holder class fails to initialize. Trackers call it to decide sampling,
 * to save spans and SLA items and to fetch their thread's context.
 */
package com.huawei.talc.impl;

import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.config.TalcConfigure;
import com.huawei.talc.sample.SampleRateImpl;
import com.huawei.talc.save.Save;
import com.huawei.talc.save.SaveFactory;
import com.huawei.talc.save.filesave.TalcLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * 单例类，TaLC管理器
 */
public final class TalcMgr {

    private static final Logger logger = TalcLoggerFactory.getLogger("com.huawei.cbblog");

    private SampleRateImpl sampleImpl = new SampleRateImpl();
    /**
     * Keyed by the pattern text, so a duplicated entry is stored once.
     */
    private Map<String, Pattern> blackList = new HashMap<String, Pattern>();

    private Save saver = null;

    private TalcDataProcessor talcProcessor = null;
    private SLADataProcessor slaProcessor = null;

    /**
     * Each thread gets its own TalcThreadCtxExchange, created fresh on its first get.
     */
    private ThreadLocal<TalcThreadCtxExchange> threadLocal =
        new ThreadLocalImpl();

    // thread local
    private static class ThreadLocalImpl extends ThreadLocal<TalcThreadCtxExchange> {
        @Override
        protected TalcThreadCtxExchange initialValue() {
            return new TalcThreadCtxExchange();
        }
    }

    // 单例持有类
    static class SingletonHolder {
        static TalcMgr instance = new TalcMgr();
    }

    // 单例模式
    private TalcMgr() {

        int saveMode =
            Integer.parseInt(
                TalcConfigure.getInstance().getProprty("talcmon_save_mode", "2"));
        TalcMgr.logger.warn("TalcMgr init, save mode " + saveMode);

        this.saver = SaveFactory.getSave(saveMode);

        this.slaProcessor = new SLADataProcessor(this.saver);
        this.talcProcessor = new TalcDataProcessor(this.saver);

        String blackListStr =
            TalcConfigure.getInstance().getProprty("talc_black_list");

        if (blackListStr != null && !blackListStr.isEmpty()) {
            // split drops trailing empty entries, but an empty entry in the middle, as in "a,,b",
            // becomes a pattern that matches only the empty URL.
            for (final String bls : blackListStr.split(",")) {
                final Pattern pt = Pattern.compile(bls);
                this.blackList.put(bls, pt);
            }
        }

    }

    public static TalcMgr getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns false when any pattern matches the whole URL. matches() needs a full match, so
     * "/health.*" excludes "/health/check" but not "/api/health"; with no patterns, every URL
     * passes.
     */
    public boolean isGenerateSpan(String url) {
        // 命中黑名单返回false则不采集Span
        if (blackList != null && !blackList.isEmpty()) {
            for (Map.Entry<String, Pattern> entry : blackList.entrySet()) {
                final Pattern pt = entry.getValue();
                final Matcher matcher = pt.matcher(url);
                if (matcher.matches()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    
    public boolean isSample(String appName, String url) {
        return this.sampleImpl.isSample(appName, url);
    }

    public void saveSpan(SpanData tData) {
        this.talcProcessor.saveSpan(tData);
    }

    public ThreadLocal<TalcThreadCtxExchange> getThreadLocal() {
        return this.threadLocal;
    }

    public void addSLAItem(final String slaName, final SLAItem slaItem) {
        this.slaProcessor.addSLAItem(slaName, slaItem);
    }

    /**
     * Shuts down the span processor before the SLA processor.
     */
    public void shutdown() {
        this.talcProcessor.shutdown();
        this.slaProcessor.shutdown();
    }

}
