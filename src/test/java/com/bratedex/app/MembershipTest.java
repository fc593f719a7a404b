/*
 * Drives MembershipActivity and PaywallDialog under Robolectric against a local server from
 * StubServerRule, configured with a daily free-run count and a shop link. reset clears the account
 * and membership singletons and keeps the settings prefs, where signUp stores a freshly registered
 * account and its token, which the buy and redeem flows need. Steps that go through the network
 * finish off the main thread, so tests wait with StubServerRule.await on a visible condition
 * before asserting.
 */
package com.bratedex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.PaywallDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Membership screen (login first, buy, redeem, shop) and the paywall: the stand-in never grants a membership. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    @Rule
    public StubServerRule server = new StubServerRule("freeDailyRuns=10\nshopUrl=https://shop.example/bratedex\n");

    SharedPreferences prefs;

    @Before
    public void reset() {
        AccountManager.instance = null;
        MembershipManager.instance = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bratedex_settings", 0);
    }

    void signUp() {
        JsonObject body = new JsonObject();
        // nanoTime modulo a million gives an account name unlikely to repeat between tests in one
        // run.
        String account = "member" + System.nanoTime() % 1000000;
        body.addProperty("account", account);
        body.addProperty("password", "secret1");
        // The register response carries the token under data; storing it with the account under
        // these keys is what the screen reads as being logged in.
        String token = ApiClient.request("POST", "/api/register", body, null).data.get("token").getAsString();
        prefs.edit().putString("account_phone", account).putString("account_token", token).commit();
    }

    @Test
    public void buyingAsksForALoginFirst() {
        MembershipActivity m = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        // With no stored token, buying shows a prompt whose positive button opens LoginActivity.
        m.findViewById(R.id.btn_buy_plan).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyOpensThePaymentPageAndLeavesTheUserUnpaid() {
        signUp();
        MembershipActivity m = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        // Choosing the monthly row clears lifetimeSelected, so the payment URL carries
        // plan=monthly.
        m.findViewById(R.id.row_plan_monthly).performClick();
        assertFalse(m.lifetimeSelected);
        m.findViewById(R.id.btn_buy_plan).performClick();
        Intent pay = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals(StubServerRule.url("/pay?plan=monthly"), pay.getDataString());
        assertEquals("支付完成后请返回首页刷新会员状态", ShadowToast.getTextOfLatestToast());
        // Opening the payment page changes nothing locally; membership stays off until the status
        // is refreshed.
        assertFalse(MembershipManager.getInstance(m).isMember());
    }

    @Test
    public void aRedeemCodeIsRefusedWithTheServersMessage() {
        signUp();
        MembershipActivity m = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        m.findViewById(R.id.btn_redeem_code).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty code is refused locally with a toast.
        d.findViewById(R.id.btn_redeem_ok).performClick();
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_redeem_input)).setText("VIP-2024-XYZ");
        d.findViewById(R.id.btn_redeem_ok).performClick();
        // The button stays disabled while the request runs and is re-enabled when it ends, which
        // await waits for.
        assertFalse(d.findViewById(R.id.btn_redeem_ok).isEnabled());
        StubServerRule.await(() -> d.findViewById(R.id.btn_redeem_ok).isEnabled());
        assertEquals("兑换码无效或已被使用", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // After the refusal the dialog stays open and the plan stays 0.
        assertEquals(0, MembershipManager.getInstance(m).getPlan());
    }

    @Test
    public void theShopLinkComesFromTheServersConfig() {
        MembershipActivity m = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        m.findViewById(R.id.tv_open_shop).performClick();
        assertEquals("正在获取店铺链接…", ShadowToast.getTextOfLatestToast());
        // The link is fetched first, so the test waits until an activity has been started.
        StubServerRule.await(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals("https://shop.example/bratedex", shadowOf(m).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePaywallLeadsToMembershipOrGoesAway() {
        MembershipActivity host = Robolectric.buildActivity(MembershipActivity.class).setup().get();
        PaywallDialog.showFeatureGate(host, "定时任务");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("「定时任务」是会员功能", ((TextView) d.findViewById(R.id.tv_pw_title)).getText().toString());
        // The run-limit line shows the freeDailyRuns value of 10 from the server config.
        assertEquals("每日运行不限次数（免费 10 次）", ((TextView) d.findViewById(R.id.tv_pw_run_limit)).getText().toString());
        d.findViewById(R.id.btn_pw_later).performClick();
        assertFalse(d.isShowing());
        PaywallDialog.showPaywall(host, "今日免费运行次数已用完", "开通后不限次数：");
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        d2.findViewById(R.id.btn_pw_buy).performClick();
        // The buy button closes the paywall and opens MembershipActivity.
        assertFalse(d2.isShowing());
        assertEquals(MembershipActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The completion-quota dialog's button (UpgradeListener 0) opens membership too.
        new UpgradeListener(host, 0).onClick(d2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MembershipActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMembershipWithoutAValidSignatureStaysUnpaid() {
        signUp();
        JsonObject m = new JsonObject();
        m.addProperty("plan", "lifetime");
        m.addProperty("expireAt", 0);
        m.addProperty("issuedAt", 1700000000);
        m.addProperty("sig", "AAAA");
        // The signed fields are sent with a signature that does not verify, so the plan stays 0
        // and isMember stays false.
        MembershipManager.getInstance(RuntimeEnvironment.getApplication()).applyMembership(m);
        assertEquals(0, MembershipManager.getInstance(RuntimeEnvironment.getApplication()).getPlan());
        assertFalse(MembershipManager.getInstance(RuntimeEnvironment.getApplication()).isMember());
    }
}
