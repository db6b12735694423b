package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the push SDK's client. No push service is reached: registration gives a made-up
 * id, and what the app sets (alias, account, topics, accept time, paused) is kept in the app's
 * preferences, where the getters read it back. clickNotification plays the service's part when
 * the user clicks a notification.
 */
public class MiPushClient {
    private static final String PREFS = "mipush_stand_in";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Here the id is made up at once, with no callback. The push SDK registers in the background
     * and reports the result to the app's PushMessageReceiver.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        if (getRegId(context) == null) {
            prefs(context).edit().putString("regId", UUID.randomUUID().toString()).commit();
        }
        Logger.log("registered " + appId + ": " + getRegId(context));
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    private static void change(Context context, String key, String value, boolean add) {
        Set<String> values = new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs(context).edit().putStringSet(key, values).commit();
        Logger.log((add ? "set " : "unset ") + key + " " + value);
    }

    private static List<String> all(Context context, String key) {
        return new ArrayList<>(prefs(context).getStringSet(key, new HashSet<>()));
    }

    /**
     * The SDK answers alias, account and topic changes through the app's receiver. Here they only
     * rewrite the stored set and log the change, and the category argument is ignored.
     */
    public static void setAlias(Context context, String alias, String category) {
        change(context, "alias", alias, true);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        change(context, "alias", alias, false);
    }

    public static List<String> getAllAlias(Context context) {
        return all(context, "alias");
    }

    public static void subscribe(Context context, String topic, String category) {
        change(context, "topic", topic, true);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        change(context, "topic", topic, false);
    }

    public static List<String> getAllTopic(Context context) {
        return all(context, "topic");
    }

    public static void setUserAccount(Context context, String account, String category) {
        change(context, "account", account, true);
    }

    public static void unsetUserAccount(Context context, String account, String category) {
        change(context, "account", account, false);
    }

    public static List<String> getAllUserAccount(Context context) {
        return all(context, "account");
    }

    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        prefs(context).edit().putString("acceptTime",
                String.format(Locale.ROOT, "%02d:%02d-%02d:%02d", startHour, startMin, endHour, endMin)).commit();
    }

    /** The accept time last set, as "HH:mm-HH:mm", or null. */
    public static String getAcceptTime(Context context) {
        return prefs(context).getString("acceptTime", null);
    }

    public static void pausePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", true).commit();
    }

    public static void resumePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", false).commit();
    }

    public static boolean isPaused(Context context) {
        return prefs(context).getBoolean("paused", false);
    }

    /**
     * This cancels every notification the app has posted, not only those the push SDK posted.
     */
    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Plays the push service: the user clicked a notification with this content. */
    public static void clickNotification(Context context, String content) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(content)));
    }
}
