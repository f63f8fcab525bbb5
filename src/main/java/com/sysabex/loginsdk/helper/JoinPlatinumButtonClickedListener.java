package com.sysabex.loginsdk.helper;

/**
 * Implemented by the host activity; called when the free-text button of a login tab is tapped.
 */
public interface JoinPlatinumButtonClickedListener {

    void onJoinPlatinumButtonClicked();
}
