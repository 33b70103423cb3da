package com.huawei.bsp.encrypt.cbb;

/**
 * Handed to the key-management library for the hardware key mode.
 */
public class HardwareCallback {
}
