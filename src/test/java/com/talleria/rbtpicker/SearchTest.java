/*
 * Drives the search page through its views: it opens search from the home or a list page, types
 * into the box, and reads the tone list, the artist list and the highlighted match in each row.
 * The last three tests use answerWith to put a proxy in front of the API. The proxy passes each
 * call on to the real endpoint, except the search it holds back on a PublishSubject or fails with
 * an error. This lets them check late answers, failures and closing the search while an answer is
 * still on its way.
 */
package com.talleria.rbtpicker;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.model.SearchArtistAnswer;
import com.talleria.rbtpicker.model.SearchToneAnswer;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The search box over the page: tones, artists, an artist's tones, and a search that finds nothing. */
public class SearchTest extends AppTestBase {

    @Test
    public void typingSearchesTonesAndArtistsAndAnArtistOpensHisTones() throws Exception {
        homeAsGuest();
        main.findViewById(R.id.home_container).findViewById(R.id.btnsearch).performClick();
        pass(800);
        final ListView tones = (ListView) main.findViewById(R.id.tone_list);
        final ListView artists = (ListView) main.findViewById(R.id.artist_list);
        ((EditText) main.findViewById(R.id.etxt_search_box)).setText("ka");
        waitUntil("results", () -> tones.getAdapter() != null && artists.getAdapter() != null);
        // Each tone row gives its title and then its singer, so these ten texts are five tones, in
        // the order the search returned them.
        assertEquals(Arrays.asList("Gönül Yarası", "Elif Kaya", "Kır Çiçeği", "Elif Kaya", "Ayrılık Şarkısı", "Elif Kaya",
                "Mavi Kapı", "Selin Öztürk", "Kalbimin Sesi", "Kerem Şahin"), texts(tones));
        View row = tones.getChildAt(0);
        // Row 0 matches "ka" only in its singer ("Kaya"), so its title carries no highlight.
        assertNull(marked(row, R.id.rbt_song_title));
        // The highlight covers the text as it is shown, so typing "ka" marks "Ka" in "Kaya".
        assertEquals("Ka", marked(row, R.id.rbt_song_singer));
        // Row 3 is "Mavi Kapı", which matches in its title ("Kapı"), so the title carries the
        // highlight this time.
        assertEquals("Ka", marked(tones.getChildAt(3), R.id.rbt_song_title));

        main.findViewById(R.id.button_SearchByArtist).performClick();
        pass(300);
        // Of the five tones' singers, only "Elif Kaya" contains "ka", so the artist tab lists just
        // that one name.
        assertEquals(Arrays.asList("Elif Kaya"), texts(artists));
        assertEquals("Ka", marked(artists.getChildAt(0), R.id.txt_artist_name));
        artists.getChildAt(0).performClick();
        waitUntil("artist's tones", () -> pageTexts().size() > 1);
        // Opening an artist empties the search frame, and the artist's page shows in its place.
        assertTrue(texts(main.findViewById(R.id.search_frame_container)).isEmpty());
        // The artist's page shows the name first and then its three tones, each with its title
        // followed by the singer.
        assertEquals(Arrays.asList("Elif Kaya", "Gönül Yarası", "Elif Kaya", "Kır Çiçeği", "Elif Kaya",
                "Ayrılık Şarkısı", "Elif Kaya"), pageTexts());
    }

    @Test
    public void aSearchFindingNothingShowsAnEmptyListAndFromAListPageAnArtistStillOpens() throws Exception {
        homeAsGuest();
        seeMore(1).performClick();
        waitUntil("list", () -> pageTexts().contains("Sevdalı Rüzgar"));
        main.findViewById(R.id.frame_container).findViewById(R.id.btnsearch).performClick();
        pass(800);
        final ListView tones = (ListView) main.findViewById(R.id.tone_list);
        final ListView artists = (ListView) main.findViewById(R.id.artist_list);
        EditText box = (EditText) main.findViewById(R.id.etxt_search_box);
        box.setText("zzz");
        waitUntil("no results", () -> tones.getAdapter() != null && artists.getAdapter() != null);
        // A search with no hits still sets both adapters, which is why the wait above checks for
        // non-null adapters and not for a count.
        assertEquals(0, tones.getAdapter().getCount());
        assertEquals(0, artists.getAdapter().getCount());

        box.setText("Selin");
        // Once the adapters exist, a later search fills them again, so here the wait checks the
        // counts.
        waitUntil("results", () -> tones.getAdapter().getCount() > 0 && artists.getAdapter().getCount() > 0);
        main.findViewById(R.id.button_SearchByArtist).performClick();
        pass(300);
        artists.getChildAt(0).performClick();
        waitUntil("artist's tones", () -> pageTexts().contains("Çay Bahçesi"));
        assertEquals(Arrays.asList("Selin Öztürk", "Çay Bahçesi", "Selin Öztürk", "Güneşli Sabah", "Selin Öztürk",
                "Mavi Kapı", "Selin Öztürk"), pageTexts());
        main.onBackPressed();
        pass(800);
        // Going back from the artist returns to the list page that the search was opened from, not
        // to home.
        assertEquals("Yeni Çıkanlar", pageTexts().get(0));
    }

