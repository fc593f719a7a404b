/*
 * Adapts a list of folder label strings for a list dialog, and each item's id is simply its
 * position. Each row is a single TextView, reused from convertView when possible, with an optional
 * icon drawn to the left of the label.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratedex.app.MainActivity;

import java.util.List;

/**
 * Rows of the folder picker dialog: the folder icon followed by the folder's label.
 */
public final class FolderPickerAdapter extends BaseAdapter {
    public final Context context;
    public final MainActivity activity;
    public final List<String> labels;
    public final Drawable icon;

    /**
     * The labels list is stored without copying, and getCount and getView read it on every call.
     */
    public FolderPickerAdapter(Context context, MainActivity activity, List<String> labels, Drawable icon) {
        this.context = context;
        this.activity = activity;
        this.labels = labels;
        this.icon = icon;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may come from another row, so padding, text and style are all set again
        // on every call.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 24 dp on the sides like the dialog's title, 14 dp above and below each row.
        tv.setPadding((int) (24 * density), (int) (14 * density), (int) (24 * density), (int) (14 * density));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(15f);
        tv.setTextColor(0xFF09090B);
        tv.setText(labels.get(position));
        // One Drawable instance is shared by every row, and its bounds are set to 20 dp square
        // each time before it is attached.
        if (icon != null) {
            int size = (int) (20 * density);
            icon.setBounds(0, 0, size, size);
            tv.setCompoundDrawables(icon, null, null, null);
            tv.setCompoundDrawablePadding((int) (12 * density));
        }
        return tv;
    }
}
