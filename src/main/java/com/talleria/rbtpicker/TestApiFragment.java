/*
 * A deprecated debug page whose buttons each fire one backend call and write the outcome to the
 * log. Calls reach the backend in two ways: directly through the RbtApi endpoint, either with
 * Retrofit callbacks or by subscribing to its observables, and through an RbtApiFacade built fresh
 * on each click. Failed observable calls all go to the shared logError action. Other buttons open
 * the subscribing screen and log out through the host activity. The fragment registers with the
 * event bus on resume and unregisters on pause, so it is only on the bus while in the foreground.
 */
package com.talleria.rbtpicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.BlackListCapsule;
import com.talleria.rbtpicker.model.IsSubscriber;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.SettingCapsule;
import com.talleria.rbtpicker.model.SettingsAnswer;
import com.talleria.rbtpicker.model.SimpleRbtsAnswer;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

@Deprecated
public class TestApiFragment extends Fragment {
    private static String LOG_TAG = "TestApiFrag";

    /** The error handler of the calls below: a failed call is logged. */
    private final Action1<Throwable> logError = new Action1<Throwable>() {
        @Override
        public void call(Throwable e) {
            Log.e(LOG_TAG, "API call failed: " + e);
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks the results view up in the activity's hierarchy, not in rootView, so the hosting
        // layout must contain txtApiResults once onActivityCreated runs.
        TextView textMsg = (TextView) getActivity().findViewById(R.id.txtApiResults);
        textMsg.setText("Api Testing Page.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears any views already in the container before inflating; inflate is called with
        // attachToRoot false because the returned view is added by the fragment machinery.
        container.removeAllViews();
        final View rootView = inflater.inflate(R.layout.fragment_testapi, container,
                false);

        // One endpoint is created per view and shared by the direct-call listeners below; the
        // facade-based listeners build their own RbtApiFacade on each click.
        final RbtApi api = RbtApiEndpoint.provideEndpoint(getActivity());

        Button blackListButton = (Button) rootView.findViewById(R.id.button_auth);
        Button boughtButton = (Button) rootView.findViewById(R.id.button_get_bought);
        Button butGetSettings = (Button) rootView.findViewById(R.id.button_get_settings);

        Button isSubButton = (Button) rootView.findViewById(R.id.button_is_subscriber);

        Button butRxSettings = (Button) rootView.findViewById(R.id.button_rx_settings);

        Button butTestSubsInfo = (Button) rootView.findViewById(R.id.button_subscribing_info);

        Button butRxModSet = (Button) rootView.findViewById(R.id.button_rx_mod_settings);

        butTestSubsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP means that if a SubscribingActivity is already in the task, the
                // activities above it are closed instead of a second copy being stacked; the
                // boolean extra is sent under the key "mykey".
                Intent i = new Intent(getActivity(), SubscribingActivity.class);
                i.putExtra("mykey", false);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

            }
        });

        blackListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtApiFacade apiFace = new RbtApiFacade(getActivity());

                Subscriber<List<BlackListCapsule>> subscr = new Subscriber<List<BlackListCapsule>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<BlackListCapsule> blackListCapsules) {
                    }
                };

                apiFace.rxGetBlacklistedNumbers()
                      .subscribe(subscr);

            }
        });

        boughtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // observeOn(mainThread) runs the logging action on the UI thread; an error goes to
                // logError.
                api.obsGetBoughtRbts()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<SimpleRbtsAnswer>() {
                            @Override
                            public void call(SimpleRbtsAnswer simpleRbtsAnswer) {
                                Log.d("Reactive Result:", simpleRbtsAnswer.toString());
                            }
                        }, logError);
            }
        });

        butGetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the bought-tones call: the settings answer is logged whole on
                // the main thread, and errors go to logError.
                api.obsGetSettings()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<SettingsAnswer>() {
                            @Override
                            public void call(SettingsAnswer settingsAnswer) {
                                Log.d("Reactive Settings:", settingsAnswer.toString());
                            }
                        }, logError);

            }

        });

        butRxSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flatMap turns the single answer into one emission per SettingCapsule, so an
                // answer whose result holds 3 settings produces 3 "RxSET:" log lines, each with
                // that setting's ID.
                api.obsGetSettings()
                   .observeOn(AndroidSchedulers.mainThread())
                   .flatMap(new Func1<SettingsAnswer, Observable<SettingCapsule>>() {
                       @Override
                       public Observable<SettingCapsule> call(SettingsAnswer answer) {
                           return Observable.from(answer.result);
                       }
                   })
                   .subscribe(new Action1<SettingCapsule>() {
                       @Override
                       public void call(SettingCapsule setting) {
                           Log.d("RxSET:", setting.settingID);
                       }
                   }, logError);
            }

        });

        butRxModSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtApiFacade apiFace = new RbtApiFacade(getActivity());

                // Emits one list of owned tones; each tone is logged with its settings string
                // appended. Unlike the direct calls, there is no observeOn, so the action runs on
                // whatever thread the facade emits on.
                apiFace.rxGetOwnedRbtsWithSettings()
                        .subscribe(new Action1<List<Rbt>>() {
                            @Override
                            public void call(List<Rbt> rbts) {
                                for (Rbt tone : rbts) {
                                    Log.d("CONCAT", tone.toString() + tone.settingsToString());
                                }
                            }
                        }, logError);
            }
        });

        Button butDeleteAll = (Button) rootView.findViewById(R.id.button_delete_all_rbt);
        butDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbtApiFacade apiFace = new RbtApiFacade(getActivity());

                apiFace.deleteAllRbts()
                        .subscribe(new Action1<AuthResult>() {
                            @Override
                            public void call(AuthResult authResult) {
                            }
                        }, logError);

                // Written as soon as subscribe() returns, so it does not show that the delete
                // succeeded; an error is reported only through logError.
                Log.d(LOG_TAG, "deleted all Rbts");
            }
        });

        isSubButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the Retrofit callback style rather than an observable; only a failure is
                // logged, with the error's text.
                api.isSubscriber("true", new Callback<IsSubscriber>() {
                    @Override
                    public void success(IsSubscriber isSubscriber, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("RBTAPI", "FAILED IsSubscriber call" + error.toString());
                    }
                });

            }
        });

        Button butLogout = (Button) rootView.findViewById(R.id.button_logout_sysabex);
        butLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).sysabexLogout();

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each register is matched and the fragment is
        // never registered twice.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

}
