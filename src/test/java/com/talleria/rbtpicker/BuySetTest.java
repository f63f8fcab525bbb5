/*
 * Robolectric tests that drive MainActivity from Home through buying and setting tones, then check
 * what reached the test server by reading its account records back in record(). Most tests log in,
 * mark the user paid with setPaid, and step through ToneDetailsFragment, the contact picker
 * GuideActivity, MyRbtsFragment or MyHistoryFragment. They wait on dialogs and pages because the
 * API answers arrive asynchronously. Several tests close the activity or hold API answers
 * mid-load, to check that late answers and open progress dialogs cause no failure. The last two
 * tests pin how a seekbar choice maps to the span sent to the server and to the time-left text.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.api.errors.ApiUnpaidSubException;
import com.talleria.rbtpicker.util.DateUtil;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying and setting tones behind the subscription gate (the stand-in's user made paid by the
 * test), My RBTs and History, and the duration rules they rest on.
 */
public class BuySetTest extends AppTestBase {

    /**
     * Dialog text after a successful set; tests wait for it before reading the server records,
     * since the set completes asynchronously.
     */
    private static final String SUCCESS = "Tonunuz başarıyla ayarlandı.";

    @Test
    public void setForEveryoneForEightHours() throws Exception {
        homeLoggedIn();
        setPaid(true);
        clickIn(main.findViewById(R.id.home_container), "Gönül Yarası", R.id.rbt_action_add);
        waitForPage(ToneDetailsFragment.class);
        ((SeekBar) main.findViewById(R.id.seekbar_duration_choice)).setProgress(3);
        click(main, R.id.button_accept);
        waitForDialog(SUCCESS);
        assertEquals(Collections.singletonList("104"), record("bought"));
        // A setting record reads toneIds/timeType/caller/start/end; a setting for everyone has an
        // empty caller, so "104/6//s/e" splits into 104, 6, "" and the two times.
        String[] set = record("settings").get(0).split("/");
        assertEquals(Arrays.asList("104", "6", ""), Arrays.asList(set).subList(0, 3));
        // Eight hours is 480 minutes between the start and end times.
        assertEquals(8 * 60, minutes(set[3], set[4]));

        // Accepting the success dialog moves to My RBTs, which must then list the new setting.
        tapDialog(R.id.button_dialog_accept);
        MyRbtsFragment myRbts = waitForPage(MyRbtsFragment.class);
        waitUntil("setting listed", () -> texts(myRbts.getView()).containsAll(
                Arrays.asList("Gönül Yarası", "Herkese", "8 saat")));
    }

