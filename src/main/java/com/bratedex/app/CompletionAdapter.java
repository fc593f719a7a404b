/*
 * Binds CompletionEntry items to rows of the completion list and keeps track of one selected row,
 * which is tinted with highlightColor. Each holder is inflated once and its view references are
 * cached. Every bind rebuilds the kind indicator, resets the row background and reattaches click
 * and long-click listeners made from this adapter and the holder. setSelectedPosition redraws only
 * the old and new rows. showDetailDialog builds a dark dialog for one entry entirely in code.
 */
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
public final class CompletionAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Raw list: onBindViewHolder casts each element to CompletionEntry, so storing any other type
     * throws ClassCastException when that row is bound.
     */
    public List items = new ArrayList();
    /**
     * Index of the highlighted row. It starts at 0, and setSelectedPosition only accepts indexes
     * that are inside items.
     */
    public int selectedPosition = 0;
    public final Context context;
    /**
     * The alpha byte is 0x33, so the selected row gets a translucent tint rather than a solid
     * fill.
     */
    public final int highlightColor = 0x334FC1FF;
    public final LayoutInflater inflater;
    public CodeCompletionPopup popup;

    public CompletionAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override public int getItemCount() { return items.size(); }

    @Override public ItemViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_completion, parent, false);
        ItemViewHolder vh = new ItemViewHolder(view);
        vh.kindIndicator = view.findViewById(R.id.category_indicator);
        vh.primaryText = view.findViewById(R.id.tv_completion_label);
        vh.secondaryText = view.findViewById(R.id.tv_completion_detail);
        return vh;
    }

    @Override public void onBindViewHolder(
            final ItemViewHolder holder, final int position) {
        final CompletionEntry item = (CompletionEntry)items.get(position);
        holder.primaryText.setText(item.label);
        holder.secondaryText.setText(item.detail);
        // A new drawable is made on every bind, so recycled holders never share one colored
        // indicator.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(item.kind.color);
        gd.setCornerRadius(2f);
        holder.kindIndicator.setBackground(gd);
        // Both branches set a background because a recycled view still carries the color of the
        // row it showed before.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(highlightColor);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The listeners are replaced on every bind, so they always hold this holder with action 0
        // and never a stale row.
        holder.itemView.setOnClickListener(new ClickListener(this, 0, holder));
        holder.itemView.setOnLongClickListener(new LongClickListener(this, 0, holder));
    }

    /**
     * Ignores out-of-range positions, including -1 and any index while items is empty. Example:
     * moving from 2 to 5 redraws rows 2 and 5; setting 5 again redraws nothing.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < items.size()) {
            int old = selectedPosition;
            selectedPosition = position;
            if (old != position) {
                notifyItemChanged(old);
                notifyItemChanged(selectedPosition);
            }
        }
    }

    public void showDetailDialog(CompletionEntry item) {
        Context ctx = context;
        float density = ctx.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row1 = new LinearLayout(ctx);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView tvKind = new TextView(ctx);
        TokenKind kind = item.kind;
        tvKind.setText(kind.label);
        tvKind.setTextColor(kind.color);
        tvKind.setTextSize(11);
        tvKind.setTypeface(Typeface.DEFAULT_BOLD);
        // Sizes are dp converted to pixels and truncated. At density 2.0 this gives 12 px
        // horizontal and 4 px vertical padding.
        int pl = (int)(6 * density); int pt = (int)(2 * density);
        tvKind.setPadding(pl, pt, pl, pt);
        GradientDrawable bg = new GradientDrawable();
        // Masks out the kind color's alpha and forces it to 0x22. The badge background is then a
        // faint tint of the same hue as the label text.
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
        // Null or empty detail skips this row, so the dialog shows only the kind badge and the
        // label.
        if (item.detail != null && !item.detail.isEmpty()) {
            TextView tvDetail = new TextView(ctx);
            tvDetail.setText(item.detail); tvDetail.setTextColor(0xFFE0E0E0); tvDetail.setTextSize(13);
            tvDetail.setSingleLine(false);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = (int)(8 * density);
            layout.addView(tvDetail, lp2);
        }
        int pdl = (int)(16 * density); int pdt = (int)(12 * density);
        layout.setPadding(pdl, pdt, pdl, pdt);
        layout.setBackgroundColor(0xFF2D2D2D);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx); builder.setView(layout);
        android.app.Dialog dialog = builder.create(); dialog.show();
        // Sets the dialog window to the same 0xFF2D2D2D as the layout, after show has been called.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF2D2D2D));
    }
}
