/*
 * Robolectric tests of the Help pages reached through the left menu: the FAQ expandable list and
 * the contact form. The contact-form tests compare the test server's feedback entries before and
 * after sending, to prove what was or was not sent. A Google-type account is added before each
 * test so that the form can fill in its email field.
 */
package com.talleria.rbtpicker;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help: the FAQ, and the contact form. */
public class HelpContactTest extends AppTestBase {

    /**
     * Grants the accounts permission and adds a Google-type account, which the contact form reads
     * for its email field.
     */
    @Before
    public void googleAccountOnThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ayse.yilmaz@example.com", "com.google"));
    }

    @Test
    public void faqListsTheQuestionsAndOpensOneAnswerAtATime() throws Exception {
        homeAsGuest();
        menu("Yardım", "Sıkça Sorulan Sorular");
        HelpFragment help = waitForPage(HelpFragment.class);
        ExpandableListView faq = (ExpandableListView) help.getView().findViewById(R.id.expLvHelp);
        // While collapsed, the list shows only the five questions.
        assertEquals(Arrays.asList("Çalma sesi (bekletme tonu) nedir?", "Bir tonu nasıl ayarlarım?",
                "Belirli kişilere farklı ton dinletebilir miyim?", "Kendi sesimi ton olarak kaydedebilir miyim?",
                "Aboneliğimi nasıl iptal ederim?"), texts(faq));

        tapQuestion(faq, 1);
        assertTrue(texts(faq).contains("Tonu seçin, kimlere ve ne kadar süreyle dinletmek istediğinizi belirleyip onaylayın."));
        // Opening a second question closes the first one. The six rows are five questions plus one
        // answer, and the open answer sits right after its question.
        tapQuestion(faq, 3);
        List<String> shown = texts(faq);
        assertTrue(shown.get(shown.indexOf("Kendi sesimi ton olarak kaydedebilir miyim?") + 1).startsWith("Evet. Ses kaydı"));
        assertEquals(6, shown.size());
    }

    @Test
    public void contactFormShowsTheMessageOfEachEmptyOrWrongFieldAndSendsNothing() throws Exception {
        homeAsGuest();
        // The feedback count before the cases, to prove afterwards that none of them sent
        // anything.
        int before = server.feedback().size();
        View form = openContactUs();
        TextView email = (TextView) form.findViewById(R.id.editTextEmail);
        TextView msisdn = (TextView) form.findViewById(R.id.editTextMsisdn);
        assertEquals("ayse.yilmaz@example.com", email.getText().toString());
        assertEquals("", msisdn.getText().toString());
        assertTrue(msisdn.isEnabled());

        // Each case corrects the field that failed before, so the next check is the one that
        // fails: empty email, malformed email, empty number, short number and blank message. A
        // message of only spaces counts as empty.
        String[][] cases = {{"", "", ""}, {"ayse@", "", ""}, {"ayse@example.com", "", ""},
                {"ayse@example.com", "12345", ""}, {"ayse@example.com", "05301112233", "  "}};
        int[] messages = {R.string.contact_us_error_email_empty, R.string.contact_us_error_email_invalid,
                R.string.contact_us_error_msisdn_empty, R.string.contact_us_error_msisdn_invalid,
                R.string.contact_us_error_message_empty};
        for (int i = 0; i < cases.length; i++) {
            email.setText(cases[i][0]);
            msisdn.setText(cases[i][1]);
            ((TextView) form.findViewById(R.id.editTextMessage)).setText(cases[i][2]);
            form.findViewById(R.id.buttonSend).performClick();
            // The message at the same index must show, and the dialog is dismissed before the next
            // case.
            assertEquals(main.getString(messages[i]), dialogText());
            tapDialog(R.id.button_dialog_accept);
        }
        // Runs pending work first, so any send started by a case would be counted.
        idle();
        assertEquals(before, server.feedback().size());
    }

    @Test
    public void contactFormOfASignedInUserHasTheNumberFixedAndSendsTheFeedback() throws Exception {
        homeLoggedIn();
        View form = openContactUs();
        // When logged in, the number field holds GSM and cannot be edited.
        TextView msisdn = (TextView) form.findViewById(R.id.editTextMsisdn);
        assertEquals(GSM, msisdn.getText().toString());
        assertFalse(msisdn.isEnabled());
        ((TextView) form.findViewById(R.id.editTextMessage)).setText("Kendi sesimi nasıl silerim?");
        form.findViewById(R.id.buttonSend).performClick();
        waitUntil("the answer", () -> main.getString(R.string.contact_us_send_result_seccessful).equals(dialogText()));
        Map<String, String> sent = server.feedback().get(server.feedback().size() - 1);
        // Both the typed number and the session number are GSM.
        assertEquals("ayse.yilmaz@example.com " + GSM + " " + GSM,
                sent.get("email") + " " + sent.get("usermsisdn") + " " + sent.get("sessionMsisdn"));
        // The sent message is the typed text followed by app details joined with <br />, including
        // the number.
        assertTrue(sent.get("message").startsWith("Kendi sesimi nasıl silerim?<br /><br />App. Version: "));
        assertTrue(sent.get("message").contains("<br />MSISDN: " + GSM + "<br />"));

        tapDialog(R.id.button_dialog_accept);
        // Accepting the result dialog returns to Home, where no page is open on top.
        waitUntil("home", () -> page() == null);
    }

    private View openContactUs() throws Exception {
        menu("Yardım", "Bize Ulaşın");
        return waitForPage(ContactUsFragment.class).getView();
    }

    /**
     * Turns a group index into its flat list position, then into a child index relative to the
     * first visible row, because getChildAt counts only rows that are laid out. The group index
     * also serves as the click id.
     */
    private static void tapQuestion(ExpandableListView faq, int question) {
        int flat = faq.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(question));
        faq.performItemClick(faq.getChildAt(flat - faq.getFirstVisiblePosition()), flat, question);
        idle();
    }
}
