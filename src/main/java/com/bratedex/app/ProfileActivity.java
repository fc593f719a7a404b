/*
 * Shows the account center: login state, membership status and expiry, the daily free-run quota
 * and the saved script count. onCreate only wires click handlers. These go to LoginActivity,
 * MembershipActivity, MainActivity and LegalActivity, or to ProfileActionListener with codes 1 and
 * 4. refreshUi runs on every onResume and re-reads AccountManager, MembershipManager,
 * ScriptRepository and the "bratedex_settings" preferences, so returning from login, payment or
 * logout updates the screen without any callbacks.
 */
package com.bratedex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import ui.ActivityBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileActivity extends ActivityBase {

    public ImageView crownIcon;
    public View logoutRow;
    public View quotaBlock;
    public TextView quotaText;
    public ProgressBar quotaProgress;
    /**
     * Built once in onCreate from Build.VERSION.RELEASE and Build.MODEL, joined by a middle dot,
     * and shown after the logged-in prefix.
     */
    public String deviceInfo;
    public MaterialButton membershipButton;
    public TextView accountValue;
    public TextView scriptCount;
    public TextView statusText;
    public TextView expireText;
    public TextView deviceText;
    public TextView nameText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar_profile);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.AppToolbar_Title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("个人中心");
        Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (arrow != null) {
            Drawable icon = arrow.mutate();
            icon.setTint(0xFF09090B);
            toolbar.setNavigationIcon(icon);
        }

        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        nameText = findViewById(R.id.tv_profile_name);
        statusText = findViewById(R.id.tv_profile_status);
        expireText = findViewById(R.id.tv_profile_expire);
        deviceText = findViewById(R.id.tv_profile_device);
        membershipButton = findViewById(R.id.btn_profile_buy);
        crownIcon = findViewById(R.id.iv_member_crown);
        logoutRow = findViewById(R.id.row_logout);
        quotaBlock = findViewById(R.id.block_run_quota);
        quotaText = findViewById(R.id.tv_run_quota);
        quotaProgress = findViewById(R.id.pb_run_quota);
        deviceInfo = "Android " + Build.VERSION.RELEASE + " · " + Build.MODEL;

        // A logged-in user only gets a toast with the masked phone; otherwise the tap opens the
        // login screen.
        findViewById(R.id.header_account).setOnClickListener(v -> {
            if (AccountManager.getInstance(this).isLoggedIn()) {
                Toast.makeText(this, "已登录账号：" + AccountManager.getInstance(this).getMaskedPhone(), Toast.LENGTH_SHORT).show();
                return;
            }
            showLogin();
        });

        // Confirm, then POST /api/logout and clear the token (ProfileActionListener 1).
        logoutRow.setOnClickListener(new ProfileActionListener(this, 1));

        accountValue = findViewById(R.id.tv_account_value);
        scriptCount = findViewById(R.id.tv_script_count);

        findViewById(R.id.row_account).setOnClickListener(v -> {
            if (AccountManager.getInstance(this).isLoggedIn()) {
                Toast.makeText(this, "已登录 " + AccountManager.getInstance(this).getMaskedPhone(), Toast.LENGTH_SHORT).show();
            } else {
                showLogin();
            }
        });

        // My scripts are the script list of the main screen.
        findViewById(R.id.row_my_scripts).setOnClickListener(v ->
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));

        // Customer service opens remote_customer_service_url, fetching /api/config first if needed.
        findViewById(R.id.row_service).setOnClickListener(new ProfileActionListener(this, 4));

        findViewById(R.id.tv_legal_agreement).setOnClickListener(v ->
                openLegalPage("agreement"));
        findViewById(R.id.tv_legal_privacy).setOnClickListener(v ->
                openLegalPage("privacy"));

        // The order of checks matters: login comes first, then plan 2 stops with a toast, so only
        // logged-in, non-lifetime users reach the membership screen.
        membershipButton.setOnClickListener(v -> {
            MembershipManager membership = MembershipManager.getInstance(this);
            if (!AccountManager.getInstance(this).isLoggedIn()) {
                showLogin();
                return;
            }
            if (membership.getPlan() == 2) {
                Toast.makeText(this, "已永久解锁，无需重复开通", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(this, MembershipActivity.class));
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate also covers coming back from LoginActivity and
        // MembershipActivity, which are started without a result callback.
        refreshUi();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Each block rewrites every view it owns in both branches, so a stale state from the previous
     * resume never survives a refresh.
     */
    public final void refreshUi() {
        AccountManager accountPrefs = AccountManager.getInstance(this);
        boolean loggedIn = accountPrefs.isLoggedIn();
        if (loggedIn) {
            nameText.setText(accountPrefs.getMaskedPhone());
            deviceText.setText("已登录 · " + deviceInfo);
        } else {
            nameText.setText("未登录");
            deviceText.setText("点击登录，同步会员权益");
        }
        if (accountValue != null) {
            accountValue.setText(loggedIn ? accountPrefs.getMaskedPhone() : "点击登录");
            accountValue.setTextColor(loggedIn ? 0xFF71717A : 0xFFA1A1AA);
        }
        if (scriptCount != null) {
            // The count is the size of the repository's current list, re-read on each resume.
            int count = ScriptRepository.getInstance(this).getScripts().size();
            scriptCount.setText(count + " 个");
        }
        if (logoutRow != null) {
            logoutRow.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
        // Looked up on each refresh and null-checked, so a layout without the divider still works.
        View logoutDivider = findViewById(R.id.divider_logout);
        if (logoutDivider != null) {
            logoutDivider.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }

        MembershipManager membership = MembershipManager.getInstance(this);
        // Both flags come from the same isMember call; active drives colors, expiry and quota,
        // while memberNow picks the status label.
        boolean active = membership.isMember();
        boolean memberNow = membership.isMember();
        SharedPreferences memberPrefs = membership.prefs;
        String label;
        if (!memberNow) {
            label = "免费用户";
        } else if (membership.getPlan() == 2) {
            label = "永久会员";
        } else {
            StringBuilder builder = new StringBuilder("月度会员 · 剩余 ");
            int daysLeft;
            if (membership.getPlan() == 2) {
                daysLeft = -1;
            } else if (membership.isMember()) {
                // Reads the expiry as epoch milliseconds under the scoped key, with a missing key
                // giving 0. For example, 129,600,000 ms left is 1.5 days and becomes 2, while an
                // expiry in the past gives 0.
                long remainingMs = memberPrefs.getLong(membership.scopedKey("member_expire_at"), 0L)
                        - System.currentTimeMillis();
                if (remainingMs > 0L) {
                    // Partial days round up.
                    daysLeft = (int) Math.ceil(remainingMs / 8.64E7);
                } else {
                    daysLeft = 0;
                }
            } else {
                daysLeft = 0;
            }
            // The label reads as the monthly prefix, the day count and the day suffix, for example
            // a count of 2.
            builder.append(daysLeft);
            builder.append(" 天");
            label = builder.toString();
        }
        statusText.setText(label);
        if (active) {
            statusText.setTextColor(0xFFE3B341);
            statusText.setBackgroundResource(R.drawable.bg_member_pill_vip);
            crownIcon.setImageTintList(ColorStateList.valueOf(0xFFE3B341));
        } else {
            statusText.setTextColor(0xFFA1A1AA);
            statusText.setBackgroundResource(R.drawable.bg_member_pill);
            crownIcon.setImageTintList(ColorStateList.valueOf(0xFFFAFAFA));
        }
        // The expiry line and the button are chosen by login first, then plan 2, then active
        // membership, so a logged-out user never sees member text.
        boolean loggedInNow = AccountManager.getInstance(this).isLoggedIn();
        int plan = membership.getPlan();
        if (!loggedInNow) {
            expireText.setText("登录后可开通会员，权益绑定账号");
        } else if (plan == 2) {
            expireText.setText("已永久解锁，后续版本免费升级");
        } else if (active) {
            long expire = memberPrefs.getLong(membership.scopedKey("member_expire_at"), 0L);
            // Formats the same stored expiry as a date in the default locale; for a member it is
            // read again here rather than reused from above.
            expireText.setText("有效期至 " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(expire)) + " · 全部权益可用");
        } else {
            expireText.setText("进阶能力：不限次数 · 定时托管 · 脚本生成");
        }
        // The logged-out and non-lifetime branches use the light button colors, while plan 2 uses
        // the dark one; every branch re-enables the button.
        if (!loggedInNow) {
            membershipButton.setText("登录后开通");
            membershipButton.setEnabled(true);
            membershipButton.setBackgroundTintList(ColorStateList.valueOf(0xFFFAFAFA));
            membershipButton.setTextColor(0xFF09090B);
        } else if (plan == 2) {
            membershipButton.setText("查看会员权益");
            membershipButton.setEnabled(true);
            membershipButton.setBackgroundTintList(ColorStateList.valueOf(0xFF27272A));
            membershipButton.setTextColor(0xFFFAFAFA);
        } else {
            membershipButton.setEnabled(true);
            membershipButton.setBackgroundTintList(ColorStateList.valueOf(0xFFFAFAFA));
            membershipButton.setTextColor(0xFF09090B);
            membershipButton.setText(active ? "续期会员" : "解锁全部功能");
        }

        // Members never see the quota block; for free users it shows how many of today's free runs
        // are used.
        if (quotaBlock != null) {
            if (active) {
                quotaBlock.setVisibility(View.GONE);
            } else {
                // The daily total comes from UpdateHelper and is read twice in this block, once
                // here and once for the remaining count below.
                int dailyTotal = UpdateHelper.getFreeDailyRuns(this);
                int remaining;
                if (MembershipManager.getInstance(this).isMember()) {
                    remaining = Integer.MAX_VALUE;
                } else {
                    int freeRuns = UpdateHelper.getFreeDailyRuns(this);
                    SharedPreferences settings = getSharedPreferences("bratedex_settings", MODE_PRIVATE);
                    // The used count only applies when it was recorded today.
                    String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                    int usedToday = !today.equals(settings.getString("run_quota_day", ""))
                            ? 0
                            : settings.getInt("run_quota_used", 0);
                    // For example, a total of 5 with run_quota_used 2 recorded today gives 3
                    // remaining; a stored count from an earlier day gives 5 remaining.
                    remaining = Math.max(0, freeRuns - usedToday);
                }
                // Used runs are derived back from the remaining count and clamped to 0 to total;
                // for example, a recorded 7 against a total of 5 gives 0 remaining and so 5 used.
                int used = Math.max(0, dailyTotal - remaining);
                used = Math.min(used, dailyTotal);
                quotaBlock.setVisibility(View.VISIBLE);
                // Once used reaches the total, the used-up text replaces the "used / total" form;
                // a total of 0 also lands here because 0 >= 0.
                quotaText.setText(used >= dailyTotal ? "今日已用完" : used + " / " + dailyTotal);
                // For example, 2 of 5 gives 40. With a total of 0 the float division is NaN, and
                // Java casts NaN to 0, so the bar stays empty instead of throwing.
                quotaProgress.setProgress((int) (used * 100f / dailyTotal));
            }
        }
    }

    /**
     * This screen is left on the back stack so that onResume refreshes it when login finishes.
     */
    private void showLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    // LegalActivity picks the page and its title from the doc extra.
    private void openLegalPage(String doc) {
        Intent intent = new Intent(this, LegalActivity.class);
        intent.putExtra("doc", doc);
        startActivity(intent);
    }
}
