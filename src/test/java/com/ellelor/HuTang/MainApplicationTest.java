/*
 * Robolectric smoke test. The application comes from the manifest, and the activity is built with
 * setup() so its lifecycle runs through to resumed. The test then walks the React instance
 * manager's packages to collect every module name they expose.
 */
package com.ellelor.HuTang;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ellelor.HuTang.testing.JsHost;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does (MainApplication from the manifest, then MainActivity) and
 * prints the native modules that the host's packages register, as JS sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startsAndEveryPackageCreatesItsModules() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on MainActivity storing itself in a static field while it starts; the assertion
        // checks that the stored activity is this instance.
        assertSame(activity, MainActivity.mainActivity);

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        JsHost host = new JsHost();
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : manager.getPackages()) {
            // Turbo packages are listed from their module-info map, without calling
            // createNativeModules on them.
            if (reactPackage instanceof TurboReactPackage) {
                names.addAll(((TurboReactPackage) reactPackage).getReactModuleInfoProvider()
                        .getReactModuleInfos().keySet());
            } else {
                // Every other package creates its modules against the test host's context, and
                // each module's name is recorded.
                for (NativeModule module : reactPackage.createNativeModules(host.context)) {
                    names.add(module.getName());
                }
            }
        }
        System.out.println("Native modules: " + String.join(", ", names));
        // containsAll checks only that these names are present, so extra or duplicate modules
        // don't fail the test. The printout shows the full list.
        assertTrue(names.containsAll(Arrays.asList("MIPush", "NovoPenBridgeModule", "MyIntent",
                "WeitaiNative", "GlucoseDb", "NeedleNativeUtils", "LsBleModule", "AliAuth")));
    }
}
