/*
 * Bridges a pen SDK to React Native JavaScript. JS first calls inital, which builds the manager
 * and subscribes the consumer; every other call does nothing until then. startNfcScan and
 * startMeasure ask for the NFC permission, set curState and start an NFC scan with a filter. The
 * SDK then hands models to the consumer's accept, which branches on curState: the scan state
 * reports the unregistered pen, its doses or an error from an empty log, and the registered pens,
 * while the measure state reports the doses of the pen with id mysystemId. Every result goes to JS
 * as a map with a "type" field on one event name.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import android.Manifest;
import android.app.Activity;
import android.nfc.NfcAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.devsupport.DevInternalSettings;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.pelbera.digitalhealth.novopen.sdk.manager.ManagerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NovoPenModule extends ReactContextBaseJavaModule {
    /**
     * The two state strings are the only values given to curState, and they are matched as case
     * labels in accept.
     */
    static final String state_scan = "state_scan";
    static final String state_measure = "state_measure";
    protected Manager manager;
    /**
     * Starts as state_scan, so models that arrive before any start call take the scan branch.
     */
    private String curState = state_scan;
    /**
     * Stays -1 until startMeasure parses an id; the measure branch looks up the registered pen by
     * this value.
     */
    private Long mysystemId = -1L;
    /**
     * Formats the injectionTime of each dose. The fixed English locale keeps the output
     * independent of the device locale.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);


    public NovoPenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    //设备通知NFC授权
    protected void checkNfc(final DevInternalSettings.Listener callback) {
        // Asks for the NFC permission through the current activity. Only a grant runs the
        // callback. A denial shows a short toast and never starts the scan.
        Acp.getInstance(getCurrentActivity()).request(new AcpOptions.Builder()
                .setPermissions(Manifest.permission.NFC)
                .build(), new AcpListener() {
            @Override
            public void onGranted() {
                callback.onInternalSettingsChanged();
            }

            @Override
            public void onDenied(List<String> permissions) {
                Toast.makeText(getCurrentActivity(), "需要NFC权限才能使用", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both parts are needed: callbacks use the activity, and manager stays null until inital has
     * found an activity.
     */
    private boolean contextOK() {
        return getCurrentActivity() != null && manager != null;
    }

    /**
     * Subscribed in inital and unsubscribed in destory. It turns each SDK callback into an event
     * for JS.
     */
    SdkModelConsumer consumer = new SdkModelConsumer() {
        @Override
        public void onError(SdkError sdkError) {
            // Null errors are dropped. errorCode is the enum name of the SDK code, and
            // errorMessage is sent as null.
            if (sdkError != null) {
                WritableMap map = Arguments.createMap();
                map.putString("type", "error");
                map.putString("errorCode", sdkError.getCode().name());
                map.putString("errorMessage", null);
                emitEvent(map);
            }
        }


        @Override
        public void sessionBegin(String sessionId) {
            // 开始扫描回调
            WritableMap map = Arguments.createMap();
            // The session id from the SDK is passed through as "msg".
            map.putString("type", "sessionBegin");
            map.putString("msg", sessionId);
            emitEvent(map);
        }

        @Override
        public void accept(SdkModel model) {
            if (model != null) {
                // Models that arrive while the activity is gone or the manager is missing are
                // dropped without an event.
                if (!contextOK()) {
                    return;
                }
                // Read once here; the scan branch uses it to tell a newly discovered pen from
                // other actions.
                SdkModel.Action latestAction = model.getLatestAction();
                switch (curState) {
                    case state_scan: {
                        // Runs for every scan-state model, even when the model has no unregistered
                        // pen.
                        manager.saveUnregisteredNovoPen();
                        //扫描新笔回调
                        NovoPen novoPen = model.getUnregisteredNovoPen();
                        if (novoPen != null) {
                            WritableMap map = Arguments.createMap();
                            map.putString("type", "scan");
                            map.putString("serialNumber", novoPen.getSerialNumber());
                            map.putString("systemId", "" + novoPen.getSystemId());
                            // Numbers are joined with "" so that JS gets every field as a string.
                            map.putString("storeCapacityCount", "" + novoPen.getNovoPenConfiguration().getStoreCapacityCount());
                            map.putString("storeUsageCount", "" + novoPen.getNovoPenConfiguration().getStoreUsageCount());
                            map.putString("unitCode", "" + novoPen.getNovoPenConfiguration().getUnitOfMeasure());
                            emitEvent(map);

// 新笔发现回调
                            final int dosesSize = novoPen.getDoseLog().getDoses().size();
                            // The dose log is sent only for UNREGISTERED_NOVO_PEN_DISCOVERED_NEW.
                            // Other actions send only the "scan" map above.
                            if (latestAction == SdkModel.Action.UNREGISTERED_NOVO_PEN_DISCOVERED_NEW) {
                                Log.e("jjj", "" + dosesSize);
                                // 解析到的数据为空时，且有错误标识，返回该错误标识给客户端
                                if (dosesSize == 0 && novoPen.getDoseLogErrorDose() != null) {
                                    Set<Dose.PenStatus> penStatus = novoPen.getDoseLogErrorDose().getPenStatus();
                                    if (penStatus != null) {
                                        if (penStatus.contains(Dose.PenStatus.ST_WARNING_EOL)) {
                                            WritableMap map1 = Arguments.createMap();
                                            map1.putString("type", "error");
                                            map1.putString("errorCode", "ST_WARNING_EOL");
                                            map1.putString("errorMessage", "");
                                            emitEvent(map1);
                                        } else if (penStatus.contains(Dose.PenStatus.ST_EXP_END_OF_LIFE)) {
                                            WritableMap map1 = Arguments.createMap();
                                            map1.putString("type", "error");
                                            map1.putString("errorCode", "ST_EXP_END_OF_LIFE");
                                            map1.putString("errorMessage", "");
                                            emitEvent(map1);
                                        } else if (penStatus.contains(Dose.PenStatus.ST_UNRECOVERABLE_ERR)) {
                                            WritableMap map1 = Arguments.createMap();
                                            map1.putString("type", "error");
                                            map1.putString("errorCode", "ST_UNRECOVERABLE_ERR");
                                            map1.putString("errorMessage", "");
                                            emitEvent(map1);
                                        } else if (penStatus.contains(Dose.PenStatus.ST_DOSE_IN_PROGRESS)) {
                                            WritableMap map1 = Arguments.createMap();
                                            map1.putString("type", "error");
                                            map1.putString("errorCode", "ST_DOSE_IN_PROGRESS");
                                            map1.putString("errorMessage", "");
                                            emitEvent(map1);
                                        } else if (penStatus.contains(Dose.PenStatus.ST_RECOVERABLE_ERR)) {
                                            WritableMap map1 = Arguments.createMap();
                                            map1.putString("type", "error");
                                            map1.putString("errorCode", "ST_RECOVERABLE_ERR");
                                            map1.putString("errorMessage", "");
                                            emitEvent(map1);
                                        } else {
                                            WritableMap map1 = Arguments.createMap();
                                            map1.putString("type", "error");
                                            map1.putString("errorCode", "unknown_err");
                                            map1.putString("errorMessage", "未知错误，请重试");
                                            emitEvent(map1);
                                        }

                                    }
                                } else {
                                    // This branch also catches an empty log that has no error
                                    // dose. In that case it sends a "measure" map with dosesSize 0
                                    // and an empty doses array.
                                    WritableMap map1 = Arguments.createMap();
                                    map1.putString("type", "measure");
                                    map1.putInt("dosesSize", dosesSize);
                                    map1.putString("serialNumber", novoPen.getSerialNumber());
                                    map1.putString("systemId", "" + novoPen.getSystemId());

                                    WritableArray doseArray = Arguments.createArray();
                                    for (int i = 0; i < dosesSize; i++) {
                                        // dosesSize was taken before the loop, so the loop reads
                                        // indices 0 to dosesSize-1 of the list as it is now.
                                        Dose dose = novoPen.getDoseLog().getDoses().get(i);
                                        WritableMap doseMap = Arguments.createMap();
                                        doseMap.putString("injectionTime", dateFormat.format(dose.getDoseTime()));
                                        doseMap.putString("units", dose.getUnits() + "");
                                        doseMap.putString("secondsSinceDeviceStart", dose.getSecondsSinceInternalClockStart() + "");
                                        // Each set yields just one name, the first its iterator
                                        // returns, so other set flags are not sent. An empty set
                                        // sends null.
                                        doseMap.putString("penStatus", dose.getPenStatus().stream().findFirst().map(Enum::name).orElse(null));
                                        doseMap.putString("statusReporter", dose.getStatusReporter().stream().findFirst().map(Enum::name).orElse(null));
                                        doseArray.pushMap(doseMap);
                                    }
                                    map1.putArray("doses", doseArray);
                                    emitEvent(map1);
                                }
                            }
                        }


                        // 输出已注册新笔回调
                        final List<NovoPen> registeredNovoPens = model.getRegisteredNovoPens();
                        // Registered pens are sent on every scan-state model, whatever the latest
                        // action was, but only when the list is non-empty.
                        if (registeredNovoPens != null && registeredNovoPens.size() > 0) {
                            WritableMap map = Arguments.createMap();
                            map.putString("type", "registeredNovoPens");

                            WritableArray arrayRegisteredNovoPens = Arguments.createArray();
                            for (int i = 0; i < registeredNovoPens.size(); i++) {
                                NovoPen novoPen1 = registeredNovoPens.get(i);
                                WritableMap mapRegisteredNovoPens = Arguments.createMap();
                                mapRegisteredNovoPens.putString("serialNumber", novoPen1.getSerialNumber());
                                mapRegisteredNovoPens.putString("systemId", "" + novoPen1.getSystemId());
                                mapRegisteredNovoPens.putString("storeCapacityCount", "" + novoPen1.getNovoPenConfiguration().getStoreCapacityCount());
                                mapRegisteredNovoPens.putString("storeUsageCount", "" + novoPen1.getNovoPenConfiguration().getStoreUsageCount());
                                mapRegisteredNovoPens.putString("unitCode", "" + novoPen1.getNovoPenConfiguration().getUnitOfMeasure());
                                arrayRegisteredNovoPens.pushMap(mapRegisteredNovoPens);
                            }
                            map.putArray("registeredNovoPens", arrayRegisteredNovoPens);
                            emitEvent(map);
                        }
                        break;
                    }
                    case state_measure: {
                        // Finds the pen by the id stored in startMeasure. If there is no match,
                        // the miss is only logged and JS gets no event.
                        final NovoPen novoPen = model.getRegisteredNovoPenBySystemId(mysystemId);
                        if (novoPen != null) {
                            Log.e("serialNumber", novoPen.getSerialNumber());
                            WritableMap map = Arguments.createMap();
                            // Builds the same "measure" shape as the scan branch, so JS can handle
                            // both in one place.
                            final int dosesSize = novoPen.getDoseLog().getDoses().size();
                            map.putString("type", "measure");
                            map.putInt("dosesSize", dosesSize);
                            map.putString("serialNumber", novoPen.getSerialNumber());
                            map.putString("systemId", "" + novoPen.getSystemId());

                            WritableArray doseArray = Arguments.createArray();
                            for (int i = 0; i < dosesSize; i++) {
                                Dose dose = novoPen.getDoseLog().getDoses().get(i);
                                WritableMap doseMap = Arguments.createMap();
                                doseMap.putString("injectionTime", dateFormat.format(dose.getDoseTime()));
                                doseMap.putString("units", dose.getUnits() + "");
                                doseMap.putString("secondsSinceDeviceStart", dose.getSecondsSinceInternalClockStart() + "");
                                doseMap.putString("penStatus", dose.getPenStatus().stream().findFirst().map(Enum::name).orElse(null));
                                doseMap.putString("statusReporter", dose.getStatusReporter().stream().findFirst().map(Enum::name).orElse(null));
                                doseArray.pushMap(doseMap);
                            }
                            map.putArray("doses", doseArray);
                            emitEvent(map);
                        } else {
                            Log.e("err", "measure pen cant null");
                        }
                        break;
                    }

                }
            }

        }

    };


    @ReactMethod
    public void inital() {
        Log.e("111", "inital111");
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // Built only when an activity is present. Without one, manager stays null and
            // contextOK blocks every other call.
            manager = ManagerFactory.getManager(activity);
            manager.subscribe(consumer);
        }
    }

    @ReactMethod
    public void deleteAll() {
        if (contextOK()) {
            manager.deleteAll();
        }
    }

    @ReactMethod
    public void destory() {
        //属性销毁的时候取消订阅，并删除缓存数据
        if (manager != null) {
            // Unsubscribes, deletes the stored data and resets to state_scan so the next session
            // starts in scan mode. It checks only the manager, not the activity.
            manager.unsubscribe(consumer);
            manager.deleteAll();
            setCurState(state_scan);
        }
    }

    @ReactMethod
    public void getNFCState(Callback callBack) {
        // Reports through the callback as (null, enabled). The result is false both when the
        // device has no NFC adapter and when NFC is off.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getCurrentActivity());//获取默认的NFC控制器
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                callBack.invoke(null, true);
            } else {
                callBack.invoke(null, false);
            }
        } else {
            callBack.invoke(null, false);
        }
    }

    @ReactMethod
    public void startNfcScan() {
        if (contextOK()) {
            checkNfc(new DevInternalSettings.Listener() {
                @Override
                public void onInternalSettingsChanged() {
                    // State is switched before the scan starts so its models take the scan branch.
                    // Each pen read takes the clock when the pen is tapped.
                    setCurState(state_scan);
                    // Restricts the scan to pens that are not yet registered and includes their
                    // dose logs.
                    ScanFilter scanFilter = ScanFilter.withOnlyUnregisteredNovoPensAndDoseLog();
                    manager.startNfcScan(getCurrentActivity(), scanFilter);
                }
            });

        }
    }

    @ReactMethod
    public void stopNfcScan() {
        if (contextOK()) {
            // Stops the scan started by either startNfcScan or startMeasure.
            manager.stopNfcScan(getCurrentActivity());
        }
    }

    @ReactMethod
    public void startMeasure(String sn, final String systemId) {
        Log.e("startMeasure", sn + " === " + systemId);
        // An empty systemId starts nothing. A non-numeric one makes Long.parseLong throw inside
        // the permission callback, after curState has already switched.
        if (contextOK() && !TextUtils.isEmpty(systemId)) {
            checkNfc(new DevInternalSettings.Listener() {
                @Override
                public void onInternalSettingsChanged() {
                    // The state and the id are set before the scan starts, so arriving models take
                    // the measure branch and find this pen.
                    setCurState(state_measure);
                    mysystemId = Long.parseLong(systemId);
                    List<Long> system_ids = new ArrayList<>();
                    system_ids.add(Long.parseLong(systemId));
                    // The filter lists only this single registered id.
                    ScanFilter scanFilter = ScanFilter.withRegisteredNovoPensAndDoseLog(system_ids);
                    manager.startNfcScan(getCurrentActivity(), scanFilter);
                }
            });
        }
    }

    private void emitEvent(WritableMap map) {
        // Every event uses the name "event_novopen_result"; JS tells them apart by the "type"
        // field.
        sendEvent(getReactApplicationContext(), "event_novopen_result", map);
    }

    private void sendEvent(ReactContext reactContext, String eventName,
                           WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    // This is how JS refers to this module.
    @Override
    public String getName() {
        return "NovoPenBridgeModule";
    }

    /**
     * Public, and also called from the permission callbacks and from destory.
     */
    public void setCurState(String curState) {
        this.curState = curState;
    }

}
