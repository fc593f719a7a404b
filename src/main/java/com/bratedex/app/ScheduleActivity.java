/*
 * Lists, adds and edits the scheduled tasks kept in ScheduleStore. onCreate builds the toolbar,
 * list and banner once. onResume reloads the sorted tasks into the adapter, refreshes the empty
 * state and the membership banner, and posts refreshRunnable; onPause removes it, so that runnable
 * is only queued while the screen is in the foreground. showScheduleDialog builds a form whose
 * chosen script, date, hour and minute live in a Calendar and in single-element arrays shared with
 * helper listener objects, then hands all of them to ScheduleSaveListener, which validates the
 * input and updates the store.
 */
package com.bratedex.app;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;

import java.util.List;
import java.util.Locale;

/**
 * 定时任务管理页 — 列表、添加、编辑
 */
public class ScheduleActivity extends AppCompatActivity implements ScheduleListHost {

    /** Read by the dialog listeners; carries no meaning. */
    public static final int REQUEST_NONE = 0;

    /**
     * A singleton: the list shows its getSortedTasks() result, while updateExpiredBanner reads its
     * tasks field directly.
     */
    public ScheduleStore scheduleStore;
    public ScriptRepository scriptManager;

    /**
     * Its tasks field is replaced wholesale in onResume, so changes made elsewhere appear when the
     * screen comes back.
     */
    public ScheduleAdapter scheduleAdapter;
    public RecyclerView scheduleList;
    public LinearLayout emptyStateView;

    /**
     * Bound to the main looper, so refreshRunnable always runs on the UI thread.
     */
    public Handler handler;
    /**
     * Created once in onCreate and reused: onResume posts it at once, and onPause removes any
     * pending post of it.
     */
    public Runnable refreshRunnable;

    // 会员过期 banner
    public View bannerView;
    public TextView bannerText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag turns the status-bar icons dark so they stay visible on white;
        // it is OR-ed into the existing flags rather than replacing them.
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(
            getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_schedule);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("定时任务");
        toolbar.setTitleTextAppearance(this, R.style.AppToolbar_Title);
        toolbar.setTitleTextColor(0xFF09090B);
        android.graphics.drawable.Drawable navIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        // mutate() gives this toolbar its own drawable state, so the tint does not change other
        // users of ic_arrow_back; a null drawable leaves the default icon.
        if (navIcon != null) { navIcon = navIcon.mutate(); navIcon.setTint(0xFF09090B); toolbar.setNavigationIcon(navIcon); }
        toolbar.setNavigationOnClickListener(new ScheduleClickListener(this, 0));

        scheduleStore = ScheduleStore.getInstance(this);
        scriptManager = ScriptRepository.getInstance(this);
        handler = new Handler(Looper.getMainLooper());

        // 列表
        scheduleList = findViewById(R.id.recycler_schedules);
        emptyStateView = findViewById(R.id.empty_state);

        scheduleList.setLayoutManager(new LinearLayoutManager(this));
        // This is only a starting list: onResume, which always follows onCreate, replaces it
        // again.
        scheduleAdapter = new ScheduleAdapter(scheduleStore.getSortedTasks(), this);
        scheduleList.setAdapter(scheduleAdapter);

        // FAB 添加
        FloatingActionButton fab = findViewById(R.id.fab_add_schedule);
        fab.setOnClickListener(new ScheduleClickListener(this, 1));

        // 会员过期 banner
        bannerView = findViewById(R.id.banner_member_expired);
        bannerText = findViewById(R.id.tv_banner_text);
        findViewById(R.id.btn_banner_action).setOnClickListener(new ScheduleClickListener(this, 2));

        // 刷新定时器
        refreshRunnable = new BackgroundTaskRunnable(8, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from the store rather than edited in place, and the whole data set
        // is notified because individual changes are not tracked.
        scheduleAdapter.tasks = scheduleStore.getSortedTasks();
        scheduleAdapter.notifyDataSetChanged();
        // This must follow the reload, because it reads the adapter's item count; run earlier, it
        // would reflect the previous list.
        updateEmptyState();
        // Recomputed on every resume because membership can change while the screen is not shown.
        updateExpiredBanner();
        // 定时刷新
        handler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this removal, a pending post of the runnable would stay on the main handler
        // after the user leaves.
        handler.removeCallbacks(refreshRunnable);
    }

    // ===== 添加/编辑定时任务对话框 =====

