package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the carrier one-tap sign-in service's sign-in page: the app's AuthUIConfig and
 * registered views, a close button, the sign-in button (tag "login") and the privacy box (tag
 * "privacy"). Answers go through PhoneNumberAuthHelper's listeners.
 */
public class LoginAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.sInstance;
        AuthUIConfig c = helper.uiConfig;
        setRequestedOrientation(c.screenOrientation);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackground(c.pageBackgroundDrawable != null
                ? c.pageBackgroundDrawable : drawable(c.pageBackgroundPath));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView close = new ImageView(this);
        close.setImageDrawable(drawable(c.navReturnImgPath));
        close.setOnClickListener(v -> helper.cancelled());
        column.addView(close);
        // Unlike the service's own page, this one shows no masked phone number, so the number
        // settings in AuthUIConfig have nothing to style.
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(drawable(c.logoImgPath));
        column.addView(logo);
        TextView slogan = new TextView(this);
        slogan.setText(c.sloganText);
        column.addView(slogan);

        CheckBox privacy = new CheckBox(this);
        privacy.setTag("privacy");
        privacy.setChecked(c.privacyState);
        privacy.setText(c.privacyBefore + c.privacyConectTexts[0] + c.appPrivacyOne
                + c.privacyConectTexts[1] + c.appPrivacyTwo + c.privacyEnd);
        StateListDrawable box = new StateListDrawable();
        box.addState(new int[]{android.R.attr.state_checked}, drawable(c.checkedImgPath));
        box.addState(new int[0], drawable(c.uncheckedImgPath));
        privacy.setButtonDrawable(box);

        Button login = new Button(this);
        login.setTag("login");
        login.setText(c.logBtnText);
        login.setTextColor(c.logBtnTextColor);
        login.setBackground(drawable(c.logBtnBackgroundPath));
        login.setOnClickListener(v -> helper.loginClicked(this, privacy.isChecked()));
        column.addView(login);
        column.addView(privacy);

        root.addView(column);
        for (AuthRegisterViewConfig view : helper.registerViews.values()) root.addView(view.view);
        setContentView(root);
        helper.pageShown(this);
    }

    private Drawable drawable(String name) {
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        return id != 0 ? getDrawable(id) : null;
    }
}
