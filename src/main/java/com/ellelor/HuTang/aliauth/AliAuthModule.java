/*
 * Exposes a phone-number one-tap login SDK to JavaScript. init builds the helper around the shared
 * tokenListener and installs an activity lifecycle hook, prefetch warms the login page, and
 * getLoginToken stores the JS promise in pendingLogin, rebuilds the page UI config and opens the
 * page. The token listener later settles that single pending promise through resolveLogin or
 * rejectLogin, which clear the field so a promise is settled at most once. init must run first;
 * prefetch and getLoginToken reject with NOT_INITIALIZED otherwise. applyAuthUIConfig turns
 * absolute design Y positions into offsets below the SDK content top, reuses a cached full-screen
 * background bitmap, adds a decorative corner view and a toast for an unticked agreement box,
 * while the lifecycle hook recolours the SDK's agreement and login screens on every resume.
 */
package com.ellelor.HuTang.aliauth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import org.json.JSONObject;

/**
 * 阿里云号码认证（一键登录）原生模块。
 */
public class AliAuthModule extends ReactContextBaseJavaModule {

    private static final String TAG = "AliAuth";
    /**
     * Module name JavaScript uses to find this module, returned by getName.
     */
    private static final String NAME = "AliAuth";

    private final ReactApplicationContext reactContext;
    /**
     * Null until init assigns it; every entry point and the token listener check it before use.
     */
    private PhoneNumberAuthHelper mAuthHelper;
    /**
     * The one JS promise waiting for a login result; each getLoginToken call replaces it, and it
     * is set back to null once settled.
     */
    private Promise pendingLogin;

    // 设计稿坐标（dp）。
    private static final int DESIGN_LOGO_Y = 144;
    /**
     * These are absolute positions from the screen top, not offsets; offsetY converts them before
     * they reach the SDK.
     */
    private static final int DESIGN_NUMBER_Y = 297;
    private static final int DESIGN_SLOGAN_Y = 342;
    private static final int DESIGN_BTN_Y = 402;
    private static final int DESIGN_PRIVACY_Y = 476;

    /**
     * Added to the status bar height to estimate where the SDK starts laying out page content.
     */
    private static final int SDK_CONTENT_PADDING_DP = 16;
    private static final int SDK_LOGO_PADDING_DP = 16;

    /**
     * Clamped at 0 so an element never gets a negative offset; e.g. with a 24 dp status bar the
     * content top is 24 + 16 = 40, so the logo at 144 becomes 104 and the number field at 297
     * becomes 257.
     */
    private static int offsetY(int designAbsY, int sdkContentTopOffsetDp) {
        int offset = designAbsY - sdkContentTopOffsetDp;
        return offset > 0 ? offset : 0;
    }

    // 协议页导航栏（协议详情 / 第三方协议独立 WebView）：#26C1AB + 白字白图标。
    private static final int WEB_NAV_COLOR = 0xFF26C1AB;
    /**
     * Static, so the lifecycle callback is registered once per process even if init runs again or
     * the module is recreated.
     */
    private static boolean sWebNavHookInstalled = false;

    /**
     * Passed to the SDK as the link targets of the first and second agreement names in the privacy
     * line.
     */
    private static final String PRIVACY_STATEMENT_URL =
            "https://cdn.app-docs.example/needle2020/privacy_policy.html";
    private static final String USER_AGREEMENT_URL =
            "https://cdn.app-docs.example/needle2020/user_agreement.html";

    // 背景整图缓存，按屏幕尺寸复用。
    private static volatile Bitmap sOnekeyBg;
    /**
     * Pixel size the cached bitmap was built for; a mismatch with the current display forces a
     * rebuild.
     */
    private static int sOnekeyBgW;
    private static int sOnekeyBgH;

