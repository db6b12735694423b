/*
 * Robolectric tests call LsBleModule as JS would and check what it emits under LsBleNotification
 * and what its promises and callbacks answer. setUp turns the Bluetooth adapter on and resumes the
 * React context with a real activity. Each test registers its devices with addSimulatedDevice
 * before searching. idle drains the main looper so posted work and events have landed before an
 * assertion. Promise and callback answers all go into the one results list, so each assertion
 * compares a whole ordered sequence.
 */
package com.ellelor.HuTang.lsBle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ellelor.HuTang.testing.JsHost;
import com.ellelor.HuTang.util.ConstValue;
import com.facebook.react.bridge.PromiseImpl;
import com.lifesense.ble.LsBleManager;
import com.lifesense.ble.bean.LsDeviceInfo;
import com.lifesense.ble.bean.PedometerData;
import com.lifesense.ble.bean.PedometerHeartRateData;
import com.lifesense.ble.bean.PedometerRunningCalorieData;
import com.lifesense.ble.bean.PedometerRunningStatus;
import com.lifesense.ble.bean.constant.DeviceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LsBleModuleTest {
    /**
     * This colon form is what devices are registered under; searchDevice is given the same address
     * with the colons stripped.
     */
    private static final String MAC = "A1:B2:C3:D4:E5:F6";
    private JsHost host;
    private Activity activity;
    private LsBleModule module;
    /**
     * Shared by promise() and the delete callbacks, so one list shows the order of resolutions,
     * rejections and callback answers together.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs first, on the shared LsBleManager instance, so devices registered by an earlier
        // test do not carry over.
        LsBleManager.getInstance().resetSimulation();
        // The adapter starts on; aDeviceThatIsNotThereIsRefused turns it off to reach the
        // canBeSearched=false answer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host = new JsHost();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Resuming with this activity gives the module a current activity; the location settings
        // test reads the intent it started from this same activity.
        host.context.onHostResume(activity);
        // The package's first and only module is built on the host's context, so everything it
        // emits is recorded by JsHost.
        module = (LsBleModule) new LsBlePackage().createNativeModules(host.context).get(0);
    }

    private void idle() {
        // Runs every main-looper task that is already due; calls checked without it show only what
        // the module did synchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events() {
        List<String> texts = new ArrayList<>();
        // Each event's data is turned to text with toString, so the expected values are map
        // renderings such as {searchResult=SEARCHING}.
        for (Object event : host.events("LsBleNotification")) {
            texts.add(event.toString());
        }
        return texts;
    }

    private PromiseImpl promise() {
        // A resolution records its first argument; any rejection records the word rejected and
        // drops its code and message.
        return new PromiseImpl(args -> results.add(args[0]), args -> results.add("rejected"));
    }

    private void connect(int battery) {
        // Registers MAC with the given battery percentage, searches by the colon-free address and
        // idles, so the device is connected when this returns.
        LsBleManager.getInstance().addSimulatedDevice(new LsDeviceInfo(MAC, "pedometer", DeviceType.PEDOMETER), battery);
        module.searchDevice(MAC.replace(":", ""));
        idle();
    }

    @Test
    public void searchDeviceFindsItAndSendsItsData() {
        LsBleManager manager = LsBleManager.getInstance();
        // A second pedometer under another address shows that the search connects only the one
        // asked for.
        manager.addSimulatedDevice(new LsDeviceInfo("00:11:22:33:44:55", "other", DeviceType.PEDOMETER), 50);
        // The target carries one step record, a type 0 heart rate record, a running status, a type
        // 1 heart rate record and a running calorie record.
        manager.addSimulatedDevice(new LsDeviceInfo(MAC, "pedometer", DeviceType.PEDOMETER), 80,
                Arrays.asList(new PedometerData("08:00", 1200, 3.9f, 80)),
                new PedometerHeartRateData(0, "08:00", Arrays.asList(70, 72)),
                new PedometerRunningStatus("09:00", 1),
                new PedometerHeartRateData(1, "09:00", Arrays.asList(120)),
                new PedometerRunningCalorieData("09:30", 35f));
        module.searchDevice("A1B2C3D4E5F6");
        idle();
        // Eight events in order: the search states, the device info as JSON, then step data, the
        // type 0 heart data, and one running event that joins the status with the type 1 heart
        // data; the calorie record brings no event of its own.
        assertEquals(Arrays.asList(
                "{canBeSearched=true}",
                "{searchResult=SEARCHING}",
                "{searchResult=had_found_device}",
                "{searchResult=CONNECTED_SUCCESS}",
                "{DEVICE_INFO={\"macAddress\":\"A1:B2:C3:D4:E5:F6\",\"deviceName\":\"pedometer\",\"deviceType\":\"PEDOMETER\"}}",
                "{step_data={\"measureTime\":\"08:00\",\"walkSteps\":1200,\"battery\":3.9,\"batteryPercent\":80}}",
                "{heart_data={\"measureTime\":\"08:00\",\"heartRates\":[70,72]}}",
                "{running_data={\"pedometerRunningStatus\":{\"measureTime\":\"09:00\",\"status\":1},"
                        + "\"pedometerHeartRateData\":{\"type\":1,\"measureTime\":\"09:00\",\"heartRates\":[120]}}}"),
                events());
        // Already connected: receiving goes on, no new search.
        module.searchDevice("A1B2C3D4E5F6");
        idle();
        // The count is unchanged at eight, so the repeated call added no event at all.
        assertEquals(8, events().size());
    }

    @Test
    public void readDeviceBatteryGivesThePercentageAndRejectsAnEmptyOne() {
        // Battery 80 resolves as the text 80; after a reset, a device with battery 0 makes the
        // read reject.
        connect(80);
        module.readDeviceBattery(MAC, promise());
        idle();
        LsBleManager.getInstance().resetSimulation();
        connect(0);
        module.readDeviceBattery(MAC, promise());
        idle();
        assertEquals(Arrays.asList("80", "rejected"), results);
    }

    @Test
    public void stopAndDeleteEndSearchAndReceiving() {
        LsBleManager.getInstance().addSimulatedDevice(new LsDeviceInfo(MAC, "pedometer", DeviceType.PEDOMETER), 80);
        module.searchDevice(MAC.replace(":", ""));
        // Stopped before the looper is idled, so only the synchronous canBeSearched event is ever
        // sent.
        module.stopSearching();
        idle();
        assertEquals(Arrays.asList("{canBeSearched=true}"), events());
        connect(80);
        // Once receiving is stopped, the battery read rejects without idling.
        module.stopDataReceiveService();
        module.readDeviceBattery(MAC, promise());
        // The first delete answers success; the second, for a device already deleted, answers
        // failed.
        module.deleteMeasureDevice(MAC, args -> results.add(args[0]));
        module.deleteMeasureDevice(MAC, args -> results.add(args[0]));
        assertEquals(Arrays.asList("rejected", "success", "failed"), results);
    }

    @Test
    public void aDeviceThatIsNotThereIsRefused() {
        // Nothing is registered or connected, so the read rejects and delete answers failed at
        // once.
        module.readDeviceBattery(MAC, promise());
        module.deleteMeasureDevice(MAC, args -> results.add(args[0]));
        assertEquals(Arrays.asList("rejected", "failed"), results);
        // With the host paused and destroyed, the search that follows ends in empty_device even
        // though MAC is registered.
        host.context.onHostPause();
        host.context.onHostDestroy();
        LsBleManager.getInstance().addSimulatedDevice(new LsDeviceInfo(MAC, "pedometer", DeviceType.PEDOMETER), 80);
        module.searchDevice(MAC.replace(":", ""));
        idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the search emits canBeSearched=false and nothing more before the
        // assertion.
        module.searchDevice(MAC.replace(":", ""));
        assertEquals(Arrays.asList("{canBeSearched=true}", "{searchResult=empty_device}", "{canBeSearched=false}"), events());

        // A search with no name starts all the same.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module.searchDevice("");
        idle();
        // subList(3, …) skips the three events from before, leaving only the empty-name search's
        // two.
        assertEquals(Arrays.asList("{canBeSearched=true}", "{searchResult=empty_device}"), events().subList(3, events().size()));
    }

    private void location(boolean on) {
        // Both the GPS and the network provider are switched together, so on and off mean every
        // provider this test sets.
        LocationManager manager = host.context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void checkLocationPermissionAnswersWhenLocationIsOnOrPermissionMissing() {
        location(true);
        module.checkLocationPermission(args -> results.add(args[0]));
        // Location is on but coarse location is not granted: the module shows this toast and
        // answers LOCATION_DID_NOT_OPEN.
        assertEquals("需要打开位置权限才可以搜索到蓝牙设备", ShadowToast.getTextOfLatestToast());
        // Once the permission is granted, the same call answers LOCATION_HAD_OPEN.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.checkLocationPermission(args -> results.add(args[0]));
        assertEquals(Arrays.asList("LOCATION_DID_NOT_OPEN", "LOCATION_HAD_OPEN"), results);
    }

    @Test
    public void checkLocationPermissionAsksWhenLocationIsOff() {
        location(false);
        // Permission granted but location off: the module opens a dialog instead of answering at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        module.checkLocationPermission(args -> results.add(args[0]));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's click is answered as LOCATION_DID_NOT_OPEN once the looper runs.
        idle();
        assertEquals(Arrays.asList("LOCATION_DID_NOT_OPEN"), results);
        module.checkLocationPermission(args -> results.add(args[0]));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the location settings screen for a result under
        // REQUEST_CODE_LOCATION_SETTINGS and gives no answer, so results still holds one entry.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(ConstValue.REQUEST_CODE_LOCATION_SETTINGS, started.requestCode);
        assertEquals(1, results.size());
    }
}
