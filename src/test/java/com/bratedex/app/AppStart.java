/*
 * Launches one activity under Robolectric as a runnable entry point. It takes the manifest's
 * launcher intent, or a class named by the "activity" system property, and adds typed extras
 * parsed from "extras". It then builds the activity through resume and idles the main looper so
 * work posted during startup runs. It prints the text of every shown TextView in the window, and
 * in the latest dialog if that is still showing. Finally it draws the decor view into a bitmap
 * saved as PNG. It prints a message and returns early when there is no launcher intent or the
 * named class cannot be loaded.
 */
package com.bratedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (not a test of a job): does the host's part as Android would. Robolectric creates the
 * manifest's application, then this launches the launcher activity, or -Dactivity=CLASS with
 * -Dextras=key=value,key:int=1,key:long=2,key:boolean=true, runs the main looper, prints the visible text of the
 * window (and of a dialog it shows) and writes target/start/screen.png (or -Dscreenshot=FILE).
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=...] [-Dextras=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    /**
     * A JUnit test method only so that Maven and Robolectric supply the application, resources and
     * looper.
     */
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        System.out.println("started application " + app.getClass().getName());
        String name = System.getProperty("activity", "");
        // A name without a dot is taken as relative to the app package, so "LoginActivity" becomes
        // the package name plus ".LoginActivity".
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
        String extras = System.getProperty("extras", "");
        // Pairs are split on commas, so values cannot contain commas; an empty property adds
        // nothing.
        for (String pair : extras.isEmpty() ? new String[0] : extras.split(",")) {
            // Splits at the first "=" only, so a value may itself contain "=".
            String[] kv = pair.split("=", 2);
            String[] key = kv[0].split(":");
            // A "key:int=3" pair adds the int extra 3; a key without a type suffix becomes a
            // string extra.
            String type = key.length > 1 ? key[1] : "string";
            if (type.equals("int")) intent.putExtra(key[0], Integer.parseInt(kv[1]));
            else if (type.equals("long")) intent.putExtra(key[0], Long.parseLong(kv[1]));
            else if (type.equals("boolean")) intent.putExtra(key[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(key[0], kv[1]);
        }
        if (intent == null) {
            System.out.println("the manifest has no launcher activity in the build yet: nothing launched");
            return;
        }
        Class<? extends Activity> cls;
        try {
            // asSubclass throws ClassCastException when the named class is not an Activity; that
            // case is not caught here.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(intent.getComponent().getClassName() + " does not compile yet (pom.xml excludes it): nothing launched");
            return;
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work the activity posted during startup, so the printed text and screenshot show
        // the settled screen.
        ShadowLooper.idleMainLooper();
        System.out.println("launched " + cls.getName() + (extras.isEmpty() ? "" : " with " + extras));
        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen text ----");
        printText(root);
        // The latest dialog may have been dismissed already, so it is printed only while still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog text ----");
            printText(dialog.getWindow().getDecorView());
        }
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out root still gets a
        // 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/start/screen.png"));
        // Creates target/start (or the given file's folder) when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips the whole subtree of any view that is not shown. It
     * prints non-empty text of every TextView subclass, which includes buttons and edit fields, in
     * child order.
     */
    static void printText(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printText(((ViewGroup) view).getChildAt(i));
    }
}
