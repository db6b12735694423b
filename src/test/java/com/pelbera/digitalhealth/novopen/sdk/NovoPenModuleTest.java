package com.pelbera.digitalhealth.novopen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.ellelor.HuTang.testing.JsHost;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.pelbera.digitalhealth.novopen.sdk.manager.SdkThreads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import nfcpen.SimulatedPen;

@RunWith(RobolectricTestRunner.class)
public class NovoPenModuleTest {
    /** Company 5221, product 1, serial number "FDWLA5". */
    private static final long PEN_ID = 0x001465004A3B2C1DL;
    private JsHost host;
    private Activity activity;
    private NovoPenModule module;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = start();
    }

    @After
    public void tearDown() throws Exception {
        // The SDK's state lives as long as the process: the next test starts with no pen pending.
        module.destory();
        module.manager.discardUnregisteredNovoPen();
        SdkThreads.settle();
    }

    /** A module as JS gets it in a new process, initialised once the registered pens are loaded. */
    private NovoPenModule start() throws Exception {
        host = new JsHost();
        host.context.onHostResume(activity);
        NovoPenModule started = (NovoPenModule) new NovoPenPackage().createNativeModules(host.context).get(0);
        // The main thread runs before the registered pens are read.
        CountDownLatch reading = SdkThreads.newProcess();
        started.inital();
        shadowOf(Looper.getMainLooper()).idle();
        reading.countDown();
        SdkThreads.settle();
        // A normal start sends no error.
        assertTrue(events("error").isEmpty());
        return started;
    }

    /** The app started anew: the old module hears no more. */
    private void restart() throws Exception {
        module.manager.unsubscribe(module.consumer);
        module = start();
    }

    private ShadowNfcAdapter nfc() {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    private void tap(SimulatedPen pen) throws Exception {
        nfc().dispatchTagDiscovered(pen.tag());
        SdkThreads.settle();
    }

    private List<ReadableMap> events(String type) {
        List<ReadableMap> found = new ArrayList<>();
        for (Object event : host.events("event_novopen_result")) {
            if (type.equals(((ReadableMap) event).getString("type"))) {
                found.add((ReadableMap) event);
            }
        }
        return found;
    }

    private ReadableMap last(String type) {
        List<ReadableMap> found = events(type);
        return found.get(found.size() - 1);
    }

    private static SimulatedPen pen() {
        return new SimulatedPen(PEN_ID, "01.08.01", 100_000).addDose(90_000, 5.5f).addDose(95_000, 7);
    }

    @Test
    public void scanReadsNewPenAndRegistersIt() throws Exception {
        List<SdkModel> models = new ArrayList<>();
        SdkModelConsumer watcher = new SdkModelConsumer() {
            @Override
            public void accept(SdkModel model) {
                models.add(model);
            }

            @Override
            public void sessionBegin(String sessionId) {
            }

            @Override
            public void onError(SdkError error) {
            }
        };
        module.manager.subscribe(watcher);
        module.startNfcScan();
        assertTrue(nfc().isInReaderMode());
        // The pen is held to the phone a while after the scan starts.
        Thread.sleep(1500);
        long tapped = System.currentTimeMillis();
        tap(pen());

        assertEquals("sessionBegin", events("sessionBegin").get(0).getString("msg"));
        ReadableMap scan = last("scan");
        assertEquals("FDWLA5", scan.getString("serialNumber"));
        assertEquals(String.valueOf(PEN_ID), scan.getString("systemId"));
        assertEquals("800", scan.getString("storeCapacityCount"));
        assertEquals("2", scan.getString("storeUsageCount"));
        assertEquals("5472", scan.getString("unitCode"));

        ReadableMap measure = last("measure");
        assertEquals(2, measure.getInt("dosesSize"));
        ReadableMap newest = measure.getArray("doses").getMap(0);
        assertEquals("7.0", newest.getString("units"));
        assertEquals("95000", newest.getString("secondsSinceDeviceStart"));
        assertEquals("VALID", newest.getString("penStatus"));
        assertNull(newest.getString("statusReporter"));
        // Taken 5,000 s before the tap, by the pen's clock.
        long injected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(newest.getString("injectionTime")).getTime();
        assertTrue(injected > tapped - 5_001_000L);

        ReadableArray registered = last("registeredNovoPens").getArray("registeredNovoPens");
        assertEquals(1, registered.size());
        assertEquals("FDWLA5", registered.getMap(0).getString("serialNumber"));
        assertTrue(events("error").isEmpty());
        // The pens are loaded while the manager works.
        module.manager.unsubscribe(watcher);
        models.removeIf(model -> model.getLatestAction() != SdkModel.Action.REGISTERED_NOVO_PEN_CREATED);
        assertEquals(SdkModel.ManagerState.WORKING, models.get(0).getState());
    }

    @Test
    public void measureReadsNewDosesOfRegisteredPen() throws Exception {
        SimulatedPen pen = pen();
        module.startNfcScan();
        tap(pen);
        pen.setClock(100_600);
        pen.addDose(100_500, 3, 0, Dose.StatusReporter.MEDICATION_NOT_DISPENSED_AS_EXPECTED.bitFlag);
        host.events.clear();

        module.startMeasure("FDWLA5", String.valueOf(PEN_ID));
        tap(pen);

        ReadableMap measure = last("measure");
        assertEquals("FDWLA5", measure.getString("serialNumber"));
        assertEquals(3, measure.getInt("dosesSize"));
        ReadableMap newest = measure.getArray("doses").getMap(0);
        assertEquals("3.0", newest.getString("units"));
        assertEquals("MEDICATION_NOT_DISPENSED_AS_EXPECTED", newest.getString("statusReporter"));
        assertEquals("5.5", measure.getArray("doses").getMap(2).getString("units"));
    }

    @Test
    public void registeredPensAreReloadedUntilDeleted() throws Exception {
        module.startNfcScan();
        tap(pen());

        restart();
        assertEquals("FDWLA5", last("registeredNovoPens").getArray("registeredNovoPens").getMap(0).getString("serialNumber"));

        module.deleteAll();
        SdkThreads.settle();
        restart();
        assertTrue(events("registeredNovoPens").isEmpty());
    }

    @Test
    public void destoryStopsEventsAndForgetsPens() throws Exception {
        module.startNfcScan();
        tap(pen());
        module.destory();
        SdkThreads.settle();
        host.events.clear();
        tap(new SimulatedPen(0x0011220000400001L, "01.08.01", 10));
        assertTrue(host.events.isEmpty());

        module = start();
        assertTrue(events("registeredNovoPens").isEmpty());
    }

    @Test
    public void getNFCState() {
        List<Object> answers = new ArrayList<>();
        nfc().setEnabled(true);
        module.getNFCState(args -> answers.add(args[1]));
        nfc().setEnabled(false);
        module.getNFCState(args -> answers.add(args[1]));
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void readerModeNeedsPermissionAndStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.NFC);
        module.startNfcScan();
        assertFalse(nfc().isInReaderMode());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        module.startNfcScan();
        module.stopNfcScan();
        assertFalse(nfc().isInReaderMode());
    }

    @Test
    public void wrongPensGiveErrors() throws Exception {
        module.startNfcScan();
        tap(new SimulatedPen(0x0011220000400001L, "01.08.01", 10).addDose(5, 1));
        assertEquals("NOT_A_NOVO_PEN", last("error").getString("errorCode"));

        // A registered pen is not taken again by a scan for new pens.
        tap(pen());
        tap(pen());
        assertEquals("FILTER_DOES_NOT_MATCH", last("error").getString("errorCode"));

        // A pen that reads only a dose in progress reports that instead of doses.
        tap(new SimulatedPen(PEN_ID + 1, "01.08.01", 100).addDose(50, 3, Dose.PenStatus.ST_DOSE_IN_PROGRESS.bitFlag, 0));
        assertEquals("ST_DOSE_IN_PROGRESS", last("error").getString("errorCode"));
    }
}
