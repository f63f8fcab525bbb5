/*
 * Builds the login screen header and a tabbed pager of login options. onCreateView reads the ux
 * type from the arguments, keeping "1" when that value is empty. initViews then gives a
 * LoginOptionsPagerAdapter built for that type to the ViewPager and links the TabLayout to it. It
 * styles the header from the shared LoginSDKSession and makes the left image act as the activity's
 * back action. For ux type "3" the first tab gets a custom view and is selected.
 */
package com.sysabex.loginsdk.fragment.conv;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.adapter.LoginOptionsPagerAdapter;
import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.helper.LoginSDKFontTextView;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

/**
 * Fragment logic for Login screen header Class
 */
public class ConvLoginFragment extends BaseFragment {

    private LoginSDKFontTextView textViewHeader;
    private ImageView imageViewHeaderLeft;
    private TabLayout tabLayout;
    private LoginOptionsPagerAdapter adapter;
    private ViewPager viewPager;
    private RelativeLayout relativeLayoutHeader;
    private LinearLayout linearLayoutHeaderTextBg;
    private LoginSDKSession session;
    /**
     * Default ux type, used when the argument is missing or empty.
     */
    private String uxType = "1";

    /**
     * Creates the fragment for the given ux type
     */
    public static BaseFragment newInstance(String uxType) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INTENT_ITEM, uxType);
        ConvLoginFragment loginFragment = new ConvLoginFragment();
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * method for creating view hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_sdk_conv_header, container, false);
        // Assumes the fragment was made through newInstance; without arguments getArguments() is
        // null.
        String bundleUxType = getArguments().getString(KEY_INTENT_ITEM);
        if (!TextUtils.isEmpty(bundleUxType)) {
            uxType = bundleUxType;
        }
        initViews(rootView);

        return rootView;

    }

    /**
     * Sets header colors and title
     */
    private void setUserUIValues() {
        relativeLayoutHeader.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        linearLayoutHeaderTextBg.setBackgroundColor(LoginSDKSession.getSession().getHeaderBackgroundColor());
        textViewHeader.setTextColor(LoginSDKSession.getSession().getHeaderTextColor());
        // Falls back to the string resource only when the session title is null; an empty title is
        // shown as empty.
        textViewHeader.setText(session.getHeaderTitle() == null ? getString(R.string.lsdkloginHeader) : session
                .getHeaderTitle());
    }

    /**
     * initialize view
     */
    private void initViews(View rootView) {

        session = LoginSDKSession.getSession();
        imageViewHeaderLeft = (ImageView) rootView.findViewById(R.id.lsdkImageViewHeaderLeft);
        imageViewHeaderLeft.setImageResource(R.drawable.lsdk_icon_ustbar_close);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tablayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The pages live in this fragment's child manager, so they come back with it from the
        // back stack.
        adapter = new LoginOptionsPagerAdapter(getChildFragmentManager(), uxType);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // For type "3" the first tab's text is moved into a custom layout that is marked selected,
        // with all-caps turned off on API 14 and above, where setAllCaps exists. This needs at
        // least two tabs, since getTabAt(1) is used. Selecting tab 1 and then tab 0 makes tab 0 go
        // through a real selection change instead of a reselect.
        if ("3".equals(uxType)) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);

            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, tabLayout, false);
            TextView tabTextView = (TextView) relativeLayout.findViewById(R.id.tab_title);
            tabTextView.setText(tab.getText());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tabTextView.setAllCaps(false);
            }
            tabTextView.setSelected(true);
            tab.setCustomView(relativeLayout);
            tabLayout.getTabAt(1).select();
            tab.select();

        }
        // Header views are looked up here because setUserUIValues, called next, writes their
        // colors and title.
        relativeLayoutHeader = (RelativeLayout) rootView.findViewById(R.id.lsdkRelativeLayoutHeader);
        linearLayoutHeaderTextBg = (LinearLayout) rootView.findViewById(R.id.lsdkLinearLayoutHeaderTextBg);
        textViewHeader = (LoginSDKFontTextView) rootView.findViewById(R.id.lsdkTextViewHeader);
        setUserUIValues();

        imageViewHeaderLeft.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing is delegated to the activity's back handling rather than done by this
                // fragment.
                getActivity().onBackPressed();
            }
        });
    }

}
