/*
 * String constants shared by LsBleModule and JS. LsBleNotification is the event name, and the
 * other values are map keys or searchResult values that JS must match exactly.
 */
package com.ellelor.HuTang.lsBle;

public class LsBleStatusCode {
    public static final String LsBleNotification = "LsBleNotification";          // Event_Name

    // 蓝牙状态码
    public static final String CAN_BE_SEARCHED = "canBeSearched";

    /**
     * Key whose values are SEARCHING, the had_, empty_ and async_ codes below, or a
     * DeviceConnectState name sent by the receive callback.
     */
    public static final String SEARCH_RESULT = "searchResult";
    public static final String SEARCHING = "SEARCHING";
    public static final String had_found_device = "had_found_device";
    public static final String had_connected_device = "had_connected_device";
    public static final String empty_device = "empty_device";
    public static final String async_data_ing = "async_data_ing";

    public static final String DEVICE_INFO = "DEVICE_INFO";

    public static final String RUNNING_DATA = "running_data";

    public static final String HEART_DATA = "heart_data";

    public static final String STEP_DATA = "step_data";

    public static final String DEVICE_DATA = "device_data";
}
