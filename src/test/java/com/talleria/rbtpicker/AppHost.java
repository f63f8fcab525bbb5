package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-ins. It
 * starts MainActivity from the launcher intent, lets start-up run (splash, first-run tour,
 * authorize, home load), starts each activity the app asks for as the system would, prints the
 * texts each screen shows in view order and saves a PNG of each under target/screens/, then stops.
 * It does the host's part only: no clicks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppHost extends AppTestBase {

    @Test
    public void run() throws Exception {
        final MainActivity main = launch(false);
        waitUntil("the home screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.splashLayout).getVisibility() == View.GONE;
            }
        });
        settle();
        show("MainActivity", main);
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            Activity other = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            settle();
            show(other.getClass().getSimpleName(), other);
        }
    }

    /** Two seconds for the requests and pictures still under way. */
    private static void settle() throws Exception {
        final long end = System.currentTimeMillis() + 2000;
        waitUntil("two seconds", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + screenText(activity));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getAbsolutePath());
    }
}
