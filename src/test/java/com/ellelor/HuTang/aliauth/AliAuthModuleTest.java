/*
 * Tests the AliAuth native module as JS would call it. Each test gets a fresh module from
 * AliAuthPackage on a JsHost context, with the carrier reset, and reads results from the JsPromise
 * fields settled, code and value. prefetch and getLoginToken reject until init has succeeded.
 * getLoginToken also needs a resumed host activity, from which it starts LoginAuthActivity. The
 * page settles the promise when login is pressed with the privacy box ticked, or when
 * quitLoginPage closes it. A second getLoginToken rejects the first one that is still pending.
 */
package com.ellelor.HuTang.aliauth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellelor.HuTang.testing.JsHost;
import com.ellelor.HuTang.testing.JsPromise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.mobile.auth.gatewayauth.LoginAuthActivity;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AliAuthModuleTest {

    private JsHost host;
    private AliAuthModule module;

    @Before
    public void setUp() {
        // Carrier and token are set through a static call, so they are cleared here; tests that
        // need them set them after this.
        PhoneNumberAuthHelper.setCarrierForTest(null, null);
        host = new JsHost();
        // get(0) with a cast: the test relies on AliAuthModule being the package's first module.
        module = (AliAuthModule) new AliAuthPackage().createNativeModules(host.context).get(0);
    }

    /** The app's activity in front, as the host sets it; getLoginToken opens the page from it. */
    private LoginAuthActivity openPage(JsPromise login) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes app the current activity. Without it, getLoginToken rejects with
        // NO_ACTIVITY, as getLoginTokenRejects shows.
        host.context.onHostResume(app);
        module.getLoginToken(5000, login);
        // Robolectric doesn't launch a started activity on its own, so the page is built from the
        // intent the module started, and setup() runs the page's own code.
        return Robolectric.buildActivity(LoginAuthActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static View page(Activity page, String tag) {
        // Views are looked up by tag under the content view; the result is null when no view has
        // that tag.
        return page.findViewById(android.R.id.content).findViewWithTag(tag);
    }

    @Test
    public void initNeedsAKey() {
        JsPromise ok = new JsPromise();
        // A non-empty key resolves with neither a code nor a value; an empty key rejects with
        // INIT_FAILED.
        module.init("scheme-key", ok);
        assertTrue(ok.settled);
        assertNull(ok.code);
        assertNull(ok.value);

        JsPromise noKey = new JsPromise();
        module.init("", noKey);
        assertEquals("INIT_FAILED", noKey.code);
    }

    @Test
    public void prefetchAnswersTheCarrier() {
        JsPromise early = new JsPromise();
        module.prefetch(3000, early);
        // Before init, prefetch rejects at once whatever the carrier is.
        assertEquals("NOT_INITIALIZED", early.code);

        module.init("scheme-key", new JsPromise());
        JsPromise none = new JsPromise();
        module.prefetch(3000, none);
        // With no carrier set, prefetch rejects with the helper's no-carrier code.
        assertEquals(PhoneNumberAuthHelper.CODE_NO_CARRIER, none.code);

        PhoneNumberAuthHelper.setCarrierForTest("CMCC", null);
        JsPromise ok = new JsPromise();
        module.prefetch(3000, ok);
        // Once a carrier is set, its name comes back as vendor in the resolved map.
        assertEquals("CMCC", ((ReadableMap) ok.value).getString("vendor"));
    }

    @Test
    public void signInOnTheStyledPageGivesTheToken() {
        PhoneNumberAuthHelper.setCarrierForTest("CMCC", "token-1");
        module.init("scheme-key", new JsPromise());
        JsPromise login = new JsPromise();
        LoginAuthActivity page = openPage(login);
        assertFalse(login.settled); // page shown: still waiting

        TextView button = (TextView) page(page, "login");
        // The page shows the module's styled button text, and the CMCC carrier's slogan appears
        // exactly once.
        assertEquals("本机号码一键登录", button.getText().toString());
        ArrayList<View> slogan = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(slogan, "认证服务由中国移动提供",
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, slogan.size());
        // The content view's first child is the page's root layout, and the check below looks at
        // that layout's last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ImageView); // the circle

        button.performClick(); // privacy box unticked
        // Idling the main looper lets the pending toast show before its text is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("请先阅读并同意勾选协议", ShadowToast.getTextOfLatestToast());
        // Without the privacy box ticked, the click only warns and the promise stays open.
        assertFalse(login.settled);

        ((CheckBox) page(page, "privacy")).setChecked(true);
        button.performClick();
        // The token set for the carrier comes back as accessToken, and the page then finishes.
        assertEquals("token-1", ((ReadableMap) login.value).getString("accessToken"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void getLoginTokenRejects() {
        JsPromise early = new JsPromise();
        module.getLoginToken(5000, early);
        assertEquals("NOT_INITIALIZED", early.code);

        module.init("scheme-key", new JsPromise());
        JsPromise noActivity = new JsPromise();
        module.getLoginToken(5000, noActivity);
        // After init but with no resumed activity, the call rejects instead of starting a page.
        assertEquals("NO_ACTIVITY", noActivity.code);

        JsPromise first = new JsPromise();
        openPage(first);
        JsPromise second = new JsPromise();
        LoginAuthActivity page = openPage(second);
        // Opening the second page rejects the first promise with SUPERSEDED, while the second
        // promise stays pending.
        assertEquals("SUPERSEDED", first.code);

        // Nobody is signed in unless a test says so: the carrier refuses.
        ((CheckBox) page(page, "privacy")).setChecked(true);
        page(page, "login").performClick();
        // A refusal rejects with the helper's refused code and still closes the page.
        assertEquals(PhoneNumberAuthHelper.CODE_REFUSED, second.code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void quitLoginPageClosesThePage() {
        module.init("scheme-key", new JsPromise());
        LoginAuthActivity page = openPage(new JsPromise());

        JsPromise quit = new JsPromise();
        // quitLoginPage resolves with null and finishes the open page; the login promise passed to
        // openPage is not checked here.
        module.quitLoginPage(quit);
        assertTrue(quit.settled);
        assertNull(quit.value);
        assertTrue(page.isFinishing());
        // These two calls have no assertion: the test passes only if they return without throwing.
        module.addListener("AliAuth_SwitchToSMS");
        module.removeListeners(1);
    }
}
