/*
 * Robolectric tests for the blocked-numbers screen, plus plain unit tests of the number rule and
 * of the list's sorting and grouping. The UI tests go from the settings page to
 * BlockedNumbersFragment, add numbers through AddNewBlockedContactsActivity and GuideActivity, and
 * compare the rows with the server account's blacklist. The startAdding and finishAdding helpers
 * share the adding field, so each finishAdding must follow its own startAdding. SlowContacts uses
 * static semaphores to hold a contacts query on its own thread while the test closes the app.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.StickyBlockedAdapter;
import com.talleria.rbtpicker.util.ValidationUtils;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blocked numbers: the list, adding typed or picked numbers, removing one; the rules under it. */
public class BlockedNumbersTest extends AppTestBase {

    @Test
    public void blockedNumbersAreAddedTypedOrPickedListedByNameAndRemoved() throws Exception {
        // Three mobile numbers in different formats and one landline; the number typed later
        // matches the first contact, so its row shows that contact's name.
        contacts(new String[]{"ayşe yılmaz", "0532 111 22 33"}, new String[]{"Can Demir", "+90 (533) 444 55 66"},
                new String[]{"Çiğdem Ak", "5355556677"}, new String[]{"Ev", "0212 555 11 22"});
        homeLoggedIn();
        setPaid(true);
        menu("Ayarlar");
        waitForPage(SettingsFragment.class).getView().findViewById(R.id.btnblocked).performClick();
        final BlockedNumbersFragment blocked = waitForPage(BlockedNumbersFragment.class);

        // typed: empty, not 10 digits starting with 5, then a number of a contact
        Activity add = startAdding(blocked);
        TextView number = (TextView) add.findViewById(R.id.text_blocking_number);
        // Each check opens a dialog that must be dismissed with tapDialog before the next tap.
        add.findViewById(R.id.button_block_number).performClick();
        assertEquals("Eklemek istediğiniz numarayı belirtiniz.", dialogText());
        tapDialog(R.id.button_dialog_accept);
        // A leading 0 makes the first one eleven digits long, and the second one starts with +90,
        // so both break the rule tested in blockedNumberMustBeTenCharactersStartingWithFive.
        for (String wrong : new String[]{"05321112233", "+905321112"}) {
            number.setText(wrong);
            add.findViewById(R.id.button_block_number).performClick();
            assertTrue(dialogText().contains("\"10\" haneli"));
            tapDialog(R.id.button_dialog_accept);
        }
        number.setText("5321112233");
        add.findViewById(R.id.button_block_number).performClick();
        // A valid number makes the activity finish itself, and finishAdding passes its result back
        // to the main activity.
        finishAdding(add);
        waitForRow(blocked, "Ayşe yılmaz");

        // picked from the contacts: the blocked one is ticked and fixed, a landline is refused
        add = startAdding(blocked);
        add.findViewById(R.id.button_add_guide).performClick();
        // The recorded pick intent starts a real GuideActivity, and its result is later delivered
        // with that same intent, so the request matches.
        Intent pick = started(add).intent;
        Activity guide = Robolectric.buildActivity(GuideActivity.class, new Intent(pick)).setup().get();
        // Waits until the last contact, Ev, is in the list.
        waitUntil("the contacts", () -> guide.findViewById(R.id.person_list) != null
                && texts(guide.findViewById(R.id.person_list)).contains("Ev"));
        CheckBox ayse = (CheckBox) guideRow(guide, "ayşe yılmaz").findViewById(R.id.person_checkbox_item);
        // The contact that is already blocked appears ticked but cannot be changed.
        assertTrue(ayse.isChecked() && !ayse.isEnabled());
        guideRow(guide, "Can Demir").performClick();
        guideRow(guide, "Çiğdem Ak").performClick();
        guideRow(guide, "Ev").performClick();
        guide.findViewById(R.id.button_selection_done).performClick();
        // The Ev landline is selected, so Done is refused; tapping Ev again deselects it, and the
        // second Done returns Can Demir and Çiğdem Ak.
        assertEquals(guide.getString(R.string.guide_blocked_invalid_number_error), dialogText());
        tapDialog(R.id.button_dialog_accept);
        guideRow(guide, "Ev").performClick();
        guide.findViewById(R.id.button_selection_done).performClick();
        shadowOf(add).receiveResult(pick, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        finishAdding(add);
        waitForRow(blocked, "Çiğdem Ak");
        // Each row gives the remove label, the name, the number in parentheses and the section
        // letter; "+90 (533) 444 55 66" is listed as 5334445566.
        assertEquals(Arrays.asList("KALDIR", "Ayşe yılmaz", "(5321112233)", "A", "KALDIR", "Can Demir", "(5334445566)", "C",
                "KALDIR", "Çiğdem Ak", "(5355556677)", "Ç"), texts(blocked.getView().findViewById(R.id.list)));
        assertEquals(Arrays.asList("5321112233", "5334445566", "5355556677"), blacklist());

        remove(blocked, "Can Demir");
        assertEquals(Arrays.asList("5321112233", "5355556677"), blacklist());
        remove(blocked, "Ayşe yılmaz");
        remove(blocked, "Çiğdem Ak");
        assertTrue(blacklist().isEmpty());
        // After the last removal, the page shows the empty-list title.
        assertTrue(texts(blocked.getView()).contains(main.getString(R.string.empty_blocked_numbers_list_title)));
    }

    @Test
    public void theTitleTappedWhileTheListLoadsThenTheListComes() throws Exception {
        homeLoggedIn();
        setPaid(true);
        // The server's obsGetBlackList answer is held back until the subject emits, so the title
        // is tapped while the request is still open.
        PublishSubject<Object> list = holdAnswers("obsGetBlackList");
        menu("Ayarlar");
        waitForPage(SettingsFragment.class).getView().findViewById(R.id.btnblocked).performClick();
        // PublishSubject does not replay, so the test waits for a subscriber before calling
        // onNext; otherwise the answer would be lost.
        waitUntil("the list asked", () -> page() instanceof BlockedNumbersFragment && list.hasObservers());
        page().getView().findViewById(R.id.text_page_title).performClick();
        list.onNext(true);
        waitUntil("the empty list", () -> pageTexts().contains(main.getString(R.string.empty_blocked_numbers_list_title)));
    }

    /** A long phone book: it answers when the test lets it, on the thread that asked. */
    public static class SlowContacts extends Contacts {
        /**
         * These fields are static because Robolectric creates the provider itself. asked is
         * released when a query starts, and answer controls when it returns.
         */
        static Semaphore asked, answer;
        static Thread reader;
        static Throwable crash;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            reader = Thread.currentThread();
            // Records any exception thrown on the query thread so the test can check that there
            // was none.
            reader.setUncaughtExceptionHandler((thread, e) -> crash = e);
            asked.release();
            answer.acquireUninterruptibly();
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void closedWhileTheContactsLoadTheLoadEndsWithItsProgress() throws Exception {
        homeLoggedIn();
        setPaid(true);
        menu("Ayarlar");
        View settings = waitForPage(SettingsFragment.class).getView();
        contacts();
        SlowContacts.asked = new Semaphore(0);
        SlowContacts.answer = new Semaphore(0);
        SlowContacts.crash = null;
        // Installs SlowContacts as the provider for the contacts authority before the page that
        // queries it opens.
        Robolectric.setupContentProvider(SlowContacts.class, ContactsContract.AUTHORITY);
        settings.findViewById(R.id.btnblocked).performClick();
        // Polls until the query has started and is blocked on answer.
        waitUntil("the contacts asked", SlowContacts.asked::tryAcquire);
        // The app closes while the query is blocked. The query is then released, the reader thread
        // is joined so it has finished, and the posted main-thread work runs before the checks.
        closeApp();
        SlowContacts.answer.release();
        SlowContacts.reader.join();
        idle();
        assertNull(SlowContacts.crash);
        assertFalse(SysabexProgress.isDialogOpen());
    }

    @Test
    public void blockedNumberMustBeTenCharactersStartingWithFive() {
        assertTrue(ValidationUtils.isValidPhoneNo("5321112233"));
        // The cases are empty, ten digits starting with 0, nine digits, eleven digits, and ten
        // characters that start with +90.
        for (String wrong : new String[]{"", "0532111223", "532111223", "53211122334", "+905321112"}) {
            assertFalse(wrong, ValidationUtils.isValidPhoneNo(wrong));
        }
    }

    @Test
    public void blockedListIsGroupedByFirstLetterInTurkishOrderWithNumbersFirst() {
        // The map is keyed by number and the value is the name; the entry whose name is its own
        // number should go under #.
        Map<String, String> names = new TreeMap<>();
        names.put("5301234567", "Zeynep Kaya");
        names.put("5311234567", "Çiğdem Ak");
        names.put("5321234567", "Can Demir");
        names.put("5331234567", "5331234567");
        names.put("5341234567", "Ayşe Yılmaz");
        names.put("5351234567", "Cem Uç");
        BlockedNumbersFragment fragment = new BlockedNumbersFragment();
        @SuppressWarnings("unchecked")
        Map<String, String> sorted = BlockedNumbersFragment.sortByValue(names, fragment.new ValueComparator(names));
        StickyBlockedAdapter adapter = new StickyBlockedAdapter(RuntimeEnvironment.getApplication(), sorted);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A header is collected only where the header id changes from the row before, so Can
            // Demir and Cem Uç give a single C.
            if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                TextView header = (TextView) adapter.getHeaderView(i, null, null).findViewById(R.id.text1);
                headers.add(header.getText().toString());
            }
        }
        assertEquals(Arrays.asList("#", "A", "C", "Ç", "Z"), headers);
        // All six entries survive the sort, including both names under C.
        assertEquals(6, sorted.size());

        // emptied, then restored: the names and their sections come back
        adapter.clear();
        assertEquals(0, adapter.getCount());
        // After clear empties the adapter, restore brings back all the rows, and the sections come
        // back as characters.
        adapter.restore();
        assertEquals(6, adapter.getCount());
        assertEquals(Arrays.asList('#', 'A', 'C', 'Ç', 'Z'), Arrays.asList(adapter.getSections()));
    }

