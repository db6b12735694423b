/*
 * Robolectric tests call MipushModule's bridge methods and check their effect through
 * MiPushClient's getters on the host context, plus notification clearing and click handling. setUp
 * empties the module's static instance field by reflection before MIPushPackage builds the module.
 * That way each test's module is made on its own JsHost. The click test reads both the event
 * recorded by JsHost and the module's getNotificationType answers.
 */
package com.ellelor.HuTang.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.ellelor.HuTang.testing.JsHost;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MipushModuleTest {
    private JsHost host;
    private MipushModule module;

    @Before
    public void setUp() throws Exception {
        // The module is one per process; each test runs in a new application.
        Field instance = MipushModule.class.getDeclaredField("instance");
        // The field is private, so access is opened first; set(null, null) writes it with no
        // target object because it is static.
        instance.setAccessible(true);
        instance.set(null, null);
        host = new JsHost();
        module = (MipushModule) new MIPushPackage().createNativeModules(host.context).get(0);
    }

    @Test
    public void initRegistersAndGetRegIdReturnsTheId() {
        // mipushInit is called twice; both getRegId answers must be non-null and equal, so a
        // repeated init keeps the same registration.
        module.mipushInit();
        List<Object> regIds = new ArrayList<>();
        module.getRegId(args -> regIds.add(args[0]));
        module.mipushInit();
        module.getRegId(args -> regIds.add(args[0]));
        assertNotNull(regIds.get(0));
        assertEquals(regIds.get(0), regIds.get(1));
    }

    @Test
    public void settingsReachThePushClient() {
        module.setAlias("user-1");
        module.setAlias("user-2");
        // Every setting is made before any check, so the assertions see the combined result of the
        // adds and removals: user-2 alone, alerts alone.
        module.unsetAlias("user-1");
        module.subscribe("news");
        module.subscribe("alerts");
        module.unsubscribe("news");
        module.setAccount("acc");
        // Start 8:00 and end 22:30 come back from getAcceptTime as 08:00-22:30, with hours and
        // minutes padded to two digits.
        module.setAcceptTime(8, 0, 22, 30);
        module.pausePush();
        assertEquals(Arrays.asList("user-2"), MiPushClient.getAllAlias(host.context));
        assertEquals(Arrays.asList("alerts"), MiPushClient.getAllTopic(host.context));
        assertEquals(Arrays.asList("acc"), MiPushClient.getAllUserAccount(host.context));
        assertEquals("08:00-22:30", MiPushClient.getAcceptTime(host.context));
        assertTrue(MiPushClient.isPaused(host.context));
        // Undoing the account and the pause checks each setting in the other direction too.
        module.unsetAccount("acc");
        module.resumePush();
        assertEquals(Collections.emptyList(), MiPushClient.getAllUserAccount(host.context));
        assertFalse(MiPushClient.isPaused(host.context));
    }

    @Test
    public void clearAllNotificationRemovesShownOnes() {
        NotificationManager manager = host.context.getSystemService(NotificationManager.class);
        // One notification posted through NotificationManager must be gone after
        // clearAllNotification.
        manager.notify(1, new Notification());
        module.clearAllNotification();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void clickedNotificationIsEmittedAndReturnedOnce() {
        MiPushClient.clickNotification(host.context, "{\"page\":\"glucose\"}");
        // The click reaches the module through the main looper, so it is idled before the event
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("{\"page\":\"glucose\"}"), host.events("MipushNotificationClicked"));
        List<Object> types = new ArrayList<>();
        // The first getNotificationType answers the clicked payload; the second answers with empty
        // text, so the payload is handed out once.
        module.getNotificationType(args -> types.add(args[0]), args -> types.add("failed"));
        module.getNotificationType(args -> types.add(args[0]), args -> types.add("failed"));
        assertEquals(Arrays.asList("{\"page\":\"glucose\"}", ""), types);
    }
}
