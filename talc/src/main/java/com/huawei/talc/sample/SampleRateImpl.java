package com.huawei.talc.sample;

import com.huawei.talc.config.TalcConfigure;

import java.util.concurrent.ThreadLocalRandom;

/**
 * SampleRateImpl 根span的采样决定
 */
public class SampleRateImpl {
    /**
     * Samples talc_sample_rate percent of root spans (0 to 100, default 100), the same rate for
     * every app and url.
     *
     * @param appName app of the span
     * @param url url of the span
     * @return whether this span is sampled
     */
    public boolean isSample(String appName, String url) {
        // The property is read on every call. A non-numeric value throws NumberFormatException.
        // nextInt(100) returns 0 to 99, so a rate of 30 samples draws 0 to 29, a rate of 0 never
        // samples, and a rate of 100 always does.
        int rate = Integer.parseInt(TalcConfigure.getInstance().getProprty("talc_sample_rate", "100"));
        return ThreadLocalRandom.current().nextInt(100) < rate;
    }
}
