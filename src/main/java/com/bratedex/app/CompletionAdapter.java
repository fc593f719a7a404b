package com.bratedex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** RecyclerView adapter for the code completion list. */
public final class CompletionAdapter extends x0.g0_2 {

    public List items = new ArrayList();
    /**
     * setSelectedPosition only accepts indices inside items.
     */
    public int selectedPosition = 0;
    public final Context context;
    /**
     * Translucent highlight; alpha 0x33 is about 20%.
     */
    public final int highlightColor = 0x334FC1FF;
    public final LayoutInflater inflater;
    public CodeCompletionPopup listener;

    public CompletionAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override public int a() { return items.size(); }

    @Override public x0.f1_2 f(
            RecyclerView parent, int viewType) {
        View view = inflater.inflate(R.layout.item_completion, parent, false);
        ViewHolder vh = new ViewHolder(view);
        vh.indicator = view.findViewById(R.id.category_indicator);
        vh.label = (TextView)view.findViewById(R.id.tv_completion_label);
        vh.detail = (TextView)view.findViewById(R.id.tv_completion_detail);
        return vh;
    }

    @Override public void e(
            x0.f1_2 _holder, final int position) {
        final ViewHolder holder = (ViewHolder)_holder;
        final CompletionItem item = (CompletionItem)items.get(position);
        holder.label.setText(item.label);
        holder.detail.setText(item.detail);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(item.kind.color);
        gd.setCornerRadius(2f);
        holder.indicator.setBackground(gd);
        // Both branches set the background because rows are reused; a recycled row would otherwise
        // keep an old highlight.
        if (position == selectedPosition) {
            holder.a.setBackgroundColor(highlightColor);
        } else {
            holder.a.setBackgroundColor(Color.TRANSPARENT);
        }
        // Listeners are rebound on every bind and get the holder, not the bind-time position.
        holder.a.setOnClickListener(new FileActionListener(this, 0, holder));
        holder.a.setOnLongClickListener(new FileLongClickListener(this, 0, holder));
    }

    public void setSelectedPosition(int position) {
        // Out-of-range positions are ignored and leave the selection unchanged.
        if (position >= 0 && position < items.size()) {
            int old = selectedPosition;
            selectedPosition = position;
            // Old and new rows are passed on only when the selection actually moves.
            if (old != position) {
                this.a.c(old, 1);
                this.a.c(selectedPosition, 1);
            }
        }
    }

    public void showDetailDialog(CompletionItem item) {
        Context ctx = context;
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row1 = new LinearLayout(ctx);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView tvKind = new TextView(ctx);
        CompletionKind kind = item.kind;
        tvKind.setText(kind.name);
        tvKind.setTextColor(kind.color);
        tvKind.setTextSize(11);
        tvKind.setTypeface(Typeface.DEFAULT_BOLD);
        int pl = (int)(6 * density); int pt = (int)(2 * density);
        tvKind.setPadding(pl, pt, pl, pt);
        GradientDrawable bg = new GradientDrawable();
        // Keeps the kind color's RGB with alpha 0x22; 0xFF4FC1FF becomes 0x224FC1FF.
        bg.setColor(0x22000000 | (kind.color & 0x00FFFFFF));
        bg.setCornerRadius(4 * density);
        tvKind.setBackground(bg);
        TextView tvLabel = new TextView(ctx);
        tvLabel.setText(item.label);
        tvLabel.setTextColor(Color.WHITE);
        tvLabel.setTextSize(16);
        tvLabel.setTypeface(Typeface.MONOSPACE);
        tvLabel.setSingleLine(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart((int)(8 * density));
        row1.addView(tvKind); row1.addView(tvLabel, lp); layout.addView(row1);
        // The detail line is left out when it is null or empty.
        if (item.detail != null && !item.detail.isEmpty()) {
            TextView tvDetail = new TextView(ctx);
            tvDetail.setText(item.detail); tvDetail.setTextColor(0xFFE0E0E0); tvDetail.setTextSize(13);
            tvDetail.setSingleLine(false);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
            lp2.topMargin = (int)(8 * density);
            layout.addView(tvDetail, lp2);
        }
        int pdl = (int)(16 * density); int pdt = (int)(12 * density);
        layout.setPadding(pdl, pdt, pdl, pdt);
        layout.setBackgroundColor(0xFF2D2D2D);
        w2.b_2 builder = new w2.b_2(ctx); builder.j(layout);
        android.app.Dialog dialog = builder.a(); dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF2D2D2D));
    }
}
