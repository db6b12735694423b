/*
 * Bridges the LsBleManager pedometer SDK to React Native. JS calls searchDevice with a colon-free
 * MAC. The module either restarts data receive for an already connected device or starts a scan,
 * and matches each scan result against the stored macName on the UI thread. Scan outcomes,
 * connection changes and measurements all go to JS through sendEvent under the single
 * LsBleNotification event, keyed by LsBleStatusCode constants. Running status and running heart
 * rate are buffered in pedometerRuningData until a calorie packet flushes them. Battery reads use
 * a Promise, and location checks use a callback kept in a static slot.
 */
package com.ellelor.HuTang.lsBle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.google.gson.Gson;
import com.ellelor.HuTang.lsBle.bean.HeartRateData;
import com.ellelor.HuTang.lsBle.bean.PedometerRuningData;
import com.ellelor.HuTang.util.ConstValue;
import com.ellelor.HuTang.util.DeviceDataUtils;
import com.ellelor.HuTang.util.GpsUtil;
import com.lifesense.ble.LsBleManager;
import com.lifesense.ble.OnDeviceReadListener;
import com.lifesense.ble.ReceiveDataCallback;
import com.lifesense.ble.SearchCallback;
import com.lifesense.ble.bean.LsDeviceInfo;
import com.lifesense.ble.bean.PedometerData;
import com.lifesense.ble.bean.PedometerHeartRateData;
import com.lifesense.ble.bean.PedometerRunningCalorieData;
import com.lifesense.ble.bean.PedometerRunningStatus;
import com.lifesense.ble.bean.PedometerSleepData;
import com.lifesense.ble.bean.constant.BroadcastType;
import com.lifesense.ble.bean.constant.DeviceConnectState;
import com.lifesense.ble.bean.constant.DeviceType;
import com.lifesense.ble.bean.constant.ManagerStatus;
import com.lifesense.ble.bean.constant.PacketProfile;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.List;

import static com.ellelor.HuTang.lsBle.LsBleStatusCode.*;

public class LsBleModule extends ReactContextBaseJavaModule {

    /**
     * Kept for getCurrentActivity and permission checks; it is the same context passed to the
     * superclass.
     */
    private ReactApplicationContext reactContext;
    private List<DeviceType> mScanDeviceType;
    /**
     * Target MAC without colons, set by searchDevice and read by updateScanResults; the comparison
     * there is exact and case-sensitive, so JS must pass the same case the SDK reports.
     */
    private String macName;
    private boolean isFirstSync = false; // 是否第一次同步数据
    /**
     * Buffers the running status and running heart rate until a calorie packet arrives; it is
     * replaced by a fresh instance after each flush.
     */
    private PedometerRuningData pedometerRuningData = new PedometerRuningData();

    String TAG = "Ryan";

    public LsBleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * 搜索设备
     */
    @ReactMethod
    public void searchDevice(String name) {
        LsBleManager.getInstance().stopSearch();                // 搜索设备前先停止当前正在进行的搜索
        macName = name;
        // Inserts a colon after every two characters, so "A1B2C3" becomes "A1:B2:C3:" and the next
        // line trims it to "A1:B2:C3"; name must not be null.
        String string = macName.replaceAll("(.{2})", "$1:");
        // An empty name stays empty. An odd length keeps a trailing colon in place of the last
        // character.
        String substring = string.isEmpty() ? string : string.substring(0, string.length() - 1);
        Log.e(TAG, substring);
        // When the SDK already reports this MAC as connected, only the receive service is
        // restarted; no event reaches JS in this branch.
        if (LsBleManager.getInstance().checkDeviceConnectState(substring) == DeviceConnectState.CONNECTED_SUCCESS) {
            Log.e(TAG, "我已经连接上了");
            LsBleManager.getInstance().startDataReceiveService(mDataCallback);
        } else {
            // The scan is limited to the pedometer type from getDeviceTypes; its boolean result
            // goes to JS under canBeSearched.
            boolean result = LsBleManager.getInstance().searchLsDevice(mSearchCallback, getDeviceTypes(), BroadcastType.ALL);
            Log.e(TAG, "蓝牙功能检测" + LsBleManager.getInstance().getLsBleManagerStatus());
            Log.e(TAG, "我再看一下能不能搜索" + result);
            WritableMap params = Arguments.createMap();
            params.putBoolean(CAN_BE_SEARCHED, result);
            sendEvent(LsBleNotification, params);
        }
    }

