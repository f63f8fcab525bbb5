/*
 * Checks subscription in two ways. The first three tests drive the package page and the
 * subscribing activities through their views. The last two call RbtApiFacade directly, with
 * answerWith swapping every API call for one that answers through the Retrofit callback at once.
 * Results are read from the app's isSubscriber and isSubStatusKnown flags. They are also read from
 * the SubscriptionVerifiedEvents that listen collects from the Otto bus, in the order they are
 * posted.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.squareup.otto.Subscribe;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.event.SubscriptionVerifiedEvent;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.IsSubscriber;
import com.talleria.rbtpicker.model.IsSubscriberResult;
import com.talleria.rbtpicker.widget.SysabexProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The package page and the subscription (a purchase the billing stand-in refuses), and the rules
 * the subscription gate rests on.
 */
public class SubscribeTest extends AppTestBase {

    @Test
    public void packagesShowsUnpaidStatusWithSubscribeButton() throws Exception {
        homeLoggedIn();
        menu("Aboneliğim");
        PackagesFragment packages = waitForPage(PackagesFragment.class);
        View unpaid = packages.getView().findViewById(R.id.layout_nogiftnostd);
        waitUntil("status", () -> unpaid.getVisibility() == View.VISIBLE);
        // The unpaid layout must show the package name and its price.
        assertTrue(texts(unpaid).containsAll(java.util.Arrays.asList("ÇalarkenDinlet Aylık Paket", "4,99 TL")));
        assertEquals(View.GONE, packages.getView().findViewById(R.id.layout_nogiftyesstd).getVisibility());

        click(main, R.id.btn_nogiftnostd_subs_accept);
        subscriptionOffer();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void packagesClosedBeforeTheStatusCameTakeNoLateAnswer() throws Exception {
        homeLoggedIn();
        List<Callback<IsSubscriber>> asked = new ArrayList<>();
        com.talleria.rbtpicker.api.RbtApi real = com.talleria.rbtpicker.api.RbtApiEndpoint.provideEndpoint(main);
        answerWith((proxy, method, args) -> method.getName().equals("isSubscriber")
                ? asked.add((Callback<IsSubscriber>) args[1]) : method.invoke(real, args));
        menu("Aboneliğim");
        waitUntil("the status asked", () -> page() instanceof PackagesFragment && !asked.isEmpty());
        closeApp();
        IsSubscriber answer = new IsSubscriber();
        answer.result = new IsSubscriberResult();
        answer.result.giftSubscriber = "false";
        answer.result.subscriber = "false";
        // The answer comes after closeApp. The check is that no progress dialog is left open by
        // it.
        asked.get(0).success(answer, null);
        assertFalse(SysabexProgress.isDialogOpen());
    }

    @Test
    public void subscribeNeedsTheAgreementAndTheRefusalOpensNoGatedPage() throws Exception {
        homeLoggedIn();
        menu("Tonlarım");
        ShadowActivity.IntentForResult offer = subscriptionOffer();
        // The main activity is paused while SubscribingActivity is built separately from the
        // intent the offer started.
        controller.pause();
        SubscribingActivity subscribing = Robolectric.buildActivity(SubscribingActivity.class, offer.intent).setup().get();
        click(subscribing, R.id.button_subs_accept);
        assertTrue(dialogText().startsWith("Devam etmek için lütfen kullanıcı sözleşmesini onaylayınız."));
        // Accepting without the agreement shows the dialog and keeps the page open.
        assertFalse(subscribing.isFinishing());

        click(subscribing, R.id.textview_info);
        // Tapping the info text must ask for SubscribingInfoActivity with request code 100.
        ShadowActivity.IntentForResult read = requested(subscribing, SubscribingInfoActivity.class, 100);
        SubscribingInfoActivity info = Robolectric.buildActivity(SubscribingInfoActivity.class, read.intent).setup().get();
        WebView agreement = (WebView) info.findViewById(R.id.webview_user_agreement_text);
        waitUntil("agreement", () -> shadowOf(agreement).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(agreement).getLastLoadDataWithBaseURL().data.contains("ÇalarkenDinlet Abonelik Sözleşmesi"));
        ((CheckBox) info.findViewById(R.id.checkBox_subs_info_detail)).setChecked(true);
        click(info, R.id.button_subs_info_accept);
        // Info's result code is handed back to the subscribing page by hand, and that result must
        // tick its agreement box.
        shadowOf(subscribing).receiveResult(read.intent, shadowOf(info).getResultCode(), null);
        assertTrue(((CheckBox) subscribing.findViewById(R.id.checkbox_subscribing)).isChecked());
        click(subscribing, R.id.button_subs_accept);
        assertEquals(Activity.RESULT_OK, shadowOf(subscribing).getResultCode());

        // Main receives RESULT_OK from the offer. On resume the purchase is refused with the
        // failure dialog, and no gated page opens.
        shadowOf(main).receiveResult(offer.intent, Activity.RESULT_OK, null);
        controller.resume();
        waitForDialog("İşleminiz gerçekleştirilemedi.");
        assertNull(page());
        assertFalse(app().isSubscriber);

        menu("Tonlarım");
        // Asking again for a gated page brings the offer back, because the refusal did not mark
        // the user subscribed.
        subscriptionOffer();
        assertNull(page());
    }

    /** Subscriber = gift or paid; an incomplete answer counts as not subscribed. */
    @Test
    @SuppressWarnings("unchecked")
    public void verifySubscriptionCountsGiftOrPaidOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<SubscriptionVerifiedEvent> events = listen();
        // Each row is {giftSubscriber, subscriber}. Row 0 is gift only, row 1 paid only, row 2
        // neither, and row 3 has no gift value at all. The two arrays below give the expected flag
        // and button for each row by index.
        String[][] answers = {{"true", "false"}, {"false", "true"}, {"false", "false"}, {null, "true"}};
        boolean[] subscriber = {true, true, false, false};
        boolean[] subscribeButton = {false, true, true, false};
        for (int i = 0; i < answers.length; i++) {
            IsSubscriber answer = new IsSubscriber();
            answer.result = new IsSubscriberResult();
            answer.result.giftSubscriber = answers[i][0];
            answer.result.subscriber = answers[i][1];
            answer.result.message = "";
            answerWith((proxy, method, args) -> {
                ((Callback<IsSubscriber>) args[1]).success(answer, null);
                return null;
            });
            // The flag is cleared before each call, so the assertion below proves this call set it
            // again.
            app().isSubStatusKnown = false;
            new RbtApiFacade(activity).verifySubscription();
            idle();
            assertEquals("answer " + i, subscriber[i], app().isSubscriber);
            assertTrue(app().isSubStatusKnown);
            // events.get(i) relies on exactly one event being posted for each call, in order.
            assertEquals("answer " + i, subscribeButton[i], events.get(i).showSubscriberButton);
        }
    }

