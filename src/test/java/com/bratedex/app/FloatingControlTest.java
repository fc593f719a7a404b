/*
 * Exercises the floating control service under Robolectric. It covers a draggable icon that
 * expands into a panel listing running scripts with per-row and stop-all buttons, a log tail that
 * copies and clears, a folder-browsing script picker, and a screenshot action. Each test starts
 * DeviceService, which scripts run through, and then creates the floating service, whose overlay
 * is attached on create and detached on destroy. Scripts run on engine threads, so await() polls a
 * condition while draining the main looper. tearDown stops every engine and clears the screen-file
 * property that the screenshot test sets.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import com.bratedex.stubs.ScreenStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Issue 7 jobs 2-5: the floating window, its running list, picker, log tail and screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreenStandIn.ProjectionManager.class, ScreenStandIn.Projection.class,
        ScreenStandIn.Display.class, ScreenStandIn.Reader.class})
public class FloatingControlTest {
    Application app = RuntimeEnvironment.getApplication();
    // Created but never started; the first test calls destroy() on it to check that the overlay
    // window is removed.
    ServiceController<FloatingControlService> controller;
    FloatingControlService service;

    @Before
    public void setUp() {
        // Singletons are cleared so scripts, captures and log lines from an earlier test do not
        // carry over, and the projection intent is cleared so screenshots start without a grant.
        ScriptRepository.instance = null;
        ScreenCapturer.instance = null;
        AppLogger.instance = null;
        DeviceService.projectionIntent = null;
        // DeviceService is created and started first so DeviceService.instance is set for run()
        // and for the picker.
        Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        controller = Robolectric.buildService(FloatingControlService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Stops any looping script still alive so its engine thread cannot reach the next test.
        System.clearProperty("bratedex.screen");
        ScriptEngine.stopAll();
    }

    // Polls for up to 20 seconds with 20 ms sleeps, idling the main looper each pass so results
    // that engine threads post to the main thread are delivered; a final idle flushes what the
    // last pass posted.
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search for the first TextView whose text starts with the prefix, or null if
    // there is none; labels are matched by their leading text only.
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = find(((ViewGroup) v).getChildAt(i), prefix);
                if (r != null) return r;
            }
        }
        return null;
    }

    // Sends one event whose down and event times are equal; x and y are in the view's own
    // coordinates, so only the difference between events matters for a drag.
    void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // Adds the script to the root folder and runs it through DeviceService; the returned id is the
    // key ScriptEngine tracks it by.
    String run(String name, String code) {
        ScriptManager.ScriptInfo info = ScriptRepository.getInstance(app).addScript(name, code, "");
        DeviceService.instance.runScript(info.id, info.name, code, null);
        return info.id;
    }

    @Test
    public void iconDragsAndTapsOpenThePanelWithRunningScripts() {
        // The service runs in the foreground under notification id 2 and has attached its root
        // overlay during create.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(service.rootLayout.isAttachedToWindow());
        int x0 = service.params.x, y0 = service.params.y;
        // A drag from (10,10) to (210,310) moves the window by the same (200,300) delta and stores
        // the new y in floating_prefs; a drag is not a tap, so the panel stays closed.
        touch(service.iconLayout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.iconLayout, MotionEvent.ACTION_MOVE, 210, 310);
        touch(service.iconLayout, MotionEvent.ACTION_UP, 210, 310);
        assertEquals(x0 + 200, service.params.x);
        assertEquals(y0 + 300, app.getSharedPreferences("floating_prefs", 0).getInt("y", 0));
        assertFalse(service.panelExpanded);

        // A down and up with no movement is a tap and expands the panel; with nothing running, the
        // list holds one placeholder text row and stop-all is hidden.
        touch(service.iconLayout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.iconLayout, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(service.panelExpanded);
        assertEquals(View.VISIBLE, service.panelLayout.getVisibility());
        assertEquals("无运行中脚本", ((TextView) service.runningList.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, service.stopAllButton.getVisibility());

        String id = run("循环", "while (true) { sleep(50); }");
        await(() -> ScriptEngine.isRunning(id));
        // Idling a second lets the panel refresh and show the row; row child 1 is the name with
        // elapsed seconds and child 2 is that row's stop button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LinearLayout row = (LinearLayout) service.runningList.getChildAt(0);
        assertTrue(((TextView) row.getChildAt(1)).getText().toString().matches("循环 \\(\\d+s\\)"));
        assertEquals(View.VISIBLE, service.stopAllButton.getVisibility());
        row.getChildAt(2).performClick();
        await(() -> !ScriptEngine.isRunning(id));

        // A second loop checks stop-all; once every engine has ended, another second of idling
        // lets the refresh hide the button again.
        String id2 = run("循环二", "while (true) { sleep(50); }");
        await(() -> ScriptEngine.isRunning(id2));
        service.stopAllButton.performClick();
        await(() -> ScriptEngine.getRunningScripts().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, service.stopAllButton.getVisibility());

        // The log tail shows the newest lines, copies on long press and clears.
        for (int i = 0; i < 30; i++) AppLogger.getInstance().logInfo("tail " + i);
        // refreshLog is called directly rather than waited for; tail 29 present and tail 9 absent
        // show that older lines are trimmed from the view.
        service.refreshLog();
        String tail = service.logView.getText().toString();
        assertTrue(tail.contains("tail 29") && !tail.contains("tail 9\n"));
        // Long press copies exactly the text on screen, and the clear button then resets the view
        // to its placeholder.
        service.logView.performLongClick();
        assertEquals(tail, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        find(service.panelLayout, "清空").performClick();
        assertEquals("等待执行...", service.logView.getText().toString());

        // The close button collapses the panel, and destroying the service detaches the overlay.
        find(service.panelLayout, "✕").performClick();
        assertFalse(service.panelExpanded);
        controller.destroy();
        assertFalse(service.rootLayout.isAttachedToWindow());
    }

    @Test
    public void pickerRunsAScriptFromAFolder() {
        ScriptRepository repo = ScriptRepository.getInstance(app);
        repo.addFolder("工具", "");
        repo.addScript("选中的", "sleep(30000);", "工具");
        // The panel is marked expanded by hand so its collapse after a run can be checked; clicks
        // go to the parent of each action label, which holds the listener.
        service.panelExpanded = true;
        ((View) find(service.actionRow, "运行脚本").getParent()).performClick();
        assertNotNull(service.overlayView);
        // Folders are labelled with a folder icon and scripts with a two-space indent; entering a
        // folder sets currentPath and adds a back arrow to the path bar.
        find(service.folderList, "📁 工具").performClick();
        assertEquals("工具", service.currentPath);
        assertNotNull(find(service.pathBar, "◀"));
        find(service.folderList, "  选中的").performClick();
        // Running from the picker toasts the script name, closes the overlay and collapses the
        // panel.
        assertEquals("已运行: 选中的", ShadowToast.getTextOfLatestToast());
        assertNull(service.overlayView);
        assertFalse(service.panelExpanded);
        await(() -> ScriptEngine.getRunningScripts().values().stream().anyMatch(r -> r.name.equals("选中的")));

        // Back from a folder, and the retry when the script service is not up.
        ((View) find(service.actionRow, "运行脚本").getParent()).performClick();
        find(service.folderList, "📁 工具").performClick();
        find(service.pathBar, "◀").performClick();
        assertEquals("", service.currentPath);
        // Stopping all scripts and clearing DeviceService.instance leads the picker into its path
        // for a script service that is not up.
        ScriptEngine.stopAll();
        await(() -> ScriptEngine.getRunningScripts().isEmpty());
        DeviceService.instance = null;
        find(service.folderList, "📁 工具").performClick();
        find(service.folderList, "  选中的").performClick();
        // The picker asks for DeviceService to start, but Robolectric only records the request, so
        // after 600 ms the instance is still null and the retry toast shows.
        assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("脚本服务未启动，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotSavesTheScreenAndRefusesABlankOne() throws Exception {
        // A 200x120 white picture gets a red rectangle from (20,20) to (80,60) and is saved as
        // PNG; pixel (50,40) lies inside the rectangle, so the saved shot must be red there.
        Bitmap picture = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(20, 20, 80, 60, red);
        File png = File.createTempFile("screen", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The screen file path and a granted projection together are what let this capture
        // succeed.
        System.setProperty("bratedex.screen", png.getPath());
        DeviceService.grantProjection(new Intent(), Activity.RESULT_OK);
        File images = new File(app.getExternalFilesDir(null), "images");
        ((View) find(service.actionRow, "截图").getParent()).performClick();
        // Waits for one file in images, the window shown again after capture, and the saved toast.
        await(() -> images.isDirectory() && images.list().length == 1 && service.rootLayout.getVisibility() == View.VISIBLE
                && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("截图已保存: sc_"));
        File shot = images.listFiles()[0];
        // Saved names are sc_, four digits, an underscore, six digits and .png.
        assertTrue(shot.getName().matches("sc_\\d{4}_\\d{6}\\.png"));
        assertEquals(Color.RED, BitmapFactory.decodeFile(shot.getPath()).getPixel(50, 40));

        // A black screen is reported and not saved.
        System.clearProperty("bratedex.screen");
        ((View) find(service.actionRow, "截图").getParent()).performClick();
        // After the property is cleared the blank toast is shown, and the image count stays at 1.
        await(() -> "截图为空白，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, images.list().length);
    }

    @Test
    public void screenshotWithoutGrantOpensSettings() {
        ((View) find(service.actionRow, "截图").getParent()).performClick();
        // Without a grant the window is hidden at once for the capture; when it reappears a
        // failure toast shows, SettingsActivity is opened, and no image is saved.
        assertEquals(View.INVISIBLE, service.rootLayout.getVisibility());
        await(() -> service.rootLayout.getVisibility() == View.VISIBLE && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("截图失败，请重新授权屏幕截图", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(new File(app.getExternalFilesDir(null), "images").exists()
                && new File(app.getExternalFilesDir(null), "images").list().length > 0);
    }

    @Test
    public void mainStartsTheWindowWhenEnabledAndExitStopsIt() {
        // Overlay permission and the floating_enabled preference are both set, so MainActivity
        // starts the service during setup.
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("bratedex_settings", 0).edit().putBoolean("floating_enabled", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean started = false;
        // All recorded service starts are scanned, not only the first, and just one whose class is
        // FloatingControlService has to be among them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= FloatingControlService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);
        // The exit menu item must stop the floating service; stops are scanned the same way as
        // starts.
        shadowOf(main).clickMenuItem(R.id.action_exit);
        boolean stopped = false;
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= FloatingControlService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(stopped);
    }
}
