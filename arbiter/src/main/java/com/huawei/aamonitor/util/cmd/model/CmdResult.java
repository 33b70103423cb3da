package com.huawei.aamonitor.util.cmd.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 命令执行结果
 *
 */
@Getter
@AllArgsConstructor
public class CmdResult {
    /**
     * exit code of the script as text, "0" for success
     */
    private final String retCode;
}
