package com.mobile.auth.gatewayauth;

import android.view.View;

/**
 * Stand-in for the carrier one-tap sign-in service's config of an app view added to its sign-in
 * page.
 */
public class AuthRegisterViewConfig {

    final View view;

    private AuthRegisterViewConfig(View view) {
        this.view = view;
    }

    public static class Builder {
        private View view;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** The stand-in adds every view to the page's root. */
        public Builder setRootViewId(int rootViewId) {
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(view);
        }
    }
}