    public void showScheduleDialog(ScheduleManager.ScheduleTask existingTask) {
        // A null task means creating a new one; both cases share this form and the same save
        // listener.
        boolean isEdit = existingTask != null;
        View view = getLayoutInflater().inflate(R.layout.dialog_schedule, null, false);
        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText(isEdit ? "编辑定时任务" : "新建定时任务");
        EditText etName = view.findViewById(R.id.et_name);
        View layoutScriptPicker = view.findViewById(R.id.layout_script_picker);
        TextView tvScriptValue = view.findViewById(R.id.tv_script_value);
        RadioGroup rgType = view.findViewById(R.id.rg_type);
        RadioButton rbOnce     = view.findViewById(R.id.rb_once);
        RadioButton rbDaily    = view.findViewById(R.id.rb_daily);
        RadioButton rbWeekly   = view.findViewById(R.id.rb_weekly);
        RadioButton rbInterval = view.findViewById(R.id.rb_interval);
        LinearLayout layoutOnce     = view.findViewById(R.id.layout_once);
        LinearLayout layoutDaily    = view.findViewById(R.id.layout_daily);
        LinearLayout layoutWeekly   = view.findViewById(R.id.layout_weekly);
        LinearLayout layoutInterval = view.findViewById(R.id.layout_interval);

        TextView tvDate              = view.findViewById(R.id.tv_date);
        TextView tvOnceTime          = view.findViewById(R.id.tv_time);
        TextView tvDailyTime         = view.findViewById(R.id.tv_daily_time);
        EditText etIntervalMinutes   = view.findViewById(R.id.et_interval);
        View     fieldDate           = view.findViewById(R.id.field_date);
        View     fieldTime           = view.findViewById(R.id.field_time);
        View     fieldDailyTime      = view.findViewById(R.id.field_daily_time);
        // 星期 CheckBox（数组顺序对应 Calendar.SUNDAY=1 .. SATURDAY=7）
        CheckBox[] cbWeeks = {
            view.findViewById(R.id.cb_sun), view.findViewById(R.id.cb_mon),
            view.findViewById(R.id.cb_tue), view.findViewById(R.id.cb_wed),
            view.findViewById(R.id.cb_thu), view.findViewById(R.id.cb_fri),
            view.findViewById(R.id.cb_sat)
        };
        // weekValues[i] is the Calendar day for cbWeeks[i]: index 0 is Sunday (1), index 1 is
        // Monday (2), up to index 6, Saturday (7), so a task's weekDays are matched by value
        // rather than by box position.
        int[] weekValues = {1, 2, 3, 4, 5, 6, 7};

        // 脚本选择
        ArrayList<ScriptManager.ScriptInfo> scripts = scriptManager.getScripts();
        // Single-element arrays let the listeners below change these values.
        final int[] selectedScriptIndex = {-1};
        // The picker lists every script; the chosen position goes into selectedScriptIndex.
        layoutScriptPicker.setOnClickListener(new DialogConfirmClickListener(this, scripts, selectedScriptIndex, tvScriptValue, 5));

        // 类型切换
        Calendar calendar = Calendar.getInstance();
        // 存储选中的时间
        int[] selectedHour = {9};
        // A new task defaults to 9:00; in edit mode the task's hour and minute overwrite these
        // before the label is first drawn.
        int[] selectedMinute = {0};
        // Both time pickers below share this updater and the same hour and minute arrays, so the
        // once and daily types edit one stored time.
        SharedTaskRunnable updateTimeLabel = new SharedTaskRunnable(selectedHour, selectedMinute, tvOnceTime, tvDailyTime, 2);
        // The date picker starts at today (DateSetListener writes the calendar and the label).
        fieldDate.setOnClickListener(new SharedClickListener(this, calendar, tvDate, 4));
        // 时间选择器（单次 & 每日共用）
        fieldTime.setOnClickListener(new TimePickerClickListener(this, selectedHour, selectedMinute, updateTimeLabel, 0));
        fieldDailyTime.setOnClickListener(new TimePickerClickListener(this, selectedHour, selectedMinute, updateTimeLabel, 1));

        // Only the layout for the checked type is shown (weekly also shows the time field). If no
        // button is checked, all four stay hidden.
        rgType.setOnCheckedChangeListener(new ScheduleTypeListener(layoutOnce, layoutDaily, layoutWeekly, layoutInterval));


        // 编辑模式：预填已有数据
        if (isEdit) {
            ScheduleManager.ScheduleTask edit = existingTask;
            etName.setText(edit.name);
            // 选中脚本
            for (int i = 0; i < scripts.size(); i++) {
                // Scripts are matched by id; if the task's script no longer exists, the index
                // stays -1 and the picker label is left unchanged.
                if (scripts.get(i).id.equals(edit.scriptId)) {
                    selectedScriptIndex[0] = i;
                    tvScriptValue.setText(scripts.get(i).name);
                    tvScriptValue.setTextColor(0xFF09090B);
                    break;
                }
            }
            // 预填类型相关字段
            selectedHour[0] = edit.hour;
            selectedMinute[0] = edit.minute;
            // The type listener was installed before this point, so checking a radio button here
            // also shows its layout; a type outside the four cases checks nothing.
            switch (edit.type) {
                case ScheduleManager.ScheduleTask.TYPE_ONCE:
                    rbOnce.setChecked(true);
                    Calendar cal = Calendar.getInstance();
                    // Only the date of nextRunTime is copied into calendar, which keeps the
                    // current time of day; hour and minute are carried separately in selectedHour
                    // and selectedMinute.
                    cal.setTimeInMillis(edit.nextRunTime);
                    calendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    // Calendar.MONTH is zero-based, hence the +1: MONTH 2 is printed as 03.
                    tvDate.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d",
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
                    break;
                case ScheduleManager.ScheduleTask.TYPE_DAILY:
                    rbDaily.setChecked(true);
                    break;
                case ScheduleManager.ScheduleTask.TYPE_WEEKLY:
                    rbWeekly.setChecked(true);
                    // A null weekDays leaves all seven boxes unchecked.
                    if (edit.weekDays != null) {
                        for (int i = 0; i < 7; i++) {
                            cbWeeks[i].setChecked(edit.weekDays.contains(weekValues[i]));
                        }
                    }
                    break;
                case ScheduleManager.ScheduleTask.TYPE_INTERVAL:
                    rbInterval.setChecked(true);
                    etIntervalMinutes.setText(String.valueOf(edit.intervalMinutes));
                    break;
            }
        } else {
            // 新建默认：当前日期
            tvDate.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        }
        // 刷新时间显示（无论新建还是编辑）
        updateTimeLabel.run();

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own background show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            int maxW = (int)(420 * getResources().getDisplayMetrics().density);
            int screenW = (int)(getResources().getDisplayMetrics().widthPixels * 0.92f);
            // The width is the smaller of 92% of the screen and 420dp: on a 1080px-wide screen at
            // density 3, 420dp is 1260px and 92% is 993px, so the dialog is 993px wide.
            dialog.getWindow().setLayout(Math.min(screenW, maxW), WindowManager.LayoutParams.WRAP_CONTENT);
            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the text fields stay
            // reachable.
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Close and cancel only dismiss; nothing typed is kept, because each call inflates a fresh
        // view.
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        // Saving checks membership, the inputs and a once-time in the past, then adds or updates.
        view.findViewById(R.id.btn_save).setOnClickListener(new ScheduleSaveListener(this, etName, selectedScriptIndex, scripts,
                isEdit, existingTask, rgType, calendar, selectedHour, selectedMinute, cbWeeks, weekValues, etIntervalMinutes, dialog));
    }

