package com.ellelor.HuTang.weitai

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.widget.Button
import com.ellelor.HuTang.R
import com.ellelor.HuTang.testing.JsHost
import com.talmeria.xlib.CgmTestRig
import com.talmeria.xlib.CgmTestRig.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The CGM foreground service as WeitaiNative drives it, and the two demo screens' buttons. */
@RunWith(RobolectricTestRunner::class)
class WeitaiScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CgmTestRig.reset()
        CgmTestRig.initBehindLicence()
    }

    @Test
    fun foregroundServiceStartsTakesANoticeAndStops() {
        val module = WeitaiPackage().createNativeModules(JsHost().context)[0] as WeitaiModule
        module.startCgmForegroundService()
        val service = Robolectric.buildService(WeitaiCgmForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        fun shown(key: String) = shadow.lastForegroundNotification.extras.getCharSequence(key).toString()
        assertEquals(listOf("血糖监测运行中", "正在同步 CGM 血糖数据"), listOf(shown(Notification.EXTRA_TITLE), shown(Notification.EXTRA_TEXT)))
        assertEquals("CGM 数据同步", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("weitai_cgm_sync").name)
        module.setCgmForegroundNotice("血糖 6.1 mmol/L")
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("血糖 6.1 mmol/L", shown(Notification.EXTRA_TEXT))
        module.stopCgmForegroundService()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        assertTrue(shadow.isStoppedBySelf && shadow.isForegroundStopped)
        // A notice after the stop starts nothing.
        module.setCgmForegroundNotice("after the stop")
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun Activity.tap(id: Int) = findViewById<Button>(id)!!.performClick()

    @Test
    fun demoScreensInitAndShowTheStatusAndThePairedSensor() {
        for (type in listOf(WeitaiRootActivity::class.java, WeitaiKotActivity::class.java)) {
            ShadowToast.reset()
            val screen = Robolectric.buildActivity(type).setup().get()
            screen.tap(R.id.button1)
            await { ShadowToast.showedToast("初始化失败：") }
            screen.tap(R.id.button2)
            assertEquals("状态：SENSOR_STATUS_NOT_EXIST", ShadowToast.getTextOfLatestToast())
            screen.tap(R.id.button3)
        }
        // Only the Kotlin screen's third button does something.
        await { ShadowToast.showedToast("已配对的：null") }
    }
}
