/*
 * Base fragment that gates its view refresh on app-wide session flags kept in the AppRbt
 * application object. It requires its host activity to implement SubRequiredListener. Subclasses
 * supply updateView and call updateViewConditionally.
 */
package com.talleria.rbtpicker.protoclass;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.talleria.rbtpicker.AppRbt;
import com.talleria.rbtpicker.coupling.SubRequiredListener;

@Deprecated
public abstract class DemandingFragment extends Fragment {

    private static String LOG_TAG = "DEMANDER";
    SubRequiredListener subsListener;

    // Prerequisites are read but not enforced; always reports them as met.
    public boolean arePrerequisitesMet() {
        boolean authOK = ((AppRbt) this.getActivity().getApplicationContext()).isAuthorized;
        boolean loginOK = ((AppRbt) this.getActivity().getApplicationContext()).isLoggedIn;
        boolean subChecked = ((AppRbt) this.getActivity().getApplicationContext()).isSubStatusKnown;
        boolean subOK = ((AppRbt) this.getActivity().getApplicationContext()).isSubscriber;
        return true;
    }

    /**
     * Reads the same four AppRbt flags as arePrerequisitesMet and performs no calls with them.
     */
    public void executeRequiredCalls() {
        boolean authOK = ((AppRbt) this.getActivity().getApplicationContext()).isAuthorized;
        boolean loginOK = ((AppRbt) this.getActivity().getApplicationContext()).isLoggedIn;
        boolean subChecked = ((AppRbt) this.getActivity().getApplicationContext()).isSubStatusKnown;
        boolean subOK = ((AppRbt) this.getActivity().getApplicationContext()).isSubscriber;
    }

    /**
     * Defaults that subclasses may override; nothing shown here consults them.
     */
    public boolean requiresAuth() {
        return true;
    }

    public boolean requiresLogin() {
        return false;
    }

    public boolean requiresSubscription() {
        return false;
    }

    public abstract void updateView();

    /**
     * Because arePrerequisitesMet returns true unless a subclass overrides it, this normally goes
     * straight to updateView.
     */
    protected void updateViewConditionally() {
        if (arePrerequisitesMet()) {
            updateView();
        } else {
            executeRequiredCalls();
        }
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // The host is cast once at attach time. A host lacking the interface fails here, with
            // a message naming it, instead of failing later at first use.
            this.subsListener = (SubRequiredListener) act; //doesnt have to be activity, just listener
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString() + " must implement SubRequiredListener");

        }
    }
}
