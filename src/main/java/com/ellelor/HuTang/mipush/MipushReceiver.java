package com.ellelor.HuTang.mipush;

import android.content.Context;

import com.ellelor.HuTang.util.Constants;
import com.ellelor.HuTang.util.SharedPreferencesUtils;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Receives the clicked push notification: its content is stored for getNotificationType and, while
 * the module exists, sent to JS as MipushNotificationClicked.
 */
public class MipushReceiver extends PushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        SharedPreferencesUtils.setParam(context, Constants.SP_KEY_NOTIFICATION_EXTRA_CONTENT, message.getContent());
        MipushModule module = MipushModule.getInstance(null);
        if (module != null) {
            module.sendEvent(Constants.MI_PUSH_NOTIFICATION_CLICKED, message.getContent());
        }
    }
}
