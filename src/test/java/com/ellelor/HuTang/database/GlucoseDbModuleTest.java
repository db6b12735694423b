/*
 * Tests the GlucoseDb module's queries against a needle.db written directly in the app's database
 * folder. writeRows creates glucose_data with four readings for one sensor and one patient, and
 * every expected number below is worked from those rows. call() runs one module method with a
 * PromiseImpl that captures the resolved value, or turns a rejection into "reject:CODE". It waits
 * up to ten seconds, because the answer may arrive on another thread.
 */
package com.ellelor.HuTang.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ellelor.HuTang.testing.JsHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GlucoseDbModuleTest {
    private JsHost host;
    private GlucoseDbModule module;

    @Before
    public void setUp() {
        host = new JsHost();
        // get(0) with a cast: the test relies on GlucoseDbModule being the package's first module.
        module = (GlucoseDbModule) new GlucoseDbPackage().createNativeModules(host.context).get(0);
    }

    /** Writes needle.db as the JS side does: 80, 120, 200 mg/dL on 2024-03-01, 100 on 03-02. */
    private void writeRows() {
        File file = host.context.getDatabasePath("needle.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the columns the queries use are created, and smooth is left null in every row.
        db.execSQL("CREATE TABLE glucose_data (sensorSn TEXT, patientId TEXT, glucose INTEGER, smooth INTEGER,"
                + " timeStamp TEXT, appTime TEXT, appTimeZone TEXT)");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Calendar and appTimeZone both use the default zone, so appTime and timeStamp describe
        // the same moment. set() leaves the milliseconds of the current time, but timeStamp drops
        // them by dividing by 1000.
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 1, 8, 0, 0);
        int[] glucose = {80, 120, 200, 100};
        for (int i = 0; i < glucose.length; i++) {
            // Only the fourth reading moves to the next day, giving rows at 03-01 08:00, 08:05 and
            // 08:10, then 03-02 08:15.
            if (i == 3) {
                time.add(Calendar.DAY_OF_MONTH, 1);
            }
            ContentValues row = new ContentValues();
            row.put("sensorSn", "SN1");
            row.put("patientId", "P1");
            row.put("glucose", glucose[i]);
            // timeStamp is stored as text, in epoch seconds.
            row.put("timeStamp", String.valueOf(time.getTimeInMillis() / 1000));
            row.put("appTime", format.format(time.getTime()));
            row.put("appTimeZone", TimeZone.getDefault().getID());
            db.insert("glucose_data", null, row);
            time.add(Calendar.MINUTE, 5);
        }
        db.close();
    }

    /** Runs one call as JS does and returns what it resolved, or "reject:CODE". */
    private Object call(Consumer<Promise> method) throws InterruptedException {
        Object[] result = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        // The resolve callback gets the resolved value as its first argument. The separate reject
        // callback is null because reject is overridden below.
        method.accept(new PromiseImpl(args -> {
            result[0] = args[0];
            done.countDown();
        }, null) {
            @Override
            public void reject(String code, String message, Throwable e, WritableMap userInfo) {
                result[0] = "reject:" + code;
                done.countDown();
            }
        });
        // Fails the test if neither resolve nor reject runs within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void databasePathNamesNeedleDb() throws InterruptedException {
        assertEquals(host.context.getDatabasePath("needle.db").getAbsolutePath(), call(module::getDatabasePath));
    }

    @Test
    public void trendsByDateRangeCoverBothDays() throws InterruptedException {
        writeRows();
        ReadableMap map = (ReadableMap) call(p -> module.getGlucoseTrendsByDateRange("P1", "2024-03-01", "2024-03-02", 5.0, 10.0, p));
        // mbg over all four rows: (80+120+200+100)/4 = 125.
        assertEquals(125.0, map.getDouble("mbg"), 1e-9);
        assertEquals(4, map.getInt("wearMinutes"));
        // Only 200 mg/dL, shown as 11.1 in the stats test, lies above the 10.0 limit, so 1 of 4
        // readings gives hpt 25.
        assertEquals(25.0, map.getDouble("hpt"), 1e-9);
        // One median per calendar day, for 03-01 and 03-02.
        assertEquals(2, map.getArray("dailyPrctile50").size());
        // The date-range result includes lbgi, while the by-sensor result in the next test leaves
        // it out.
        assertTrue(map.hasKey("lbgi"));
    }

    @Test
    public void trendsBySnReadAllDaysOfTheSensor() throws InterruptedException {
        writeRows();
        ReadableMap map = (ReadableMap) call(p -> module.getGlucoseTrendsBySn("SN1", "P1", 5.0, 10.0, p));
        assertEquals(125.0, map.getDouble("mbg"), 1e-9);
        // The median of day 03-01's 80, 120 and 200 is 120.
        assertEquals(120.0, map.getArray("dailyPrctile50").getDouble(0), 1e-9);
        assertEquals(2, map.getArray("cv").size());
        assertFalse(map.hasKey("lbgi"));
    }

    @Test
    public void trendsBySnAndDateHoldThatDaysReadings() throws InterruptedException {
        writeRows();
        ReadableMap map = (ReadableMap) call(p -> module.getGlucoseTrendsBySnAndDate("SN1", "P1", "2024-03-01", 5.0, 10.0, p));
        // Only the three 03-01 rows count: (80+120+200)/3.
        assertEquals(400.0 / 3, map.getDouble("mbg"), 1e-9);
        assertEquals(200, map.getInt("maxGlucose"));
        // The maximum, 200, belongs to the 08:10 row, and its time is shown as HH:mm.
        assertEquals("08:10", map.getString("maxGlucoseTime"));
        // glucoseData lists only that day's rows, leaving out the 03-02 reading.
        assertEquals(3, map.getArray("glucoseData").size());
    }

    @Test
    public void statsBySnAndDatesGiveMeanAndExtremes() throws InterruptedException {
        writeRows();
        ReadableMap map = (ReadableMap) call(p -> module.getGlucoseStatsBySnAndDates("SN1", "P1",
                JavaOnlyArray.of("2024-03-02", "2024-03-01"), 5.0, 10.0, p));
        assertEquals(125.0, map.getDouble("mbg"), 1e-9);
        // Here maxGlucose is converted to mmol/L with one decimal: 200 mg/dL gives 11.1.
        assertEquals(11.1, map.getDouble("maxGlucose"), 1e-9);
        // The minimum, 80, is the 03-01 08:00 row, formatted as MM.dd HH:mm.
        assertEquals("03.01 08:00", map.getString("minGlucoseTime"));
    }

    @Test
    public void blankInputOrNoRowsResolveNullAndAMissingTableRejects() throws InterruptedException {
        // A blank sensor number and an empty date list each resolve null, before any database file
        // has been written.
        assertNull(call(p -> module.getGlucoseTrendsBySn(" ", "P1", 5.0, 10.0, p)));
        assertNull(call(p -> module.getGlucoseStatsBySnAndDates("SN1", "P1", JavaOnlyArray.of(), 5.0, 10.0, p)));
        File file = host.context.getDatabasePath("needle.db");
        file.getParentFile().mkdirs();
        // An empty needle.db has no glucose_data table, so the query fails, and the module rejects
        // with DB_QUERY_ERROR instead of resolving null.
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
        assertEquals("reject:DB_QUERY_ERROR", call(p -> module.getGlucoseTrendsBySnAndDate("SN1", "P1", "2024-03-01", 5.0, 10.0, p)));
        file.delete();
        writeRows();
        // A range starting in 2023 with a null end matches none of the 2024 rows, so the promise
        // resolves null rather than rejecting.
        assertNull(call(p -> module.getGlucoseTrendsByDateRange("P1", "2023-01-01", null, 5.0, 10.0, p)));
    }
}
