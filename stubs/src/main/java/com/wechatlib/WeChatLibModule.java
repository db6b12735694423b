package com.wechatlib;

import android.content.Intent;

/**
 * Stand-in for the pay SDK's bridge module. Billing is not rebuilt: every payment result it is
 * handed counts as unpaid, unless a test's own call to setPaid says otherwise.
 */
public class WeChatLibModule {
    private static boolean paid;
    private static Intent lastIntent;
    private static boolean lastPaid;

    public static void handleIntent(Intent intent) {
        lastIntent = intent;
        lastPaid = paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static Intent getLastIntent() {
        return lastIntent;
    }

    /** Whether the last result handed on was paid; false unless setPaid(true) came first. */
    public static boolean isLastPaid() {
        return lastPaid;
    }
}