    @Test
    public void setForChosenContacts() throws Exception {
        // Four contacts with numbers in different forms: a leading 0, a +90 prefix, a landline and
        // a bare ten digits. The records below expect the mobile numbers reduced to ten digits
        // starting with 5.
        contacts(new String[] {"Ahmet Yıldırım", "0532 111 22 33"}, new String[] {"Banu Kaya", "+90 533 444 55 66"},
                new String[] {"Cem Ev", "0212 555 00 00"}, new String[] {"Deniz Ak", "535 999 88 77"});
        homeLoggedIn();
        setPaid(true);
        // Puts the fourth contact's number on the blocked list, so choosing that contact later is
        // refused.
        RbtApiEndpoint.provideEndpoint(main).obsSetBlackList("5359998877").toBlocking().single();
        clickIn(main.findViewById(R.id.home_container), "Gönül Yarası", R.id.rbt_action_add);
        waitForPage(ToneDetailsFragment.class);
        // Switching to chosen callers reveals the pick-contact button only once the switch takes
        // effect, hence the wait.
        click(main, R.id.switchChooseTwo);
        waitUntil("contacts button", () -> main.findViewById(R.id.button_pick_contact).isShown());
        // Accepting with no number chosen yet is refused with a dialog instead of a set.
        click(main, R.id.button_accept);
        assertTrue(dialogText().startsWith("Lütfen en az bir numara seçiniz."));

        click(main, R.id.button_pick_contact);
        // The pick request that main started for GuideActivity. main is paused while the picker
        // covers it, as on a device, and resumed once the result is delivered.
        ShadowActivity.IntentForResult pick = requested(main, GuideActivity.class, MainActivity.INTENT_PICK_CONTACT);
        controller.pause();
        // The picker is built from the very intent main sent, so it sees the same extras.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, pick.intent).setup().get();
        View list = guide.findViewById(R.id.person_list);
        waitUntil("contacts", () -> texts(list).contains("Deniz Ak"));
        // Done with nothing ticked is refused too.
        click(guide, R.id.button_selection_done);
        assertTrue(dialogText().startsWith("Lütfen en az bir numara seçiniz."));
        // The landline alone is refused: the numbers accepted below are ten digits starting with
        // 5.
        clickIn(list, "Cem Ev", R.id.person_checkbox_item);
        click(guide, R.id.button_selection_done);
        assertTrue(dialogText().startsWith("Ton yalnızca 5 ile başlayan 10 haneli"));
        // Each refusal is checked with only the one offending contact ticked, so the landline is
        // unticked before the blocked contact is ticked.
        clickIn(list, "Cem Ev", R.id.person_checkbox_item);
        clickIn(list, "Deniz Ak", R.id.person_checkbox_item);
        click(guide, R.id.button_selection_done);
        assertTrue(dialogText().startsWith("Dinletmediklerim listesine eklediğiniz kişilere"));
        clickIn(list, "Deniz Ak", R.id.person_checkbox_item);
        // The two mobile contacts are accepted, and the picker ends with RESULT_OK.
        clickIn(list, "Ahmet Yıldırım", R.id.person_checkbox_item);
        clickIn(list, "Banu Kaya", R.id.person_checkbox_item);
        click(guide, R.id.button_selection_done);
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // The picker's result is handed to main by hand, under the original request intent,
        // because the test drives both activities separately.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(guide).getResultIntent());
        controller.resume();
        idle();
        // The counter reflects the two numbers in the result.
        assertEquals("2 KİŞİ SEÇİLDİ", ((TextView) main.findViewById(R.id.txt_info_number_of_msisdn)).getText().toString());

        click(main, R.id.button_accept);
        waitForDialog(SUCCESS);
        // One setting is made per chosen number, so there are two records. The caller is the third
        // field and the records come in no fixed order, so they are compared as sets.
        List<String> settings = record("settings");
        assertEquals(2, settings.size());
        assertEquals(new HashSet<>(Arrays.asList("5321112233", "5334445566")),
                new HashSet<>(Arrays.asList(settings.get(0).split("/")[2], settings.get(1).split("/")[2])));
    }

    /** Numbers picked before come ticked; one unticked stays so when the picker shows again (screen off and on). */
    @Test
    public void aNumberUntickedInTheContactsStaysUntickedWhenTheyShowAgain() throws Exception {
        contacts(new String[] {"Ahmet Yıldırım", "0532 111 22 33"}, new String[] {"Banu Kaya", "+90 533 444 55 66"});
        homeLoggedIn();
        // The picker gets the numbers chosen before in the "numbers" extra and shows them ticked;
        // its result comes back under "number".
        Intent pick = new Intent(main, GuideActivity.class)
                .putStringArrayListExtra("numbers", new ArrayList<>(Arrays.asList("5321112233", "5334445566")));
        ActivityController<GuideActivity> picker = Robolectric.buildActivity(GuideActivity.class, pick).setup();
        GuideActivity guide = picker.get();
        View list = guide.findViewById(R.id.person_list);
        // Clicks also wait for the progress to close, so the list is fully loaded and its ticks
        // applied.
        waitUntil("contacts", () -> texts(list).contains("Banu Kaya") && !SysabexProgress.isDialogOpen());
        clickIn(list, "Banu Kaya", R.id.person_checkbox_item);
        // Screen off and on: the picker stops and restarts, reading the contacts again behind a
        // new progress, and the untick must survive that reload.
        picker.pause().stop().restart().resume();
        waitUntil("contacts again", () -> !SysabexProgress.isDialogOpen());
        click(guide, R.id.button_selection_done);
        assertEquals(Collections.singletonList("5321112233"),
                shadowOf(guide).getResultIntent().getStringArrayListExtra("number"));
    }

    /**
     * The preview paused and played again and the details resumed (as back from the contacts),
     * then the app closed (e.g. turned) at once: nothing fails later.
     */
    @Test
    public void appClosedRightAfterTheDetailsResume() throws Exception {
        openDetails();
        // Plays and then pauses the preview, so a player has been started before the lifecycle
        // calls.
        click(main, R.id.button_play_pause);
        pass(300);
        click(main, R.id.button_play_pause);
        // A resume followed by immediate teardown; the test passes if nothing throws afterwards.
        controller.pause().resume().pause().stop().destroy();
        controller = null;
        // Lets delayed work posted during the resume run against the destroyed activity.
        pass(400);
    }