    /** What the blocked-numbers page started AddNewBlockedContactsActivity with. */
    private Intent adding;

    private Activity startAdding(BlockedNumbersFragment blocked) throws Exception {
        // started(main) returns the intent that the main activity started last.
        blocked.getView().findViewById(R.id.btnsearch).performClick();
        adding = started(main).intent;
        assertEquals(AddNewBlockedContactsActivity.class.getName(), adding.getComponent().getClassName());
        return Robolectric.buildActivity(AddNewBlockedContactsActivity.class, new Intent(adding)).setup().get();
    }

    private void finishAdding(Activity add) {
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** Waits until the name is listed with its remove button, and returns the button. */
    private View waitForRow(BlockedNumbersFragment blocked, String name) throws Exception {
        // The test also waits for the progress dialog to close, so the next tap does not happen
        // while a request is running.
        waitUntil(name + " listed", () -> part(blocked.getView(), name, R.id.btnremove) != null
                && !SysabexProgress.isDialogOpen());
        return part(blocked.getView(), name, R.id.btnremove);
    }

    private void remove(BlockedNumbersFragment blocked, String name) throws Exception {
        waitForRow(blocked, name).performClick();
        // A removal counts as done only when the name is gone and no progress dialog is open.
        waitUntil(name + " removed", () -> !texts(blocked.getView()).contains(name) && !SysabexProgress.isDialogOpen());
    }

    private static View guideRow(Activity guide, String name) {
        return row(guide.findViewById(R.id.person_list), name, R.id.bottomLine);
    }

    /** The stand-in's blacklist of the user (its contactMsisdn values, sorted). */
    private static List<String> blacklist() throws Exception {
        List<String> numbers = new ArrayList<>();
        // Reads the account's private blacklist for GSM by reflection, then each entry's
        // contactMsisdn.
        for (Object block : (List<?>) field(server.account(GSM), "blacklist")) {
            numbers.add((String) field(block, "contactMsisdn"));
        }
        // Sorted so that the comparison does not depend on the order the server keeps.
        Collections.sort(numbers);
        return numbers;
    }
}
