/*
 * Receives a WeChat payment result: passes its launching intent to WeChatLibModule.handleIntent
 * and finishes at once, showing no UI.
 */
package com.ellelor.HuTang.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.wechatlib.WeChatLibModule;

/**
 * 微信支付回调
 */

public class WXPayEntryActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatLibModule.handleIntent(getIntent());
        finish();
    }
}
