package com.ellelor.HuTang;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ellelor.HuTang.util.ConstValue;
import com.ellelor.HuTang.util.GpsUtil;
import com.facebook.react.ReactActivity;

/**
 * The React Native screen. The native modules that need an Activity or a LifecycleOwner read the
 * running one from {@link #mainActivity}.
 */
public class MainActivity extends ReactActivity {

    @Nullable
    public static MainActivity mainActivity;

    @Override
    protected String getMainComponentName() {
        return "HuTang";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        mainActivity = this;
    }

    /**
     * Back from the location settings that LsBleModule opened: its stored callback gets whether
     * location is on now.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstValue.REQUEST_CODE_LOCATION_SETTINGS) {
            ConstValue.callbacks.invoke(GpsUtil.isOPen(this) ? ConstValue.LOCATION_HAD_OPEN : ConstValue.LOCATION_DID_NOT_OPEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainActivity == this) {
            mainActivity = null;
        }
    }
}
