/*
 * RecyclerView adapter for a mixed list of folders and scripts, where the row type is chosen by
 * whether an item is a FolderInfo. The host sets the public state fields (search mode and query,
 * snippet matches, selected id, selection mode, checked keys) and then refreshes, and every bind
 * reads them fresh. Multi-select is tracked by string keys rather than positions, so it survives
 * list replacement, and updateItems prunes keys whose items are gone. Clicks go to small listener
 * objects that carry the adapter, the item and an action code.
 */
package com.bratedex.app;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class ScriptListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_FOLDER = 0;
    private static final int TYPE_SCRIPT = 1;

    /**
     * Holds only FolderInfo and ScriptInfo. Any other object would be cast to ScriptInfo when
     * bound or keyed.
     */
    public List<Object> items;
    public final ScriptListHost listener;
    /**
     * Script id drawn with a blue background, but only while that script is not running.
     */
    public String selectedId;
    /**
     * Maps script id to a pair: first is the subtitle text and second is the context snippet. It
     * is consulted only in searchMode.
     */
    public final java.util.HashMap<String, StringPair> snippetMatches = new java.util.HashMap<>();
    public String searchQuery = "";
    public boolean searchMode = false;

    public ScriptListAdapter(ArrayList<Object> initial, final ScriptListHost listener) {
        this.items = initial;
        this.listener = listener;
    }

    /**
     * 将搜索词高亮处理：在文本中标出所有匹配位置。
     * <p>
     * 使用安全索引（保证跳过正确字符数），防止非法大小写映射。
     */
    public static CharSequence highlightMatches(String text, String query) {
        // Null or empty input is returned unchanged with no spans.
        if (text == null || text.isEmpty() || query == null || query.isEmpty()) return text;
        java.util.Locale root = java.util.Locale.ROOT;
        // ROOT lowering keeps the matching free of locale-specific case rules, and spans are
        // placed at indices found in the lowered text.
        String textLower = text.toLowerCase(root);
        String queryLower = query.toLowerCase(root);
        // 大小写映射保证等长，防御非法映射
        if (textLower.length() != text.length() || queryLower.isEmpty()) return text;
        android.text.SpannableString spannable = new android.text.SpannableString(text);
        int idx = 0;
        // Finds non-overlapping, case-insensitive matches. For example, "Hello hello" with query
        // "HE" gets spans at 0-2 and 6-8, and "aaaa" with query "aa" gets spans at 0-2 and 2-4.
        while ((idx = textLower.indexOf(queryLower, idx)) >= 0) {
            spannable.setSpan(
                    new android.text.style.BackgroundColorSpan(0xFFFEF3C7),
                    idx, idx + queryLower.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            idx += queryLower.length();
        }
        return spannable;
    }
    public boolean selectionMode = false;
    public final java.util.HashSet<String> checkedKeys = new java.util.HashSet<>();

    /**
     * The prefixes keep a folder path and a script id with the same text from colliding.
     */
    public static String keyOf(Object item) {
        if (item instanceof ScriptManager.FolderInfo) return "F|" + ((ScriptManager.FolderInfo) item).path;
        return "S|" + ((ScriptManager.ScriptInfo) item).id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ScriptManager.FolderInfo ? TYPE_FOLDER : TYPE_SCRIPT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        // Child views are looked up once here and cached in the holder for reuse on every bind.
        if (viewType == TYPE_FOLDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
            FolderViewHolder holder = new FolderViewHolder(view);
            holder.titleView = view.findViewById(R.id.tv_folder_name);
            holder.subtitleView = view.findViewById(R.id.tv_folder_count);
            holder.moreButton = view.findViewById(R.id.btn_folder_menu);
            holder.selectBox = view.findViewById(R.id.cb_select);
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_script, parent, false);
            ScriptViewHolder holder = new ScriptViewHolder(view);
            holder.nameView = view.findViewById(R.id.tv_script_name);
            holder.subtitleView = view.findViewById(R.id.tv_script_subtitle);
            holder.snippetView = view.findViewById(R.id.tv_script_snippet);
            holder.runCountView = view.findViewById(R.id.tv_run_count);
            holder.statusView = view.findViewById(R.id.tv_status);
            holder.runButton = view.findViewById(R.id.btn_run);
            holder.menuButton = view.findViewById(R.id.btn_script_menu);
            holder.selectBox = view.findViewById(R.id.cb_select);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FolderViewHolder) {
            FolderViewHolder h = (FolderViewHolder) holder;
            ScriptManager.FolderInfo folder = (ScriptManager.FolderInfo) items.get(position);
            h.titleView.setText(folder.name);
            // The script count is fetched from ScriptRepository on every bind.
            h.subtitleView.setText(ScriptRepository.getInstance(h.itemView.getContext()).countScriptsInFolder(folder.path) + " 个脚本");

            // Visibility and checked state are reset on every bind because holders are reused
            // across rows.
            h.selectBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            h.selectBox.setChecked(checkedKeys.contains(keyOf(folder)));

            // In selection mode the row and checkbox get actions 0 and 1. Otherwise the menu
            // button and row get 2 and 3, and their meaning is defined by FolderClickListener.
            if (selectionMode) {
                h.moreButton.setVisibility(View.GONE);
                h.itemView.setOnClickListener(new FolderClickListener(this, folder, 0));
                h.selectBox.setOnClickListener(new FolderClickListener(this, folder, 1));
            } else {
                h.moreButton.setVisibility(View.VISIBLE);
                h.moreButton.setOnClickListener(new FolderClickListener(this, folder, 2));
                h.itemView.setOnClickListener(new FolderClickListener(this, folder, 3));
            }
        } else {
            ScriptViewHolder h = (ScriptViewHolder) holder;
            ScriptManager.ScriptInfo s = (ScriptManager.ScriptInfo) items.get(position);
            // Outside search mode match is always null, which hides the subtitle and snippet
            // below.
            StringPair match = searchMode ? snippetMatches.get(s.id) : null;

            // 脚本名称（搜索模式下高亮匹配词）
            if (searchMode) {
                h.nameView.setText(highlightMatches(s.name, searchQuery));
            } else {
                h.nameView.setText(s.name);
            }

            // 搜索命中：副标题显示匹配信息，状态显示上下文
            if (match != null) {
                h.subtitleView.setVisibility(View.VISIBLE);
                h.subtitleView.setText(match.first);
                // 状态字段显示上下文片段（高亮匹配词）
                String snippet = match.second;
                if (snippet != null && !snippet.isEmpty()) {
                    h.snippetView.setVisibility(View.VISIBLE);
                    h.snippetView.setText(highlightMatches(snippet, searchQuery));
                } else {
                    h.snippetView.setVisibility(View.GONE);
                    h.snippetView.setText(null);
                }
            } else {
                h.subtitleView.setVisibility(View.GONE);
                h.subtitleView.setText(null);
                h.snippetView.setVisibility(View.GONE);
                h.snippetView.setText(null);
            }
            // Default text, overwritten below when the script is running.
            h.runCountView.setText("运行 " + s.runCount + " 次");
            // 运行中标记
            boolean isRunning = ScriptEngine.isRunning(s.id);
            h.statusView.setVisibility(isRunning ? View.VISIBLE : View.GONE);
            if (isRunning) {
                ((androidx.cardview.widget.CardView) h.itemView).setCardBackgroundColor(0xFFE8F5E9);
                // The entry can be missing even though isRunning returned true just before, for
                // example if the script ended in between, so the code falls back to the run count.
                // For example, a startTime 125000 ms ago shows "运行中 125s".
                ScriptEngine.RunningInfo ri = (ScriptEngine.RunningInfo) ScriptEngine.getRunningScripts().get(s.id);
                if (ri != null) {
                    long elapsed = (System.currentTimeMillis() - ri.startTime) / 1000;
                    h.runCountView.setText("运行中 " + elapsed + "s");
                } else {
                    h.runCountView.setText("运行 " + s.runCount + " 次");
                }
            } else {
                // The running green overrides the selected blue.
                boolean selected = selectedId != null && selectedId.equals(s.id);
                ((androidx.cardview.widget.CardView) h.itemView)
                        .setCardBackgroundColor(selected ? 0xFFE3F2FD : 0xFFFFFFFF);
            }
            // Disabled scripts are drawn at half opacity.
            h.itemView.setAlpha(s.enabled ? 1.0f : 0.5f);

            h.selectBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            h.selectBox.setChecked(checkedKeys.contains(keyOf(s)));

            // 多选模式隐藏运行和菜单按钮
            h.runButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            h.menuButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

            if (selectionMode) {
                h.itemView.setOnClickListener(new ScriptActionClickListener(this, s, 0));
                // The long-click listener is cleared because a reused holder may still carry the
                // one set in normal mode.
                h.itemView.setOnLongClickListener(null);
                h.selectBox.setOnClickListener(new ScriptActionClickListener(this, s, 1));
            } else {
                // The icon and listener capture the running state at bind time, so the row must be
                // rebound to reflect a change.
                h.runButton.setImageResource(isRunning ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
                h.runButton.setOnClickListener(new ScriptClickListener(this, isRunning, s));
                h.itemView.setOnClickListener(new SharedClickListener(this, match, s, 7));
                h.menuButton.setOnClickListener(new ScriptActionClickListener(this, s, 2));
                h.itemView.setOnLongClickListener(new LongClickListener(this, 5, s));
            }
        }
    }

    public void showItemMenu(final ScriptManager.ScriptInfo s, View anchor) {
        // 搜索模式下额外提供“在文件夹中显示”
        final boolean isSearch = searchMode;
        String[] options;
        if (isSearch) {
            options = new String[]{"在文件夹中显示", "重命名", "复制", "移动", "删除"};
        } else {
            options = new String[]{"重命名", "复制", "移动", "删除"};
        }
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(anchor.getContext());
        builder.setTitle(s.name);
        builder.setItems(options, new ScriptMenuClickListener(this, isSearch, s));
        builder.show();
    }

    public void toggleChecked(Object item) {
        // indexOf compares with equals, and an item not in the current list is ignored.
        int pos = items.indexOf(item);
        if (pos < 0) return;
        String key = keyOf(item);
        if (checkedKeys.contains(key)) {
            checkedKeys.remove(key);
        } else {
            checkedKeys.add(key);
        }
        // Only this row is rebound.
        notifyItemRangeChanged(pos, 1);
        if (selectionListener != null) selectionListener.run();
    }

    public Runnable selectionListener;

    public void updateItems(List<Object> newItems) {
        // Keeps the caller's list itself, so later changes to it show up at the next refresh.
        this.items = newItems;
        // 清理已不存在条目的多选记录
        java.util.HashSet<String> validKeys = new java.util.HashSet<>();
        for (Object item : newItems) validKeys.add(keyOf(item));
        // Drops keys for entries no longer present, so the checked set never counts deleted items.
        checkedKeys.retainAll(validKeys);
        notifyDataSetChanged();
        // 多选模式下通知选择状态变化
        if (selectionMode && selectionListener != null) selectionListener.run();
    }
}