    /** The app closed while the contacts are read: their progress still closes, nothing fails. */
    @Test
    public void contactsReadWhileTheAppCloses() throws Exception {
        // Contacts.rows is static and read by the provider, so it is set before the provider is
        // registered.
        Contacts.rows = new String[][] {{"Ahmet Yıldırım", "0532 111 22 33"}};
        // The latches are static, and a latch that has been counted down cannot be reused, so each
        // run gets fresh ones.
        HeldContacts.asked = new CountDownLatch(1);
        HeldContacts.answer = new CountDownLatch(1);
        // Registers HeldContacts under the contacts authority, so the picker's query blocks inside
        // it.
        Robolectric.setupContentProvider(HeldContacts.class, ContactsContract.AUTHORITY);
        openDetails();
        click(main, R.id.switchChooseTwo);
        waitUntil("contacts button", () -> main.findViewById(R.id.button_pick_contact).isShown());
        click(main, R.id.button_pick_contact);
        // Waits, for at most 10 seconds, until the contact query is inside query() and blocked.
        assertTrue(HeldContacts.asked.await(10, TimeUnit.SECONDS));
        // The app closes while the query is still blocked.
        controller.pause().stop().destroy();
        controller = null;
        // Releases the query, so its answer arrives after the activity is destroyed.
        HeldContacts.answer.countDown();
        waitUntil("the progress closed", () -> !SysabexProgress.isDialogOpen());
        pass(100);
    }

    /** The phone's contacts, read only once the test lets them. */
    public static class HeldContacts extends Contacts {
        /**
         * asked is counted down when a query starts, and answer blocks that query until the test
         * counts it down. Both must be set before any query, since query() uses them directly.
         */
        static CountDownLatch asked;
        static CountDownLatch answer;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Signals the test first and then blocks, so the test knows the reading has begun.
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                // An interrupt fails the query instead of reading the contacts without the test's
                // release.
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** 413 from the stand-in (no billing record) and 426 (suspended) each show their dialog. */
    @Test
    public void refusedSetShowsWhy() throws Exception {
        homeLoggedIn();
        setPaid(true);
        clickIn(main.findViewById(R.id.home_container), "Gönül Yarası", R.id.rbt_action_add);
        waitForPage(ToneDetailsFragment.class);
        // The user is made unpaid only after the details opened, so the app's own gate is already
        // passed and the refusal comes from the server's buy call.
        setPaid(false);
        click(main, R.id.button_accept);
        waitForDialog("Ton ayarlayabilmek için abone olmanız gerekiyor.");
        // A refused buy records nothing.
        assertTrue(record("bought").isEmpty());

        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        // Every endpoint call except obsBuyRbt goes to the real endpoint; obsBuyRbt fails with
        // ApiUnpaidSubException, which must map to its own dialog.
        answerWith((proxy, method, args) -> method.getName().equals("obsBuyRbt")
                ? Observable.error(new ApiUnpaidSubException("askıda")) : method.invoke(real, args));
        click(main, R.id.button_accept);
        waitForDialog("Aboneliğiniz askıda olduğu için ton ayarlanamadı.");
    }

    @Test
    public void myRbtsEditsAndDeletesSettings() throws Exception {
        homeLoggedIn();
        setPaid(true);
        // Tone 104 is set for everyone with choice 3 (8 hours); tone 110 below is set for one
        // number with choice 5 (1 week, 10080 minutes).
        new RbtApiFacade(main).rxSetRbt("104", "3", true, new HashSet<String>());
        // rxSetRbt answers asynchronously, so each set is awaited through the server records.
        waitUntil("first set", () -> record("settings").size() == 1);
        new RbtApiFacade(main).rxSetRbt("110", "5", true, new HashSet<>(Collections.singleton("5321112233")));
        waitUntil("second set", () -> record("settings").size() == 2);
        menu("Tonlarım");
        View myRbts = waitForPage(MyRbtsFragment.class).getView();
        waitUntil("settings listed", () -> texts(myRbts).containsAll(Arrays.asList(
                "Gönül Yarası", "Herkese", "8 saat", "Güneşli Sabah", "5321112233", "1 hafta")));

        clickIn(myRbts, "Herkese", R.id.btn_owned_setting_edit);
        waitForPage(ToneDetailsFragment.class);
        SeekBar duration = (SeekBar) main.findViewById(R.id.seekbar_duration_choice);
        // The edit page starts on the setting's current choice, 3.
        assertEquals(3, duration.getProgress());
        // Choice 6 is one month, 44640 minutes (31 days).
        duration.setProgress(6);
        click(main, R.id.button_accept);
        waitForDialog(SUCCESS);
        tapDialog(R.id.button_dialog_accept);
        waitUntil("edited", () -> texts(myRbts).contains("1 ay") && !texts(myRbts).contains("8 saat"));
        // After the edit, the setting for tone 104 is the second record, with timetype 6 and no
        // caller.
        assertTrue(record("settings").get(1).startsWith("104/6//"));

        // Deleting the one-number setting leaves only the edited setting for tone 104.
        clickIn(myRbts, "5321112233", R.id.btn_owned_setting_delete);
        waitUntil("deleted", () -> !texts(myRbts).contains("Güneşli Sabah"));
        assertEquals(1, record("settings").size());
        assertTrue(record("settings").get(0).startsWith("104/"));
    }

