/*
 * Clickable text span that opens LegalActivity, choosing the document through the "doc" extra and
 * drawing the link text without an underline.
 */
package com.bratedex.app;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span used to open the in-app agreement or privacy policy screen.
 */
public final class LegalLinkSpan extends ClickableSpan {
    public final LoginActivity activity;
    public final String docType;

    public LegalLinkSpan(LoginActivity activity, String docType) {
        this.activity = activity;
        this.docType = docType;
    }

    @Override
    public final void onClick(View widget) {
        Intent intent = new Intent(activity, LegalActivity.class);
        // Only the exact docType "用户协议" maps to "agreement". Any other value, including null,
        // opens "privacy", because equals is called on the literal.
        intent.putExtra("doc", "用户协议".equals(docType) ? "agreement" : "privacy");
        activity.startActivity(intent);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        // The link is drawn in a fully opaque fixed color with no underline.
        ds.setColor(0xFF09090B);
        ds.setUnderlineText(false);
    }
}
