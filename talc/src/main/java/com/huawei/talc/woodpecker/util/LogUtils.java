package com.huawei.talc.woodpecker.util;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.save.filesave.FileSave;
import com.huawei.talc.woodpecker.model.Context;
import com.huawei.talc.woodpecker.model.SpanLog;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * LogUtils woodpecker span日志：每个span一行JSON（不写null字段），经FileSave追加到
 * $APP_ROOT/var/log/talcmon/woodpecker_span.log (APP_ROOT is the system property, else user.dir).
 */
public final class LogUtils {
    private static final OssLog LOGGER = OssLogFactory.getLogger(LogUtils.class);
    /**
     * Null fields are left out of the JSON line. The mapper is configured once here and then
     * shared by all threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private LogUtils() {
    }

    /**
     * @return true when this thread carries no trace id, so a call has no trace to join
     */
    public static boolean isLocalSpan() {
        return StringUtils.isEmpty(Context.getTraceID());
    }

    /**
     * @return the current time, UTC milliseconds since the epoch
     */
    public static long getUTCTime() {
        return System.currentTimeMillis();
    }

    /**
     * @param opsStatus ops status code, "0" or empty is success
     * @param errCode error code, "0" or empty is none
     * @return Constant.TRACE_SUCCESS (0) or Constant.TRACE_FAIL (5)
     */
    public static int calculateTraceResult(String opsStatus, String errCode) {
        boolean statusOk = StringUtils.isEmpty(opsStatus) || Constant.OPT_STATUS_SUCCESS.equals(opsStatus);
        // Both values must be success. For example, ("", "E1") gives TRACE_FAIL.
        boolean codeOk = StringUtils.isEmpty(errCode) || "0".equals(errCode);
        return statusOk && codeOk ? Constant.TRACE_SUCCESS : Constant.TRACE_FAIL;
    }

    /**
     * Appends the finished span as one JSON line.
     *
     * @param spanLog the span
     */
    public static void sendSpanLog(SpanLog spanLog) {
        try {
            // JSON errors are IOExceptions too. Either failure is logged and the span is dropped,
            // not rethrown.
            FileSave.write("woodpecker_span.log", MAPPER.writeValueAsString(spanLog));
        } catch (IOException e) {
            LOGGER.error("write span log of trace {} failed, {}", spanLog.getTraceId(), e.getMessage());
        }
    }
}
