/*
 * Steps a page index through two parallel resource arrays and redraws the title, text, page
 * indicator and button label from that index at each step. The tour flag is written in onCreate
 * before any page is drawn, so leaving the tour early still counts as having seen it.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talleria.rbtpicker.listeners.DebouncedOnClickListener;
import com.talleria.rbtpicker.util.SharedPrefUtils;

/**
 * First-run tour: a few pages of text stepped through with one button, "İleri" then "Başla" on the
 * last page, which ends the tour with RESULT_OK. Opening it records "didAppTourOpenedBefore", the
 * flag MainActivity reads, so the tour shows only once.
 */
public class AppTourActivity extends Activity {

    private static final String PREF_APP_TOUR_OPENED = "didAppTourOpenedBefore";

    /**
     * Must hold as many entries as PAGE_TEXTS, because the page count comes from PAGE_TEXTS alone;
     * a shorter title array would be indexed past its end.
     */
    private static final int[] PAGE_TITLES = {
            R.string.app_tour_page_1_title, R.string.app_tour_page_2_title, R.string.app_tour_page_3_title};
    private static final int[] PAGE_TEXTS = {
            R.string.app_tour_page_1_text, R.string.app_tour_page_2_text, R.string.app_tour_page_3_text};

    private TextView txtTitle;
    private TextView txtText;
    private TextView txtIndicator;
    private Button btnNext;
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tour);

        SharedPrefUtils.setSharedBoolean(this, PREF_APP_TOUR_OPENED, true);

        txtTitle = (TextView) findViewById(R.id.app_tour_title);
        txtText = (TextView) findViewById(R.id.app_tour_text);
        txtIndicator = (TextView) findViewById(R.id.app_tour_indicator);
        btnNext = (Button) findViewById(R.id.app_tour_next);

        btnNext.setOnClickListener(new DebouncedOnClickListener(200) {
            @Override
            public void onDebouncedClick(View v) {
                // With three pages, clicks on pages 0 and 1 move forward. A click on page 2, where
                // 2 equals length - 1, finishes instead.
                if (currentPage < PAGE_TEXTS.length - 1) {
                    currentPage++;
                    showPage();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        showPage();
    }

    private void showPage() {
        txtTitle.setText(PAGE_TITLES[currentPage]);
        txtText.setText(PAGE_TEXTS[currentPage]);
        // Passes the 1-based page and the total, so the first of three pages gets 1 and 3.
        txtIndicator.setText(getString(R.string.app_tour_page_indicator, currentPage + 1, PAGE_TEXTS.length));
        btnNext.setText(currentPage < PAGE_TEXTS.length - 1 ? R.string.app_tour_next : R.string.app_tour_start);
    }
}