    // RN ReactNative Notification
    public void sendEvent(String eventName, Object params) {
        // Emits through RCTNativeAppEventEmitter, so JS must subscribe to the same event name;
        // every caller in this module passes LsBleNotification with a one-key map.
        getReactApplicationContext()
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, params);
    }

    // 蓝牙返回扫描结果
    private SearchCallback mSearchCallback = new SearchCallback() {
        @Override
        public void onSearchResults(LsDeviceInfo lsDeviceInfo) {
            // Forwards the reported device unchanged; all matching and reporting happens in
            // updateScanResults.
            updateScanResults(lsDeviceInfo);
        }
    };

    /**
     * 蓝牙搜索结果更新相关
     */
    private void updateScanResults(final LsDeviceInfo lsDevice) {

        // runOnUiThread needs an activity, so a missing activity is reported the same way as a
        // null device, as empty_device.
        if (lsDevice == null || reactContext.getCurrentActivity() == null) {
            WritableMap params = Arguments.createMap();
            params.putString(SEARCH_RESULT, empty_device);
            sendEvent(LsBleNotification, params);
            return;
        }
        Log.e(TAG, "搜索到的设备地址" + lsDevice.getMacAddress());
        reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
            // Created once per Runnable; the branches that send a second event build a new map
            // first.
            WritableMap params = Arguments.createMap();

            @Override
            public void run() {
                // Strips colons from the scanned MAC, so "A1:B2:C3" becomes "A1B2C3" before
                // comparing with macName; a non-matching result sends SEARCHING, which gives JS
                // one such event per unrelated device reported.
                if (lsDevice.getMacAddress().replace(":", "").equals(macName)) {
                    params.putString(SEARCH_RESULT, had_found_device);
                    sendEvent(LsBleNotification, params);
                    Log.e(TAG, "Catch You ！！");
                    /* 三方连接设备 需要先停止搜索 再开始测量数据 */
                    LsBleManager.getInstance().stopSearch();
                    // Three outcomes: already connected restarts receive and reports
                    // had_connected_device; an SDK busy in DATA_RECEIVE is left alone and reports
                    // async_data_ing; otherwise the device set is replaced and receive restarted.
                    if (LsBleManager.getInstance().checkDeviceConnectState(lsDevice.getMacAddress()) == DeviceConnectState.CONNECTED_SUCCESS) {
                        LsBleManager.getInstance().startDataReceiveService(mDataCallback);
                        // 已发送的 map 不可再次使用
                        params = Arguments.createMap();
                        params.putString(SEARCH_RESULT, had_connected_device);
                        sendEvent(LsBleNotification, params);
                    } else if (LsBleManager.getInstance().getLsBleManagerStatus() == ManagerStatus.DATA_RECEIVE) {
                        // 正在进行异步数据同步，请等待异步同步完成再重试！
                        params = Arguments.createMap();
                        params.putString(SEARCH_RESULT, async_data_ing);
                        sendEvent(LsBleNotification, params);
                    } else {
                        // The service is stopped before the measure-device set is reset and the
                        // found device added, then restarted with mDataCallback; its success is
                        // only logged, not sent to JS.
                        LsBleManager.getInstance().stopDataReceiveService();
                        LsBleManager.getInstance().setMeasureDevice(null);
                        LsBleManager.getInstance().addMeasureDevice(lsDevice); //如需其它设备 也可添加。 开启测量数据接收功能， callback为数据回调
                        boolean succeed = LsBleManager.getInstance().startDataReceiveService(mDataCallback);
                        Log.e(TAG, "" + succeed);
                    }
                } else {
                    params.putString(SEARCH_RESULT, SEARCHING);
                    sendEvent(LsBleNotification, params);
                }
            }
        });
    }

    @Override
    public String getName() {
        return "LsBleModule";
    }


    /**
     * The single receiver passed to every startDataReceiveService call in this module, so all
     * measurement events share this dispatch.
     */
    private ReceiveDataCallback mDataCallback = new ReceiveDataCallback() {

        @Override
        public void onDeviceConnectStateChange(DeviceConnectState deviceConnectState, String mac) {

            Log.e(TAG, deviceConnectState.toString() + "-------------" + mac);
            WritableMap params = Arguments.createMap();
            // The enum name is sent under searchResult, so JS sees connection states mixed with
            // the scan status codes.
            params.putString(SEARCH_RESULT, deviceConnectState.toString());
            sendEvent(LsBleNotification, params);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onReceivePedometerMeasureData(Object o, PacketProfile packetProfile, String mac) {
            Log.e(TAG, "测试运动数据" + DeviceDataUtils.formatStringValue(o.toString()));
            // Dispatches on the runtime type; sleep data is only logged and never sent to JS.
            if (o != null && o instanceof PedometerSleepData) {
                Log.e(TAG, "睡眠数据" + DeviceDataUtils.formatStringValue(o.toString()));

            } else if (o != null && o instanceof PedometerRunningStatus) {
                Log.e(TAG, "拜拜甜甜圈");
                /* RunningStatus 跑步的状态数据， 运动开始后会实时返回。*/
                PedometerRunningStatus runningStatus = (PedometerRunningStatus) o;
                // Status is stored, not sent; it reaches JS only when the next calorie packet
                // flushes the buffer.
                pedometerRuningData.setPedometerRunningStatus(runningStatus);
            } else if (o != null && o instanceof PedometerRunningCalorieData) {
                Log.e(TAG, "燃烧我的卡路里");
                // The calorie object itself is not added; the buffered status and heart rate are
                // serialized, sent as running_data, and the buffer replaced so the next session
                // starts empty.
                Gson gson = new Gson();
                WritableMap params = Arguments.createMap();
                params.putString(RUNNING_DATA, gson.toJson(pedometerRuningData));
                sendEvent(LsBleNotification, params);
                pedometerRuningData = new PedometerRuningData();
            } else if (o != null && o instanceof PedometerHeartRateData) {
                Log.e(TAG, "脉搏数据" + DeviceDataUtils.formatStringValue(o.toString()));
                /* 心率测量数据,在运动中的计步数据的心率，运动开始后会实时返回运动中的心率值。*/
                PedometerHeartRateData heartRateData = (PedometerHeartRateData) o;
                // Type 1 is running heart rate, held for the next calorie flush; the return also
                // skips the setLogMessage call at the end. Other types are wrapped in
                // HeartRateData and sent at once as heart_data.
                if (heartRateData.getType() == 1) {
                    // 如果运动的心率数据  需要等待运动热量数据
                    pedometerRuningData.setPedometerHeartRateData(heartRateData);
                    return;
                } else { // 静态的心率数据直接发送给 Rn
                    HeartRateData heartRate = new HeartRateData(heartRateData);
                    Gson gson = new Gson();
                    WritableMap params = Arguments.createMap();
                    params.putString(HEART_DATA, gson.toJson(heartRate));
                    sendEvent(LsBleNotification, params);
                }
            } else {
                // Any other object is cast to List<PedometerData>, and a different type would
                // throw ClassCastException; each element goes out as its own step_data event, and
                // an empty list sends nothing.
                List<PedometerData> dataList = (List<PedometerData>) o;
                for (int i = 0; i < dataList.size(); i++) {
                    Gson gson = new Gson();
                    WritableMap params = Arguments.createMap();
                    params.putString(STEP_DATA, gson.toJson(dataList.get(i)));
                    sendEvent(LsBleNotification, params);
                    Log.e(TAG, "步数ssss======" + DeviceDataUtils.formatStringValue(dataList.get(i).toString()));
                }
            }
            LsBleManager.getInstance().setLogMessage("object data >> " + o.toString());
        }

        /**
         * 计步数据转义返回
         **/
        @Override
        public void onReceivePedometerData(PedometerData pedometerData) {
            // Battery is only logged when the percentage is positive; nothing from this callback
            // reaches JS.
            if (pedometerData.getBatteryPercent() > 0) {  // 获取设备电量
                Log.e(TAG, "电量剩余    " + pedometerData.getBattery());
            }
        }

        @Override
        public void onReceiveDeviceInfo(final LsDeviceInfo deviceInfo) {
            //更新设备信息
            if (deviceInfo == null) return;
            // The whole LsDeviceInfo is serialized with Gson and sent under DEVICE_INFO.
            Gson gson = new Gson();
            WritableMap params = Arguments.createMap();
            params.putString(DEVICE_INFO, gson.toJson(deviceInfo));
            sendEvent(LsBleNotification, params);
            Log.e(TAG, "Demo-Update Device Info:" + deviceInfo.toString());
        }
    };


    /**
     * 删除指定设备
     */
    @ReactMethod
    public void deleteMeasureDevice(String mac, Callback callback) {
        // Search and receive are both stopped before deletion and are not restarted, so JS must
        // call searchDevice again; the callback gets the string "success" or "failed".
        LsBleManager.getInstance().stopSearch();
        LsBleManager.getInstance().stopDataReceiveService();
        boolean success = LsBleManager.getInstance().deleteMeasureDevice(mac);
        if (success) {
            callback.invoke("success");
        } else {
            callback.invoke("failed");
        }
    }

    /*
        停止测量数据的同步  需要重新搜索才能开启功能
     */
    @ReactMethod
    public void stopDataReceiveService() {
        LsBleManager.getInstance().stopDataReceiveService();
    }

    /*
           停止搜索和测量数据的同步
         */
    @ReactMethod
    public void stopSearching() {
        LsBleManager.getInstance().stopSearch();
        LsBleManager.getInstance().stopDataReceiveService();
    }

    /**
     * 设置搜索设备类型
     */
    private List<DeviceType> getDeviceTypes() {
        // Builds a new list holding only PEDOMETER on each call, overwriting the field.
        mScanDeviceType = new ArrayList<>();
        mScanDeviceType.add(DeviceType.PEDOMETER);
        return mScanDeviceType;
    }

    // 读取电量
    @ReactMethod
    public void readDeviceBattery(String mac, final Promise promise) {
        // The promise rejects with "0" when the device is not connected or reports a percentage of
        // 0 or less; otherwise it resolves with the percentage as a string, so 85 becomes "85".
        if (isConnected(mac)) {
            OnDeviceReadListener listener = new OnDeviceReadListener() {
                @Override
                public void onDeviceVoltageValue(byte[] macAddress, int deviceType, float rawVoltage, int percentage) {
                    if (percentage > 0) {
                        promise.resolve(percentage + "");
                    } else {
                        promise.reject("0");
                    }
                }
            };
            LsBleManager.getInstance().readDeviceVoltage(mac, listener);
        } else {
            promise.reject("0");
        }
    }

    private static boolean isConnected(String mac) {
        // Only CONNECTED_SUCCESS counts; any other state, including connecting, is treated as not
        // connected.
        return LsBleManager.getInstance().checkDeviceConnectState(mac) == DeviceConnectState.CONNECTED_SUCCESS;
    }

    private void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        ContextThemeWrapper themedContext;
        // Builds a one-button alert on the current activity with the Holo Light theme; the
        // listener handles the positive button.
        themedContext = new ContextThemeWrapper(reactContext.getCurrentActivity(),
                android.R.style.Theme_Holo_Light);
        new AlertDialog.Builder(themedContext)
                .setTitle(title)
                .setPositiveButton("好的", listener)
                .setMessage(message).create().show();
    }

    /**
     * Below Android M it returns true without checking; from M on it is false only when fine
     * location is not granted, and an exception leaves it true.
     */
    private boolean checkLocationPermission() {
        boolean result = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return result;
            } else {
                if (reactContext.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @ReactMethod
    public void checkLocationPermission(final Callback callback) {
        // Stored in a static slot that the listeners read when they fire, so a second call before
        // the first completes makes those listeners invoke only the newer callback.
        ConstValue.callbacks = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Requests coarse location through Acp, while the private overload above checks fine
            // location.
            Acp.getInstance(reactContext).request(
                    new AcpOptions.Builder().setPermissions(
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    ).build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            // 还需要GPS授权
                            if (!GpsUtil.isOPen(reactContext)) {
                                new androidx.appcompat.app.AlertDialog.Builder(getCurrentActivity())
                                        .setTitle("位置信息权限申请")
                                        .setMessage("共同照护需要您开启位置信息以连接血压计进行测量")
                                        .setNegativeButton(
                                                "取消",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ConstValue.callbacks.invoke(ConstValue.LOCATION_DID_NOT_OPEN);
                                                    }
                                                })
                                        .setPositiveButton(
                                                "确定",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                        getCurrentActivity().startActivityForResult(i, ConstValue.REQUEST_CODE_LOCATION_SETTINGS);
                                                    }
                                                }).create().show();
                            } else {
                                ConstValue.callbacks.invoke(ConstValue.LOCATION_HAD_OPEN);
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            // When the permission is denied, a toast is shown and JS hears that
                            // location is not open.
                            Toast.makeText(reactContext, "需要打开位置权限才可以搜索到蓝牙设备", Toast.LENGTH_SHORT).show();
                            ConstValue.callbacks.invoke(ConstValue.LOCATION_DID_NOT_OPEN);
                        }
                    });
        } else {
            // Below Android M location permission is granted at install, so LOCATION_HAD_OPEN is
            // reported without checking GPS.
            ConstValue.callbacks.invoke(ConstValue.LOCATION_HAD_OPEN);
        }
    }
}
