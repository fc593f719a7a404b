/*
 * Lets a user choose between a lifetime plan and a monthly plan and pay for it in the browser, and
 * also offers a redeem-code dialog and a shop link. The plan rows, the redeem button and the shop
 * link click into MembershipClickListener with codes 0 to 3. The buy button calls purchasePlan,
 * which asks for login through requireLogin before it opens the server payment page. refreshPlanUi
 * runs in onCreate and again in onResume, so the screen picks up the plan stored in
 * MembershipManager after the user returns from paying or redeeming.
 */
package com.bratedex.app;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ui.ActivityBase;

public class MembershipActivity extends ActivityBase {

    public View monthlyRow;
    public MaterialButton buyButton;
    public ImageView lifetimeRadio;
    public ImageView monthlyRadio;
    public View lifetimeRow;
    /**
     * Defaults to the lifetime plan; updateRadioSelection and purchasePlan read it to draw the
     * radios and build the payment query.
     */
    public boolean lifetimeSelected = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar_membership);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.AppToolbar_Title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("会员中心");
        Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (arrow != null) {
            Drawable icon = arrow.mutate();
            icon.setTint(0xFF09090B);
            toolbar.setNavigationIcon(icon);
        }

        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        buyButton = findViewById(R.id.btn_buy_plan);
        lifetimeRadio = findViewById(R.id.radio_lifetime);
        monthlyRadio = findViewById(R.id.radio_monthly);
        lifetimeRow = findViewById(R.id.row_plan_lifetime);
        monthlyRow = findViewById(R.id.row_plan_monthly);
        lifetimeRow.setOnClickListener(new MembershipClickListener(this, 0));
        monthlyRow.setOnClickListener(new MembershipClickListener(this, 1));
        buyButton.setOnClickListener(v -> purchasePlan());
        // Redeem code dialog (POST /api/redeem) and the shop link (remote_shop_url).
        findViewById(R.id.btn_redeem_code).setOnClickListener(new MembershipClickListener(this, 2));
        findViewById(R.id.tv_open_shop).setOnClickListener(new MembershipClickListener(this, 3));
        // Must follow the lookups above, since refreshPlanUi touches the button, rows and radios.
        refreshPlanUi();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Re-read on every resume because payment happens outside the app and the stored plan may
        // have changed meanwhile.
        refreshPlanUi();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Returns true at once when logged in; otherwise it shows a dialog and returns false, so
     * callers must stop. The positive button opens LoginActivity and finishes this screen, so the
     * user does not come back here after logging in.
     */
    public final boolean requireLogin() {
        if (AccountManager.getInstance(this).isLoggedIn()) {
            return true;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("请先登录");
        builder.setMessage("会员与兑换码都会绑定到账号，登录后才能完成开通。");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("去登录", (dialogInterface, which) -> {
            android.content.Intent intent = new android.content.Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        });
        builder.show();
        return false;
    }

    private void purchasePlan() {
        MembershipManager membership = MembershipManager.getInstance(this);
        // Read before requireLogin; plan 1 with an active membership means the user is upgrading
        // or renewing rather than buying for the first time.
        boolean changingPlan = membership.isMember() && membership.getPlan() == 1;
        if (!requireLogin()) {
            return;
        }
        // The payment page of the app's server; the membership comes with the account once paid.
        openUrl(ApiClient.apiBaseUrls[0] + "/pay?plan=" + (lifetimeSelected ? "lifetime" : "monthly"));
        if (changingPlan) {
            Toast.makeText(this, "升级请完成支付，支付成功后返回首页刷新状态", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "支付完成后请返回首页刷新会员状态", Toast.LENGTH_SHORT).show();
        }
    }

    public final void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plan 2 locks the screen: it disables the button, greys it out, makes both rows unclickable
     * and forces the lifetime radio on. Any other plan re-enables everything and lets
     * updateRadioSelection set the radios and the button text.
     */
    public final void refreshPlanUi() {
        MembershipManager membership = MembershipManager.getInstance(this);
        if (membership.getPlan() == 2) {
            buyButton.setText("已永久解锁");
            buyButton.setEnabled(false);
            buyButton.setBackgroundTintList(ColorStateList.valueOf(0xFFF4F4F5));
            buyButton.setTextColor(0xFFA1A1AA);
            lifetimeRow.setClickable(false);
            monthlyRow.setClickable(false);
            if (lifetimeRadio != null) {
                lifetimeRadio.setImageResource(R.drawable.bg_radio_on);
            }
            if (monthlyRadio != null) {
                monthlyRadio.setImageResource(R.drawable.bg_radio_off);
            }
        } else {
            buyButton.setEnabled(true);
            buyButton.setBackgroundTintList(ColorStateList.valueOf(0xFF09090B));
            buyButton.setTextColor(0xFFFAFAFA);
            lifetimeRow.setClickable(true);
            monthlyRow.setClickable(true);
            updateRadioSelection();
        }
    }

    public final void updateRadioSelection() {
        // Only lifetimeRadio is null-checked; monthlyRadio is assumed present whenever it is.
        if (lifetimeRadio == null) {
            return;
        }
        lifetimeRadio.setImageResource(lifetimeSelected
                ? R.drawable.bg_radio_on
                : R.drawable.bg_radio_off);
        monthlyRadio.setImageResource(lifetimeSelected
                ? R.drawable.bg_radio_off
                : R.drawable.bg_radio_on);
        MembershipManager membership = MembershipManager.getInstance(this);
        // Only an active monthly member sees the upgrade-or-renew labels; everyone else gets the
        // generic open label.
        if (membership.getPlan() == 1 && membership.isMember()) {
            buyButton.setText(lifetimeSelected ? "升级永久会员" : "续期 30 天");
        } else {
            buyButton.setText("立即开通");
        }
    }

}