    /**
     * Shared by every login attempt: the SDK reports page events and results here, and where a
     * branch settles pendingLogin it does so only through resolveLogin or rejectLogin.
     */
    private final TokenResultListener tokenListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String s) {
            Log.d(TAG, "onTokenSuccess raw=" + s);
            try {
                TokenRet ret = TokenRet.fromJson(s);
                String code = ret.getCode();
                if ("600001".equals(code)) {
                    // 授权页拉起：忽略，等下一个回调
                    return;
                }
                if ("600000".equals(code)) {
                    // 取号成功：回传 token 并关闭授权页
                    String token = ret.getToken();
                    resolveLogin(token);           // resolve JS promise（带上 accessToken）
                    if (mAuthHelper != null) {
                        mAuthHelper.quitLoginPage();
                    }
                }
                // 其它 code 不处理，pendingLogin 保留
            } catch (Throwable t) {
                // A malformed payload rejects the pending promise so the JS side does not wait
                // forever.
                Log.e(TAG, "onTokenSuccess parse failed", t);
                rejectLogin("PARSE_ERROR", t.getMessage());
            }
        }

        @Override
        public void onTokenFailed(String s) {
            Log.w(TAG, "onTokenFailed raw=" + s);
            // If the payload cannot be parsed, code stays UNKNOWN and msg stays the raw string, so
            // the rejection always carries some detail.
            String code = "UNKNOWN";
            String msg = s;
            try {
                TokenRet ret = TokenRet.fromJson(s);
                code = ret.getCode();
                msg = "code=" + ret.getCode() + " msg=" + ret.getMsg() + " raw=" + s;
            } catch (Throwable t) { /* keep raw */ }
            // 失败或用户取消：关闭授权页并 reject。
            if (mAuthHelper != null) {
                mAuthHelper.quitLoginPage();
            }
            rejectLogin(code, msg);
        }
    };

    /**
     * Keeps its own reference for application context, resources and JS module lookups used
     * throughout the module.
     */
    public AliAuthModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() { return NAME; }

    /**
     * init(schemeCode) → 创建 PhoneNumberAuthHelper 单例，设置 SDK 密钥信息。
     */
    @ReactMethod
    public void init(String schemeCode, Promise promise) {
        try {
            Log.d(TAG, "init schemeCode=" + schemeCode);
            // The helper is bound to tokenListener here, so results of every later getLoginToken
            // call arrive in that listener rather than in the calling method.
            mAuthHelper = PhoneNumberAuthHelper.getInstance(reactContext.getApplicationContext(), tokenListener);
            mAuthHelper.setAuthSDKInfo(schemeCode);
            // Returns early after the first successful install, so repeated init calls do not
            // register duplicate callbacks.
            installWebNavStyleHook();
            Log.d(TAG, "init OK");
            promise.resolve(null);
        } catch (Throwable t) {
            Log.e(TAG, "init failed", t);
            promise.reject("INIT_FAILED", t.getMessage());
        }
    }

    /**
     * prefetch(overtimeMs) → accelerateLoginPage 异步预取，加速后续 getLoginToken。
     * 给 JS 返回 {vendor}。
     */
    @ReactMethod
    public void prefetch(int overtimeMs, Promise promise) {
        if (mAuthHelper == null) {
            promise.reject("NOT_INITIALIZED", "call init() first");
            return;
        }
        Log.d(TAG, "prefetch timeoutMs=" + overtimeMs);
        // The promise is settled from whichever listener callback the SDK invokes; pendingLogin
        // plays no part in prefetching.
        mAuthHelper.accelerateLoginPage(overtimeMs, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                Log.d(TAG, "prefetch OK vendor=" + vendor);
                WritableMap m = Arguments.createMap();
                m.putString("vendor", vendor);
                promise.resolve(m);
            }

            @Override
            public void onTokenFailed(String vendor, String ret) {
                Log.w(TAG, "prefetch FAILED vendor=" + vendor + " ret=" + ret);
                String code = "PREFETCH_FAILED";
                String msg = "vendor=" + vendor + " ret=" + ret;
                try {
                    TokenRet parsed = TokenRet.fromJson(ret);
                    // Only a non-null parsed code replaces PREFETCH_FAILED; if parsing throws, the
                    // message keeps the raw vendor and ret text.
                    if (parsed.getCode() != null) code = parsed.getCode();
                    msg = "vendor=" + vendor + " code=" + parsed.getCode() + " msg=" + parsed.getMsg();
                } catch (Throwable t) { /* keep raw */ }
                promise.reject(code, msg);
            }
        });
    }

    /**
     * getLoginToken(overtimeMs) → 拉起阿里认证页，用户授权后返回 loginToken 给 JS。
     * overtimeMs：SDK 内部超时（毫秒）。
     */
    @ReactMethod
    public void getLoginToken(int overtimeMs, Promise promise) {
        if (mAuthHelper == null) {
            promise.reject("NOT_INITIALIZED", "call init() first");
            return;
        }
        // A second call while one is outstanding rejects the older promise with SUPERSEDED, so it
        // never hangs, before the new one takes its place.
        if (pendingLogin != null) {
            pendingLogin.reject("SUPERSEDED", "another getLoginToken started");
        }
        pendingLogin = promise;
        Activity current = getCurrentActivity();
        // Without an activity the page cannot be opened; rejectLogin settles the promise that was
        // just stored and clears the field.
        if (current == null) {
            rejectLogin("NO_ACTIVITY", "current activity is null");
            return;
        }
        // 每次打开授权页前重新应用 UIConfig
        applyAuthUIConfig();
        // Returns without settling the promise; the outcome arrives later through tokenListener.
        mAuthHelper.getLoginToken(current, overtimeMs);
    }

    /**
     * 注册 Activity 生命周期回调，在 onActivityResumed 时改写 SDK 页面样式：
     *  1. 协议详情 / 第三方协议 WebView（AuthWebVeiwActivity）：styleWebNav + styleAuthNavBar。
     *  2. 授权主界面（LoginAuthActivity）：仅 styleAuthNavBar。
     * 两种情况都先同步处理一次，再用 Handler.post 延后处理一次。
     */
    private void installWebNavStyleHook() {
        if (sWebNavHookInstalled) return;
        Context appCtx = reactContext.getApplicationContext();
        // Lifecycle callbacks can only be registered on an Application; for any other context the
        // hook is skipped with the flag still false, so a later init tries again.
        if (!(appCtx instanceof Application)) return;
        sWebNavHookInstalled = true;

        ((Application) appCtx).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
            @Override public void onActivityResumed(Activity a) {
                if (a == null) return;
                // Activities are matched by a substring of the class name, so the spellings here
                // must match the SDK class names exactly as written.
                String cls = a.getClass().getName();
                if (cls.contains("AuthWebVeiwActivity")) {
                    // 协议页：同步着色 + Handler.post 二次兜底
                    styleWebNav(a);
                    styleAuthNavBar(a);
                    // Posting to the main looper runs a second styling pass after the current
                    // message finishes, on top of the synchronous pass just above.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() { styleWebNav(a); styleAuthNavBar(a); }
                    });
                } else if (cls.contains("LoginAuthActivity")) {
                    // 授权主页：仅应用导航栏修复
                    styleAuthNavBar(a);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() { styleAuthNavBar(a); }
                    });
                }
            }
        });

    }

    /**
     * 系统导航栏改白并切深色图标：
     *  - setNavigationBarColor(0xFFFFFFFF)：白色背景
     *  - setNavigationBarContrastEnforced(false)：API 29+ 关闭"强制对比度遮罩"
     *  - SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR：API 26+ 让图标用深色绘制
     */
    private void styleAuthNavBar(Activity target) {
        try {
            Window w = target.getWindow();
            if (w == null) return;
            w.setNavigationBarColor(0xFFFFFFFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                w.setNavigationBarContrastEnforced(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View decor = w.getDecorView();
                // ORs the flag in so any system UI flags already set on the decor view are kept.
                int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                decor.setSystemUiVisibility(flags);
            }
        } catch (Throwable t) {
            Log.w(TAG, "授权页导航栏透黑修复失败", t);
        }
    }

    /**
     * SDK 协议页（AuthWebVeiwActivity）布局中的三个 id：
     *  - authsdk_title_rl       标题栏，setBackgroundColor
     *  - authsdk_title_tv       标题文字 TextView，setTextColor / setTextSize
     *  - authsdk_back_btn       返回按钮 ImageView，setImageResource
     *
     * 全部用 Resources.getIdentifier 查找，找不到 id 时跳过，异常时保留 SDK 原样式。
     */
    private void styleWebNav(Activity target) {
        try {
            Resources res = target.getResources();
            String pkg = target.getPackageName();

            int rlId = res.getIdentifier("authsdk_title_rl", "id", pkg);
            // A zero id means no such name exists in this package's resources, so the lookup is
            // skipped and that view keeps its SDK styling.
            View rl = rlId != 0 ? target.findViewById(rlId) : null;
            if (rl != null) rl.setBackgroundColor(WEB_NAV_COLOR);

            int tvId = res.getIdentifier("authsdk_title_tv", "id", pkg);
            View tv = tvId != 0 ? target.findViewById(tvId) : null;
            if (tv instanceof TextView) {
                ((TextView) tv).setTextColor(0xFFFFFFFF);
                ((TextView) tv).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }

            int backId = res.getIdentifier("authsdk_back_btn", "id", pkg);
            View back = backId != 0 ? target.findViewById(backId) : null;
            int iconId = res.getIdentifier("onekey_web_back", "drawable", pkg);
            // The icon is swapped only when the back button is an ImageView and the app also ships
            // an onekey_web_back drawable.
            if (back instanceof ImageView && iconId != 0) {
                ((ImageView) back).setImageResource(iconId);
            }

            // 同步把系统状态栏改成主题色 + 白色图标
            target.getWindow().setStatusBarColor(WEB_NAV_COLOR);
            View decor = target.getWindow().getDecorView();
            // Clears only the light-status-bar flag, leaving every other system UI flag as it was.
            int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Throwable t) {
            Log.w(TAG, "协议页标题栏改写失败，保留 SDK 原样式", t);
        }
    }

    /**
     * Reads the platform status_bar_height dimension and converts it to dp; e.g. 72 px at density
     * 3.0 gives 24. A missing resource, a result outside 16–80 dp or any exception falls back to
     * 24.
     */
    private int statusBarHeightDp() {
        try {
            Resources res = reactContext.getResources();
            int resId = res.getIdentifier("status_bar_height", "dimen", "android");
            float density = res.getDisplayMetrics().density;
            if (resId > 0 && density > 0) {
                int dp = Math.round(res.getDimensionPixelSize(resId) / density);
                if (dp >= 16 && dp <= 80) return dp;
            }
        } catch (Throwable ignored) {}
        return 24;
    }

    private void applyAuthUIConfig() {
        if (mAuthHelper == null) return;

        String sloganText = null;
        try {
            String vendor = mAuthHelper.getCurrentCarrierName();
            // Maps the carrier name to the operator shown in the slogan; any other value or an
            // exception leaves sloganText null, so setSloganText is never called below.
            if ("CMCC".equals(vendor)) sloganText = "中国移动";
            else if ("CUCC".equals(vendor)) sloganText = "中国联通";
            else if ("CTCC".equals(vendor)) sloganText = "中国电信";
        } catch (Throwable ignored) { }

        // Estimated top of the SDK content area in dp; every design Y below is measured down from
        // it through offsetY.
        int sdkTop = statusBarHeightDp() + SDK_CONTENT_PADDING_DP;

        // Colours of 0x00000000 have zero alpha, so the status and nav bars are transparent over
        // the page background set below.
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                .setStatusBarColor(0x00000000)
                .setLightColor(true)

                .setNavHidden(false)
                .setNavColor(0x00000000)
                .setNavText("")
                .setNavReturnImgPath("onekey_close")
                .setNavReturnImgWidth(21)
                .setNavReturnImgHeight(21)
                .setNavReturnScaleType(ImageView.ScaleType.FIT_CENTER)

                .setLogoImgPath("onekey_logo")
                .setLogoWidth(80)
                .setLogoHeight(80)
                .setLogoOffsetY(offsetY(DESIGN_LOGO_Y, sdkTop))

                .setNumberColor(0xFF000000)
                .setNumberSize(28)
                .setNumberTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                .setNumFieldOffsetY(offsetY(DESIGN_NUMBER_Y, sdkTop))

                .setSloganTextColor(Color.parseColor("#FF999999"))
                .setSloganTextSize(13)
                .setSloganOffsetY(offsetY(DESIGN_SLOGAN_Y, sdkTop))

                .setLogBtnText("本机号码一键登录")
                .setLogBtnTextColor(0xFFFFFFFF)
                .setLogBtnTextSize(18)
                .setLogBtnTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                .setLogBtnHeight(50)
                .setLogBtnMarginLeftAndRight(20)
                .setLogBtnOffsetY(offsetY(DESIGN_BTN_Y, sdkTop))
                .setLogBtnBackgroundPath("onekey_btn_bg")

                // 协议文案：「请阅读并同意《用户协议》和《隐私声明》。」
                .setPrivacyBefore("请阅读并同意")
                .setPrivacyEnd("。")
                .setAppPrivacyOne("《用户协议》", USER_AGREEMENT_URL)
                .setAppPrivacyTwo("《隐私声明》", PRIVACY_STATEMENT_URL)
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#26C5AB"))
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setPrivacyConectTexts(new String[]{"", "和"})
                // 协议行距 3dp
                .protocolLineSpaceDp(3)

                .setPrivacyState(false)
                .setPrivacyTextSize(14)
                .setProtocolGravity(Gravity.LEFT)
                // 协议左右边距各 24
                .setPrivacyMargin(24)
                .setPrivacyOffsetY(offsetY(DESIGN_PRIVACY_Y, sdkTop))
                .setCheckboxHidden(false)
                .setUncheckedImgPath("onekey_unchecked")
                .setCheckedImgPath("onekey_checked")
                .setCheckBoxWidth(18)
                .setCheckBoxHeight(18)

                .setLogBtnToastHidden(true)
                // 隐藏切换认证方式按钮
                .setSwitchAccHidden(true)

                // 锁竖屏
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

                // 保留 SDK loading，背景用 onekey_loading_bg
                .setHiddenLoading(false)
                .setLoadingBackgroundPath("onekey_loading_bg")

                // 协议页 / 第三方协议 WebView 标题栏深绿 + 白字 + 白色返回图标
                .setWebViewStatusBarColor(Color.parseColor("#26C5AB"))
                .setWebNavColor(Color.parseColor("#26C5AB"))
                .setWebNavTextColor(0xFFFFFFFF)
                .setWebNavTextSize(18)
                .setWebNavReturnImgPath("onekey_web_back");

        // 背景优先用生成的整图 Drawable，失败时退回 xml 背景 onekey_bg。
        Drawable bgDrawable = buildOnekeyBackground();
        // A null result from buildOnekeyBackground means the bitmap could not be built, so the
        // page falls back to the named onekey_bg resource.
        if (bgDrawable != null) {
            builder.setPageBackgroundDrawable(bgDrawable);
        } else {
            builder.setPageBackgroundPath("onekey_bg");
        }

        // Set only when the carrier was recognised; e.g. CUCC produces 认证服务由中国联通提供.
        if (sloganText != null) builder.setSloganText("认证服务由" + sloganText + "提供");

        // The config is rebuilt and pushed on every getLoginToken call, so a change of carrier or
        // screen size shows up the next time the page opens.
        AuthUIConfig config = builder.create();
        mAuthHelper.setAuthUIConfig(config);

        // 右下角装饰圆（162×179dp）
        try {
            int circleResId = reactContext.getResources().getIdentifier(
                    "onekey_bg_circle", "drawable", reactContext.getPackageName());
            if (circleResId != 0) {
                DisplayMetrics dm = reactContext.getResources().getDisplayMetrics();
                // Converts 162×179 dp to pixels; e.g. at density 3.0 this gives 486×537.
                int dw = Math.round(162f * dm.density);
                int dh = Math.round(179f * dm.density);
                ImageView circleImg = new ImageView(reactContext);
                circleImg.setImageResource(circleResId);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dw, dh);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                circleImg.setLayoutParams(lp);

                // Runs before adding the circle because this method runs on every login attempt,
                // and repeated additions would otherwise pile up.
                mAuthHelper.removeAuthRegisterViewConfig();

                mAuthHelper.addAuthRegistViewConfig("onekey_bg_circle",
                        new AuthRegisterViewConfig.Builder()
                                .setView(circleImg)
                                .setRootViewId(0)
                                .build());
            }
        } catch (Throwable t) {
            Log.w(TAG, "添加右下角装饰圆失败", t);
        }

        // 仅 700002（登录按钮点击）且协议未勾选时补发 toast，提示用户勾选协议。
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context ctx, String jsonStr) {
                // Every other UI event code returns here without doing anything.
                if (!"700002".equals(code)) return;
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    // If the payload cannot be parsed the exception is swallowed and the toast is
                    // still shown, the same as an unticked box.
                    if (obj.optBoolean("isChecked", false)) return;
                } catch (Throwable ignored) {}
                Context showCtx = ctx != null ? ctx : reactContext;
                // Posting to the main looper shows the toast on the UI thread, whichever thread
                // delivered the click.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(showCtx, "请先阅读并同意勾选协议", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // 背景整图：白底 + 顶部图按 750:607 比例铺满屏宽。
    // 结果缓存复用，仅首次/屏幕尺寸变化时重新生成。
    private Drawable buildOnekeyBackground() {
        try {
            DisplayMetrics dm = reactContext.getResources().getDisplayMetrics();
            // The display size in pixels is the cache key, so a rotation or a size change produces
            // a new bitmap.
            int W = dm.widthPixels;
            int H = dm.heightPixels;
            if (W <= 0 || H <= 0) return null;

            Resources res = reactContext.getResources();
            // Reuses the cached bitmap while it is unrecycled and the size still matches; each
            // call still wraps it in a new BitmapDrawable.
            if (sOnekeyBg != null && !sOnekeyBg.isRecycled()
                    && sOnekeyBgW == W && sOnekeyBgH == H) {
                return new BitmapDrawable(res, sOnekeyBg);
            }

            String pkg = reactContext.getPackageName();

            // ARGB_8888 takes 4 bytes per pixel, so 1080×2400 costs about 10.4 million bytes,
            // which is why the result is cached.
            Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(0xFFFFFFFF);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

            // 顶部图
            int topId = res.getIdentifier("onekey_bg_top", "drawable", pkg);
            if (topId != 0) {
                Bitmap b = BitmapFactory.decodeResource(res, topId);
                if (b != null) {
                    // Keeps the 750:607 aspect ratio at full width; e.g. W = 1080 gives round(1080
                    // × 607 / 750) = 874 px.
                    int topH = Math.round(W * 607f / 750f);
                    c.drawBitmap(b, null, new Rect(0, 0, W, topH), p);
                    // The decoded source is recycled right after drawing, since only the composed
                    // bitmap is kept.
                    b.recycle();
                } else {
                    Log.w(TAG, "onekey_bg_top decode 返回 null");
                }
            } else {
                Log.w(TAG, "onekey_bg_top 资源缺失");
            }

            // Cached even when the top image was missing or failed to decode, so a plain white
            // page is reused until the screen size changes.
            sOnekeyBg = bmp;
            sOnekeyBgW = W;
            sOnekeyBgH = H;
            return new BitmapDrawable(res, bmp);

        } catch (Throwable t) {
            Log.w(TAG, "buildOnekeyBackground 失败，退回 xml 背景", t);
            return null;
        }
    }

    /**
     * quitLoginPage() → 主动关闭阿里 SDK 认证页。
     */
    @ReactMethod
    public void quitLoginPage(Promise promise) {
        // Resolves whether or not the helper exists, and leaves pendingLogin untouched.
        if (mAuthHelper != null) mAuthHelper.quitLoginPage();
        promise.resolve(null);
    }

    @ReactMethod
    public void addListener(String eventName) { /* 空实现：RN Native Event 要求 */ }

    @ReactMethod
    public void removeListeners(Integer count) { /* 空实现：RN Native Event 要求 */ }

    // ===== 内部工具 =====

    private void resolveLogin(String accessToken) {
        // Does nothing when no promise is pending, so late or repeated success callbacks are
        // ignored; clearing the field keeps each promise settled once.
        if (pendingLogin != null) {
            WritableMap map = Arguments.createMap();
            map.putString("accessToken", accessToken);
            pendingLogin.resolve(map);
            pendingLogin = null;
        }
    }

    /**
     * Same single-settlement rule as resolveLogin; codes come either from the SDK payload or from
     * this module's own names such as NO_ACTIVITY and PARSE_ERROR.
     */
    private void rejectLogin(String code, String msg) {
        if (pendingLogin != null) {
            pendingLogin.reject(code, msg);
            pendingLogin = null;
        }
    }

    private void emitSwitchToSMS(String reason) {
        WritableMap map = Arguments.createMap();
        map.putString("reason", reason);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("AliAuth_SwitchToSMS", map);
    }

}
