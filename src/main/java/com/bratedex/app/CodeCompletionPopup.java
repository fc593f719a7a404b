/*
 * Shows a non-focusable popup list of completion entries below or above the editor caret, and
 * applies the chosen entry to the editor text. A caller sets replaceStart and replaceEnd to the
 * span being completed and calls showCompletions with the candidates, then moveSelection and
 * acceptCompletion as keys arrive; acceptCompletion closes the popup itself. On accept, a
 * non-member first spends one unit of a daily quota kept in shared preferences. The text before
 * the span then decides whether a call gets (), the insert text is built with the current line's
 * indentation, the span is replaced, the caret is placed and an immediate re-highlight is
 * requested.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.CodeSnippets;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CodeCompletionPopup {
    public final Context context;
    public final CodeEditorView editor;
    public PopupWindow popup;
    public final RecyclerView recyclerView;
    public final CompletionAdapter adapter;
    /**
     * Tracks whether the popup is on screen; showCompletions uses it to choose update over
     * showAtLocation, and moveSelection, acceptCompletion and dismiss do nothing while it is
     * false.
     */
    public boolean showing = false;
    /**
     * Set to true on each accepted completion just before the text is replaced; nothing in this
     * class clears it.
     */
    public boolean textChanged = false;
    /**
     * After a replacement its target is cast to SyntaxHighlighter and highlightNow is called; null
     * skips that step.
     */
    public MultiCallbackHandler highlightCallback;
    public CompletionTrigger trigger;
    /**
     * The span [replaceStart, replaceEnd) of the editor text that acceptCompletion replaces; the
     * caller sets both before accepting.
     */
    public int replaceStart = 0;
    public int replaceEnd = 0;

    /** 替换文本之前执行的回调 */
    public Runnable onApplied;

    /** The editor activity's handle (kind 6); the completion task reads its activity. */
    public ActivityResultHandler activityHandle;

    // 免费用户每日补全次数上限
    private static final int FREE_COMPLETION_DAILY_LIMIT = 20;
    /**
     * Limits the quota dialog to the first refusal seen by this popup instance; later refusals
     * only close the list.
     */
    public boolean quotaWarned = false;

    public CodeCompletionPopup(Context ctx, CodeEditorView editor) {
        this.context = ctx;
        this.editor = editor;

        adapter = new CompletionAdapter(ctx);
        adapter.popup = this;

        float dp = ctx.getResources().getDisplayMetrics().density;

        recyclerView = new RecyclerView(ctx, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2D2D2D);
        bg.setCornerRadius(6 * dp);
        bg.setStroke(1, 0xFF3C3C3C);
        container.setBackground(bg);
        container.setElevation(8 * dp);
        container.setClipToOutline(true);

        container.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Not focusable and INPUT_METHOD_NOT_NEEDED, so the editor keeps focus and the keyboard
        // while the list is up. The 300 dp width must match popupW in computePopupPosition, and
        // the null background leaves the rounded container to draw its own.
        popup = new PopupWindow(container, (int) (300 * dp), ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setClippingEnabled(false);
        popup.setOutsideTouchable(false);
        popup.setFocusable(false);
        popup.setTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setBackgroundDrawable(null);
    }

    /**
     * Replaces the list, resets the selection to the first row, sizes the list, then shows or
     * moves the window; if no position can be computed because the editor has no layout yet, the
     * popup is closed instead.
     */
    public final void showCompletions(List<CompletionEntry> completions) {
        adapter.items = completions;
        adapter.selectedPosition = 0;
        adapter.notifyDataSetChanged();
        adapter.setSelectedPosition(0);

        float dp = context.getResources().getDisplayMetrics().density;
        int itemHeight = (int) (48 * dp);
        // At most six 48 dp rows are visible and the rest scroll. For example, 10 entries at
        // density 2 give 6 × 96 = 576 px. computePopupPosition uses the same formula, so the
        // placement fits the real height.
        int listHeight = Math.min(completions.size(), 6) * itemHeight;

        // 直接设固定高度
        ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        } else {
            lp.height = listHeight;
        }
        recyclerView.setLayoutParams(lp);

        int[] pos = computePopupPosition();
        if (pos == null) {
            dismiss();
            return;
        }
        // A visible popup is moved in place, and -1 keeps its current width and height.
        if (showing) {
            popup.update(pos[0], pos[1], -1, -1);
        } else {
            popup.showAtLocation(editor, Gravity.NO_GRAVITY, pos[0], pos[1]);
            showing = true;
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Moves the highlighted row by delta and clamps it to the list, so -1 on row 0 stays on row 0.
     * With an empty list the clamp yields -1, which equals NO_POSITION, so no scroll happens. The
     * position is read back from the adapter after setting it.
     */
    public final void moveSelection(int delta) {
        if (!showing) return;
        int newPos = adapter.selectedPosition + delta;
        if (newPos < 0) newPos = 0;
        if (newPos >= adapter.items.size()) newPos = adapter.items.size() - 1;
        adapter.setSelectedPosition(newPos);
        int sp = adapter.selectedPosition;
        if (sp != RecyclerView.NO_POSITION) {
            this.recyclerView.smoothScrollToPosition(sp);
        }
    }

    /**
     * Inserts the selected entry in place of the span. The order is fixed: the quota check comes
     * before any change, onApplied runs before the replacement, and the caret is set before
     * dismiss and re-highlighting. An out-of-range selection or a null editor text just closes the
     * popup.
     */
    public final void acceptCompletion() {
        if (!showing) return;
        int pos = adapter.selectedPosition;
        CompletionEntry item = (pos >= 0 && pos < adapter.items.size()) ? (CompletionEntry) adapter.items.get(pos) : null;
        if (item == null) { dismiss(); return; }

        // 免费额度检查：非会员每天只能补全20次
        boolean isMember = MembershipManager.getInstance(context).isMember();

        // A non-member with no quota left gets the list closed and nothing inserted. On the first
        // refusal only, a dialog offering membership appears if the context is an Activity that is
        // not finishing.
        if (!isMember) {
            if (!tryConsumeCompletionQuota()) {
                dismiss();
                if (!quotaWarned) {
                    quotaWarned = true;
                    if (context instanceof Activity && !((Activity) context).isFinishing()) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((Activity) context);
                        builder.setTitle("今日免费补全已用完");
                        builder.setMessage("免费用户每天可用" + FREE_COMPLETION_DAILY_LIMIT + "次代码补全，开通会员后不限次数。");
                        builder.setNegativeButton("取消", null);
                        builder.setPositiveButton("开通会员", new UpgradeListener((Activity) context, 0));
                        builder.show();
                    }
                }
                return;
            }
        }

        Editable text = editor.getText();
        if (text == null) { dismiss(); return; }

        textChanged = true;

        // 判断是否需要在 snippet 末尾追加 ()
        boolean appendParens = false;

        // 计算当前行的前导缩进，供 snippet 生成时对齐
        String prefix = "";
        // Collects only the spaces and tabs at the start of the line holding replaceStart, up to
        // its first other character. For example, "  x = fo" gives two spaces, and replaceStart 0
        // leaves an empty prefix.
        if (replaceStart > 0) {
            int pStart = replaceStart;
            while (pStart > 0 && text.charAt(pStart - 1) != '\n') pStart--;
            StringBuilder ps = new StringBuilder();
            for (int i = pStart; i < replaceStart; i++) {
                char c = text.charAt(i);
                if (c == ' ' || c == '\t') ps.append(c);
                else break;
            }
            prefix = ps.toString();
        }

        String itemText = item.text;
        // 关键字中只有 continue / break / debugger 参与判断
        if (itemText != null && !itemText.isEmpty()
                && (item.kind != TokenKind.KEYWORD || "continue".equals(itemText)
                        || "break".equals(itemText) || "debugger".equals(itemText))) {
            String full = text.toString();
            int cursorPos = replaceEnd;

            // Guards the substring calls below; a span outside the text leaves appendParens false.
            if (replaceStart >= 0 && replaceStart <= cursorPos && cursorPos <= full.length()) {
                // 光标后到行尾为空或只有注释时才继续判断
                int lineEnd = cursorPos;
                while (lineEnd < full.length() && full.charAt(lineEnd) != '\n') {
                    lineEnd++;
                }
                String afterContent = full.substring(cursorPos, lineEnd).trim();
                // The analysis continues only if the rest of the line is empty or starts with //;
                // other trailing text, such as "x)", leaves appendParens false.
                if (afterContent.isEmpty() || !afterContent.startsWith(";") && afterContent.startsWith("//")) {
                    // Holds all text from offset 0 up to replaceStart, not just the current line,
                    // so parentheses and braces opened on earlier lines count too.
                    String line = full.substring(0, replaceStart);

                    // 统计光标前的括号平衡，跳过注释和字符串（含转义、模板字符串）中的括号
                    int parenBalance = 0, bracketBalance = 0;
                    // Each opening brace pushes {kind, parenBalance, bracketBalance} as they stand
                    // at that point, with kind 1 for an object literal and 0 for a block; a
                    // closing brace pops, and an unmatched one is ignored.
                    ArrayDeque<int[]> braceStack = new ArrayDeque<>();
                    char prevNonSpace = '\0'; // 追踪前一个非空白字符，用于判断 { 的类型和最终上下文
                    for (int i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);

                        // 字符串字面量（含模板字符串 `...`）—— 转义字符不结束字符串
                        if (c == '\'' || c == '"' || c == '`') {
                            char q = c;
                            i++; // 跳过开引号
                            // The loop leaves i on the closing quote, or at the end for an
                            // unterminated string, and the for-increment steps past it.
                            while (i < line.length()) {
                                char inner = line.charAt(i);
                                if (inner == '\\') {
                                    i++; // 跳过转义后的字符
                                } else if (inner == q) {
                                    break;
                                }
                                i++;
                            }
                            prevNonSpace = 'q'; // 标记为字符串
                            continue;
                        }

                        // 单行注释
                        if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/') {
                            while (i < line.length() && line.charAt(i) != '\n') i++;
                            continue;
                        }

                        // 块注释
                        if (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '*') {
                            i += 2;
                            while (i + 1 < line.length() && !(line.charAt(i) == '*' && line.charAt(i + 1) == '/')) i++;
                            i = Math.min(i + 2, line.length()) - 1;
                            continue;
                        }

                        // Unmatched closers are ignored, so neither balance goes below zero.
                        if (c == '(') parenBalance++;
                        else if (c == ')') { if (parenBalance > 0) parenBalance--; }
                        else if (c == '[') bracketBalance++;
                        else if (c == ']') { if (bracketBalance > 0) bracketBalance--; }
                        else if (c == '{') {
                            int type = 0; // 0 = 代码块, 1 = 对象字面量
                            if (prevNonSpace == '(' || prevNonSpace == ',' || prevNonSpace == ':'
                                || prevNonSpace == '=' || prevNonSpace == '?' || prevNonSpace == '[') {
                                type = 1; // 紧跟在 ( , : = ? [ 之后 → 对象字面量
                            } else if (Character.isLetterOrDigit(prevNonSpace) || prevNonSpace == '_' || prevNonSpace == '$') {
                                // 检查前面的词是否是 return / yield / in / of
                                int wordEnd = i;
                                // 跳过空格找到单词尾
                                while (wordEnd > 0 && Character.isWhitespace(line.charAt(wordEnd - 1))) wordEnd--;
                                int wordStart = wordEnd;
                                while (wordStart > 0) {
                                    char wc = line.charAt(wordStart - 1);
                                    if (Character.isLetterOrDigit(wc) || wc == '_' || wc == '$') wordStart--;
                                    else break;
                                }
                                String prevWord = line.substring(wordStart, wordEnd);
                                if ("return".equals(prevWord) || "yield".equals(prevWord)
                                    || "in".equals(prevWord) || "of".equals(prevWord)) {
                                    type = 1; // return / yield / in / of 之后 → 对象字面量
                                }
                            }
                            // Saving the balances makes the brace's surroundings the baseline. For
                            // "f(function () {", parenBalance is 1 at the brace, so inside that
                            // block one open parenthesis still counts as statement level.
                            braceStack.push(new int[]{type, parenBalance, bracketBalance});
                        }
                        else if (c == '}') {
                            if (!braceStack.isEmpty()) {
                                braceStack.pop();
                            }
                        }
                        if (!Character.isWhitespace(c)) {
                            prevNonSpace = c;
                        }
                    }
                    // With no open brace the baselines are zero. Inside a block, the counts saved
                    // at its brace are the baselines, so only parentheses and brackets opened
                    // inside the innermost block matter.
                    int localBaseParen = 0;
                    int localBaseBracket = 0;
                    boolean inObjectLiteral = false;
                    if (!braceStack.isEmpty()) {
                        int[] top = braceStack.peek();
                        if (top[0] == 1) {
                            inObjectLiteral = true; // 位于对象字面量内，不追加括号
                        } else {
                            localBaseParen = top[1];
                            localBaseBracket = top[2];
                        }
                    }
                    // A parenthesis or bracket still open above the baseline means an argument or
                    // element position. For example, "foo(ba" has parenBalance 1 > 0, so no () is
                    // added.
                    if (!inObjectLiteral && parenBalance <= localBaseParen && bracketBalance <= localBaseBracket) {

                        // 特判：case 'xxx': 或 default: 之后视为语句开头
                        if (prevNonSpace == ':') {
                            int ci = replaceStart;
                            while (ci > 0 && Character.isWhitespace(text.charAt(ci - 1))) ci--;
                            if (ci > 0 && text.charAt(ci - 1) == ':') {
                                int lineStart = ci - 1;
                                while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') lineStart--;
                                String caseLine = text.subSequence(lineStart, ci).toString().trim();
                                if ("default:".equals(caseLine)
                                        || (caseLine.startsWith("case ") && caseLine.endsWith(":"))) {
                                    appendParens = true;
                                }
                            }
                        }

                        // 前面没有字符，或是字面量结尾、右括号、分号、大括号、标识符 → 语句开头，追加 ()
                        if (!appendParens) {
                            // An operator such as '=', ',', '(' or '.' before the span leaves
                            // appendParens false, so "obj.fo" gets no ().
                            if (prevNonSpace == '\0' ||
                                prevNonSpace == '"' || prevNonSpace == '\'' ||
                                prevNonSpace == ')' || prevNonSpace == ';' ||
                                prevNonSpace == ']' || prevNonSpace == '`' ||
                                prevNonSpace == 'q' || prevNonSpace == '{' ||
                                prevNonSpace == '}' ||
                                Character.isLetterOrDigit(prevNonSpace) ||
                                prevNonSpace == '_' || prevNonSpace == '$') {
                                appendParens = true;
                            }
                        }
                    }
                }
            }
        }

        // 用当前缩进生成插入文本
        String insertText = CodeSnippets.buildInsertText(item, appendParens, prefix);

        // 替换前回调
        Runnable cb = onApplied;
        if (cb != null) cb.run();

        // 执行替换
        text.replace(replaceStart, replaceEnd, insertText);

        // 光标定位：有 snippet 时放在第一个 ( 之后，有参数的函数放在括号内
        int cursor = replaceStart;
        int cursorOffset = 0;
        if (itemText != null) {
            String snippet = CodeSnippets.findSnippet(item, prefix);
            if (snippet != null) {
                int firstPlaceholder = snippet.indexOf('(');
                if (firstPlaceholder >= 0) cursorOffset = firstPlaceholder + 1;
                else cursorOffset = snippet.length();
            } else if (item.callable) {
                String sig = item.signature;
                if (sig != null) {
                    int leftParen = sig.indexOf('(');
                    if (leftParen >= 0) {
                        int rightParen = sig.lastIndexOf(')');
                        if (rightParen > leftParen) {
                            String params = sig.substring(leftParen + 1, rightParen).trim();
                            if (!params.isEmpty()) {
                                // 有参数 → 光标到第一个参数位置 name(|)
                                cursorOffset = itemText.length() + 1;
                            } else {
                                // 无参数 → 光标在插入文本末尾
                                cursorOffset = CodeSnippets.buildInsertText(item, appendParens, prefix).length();
                            }
                        } else {
                            cursorOffset = CodeSnippets.buildInsertText(item, appendParens, prefix).length();
                        }
                    } else {
                        cursorOffset = CodeSnippets.buildInsertText(item, appendParens, prefix).length();
                    }
                } else {
                    cursorOffset = CodeSnippets.buildInsertText(item, appendParens, prefix).length();
                }
            } else {
                cursorOffset = CodeSnippets.buildInsertText(item, appendParens, prefix).length();
            }
        }
        int focusPos = cursor + cursorOffset;
        editor.setSelection(focusPos);
        dismiss();

        // Re-highlights right after the edit; the cast requires highlightCallback's target to be a
        // SyntaxHighlighter.
        MultiCallbackHandler l = highlightCallback;
        if (l != null) ((SyntaxHighlighter) l.target).highlightNow();
    }

    /**
     * Repeated calls do nothing once showing is false.
     */
    public final void dismiss() {
        if (showing && popup != null) {
            popup.dismiss();
            showing = false;
        }
    }

    // ========== 计算弹窗位置 ==========

    public final int[] computePopupPosition() {
        Layout layout = editor.getLayout();
        if (layout == null) return null;

        int selStart = editor.getSelectionStart();
        int line = layout.getLineForOffset(selStart);
        float x = layout.getPrimaryHorizontal(selStart);
        int bottom = layout.getLineBottom(line);
        int top = layout.getLineTop(line);

        // 编辑框在窗口中的位置
        int[] offset = new int[2];
        editor.getLocationInWindow(offset);

        float dp = context.getResources().getDisplayMetrics().density;
        int popupW = (int) (300 * dp);
        int popupH = Math.min(adapter.items.size(), 6) * (int) (48 * dp);

        // 窗口位置(offset) + 文本行坐标(layout) - 滚动偏移(Scroll) + 内边距
        int screenX = (int) (offset[0] + x - editor.getScrollX() + editor.getPaddingLeft());
        int belowY = offset[1] + bottom - editor.getScrollY() + editor.getPaddingTop();
        int aboveY = offset[1] + top - editor.getScrollY() + editor.getPaddingTop() - popupH;

        // 水平边界处理
        int screenW = context.getResources().getDisplayMetrics().widthPixels;
        // Keeps the popup 8 px inside the screen width. At density 2 on a 1080 px screen, popupW
        // is 600, so any screenX above 472 is pulled back to 472.
        if (screenX + popupW > screenW - 8) screenX = screenW - popupW - 8;
        if (screenX < 8) screenX = 8;

        // 垂直边界处理
        Rect windowRect = new Rect();
        editor.getWindowVisibleDisplayFrame(windowRect);
        int screenBottom = windowRect.bottom - 4;
        int screenTop = windowRect.top + 4;

        int finalY = belowY;
        // Placement goes in order: below the line, else flipped above, else pinned 4 px above the
        // frame bottom. The top clamp is applied last, so a list taller than the visible frame
        // aligns to its top.
        if (finalY + popupH > screenBottom) {
            finalY = aboveY; // 下方放不下翻转到上方
        }
        if (finalY + popupH > screenBottom) {
            finalY = screenBottom - popupH; // 贴住可见区域底部
        }
        if (finalY < screenTop) {
            finalY = screenTop; // 不能超过顶部
        }

        return new int[]{screenX, finalY};
    }

    /**
     * 免费用户补全额度：读 + 判断 + 写 在同一同步块内完成。
     *
     * @return true = 额度已扣减可以补全，false = 额度已用完
     */
    private boolean tryConsumeCompletionQuota() {
        // The class-wide lock serializes quota updates across all popup instances in the process.
        // A stored day other than today, or none, resets the count to 0. With 19 used today, the
        // call stores 20 and returns true; the next call sees 20 and returns false without
        // writing. apply() updates the in-memory preferences at once, so the next read sees the
        // new count.
        synchronized (CodeCompletionPopup.class) {
            // 锁内再次确认会员状态
            boolean member = MembershipManager.getInstance(context).isMember();
            if (member) return true;

            SharedPreferences prefs = context.getSharedPreferences(
                    "bratedex_settings", Context.MODE_PRIVATE);
            // The day key is the local date as yyyyMMdd, so the count starts again each local day.
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String lastDay = prefs.getString("completion_quota_day", "");
            int count = today.equals(lastDay) ? prefs.getInt("completion_quota_used", 0) : 0;
            if (count < FREE_COMPLETION_DAILY_LIMIT) {
                prefs.edit()
                    .putString("completion_quota_day", today)
                    .putInt("completion_quota_used", count + 1)
                    .apply();
                return true;
            }
            return false;
        }
    }
}
