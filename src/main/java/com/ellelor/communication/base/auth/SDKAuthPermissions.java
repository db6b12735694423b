/*
 * Decides whether the SDK may run, either from an encrypted license blob or, for a fixed set of
 * device model names, without any license. The byte-array isAuthenticated decrypts and parses the
 * license once into the static mLicenseModel. It checks platform, package name and expiry through
 * checkBaseInfo, sets isAuthenticated according to the license type, and may start a background
 * refresh from the license server. The string isAuthenticated and sdkAuthWithAppId then read that
 * cached model and flag, falling back to a ten-day trial counted from the first inTrialPeriod
 * call. Server refreshes overwrite the cached model or the stored license rows and update the
 * statistics settings.
 */
package com.ellelor.communication.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ellelor.communication.base.auth.model.Device;
import com.ellelor.communication.base.auth.model.LicenseModel;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.base.statistical.dao.StatisticalDao;
import com.ellelor.communication.cloud.a.b;
import com.ellelor.communication.cloud.a.h;
import com.ellelor.communication.ins.GenerateKap;
import com.ellelor.communication.manager.iHealthDevicesManager;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.OkHttpClientManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于许可证的 SDK 授权认证
 */
public class SDKAuthPermissions {
    /**
     * Result of sdkAuthWithAppId. VALID means a stored license matched, and FREE_PERIOD means the
     * trial is still running. INVALID covers everything else, including a rejected layered call.
     */
    public enum STATUS {
        FREE_PERIOD,
        INVALID,
        VALID
    }

    private static final String PLATFORM = "android";
    private static final String TAG = "SDKAuthPermissions";
    /**
     * License types appear as strings in the decrypted JSON's licenseType field, and the switch in
     * isAuthenticated compares against these exact values.
     */
    private static final String LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME = "1";
    private static final String LICENSE_TYPE_APP_SECRET = "2";
    private static final String LICENSE_TYPE_THIRD = "3";

    /**
     * Result of the last license-type check in the byte-array isAuthenticated, read back by
     * getAuthStatus and by the string isAuthenticated for non-third-party licenses. It keeps its
     * previous value when the license type matches none of the three cases.
     */
    private static boolean isAuthenticated;

    /**
     * Set only by sdkAuthWithAppId and never reset. Once it is true, a missing or failing license
     * in the string isAuthenticated falls back to the trial period instead of returning false.
     */
    private static boolean isLibraryOrLayered;

    /**
     * Cached license, filled on the first byte-array isAuthenticated call and replaced by
     * updateLicense when the server returns a model with a license ID. It is public and static, so
     * every caller shares one instance.
     */
    public static LicenseModel mLicenseModel;

    public static boolean getAuthStatus(){
        return isAuthenticated;
    }