    // ===== 工具方法 =====

    public void updateEmptyState() {
        boolean isEmpty = scheduleAdapter.getItemCount() == 0;
        // Exactly one of the empty view and the list is visible at a time.
        emptyStateView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        scheduleList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public void updateExpiredBanner() {
        // findViewById gives null when the layout lacks the banner, and this guard keeps the
        // method from failing in that case.
        if (bannerView == null) return;
        // 统计启用中的任务数量（会员过期时这些任务处于暂停状态）
        int pausedCount = 0;
        // Counts enabled tasks in the store's task list; while membership has lapsed, these are
        // the tasks ScheduleReceiver does not run.
        for (ScheduleManager.ScheduleTask t : scheduleStore.tasks) {
            if (t.enabled) pausedCount++;
        }
        boolean isMember = MembershipManager.getInstance(this).isMember();
        // Example: 3 enabled tasks and no membership show "会员已到期，3 个任务已暂停 · 续费后恢复"; a member, or a
        // non-member with no enabled tasks, sees no banner.
        boolean showBanner = !isMember && pausedCount > 0;
        bannerView.setVisibility(showBanner ? View.VISIBLE : View.GONE);
        if (showBanner) {
            bannerText.setText("会员已到期，" + pausedCount + " 个任务已暂停 · 续费后恢复");
        }
    }
}
