/*
 * Sink that the processors call from their save threads; SaveFactory always returns FileSave for
 * it.
 */
package com.huawei.talc.save;

import com.huawei.talc.bean.SLAItem;
import com.huawei.talc.impl.SpanData;

/**
 * Save 保存span和SLA数据
 */
public interface Save {
    void saveSpan(SpanData span);

    void saveSLA(String slaName, SLAItem item);
}
