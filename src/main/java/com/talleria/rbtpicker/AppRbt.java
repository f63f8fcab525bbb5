/*
 * Holds process-wide session state shared between screens (login and subscription flags, the
 * playing ringback tone, a known MSISDN, a navigation fragment list and a package price) and sets
 * up libraries once when the process starts. MultiDex is installed in attachBaseContext, before
 * onCreate initialises Crashlytics, TweetComposer and the default Calligraphy font. Activities
 * that wrap their context with CalligraphyContextWrapper pick up that default font.
 */
package com.talleria.rbtpicker;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.talleria.rbtpicker.model.Rbt;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.util.LinkedList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppRbt extends Application {

    /**
     * These public fields are read and written directly with no accessors or synchronisation; they
     * start false or null on every process start.
     */
    public boolean isAuthorized = false;
    public boolean isLoggedIn = false;
    public boolean isSubscriber = false;
    public boolean isSubStatusKnown = false;
    public Rbt activePlayingRbt;
    public String knownMsisdn;
    /**
     * Stays 0 until setSubStatus first runs; that method only ever stores 1 to 4.
     */
    private int subStatus = 0;
    private LinkedList<Fragment> navigationFragmentList;
    private boolean runOnceIdentifierRunned;
    private boolean isFirstLogin;
    private String defaultPackagePrice;

    public AppRbt() {
        super();
        this.navigationFragmentList = new LinkedList<Fragment>();
        this.runOnceIdentifierRunned = false;
        this.isFirstLogin = true;
        this.defaultPackagePrice = "";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can load when the libraries
        // below initialise.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new TweetComposer());

        // The font path is relative to the assets folder and becomes the default for wrapped
        // contexts.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("Sysabex Satura Medium.ttf")
                .build());
    }

    public int getSubStatus() {
        return subStatus;
    }

    // 1: gift only, 2: gift and paid, 3: neither, 4: paid only
    public void setSubStatus(boolean gift, boolean premium) {
        // The four branches cover every combination of the two flags, so any call sets one of 1 to
        // 4; for example gift=false and premium=true gives 4.
        if (gift && !premium) {
            this.subStatus = 1;
        } else if (gift && premium) {
            this.subStatus = 2;
        } else if (!gift && !premium) {
            this.subStatus = 3;
        } else if (!gift && premium) {
            this.subStatus = 4;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public LinkedList<Fragment> getNavigationFragmentList() {
        return navigationFragmentList;
    }

    public void setNavigationFragmentList(LinkedList<Fragment> navigationFragmentList) {
        this.navigationFragmentList = navigationFragmentList;
    }

    public boolean isRunOnceIdentifierRunned() {
        return runOnceIdentifierRunned;
    }

    public void setRunOnceIdentifierRunned(boolean runOnceIdentifierRunned) {
        this.runOnceIdentifierRunned = runOnceIdentifierRunned;
    }

    public boolean isFirstLogin() {
        return isFirstLogin;
    }

    public void setIsFirstLogin(boolean isFirstLogin) {
        this.isFirstLogin = isFirstLogin;
    }

    public String getDefaultPackagePrice() {
        return defaultPackagePrice;
    }

    public void setDefaultPackagePrice(String defaultPackagePrice) {
        this.defaultPackagePrice = defaultPackagePrice;
    }

}
