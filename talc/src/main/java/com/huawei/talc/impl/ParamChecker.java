package com.huawei.talc.impl;

import java.util.regex.Pattern;

/**
 * ParamChecker 链式参数校验，任一校验失败则整体失败
 */
public class ParamChecker {
    private boolean ok = true;

    /**
     * @param value value to check; null fails
     * @param regex pattern the whole value must match
     * @return this checker
     */
    public ParamChecker regexCheck(String value, String regex) {
        // After one failure, later checks are not evaluated; Pattern.matches requires the whole
        // value to match.
        this.ok = this.ok && value != null && Pattern.matches(regex, value);
        return this;
    }

    public boolean isOk() {
        return this.ok;
    }
}