    @Test
    public void historySetsAgainAndDeletes() throws Exception {
        homeLoggedIn();
        setPaid(true);
        // Buys two tones straight at the endpoint with no setting, so History lists both.
        RbtApiEndpoint.provideEndpoint(main).obsBuyRbt("107").toBlocking().single();
        RbtApiEndpoint.provideEndpoint(main).obsBuyRbt("112").toBlocking().single();
        View history = openHistory();
        waitUntil("history", () -> texts(history).containsAll(Arrays.asList("Ilık Bir Akşam", "Eski Plaklar")));

        clickIn(history, "Ilık Bir Akşam", R.id.rbt_action_add);
        waitForPage(ToneDetailsFragment.class);
        // Accepting without touching the seekbar sends timetype 1, the "always" choice.
        click(main, R.id.button_accept);
        waitForDialog(SUCCESS);
        assertTrue(record("settings").get(0).startsWith("107/1//"));
        tapDialog(R.id.button_dialog_accept);
        View myRbts = waitForPage(MyRbtsFragment.class).getView();
        waitUntil("set again", () -> texts(myRbts).containsAll(Arrays.asList("Ilık Bir Akşam", "Süresiz")));

        View again = openHistory();
        // History then lists only the bought tone that has no active setting.
        waitUntil("only the ended one", () -> texts(again).contains("Eski Plaklar") && !texts(again).contains("Ilık Bir Akşam"));
        // In History this button switches to edit mode, which shows each row's delete button.
        again.findViewById(R.id.btnsearch).performClick();
        waitUntil("edit mode", () -> part(again, "Eski Plaklar", R.id.rbt_action_delete).isShown());
        clickIn(again, "Eski Plaklar", R.id.rbt_action_delete);
        waitUntil("deleted", () -> texts(again).contains("Geçmişiniz boş"));
        // Deleting from History removes tone 112 from the bought list, while 107 stays.
        assertEquals(Collections.singletonList("107"), record("bought"));
    }

    @Test
    public void myRbtsClosedWhileLoadingTakeNoLateAnswer() throws Exception {
        homeLoggedIn();
        setPaid(true);
        // Both list calls are held back through the returned subject, so the page is still loading
        // when closeAppThenAnswer closes the app and then lets the answers out.
        PublishSubject<Object> answers = holdAnswers("obsGetBoughtRbts", "obsGetSettings");
        menu("Tonlarım");
        closeAppThenAnswer(MyRbtsFragment.class, answers);
    }

    @Test
    public void historyClosedWhileLoadingTakesNoLateAnswer() throws Exception {
        homeLoggedIn();
        setPaid(true);
        PublishSubject<Object> answers = holdAnswers("obsGetBoughtRbts", "obsGetSettings");
        // History is reached through Settings' history button.
        menu("Ayarlar");
        waitForPage(SettingsFragment.class);
        click(main, R.id.btnhistory);
        closeAppThenAnswer(MyHistoryFragment.class, answers);
    }

