package com.sysabex.loginsdk.helper;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Moves the focus to the next field once the watched field holds length characters, as in the
 * one-digit OTP boxes.
 */
public class FocusToViewTextWatcher implements TextWatcher {

    private LoginSDKFontEdittext nextView;
    private int length;

    public FocusToViewTextWatcher(LoginSDKFontEdittext nextView, int length) {
        this.nextView = nextView;
        this.length = length;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() >= length) {
            nextView.requestFocus();
        }
    }
}
