package com.huawei.bsp.biz.audit.gapi.local;

import java.util.List;

/**
 * Replays stored audit-log files.
 */
class FileObjectReader {
    /**
     * Receives the verified records of a batch; index is the 0-based position in the file of the
     * first record. The list is cleared after the call.
     */
    interface RecordConsumer {
        /**
         * Record i of the list sits at position index + i in the file.
         */
        void consume(List<String> records, int index);
    }
}
