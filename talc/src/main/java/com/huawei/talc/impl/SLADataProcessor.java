/*
 * Wraps each addSLAItem call as a task on SaveThread's single executor, so the caller returns
 * before saveSLA writes anything.
 */
package com.huawei.talc.impl;

import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.save.Save;

/**
 * SLADataProcessor 在一个后台线程里按顺序把SLA项连同其名字交给Save
 */
class SLADataProcessor extends SaveThread {
    SLADataProcessor(Save saver) {
        super(saver, "talc-sla-save");
    }

    void addSLAItem(String slaName, SLAItem item) {
        execute(() -> this.saver.saveSLA(slaName, item));
    }
}
