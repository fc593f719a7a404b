/*
 * Shows one of two bundled legal documents in a WebView under a toolbar with a dark-tinted back
 * arrow. The "doc" intent extra picks the page and the title, and both the arrow and the up action
 * close the activity.
 */
package com.bratedex.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class LegalActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        Intent intent = getIntent();
        String docType = intent.getStringExtra("doc");
        // Any value other than "privacy", including a missing extra that reads as null, falls
        // through to the user agreement.
        boolean isPrivacy = "privacy".equals(docType);

        Toolbar toolbar = findViewById(R.id.toolbar_legal);
        setSupportActionBar(toolbar);

        // 设置 Toolbar 标题样式
        toolbar.setTitleTextAppearance(this, R.style.AppToolbar_Title);
        setTitle(isPrivacy ? "隐私政策" : "用户协议");
        toolbar.setTitleTextColor(0xFF09090B);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // 返回箭头着色
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (upArrow != null) {
            // mutate gives this screen its own drawable state, so the tint does not spread to
            // other users of the same resource.
            upArrow = upArrow.mutate();
            upArrow.setTint(0xFF09090B);
            toolbar.setNavigationIcon(upArrow);
        }

        toolbar.setNavigationOnClickListener(new ActionClickListener(1, this));

        // 设置浅色状态栏样式
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // 加载 HTML 协议页面
        WebView webView = findViewById(R.id.web_legal);
        // Scripts are turned off because the pages are static files bundled under assets.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(0xFFFFFFFF);
        if (isPrivacy) {
            webView.loadUrl("file:///android_asset/legal/privacy_policy.html");
        } else {
            webView.loadUrl("file:///android_asset/legal/user_agreement.html");
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
