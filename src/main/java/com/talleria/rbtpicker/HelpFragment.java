/*
 * Shows a list of frequently asked questions, each of which expands to show its answer. onCreate
 * sets the page flags used by ProtoFragment, and onCreateView inflates the layout and colours its
 * header. onStart looks up the ExpandableListView, builds listAdapter over helpContentList, sets
 * the indicator position and keeps one group open at a time. updateViewConditionally fetches the
 * questions through a Retrofit callback, appends them to the same helpContentList and notifies
 * listAdapter, so onStart must have assigned listAdapter before a success arrives.
 */
package com.talleria.rbtpicker;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.talleria.rbtpicker.adapter.HelpExpListAdapter;
import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.model.GetFAQ;
import com.talleria.rbtpicker.model.GetFAQResult;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.sysabex.curio.CurioClient;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpFragment extends ProtoFragment {

    private static final String LOG_TAG = HelpFragment.class.getSimpleName();

    ExpandableListView explv_Help;
    HelpExpListAdapter listAdapter;
    /**
     * The adapter and the FAQ callback share this list, and each successful call appends its items
     * to the ones already held.
     */
    List<HelpContent> helpContentList = new ArrayList<>();
    private View header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields belong to ProtoFragment, which reads them to set up the title and header
        // for this page.
        IS_INNER_PAGE = true;
        PAGE_TITLE = "Sıkça Sorulan Sorular";
        HAS_SEARCH_ICON = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The container is emptied before inflating, and the layout is inflated with attachToRoot
        // false so the framework adds it itself.
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.fragment_help_pages, container, false);
        header = rootView.findViewById(R.id.header);
        setHeaderVisuality();

        return rootView;
    }

    @Override
    protected void updateViewConditionally() {
        // A dialog that is already open is reused rather than shown a second time.
        if (!SysabexProgress.isDialogOpen()) {
            SysabexProgress.show(getActivity());
        }

        RbtApi api = RbtApiEndpoint.provideEndpoint(getActivity());
        api.getFaq(new Callback<GetFAQ>() {
            @Override
            public void success(GetFAQ getFAQ, Response response) {
                // A null body or null result list only logs, and the dialog is still closed below.
                if (getFAQ != null && getFAQ.result != null) {
                    RDALogger.debug("getFAQ: " + getFAQ + "getFAQ.result: " + getFAQ.result);

                    List<GetFAQResult> faqResultslist = getFAQ.result;
                    // Questions and answers are copied in server order into HelpContent items.
                    for(GetFAQResult result: faqResultslist) {
                        helpContentList.add(new HelpContent(result.question, result.answer));
                    }

                    // listAdapter wraps helpContentList, so this redraws the groups that were just
                    // added.
                    listAdapter.notifyDataSetChanged();

                }
                else{
                    RDALogger.debug("FAILED getFAQ: " + getFAQ + "getFAQ.result: " + (getFAQ != null ? getFAQ.result : null));
                }
                // The progress dialog is closed on both branches, and failure also closes it.
                SysabexProgress.close();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(LOG_TAG, "FAILED (RetrofitError) getFAQ call" + error.toString());
                SysabexProgress.close();
            }
        });
    }

    private void setHeaderVisuality() {
        header.setBackgroundColor(Color.parseColor("#ff6f00"));
    }


    @Override
    public void onStop() {
        super.onStop();
        setHeaderVisuality();

        CurioClient.getInstance(getActivity()).endScreen(PAGE_TITLE);
    }

    @Override
    public void onStart() {
        CurioClient.getInstance(getActivity()).startScreen(getActivity(), PAGE_TITLE, PAGE_TITLE);

        // The view is found through the activity's hierarchy, so it must already be attached when
        // onStart runs.
        explv_Help = (ExpandableListView) getActivity().findViewById(R.id.expLvHelp);

        setHeaderClick(new Runnable() {
            @Override
            public void run() {
                explv_Help.smoothScrollToPosition(0);
            }
        });


        listAdapter = new HelpExpListAdapter(getActivity(), helpContentList);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // setIndicatorBoundsRelative needs API 18 (JELLY_BEAN_MR2), so older devices use the
        // absolute form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The indicator sits at the right edge and is 40 dp wide. At density 2.0 with a width
            // of 1080 px, the bounds are 1080 − 110 = 970 and 1080 − 30 = 1050.
            explv_Help.setIndicatorBounds(width - GetPixelFromDips(55), width - GetPixelFromDips(15));
        } else {
            explv_Help.setIndicatorBoundsRelative(width - GetPixelFromDips(55), width - GetPixelFromDips(15));
        }

        explv_Help.setAdapter(listAdapter);

        explv_Help.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Holds the last expanded group, and starts at −1 before any group has been expanded.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {

                // Opening another group collapses the previous one, so at most one answer shows at
                // a time; opening the same group again skips the collapse.
                if (groupPosition != previousGroup)
                    explv_Help.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });

        super.onStart();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, for example 55 dp at density 1.5
     * gives 82.5 + 0.5 = 83.
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        setHeaderVisuality();
    }

    /**
     * An item holding one question and its answer, which the adapter uses as group and child text.
     */
    public class HelpContent {
        private String question;
        private String answer;

        public HelpContent(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }

}
