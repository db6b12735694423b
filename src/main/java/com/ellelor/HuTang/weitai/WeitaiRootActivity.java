/*
 * Wires a demo screen to the CGMManager singleton: one button initialises the SDK with an app key,
 * another reads the current sensor status, and each result is shown as a toast. On creation it
 * also registers a sensor-status listener and a device-discovery listener, then starts a device
 * scan. Every discovered device that reports a serial number is paired straight away, and the
 * pairing outcome is shown as a toast. The status listener is cleared again in onDestroy.
 */
package com.ellelor.HuTang.weitai;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellelor.HuTang.R;
import com.talmeria.xlib.CGMManager;
import com.talmeria.xlib.ble.operation.OperationCallback;
import com.talmeria.xlib.ble.operation.pair.OnDeviceDiscoverListener;
import com.talmeria.xlib.entity.SensorStatusEntity;
import com.microtechmd.blecomm.controller.BleControllerProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class WeitaiRootActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weitai_root);

        Button btnInit = findViewById(R.id.button1);
        btnInit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The init result arrives only through this callback, so the toasts fire
                        // when the SDK reports back, not when the button is pressed. onFailure
                        // receives an error code that the toast does not show.
                        CGMManager.Companion.instance().init(getBaseContext(),
                                "YOUR_CGM_APP_KEY", new OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Toast.makeText(WeitaiRootActivity.this,"初始化成功：", Toast.LENGTH_SHORT).show();

                                    }

                                    @Override
                                    public void onFailure(int code) {
                                        Toast.makeText(WeitaiRootActivity.this,"初始化失败：", Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                });

        //获取传感器状态
        Button btnSensorStatus = findViewById(R.id.button2);
        btnSensorStatus.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //获取传感器状态
                        SensorStatusEntity sensorStatusEntity = CGMManager.Companion.instance().getSensorStatus();
                        // The status is read on demand at click time, separately from the listener
                        // registered below, and its state enum is shown by its constant name.
                        Toast.makeText(WeitaiRootActivity.this,"状态："+ sensorStatusEntity.getState().name(), Toast.LENGTH_SHORT).show();

                    }
                });

        // Sensor status change callback
        CGMManager.Companion.instance().setSensorStatusChangeListener(new Function1<SensorStatusEntity, Unit>() {
            // Called by the SDK with each new sensor status. As a Kotlin Function1 the method must
            // return a Unit-typed value, so null is returned after the toast.
            @Override
            public Unit invoke(SensorStatusEntity sensorStatusEntity) {

                Toast.makeText(WeitaiRootActivity.this,"监听状态："+ sensorStatusEntity.getState().name(), Toast.LENGTH_SHORT).show();
                return null;
            }
        });

        // Pair with every discovered device that reports a serial number
        CGMManager.Companion.instance().setOnDeviceDiscoverListener(this, new OnDeviceDiscoverListener() {
            @Override
            public void onDeviceDiscover(BleControllerProxy proxy) {

                // Devices without a serial number are ignored. Each device with a serial is paired
                // as soon as it is reported, so a device reported again triggers another pair
                // call.
                if(proxy.getSn() != null){

                    Toast.makeText(WeitaiRootActivity.this,"发现设备："+ proxy.getSn(), Toast.LENGTH_SHORT).show();
                    CGMManager.Companion.instance().pair(proxy, new OperationCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(WeitaiRootActivity.this,"配对成功：", Toast.LENGTH_SHORT).show();


                        }

                        @Override
                        public void onFailure(int code) {

                            Toast.makeText(WeitaiRootActivity.this,"配对失败：", Toast.LENGTH_SHORT).show();

                        }
                    });

                }


            }
        });
        // The scan starts on every onCreate, after both listeners are in place, whether or not the
        // init button has been pressed yet.
        CGMManager.Companion.instance().startDeviceScan();

        Button btnPair = findViewById(R.id.button3);
        btnPair.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {



                    }
                });



    }

    @Override
    protected void onDestroy() {
        // Only the status listener is cleared here. The discovery listener and the scan started in
        // onCreate are not touched in this method.
        super.onDestroy();
        // The SDK no longer holds this screen through its status listener.
        CGMManager.Companion.instance().setSensorStatusChangeListener(null);
    }
}
