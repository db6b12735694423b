/*
 * Drives a CGM device from one screen through the CGMManager singleton. One button initializes the
 * manager with an app key, one shows the current sensor status, and one shows the serial number of
 * the paired device. onCreate also registers a status listener that activates a new sensor, and a
 * discovery listener that pairs with each device it finds, and then starts the scan. onDestroy
 * undoes part of this setup.
 */
package com.ellelor.HuTang.weitai

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.ellelor.HuTang.R
import com.talmeria.xlib.CGMManager
import com.talmeria.xlib.ble.operation.OperationCallback
import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener
import com.talmeria.xlib.state.SensorStatus
import com.talmeria.xlib.util.ToastUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WeitaiKotActivity: AppCompatActivity() {

    /**
     * Created in onCreate and cancelled in onDestroy; because it is lateinit, reading it before
     * onCreate runs throws.
     */
    lateinit var mainScope: CoroutineScope
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a getPairInformation launch that is still pending, so it
        // cannot show a toast after the screen is gone.
        mainScope.cancel()
        CGMManager.instance().setSensorStatusChangeListener(null)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weitai_kot)
        mainScope = MainScope()
        val btnInit = findViewById<Button>(R.id.button1)!!
        btnInit.setOnClickListener {
            // Both outcomes only show a toast, and the failure code is not displayed.
            CGMManager.instance().init(baseContext, "YOUR_APP_KEY", object : OperationCallback {
                override fun onSuccess() {
                    ToastUtil.showShort("初始化成功：" )
                }

                override fun onFailure(code: Int) {
                    ToastUtil.showShort("初始化失败：")
                }

            })
        }

        val btnSensorStatus = findViewById<Button>(R.id.button2)!!
        btnSensorStatus.setOnClickListener {
            // sensorStatus may be null, so the toast then shows "状态：null".
            val status = CGMManager.instance().sensorStatus
            ToastUtil.showShort("状态：${status?.state?.name}")
        }
        // Only SENSOR_STATUS_NEW_SENSOR leads to further action, a newSensor activation; every
        // other state just shows the status toast.
        CGMManager.instance().setSensorStatusChangeListener { sensorStatus -> ToastUtil.showShort("监听状态："+sensorStatus.state.name)
            when (sensorStatus.state) {
                SensorStatus.SENSOR_STATUS_NEW_SENSOR -> {
                    CGMManager.instance().newSensor(object : OperationCallback {
                        override fun onSuccess() {
                            ToastUtil.showShort("激活成功：")
                        }

                        override fun onFailure(code: Int) {
                            ToastUtil.showShort("激活失败：")
                        }

                    })
                }
                else -> {}
            }
        }
        // Every discovered controller is paired at once, with no filtering by serial number.
        CGMManager.instance().setOnDeviceDiscoverListener(this, OnDeviceDiscoverListener {controller->
            ToastUtil.showShort("发现设备："+controller.sn+"，开始配对")
            CGMManager.instance().pair(controller, object : OperationCallback {
                override fun onSuccess() {
                    ToastUtil.showShort("配对成功：")
                }
                override fun onFailure(code: Int) {
                    ToastUtil.showShort("配对失败：")
                }
            })
        })
        // The scan is started only after both listeners are registered, so the first discovery
        // already reaches the pairing handler.
        CGMManager.instance().startDeviceScan()
        val btnPair = findViewById<Button>(R.id.button3)!!
        btnPair.setOnClickListener {
            // Runs on the main dispatcher so the toast is shown from the UI thread; the result is
            // null when nothing is paired. Leaving the screen cancels it.
            mainScope.launch {
                val value = CGMManager.instance().getPairInformation()
                ToastUtil.showShort("已配对的："+value?.deviceSn)
            }
        }
    }
}
