/*
 * Tests the schedule feature end to end under Robolectric: ScheduleActivity's add and edit dialog
 * and its list; ScheduleStore's task list, saved file and next-run arithmetic; the AlarmManager
 * alarms it arms; and the ScheduleReceiver path a fired alarm takes into DeviceService. Membership
 * gates most of it. becomeMember writes an account token and an HMAC-signed lifetime membership
 * that MembershipManager accepts, and removing the token makes the user a non-member again. setUp
 * and cleanUp reset every singleton, so no task, alarm or application object carries over between
 * tests. The helpers drive dialogs and pickers by clicking their views and then idling the main
 * looper.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Schedules as the main menu's 定时任务 opens them: list, add/edit, switch, delete, alarms and their trigger. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * The test application that the stores, the preferences and the alarm shadow are all bound to.
     */
    private Application app;
    private ScriptRepository scripts;
    /**
     * signIn is the script that every task() helper task points at. backup is picked only in the
     * add-dialog test.
     */
    private ScriptManager.ScriptInfo signIn;
    private ScriptManager.ScriptInfo backup;

    @Before
    public void setUp() {
        // The resets come before ScriptRepository.getInstance, so the repository is rebuilt on
        // this test's application and starts with only the two scripts added below.
        app = RuntimeEnvironment.getApplication();
        ScheduleStore.instance = null;
        MembershipManager.instance = null;
        AccountManager.instance = null;
        ScriptRepository.instance = null;
        DeviceService.instance = null;
        AppLogger.getInstance().clearEntries();
        scripts = ScriptRepository.getInstance(app);
        signIn = scripts.addScript("签到", "log('签到完成')", "");
        backup = scripts.addScript("备份", "log('备份完成')", "");
    }

    private void becomeMember() throws Exception {
        becomeMember(app);
    }

    /**
     * BrateDexApp's crash-report thread reads getExternalFilesDir 3 s after start; left running it
     * would fix Robolectric's external storage of the next test to this test's folder. The
     * singletons would carry this test's application into the next test class.
     */
    @After
    public void tearDown() throws Exception {
        cleanUp();
    }

    /**
     * Static, so other test classes such as ScreenshotAnalyzerTest can share the same teardown.
     * The crash-report thread is stopped before the singletons are cleared.
     */
    static void cleanUp() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("crash-report")) {
                t.interrupt();
                // The join waits up to 5 s per thread; a thread that ignores the interrupt is left
                // running after that.
                t.join(5000);
            }
        }
        ScheduleStore.instance = null;
        MembershipManager.instance = null;
        AccountManager.instance = null;
        ScriptRepository.instance = null;
        DeviceService.instance = null;
        AppLogger.getInstance().clearEntries();
    }

    /** A lifetime member, signed with the app's own (placeholder) key material, as the server would. */
    static void becomeMember(Application app) throws Exception {

        String phone = "13800000000";
        // MembershipManager reads these two keys to see a signed-in account. The tests later
        // remove account_token to turn the user back into a non-member.
        app.getSharedPreferences("bratedex_settings", 0).edit()
                .putString("account_token", "test-token").putString("account_phone", phone).commit();
        byte[] key = new byte[32];
        // Rebuilds the 32-byte HMAC key by XOR-ing keyCipher with keyPad byte by byte; for i below
        // 32, i % 32 is i itself. The isMember assertion below passes only if this matches the key
        // MembershipManager checks with.
        for (int i = 0; i < 32; i++) key[i] = (byte) (MembershipManager.keyCipher[i] ^ MembershipManager.keyPad[i % 32]);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The signature covers the UTF-8 bytes of the payload and is stored Base64-encoded with no
        // line breaks. The payload and the saveMembership call share the values 0 and 1, and the
        // signature holds only while the two stay in step.
        String payload = MembershipManager.buildPayload(phone, "lifetime", 0L, 1L);
        String sig = Base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        MembershipManager.getInstance(app).saveMembership(2, 0L, sig, 1L);
        assertTrue(MembershipManager.getInstance(app).isMember());
    }

    private static ScheduleActivity open() {
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // Runs whatever the activity posted to the main thread during setup before the test reads
        // any views.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reuses FileManagerActivityTest's row lookup on the schedule list, so pos is a position in
     * the adapter, not in the store.
     */
    private static View row(ScheduleActivity a, int pos) {
        return FileManagerActivityTest.row(a.scheduleList, pos);
    }

    private static String text(View v) {
        return FileManagerActivityTest.text(v);
    }

    /**
     * Assumes the add dialog is the most recently shown dialog once the looper has idled after the
     * FAB click.
     */
    private static Dialog openAddDialog(ScheduleActivity a) {
        a.findViewById(R.id.fab_add_schedule).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The picker lists every script of the store, in the store's order. */
    private void pickScript(Dialog d, String name) {
        // index stays -1 when no script has the name; with duplicate names the last match wins.
        // The position found in getScripts is then clicked in the picker's list.
        int index = -1;
        List<ScriptManager.ScriptInfo> all = ScriptRepository.getInstance(app).getScripts();
        for (int i = 0; i < all.size(); i++) if (all.get(i).name.equals(name)) index = i;
        d.findViewById(R.id.layout_script_picker).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking with a null view still runs the list's item listener for that position, which
        // is how the choice reaches the add dialog's script field.
        list.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * field picks which time field to open: field_time in the once layout, or field_daily_time for
     * the daily and weekly types. Pressing the positive button applies the time the way a user's
     * tap would.
     */
    private static void pickTime(Dialog d, int field, int hour, int minute) {
        d.findViewById(field).performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(hour, minute);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pickDate(Dialog d, Calendar day) {
        d.findViewById(R.id.field_date).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, and DatePickerDialog expects the same, so the month is
        // passed through unchanged.
        dp.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ScheduleManager.ScheduleTask only(String name) {
        // Returns the first task with that name from the live store. The error message gives the
        // task count, so a failed lookup shows how many tasks were saved.
        for (ScheduleManager.ScheduleTask t : ScheduleStore.getInstance(app).tasks) if (t.name.equals(name)) return t;
        throw new AssertionError("no task " + name + " in " + ScheduleStore.getInstance(app).tasks.size());
    }

    /**
     * Matches an alarm to its task through the task_id extra of the alarm's saved PendingIntent.
     * It returns null when no armed alarm carries that id, which the tests use to prove that an
     * alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(ScheduleManager.ScheduleTask t) {
        for (ShadowAlarmManager.ScheduledAlarm al : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            if (t.id.equals(i.getStringExtra("task_id"))) return al;
        }
        return null;
    }

    @Test
    public void memberAddsTaskOfEachTypeForAnyScriptAndEditsOne() throws Exception {
        // Membership comes first, because a non-member's save shows the paywall instead of storing
        // the task.
        becomeMember();
        // from the app's start: the main screen's menu 定时任务
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going through the main menu checks that action_schedule really starts ScheduleActivity;
        // the recorded intent is then used to build that activity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_schedule));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.emptyStateView.getVisibility());



        Dialog d = openAddDialog(a);
        pickScript(d, "备份");
        assertEquals("备份", ((TextView) d.findViewById(R.id.tv_script_value)).getText().toString());
        pickTime(d, R.id.field_daily_time, 7, 30);
        d.findViewById(R.id.btn_save).performClick();
        // With et_name left blank, the name is built from the type, the time and the script name.
        ScheduleManager.ScheduleTask daily = only("每天 07:30 - 备份");
        assertEquals(backup.id, daily.scriptId);
        assertEquals(ScheduleManager.ScheduleTask.TYPE_DAILY, daily.type);
        ShadowAlarmManager.ScheduledAlarm al = alarmOf(daily);
        // The alarm fires at exactly the task's stored next run time and targets ScheduleReceiver
        // with the SCHEDULE_TRIGGER action.
        assertEquals(daily.nextRunTime, al.triggerAtTime);
        Intent fire = shadowOf(al.operation).getSavedIntent();
        assertEquals("com.bratedex.app.SCHEDULE_TRIGGER", fire.getAction());
        assertEquals(ScheduleReceiver.class.getName(), fire.getComponent().getClassName());

        // A date of tomorrow keeps the once task in the future whenever the test runs, while 08:05
        // today could already be past.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        d = openAddDialog(a);
        pickScript(d, "签到");
        ((RadioButton) d.findViewById(R.id.rb_once)).setChecked(true);
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_once).getVisibility());
        pickDate(d, tomorrow);
        pickTime(d, R.id.field_time, 8, 5);
        ((EditText) d.findViewById(R.id.et_name)).setText("早班签到");
        d.findViewById(R.id.btn_save).performClick();
        ScheduleManager.ScheduleTask once = only("早班签到");
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(once.nextRunTime);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), when.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(once.nextRunTime, alarmOf(once).triggerAtTime);

        d = openAddDialog(a);
        pickScript(d, "签到");
        ((RadioButton) d.findViewById(R.id.rb_weekly)).setChecked(true);
        // The weekly type reuses the daily layout's time field and weekday boxes.
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_daily).getVisibility());
        d.findViewById(R.id.btn_save).performClick();
        // Saving a weekly task with no day ticked is refused with a toast, and the same dialog
        // stays open for the next tries.
        assertEquals("请至少选择一天", ShadowToast.getTextOfLatestToast());
        ((CheckBox) d.findViewById(R.id.cb_mon)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.cb_fri)).setChecked(true);
        pickTime(d, R.id.field_daily_time, 21, 0);
        d.findViewById(R.id.btn_save).performClick();
        ScheduleManager.ScheduleTask weekly = only("每周 一/五 21:00 - 签到");
        // Calendar numbers the days from Sunday as 1, so Monday is stored as 2 and Friday as 6.
        assertEquals(Arrays.asList(2, 6), weekly.weekDays);
        when.setTimeInMillis(alarmOf(weekly).triggerAtTime);
        // The first weekly run falls on whichever ticked day comes first from now.
        assertTrue(when.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || when.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY);

        d = openAddDialog(a);
        pickScript(d, "备份");
        ((RadioButton) d.findViewById(R.id.rb_interval)).setChecked(true);
        ((EditText) d.findViewById(R.id.et_interval)).setText("0");
        d.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入有效间隔（正整数）", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_interval)).setText("15");
        d.findViewById(R.id.btn_save).performClick();
        ScheduleManager.ScheduleTask interval = only("每15分钟 - 备份");
        // An interval task's first run is one interval after saving. By the time the test reads
        // it, between 14 and 15 minutes remain.
        long left = alarmOf(interval).triggerAtTime - System.currentTimeMillis();
        assertTrue(left > 14 * 60_000L && left <= 15 * 60_000L);

        // Four saved tasks, all enabled, give four armed alarms: one per task.
        assertEquals(4, a.scheduleAdapter.getItemCount());
        assertEquals(View.GONE, a.emptyStateView.getVisibility());
        assertEquals(4, alarms().getScheduledAlarms().size());

        // edit the daily task from its row: same id, new time, re-armed once
        int pos = a.scheduleAdapter.tasks.indexOf(daily);
        row(a, pos).findViewById(R.id.btn_edit).performClick();
        d = ShadowDialog.getLatestDialog();
        assertEquals("编辑定时任务", ((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("备份", ((TextView) d.findViewById(R.id.tv_script_value)).getText().toString());
        pickTime(d, R.id.field_daily_time, 6, 45);
        ((EditText) d.findViewById(R.id.et_name)).setText("晨间备份");
        d.findViewById(R.id.btn_save).performClick();
        ScheduleManager.ScheduleTask edited = only("晨间备份");
        assertEquals(daily.id, edited.id);
        assertEquals(6, edited.hour);
        assertEquals(4, alarms().getScheduledAlarms().size());
        // The edited task keeps the daily task's id, so alarmOf finds its single alarm, now set to
        // the new next run time.
        assertEquals(edited.nextRunTime, alarmOf(edited).triggerAtTime);

        // the store was written to schedules.json: a fresh store reads the same tasks
        ScheduleStore.instance = null;
        // Clearing the instance makes getInstance load the tasks from storage instead of returning
        // the in-memory list.
        assertEquals(4, ScheduleStore.getInstance(app).tasks.size());
        assertEquals(Arrays.asList(2, 6), new ArrayList<>(only("每周 一/五 21:00 - 签到").weekDays));
    }

    @Test
    public void pastOnceTaskIsRefusedAndNonMemberMeetsThePaywall() throws Exception {
        becomeMember();
        ScheduleActivity a = open();
        Dialog d = openAddDialog(a);
        // Saving before a script is picked is refused first.
        d.findViewById(R.id.btn_save).performClick();
        assertEquals("请选择关联脚本", ShadowToast.getTextOfLatestToast());
        pickScript(d, "签到");
        ((RadioButton) d.findViewById(R.id.rb_once)).setChecked(true);
        // On the once layout with no date picked, 00:00 is refused as past, and nothing is stored.
        pickTime(d, R.id.field_time, 0, 0);
        d.findViewById(R.id.btn_save).performClick();
        assertEquals("执行时间已过，请选择未来的时间", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(0, ScheduleStore.getInstance(app).tasks.size());

        // The token is removed while the dialog is still open. Switching it to daily then gets
        // past the past-time check, so the membership check is the one that refuses the save.
        app.getSharedPreferences("bratedex_settings", 0).edit().remove("account_token").commit();
        assertFalse(MembershipManager.getInstance(app).isMember());
        ((RadioButton) d.findViewById(R.id.rb_daily)).setChecked(true);
        d.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        // The paywall text is searched for anywhere in the latest dialog's view tree.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("「定时任务」是会员功能"));
        assertEquals(0, ScheduleStore.getInstance(app).tasks.size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * Builds a task tied to signIn at 23:59 with a 10-minute interval and puts it straight into
     * the store, without the dialog. An alarm is armed only when the task is enabled, and the list
     * is saved so a fresh store or the activity sees it. The id equals the name, so the names
     * within a test must differ.
     */
    private ScheduleManager.ScheduleTask task(String name, int type, boolean enabled) {
        ScheduleManager.ScheduleTask t = new ScheduleManager.ScheduleTask();
        t.id = name;
        t.name = name;
        t.scriptId = signIn.id;
        t.scriptName = signIn.name;
        t.type = type;
        t.enabled = enabled;
        t.hour = 23;
        t.minute = 59;
        t.intervalMinutes = 10;
        ScheduleStore store = ScheduleStore.getInstance(app);
        store.tasks.add(t);
        if (enabled) store.scheduleAlarm(t);
        store.saveTasks();
        return t;
    }

    @Test
    public void listPutsEnabledFirstByNextRunAndShowsTheExpiredBanner() throws Exception {
        // The disabled task is added first and the interval task last, so the asserted order comes
        // from the activity's sorting, not from insertion order.
        task("停用", ScheduleManager.ScheduleTask.TYPE_DAILY, false);
        task("每晚", ScheduleManager.ScheduleTask.TYPE_DAILY, true);
        task("十分钟", ScheduleManager.ScheduleTask.TYPE_INTERVAL, true);
        ScheduleActivity a = open();
        List<String> order = new ArrayList<>();
        for (ScheduleManager.ScheduleTask t : a.scheduleAdapter.tasks) order.add(t.name);
        assertEquals(Arrays.asList("十分钟", "每晚", "停用"), order);

        // not a member: enabled tasks are paused, the banner links to the membership screen
        assertEquals(View.VISIBLE, a.bannerView.getVisibility());
        assertEquals("会员已到期，2 个任务已暂停 · 续费后恢复", a.bannerText.getText().toString());
        assertTrue(text(row(a, 0)).contains("会员已到期 · 已暂停"));
        // The banner's button opens MembershipActivity.
        a.findViewById(R.id.btn_banner_action).performClick();
        assertEquals("com.bratedex.app.MembershipActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the list refreshes itself every 30 s
        becomeMember();
        // idleFor moves Robolectric's clock 30 s forward and runs what falls due, with no real
        // waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals(View.GONE, a.bannerView.getVisibility());
        // A row's text is the name, the schedule and a next-run line, joined by newlines. For a
        // member the next-run line replaces the paused note.
        assertTrue(text(row(a, 1)).startsWith("每晚\n每天 23:59\n下次 "));
    }

    @Test
    public void switchDisablesFreelyEnablesOnlyForMembersAndLongPressDeletes() throws Exception {
        becomeMember();
        ScheduleManager.ScheduleTask t = task("十分钟", ScheduleManager.ScheduleTask.TYPE_INTERVAL, true);
        ScheduleActivity a = open();
        CompoundButton sw = row(a, 0).findViewById(R.id.switch_enabled);
        assertTrue(sw.isChecked());

        // Membership ends while the row still shows the task as on.
        app.getSharedPreferences("bratedex_settings", 0).edit().remove("account_token").commit();
        // A non-member may turn a task off; doing so saves it as disabled and cancels its alarm.
        sw.performClick();
        assertFalse(only("十分钟").enabled);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The switch is looked up again after the change before the next click.
        sw = row(a, 0).findViewById(R.id.switch_enabled);
        // Turning the task back on as a non-member shows the paywall and leaves both the task and
        // the switch off.
        sw.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(only("十分钟").enabled);
        assertFalse(sw.isChecked());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("「定时任务」是会员功能"));

        becomeMember();
        // As a member, the same click turns the task on and arms exactly one alarm.
        sw.performClick();
        assertTrue(only("十分钟").enabled);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // performLongClick returns true only when a long-click listener handled it; here that
        // listener opens the delete confirmation.
        assertTrue(row(a, 0).performLongClick());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView()).contains("确定删除「十分钟」？"));
        // Confirming removes the task and its alarm, and the empty state shows again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ScheduleStore.getInstance(app).tasks.isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(View.VISIBLE, a.emptyStateView.getVisibility());
    }

    @Test
    public void firedAlarmRunsTheScriptForAMemberAndRearmsRepeatingTasks() throws Exception {
        becomeMember();
        // Created disabled so that task() arms nothing, then enabled with a run one hour ahead and
        // armed by hand. A once task is armed only for a future time.
        ScheduleManager.ScheduleTask once = task("一次", ScheduleManager.ScheduleTask.TYPE_ONCE, false);
        once.enabled = true;
        once.nextRunTime = System.currentTimeMillis() + 3_600_000L;
        ScheduleStore.getInstance(app).scheduleAlarm(once);
        ScheduleManager.ScheduleTask every = task("十分钟", ScheduleManager.ScheduleTask.TYPE_INTERVAL, true);
        // Kept to check that the next run moves on by exactly one interval from the run that
        // fired, not from now.
        long firstRun = every.nextRunTime;

        // the script service is not running: the receiver starts it and runs the script 1 s later
        alarms().fireAlarm(alarmOf(every));
        ShadowLooper.idleMainLooper();
        // DeviceService.instance was cleared in setUp. Robolectric only records the startService
        // call, so the test creates the service from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DeviceService.class, started).create();
        assertFalse(logText().contains("[定时] 十分钟"));
        // Moves the clock past the 1 s delay so the posted run happens.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(logText(), logText().contains("[定时] 十分钟"));
        // Only signIn, the task's script, has its run count raised, and only by one.
        for (ScriptManager.ScriptInfo s : scripts.getScripts()) assertEquals(s == signIn ? 1 : 0, s.runCount);
        assertEquals(firstRun + 10 * 60_000L, every.nextRunTime);
        assertEquals(every.nextRunTime, alarmOf(every).triggerAtTime);

        alarms().fireAlarm(alarmOf(once));
        ShadowLooper.idleMainLooper();
        // A fired once task is marked completed, turned off, and not armed again.
        assertTrue(once.completed);
        assertFalse(once.enabled);
        assertEquals(null, alarmOf(once));
    }

    @Test
    public void firedAlarmForANonMemberLogsTheDailyNoticeAndOnlyAdvancesRepeatingTasks() throws Exception {
        // No becomeMember: the store arms these alarms without a membership, just as alarms left
        // over from a lapsed membership would still be armed.
        ScheduleManager.ScheduleTask every = task("十分钟", ScheduleManager.ScheduleTask.TYPE_INTERVAL, true);
        ScheduleManager.ScheduleTask once = task("一次", ScheduleManager.ScheduleTask.TYPE_ONCE, false);
        once.enabled = true;
        once.nextRunTime = System.currentTimeMillis() + 3_600_000L;
        ScheduleStore.getInstance(app).scheduleAlarm(once);
        long firstRun = every.nextRunTime;

        // alarms armed while the membership was valid still fire after it lapsed
        alarms().fireAlarm(alarmOf(every));
        ShadowLooper.idleMainLooper();
        assertTrue(logText().contains("会员已到期，定时任务已暂停（续费后自动恢复）"));
        // The repeating task still moves on by one interval and is armed again, but its script
        // does not run.
        assertEquals(firstRun + 10 * 60_000L, every.nextRunTime);
        assertFalse(logText().contains("[定时]"));
        // The notice's day is kept in preferences as an eight-character string.
        String day = app.getSharedPreferences("bratedex_settings", 0).getString("schedule_paused_notice_day", "");
        assertEquals(8, day.length());

        assertEquals(every.nextRunTime, alarmOf(every).triggerAtTime);
        // The log size is taken before the once alarm fires. That firing adds no entry, because
        // the daily notice is already logged, and it leaves the once task enabled and not
        // completed.
        int before = AppLogger.getInstance().getEntries().size();
        alarms().fireAlarm(alarmOf(once));
        ShadowLooper.idleMainLooper();

        assertEquals(before, AppLogger.getInstance().getEntries().size());
        assertTrue(once.enabled);
        assertFalse(once.completed);
    }

    private static String logText() {
        StringBuilder sb = new StringBuilder();
        for (LogEntry e : AppLogger.getInstance().getEntries()) sb.append(e.message).append('\n');
        return sb.toString();
    }

    @Test
    public void nextRunForEachTypeWrapsWeeksAndSkipsPastOnceTasks() throws Exception {
        Calendar now = Calendar.getInstance();
        ScheduleManager.ScheduleTask t = new ScheduleManager.ScheduleTask();
        t.type = ScheduleManager.ScheduleTask.TYPE_DAILY;
        // A daily task set to the current hour and minute.
        t.hour = now.get(Calendar.HOUR_OF_DAY);
        t.minute = now.get(Calendar.MINUTE);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(ScheduleStore.computeNextRunTime(t));
        // the current minute has begun, so it counts as past: tomorrow
        assertEquals(1, dayDiff(now, next));
        assertEquals(t.minute, next.get(Calendar.MINUTE));

        // weekly on today's weekday only, time already past: exactly a week later
        t.type = ScheduleManager.ScheduleTask.TYPE_WEEKLY;
        t.weekDays = new ArrayList<>(Arrays.asList(now.get(Calendar.DAY_OF_WEEK)));
        next.setTimeInMillis(ScheduleStore.computeNextRunTime(t));
        assertEquals(7, dayDiff(now, next));
        // yesterday's weekday wraps to six days ahead
        int yesterday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        t.weekDays = new ArrayList<>(Arrays.asList(yesterday));
        next.setTimeInMillis(ScheduleStore.computeNextRunTime(t));
        assertEquals(6, dayDiff(now, next));

        t.type = ScheduleManager.ScheduleTask.TYPE_INTERVAL;
        t.intervalMinutes = 90;
        // With nextRunTime 0 there is no previous run, so the interval counts from now: 90 minutes
        // leaves between 89 and 90 minutes.
        t.nextRunTime = 0;
        long left = ScheduleStore.computeNextRunTime(t) - System.currentTimeMillis();
        assertTrue(left > 89 * 60_000L && left <= 90 * 60_000L);

        t.type = ScheduleManager.ScheduleTask.TYPE_ONCE;
        t.id = "past";
        t.nextRunTime = System.currentTimeMillis() - 1000;
        // A once task whose time has passed is not armed at all.
        ScheduleStore.getInstance(app).scheduleAlarm(t);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** An AlarmManager that refuses exact alarms, as Android 12+ does without SCHEDULE_EXACT_ALARM. */
    @Implements(AlarmManager.class)
    public static class ShadowNoExactAlarmManager extends ShadowAlarmManager {
        /**
         * Throws on every exact-alarm request, so the store has to catch the SecurityException to
         * arm any alarm.
         */
        @Implementation
        protected void setExactAndAllowWhileIdle(int type, long triggerAtMillis, PendingIntent operation) {
            throw new SecurityException("SCHEDULE_EXACT_ALARM not granted");
        }
    }

    @Test
    @Config(shadows = ShadowNoExactAlarmManager.class)
    public void withoutExactAlarmsTheStoreFallsBackToAnInexactAlarm() throws Exception {
        ScheduleManager.ScheduleTask t = task("十分钟", ScheduleManager.ScheduleTask.TYPE_INTERVAL, true);
        // The only recorded alarm is the inexact one. It is not allow-while-idle, it keeps the
        // task's own next run time, and the store logs the fallback.
        ShadowAlarmManager.ScheduledAlarm al = alarms().getScheduledAlarms().get(0);
        assertFalse(al.isAllowWhileIdle());
        assertNotEquals(0L, t.nextRunTime);
        assertEquals(t.nextRunTime, al.triggerAtTime);
        assertTrue(logText().contains("定时任务已调度(非精确): 十分钟"));
    }

    /** A new process: the singletons are gone and the application starts again. */
    private void restartProcess() {
        ScheduleStore.instance = null;
        MembershipManager.instance = null;
        AccountManager.instance = null;
        ScriptRepository.instance = null;
        // Calling onCreate again runs the application's start-up path. Idling lets the work it
        // posts finish before the alarms are checked.
        app.onCreate();
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(application = BrateDexApp.class)
    public void appStartRearmsEnabledTasksOnlyForMembers() throws Exception {
        // Enabled in memory but never armed, then saved, so only the start-up path can arm it. The
        // disabled daily task must stay unarmed.
        ScheduleManager.ScheduleTask every = task("十分钟", ScheduleManager.ScheduleTask.TYPE_INTERVAL, false);
        every.enabled = true;
        task("停用", ScheduleManager.ScheduleTask.TYPE_DAILY, false);
        ScheduleStore.getInstance(app).saveTasks();
        restartProcess();
        // A non-member at start-up gets no alarm at all.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        becomeMember();
        restartProcess();
        // A member at start-up gets exactly one alarm, for the one enabled task, set at its stored
        // next run time.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduleManager.ScheduleTask rearmed = only("十分钟");
        assertEquals(rearmed.nextRunTime, alarmOf(rearmed).triggerAtTime);
    }


    /**
     * Counts whole days from a to b by stepping a copy of a forward one day at a time until its
     * year and day of year match b's. The time of day is ignored, so 23:00 today to 01:00 tomorrow
     * counts as 1. b must not be earlier than a, or the loop never ends.
     */
    private static int dayDiff(Calendar a, Calendar b) {
        Calendar x = (Calendar) a.clone();
        int days = 0;
        while (x.get(Calendar.YEAR) != b.get(Calendar.YEAR) || x.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR)) {
            x.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }
}
