package com.talleria.rbtpicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, Home, the left menu, categories, back and the session restart, as a user meets them. */
public class NavigationTest extends NavTestBase {

    @Test
    public void firstStartShowsTheTourOnceThenHomeAndLaterStartsGoStraightHome() throws Exception {
        final MainActivity a = launch(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splashLayout).getVisibility());
        waitUntil("tour", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult tourIntent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppTourActivity.class.getName(), tourIntent.intent.getComponent().getClassName());
        controller.pause().stop();

        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, tourIntent.intent).setup().get();
        assertTrue(screenText(tour).contains("1 / 3 | İleri"));
        for (int page = 0; page < 3; page++) {
            tour.findViewById(R.id.app_tour_next).performClick();
            settle(300);
        }
        assertTrue(tour.isFinishing());
        settle(1000);
        controller.restart();
        shadowOf(a).receiveResult(tourIntent.intent, shadowOf(tour).getResultCode(), null);
        controller.resume();
        waitUntil("home", () -> screenText(a).contains("Haftanın Favorileri")
                && a.findViewById(R.id.splashLayout).getVisibility() == View.GONE);
        settle(1000);
        int homes = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            homes += f instanceof HomeFragment ? 1 : 0;
        }
        assertEquals(1, homes);
        // the first Home load asks for the login
        assertEquals(MainActivity.INTENT_SYSABEX_ID_LOGIN, shadowOf(a).getNextStartedActivityForResult().requestCode);

        controller.pause().stop().destroy();
        final MainActivity later = launch(false);
        waitUntil("home on a later start", () -> screenText(later).contains("Haftanın Favorileri")
                && later.findViewById(R.id.splashLayout).getVisibility() == View.GONE);
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    @Test
    public void homeShowsScrollingBannersFiveToneListsAndCategoryTiles() throws Exception {
        final MainActivity a = home();
        ViewGroup lists = (ViewGroup) a.findViewById(R.id.music_list_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lists.getChildCount(); i++) {
            titles.add(text(lists.getChildAt(i), R.id.txt_music_list_name));
        }
        // the stand-in's front page has seven lists; Home shows the first five
        assertEquals(Arrays.asList("Haftanın Favorileri", "Yeni Çıkanlar", "En Çok Dinlenenler", "Yaz Şarkıları",
                "Akustik Anlar"), titles);
        assertTrue(texts(lists.getChildAt(0)).containsAll(Arrays.asList("İstanbul Geceleri", "Gönül Yarası", "Ilık Bir Akşam")));
        assertTrue(texts(a.findViewById(R.id.home_container)).containsAll(Arrays.asList("Moduna Göre", "Tarzına Göre")));

        ViewPager banners = (ViewPager) a.findViewById(R.id.img_home_banner);
        View shown = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                shown = banners.getChildAt(i);
            }
        }
        String bannerList = new String[]{"Haftanın Favorileri", "Yeni Çıkanlar", "Yaz Şarkıları"}[banners.getCurrentItem() % 3];
        shown.performClick();
        waitUntil("banner's list", () -> page(a).size() > 1);
        assertEquals(bannerList, page(a).get(0));
        a.onBackPressed();
        settle(800);

        int first = banners.getCurrentItem();
        settle(6000);
        assertEquals(first + 1, banners.getCurrentItem());

        seeMore(a, 4).performClick();
        waitUntil("whole list", () -> page(a).contains("Kır Çiçeği"));
        assertEquals(Arrays.asList("Akustik Anlar", "Kır Çiçeği", "Elif Kaya", "Ilık Bir Akşam", "Murat Yıldız",
                "Mavi Kapı", "Selin Öztürk", "Eski Plaklar", "Kerem Şahin"), page(a));
    }

    @Test
    public void leftMenuOpensByButtonAndSwipeAndItsItemsGoWhereTheirLabelsSay() throws Exception {
        final MainActivity a = home();
        menuButton(a).performClick();
        settle(800);
        assertTrue(a.getSlider().isMenuVisible());
        View scroller = a.findViewById(R.id.home_scroller);
        swipe(scroller, 400, 20);
        settle(800);
        assertFalse(a.getSlider().isMenuVisible());
        swipe(scroller, 20, 400);
        settle(800);
        assertTrue(a.getSlider().isMenuVisible());
        tapMenu(a, "Ana Sayfa");
        assertFalse(a.getSlider().isMenuVisible());
        assertTrue(homeShown(a));

        String[][] pages = {{"Moduna Göre", "Kategoriler", "Neşeli"}, {"Tarzına Göre", "Kategoriler", "Rock"},
                {"Sıkça Sorulan Sorular", "Yardım", "Bir tonu nasıl ayarlarım?"}, {"Bize Ulaşın", "Yardım", "GÖNDER"}};
        for (final String[] item : pages) {
            menuButton(a).performClick();
            settle(800);
            tapMenu(a, item[1]);
            tapMenu(a, item[0]);
            waitUntil(item[0], () -> page(a).contains(item[2]));
            assertEquals(item[0], page(a).get(0));
            assertFalse(a.getSlider().isMenuVisible());
            a.onBackPressed();
            settle(800);
        }
        for (String gated : new String[]{"Tonlarım", "Sesimi Dinlet", "Aboneliğim", "Ayarlar", "Giriş Yap"}) {
            menuButton(a).performClick();
            settle(800);
            tapMenu(a, gated);
            ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(gated, "com.sysabex.loginsdk.activity.LoginSDKMainActivity", login.intent.getComponent().getClassName());
            assertTrue(homeShown(a));
        }
    }

    @Test
    public void aCategoryTileShowsItsCategoriesAndACategoryItsTones() throws Exception {
        final MainActivity a = home();
        a.findViewById(R.id.container_home_categories_mood).performClick();
        waitUntil("mood categories", () -> page(a).contains("Neşeli"));
        assertEquals(Arrays.asList("Moduna Göre", "Neşeli", "Hüzünlü", "Romantik"), page(a));
        GridView grid = (GridView) a.findViewById(R.id.categoriesGridView);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitUntil("category tones", () -> page(a).contains("Ayrılık Şarkısı"));
        assertEquals(Arrays.asList("Hüzünlü", "Ayrılık Şarkısı", "Elif Kaya", "Gönül Yarası", "Elif Kaya",
                "Kalbimin Sesi", "Kerem Şahin", "Ilık Bir Akşam", "Murat Yıldız"), page(a));
    }

    @Test
    public void backClosesSearchAndMenuFirstStepsBackAndOnHomeAsksToExit() throws Exception {
        final MainActivity a = home();
        a.findViewById(R.id.container_home_categories_genre).performClick();
        waitUntil("genre categories", () -> page(a).contains("Rock"));
        GridView grid = (GridView) a.findViewById(R.id.categoriesGridView);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        waitUntil("rock tones", () -> page(a).contains("Sahil Yolu"));
        a.findViewById(R.id.frame_container).findViewById(R.id.btnsearch).performClick();
        settle(800);
        assertTrue(texts(a.findViewById(R.id.search_frame_container)).contains("Arama"));

        a.onBackPressed();
        settle(800);
        assertTrue(texts(a.findViewById(R.id.search_frame_container)).isEmpty());
        assertEquals("Rock", page(a).get(0));
        a.onBackPressed();
        settle(800);
        assertEquals(Arrays.asList("Tarzına Göre", "Pop", "Türk Sanat", "Rock", "Akustik"), page(a));
        a.onBackPressed();
        settle(800);
        assertTrue(homeShown(a));

        menuButton(a).performClick();
        settle(800);
        a.onBackPressed();
        settle(800);
        assertFalse(a.getSlider().isMenuVisible());
        a.onBackPressed();
        assertEquals(Arrays.asList("ÇalarkenDinlet", "Uygulamadan çıkmak istediğinize emin misiniz?", "Çıkış", "Vazgeç"),
                texts(dialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertTrue(texts(dialog()).isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void anAuthorizationErrorResetsTheAppShowsTheMessageAndAuthorizesAgain() throws Exception {
        final MainActivity a = home();
        CookieManager fresh = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(fresh);
        seeMore(a, 0).performClick();
        waitUntil("restart message", () -> texts(dialog()).contains("Bir hata oluştu. Lütfen daha sonra tekrar deneyiniz."));
        settle(500);
        assertTrue(homeShown(a));
        assertFalse(((AppRbt) a.getApplication()).isAuthorized);
        waitUntil("a new session", () -> fresh.getCookieStore().getCookies().size() == 1);
        assertEquals("RBTSESSIONID", fresh.getCookieStore().getCookies().get(0).getName());

        dialog().findViewById(R.id.button_dialog_accept).performClick();
        seeMore(a, 0).performClick();
        waitUntil("the list again", () -> page(a).contains("Yağmur Sonrası"));
        assertEquals("Haftanın Favorileri", page(a).get(0));
    }

    private static void swipe(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
