/*
 * Sets up the Android application process for a React Native app. It installs multidex before
 * anything else runs, then builds one ReactNativeHost that joins the autolinked packages with a
 * hand-added list of native packages and fixes the engine and build flags. getReactNativeHost
 * hands that single host to the framework, and onCreate initializes the native library loader
 * before asking the host for its instance manager.
 */
package com.ellelor.HuTang;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.ellelor.HuTang.MyIntent.MyIntentPackage;
import com.ellelor.HuTang.aliauth.AliAuthPackage;
import com.ellelor.HuTang.badge.BadgePackage;
import com.ellelor.HuTang.bluetoothstatus.RNBluetoothManagerPackage;
import com.ellelor.HuTang.cgm.CgmBackgroundSettingsPackage;
import com.ellelor.HuTang.database.GlucoseDbPackage;
import com.ellelor.HuTang.honor.PushHonorPackage;
import com.ellelor.HuTang.hwpush.HwpushPackage;
import com.ellelor.HuTang.keyboard.KeyboardPackage;
import com.ellelor.HuTang.lsBle.LsBlePackage;
import com.ellelor.HuTang.mipush.MIPushPackage;
import com.ellelor.HuTang.nativeutils.NeedleNativeUtilsPackage;
import com.ellelor.HuTang.weitai.WeitaiPackage;
import com.pelbera.digitalhealth.novopen.sdk.NovoPenPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    public final String TAG = this.getClass().getSimpleName();


    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached first because MultiDex.install needs it. Installing
        // here, before onCreate, lets classes from secondary dex files load once application code
        // starts.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Created once per application instance and returned by getReactNativeHost, so every caller
     * shares the same host and its package list.
     */
    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    // Starts from the autolinked list and appends the manual packages, so modules
                    // from both sources register with the same bridge; NeedleNativeUtilsPackage is
                    // one of the manual ones.
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that cannot be autolinked yet can be added manually here, for example:
                    packages.add(new MIPushPackage());  //小米推送
                    packages.add(new HwpushPackage()); //华为推送
                    packages.add(new NovoPenPackage()); //诺和笔
                    packages.add(new BadgePackage()); //首页角标通知
                    packages.add(new KeyboardPackage());
                    packages.add(new RNBluetoothManagerPackage()); //判断蓝牙是否开启
                    packages.add(new MyIntentPackage()); //Intent跳转的方法
                    packages.add(new PushHonorPackage()); //荣耀推送
                    packages.add(new WeitaiPackage()); //蔚泰血糖和体温仪
                    packages.add(new GlucoseDbPackage()); //Glucose模块的数据库
                    packages.add(new NeedleNativeUtilsPackage());
                    packages.add(new CgmBackgroundSettingsPackage()); //去后台设置
                    packages.add(new AliAuthPackage()); //一键登录
                    packages.add(new LsBlePackage()); //计步器
                    return packages;
                }

                @Override
                protected Boolean isHermesEnabled() {
                    // Runs the JavaScript bundle on the Hermes engine.
                    return true;
                }

                @Override
                protected String getJSMainModuleName() {
                    // Entry module name "index", used to find the root file of the JavaScript
                    // bundle.
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // Developer support is off, so the in-app developer menu and loading from a
                    // dev server are not used.
                    return false;
                }

                @Override
                protected boolean isNewArchEnabled() {
                    // Keeps the legacy bridge architecture, under which the ReactPackage list
                    // above supplies the native modules.
                    return false;
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any React Native native library is loaded, which is why it comes before
        // the getReactInstanceManager call below; false means no exopackage native libraries are
        // used.
        SoLoader.init(this, /* native exopackage */ false);
        // The first getReactInstanceManager call on the host creates the instance manager from the
        // package list above.
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }
}
