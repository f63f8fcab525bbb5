/*
 * Robolectric tests of what a user meets from start-up to exit: the splash and first-start tour,
 * Home's banners, lists and category tiles, the left menu, category pages, the order of back
 * presses, and the session restart after an authorization error. Several tests reroute chosen API
 * calls through frontPageAnswers or holdAnswers to fail, hold or count them. Others close the
 * activity during loads, to check that late answers and open progress dialogs cause no failure. A
 * few tests check helpers directly: SysabexProgress across threads, IoUtils.copyAndCloseStream on
 * a failing output, and the exceptions RDALogger logs.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.util.IoUtils;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, Home, the left menu, categories, back and the session restart, as a user meets them. */
public class NavigationTest extends AppTestBase {

    @Test
    public void firstStartShowsTheTourOnceThenHomeAndLaterStartsGoStraightHome() throws Exception {
        final MainActivity a = launch(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splashLayout).getVisibility());
        assertTrue(texts(a.findViewById(R.id.splashLayout)).contains("ÇalarkenDinlet"));
        // the tour comes in front at once: MainActivity pauses before its start-up work runs on, as on a device
        for (long end = System.currentTimeMillis() + 20000; shadowOf(a).peekNextStartedActivityForResult() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            pass(50);
        }
        // Takes the tour request off the queue, so the later check sees only the login request.
        ShadowActivity.IntentForResult tourIntent = shadowOf(a).getNextStartedActivityForResult();
        // main pauses and stops as the tour covers it.
        controller.pause().stop();
        assertEquals(AppTourActivity.class.getName(), tourIntent.intent.getComponent().getClassName());

        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, tourIntent.intent).setup().get();
        // The tour opens on page 1 of 3, and three taps on next finish it.
        assertTrue(screenText(tour).contains("1 / 3 | İleri"));
        for (int page = 0; page < 3; page++) {
            tour.findViewById(R.id.app_tour_next).performClick();
            pass(300);
        }
        assertTrue(tour.isFinishing());
        // the start-up authorization, run behind the tour, answers while the user reads it
        waitUntil("authorized", () -> app().isAuthorized);
        pass(1000);
        // The order of a return from the tour: restart, then the tour's result, then resume.
        controller.restart();
        shadowOf(a).receiveResult(tourIntent.intent, shadowOf(tour).getResultCode(), null);
        controller.resume();
        // Home has loaded, the splash is gone and the login request has been started.
        waitUntil("home and the login", () -> screenText(a).contains("Haftanın Favorileri")
                && a.findViewById(R.id.splashLayout).getVisibility() == View.GONE
                && shadowOf(a).peekNextStartedActivityForResult() != null);
        pass(1000);
        // Counts HomeFragment instances, because returning from the tour must not add a second
        // Home.
        int homes = 0;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            homes += f instanceof HomeFragment ? 1 : 0;
        }
        assertEquals(1, homes);
        // the first Home load asks for the login
        assertEquals(MainActivity.INTENT_SYSABEX_ID_LOGIN, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // A later launch shows no tour and requests no login; it goes straight to Home.
        controller.pause().stop().destroy();
        final MainActivity later = launch(false);
        waitUntil("home on a later start", () -> screenText(later).contains("Haftanın Favorileri")
                && later.findViewById(R.id.splashLayout).getVisibility() == View.GONE);
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    @Test
    public void homeShowsScrollingBannersFiveToneListsAndCategoryTiles() throws Exception {
        homeAsGuest();
        // Titles of the lists Home built, in order.
        ViewGroup lists = (ViewGroup) main.findViewById(R.id.music_list_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lists.getChildCount(); i++) {
            titles.add(text(lists.getChildAt(i), R.id.txt_music_list_name));
        }
        // the stand-in's front page has seven lists; Home shows the first five
        assertEquals(Arrays.asList("Haftanın Favorileri", "Yeni Çıkanlar", "En Çok Dinlenenler", "Yaz Şarkıları",
                "Akustik Anlar"), titles);
        assertTrue(texts(lists.getChildAt(0)).containsAll(Arrays.asList("İstanbul Geceleri", "Gönül Yarası", "Ilık Bir Akşam")));
        assertTrue(texts(main.findViewById(R.id.home_container)).containsAll(Arrays.asList("Moduna Göre", "Tarzına Göre")));

        // The banner on screen is the pager child whose left edge equals the pager's scroll
        // offset.
        ViewPager banners = (ViewPager) main.findViewById(R.id.img_home_banner);
        View shown = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                shown = banners.getChildAt(i);
            }
        }
        // Banner item i is expected to open the list at i modulo 3 among the three banner lists.
        String bannerList = new String[]{"Haftanın Favorileri", "Yeni Çıkanlar", "Yaz Şarkıları"}[banners.getCurrentItem() % 3];
        shown.performClick();
        // The first text on the opened page is the list title.
        waitUntil("banner's list", () -> pageTexts().size() > 1);
        assertEquals(bannerList, pageTexts().get(0));
        main.onBackPressed();
        // Lets the back transition finish before the auto-scroll is timed.
        pass(800);

        int first = banners.getCurrentItem();
        // Within 6 seconds the banners move on by exactly one page.
        pass(6000);
        assertEquals(first + 1, banners.getCurrentItem());

        // See-more on the fifth list opens the whole list: its title, then the title and artist of
        // each tone in turn.
        seeMore(4).performClick();
        waitUntil("whole list", () -> pageTexts().contains("Kır Çiçeği"));
        assertEquals(Arrays.asList("Akustik Anlar", "Kır Çiçeği", "Elif Kaya", "Ilık Bir Akşam", "Murat Yıldız",
                "Mavi Kapı", "Selin Öztürk", "Eski Plaklar", "Kerem Şahin"), pageTexts());
    }

    @Test
    public void leftMenuOpensByButtonAndSwipeAndItsItemsGoWhereTheirLabelsSay() throws Exception {
        homeAsGuest();
        openMenu();
        assertTrue(main.getSlider().isMenuVisible());
        View scroller = main.findViewById(R.id.home_scroller);
        // Swiping left from x 400 to 20 closes the menu, and swiping right opens it; pass lets the
        // slide finish.
        swipe(scroller, 400, 20);
        pass(800);
        assertFalse(main.getSlider().isMenuVisible());
        swipe(scroller, 20, 400);
        pass(800);
        assertTrue(main.getSlider().isMenuVisible());
        // The Home item closes the menu and shows Home.
        tapMenu("Ana Sayfa");
        assertFalse(main.getSlider().isMenuVisible());
        assertTrue(homeShown());

        // Each row holds the item label, its menu group and a text to wait for on the page.
        String[][] pages = {{"Moduna Göre", "Kategoriler", "Neşeli"}, {"Tarzına Göre", "Kategoriler", "Rock"},
                {"Sıkça Sorulan Sorular", "Yardım", "Bir tonu nasıl ayarlarım?"}, {"Bize Ulaşın", "Yardım", "GÖNDER"}};
        for (final String[] item : pages) {
            menu(item[1], item[0]);
            waitUntil(item[0], () -> pageTexts().contains(item[2]));
            // The page's first text is the item label, and the menu has closed.
            assertEquals(item[0], pageTexts().get(0));
            assertFalse(main.getSlider().isMenuVisible());
            // Goes back to Home before the next item.
            main.onBackPressed();
            pass(800);
        }
        // Each gated item starts the login SDK activity while Home stays shown.
        for (String gated : new String[]{"Tonlarım", "Sesimi Dinlet", "Aboneliğim", "Ayarlar", "Giriş Yap"}) {
            menu(gated);
            ShadowActivity.IntentForResult login = started(main);
            assertEquals(gated, "com.sysabex.loginsdk.activity.LoginSDKMainActivity", login.intent.getComponent().getClassName());
            assertTrue(homeShown());
        }
    }

    @Test
    public void aCategoryTileShowsItsCategoriesAndACategoryItsTones() throws Exception {
        homeAsGuest();
        main.findViewById(R.id.container_home_categories_mood).performClick();
        waitUntil("mood categories", () -> pageTexts().contains("Neşeli"));
        assertEquals(Arrays.asList("Moduna Göre", "Neşeli", "Hüzünlü", "Romantik"), pageTexts());
        GridView grid = (GridView) main.findViewById(R.id.categoriesGridView);
        // The second tile lists, after the category title, the title and artist of each of its
        // tones.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitUntil("category tones", () -> pageTexts().contains("Ayrılık Şarkısı"));
        assertEquals(Arrays.asList("Hüzünlü", "Ayrılık Şarkısı", "Elif Kaya", "Gönül Yarası", "Elif Kaya",
                "Kalbimin Sesi", "Kerem Şahin", "Ilık Bir Akşam", "Murat Yıldız"), pageTexts());
    }

    @Test
    public void backClosesSearchAndMenuFirstStepsBackAndOnHomeAsksToExit() throws Exception {
        homeAsGuest();
        main.findViewById(R.id.container_home_categories_genre).performClick();
        waitUntil("genre categories", () -> pageTexts().contains("Rock"));
        GridView grid = (GridView) main.findViewById(R.id.categoriesGridView);
        // The third genre tile, Rock.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        waitUntil("rock tones", () -> pageTexts().contains("Sahil Yolu"));
        // Opens search from the page's own header.
        main.findViewById(R.id.frame_container).findViewById(R.id.btnsearch).performClick();
        pass(800);
        assertTrue(texts(main.findViewById(R.id.search_frame_container)).contains("Arama"));

        // Back goes in order: it closes search first, then goes from the category to the
        // categories, then to Home.
        main.onBackPressed();
        pass(800);
        assertTrue(texts(main.findViewById(R.id.search_frame_container)).isEmpty());
        assertEquals("Rock", pageTexts().get(0));
        main.onBackPressed();
        pass(800);
        assertEquals(Arrays.asList("Tarzına Göre", "Pop", "Türk Sanat", "Rock", "Akustik"), pageTexts());
        main.onBackPressed();
        pass(800);
        assertTrue(homeShown());

        // With the menu open, back closes the menu before any exit dialog.
        openMenu();
        main.onBackPressed();
        pass(800);
        assertFalse(main.getSlider().isMenuVisible());
        main.onBackPressed();
        // On Home, back asks to exit, showing a title, a message and two buttons.
        assertEquals(Arrays.asList("ÇalarkenDinlet", "Uygulamadan çıkmak istediğinize emin misiniz?", "Çıkış", "Vazgeç"),
                dialogTexts());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(300);
        assertTrue(dialogTexts().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void anAuthorizationErrorResetsTheAppShowsTheMessageAndAuthorizesAgain() throws Exception {
        homeAsGuest();
        // A fresh, empty cookie store replaces the default, so the next request goes without the
        // session cookie and fails its authorization.
        CookieManager fresh = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(fresh);
        seeMore(0).performClick();
        // The error resets the app to Home, shows the message and drops the authorized state.
        waitUntil("restart message", () -> dialogTexts().contains("Bir hata oluştu. Lütfen daha sonra tekrar deneyiniz."));
        pass(500);
        assertTrue(homeShown());
        assertFalse(app().isAuthorized);
        // Authorizing again stores exactly one cookie, the new session.
        waitUntil("a new session", () -> fresh.getCookieStore().getCookies().size() == 1);
        assertEquals("RBTSESSIONID", fresh.getCookieStore().getCookies().get(0).getName());

        // After the message, the same list loads again.
        tapDialog(R.id.button_dialog_accept);
        seeMore(0).performClick();
        waitUntil("the list again", () -> pageTexts().contains("Yağmur Sonrası"));
        assertEquals("Haftanın Favorileri", pageTexts().get(0));
    }

    /** Started again after the app was closed, a failed request shows its message on the new screen. */
    @Test
    public void startedAgainARequestErrorShowsOnTheNewScreen() throws Exception {
        home();
        pass(1000);
        // The first screen is finished and destroyed before the second start.
        MainActivity closed = main;
        closed.finish();
        controller.pause().stop().destroy();
        home();
        // Both screens lose their network, so the next request fails whichever connectivity it
        // consults.
        for (Activity a : new Activity[] {closed, main}) {
            shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        new RbtApiFacade(main).verifySubscription();
        waitForDialog("Bir hata oluştu.");
        // The error dialog is bound to the new screen, not to the closed one.
        assertSame(main, field(dialog(), "context"));
    }

    /** A progress shown and at once closed from a worker thread does not open once the screen runs. */
    @Test
    public void progressClosedFromAWorkerRightAfterItsShowStaysClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Show and close both run on a worker that ends before the main looper runs any of the
        // posted work.
        Thread worker = new Thread(() -> {
            SysabexProgress.show(activity);
            SysabexProgress.close();
        });
        worker.start();
        worker.join();
        // Runs the posted work, after which the dialog must still be closed.
        idle();
        assertFalse(SysabexProgress.isDialogOpen());
        assertNull(dialog());
    }

    /** A response copy whose buffered output fails at its last flush (a full disk) is an error. */
    @Test
    public void aCopyWhoseOutputFailsAtTheEndIsAnError() {
        // Every write fails.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        IOException e = assertThrows(IOException.class, () -> IoUtils.copyAndCloseStream(
                new ByteArrayInputStream("tone".getBytes()), new BufferedOutputStream(full)));
        assertEquals("disk full", e.getCause().getMessage());
    }

    /** An error or warning logged with its exception keeps the exception in the log. */
    @Test
    public void errorsAndWarningsAreLoggedWithTheirException() {
        Exception e = new IllegalStateException("window gone");
        RDALogger.error("progress", e);
        RDALogger.warn("progress", e);
        // The last two entries under the AppRbt tag are the error and then the warning, and each
        // keeps the same exception.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppRbt");
        assertSame(e, logs.get(logs.size() - 2).throwable);
        assertSame(e, logs.get(logs.size() - 1).throwable);
    }

    /** No banners and no lists on the first load (offline): the splash closes, and Home loads when shown again. */
    @Test
    public void aFirstLoadThatFailsClosesTheSplashAndHomeLoadsWhenShownAgain() throws Exception {
        launch(true);
        // A one-element array, so the handler sees the value the test sets later.
        String[] answer = {"fail"};
        // Banners and lists fail from the first load on.
        frontPageAnswers(answer, "obsGetBanners", "obsGetPlacementLists");
        waitUntil("the splash closed", () -> main.findViewById(R.id.splashLayout).getVisibility() == View.GONE);
        // Later calls get real answers, and leaving Home for Help and coming back must load Home
        // again.
        answer[0] = "real";
        menu("Yardım", "Sıkça Sorulan Sorular");
        waitForPage(HelpFragment.class);
        main.onBackPressed();
        // Home shows five lists and its progress has closed.
        waitUntil("home's lists", () -> ((ViewGroup) main.findViewById(R.id.music_list_container)).getChildCount() == 5
                && !SysabexProgress.isDialogOpen());
    }

    /** Banners that failed are asked for again when Home shows again; its loader waits for them, and a failure does not keep it open. */
    @Test
    public void failedBannersAreAskedAgainAndHomesLoaderWaitsForThem() throws Exception {
        launch(true);
        String[] answer = {"fail"};
        // Only the banners fail, and asked counts their calls.
        int[] asked = frontPageAnswers(answer, "obsGetBanners");
        waitUntil("home and the forced login", () -> main.findViewById(R.id.splashLayout).getVisibility() == View.GONE
                && shadowOf(main).peekNextStartedActivityForResult() != null);
        ViewPager banners = (ViewPager) main.findViewById(R.id.img_home_banner);
        // The calls made so far, to see that going back to Home asks again.
        int before = asked[0];
        seeMore(0).performClick();
        waitForPage(PickerFragment.class);
        main.onBackPressed();
        // The banners are asked for again, and the loader closes despite the failure.
        waitUntil("asked again, loader closed", () -> asked[0] > before && !SysabexProgress.isDialogOpen());

        // From now on, banner calls wait for heldAnswers.
        answer[0] = "held";
        seeMore(0).performClick();
        waitForPage(PickerFragment.class);
        main.onBackPressed();
        // The categories reload while the banners are held, and the loader stays open for the
        // banners.
        waitUntil("the categories again", () -> MainActivity.getCachedCategoriesList().size() == 2);
        assertTrue(SysabexProgress.isDialogOpen());
        // Releases the held banner calls; the loader then closes and the banners get an adapter.
        heldAnswers.onNext(0);
        waitUntil("the banners", () -> !SysabexProgress.isDialogOpen() && banners.getAdapter() != null);
    }

    /** The app is closed before a page's first update (slide + 100 ms after it opens). */
    @Test
    public void closingTheAppWithinAPageSlideEndsCleanly() throws Exception {
        homeAsGuest();
        // Opens Help through the event bus.
        BusProvider.getInstance().post(new OpenFragmentEvent(new HelpFragment()));
        idle();
        // Closes the app before the slide and its update; pass then lets delayed work run after
        // destroy.
        controller.pause().stop().destroy();
        controller = null;
        pass(1000);
    }

    /** Categories not cached yet, closed while they load, take no late answer. */
    @Test
    public void categoriesClosedWhileLoadingTakeNoLateAnswer() throws Exception {
        homeAsGuest();
        // Empties the cache so that the page must load the categories itself.
        MainActivity.getCachedCategoriesList().clear();
        // Answers to obsGetCategories are held, so the page is still loading when
        // closeAppThenAnswer closes the app.
        PublishSubject<Object> answers = holdAnswers("obsGetCategories");
        main.findViewById(R.id.container_home_categories_mood).performClick();
        closeAppThenAnswer(CategoriesFragment.class, answers);
    }

    /** The system recreates a page from its class and its arguments, kept in a Parcel. */
    @Test
    public void aCategoriesPageTheSystemRecreatesShowsTheSameCategories() throws Exception {
        homeAsGuest();
        main.findViewById(R.id.container_home_categories_mood).performClick();
        CategoriesFragment moods = waitForPage(CategoriesFragment.class);
        // Writes the page's arguments into a Parcel and reads them back, as when the system saves
        // and restores a page.
        Parcel saved = Parcel.obtain();
        saved.writeBundle(moods.getArguments());
        saved.setDataPosition(0);
        // Recreated only from the class name and the restored arguments.
        Fragment recreated = Fragment.instantiate(main, CategoriesFragment.class.getName(), saved.readBundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, recreated).commit();
        waitUntil("mood categories again", () -> page() == recreated && pageTexts().contains("Neşeli"));
        assertEquals(Arrays.asList("Moduna Göre", "Neşeli", "Hüzünlü", "Romantik"), pageTexts());
    }

    /**
     * Held calls subscribe only when this subject emits. A PublishSubject does not replay, so a
     * call made after an emission waits for the next one. Each test instance gets its own subject.
     */
    private final PublishSubject<Object> heldAnswers = PublishSubject.create();

    /**
     * The shared RbtApi answers the named calls as the answer says: "fail" (offline), "held" (until
     * heldAnswers emits) or "real"; set up before the first load, which runs after the splash.
     * Counts the calls.
     */
    private int[] frontPageAnswers(String[] answer, String... calls) throws Exception {
        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        int[] asked = {0};
        // Installs the proxy on the shared RbtApi; calls that are not named go straight to the
        // real endpoint.
        answerWith((proxy, m, args) -> {
            if (!Arrays.asList(calls).contains(m.getName())) {
                return m.invoke(real, args);
            }
            // Only the named calls are counted, in every mode.
            asked[0]++;
            // The mode is read on each call, so changing answer[0] affects only later calls.
            return answer[0].equals("fail") ? Observable.error(new IOException("offline"))
                    : answer[0].equals("held") ? ((Observable<?>) m.invoke(real, args)).delaySubscription(heldAnswers)
                    : m.invoke(real, args);
        });
        return asked;
    }

    private boolean homeShown() {
        // Home counts as shown when its fragment is not hidden and pageTexts() is empty.
        return !main.getSupportFragmentManager().findFragmentById(R.id.home_container).isHidden() && pageTexts().isEmpty();
    }

    /**
     * A two-event swipe at y 300: DOWN at fromX, then UP at toX 100 ms later, with no MOVE events
     * between them.
     */
    private static void swipe(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
