package com.talleria.rbtpicker;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsSplashThenHomeFromTheCatalogue() throws Exception {
        final MainActivity activity = launch(true);
        assertTrue(activity.findViewById(R.id.splashLayout).getVisibility() == View.VISIBLE);
        waitUntil("home lists", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return screenText(activity).contains("Haftanın Favorileri");
            }
        });
        System.out.println("SCREEN: " + screenText(activity));
    }
}
