package com.talleria.rbtpicker;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsSplashThenHomeFromTheCatalogue() throws Exception {
        final MainActivity activity = launch(true);
        assertTrue(activity.findViewById(R.id.splashLayout).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.home_container, R.id.frame_container, R.id.search_frame_container,
                R.id.tone_detail_frame_fragment, R.id.playerView, R.id.frames_container, R.id.playerSpace,
                R.id.circle_progress_bar, R.id.interactionBlocker, R.id.globalInteractionBlocker}) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        waitUntil("home lists", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return screenText(activity).contains("Haftanın Favorileri");
            }
        });
        assertTrue(screenText(activity).contains("Moduna Göre | Tarzına Göre"));
    }
}