    /**
     * Only the first call, made while no model is cached, decrypts the given bytes. Later calls
     * ignore the license argument and re-check the cached model against the current package name
     * and clock.
     */
    public static boolean isAuthenticated(Context context, byte[] license) {
        /*
            License wasn't initialized, decrypted in 128-byte blocks and then stored in memory.
         */
        if (mLicenseModel == null) {
            StringBuilder sb = new StringBuilder();
            int length = license.length;
            int end = 0;
            int start = 0;
            // Decrypts in chunks of at most 128 bytes and concatenates the resulting text. For 300
            // bytes: offset 0 takes 128, offset 128 takes 128, offset 256 takes the last 44, then
            // end becomes 384 and the loop stops. A length of exactly 128 goes through the else
            // branch once. An empty array skips the loop and leaves the text empty.
            while (length - end > 0) {
                if (length - end > 128) {
                    byte[] temp = new byte[128];
                    System.arraycopy(license, end, temp, 0, temp.length);
                    sb.append(GenerateKap.decrypt(temp));
                } else {
                    byte[] temp = new byte[length - end];
                    System.arraycopy(license, end, temp, 0, temp.length);
                    sb.append(GenerateKap.decrypt(temp));
                }
                start++;
                end = start * 128;
            }
            Log.v(TAG, "license length:   " + sb.length());
            try {
                // Gson fills the model first, then each field is set again through org.json's
                // typed getters. A missing or mistyped key throws, and the catch keeps whatever
                // was assigned before the failing line.
                mLicenseModel = new Gson().fromJson(sb.toString(), LicenseModel.class);
                JSONObject jsonObject = new JSONObject(sb.toString());
                mLicenseModel.setLicenseId(jsonObject.getString("licenseId"));
                mLicenseModel.setLicenseType(jsonObject.getString("licenseType"));
                mLicenseModel.setBundleIdOrPackageName(jsonObject.getString("bundleIdOrPackageName"));
                mLicenseModel.setAppSecret(jsonObject.getString("appSecret"));
                // expireTime arrives as a numeric string. It is later compared with
                // System.currentTimeMillis, so the comparison treats it as epoch milliseconds.
                mLicenseModel.setExpireTime(Long.parseLong(jsonObject.getString("expireTime")));
                // Each devices entry becomes a new Device holding model and totalNumber. An entry
                // missing either key throws, which ends parsing for all remaining fields.
                JSONArray jsonArray = new JSONArray(jsonObject.getJSONArray("devices").toString());
                List<Device> devices = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Device device = new Device();
                    device.setModel(object.getString("model"));
                    device.setTotalNumber(object.getInt("totalNumber"));
                    devices.add(device);
                }
                mLicenseModel.setDevices(devices);
                mLicenseModel.setPlatform(jsonObject.getString("platform"));
                mLicenseModel.setCodeType(jsonObject.getInt("codeType"));
                mLicenseModel.setEnableUploadLog(jsonObject.getBoolean("enableUploadLog"));
                mLicenseModel.setEnableUploadData(jsonObject.getBoolean("enableUploadData"));

                //输出一堆license的东西
                Log.v(TAG, "licenseId:   " + mLicenseModel.getLicenseId());
                Log.v(TAG, "licenseType:   " + mLicenseModel.getLicenseType());
                Log.v(TAG, "bundleIdOrPackageName:   " + mLicenseModel.getBundleIdOrPackageName());
                Log.v(TAG, "platform:   " + mLicenseModel.getPlatform());
                Log.v(TAG, "expireTime:   " + mLicenseModel.getExpireTime());
                Log.v(TAG, "enableUploadLog:   " + mLicenseModel.isEnableUploadLog());
                Log.v(TAG, "enableUploadData:   " + mLicenseModel.isEnableUploadData());
                Log.v(TAG, "scheme:   " + mLicenseModel.getScheme());
                Log.v(TAG, "codeType:   " + mLicenseModel.getCodeType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.v(TAG, "license:   " + mLicenseModel);
        }

        //licenseModel为null 空指针异常
        if (mLicenseModel == null) {
            return false;
        } else {
            // A model without a license ID counts as no license, even if parsing produced an
            // object.
            if (mLicenseModel.getLicenseId() == null || mLicenseModel.getLicenseId().isEmpty()) {
                return false;
            }
        }

        //上传数据的标志位
        try {
            // b.a is set from enableUploadData only when the base checks pass; when they fail, b.a
            // keeps its previous value. The upload-log setting is passed to h.a() and the
            // statistics manager either way.
            if (!mLicenseModel.isEnableUploadData()
                    && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                b.a = false;

            } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                b.a = true;
            }
            h.a().a(mLicenseModel.isEnableUploadLog());
            StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
            Log.i("StatisticalData","-----SDKAuthPermissions-----经过本地.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----"+b.a+"-----mLicenseModel.isEnableUploadLog()----"+mLicenseModel.isEnableUploadLog());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //根据许可证类型判断认证
        switch (mLicenseModel.getLicenseType()) {
            case LICENSE_TYPE_BUNDLE_OR_PACKAGE_NAME://bundleId or packageName 非第三方
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName());
                break;
            case LICENSE_TYPE_APP_SECRET://appSecret 授权
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName())
                        && iHealthDevicesManager.getInstance().sdkAuthWithAppSecret(context, mLicenseModel.getAppSecret());
                break;
            case LICENSE_TYPE_THIRD://第三方授权
                List<Device> devices = mLicenseModel.getDevices();
                isAuthenticated = checkBaseInfo(mLicenseModel, context.getPackageName()) && devices != null && devices.size() != 0;
                break;
        }
        Log.v(TAG, "isAuthenticated:   isAuthenticated");
        // The refresh is requested even when authentication failed. The return value is already
        // fixed from the local license, so a server update affects only later calls.
        updateLicense(context);
        return isAuthenticated;
    }

    /**
     * True only when the platform equals "android", the licensed package equals the given name,
     * and expireTime is not earlier than the current millisecond; an expiry equal to now still
     * passes. TextUtils.equals treats two nulls as equal.
     */
    private static boolean checkBaseInfo(LicenseModel model, String packageName) {

        Log.i(TAG, "checkBaseInfo()   licenseModel.getPlatform()： "+model.getPlatform() +"  PLATFORM：  "+ PLATFORM);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getBundleIdOrPackageName()： "+model.getBundleIdOrPackageName() +"  packageName：  "+ packageName);
        Log.i(TAG, "checkBaseInfo()   licenseModel.getExpireTime()： "+model.getExpireTime() +"  getExpireTime：  "+ System.currentTimeMillis());
        return TextUtils.equals(model.getPlatform(), PLATFORM)
                && TextUtils.equals(model.getBundleIdOrPackageName(), packageName)
                && model.getExpireTime() >= System.currentTimeMillis();
    }

    /**
     * Refreshes the license from the server on a new thread, but only when upload logging is
     * enabled; a null model also gets past this guard. The request body carries the license ID,
     * the platform, a fixed SDK version string and the default locale's country.
     */
    private static void updateLicense(final Context context) {
        //license 不需要上传日志时，则退出更新
        if (mLicenseModel == null || mLicenseModel.isEnableUploadLog() == true) {
        } else {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("licenseId", mLicenseModel.getLicenseId());
                        json.put("platform", PLATFORM);
                        json.put("sdkversion", "2.11.0.1");
                        json.put("country", Locale.getDefault().getCountry());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 通过 id 更新licnese 用于上传数据
                    OkHttpClientManager.getInstance().postJson("https://license.example/api/license", json.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                LicenseModel model = new Gson().fromJson(result, LicenseModel.class);
                                if (model == null || model.getLicenseId().isEmpty()) {
                                    return;
                                }
                                mLicenseModel = model;
                                Log.i(TAG, "UpdateLicense() model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData() + " ");
                                if (!mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                    b.a = false;
                                } else if (mLicenseModel.isEnableUploadData() && checkBaseInfo(mLicenseModel, context.getPackageName())) {
                                    b.a = true;
                                }
                                //更新数据库
                                if (DaoManager.queryLicenseModel(model.getLicenseId()) != null) {
                                    Log.i(TAG, "DaoManager.UpdateLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                    DaoManager.updateLicense(model);
                                } else {
                                    Log.i(TAG, "DaoManager.InsertLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                    DaoManager.insertLicense(model);
                                }
                                h.a().a(mLicenseModel.isEnableUploadLog());
                                StatisticalManager.getInstance().setStatus(mLicenseModel.isEnableUploadLog());
                                Log.i("StatisticalData","-----SDKAuthPermissions-----经过本地服务器最新.pem文件认证后    当前-AppsDeviceParameters.isThirdApp-----"+b.a+"-------mLicenseModel.isEnableUploadLog()-----"+mLicenseModel.isEnableUploadLog());
                                // Pending statistics are integrated only if the refreshed license
                                // keeps upload logging on, some data is stored, and the
                                // upload-time check passes.
                                if (mLicenseModel.isEnableUploadLog()) {
                                    if (StatisticalManager.getInstance().checkDataSize() > 0 && StatisticalManager.getInstance().checkUploadTime()) {
                                        StatisticalManager.getInstance().integrationData();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Update license error: " + error);
                            // Errors are only logged and handed to the default handler, and the
                            // cached model stays unchanged.
                            super.onError(error);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 判断指定设备型号是否已获得授权
     */
    public static boolean isAuthenticated(Context context, String appId) {
        // Switching on a null String would throw, so null is mapped to an empty string, which then
        // fails the isEmpty check below. The listed model names return true without looking at any
        // license.
        switch (appId == null ? "" : appId) {
            case "FDIR-V3":
            case "TS28B":
            case "NT13B":
            case "CBG":
            case "CBP":
            case "CBS":
            case "CHS":
            case "CPO":
            case "KD-723":
            case "KD-926":
                return true;
            default:
                break;
        }
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        // With a valid base license, a third-party license authorises only the models in its
        // device list, while other types return the flag from the byte-array check. With a missing
        // or failing license, the trial period applies only when isLibraryOrLayered is set.
        if (mLicenseModel != null) {
            if (checkBaseInfo(mLicenseModel, context.getPackageName())) {
                if (TextUtils.equals(mLicenseModel.getLicenseType(), LICENSE_TYPE_THIRD)) {
                    boolean isSupport = false;
                    List<Device> devices = mLicenseModel.getDevices();
                    if (devices == null) {
                        return false;
                    }
                    // The match is exact and case-sensitive on the model string. The first match
                    // ends the search.
                    for (int i = 0, size = devices.size(); i < size; i++) {
                        Device device = devices.get(i);
                        //授权的设备类型列表里面包含了对应的产品类型，则认为是合法的
                        if (TextUtils.equals(appId, device.getModel())) {
                            Log.i(TAG, "device.getModel(): " + device.getModel());
                            isSupport = true;
                            break;
                        }
                    }
                    // The status object is given code 506, and its run() is called directly, so it
                    // executes on the caller's thread before false is returned.
                    if (!isSupport) {
                        iHealthDevicesManager.getInstance().mSDKStatusThread.a(506,
                                "License need device permission!");
                        iHealthDevicesManager.getInstance().mSDKStatusThread.run();
                    }
                    return isSupport;
                } else { // 别的许可类型
                    return isAuthenticated;
                }
            } else {
                //如果是库工程或layered产品类型，则检查是否仍在 10 天试用期内
                if (isLibraryOrLayered) {
                    return inTrialPeriod(context);
                } else { //普通工程 检查许可证不对
                    // Same reporting path as above with code 505. It is reached only when the base
                    // checks fail and no trial fallback is enabled.
                    iHealthDevicesManager.getInstance().mSDKStatusThread.a(505,
                            "License is wrong or expired!");
                    iHealthDevicesManager.getInstance().mSDKStatusThread.run();
                    return false;
                }
            }
        } else {
            if (isLibraryOrLayered) {
                return inTrialPeriod(context);
            } else {
                return false;
            }
        }
    }


    /**
     * 用于layered产品类型的id 上传数据
     */
    private static void updateLicenseById(final Context context, final String licenseid) {
        // Unlike updateLicense, this refresh always runs and never replaces mLicenseModel; it only
        // stores the returned model. It also passes the licensed package to h.a() and the
        // statistics manager and calls StatisticalDao.isUpdateInfo.
        Log.i(TAG, "UpdateLicenseById： " + licenseid);
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("licenseId", licenseid);
                        json.put("platform", PLATFORM);
                        json.put("sdkversion", "2.11.0.1");
                        json.put("country", Locale.getDefault().getCountry());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OkHttpClientManager.getInstance().postJson("https://license.example/api/license", json.toString(), new OkHttpClientManager.HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            if (!TextUtils.isEmpty(result)) {
                                LicenseModel model = new Gson().fromJson(result, LicenseModel.class);
                                if (model == null || model.getLicenseId().isEmpty()) {
                                    return;
                                }
                                if (DaoManager.queryLicenseModel(model.getLicenseId()) != null) {
                                    Log.i(TAG, "DaoManager.UpdateLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                    DaoManager.updateLicense(model);
                                } else {
                                    Log.i(TAG, "DaoManager.InsertLicense(model) model package:" + model.getBundleIdOrPackageName() + " isUploadLog: " + model.isEnableUploadData());
                                    DaoManager.insertLicense(model);
                                }
                                h.a().a(model.isEnableUploadLog());
                                StatisticalManager.getInstance().setStatus(model.isEnableUploadLog());
                                h.a().a(model.getBundleIdOrPackageName());
                                StatisticalManager.getInstance().setCurrentPackage(model.getBundleIdOrPackageName());
                                StatisticalDao.isUpdateInfo(context);
                                // The conditions match updateLicense, but the upload time is
                                // checked before the data size, and the values are taken from the
                                // returned model rather than the cache.
                                if (model.isEnableUploadLog()) {
                                    if (StatisticalManager.getInstance().checkUploadTime()) {
                                        if (StatisticalManager.getInstance().checkDataSize() > 0) {
                                            StatisticalManager.getInstance().integrationData();
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "通过id 更新licnese 出错：" + error);
                            super.onError(error);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }


    /**
     * 已经过时
     */
    @Deprecated
    public static SDKAuthPermissions.STATUS sdkAuthWithAppId(Context context, String appId, boolean isLayeredApp) {

        // The trial-fallback flag is set on every call before any check, so even a call rejected
        // below turns it on for the string isAuthenticated.
        isLibraryOrLayered = true;
        if (isLayeredApp) {
            // A layered caller's package name is passed through AppUtils and compared with a fixed
            // value. On mismatch, INVALID is returned without querying or refreshing any license.
            if (!AppUtils.getOurPackageName(context.getPackageName()).equals("3f413582ed1ed563dfdb3022920a907141")) {
                Log.w(TAG, "Invalid call");
                STATUS status = STATUS.INVALID;
                Log.i(TAG, "Current package is not layeredApp :Invalid call");
                return status;
            }
        }

        SDKAuthPermissions.STATUS status;
        LicenseModel model = DaoManager.queryLicenseModelByAppId(appId);
        if (model == null) {
            Log.i(TAG, "sdkAuthWithAppId.queryLicenseModelByAppId is null");
        }
        // Here appId, not the app's package name, is compared with the stored bundle or package
        // name inside checkBaseInfo, so the stored license must be recorded under that ID.
        if (model != null && SDKAuthPermissions.checkBaseInfo(model, appId)) {
            Log.i(TAG, "SDKAuthPermissions.STATUS.VALID");
            status = STATUS.VALID;
        } else {
            if (inTrialPeriod(context)) {
                Log.i(TAG, "SDKAuthPermissions.STATUS.FREE_PERIO");
                status = STATUS.FREE_PERIOD;
            } else {
                Log.i(TAG, "SDKAuthPermissions.STATUS.INVALID");
                status = STATUS.INVALID;
            }
        }
        // The server refresh starts whatever status is returned, so a later call may find an
        // updated stored license.
        updateLicenseById(context, appId);
        return status;

    }

    /**
     * Timestamps are in seconds, and a stored 0 counts as not yet installed. The first call stores
     * the current time, so it returns true. Later calls allow 864000 seconds, which is 10 days.
     * Example: with an install time of 1000, a call at 864999 gives an interval of 863999 and
     * passes, while 865000 fails. A clock set before the install time also fails.
     */
    private static boolean inTrialPeriod(Context context) {
        long currentTS;
        long installTS;
        SharedPreferences spLicense = context.getSharedPreferences("authenticationWithLicense", Context.MODE_PRIVATE);
        installTS = spLicense.getLong("installTS", 0);
        if (installTS == 0) {
            installTS = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor mEditor = spLicense.edit();
            mEditor.putLong("installTS", installTS);
            mEditor.apply();
        }
        currentTS = System.currentTimeMillis() / 1000;

        long interval = currentTS - installTS;
        return (currentTS >= installTS && interval < 864000);
    }
}
