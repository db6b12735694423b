package com.ellelor.HuTang;

import android.os.Bundle;

import androidx.annotation.Nullable;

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainActivity == this) {
            mainActivity = null;
        }
    }
}
