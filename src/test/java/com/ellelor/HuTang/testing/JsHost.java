/*
 * Tests build one JsHost per React context and then read what native modules emitted on it. The
 * constructor joins a ReactApplicationContext to a proxy CatalystInstance that hands out real
 * queue threads and a proxy emitter. Each emit call on that emitter is appended to events.
 * events(name) filters that list by name in arrival order. Tests may also clear the list between
 * steps.
 */
package com.ellelor.HuTang.testing;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the JS side's part in tests: a ReactApplicationContext on the Robolectric application,
 * joined to a stand-in CatalystInstance that records each emit call of RCTDeviceEventEmitter or
 * RCTNativeAppEventEmitter.
 */
public final class JsHost {

    /** One emitted event: its name and its data. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    public final ReactApplicationContext context;
    /**
     * Copy-on-write, so emits from queue threads can be appended while a test iterates the list or
     * clears it.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();

    public JsHost() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Real queues are built from the default spec, so work posted to the native modules or JS
        // queue actually runs; an exception on a queue is rethrown as a RuntimeException.
        ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
        // One proxy answers for both emitter interfaces; any method called on it is taken as emit,
        // reading the name from args[0] and the data from args[1].
        Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceEventManagerModule.RCTDeviceEventEmitter.class, RCTNativeAppEventEmitter.class},
                (proxy, method, args) -> {
                    events.add(new Event((String) args[0], args[1]));
                    return null;
                });
        CatalystInstance instance = (CatalystInstance) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CatalystInstance.class},
                (proxy, method, args) -> {
                    // getJSModule returns the same emitter for whatever module class is asked for,
                    // and isDestroyed answers false so the context treats the instance as live.
                    switch (method.getName()) {
                        case "getReactQueueConfiguration":
                            return queues;
                        case "getJSModule":
                            return emitter;
                        case "isDestroyed":
                            return false;
                        default:
                            return null;
                    }
                });
        // Must come after both proxies exist, since the context keeps this instance for its event
        // calls.
        context.initializeWithInstance(instance);
    }

    /** The data of each event emitted under that name, in order. */
    public List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        // Names must match exactly; data is kept in emit order.
        for (Event event : events) {
            if (event.name.equals(name)) {
                found.add(event.data);
            }
        }
        return found;
    }
}
