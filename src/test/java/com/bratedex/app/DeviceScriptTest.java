/*
 * Runs scripts the way the main list does and checks what they and the app write to AppLogger.
 * setUp resets the app's static singletons, points the API base URLs at the local machine and
 * opens MainActivity. A test that needs them first draws a picture and publishes it with screen(),
 * saves template images into images/, and grants capture with startServiceWithCapture(). Only then
 * does it call run(), which adds the script, starts it through the activity and polls until its
 * engine is gone. The log comes back as one text of 'label message' lines, so the asserts check
 * substrings.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.bratedex.stubs.ScreenStandIn;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;

/**
 * Script device functions run from the main list (MainActivity.runScript → DeviceService → ScriptEngine) against
 * the screen stand-in (a picture) and Robolectric's accessibility shadows; results are read from the log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {ScreenStandIn.ProjectionManager.class,
        ScreenStandIn.Projection.class, ScreenStandIn.Display.class, ScreenStandIn.Reader.class})
public class DeviceScriptTest {
    private Application app;
    private ScriptRepository repo;
    // The app's images folder: scripts name templates here by file name, such as 'btn.png' and
    // 'qr.png', and saveScreenshot writes shot.png into it.
    private File images;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Nulling these static instances keeps state from an earlier test out of this one.
        // Clearing the stored projection intent matters most: the capture test must start with no
        // grant, so that pressing run asks for consent.
        AppLogger.instance = null;
        ScreenCapturer.instance = null;
        AssistService.instance = null;
        ScriptRepository.instance = null;
        MembershipManager.instance = null;
        DeviceService.projectionIntent = null;
        // Both API base URLs point at a local port, so any request the app makes during a test
        // stays on this machine.
        ApiClient.apiBaseUrls[0] = "http://127.0.0.1:9";
        ApiClient.apiBaseUrls[1] = "http://127.0.0.1:9";
        repo = ScriptRepository.getInstance(app);
        images = new File(app.getExternalFilesDir(null), "images");
        // Made up front so tests can save templates into it before the app touches the folder.
        images.mkdirs();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup before a test begins.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Without this, a picture set by one test would stay the screen for the next.
        // blankScreenIsReported never calls screen() and expects a blank capture.
        System.clearProperty("bratedex.screen");
    }

    /** The screen shows this picture from now on. */
    private void screen(Bitmap picture) throws Exception {
        // Each call writes a new temporary PNG. PNG is lossless and ignores the quality value, so
        // the colours a test draws reach the screen unchanged.
        File f = File.createTempFile("screen", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("bratedex.screen", f.getAbsolutePath());
    }

    private static void save(Bitmap b, File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Capture granted as MainResultCallback does it, the service up. */
    private DeviceService startServiceWithCapture() {
        // An empty intent with RESULT_OK is recorded as the projection grant before the service
        // exists. Scripts in these tests therefore do not stop at the consent step that the
        // capture test goes through.
        DeviceService.grantProjection(new Intent(), Activity.RESULT_OK);
        // Builds the service and calls onStartCommand with flags 0 and start id 1. The looper
        // drain afterwards runs what it posted.
        DeviceService svc = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return svc;
    }

    /** Adds the script, runs it as the list does and waits for its end; returns the log text. */
    private String run(String name, String code) throws Exception {
        ScriptManager.ScriptInfo info = repo.addScript(name, code, "");
        main.runScript(info);
        waitForEnd(info.id);
        return log();
    }

    private void waitForEnd(String id) throws Exception {
        // Waits at most 60 seconds. The loop goes on while the service has not come up, while its
        // engines map still holds the id, or while ScriptEngine still reports it running. On
        // timeout it simply returns, and the asserts then fail on the log text.
        long end = System.currentTimeMillis() + 60000;
        do {
            // Draining the main looper runs whatever the activity and service posted, and the 20
            // ms sleep gives other threads time. Together they let the loop condition change
            // between passes.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while ((DeviceService.instance == null || DeviceService.instance.engines.containsKey(id) || ScriptEngine.isRunning(id))
                && System.currentTimeMillis() < end);
        // A last drain, so tasks posted as the script ended run before the caller reads the log.
        ShadowLooper.idleMainLooper();
    }

    private static String log() {
        StringBuilder sb = new StringBuilder();
        // Each entry becomes one line. Asserts search the whole text with contains, so the order
        // of lines is not checked.
        for (LogEntry e : AppLogger.getInstance().getEntries()) sb.append(e.label).append(' ').append(e.message).append('\n');
        return sb.toString();
    }

    private static Bitmap white(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    /** A 24x24 template: quarters of blue, green, black and yellow. */
    private static Bitmap button() {
        Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.BLUE, Color.GREEN, Color.BLACK, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // i % 2 picks the column and i / 2 the row: blue at (0,0)-(12,12), green at (12,0),
            // black at (0,12) and yellow at (12,12).
            c.drawRect(new RectF((i % 2) * 12, (i / 2) * 12, (i % 2) * 12 + 12, (i / 2) * 12 + 12), p);
        }
        return b;
    }

    @Test
    public void captureAsksConsentFromTheListThenSavesTheScreen() throws Exception {
        Bitmap pic = white(360, 640);
        // The template sits at (100,100), so its blue quarter covers 100 to 111 on both axes.
        // Pixel (105,105), read back from the saved file, must be blue, and (5,5) must be white.
        new Canvas(pic).drawBitmap(button(), 100, 100, null);
        screen(pic);
        ScriptManager.ScriptInfo info = repo.addScript("截图", "log('cap ' + captureScreen());\nlog('saved ' + saveScreenshot('shot.png'));\nlog('gallery ' + saveToGallery('shot.png'));", "");
        main.refreshList();
        RecyclerView rv = main.scriptList;
        // RecyclerView binds rows only on layout, and findViewHolderForAdapterPosition returns
        // holders only for laid-out rows. The 4000-pixel height leaves room for the new row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        int pos = main.scriptAdapter.items.indexOf(info);
        // indexOf gives a first guess. This loop then finds the row by id, and the instanceof
        // check passes over adapter items of other kinds.
        for (int i = 0; i < main.scriptAdapter.items.size(); i++) {
            Object o = main.scriptAdapter.items.get(i);
            if (o instanceof ScriptManager.ScriptInfo && ((ScriptManager.ScriptInfo) o).id.equals(info.id)) pos = i;
        }
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.btn_run).performClick();
        // no projection yet: the system consent is asked for instead of running
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        // Answers the consent request with RESULT_OK and an empty data intent, as the system would
        // after the user agrees.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        // Robolectric records startService calls without creating the service, so the test builds
        // and starts DeviceService itself once consent is given.
        Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
        // idleFor moves the looper clock on by a second. This also runs tasks posted with a delay,
        // not just the ones already due.
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        waitForEnd(info.id);
        String log = log();
        // The projection held by ScreenCapturer must now be set, which shows the consent result
        // reached it.
        assertNotNull(ScreenCapturer.getInstance(app).projection);
        assertTrue(log, log.contains("cap true"));
        File shot = new File(images, "shot.png");
        assertTrue(log, log.contains("saved " + shot.getAbsolutePath()));
        assertTrue(log, log.contains("已保存到相册: shot.png") && log.contains("gallery true"));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(shot.getAbsolutePath());
        assertEquals(Color.BLUE, saved.getPixel(105, 105));
        assertEquals(Color.WHITE, saved.getPixel(5, 5));
    }

    @Test
    public void blankScreenIsReported() throws Exception {
        // Capture is granted but no picture is set, so every capture here is blank. captureScreen
        // must return false, saveScreenshot null, and findColor null even for white, each blank
        // case logging its own message.
        startServiceWithCapture();
        String log = run("空白", "log('cap ' + captureScreen());\nlog('saved ' + saveScreenshot());\nlog('fc ' + findColor('#FFFFFF'));");
        assertTrue(log, log.contains("截图为空白，请重试"));
        assertTrue(log, log.contains("截图内容为空白，未保存"));
        assertTrue(log, log.contains("cap false"));
        assertTrue(log, log.contains("saved null"));
        assertTrue(log, log.contains("fc null"));
    }

    @Test
    public void findsImageAndColours() throws Exception {
        Bitmap pic = white(360, 640);
        Canvas c = new Canvas(pic);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Rect right and bottom are exclusive, so red covers x 50 to 89 and y 100 to 139. Its
        // top-left pixel is (50,100).
        c.drawRect(new Rect(50, 100, 90, 140), red);
        // A template copy at (200,300); btn.png, saved below, is the same picture, so findImage
        // can match it exactly.
        c.drawBitmap(button(), 200, 300, null);
        screen(pic);
        save(button(), new File(images, "btn.png"));
        startServiceWithCapture();
        // The script lines, in order: template found and missing, first red pixel, up to 5 red
        // pixels, one pixel's colour, a two-point colour pattern, tolerance checks, int to hex, a
        // region-limited colour search, and a region that misses the template.
        String log = run("找图找色", String.join("\n",
                "var fg = findImage('btn.png', 0.8); log('img ' + fg.x + ',' + fg.y + ' ' + fg.similarity);",
                "log('miss ' + findImage('nope.png', 0.8));",
                "var fc = findColor('#FF0000', 16); log('color ' + fc.x + ',' + fc.y);",
                "log('many ' + findColors('#FF0000', 16, 0, 0, 360, 640, 5).length);",
                "log('point ' + pointColor(60, 110));",
                "var m = multiColor('#FF0000', [[39, 0, '#FF0000'], [40, 0, '#FFFFFF']], 16); log('multi ' + m.x + ',' + m.y);",
                "log('eq ' + colorsEqual('#FF0000', '#F00A0A', 16) + ' ' + colorsEqual('#FF0000', '#E00000', 16));",
                "log('hex ' + colorToHex(0xFF00FF));",
                "var r = findColor('#FF0000', 16, {x: 70, y: 120, width: 100, height: 100}); log('region ' + r.x + ',' + r.y);",
                "log('outside ' + findImage('btn.png', 0.8, 0, 0, 150, 150));"));
        // findImage reports the template's centre: 200 + 24 / 2 = 212 and 300 + 12 = 312, with
        // similarity 1 for an exact copy.
        assertTrue(log, log.contains("img 212,312 1"));
        assertTrue(log, log.contains("模板图片不存在: nope.png"));
        assertTrue(log, log.contains("miss null"));
        assertTrue(log, log.contains("color 50,100"));
        // The rectangle holds far more than five red pixels, so the count shows the limit of 5
        // passed last.
        assertTrue(log, log.contains("many 5"));
        assertTrue(log, log.contains("point #FF0000"));
        // Anchored at (50,100), the offsets point at (89,100), the rectangle's last red column,
        // and at (90,100), the first white one. Only the rectangle's top-left corner fits both.
        assertTrue(log, log.contains("multi 50,100"));
        // With tolerance 16, #F00A0A differs from #FF0000 by 15, 10 and 10 per channel and
        // matches. #E00000 is 31 away in red and does not.
        assertTrue(log, log.contains("eq true false"));
        assertTrue(log, log.contains("hex #FF00FF"));
        // The region starts at (70,120), inside the rectangle, so the first match is the region's
        // own corner, given in screen coordinates.
        assertTrue(log, log.contains("region 70,120"));
        // A region from 0,0 to 150,150 does not reach the template at (200,300).
        assertTrue(log, log.contains("outside null"));
    }

    @Test
    public void similarityThresholdAndRegionOffsets() {
        Bitmap frame = white(200, 200);
        Bitmap shown = button();
        // one quarter off (blue 255 -> 60): similarity about 0.94 instead of 1
        shown.eraseColor(Color.WHITE);
        new Canvas(shown).drawBitmap(button(), 0, 0, null);
        // Repaints the top-left 12 by 12 quarter, the blue one, as dark blue 60, so this copy is
        // close to the template but not equal.
        for (int y = 0; y < 12; y++) for (int x = 0; x < 12; x++) shown.setPixel(x, y, Color.rgb(0, 0, 60));
        // The altered copy sits at (120,40) and the exact one at (20,150).
        new Canvas(frame).drawBitmap(shown, 120, 40, null);
        new Canvas(frame).drawBitmap(button(), 20, 150, null);
        // Threshold 0.85, no region, at most 5 results. The exact copy comes first although it
        // lies lower in the frame, so results are expected best match first.
        List<java.util.Map<String, Object>> loose = ImageFinder.findImages(frame, button(), 0.85, null, 5);
        assertEquals(2, loose.size());
        assertEquals(1.0, (Double) loose.get(0).get("similarity"), 0.001);
        // x is the centre, 20 + 24 / 2 = 32; the region case below checks left and top instead.
        assertEquals(32, loose.get(0).get("x"));
        double near = (Double) loose.get(1).get("similarity");
        assertTrue(String.valueOf(near), near > 0.85 && near < 0.95);
        // At 0.95 the altered copy falls below the threshold, leaving only the exact one.
        assertEquals(1, ImageFinder.findImages(frame, button(), 0.95, null, 5).size());
        // a region reports screen coordinates; a region that cuts the match finds nothing
        List<java.util.Map<String, Object>> inRegion = ImageFinder.findImages(frame, button(), 0.85, new int[]{100, 20, 80, 80}, 5);
        assertEquals(1, inRegion.size());
        assertEquals(120, inRegion.get(0).get("left"));
        assertEquals(40, inRegion.get(0).get("top"));
        // Starting at x 130 cuts off the copy's first ten columns, so nothing matches.
        assertEquals(0, ImageFinder.findImages(frame, button(), 0.85, new int[]{130, 20, 80, 80}, 5).size());
        // A region wholly outside the 200 by 200 frame clamps to nothing and comes back null.
        assertEquals(null, ImageFinder.clampRegion(frame, new int[]{300, 300, 10, 10}));
    }

    @Test
    public void readsTextAndQrCodes() throws Exception {
        Bitmap pic = white(360, 640);
        Canvas c = new Canvas(pic);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(40);
        // Baselines at y 80 and y 200 put the Latin line in the top 120 pixels. The Chinese line
        // falls inside the band from 150 to 230 that the block-region call reads.
        c.drawText("Hello World", 20, 80, ink);
        c.drawText("签到成功", 20, 200, ink);
        // The UTF-8 character-set hint lets the Chinese part of the content round-trip through the
        // code.
        BitMatrix qr = new QRCodeWriter().encode("https://bratedex.local/签到", BarcodeFormat.QR_CODE, 150, 150,
                java.util.Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap code = white(150, 150);
        // Each set cell of the matrix becomes a black pixel on white. The code is drawn at
        // (100,400), inside the 640-pixel-high screen, and is also saved as qr.png for scanQRFile.
        for (int y = 0; y < 150; y++) for (int x = 0; x < 150; x++) if (qr.get(x, y)) code.setPixel(x, y, Color.BLACK);
        c.drawBitmap(code, 100, 400, null);
        screen(pic);
        save(code, new File(images, "qr.png"));
        startServiceWithCapture();
        // The OCR text has its line breaks replaced by ' | ', so it stays in one log entry.
        String log = run("识别", String.join("\n",
                "log('ocr ' + ocr().replace(/\\n/g, ' | '));",
                "var f = ocrFind('签到'); log('find ' + f.text + ' ' + (f.y > 150 && f.y < 210));",
                "log('region ' + ocrRegion(0, 0, 360, 120));",
                "var rs = ocrResultsRegion(0, 150, 360, 80); log('blocks ' + rs.length + ' ' + (rs[0].y > 150));",
                "log('qr ' + scanQR());",
                "log('qrfile ' + scanQRFile('qr.png'));"));
        assertTrue(log, log.contains("Hello World"));
        assertTrue(log, log.contains("签到成功"));
        assertTrue(log, log.contains("find 签到成功 true"));
        assertTrue(log, log.contains("region Hello World"));
        // One block in the band, with its y below the Latin line: only the Chinese line is there.
        assertTrue(log, log.contains("blocks 1 true"));
        assertTrue(log, log.contains("qr https://bratedex.local/签到"));
        assertTrue(log, log.contains("qrfile https://bratedex.local/签到"));
    }

    private static AccessibilityNodeInfo node(String cls, String text, String id, Rect bounds) {
        // Every node gets package com.demo, which getCurrentPackage reports later; text and id are
        // set only when given.
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setClassName(cls);
        n.setPackageName("com.demo");
        if (text != null) n.setText(text);
        if (id != null) n.setViewIdResourceName(id);
        n.setBoundsInScreen(bounds);
        return n;
    }

    @Test
    public void automatesTheUiThroughTheAccessibilityService() throws Exception {
        AssistService svc = Robolectric.setupService(AssistService.class);
        // setupService only creates the service, so the test calls onServiceConnected itself.
        svc.onServiceConnected();
        ShadowAccessibilityService shadow = shadowOf(svc);
        // Allows gestures; the shadow then records each dispatched gesture in order for the
        // asserts below.
        shadow.setCanDispatchGestures(true);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, null, new Rect(0, 0, 360, 640));
        AccessibilityNodeInfo login = node("android.widget.Button", "登录", "com.demo:id/login", new Rect(100, 200, 300, 260));
        login.setClickable(true);
        AccessibilityNodeInfo name = node("android.widget.EditText", null, "com.demo:id/name", new Rect(20, 100, 340, 150));
        name.setEditable(true);
        // The tree is a root with two children, three nodes in all, which getNodeInfos later
        // counts.
        shadowOf(root).addChild(login);
        shadowOf(root).addChild(name);
        // as the system hands them out: sealed
        for (AccessibilityNodeInfo n : new AccessibilityNodeInfo[]{root, login, name}) n.setSealed(true);
        shadow.setRootInActiveWindow(root);
        String log = run("界面", String.join("\n",
                "var b = text('登录').findOne(1000); log('found ' + b.x + ',' + b.y + ' ' + b.id);",
                "b.click();",
                "log('exists ' + text('登录').exists() + ' ' + desc('登录').exists() + ' ' + text('登录').click());",
                "log('none ' + text('注册').findOne(300));",
                "log('ids ' + id('name').find().length + ' ' + className('Button').find().length);",
                "swipe(10, 500, 10, 100, 200);",
                "smartSwipe(10, 500, 10, 100, 200);",
                "safeClick(50, 50, 6);",
                "log('input ' + inputText('hello'));",
                "back(); home();",
                "log('pkg ' + getCurrentPackage());",
                "log('deep ' + getNodeInfo(150, 230).text + ' ' + getNodeInfos().length);",
                "log(dumpNodes());"));
        // A node's position is its bounds' centre: (100 + 300) / 2 = 200 and (200 + 260) / 2 =
        // 230.
        assertTrue(log, log.contains("found 200,230 com.demo:id/login"));
        assertTrue(log, log.contains("none null"));
        // id('name') matches the part after the id's slash, and className('Button') the short
        // class name: one node each.
        assertTrue(log, log.contains("ids 1 1"));
        assertTrue(log, log.contains("input true"));
        assertTrue(log, log.contains("pkg com.demo"));
        // (150,230) falls inside the login button's bounds, so the node found there is the button.
        assertTrue(log, log.contains("deep 登录 3"));
        assertTrue(log, log.contains("Button text=\"登录\" id=com.demo:id/login [100,200][300,260] clickable"));
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadow.getGesturesDispatched();
        // desc matches content descriptions, and none are set, so only it is false.
        assertTrue(log, log.contains("exists true false true"));
        // Five gestures in script order: b.click, the text click, swipe, smartSwipe and safeClick.
        // back and home are global actions, not gestures.
        assertEquals(5, gestures.size());
        RectF tap = new RectF();
        gestures.get(0).description().getStroke(0).getPath().computeBounds(tap, true);
        assertEquals(200f, tap.left, 0.5f);
        assertEquals(230f, tap.top, 0.5f);
        GestureDescription.StrokeDescription swipe = gestures.get(2).description().getStroke(0);
        // Index 2 is the plain swipe, which keeps the 200 ms duration passed in.
        assertEquals(200, swipe.getDuration());
        RectF safe = new RectF();
        gestures.get(4).description().getStroke(0).getPath().computeBounds(safe, true);
        // safeClick may move the tap by up to the 6 pixels given, on each axis.
        assertTrue(Math.abs(safe.left - 50) <= 6 && Math.abs(safe.top - 50) <= 6);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
                shadow.getGlobalActionsPerformed());
    }

    @Test
    public void uiFunctionsWithoutTheServiceSayItIsOff() throws Exception {
        // No AssistService is set up here and setUp cleared its instance. UI functions must report
        // that the service is off, click must return false and findOne null.
        String log = run("无服务", "log('click ' + click(1, 2));\nlog('node ' + text('x').findOne(100));");
        assertTrue(log, log.contains("无障碍服务未开启，请在设置中开启"));
        assertTrue(log, log.contains("click false"));
        assertTrue(log, log.contains("node null"));
    }

    @Test
    public void recordingStates() throws Exception {
        startServiceWithCapture();
        // Before any start, pause and resume fail and stop returns null. startRecord then either
        // works or fails, and the asserts below cover both outcomes.
        String log = run("录屏", String.join("\n",
                "log('rec0 ' + isRecording() + ' ' + pauseRecord() + ' ' + resumeRecord() + ' ' + stopRecord());",
                "var ok = startRecord('a.mp4', {audio: false});",
                "log('start ' + ok + ' ' + getRecordInfo().state);",
                "if (ok) { log('pause ' + pauseRecord() + ' ' + getRecordInfo().state); log('resume ' + resumeRecord() + ' ' + getRecordInfo().state); log('stop ' + stopRecord()); }",
                "log('end ' + isRecording() + ' ' + getRecordInfo().state);"));
        assertTrue(log, log.contains("rec0 false false false null"));
        assertTrue(log, log.contains("当前没有在录屏"));
        assertTrue(log, log.contains("end false idle"));
        // The branch is chosen from the log, because whether start succeeds depends on what the
        // test runtime offers for video encoding.
        if (log.contains("start true")) {
            assertTrue(log, log.contains("pause true paused"));
            assertTrue(log, log.contains("resume true recording"));
            // the stand-in screen draws no frames into the recorder's SurfaceTexture: stop reports it
            assertTrue(log, log.contains("stop /") || log.contains("录屏没有写入任何画面"));
        } else {
            // where EGL/MediaCodec are not served the start fails cleanly with a message
            assertTrue(log, log.contains("录屏启动失败"));
            assertTrue(log, log.contains("start false idle"));
        }
        // Whichever branch ran, the recorder must not be left running.
        assertFalse(DeviceService.instance.getScreenRecorder().isRecording());
    }
}
