package com.talleria.rbtpicker.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Turns view events into RxJava streams.
 */
public final class EventBinder {

    private EventBinder() {
    }

    /**
     * Emits the whole text of the EditText after every change, on the main thread; nothing is
     * emitted at subscription and nothing is filtered. Unsubscribing removes the watcher.
     */
    public static Observable<String> observeEditText(final EditText editText) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(s.toString());
                        }
                    }
                };
                editText.addTextChangedListener(watcher);

                subscriber.add(new MainThreadSubscription() {
                    @Override
                    protected void onUnsubscribe() {
                        editText.removeTextChangedListener(watcher);
                    }
                });
            }
        });
    }
}
