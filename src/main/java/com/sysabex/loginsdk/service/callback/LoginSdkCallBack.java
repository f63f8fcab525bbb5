package com.sysabex.loginsdk.service.callback;

/**
 * Result callback of an SDK call made by the host app, such as LoginSdk.logOut.
 */
public interface LoginSdkCallBack<T> {

    void onSuccess(T response);

    void onFail(Exception t);
}
