package com.huawei.talc.save;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.save.filesave.FileSave;

/**
 * SaveFactory 按保存模式创建Save
 */
public final class SaveFactory {
    /**
     * Mode 2: spans and SLA items are written to files. It is the only mode.
     */
    private static final int FILE_SAVE_MODE = 2;

    private static final OssLog LOGGER = OssLogFactory.getLogger(SaveFactory.class);

    private SaveFactory() {
    }

    /**
     * @param saveMode talcmon_save_mode; any other value than 2 is logged and also saves to files
     * @return the file save
     */
    public static Save getSave(int saveMode) {
        if (saveMode != FILE_SAVE_MODE) {
            LOGGER.warn("unknown talc save mode {}, saving to files", saveMode);
        }
        // Each call builds a new FileSave. All instances still share the class-wide lock in
        // FileSave.write.
        return new FileSave();
    }
}
