/*
 * Shows the user's subscription page. On each updateViewConditionally it asks the server, through
 * a Retrofit callback, whether the user has a gift package and a standard package. A complete
 * answer stores the default package price in the application object and fills package names,
 * description and price into the page. It then reveals the one layout that matches the two answers
 * and may show a popup message. isStatusAwaited ties the request to the view: onDestroyView clears
 * it and closes the progress, so a reply that arrives later is ignored and does not touch a
 * destroyed view.
 */
package com.talleria.rbtpicker;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.model.IsSubscriber;
import com.talleria.rbtpicker.widget.SysabexProgress;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PackagesFragment extends ProtoFragment {

    private static final String LOG_TAG = PackagesFragment.class.getSimpleName();
    /** Set while the status request's answer is awaited, so leaving the page closes its progress. */
    private boolean isStatusAwaited = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HAS_HEADER = true;
        // The title comes from resources, so getString needs the fragment attached at this point.
        PAGE_TITLE = getString(R.string.title_subscription);
        HAS_SEARCH_ICON = false;
        IS_INNER_PAGE = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_packages, container, false);

        return v;
    }

    @Override
    public void updateViewConditionally () {
        // Shown without checking for an open dialog. Each path below that clears isStatusAwaited
        // closes the progress once.
        SysabexProgress.show(getActivity());
        isStatusAwaited = true;

        RbtApi api = RbtApiEndpoint.provideEndpoint(getActivity());

        // The first argument is passed as the string "true".
        api.isSubscriber("true", new Callback<IsSubscriber>() {
            @Override
            public void success(IsSubscriber isSubscriber, Response response) {
                // The page was left before the answer came, and closed its progress then.
                if (!isStatusAwaited) {
                    return;
                }
                // Cleared now so that a later onDestroyView does not close the progress a second
                // time.
                isStatusAwaited = false;
                // Both flags are checked because equals is called on them below; an answer missing
                // either one leaves the page unchanged and only closes the progress.
                if (isSubscriber.result.giftSubscriber != null && isSubscriber.result.subscriber != null) {
                    Log.d(LOG_TAG, "SUCCESS IsSubscriber call, toString: " + isSubscriber.toString());
                    ((AppRbt) getActivity().getApplicationContext()).setDefaultPackagePrice(isSubscriber.result.defaultPackagePrice);
                    // A flag counts as set only when it is exactly "true", case-sensitive; any
                    // other value, such as "1", counts as false.
                    changePageContent(
                            isSubscriber.result.giftSubscriber.equals("true"), isSubscriber.result.subscriber.equals("true"),
                            isSubscriber.result.defaultPackageName, isSubscriber.result.giftPackageName,
                            isSubscriber.result.defaultPackagePrice, isSubscriber.result.giftPackageDescription);
                    // The popup shows only for a non-empty message, and its first argument is true
                    // when the user has no gift package.
                    if (isSubscriber.result.message != null && !isSubscriber.result.message.equals("")) {
                        ((MainActivity)getActivity()).showSubscribePopupMessage(!isSubscriber.result.giftSubscriber.equals("true"), isSubscriber.result.message);
                    }
                } else {
                    Log.d(LOG_TAG, "FAILED IsSubscriber call, toString: " + isSubscriber.toString());
                }
                SysabexProgress.close();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(LOG_TAG, "FAILED (RetrofitError) IsSubscriber call" + error.toString());
                // Closes only if onDestroyView has not already done so.
                if (isStatusAwaited) {
                    isStatusAwaited = false;
                    SysabexProgress.close();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changePageContent reads getView(), which is null once the view is gone, so clearing the
        // flag here makes a late success return early.
        if (isStatusAwaited) {
            isStatusAwaited = false;
            SysabexProgress.close();
        }
    }

    /**
     * Makes exactly one of the four layouts visible, chosen by the two flags; for example, gift
     * true and standard false shows layout_yesgiftnostd. The visibility of the other three layouts
     * is not changed here.
     */
    private void changePageContent(boolean isGiftPackageActive, boolean isStandartPackageActive,
                                   String defaultPackageName, String giftPackageName,
                                   String defaultPackagePrice, String giftPackageDescription) {
        RelativeLayout layoutNoGiftNoStd = (RelativeLayout) getView().findViewById(R.id.layout_nogiftnostd);
        RelativeLayout layoutYesGiftNoStd = (RelativeLayout) getView().findViewById(R.id.layout_yesgiftnostd);
        RelativeLayout layoutNoGiftYesStd = (RelativeLayout) getView().findViewById(R.id.layout_nogiftyesstd);
        RelativeLayout layoutYesGiftYesStd = (RelativeLayout) getView().findViewById(R.id.layout_yesgiftyesstd);

        // Both gift layouts include the same welcome-package block, so each include is searched on
        // its own for its name and description views.
        TextView textViewYesGiftNoStdWelcomePackage = (TextView) getView().findViewById(R.id.include_yesgiftnostd_welcome_package).findViewById(R.id.textview_package_name);
        TextView textViewYesGiftNoStdWelcomePackageDescription = (TextView) getView().findViewById(R.id.include_yesgiftnostd_welcome_package).findViewById(R.id.textview_package_description);
        TextView textViewYesGiftYesStdWelcomePackage = (TextView) getView().findViewById(R.id.include_yesgiftyesstd_welcome_package).findViewById(R.id.textview_package_name);
        TextView textViewYesGiftYesStdWelcomePackageDescription = (TextView) getView().findViewById(R.id.include_yesgiftyesstd_welcome_package).findViewById(R.id.textview_package_description);

        TextView textViewNoGiftNoStd = (TextView) getView().findViewById(R.id.textview_nogiftnostd_package_name);
        TextView textViewYesGiftNoStd = (TextView) getView().findViewById(R.id.textview_yesgiftnostd_package_name);
        TextView textViewNoGiftYesStd = (TextView) getView().findViewById(R.id.textview_nogiftyesstd_package_name);
        TextView textViewYesGiftYesStd = (TextView) getView().findViewById(R.id.textview_yesgiftyesstd_package_name);

        Button buttonNoGiftNoStdPackagePrice = (Button) getView().findViewById(R.id.button_nogiftnostd_package_price);
        Button buttonYesGiftNoStdPackagePrice = (Button) getView().findViewById(R.id.button_yesgiftnostd_package_price);


        textViewYesGiftNoStdWelcomePackage.setText(giftPackageName);
        textViewYesGiftYesStdWelcomePackage.setText(giftPackageName);
        textViewYesGiftNoStdWelcomePackageDescription.setText(giftPackageDescription);
        textViewYesGiftYesStdWelcomePackageDescription.setText(giftPackageDescription);

        // The default package name goes into all four layouts, but the price goes only into the
        // two layouts without a standard package.
        textViewNoGiftNoStd.setText(defaultPackageName);
        textViewYesGiftNoStd.setText(defaultPackageName);
        textViewNoGiftYesStd.setText(defaultPackageName);
        textViewYesGiftYesStd.setText(defaultPackageName);

        buttonNoGiftNoStdPackagePrice.setText(defaultPackagePrice);
        buttonYesGiftNoStdPackagePrice.setText(defaultPackagePrice);

        if (!isGiftPackageActive && !isStandartPackageActive) { //No gift, no standart package
            layoutNoGiftNoStd.setVisibility(View.VISIBLE);
            final Button btnSubsAccept = (Button) getView().findViewById(R.id.btn_nogiftnostd_subs_accept);
            // Both accept buttons call onSubRequired on the hosting MainActivity.
            btnSubsAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).onSubRequired();
                }
            });
        } else if (isGiftPackageActive && !isStandartPackageActive) { //gift, no std package
            layoutYesGiftNoStd.setVisibility(View.VISIBLE);
            final Button btnSubsAccept = (Button) getView().findViewById(R.id.btn_yesgiftnostd_subs_accept);
            btnSubsAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).onSubRequired();
                }
            });
        } else if (!isGiftPackageActive && isStandartPackageActive) {//no gift, yes std package
            layoutNoGiftYesStd.setVisibility(View.VISIBLE);
        } else if (isGiftPackageActive && isStandartPackageActive) {//yes gift, yes std package
            // This branch covers the last remaining combination, so one of the four branches
            // always runs.
            layoutYesGiftYesStd.setVisibility(View.VISIBLE);
        }
    }
}
