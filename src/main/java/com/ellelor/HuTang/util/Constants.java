/*
 * Preference file and key names, an event name, and the key under which MipushModule reads stored
 * notification content.
 */
package com.ellelor.HuTang.util;

/**
 * 常量
 */
public class Constants {
    public static final String SP_NAME_BADGE_NUMBER = "launch_icon_badge_number";
    public static final String SP_KEY_BADGE_NUMBER = "badge_number";
    public static final String SP_KEY_NOTIFICATION_EXTRA_CONTENT = "notificationContent";
    public static final String MI_PUSH_NOTIFICATION_CLICKED = "MipushNotificationClicked";

    public static final String SP_HWPUSH_TOKEN = "SP_HWPUSH_TOKEN";
}