    /** The answer for the text typed before comes after the one for the text now: it is not shown. */
    @Test
    public void theAnswerForAnEarlierTextComingLateDoesNotReplaceTheResults() throws Exception {
        homeAsGuest();
        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        // The real answer for "ka" is fetched in advance with a blocking call, so the test can
        // hand it over late through the subject.
        SearchToneAnswer ka = real.obsSearchTones("ka").toBlocking().single();
        PublishSubject<SearchToneAnswer> late = PublishSubject.create();
        // Only a tone search for exactly "ka" gets the subject, which has not emitted yet. Every
        // other call goes to the real endpoint.
        answerWith((proxy, method, args) -> method.getName().equals("obsSearchTones") && "ka".equals(args[0])
                ? late : method.invoke(real, args));
        EditText box = openSearch();
        final ListView tones = (ListView) main.findViewById(R.id.tone_list);
        box.setText("ka");
        // "Selin" is typed while the "ka" answer is still held back, so the real answer for
        // "Selin" is the one that fills the list.
        box.setText("Selin");
        waitUntil("results", () -> tones.getAdapter() != null && tones.getChildCount() > 0);
        List<String> selin = texts(tones);
        // The "ka" answer arrives last. The list must keep the "Selin" rows it already shows.
        late.onNext(ka);
        pass(100);
        assertEquals(selin, texts(tones));
    }

    /** A tone search and an artist search that fail (no network) leave later typing searching. */
    @Test
    public void aFailedSearchLeavesTheNextOneWorking() throws Exception {
        homeAsGuest();
        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        // Both search methods, tones and artists, fail with an IOException for "zzz". Any other
        // text goes through to the real endpoint.
        answerWith((proxy, method, args) -> method.getName().startsWith("obsSearch") && "zzz".equals(args[0])
                ? Observable.error(new IOException("no network")) : method.invoke(real, args));
        EditText box = openSearch();
        final ListView tones = (ListView) main.findViewById(R.id.tone_list);
        final ListView artists = (ListView) main.findViewById(R.id.artist_list);
        box.setText("zzz");
        pass(300);
        box.setText("Selin");
        waitUntil("results", () -> tones.getAdapter() != null && artists.getAdapter() != null);
        // Results for "Selin" in both lists show that the two errors did not stop later typing
        // from starting new searches.
        assertTrue(tones.getAdapter().getCount() > 0 && artists.getAdapter().getCount() > 0);
    }

    /**
     * The search closed while its answer is on the way drops it; the app closed (e.g. turned) right
     * after the search opens fails nothing later.
     */
    @Test
    public void searchClosedWhileItsAnswerIsOnTheWayAndAppClosedRightAfterItOpens() throws Exception {
        homeAsGuest();
        RbtApi real = RbtApiEndpoint.provideEndpoint(main);
        PublishSubject<SearchArtistAnswer> late = PublishSubject.create();
        answerWith((proxy, method, args) -> method.getName().equals("obsSearchArtists") ? late : method.invoke(real, args));
        openSearch().setText("ka");
        // An observer on the subject shows that typing did start an artist search, which is still
        // waiting for its answer.
        assertTrue(late.hasObservers());
        main.findViewById(R.id.search_frame_container).findViewById(R.id.btnleftmenu).performClick();
        idle();
        // Closing the search with the left-menu button must unsubscribe from the answer that is
        // still pending.
        assertFalse(late.hasObservers());

        main.findViewById(R.id.home_container).findViewById(R.id.btnsearch).performClick();
        idle();
        // The activity is torn down just after the search reopens. The test passes as long as
        // nothing throws while the time passes after it.
        controller.pause().stop().destroy();
        controller = null;
        pass(600);
    }

    private EditText openSearch() {
        main.findViewById(R.id.home_container).findViewById(R.id.btnsearch).performClick();
        pass(800);
        return (EditText) main.findViewById(R.id.etxt_search_box);
    }

    /** The part of the row's text drawn in the highlight colour, or null. */
    private static String marked(View row, int textViewId) {
        // Only Spanned text can carry spans, and plain text gives null. Only the first
        // ForegroundColorSpan counts: for "Mavi Kapı" with a span over 5 to 7, the result is "Ka".
        CharSequence text = ((TextView) row.findViewById(textViewId)).getText();
        ForegroundColorSpan[] spans = text instanceof Spanned
                ? ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class) : new ForegroundColorSpan[0];
        return spans.length == 0 ? null
                : text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString();
    }
}
