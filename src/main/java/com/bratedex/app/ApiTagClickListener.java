package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**
 * Jumps to the category tab at index, after closing the dialog and clearing the search text.
 */
public final class ApiTagClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final EditText editText;
    public final int index;
    public final List items;
    public final int[] indices;
    public final long[] times;
    public final List views;
    public final HorizontalScrollView hScroll;
    public final LinearLayout layout;
    public final ScrollView vScroll;
    public final float scale;

    public ApiTagClickListener(Dialog dialog, EditText editText, int index, List items, int[] indices, long[] times, List views, HorizontalScrollView hScroll, LinearLayout layout, ScrollView vScroll, float scale) {
        this.dialog = dialog;
        this.editText = editText;
        this.index = index;
        this.items = items;
        this.indices = indices;
        this.times = times;
        this.views = views;
        this.hScroll = hScroll;
        this.layout = layout;
        this.vScroll = vScroll;
        this.scale = scale;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        EditText et = this.editText;
        // The text is cleared only when non-empty, so an empty field triggers no extra text
        // change.
        if (et != null && et.getText().length() > 0) {
            et.setText("");
        }
        List catList = this.items;
        int i = this.index;
        // An out-of-range index skips the jump, but the dialog is still dismissed and the text
        // cleared.
        if (i < catList.size()) {
            View target = (View) catList.get(i);
            // One-element arrays let the creator see the new index and a timestamp 500 ms ahead.
            this.indices[0] = i;
            this.times[0] = System.currentTimeMillis() + 500;
            List views = this.views;
            ApiCatalog.selectTab(i, views);
            ApiCatalog.scrollTabIntoView(i, views, this.hScroll, this.layout, true);
            // Posting defers the scroll until the queued layout work for the view has run.
            this.vScroll.post(new ScrollToViewTask(this.vScroll, target, this.scale, 1));
        }
    }
}