    /** The time-left text of each duration choice leads back to the same choice (edit mode). */
    @Test
    public void timeLeftTextFollowsTheDuration() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        long hour = 3600000L;
        // Choices 0 to 6 in milliseconds: 1, 2, 4, 8 and 24 hours, then 168 hours (1 week) and 744
        // hours (31 days).
        long[] durations = {hour, 2 * hour, 4 * hour, 8 * hour, 24 * hour, 168 * hour, 744 * hour};
        // These are regular expressions. Choice 0 may read 58 or 59 minutes, because the end is
        // set 30 seconds short and format() drops the seconds.
        String[] texts = {"5[89] dakika", "2 saat", "4 saat", "8 saat", "1 gün", "1 hafta", "1 ay"};
        for (int choice = 0; choice < durations.length; choice++) {
            // As set a moment ago: the end is kept to the minute.
            String end = format(new Date(System.currentTimeMillis() + durations[choice] - 30000));
            String left = DateUtil.getDateDiffenceFromDateString(end, res);
            assertTrue(left, left.matches(texts[choice]));
            // Maps the end time back to the choice index.
            assertEquals(texts[choice], choice, DateUtil.convertDateStringToSeekbarValue(end, res));
        }
        String past = format(new Date(System.currentTimeMillis() - hour));
        // An end in the past reads as expired and maps to 7, the "always" choice.
        assertEquals("Süresi doldu", DateUtil.getDateDiffenceFromDateString(past, res));
        assertEquals(7, DateUtil.convertDateStringToSeekbarValue(past, res));
    }

    /** SetRBT gets timetype 6 and the chosen span for choices 0..6, timetype 1 for "always". */
    @Test
    public void setRbtSendsTheChosenSpan() throws Exception {
        homeLoggedIn();
        setPaid(true);
        // Minutes sent for each choice. The 267840 for choice 7 is 186 days, so even "always"
        // carries an end time.
        long[] minutes = {60, 120, 240, 480, 1440, 10080, 44640, 267840};
        for (int choice = 0; choice < minutes.length; choice++) {
            // A final copy for the lambda: after choice n the server holds n + 1 settings.
            int done = choice + 1;
            // Each call adds another setting for tone 101, so the record index equals the choice.
            new RbtApiFacade(main).rxSetRbt("101", String.valueOf(choice), true, new HashSet<String>());
            waitUntil("set " + choice, () -> record("settings").size() == done);
            String[] set = record("settings").get(choice).split("/");
            // Choice 7 is the "always" span with timetype 1; every other choice uses timetype 6.
            assertEquals(choice == 7 ? "1" : "6", set[1]);
            assertEquals(minutes[choice], minutes(set[3], set[4]));
        }
    }

    /** Logged in and paid, the details of a tone on Home. */
    private void openDetails() throws Exception {
        homeLoggedIn();
        setPaid(true);
        clickIn(main.findViewById(R.id.home_container), "Gönül Yarası", R.id.rbt_action_add);
        waitForPage(ToneDetailsFragment.class);
    }

    /**
     * Opens History through Settings and returns its root view.
     */
    private View openHistory() throws Exception {
        menu("Ayarlar");
        waitForPage(SettingsFragment.class);
        click(main, R.id.btnhistory);
        return waitForPage(MyHistoryFragment.class).getView();
    }

    /**
     * The stand-in's records of the user: "bought" gives tone ids; "settings" gives
     * toneIds/timeType/caller/start/end.
     */
    @SuppressWarnings("unchecked")
    private static List<String> record(String what) throws Exception {
        List<String> out = new ArrayList<>();
        // The list field named by what, taken from the server's account for GSM.
        for (Object item : (List<Object>) field(server.account(GSM), what)) {
            if (what.equals("bought")) {
                // Each bought item holds a tone, whose id is taken.
                out.add(String.valueOf(field(field(item, "tone"), "id")));
            } else {
                StringBuilder tones = new StringBuilder();
                // Tone ids are appended with no separator, so a setting of one tone, as in every
                // test here, gives just its id.
                for (Object owned : (List<Object>) field(item, "tones")) {
                    tones.append(field(field(owned, "tone"), "id"));
                }
                // Joined with "/" in the order the tests split on: index 1 is timeType, 2 the
                // caller, and 3 and 4 the times.
                out.add(tones + "/" + field(item, "timeType") + "/" + field(item, "callerNumber") + "/"
                        + field(item, "startTime") + "/" + field(item, "endTime"));
            }
        }
        return out;
    }

    /**
     * Minute precision in the default time zone, the same pattern that minutes() parses.
     */
    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /**
     * Whole minutes between two times in that pattern; for example, 10:00 and 18:00 on one day
     * give 480.
     */
    private static long minutes(String start, String end) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return (f.parse(end).getTime() - f.parse(start).getTime()) / 60000;
    }
}
