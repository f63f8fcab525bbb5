package com.talleria.rbtpicker;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one Otto Bus of the app. Handlers always run on the main thread: a post made on any
 * other thread (for example CustomOkClient's RestartEverythingEvent on the HTTP thread) is handed
 * to the main Looper and delivered there.
 */
public final class BusProvider {

    private static final Bus BUS = new MainThreadBus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    /**
     * Bus bound to the main thread that accepts posts from any thread.
     */
    private static class MainThreadBus extends Bus {

        MainThreadBus() {
            super(ThreadEnforcer.MAIN);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                // Delivered later, in posting order, once the main thread runs the message.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
