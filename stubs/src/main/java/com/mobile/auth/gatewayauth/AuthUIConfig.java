package com.mobile.auth.gatewayauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Stand-in for the carrier one-tap sign-in service's look of its sign-in page. Drawables are named
 * by their resource names in the app. The stand-in's page shows only the settings kept here; the
 * Builder takes the others and drops them.
 */
public class AuthUIConfig {
    String navReturnImgPath;
    String logoImgPath;
    String sloganText;
    String logBtnText;
    int logBtnTextColor;
    String logBtnBackgroundPath;
    String privacyBefore;
    String privacyEnd;
    String[] privacyConectTexts;
    boolean privacyState;
    String checkedImgPath;
    String uncheckedImgPath;
    int screenOrientation;
    Drawable pageBackgroundDrawable;
    String pageBackgroundPath;
    String appPrivacyOne;
    String appPrivacyTwo;

    public static class Builder {
        private final AuthUIConfig c = new AuthUIConfig();

        public Builder setNavReturnImgPath(String value) {
            c.navReturnImgPath = value;
            return this;
        }

        public Builder setLogoImgPath(String value) {
            c.logoImgPath = value;
            return this;
        }

        public Builder setSloganText(String value) {
            c.sloganText = value;
            return this;
        }

        public Builder setLogBtnText(String value) {
            c.logBtnText = value;
            return this;
        }

        public Builder setLogBtnTextColor(int value) {
            c.logBtnTextColor = value;
            return this;
        }

        public Builder setLogBtnBackgroundPath(String value) {
            c.logBtnBackgroundPath = value;
            return this;
        }

        public Builder setPrivacyBefore(String value) {
            c.privacyBefore = value;
            return this;
        }

        public Builder setPrivacyEnd(String value) {
            c.privacyEnd = value;
            return this;
        }

        public Builder setPrivacyConectTexts(String[] value) {
            c.privacyConectTexts = value;
            return this;
        }

        public Builder setPrivacyState(boolean value) {
            c.privacyState = value;
            return this;
        }

        public Builder setCheckedImgPath(String value) {
            c.checkedImgPath = value;
            return this;
        }

        public Builder setUncheckedImgPath(String value) {
            c.uncheckedImgPath = value;
            return this;
        }

        public Builder setScreenOrientation(int value) {
            c.screenOrientation = value;
            return this;
        }

        public Builder setPageBackgroundDrawable(Drawable value) {
            c.pageBackgroundDrawable = value;
            return this;
        }

        public Builder setPageBackgroundPath(String value) {
            c.pageBackgroundPath = value;
            return this;
        }

        /**
         * The url is dropped, so the privacy box shows only the name, while the service's own page
         * makes that name a link that opens the url.
         */
        public Builder setAppPrivacyOne(String name, String url) {
            c.appPrivacyOne = name;
            return this;
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            c.appPrivacyTwo = name;
            return this;
        }

        // Settings the stand-in's page does not show.
        public Builder setStatusBarColor(int value) { return this; }
        public Builder setLightColor(boolean value) { return this; }
        public Builder setNavHidden(boolean value) { return this; }
        public Builder setNavColor(int value) { return this; }
        public Builder setNavText(String value) { return this; }
        public Builder setNavReturnImgWidth(int value) { return this; }
        public Builder setNavReturnImgHeight(int value) { return this; }
        public Builder setNavReturnScaleType(ImageView.ScaleType value) { return this; }
        public Builder setLogoWidth(int value) { return this; }
        public Builder setLogoHeight(int value) { return this; }
        public Builder setLogoOffsetY(int value) { return this; }
        public Builder setNumberColor(int value) { return this; }
        public Builder setNumberSize(int value) { return this; }
        public Builder setNumberTypeface(Typeface value) { return this; }
        public Builder setNumFieldOffsetY(int value) { return this; }
        public Builder setSloganTextColor(int value) { return this; }
        public Builder setSloganTextSize(int value) { return this; }
        public Builder setSloganOffsetY(int value) { return this; }
        public Builder setLogBtnTextSize(int value) { return this; }
        public Builder setLogBtnTypeface(Typeface value) { return this; }
        public Builder setLogBtnHeight(int value) { return this; }
        public Builder setLogBtnMarginLeftAndRight(int value) { return this; }
        public Builder setLogBtnOffsetY(int value) { return this; }
        public Builder setAppPrivacyColor(int value1, int value2) { return this; }
        public Builder setVendorPrivacyPrefix(String value) { return this; }
        public Builder setVendorPrivacySuffix(String value) { return this; }
        public Builder protocolLineSpaceDp(int value) { return this; }
        public Builder setPrivacyTextSize(int value) { return this; }
        public Builder setProtocolGravity(int value) { return this; }
        public Builder setPrivacyMargin(int value) { return this; }
        public Builder setPrivacyOffsetY(int value) { return this; }
        public Builder setCheckboxHidden(boolean value) { return this; }
        public Builder setCheckBoxWidth(int value) { return this; }
        public Builder setCheckBoxHeight(int value) { return this; }
        public Builder setLogBtnToastHidden(boolean value) { return this; }
        public Builder setSwitchAccHidden(boolean value) { return this; }
        public Builder setHiddenLoading(boolean value) { return this; }
        public Builder setLoadingBackgroundPath(String value) { return this; }
        public Builder setWebViewStatusBarColor(int value) { return this; }
        public Builder setWebNavColor(int value) { return this; }
        public Builder setWebNavTextColor(int value) { return this; }
        public Builder setWebNavTextSize(int value) { return this; }
        public Builder setWebNavReturnImgPath(String value) { return this; }

        public AuthUIConfig create() {
            return c;
        }
    }
}
