package com.huawei.talc.bean;

/**
 * WoodpeckerAdd 结束埋点时交给woodpecker的附加信息，目前不带字段
 */
public class WoodpeckerAdd {
}
