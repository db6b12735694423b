package com.ellelor.HuTang.util;

/**
 * 设备数据日志
 */
public class DeviceDataUtils {

    /**
     * Puts each field of a data object's text on its own line for the log; null gives "".
     */
    public static String formatStringValue(String value) {
        return value == null ? "" : value.replace(", ", ",\n");
    }
}
