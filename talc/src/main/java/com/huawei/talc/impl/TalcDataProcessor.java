/*
 * Hands each span as a task to this instance's SaveThread executor, so saveSpan returns before the
 * span is written.
 */
package com.huawei.talc.impl;

import com.huawei.talc.save.Save;

/**
 * TalcDataProcessor 在一个后台线程里按顺序把span交给Save
 */
class TalcDataProcessor extends SaveThread {
    TalcDataProcessor(Save saver) {
        super(saver, "talc-span-save");
    }

    void saveSpan(SpanData span) {
        execute(() -> this.saver.saveSpan(span));
    }
}