    /** Only a "true" SubscribeUser answer marks the user subscribed. */
    @Test
    @SuppressWarnings("unchecked")
    public void subscribeUserMarksSubscribedOnlyOnTrue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<SubscriptionVerifiedEvent> events = listen();
        // "false" comes first, so events.get(0) holds the failure message checked below.
        for (String result : new String[] {"false", "true"}) {
            AuthResult answer = new AuthResult();
            answer.result = result;
            answerWith((proxy, method, args) -> {
                ((Callback<AuthResult>) args[0]).success(answer, null);
                return null;
            });
            new RbtApiFacade(activity).subscribeUser();
            idle();
            assertEquals(result.equals("true"), app().isSubscriber);
        }
        assertEquals("Abonelik işleminiz tamamlanamadı. Lütfen daha sonra tekrar deneyiniz.",
                events.get(0).subscriptionMessage);
    }

    /** Collects the SubscriptionVerifiedEvents posted on the bus. */
    private static List<SubscriptionVerifiedEvent> listen() {
        List<SubscriptionVerifiedEvent> events = new ArrayList<>();
        // An anonymous object with an @Subscribe method is registered on the shared bus. Each
        // event it receives is added to the returned list.
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void verified(SubscriptionVerifiedEvent event) {
                events.add(event);
            }
        });
        return events;
    }
}
