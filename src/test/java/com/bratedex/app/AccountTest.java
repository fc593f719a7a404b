/*
 * Drives LoginActivity, ProfileActivity and AccountManager in Robolectric against the server that
 * StubServerRule runs. Account name and token live in the shared "bratedex_settings" preferences.
 * reset clears the manager singletons before each test. signUp reaches a logged-in state by
 * calling ApiClient directly, without the UI. fill presses the login button on a freshly built
 * form. Server replies arrive off the main thread, so tests poll with StubServerRule.await until a
 * preference or view changes instead of asserting right after a click.
 */
package com.bratedex.app;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, registration, profile, logout, start-up refresh and session expiry against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The rule text is server configuration in key=value lines: freeDailyRuns=10 is the limit the
     * profile quota check expects to see, and customerServiceUrl is the link the customer service
     * test expects to be opened and cached.
     */
    @Rule
    public StubServerRule server = new StubServerRule("freeDailyRuns=10\ncustomerServiceUrl=https://kf.example/chat\n");

    Application app;
    SharedPreferences prefs;

    /**
     * Runs before every test, so each test gets a current application and preference handle.
     */
    @Before
    public void reset() {
        // Clears the static instance fields of both managers so a test does not start with an
        // instance an earlier test left behind.
        AccountManager.instance = null;
        MembershipManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        // This is the same preference file the app's screens read and write; mode 0 is
        // MODE_PRIVATE.
        prefs = app.getSharedPreferences("bratedex_settings", 0);
    }

    /**
     * Appends the nanosecond clock modulo 1,000,000, so "reg" becomes "reg" plus up to six digits;
     * repeated runs are unlikely to reuse a name already registered on the server.
     */
    static String account(String prefix) {
        return prefix + System.nanoTime() % 1000000;
    }

    /** Registers on the server as the login screen would, and stores the token as LoginCallback does. */
    String signUp(String account) {
        // The request body has the same two fields the login screen sends.
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        body.addProperty("password", "secret1");
        // The request is synchronous and carries no token, because the account does not exist yet.
        ApiResult result = ApiClient.request("POST", "/api/register", body, null);
        // Reads the token from the reply's data object; a failed registration would have no data
        // and would make this line throw.
        String token = result.data.get("token").getAsString();
        // commit writes synchronously, so the session is in place before the next activity is
        // built.
        prefs.edit().putString("account_phone", account).putString("account_token", token).commit();
        return token;
    }

    /**
     * Builds a new LoginActivity through setup, switches to register mode only when asked, and
     * fills all three fields. The confirm field is filled even in login mode. It then sets the
     * agreement box and presses the button, and returns the activity so callers can inspect its
     * state.
     */
    LoginActivity fill(boolean register, String account, String password, String confirm, boolean agree) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (register) ((RadioGroup) a.findViewById(R.id.rg_mode)).check(R.id.rb_register);
        ((EditText) a.findViewById(R.id.et_account)).setText(account);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        ((EditText) a.findViewById(R.id.et_password_confirm)).setText(confirm);
        a.agreeCheckBox.setChecked(agree);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void registerLogsInAndOpensTheProfile() {
        String name = account("reg");
        LoginActivity a = fill(true, name, "secret1", "secret1", true);
        // Right after the click the request is still in flight, so the button shows the creating
        // label and is disabled; this state is checked before waiting.
        assertEquals("创建中…", a.loginButton.getText().toString());
        assertFalse(a.loginButton.isEnabled());
        // Success is detected by the token appearing in preferences, which happens only after the
        // server reply is handled.
        StubServerRule.await(() -> !prefs.getString("account_token", "").isEmpty());
        assertEquals(name, prefs.getString("account_phone", ""));
        // The account name is remembered for the login form, but no password is stored.
        assertEquals(name, prefs.getString("login_saved_account", ""));
        assertFalse(prefs.contains("login_saved_password"));
        assertEquals("账号已创建", ShadowToast.getTextOfLatestToast());
        // A successful registration starts ProfileActivity and finishes the login screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Builds the profile from the exact intent the login screen started, so any extras it
        // passed are kept.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        assertEquals(name, ((TextView) p.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("免费用户", ((TextView) p.findViewById(R.id.tv_profile_status)).getText().toString());
        // The quota reads 0 runs used out of the 10 set by freeDailyRuns in the rule.
        assertEquals("0 / 10", ((TextView) p.findViewById(R.id.tv_run_quota)).getText().toString());
        assertFalse(MembershipManager.getInstance(app).isMember());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        String name = account("pw");
        signUp(name);
        // Clearing everything after signUp means the login attempt starts logged out, with no
        // saved token.
        prefs.edit().clear().commit();
        LoginActivity a = fill(false, name, "wrong99", "", true);
        // The button is enabled again only once the reply has been handled, so that is the signal
        // to wait on.
        StubServerRule.await(() -> a.loginButton.isEnabled());
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("登录", a.loginButton.getText().toString());
        // A failed login stores no token.
        assertEquals("", prefs.getString("account_token", ""));
    }

    @Test
    public void swipingLeftOnTheEyeShowsThePassword() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pw = a.passwordInput;
        // x is 4 px inside the end padding, which isTouchOnEyeIcon accepts as a hit on the
        // trailing eye icon; y is the vertical middle.
        float x = pw.getWidth() - pw.getPaddingEnd() - 4, y = pw.getHeight() / 2f;
        assertTrue(a.isTouchOnEyeIcon(x));
        long t = android.os.SystemClock.uptimeMillis();
        // A down on the icon, a move 200 px to the left and an up form the swipe the activity
        // treats as a request to show the password.
        pw.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        pw.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x - 200, y, 0));
        pw.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, x - 200, y, 0));
        assertTrue(a.passwordVisible);
        // The visible state is the plain-text visible-password input type, not just a flag.
        assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType());
        // Register mode hides it again and drops the eye (the password is typed twice there).
        ((RadioGroup) a.findViewById(R.id.rg_mode)).check(R.id.rb_register);
        // The mode change alone resets passwordVisible and relabels the button.
        assertFalse(a.passwordVisible);
        assertEquals("创建账号", a.loginButton.getText().toString());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.et_password_confirm).getVisibility());
    }

    @Test
    public void loginChecksStopBeforeTheServer() {
        // Each call builds a new activity, and the latest toast names the first check that failed.
        // A single-space account gets the same message as the 3-character password "abc", so both
        // count as failing the 4-character login rule.
        fill(false, " ", "secret1", "", true);
        assertEquals("请填写账号与至少 4 位密码", ShadowToast.getTextOfLatestToast());
        fill(false, "someone", "abc", "", true);
        assertEquals("请填写账号与至少 4 位密码", ShadowToast.getTextOfLatestToast());
        fill(false, "someone", "secret1", "", false);
        assertEquals("请先阅读并同意用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
        // "abcd" meets the 4-character login minimum, but registration needs 6.
        fill(true, "someone", "abcd", "abcd", true);
        assertEquals("注册密码至少 6 位", ShadowToast.getTextOfLatestToast());
        fill(true, "someone", "secret1", "secret2", true);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // "a b" contains a space, so it fails the account format rule.
        fill(false, "a b", "secret1", "", true);
        assertEquals("账号需为 3~64 位英文字母或数字（可含下划线），或有效的邮箱地址", ShadowToast.getTextOfLatestToast());
        // None of these attempts reached the server, so no token was stored.
        assertEquals("", prefs.getString("account_token", ""));
    }

    @Test
    public void logoutFromTheProfileEndsTheSession() {
        String name = account("out");
        String token = signUp(name);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Logout asks for confirmation first; pressing the positive button and idling the looper
        // runs the logout work posted to the main thread.
        p.findViewById(R.id.row_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Locally the token is cleared, a toast is shown and the profile falls back to the
        // logged-out name, all before the server check below.
        assertEquals("", prefs.getString("account_token", ""));
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertEquals("未登录", ((TextView) p.findViewById(R.id.tv_profile_name)).getText().toString());
        // The server forgets the token.
        StubServerRule.await(() -> ApiClient.request("GET", "/api/me", null, token).message != null);
    }

    @Test
    public void customerServiceOpensTheConfiguredLink() {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        p.findViewById(R.id.row_service).performClick();
        // The link is not opened at once, so the test waits until an activity has been started.
        StubServerRule.await(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent view = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://kf.example/chat", view.getDataString());
        // The link taken from the server configuration is also cached under
        // remote_customer_service_url.
        assertEquals("https://kf.example/chat", prefs.getString("remote_customer_service_url", ""));
    }

    /**
     * Uses BrateDexApp as the application so its onCreate installs the global API error handling
     * this test relies on.
     */
    @Test
    @Config(application = BrateDexApp.class)
    public void anExpiredSessionLogsOutAndToastsAtMostOnceIn5s() {
        // BrateDexApp.onCreate hooks ApiClient.errorListener (UiTaskRunnable 1).
        assertNotNull(ApiClient.errorListener);
        // The device has been up a while: past the once-a-minute profile refresh and the 5 s toast gap.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Plants a session whose token the server does not know.
        prefs.edit().putString("account_phone", "ghost").putString("account_token", "not-a-token").commit();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The profile first shows the stored name, before any server check.
        assertEquals("ghost", ((TextView) p.findViewById(R.id.tv_profile_name)).getText().toString());
        // refreshProfile sends the bad token. The rejection goes through the error listener, which
        // is expected to clear the token, reset the profile view and show the expiry toast.
        AccountManager.getInstance(app).refreshProfile();
        StubServerRule.await(() -> prefs.getString("account_token", "").isEmpty());
        assertEquals("未登录", ((TextView) p.findViewById(R.id.tv_profile_name)).getText().toString());
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // A second expiry within 5 s logs out again but shows no second toast.
        prefs.edit().putString("account_phone", "ghost").putString("account_token", "still-not-a-token").commit();
        // A bare async request with no callback still reaches the error listener, so the logout
        // happens without any screen involved.
        ApiClient.requestAsync("GET", "/api/me", null, "still-not-a-token", null);
        StubServerRule.await(() -> prefs.getString("account_token", "").isEmpty());
        // The count covers the whole test, so 1 means the second expiry, coming within 5 s of the
        // first, showed no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
