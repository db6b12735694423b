package com.ellelor.HuTang.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wechatlib.WeChatLibModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @Test
    public void handsThePayResultOnAndFinishes() {
        Intent result = new Intent().putExtra("result", "done");
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, result).create().get();
        assertEquals("done", WeChatLibModule.getLastIntent().getStringExtra("result"));
        assertFalse(WeChatLibModule.isLastPaid());
        assertTrue(activity.isFinishing());
    }
}
