/*
 * Maps a string UX mode to login pages. Mode "1" shows only the GSM login page, "2" only the email
 * page, and "3" both as two tabs with GSM first. getCount, getItem and getPageTitle each switch on
 * the same uxType, so they must stay in step when a mode is added. Page titles are read from the
 * property map, not from resources.
 */
package com.sysabex.loginsdk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sysabex.loginsdk.fragment.BaseFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginEmailFragment;
import com.sysabex.loginsdk.fragment.conv.ConvLoginGsmFragment;
import com.sysabex.loginsdk.helper.CommonFunctions;

public class LoginOptionsPagerAdapter extends FragmentPagerAdapter {

    private static final String PM_KEY_GSM ="tr.loginpage.gsm.tab.title";
    private static final String PM_KEY_EMAIL ="tr.loginpage.email.tab.title";

    private String uxType;
    private FragmentManager fm;

    /**
     * uxType must not be null, because each method switches on it and a switch on a null String
     * throws NullPointerException. Unknown values fall back to a single GSM page with no title.
     */
    public LoginOptionsPagerAdapter(FragmentManager fm , String uxType) {
        super(fm);
        this.fm = fm;
        this.uxType = uxType;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        switch (uxType) {
            case "1"   :
                fragment = ConvLoginGsmFragment.newInstance(false);
                break;
            case "2":
                fragment = ConvLoginEmailFragment.newInstance(false);
                break;
            case "3":
                // getCount returns 2 for this mode, so the pager asks only for position 0 (GSM)
                // and 1 (email).
                switch (position) {
                    case 0:
                        // true is passed only in the tabbed mode; the single-page modes and the
                        // fallbacks pass false.
                        fragment = ConvLoginGsmFragment.newInstance(true);
                        break;
                    case 1:
                        fragment = ConvLoginEmailFragment.newInstance(true);
                        break;
                    default:
                        fragment = ConvLoginGsmFragment.newInstance(false);
                        break;

                }
                break;
            default :
                fragment = ConvLoginGsmFragment.newInstance(false);
                break;
        }
        return fragment;
    }


    @Override
    public int getCount() {
        int itemCount = 1 ;
        switch (uxType) {
            case "3":
                itemCount= 2;
                break;
        }
        return itemCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Stays empty for unknown modes and for any position other than 0 or 1 in mode "3".
        String cTitle = "";
        switch (uxType) {
            case "1"   :
                cTitle = CommonFunctions.getProperyMapValue(PM_KEY_GSM);
                break;
            case "2":
                cTitle = CommonFunctions.getProperyMapValue(PM_KEY_EMAIL);
                break;
            case "3":
            switch (position) {
                case 0:
                    cTitle = CommonFunctions.getProperyMapValue(PM_KEY_GSM);
                    break;
                case 1:
                    cTitle = CommonFunctions.getProperyMapValue(PM_KEY_EMAIL);
                    break;
            }
            break;
        }
        return cTitle;
    }

}
