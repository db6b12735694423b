package com.ellelor.HuTang;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ellelor.HuTang.testing.JsHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
    @Test
    public void emits() {
        JsHost host = new JsHost();
        WritableMap map = Arguments.createMap();
        map.putString("a", "b");
        host.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("x", map);
        assertEquals("b", ((WritableMap) host.events("x").get(0)).getString("a"));
    }
}
