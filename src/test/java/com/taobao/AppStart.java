package com.taobao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServers;

/**
 * The program's start under Robolectric, run by ./start (the normal test run leaves it out):
 * the stand-in servers, then the app from its manifest, then the URL or activity given in
 * start.args, whose texts it prints and whose window it saves under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void start() throws Exception {
        // These are the log lines from app startup, written before this method runs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlibabaSDK")) {
            System.out.println(item.msg);
        }
        String arg = System.getProperty("start.args", "").trim();
        if (arg.isEmpty()) {
            // Without start.args, only the startup and its log are shown.
            return;
        }
        Intent intent;
        Class<?> activityClass;
        // A colon marks a URI, and the activity that would receive an ACTION_VIEW for it is
        // opened; otherwise the argument must be a fully qualified activity class name.
        if (arg.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("no activity handles " + arg);
                return;
            }
            // The resolved activity's class is loaded by name so Robolectric can build it.
            activityClass = Class.forName(info.activityInfo.name);
        } else {
            activityClass = Class.forName(arg);
            intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        }
        Activity activity = (Activity) Robolectric.buildActivity(activityClass.asSubclass(Activity.class), intent)
                .setup().get();
        // Runs main-looper work queued during setup, so the texts and the drawing reflect it.
        ShadowLooper.idleMainLooper();
        System.out.println("activity started: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact 480x800 specs and the layout call give the view tree its sizes before it is drawn
        // into the bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes draw produce real pixels in the bitmap.
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", activityClass.getSimpleName() + ".png");
        // Creates target/screens if it does not yet exist.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved: " + png.getPath());
    }

    private static void printTexts(View view) {
        // Only the view's own visibility is checked, so a visible text inside a hidden parent is
        // printed too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        // Depth-first with children in index order, so texts print in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
