package reactnative.shadows;

import com.facebook.react.ReactInstanceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native layer on the JVM: the JS engine (Hermes) and the bridge are
 * native, so no React context is created in the background; tests take the JS side's part.
 */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {

    @Implementation
    protected void createReactContextInBackground() {
    }
}
