/*
 * Wraps calls on the RbtApi endpoint as Retrofit callbacks and RxJava observables for one
 * Activity, and records outcomes in the AppRbt application object and on the event bus. Most
 * methods get an api from RbtApiEndpoint with the stored Activity, send one or more requests, and
 * then either unwrap the answer's result field into an observable or post an event from a
 * callback. Login runs as authorize and then authenticate: authenticate reads a stored token and
 * posts authentication and favorites events. Subscription checks and subscribing go through
 * produceSubscriptionVerification, which writes the sub flags before returning the event. Several
 * list methods chain or combine requests, joining owned tones with their settings and filtering
 * them by upload type or by whether their settings' time is over.
 */
package com.talleria.rbtpicker.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talleria.rbtpicker.AppRbt;
import com.talleria.rbtpicker.BusProvider;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.api.errors.ApiUnpaidSubException;
import com.talleria.rbtpicker.api.errors.ApiUnsubbedUserException;
import com.talleria.rbtpicker.constants.ApiConstants;
import com.talleria.rbtpicker.event.BuyAndSubEvent;
import com.talleria.rbtpicker.event.FailSubscribingEvent;
import com.talleria.rbtpicker.event.LoginAuthenticationCompleteEvent;
import com.talleria.rbtpicker.event.LoginAuthorizeCompleteEvent;
import com.talleria.rbtpicker.event.SubscriptionVerifiedEvent;
import com.talleria.rbtpicker.guievent.CompleteFavoritesEvent;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.AuthenticateSdk;
import com.talleria.rbtpicker.model.Banner;
import com.talleria.rbtpicker.model.BannerAnswer;
import com.talleria.rbtpicker.model.BlackListAnswer;
import com.talleria.rbtpicker.model.BlackListCapsule;
import com.talleria.rbtpicker.model.Category;
import com.talleria.rbtpicker.model.GetCategoriesCapsule;
import com.talleria.rbtpicker.model.GetListResult;
import com.talleria.rbtpicker.model.GetPlacementsCapsule;
import com.talleria.rbtpicker.model.IsSubscriber;
import com.talleria.rbtpicker.model.PlacementList;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.RbtAnswer;
import com.talleria.rbtpicker.model.SettingCapsule;
import com.talleria.rbtpicker.model.SettingsAnswer;
import com.talleria.rbtpicker.model.SimpleRbtsAnswer;
import com.talleria.rbtpicker.modelwrapper.ToneSetting;
import com.talleria.rbtpicker.util.DateUtil;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.util.RbtTimeSetting;
import com.talleria.rbtpicker.util.TimePickCalculator;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;

@SuppressWarnings("SpellCheckingInspection")
public class RbtApiFacade {
    private static String LOG_TAG = "ApiFacade";
    /**
     * Serves as the Context for building endpoints, reading SharedPreferences and showing the
     * progress dialog. Its application object is cast to AppRbt to store login and subscription
     * state, so the Activity must belong to an AppRbt application.
     */
    private Activity context;

    public RbtApiFacade(Activity context) {
        this.context = context;

    }


    /**
     * Same as authorize(null, null): success posts LoginAuthorizeCompleteEvent, and failure is
     * only logged.
     */
    public void authorize() {
        authorize(null);
    }

    /**
     * Performs Authorization in Sysabex API with onSuccess-runnable
     *
     * @param successCallback
     */
    public void authorize(Runnable successCallback) {
        authorize(successCallback, null);
    }

    /**
     * Performs Authorization in Sysabex API with onSuccess and onError runnables
     *
     * @param successCallback
     * @param errorCallback
     */
    public void authorize(final Runnable successCallback, final Runnable errorCallback) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        api.authorize("YOUR_APP_ID", "YOUR_APP_ID", "YOUR_APP_SECRET", new Callback<AuthResult>() {
            @Override
            public void success(AuthResult authResult, Response response) {
                // Only the exact string "true" counts as success; a null or any other result runs
                // the error callback, if one was given.
                if (authResult.result != null && authResult.result.equals("true")) {
                    Log.d(LOG_TAG, "Authorization SUCCESS");
                    // A given success callback runs instead of the bus event. So
                    // produceAuthorizeComplete, and with it AppRbt.isAuthorized = true, is reached
                    // only when no success callback was passed.
                    if (successCallback != null) {
                        successCallback.run();
                    } else {
                        BusProvider.getInstance().post(produceAuthorizeComplete());
                    }
                } else {
                    Log.e(LOG_TAG, "RBT APIAuthorization FAILED.");
                    if (errorCallback != null) {
                        errorCallback.run();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network or conversion failure takes the same path as a rejected answer: only
                // the error callback runs, if one was given.
                Log.e(LOG_TAG, "RBT Auth retrofit error.");
                if (errorCallback != null) {
                    errorCallback.run();
                }
            }
        });
    }


    /**
     * Observable getBanners from RbtAPI.
     *
     * @return
     */
    public Observable<List<Banner>> rxGetBanners() {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Unwraps the banner answer's result list and delivers it on the Android main thread.
        return api.obsGetBanners().flatMap(new Func1<BannerAnswer, Observable<List<Banner>>>() {
            @Override
            public Observable<List<Banner>> call(BannerAnswer bannerAnswer) {
                return Observable.just(bannerAnswer.result);
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable getCategories from RbtAPI.
     *
     * @return
     */
    public Observable<List<Category>> rxGetCategories(String categoryPlacementName) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Splits the capsule into single categories, copies the id of each category's first list
        // into listId, then gathers them again with toList. Subscribers get one list, in server
        // order, on the main thread.
        return api.obsGetCategories(categoryPlacementName)
                .flatMap(new Func1<GetCategoriesCapsule, Observable<Category>>() {
                    @Override
                    public Observable<Category> call(GetCategoriesCapsule getCategoriesCapsule) {
                        return Observable.from(getCategoriesCapsule.result);
                    }
                }).map(new Func1<Category, Category>() {
                    @Override
                    public Category call(Category category) {
                        // A category whose lists is empty throws here, and map routes that
                        // exception to onError, so the whole category list is lost.
                        category.listId = category.lists.get(0).id;
                        return category;
                    }
                }).toList().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable getList from RbtAPI given the listId.
     *
     * @param listId
     * @return
     */
    public Observable<List<Rbt>> rxGetListWithNext(int listId) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        return api.obsGetList(listId).flatMap(new Func1<GetListResult, Observable<List<Rbt>>>() {
            @Override
            public Observable<List<Rbt>> call(GetListResult getListResult) {
                // Links each tone to its successor in place on the returned list. Example: for A,
                // B, C the loop starts at index 1, sets B.next to C and then A.next to B, and C
                // keeps whatever nextInPlayList it had. With zero or one tone the start index is
                // negative and nothing is linked.
                List<Rbt> moddedRbts = getListResult.result.rbts;
                // doing nextLink for touchnext
                for (int i = moddedRbts.size() - 2; i >= 0; i--) {
                    moddedRbts.get(i).nextInPlayList = moddedRbts.get(i + 1);
                }

                return Observable.just(moddedRbts);
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable getList from RbtAPI given the listId.
     *
     * @param listId
     * @return
     */
    public Observable<GetListResult> rxGetList(int listId) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Passes the whole GetListResult through unchanged; the flatMap only wraps it again before
        // delivery moves to the main thread.
        return api.obsGetList(listId).flatMap(new Func1<GetListResult, Observable<GetListResult>>() {
            @Override
            public Observable<GetListResult> call(GetListResult getListResult) {
                return Observable.just(getListResult);
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable getPlacements from RbtAPI.
     *
     * @return
     */
    public Observable<List<PlacementList>> rxGetPlacement() {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Unwraps the placement capsule's result list and delivers it on the main thread.
        return api.obsGetPlacementLists().flatMap(new Func1<GetPlacementsCapsule, Observable<List<PlacementList>>>() {
            @Override
            public Observable<List<PlacementList>> call(GetPlacementsCapsule getPlacementsCapsule) {
                return Observable.just(getPlacementsCapsule.result);
            }

        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Subscribes the caller's Subscriber directly, so its onNext, onError and onCompleted run on
     * the main thread. The method returns nothing the caller could unsubscribe with.
     */
    public void sendMessage(String email, String msisdn, String message, Subscriber<AuthResult> callback) {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        api.sendMessage(email, msisdn, message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /**
     * Performs the getRBT API call and returns the an Observable of the method's return value
     *
     * @param toneId
     * @return Observable of Rbt
     */
    public Observable<Rbt> getRbt(long toneId) {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // observeOn comes before flatMap here, so the unwrapping to rbtAnswer.result also runs on
        // the main thread.
        return api.getRbt(toneId)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<RbtAnswer, Observable<Rbt>>() {
                    @Override
                    public Observable<Rbt> call(RbtAnswer rbtAnswer) {
                        return Observable.just(rbtAnswer.result);
                    }
                });
    }

    /**
     * Performs the new getRBT API call and returns the an Observable from the method's return value
     *
     * @param toneId
     * @return Observable of Rbt
     */
    public Observable<Rbt> getRbtNew(long toneId) {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Same shape as getRbt, only against the api's getRbtNew request.
        return api.getRbtNew(toneId)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<RbtAnswer, Observable<Rbt>>() {
                    @Override
                    public Observable<Rbt> call(RbtAnswer rbtAnswer) {
                        return Observable.just(rbtAnswer.result);
                    }
                });
    }

    /**
     * Performs login authenticating check-up against Sysabex's server.
     */
    public void authenticate() {
        // The progress dialog is closed on every path below: missing token, authorize error,
        // authenticate success of either kind, and authenticate failure.
        SysabexProgress.show(context);
        // A missing key reads as the empty string, so the check below treats an absent token and a
        // stored empty token alike.
        final String token = context.getSharedPreferences("LoginData", Context.MODE_PRIVATE).getString("token", "");
        Log.d(LOG_TAG, "Sysabex Token present:" + !token.equals(""));
        if (token.equals("")) {
            Log.d(LOG_TAG, "Sysabex token is missing in authenticate");
            SysabexProgress.close();
        } else {
            // Authentication runs only after authorization succeeds, inside the success callback.
            // A failed authorization never reaches authenticate and only closes the progress.
            authorize(new Runnable() {
                @Override
                public void run() {
                    RbtApi api = RbtApiEndpoint.provideEndpoint(context);
                    api.authenticate(token, "true", ApiConstants.RBT_API_ENABLE_GIFT, new Callback<AuthenticateSdk>() {
                        @Override
                        public void success(AuthenticateSdk authenticateSdk, Response response) {
                            // Success needs both a result and an msisdn. knownMsisdn is stored
                            // before the events are posted, so bus subscribers can already read
                            // it, and produceAuthenticationComplete also sets isLoggedIn.
                            if (authenticateSdk.result != null && authenticateSdk.result.msisdn != null) {
                                Log.d(LOG_TAG, "Successful Authentication from RbtAPI: " + authenticateSdk.result.msisdn);
                                ((AppRbt) context.getApplication()).knownMsisdn = authenticateSdk.result.msisdn;
                                BusProvider.getInstance().post(produceAuthenticationComplete(authenticateSdk.result.message));
                                BusProvider.getInstance().post(new CompleteFavoritesEvent());
                            } else {
                                // An answer without an msisdn is only logged; no event is posted,
                                // so listeners waiting for login completion receive nothing.
                                if (authenticateSdk.error != null) {
                                    Log.d(LOG_TAG, "authenticateSdk.error: " + authenticateSdk.error + ", Failed authentication:" + authenticateSdk.toString());
                                } else {
                                    Log.d(LOG_TAG, "Failed authentication:" + authenticateSdk.toString());
                                }
                            }
                            SysabexProgress.close();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d(LOG_TAG, "FAILED Authentication from RbtAPI" + error.toString());
                            SysabexProgress.close();
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SysabexProgress.close();
                }
            });
        }
    }


    /**
     * Performs liked rbts observable
     *
     * @return Observable of List of Rbt
     */
    public Observable<List<Rbt>> rxGetFavorites() {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Unwraps the liked list without adding observeOn, so items arrive on whatever thread the
        // api observable emits on. Callers must switch to the main thread themselves before
        // touching views.
        return api.obsGetLikedRbts().flatMap(new Func1<SimpleRbtsAnswer, Observable<List<Rbt>>>() {
            @Override
            public Observable<List<Rbt>> call(SimpleRbtsAnswer simpleRbtsAnswer) {
                return Observable.just(simpleRbtsAnswer.result);
            }
        });
    }


    /**
     * Performs subscription status check against RbtAPI and posts the results in a SubscriptionVerifiedEvent.
     */
    public void verifySubscription() {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);

        // Every outcome posts a SubscriptionVerifiedEvent. A complete answer carries its flags and
        // message; a partial answer or a network failure posts (false, false).
        api.isSubscriber(ApiConstants.RBT_API_ENABLE_GIFT, new Callback<IsSubscriber>() {
            @Override
            public void success(IsSubscriber isSubscriber, Response response) {
                // result and its giftSubscriber, subscriber and message must all be non-null. The
                // price and flags are stored in AppRbt before the event is produced.
                if (isSubscriber.result != null && isSubscriber.result.giftSubscriber != null && isSubscriber.result.subscriber != null && isSubscriber.result.message != null) {
                    ((AppRbt) context.getApplicationContext()).setDefaultPackagePrice(isSubscriber.result.defaultPackagePrice);
                    ((AppRbt) context.getApplicationContext()).setSubStatus(isSubscriber.result.giftSubscriber.equals("true"), isSubscriber.result.subscriber.equals("true"));

                    RDALogger.debug("IsSubscriber: " + isSubscriber.toString());
                    // The user counts as subscribed when either flag is "true", and the subscriber
                    // button is shown unless giftSubscriber is "true". Example: giftSubscriber
                    // "false" with subscriber "true" gives result true and button true;
                    // giftSubscriber "true" gives button false whatever subscriber says.
                    BusProvider.getInstance().post(produceSubscriptionVerification((isSubscriber.result.giftSubscriber.equals("true") || isSubscriber.result.subscriber.equals("true")), (isSubscriber.result.giftSubscriber.equals("true")) ? false : true, isSubscriber.result.message));
                } else {
                    Log.d(LOG_TAG + " IsSubscriber failed:", isSubscriber.toString());
                    BusProvider.getInstance().post(produceSubscriptionVerification(false, false));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("RBTAPI", "FAILED IsSubscriber call" + error.toString());
                BusProvider.getInstance().post(produceSubscriptionVerification(false, false));
            }
        });
    }

    /**
     * Performs subscription process against RbtAPI.
     * Used for buy-and-sub and pure sub.
     */
    public void subscribeUser() {
        SysabexProgress.show(context);
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        api.subscribeUser(new Callback<AuthResult>() {
            @Override
            public void success(AuthResult authResult, Response response) {
                // The dialog is closed before the event is posted, so UI reacting to the event
                // does not sit behind the progress dialog.
                SysabexProgress.close();
                if (authResult.result != null && authResult.result.equals("true")) {
                    Log.d(LOG_TAG + " subscribeUser", authResult.toString());
                    // Only a "true" answer is a subscription; any other answer posts result false
                    // with the failure message for the UI.
                    BusProvider.getInstance().post(produceSubscriptionVerification(true, false));
                } else {
                    Log.d(LOG_TAG, "subscribeUser FAILED" + authResult.toString());
                    BusProvider.getInstance().post(produceSubscriptionVerification(false, false, context.getString(R.string.infoaction_setrbt_api_failure)));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(LOG_TAG, "subscribeUser ERROR " + error.toString());
                SysabexProgress.close();
                // A network failure posts FailSubscribingEvent rather than a verification event,
                // so isSubStatusKnown and isSubscriber keep their previous values.
                BusProvider.getInstance().post(new FailSubscribingEvent());
            }
        });
    }


    /**
     * Tailor-made function that performs:
     * Buy
     * Set ---> Chaining both.
     */
    public void rxSetRbt(final String toneid, String timeChoice, boolean isForEveryone, Set<String> msisdns) {

        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Start and end are formatted to the minute, so seconds are dropped from both. This
        // SimpleDateFormat constructor uses the device's default locale and time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date now = Calendar.getInstance().getTime();
        final String startDate = dateFormat.format(now);

        // Parses the timeChoice string and returns a tailor-made RbtTimeSetting object
        final RbtTimeSetting rts = TimePickCalculator.pickTime(timeChoice);
        // creates the Date object of the (end)time that the calculated duration in rts will bring us to.
        long futureTime = System.currentTimeMillis() + rts.duration;
        Date futureDate = new Date(futureTime);

        final String endDate = dateFormat.format(futureDate);

        String dateLogMessage = "\nstartdate: " + startDate + "   endDate: " + endDate + "   timetype:" + rts.timetype;
        Log.d(LOG_TAG, dateLogMessage);

        // Copies the Set into a List for the request; the numbers follow the Set's iteration
        // order.
        final List<String> numbers = new ArrayList<>(msisdns);

        // The set request is sent only after the buy request emits, and the buy result itself is
        // not inspected, so any emitted buy answer leads on to set. An error from buy stops the
        // chain before set and reaches onError.
        api.obsBuyRbt(toneid)
                .flatMap(new Func1<AuthResult, Observable<AuthResult>>() {
                    @Override
                    public Observable<AuthResult> call(AuthResult buyResult) {
                        return api.obsSetRbt(toneid, rts.timetype, startDate, endDate, numbers);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Checked in this order. Any other Throwable, including network errors,
                        // posts a failure without a code.
                        if (e instanceof ApiUnpaidSubException) {
                            Log.d(LOG_TAG, "rxSetRbt caught Unpaid Sub" + e.toString());
                            BusProvider.getInstance().post(new BuyAndSubEvent(false, 426));
                        } else if (e instanceof ApiUnsubbedUserException) {
                            Log.d(LOG_TAG, "rxSetRbt caught Unsubbed user" + e.toString());
                            BusProvider.getInstance().post(new BuyAndSubEvent(false, 413));
                        } else {
                            // Unknown reason failure
                            Log.d(LOG_TAG, "rxSetRbt reports onError:" + e.toString());
                            BusProvider.getInstance().post(new BuyAndSubEvent(false));
                        }
                    }

                    @Override
                    public void onNext(AuthResult authResult) {
                        // The constant is compared first, so a null result counts as failure
                        // instead of throwing.
                        if ("true".equals(authResult.result)) {
                            Log.d(LOG_TAG, " rxSetRbt reports success.");
                            BusProvider.getInstance().post(new BuyAndSubEvent(true));
                        } else {
                            Log.d(LOG_TAG, "rxSetRbt reports auth failure");
                            BusProvider.getInstance().post(new BuyAndSubEvent(false));
                        }
                    }
                });

    }

    public Observable<AuthResult> deleteAllRbts() {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Sends one delete request per bought tone, keyed by personID. flatMap merges the replies,
        // so AuthResults may arrive in any order, and an empty bought list completes without
        // emitting. No observeOn is added.
        return api.obsGetBoughtRbts()
                .flatMap(new Func1<SimpleRbtsAnswer, Observable<Rbt>>() {
                    @Override
                    public Observable<Rbt> call(SimpleRbtsAnswer simpleRbtsAnswer) {
                        return Observable.from(simpleRbtsAnswer.result);
                    }
                }).flatMap(new Func1<Rbt, Observable<AuthResult>>() {
                    @Override
                    public Observable<AuthResult> call(Rbt rbt) {
                        return api.obsDeleteRbt(rbt.personID);
                    }
                });
    }

    public Observable<AuthResult> deleteMyRbt(final Rbt tone2delete) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        return api.obsGetBoughtRbts()
                .flatMap(new Func1<SimpleRbtsAnswer, Observable<Rbt>>() {
                    @Override
                    public Observable<Rbt> call(SimpleRbtsAnswer simpleRbtsAnswer) {
                        return Observable.from(simpleRbtsAnswer.result);
                    }
                }).filter(new Func1<Rbt, Boolean>() {
                    @Override
                    public Boolean call(Rbt rbt) {
                        // Keeps every bought entry whose toneId equals the given tone's, so
                        // several entries for the same tone are each deleted. A tone that is not
                        // owned yields a stream that completes empty.
                        return rbt.toneId.equals(tone2delete.toneId);
                    }
                })
                .flatMap(new Func1<Rbt, Observable<AuthResult>>() {
                    @Override
                    public Observable<AuthResult> call(Rbt rbt) {
                        return api.obsDeleteRbt(rbt.personID);
                    }
                });
    }

    public Observable<AuthResult> deleteRbtSetting(ToneSetting toneSetting) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);

        // Deletes by the setting's settingID alone; the setting's tone is not consulted.
        return api.obsDeleteSetting(toneSetting.settingID);
    }

    /**
     * Gets a list of the user's Owned RBTs
     *
     * @return
     */
    public Observable<List<Rbt>> rxGetOwnedRbts() {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);

        // Unwraps the bought list without observeOn; the combining methods below build on this
        // observable.
        return api.obsGetBoughtRbts()
                .flatMap(new Func1<SimpleRbtsAnswer, Observable<List<Rbt>>>() {
                    @Override
                    public Observable<List<Rbt>> call(SimpleRbtsAnswer simpleRbtsAnswer) {
                        return Observable.just(simpleRbtsAnswer.result);
                    }
                });
    }

    /**
     * Gets as a list of all the user's enabled settings/ Active "bobinliders" up to date
     */
    public Observable<List<ToneSetting>> rxGetAllSettings() {
        RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Expands each capsule into one ToneSetting per tone in its musicBox. Example: capsules
        // holding two tones and one tone give a list of three ToneSettings, the first two both
        // built from the first capsule. toList emits once, when the settings stream completes.
        return api.obsGetSettings().flatMap(new Func1<SettingsAnswer, Observable<SettingCapsule>>() {
            @Override
            public Observable<SettingCapsule> call(SettingsAnswer answer) {
                return Observable.from(answer.result);
            }
        }).flatMap(new Func1<SettingCapsule, Observable<ToneSetting>>() {
            @Override
            public Observable<ToneSetting> call(SettingCapsule settingCapsule) {
                ArrayList<ToneSetting> wrapper = new ArrayList<>();
                for (Rbt current : settingCapsule.musicBox.RBTs) {
                    ToneSetting moddedTone = new ToneSetting(settingCapsule);
                    moddedTone.setRbtFields(current);
                    wrapper.add(moddedTone);
                }
                return Observable.from(wrapper);
            }
        }).toList();
    }

    /**
     * Gets a list of the user's ACTIVE OWNED RBTs
     * Will trigger both owned Rbts and active settings simultaneously.
     *
     * @return
     */
    public Observable<List<Rbt>> rxGetOwnedRbtsWithSettings() {
        RbtApiEndpoint.provideEndpoint(context);

        // Subscribes to both requests at once. combineLatest calls the join only after both have
        // emitted; rxGetAllSettings emits one list through toList, so the join runs once for each
        // emission of the owned list.
        return Observable.combineLatest(
                rxGetOwnedRbts(),
                rxGetAllSettings(),
                new Func2<List<Rbt>, List<ToneSetting>, List<Rbt>>() {

                    @Override
                    public List<Rbt> call(List<Rbt> ownedRbts, List<ToneSetting> toneSettings) {

                        // Appends each matching setting to the owning tone's settings list in
                        // place. Tones without a match keep their settings list as it was, and the
                        // same list objects are returned.
                        for (ToneSetting currentSet : toneSettings) {
                            for (Rbt rbt : ownedRbts) {
                                if (currentSet.toneId.equals(rbt.toneId)) {
                                    rbt.settings.add(currentSet);
                                }
                            }
                        }
                        return ownedRbts;
                    }
                }).flatMap(new Func1<List<Rbt>, Observable<Rbt>>() {
            @Override
            public Observable<Rbt> call(List<Rbt> rbts) {
                return Observable.from(rbts);
            }
        }).filter(new Func1<Rbt, Boolean>() {
            @Override
            public Boolean call(Rbt rbt) {
                // A tone is kept when at least one of its settings is not over according to
                // DateUtil; a tone with no settings is dropped.
                for (ToneSetting toneSetting : rbt.settings) {
                    if (!DateUtil.isToneSettingTimeOver(toneSetting)) {
                        return true;
                    }
                }
                return false;
            }
        }).toList();
    }

    /**
     * Returns the user's owned RBTs whose upload type is 3 (voice).
     *
     * @return
     */
    public Observable<List<Rbt>> rxGetOnlyVoiceOwnedRbts() {
        RbtApiEndpoint.provideEndpoint(context);

        return Observable.combineLatest(
                rxGetOwnedRbts(),
                rxGetAllSettings(),
                new Func2<List<Rbt>, List<ToneSetting>, List<Rbt>>() {

                    @Override
                    public List<Rbt> call(List<Rbt> ownedRbts, List<ToneSetting> toneSettings) {

                        for (ToneSetting currentSet : toneSettings) {
                            for (Rbt rbt : ownedRbts) {
                                if (currentSet.toneId.equals(rbt.toneId)) {
                                    rbt.settings.add(currentSet);
                                }
                            }
                        }
                        return ownedRbts;
                    }
                }).flatMap(new Func1<List<Rbt>, Observable<Rbt>>() {
            @Override
            public Observable<Rbt> call(List<Rbt> rbts) {
                return Observable.from(rbts);
            }
        }).filter(new Func1<Rbt, Boolean>() {
            @Override
            public Boolean call(Rbt rbt) {
                // The joined settings are not used by this filter, but they stay attached to the
                // returned tones; only uploadType 3 passes.
                return rbt.uploadType == 3;
            }
        }).toList();
    }

    /**
     * Returns owned tones of upload type 1 or 3 whose settings are all over, with their settings
     * attached the same way as in the methods above.
     */
    public Observable<List<Rbt>> rxGetTimeOverRbtsWithSettings() {
        RbtApiEndpoint.provideEndpoint(context);

        return Observable.combineLatest(
                rxGetOwnedRbts(),
                rxGetAllSettings(),
                new Func2<List<Rbt>, List<ToneSetting>, List<Rbt>>() {

                    @Override
                    public List<Rbt> call(List<Rbt> ownedRbts, List<ToneSetting> toneSettings) {

                        for (ToneSetting currentSet : toneSettings) {
                            for (Rbt rbt : ownedRbts) {
                                if (currentSet.toneId.equals(rbt.toneId)) {
                                    rbt.settings.add(currentSet);
                                }
                            }
                        }
                        return ownedRbts;
                    }
                }).flatMap(new Func1<List<Rbt>, Observable<Rbt>>() {
            @Override
            public Observable<Rbt> call(List<Rbt> rbts) {
                return Observable.from(rbts);
            }
        }).filter(new Func1<Rbt, Boolean>() {
            @Override
            public Boolean call(Rbt rbt) {
                // Other upload types are dropped first. For types 1 and 3, any setting still
                // running drops the tone, and a tone with no settings passes because the loop
                // finds nothing to reject. Example: a type 1 tone with one finished and one
                // running setting is dropped.
                if (!(rbt.uploadType == 1 || rbt.uploadType == 3)) {
                    return false;
                } else {
                    for (ToneSetting toneSetting : rbt.settings) {
                        if (!DateUtil.isToneSettingTimeOver(toneSetting)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }).toList();
    }

    // PRODUCERS FOR SUB-PROCESS

    /**
     * Marks the app as authorized and produces the authorize complete event
     *
     * @return LoginAuthorizeCompleteEvent
     */
    public LoginAuthorizeCompleteEvent produceAuthorizeComplete() {
        ((AppRbt) context.getApplicationContext()).isAuthorized = true;
        return new LoginAuthorizeCompleteEvent();
    }


    /**
     * Marks the user as logged in and produces the authentication complete event
     *
     * @return LoginAuthenticationCompleteEvent
     */
    public LoginAuthenticationCompleteEvent produceAuthenticationComplete(String authenticateMessage) {
        ((AppRbt) context.getApplicationContext()).isLoggedIn = true;
        return new LoginAuthenticationCompleteEvent(authenticateMessage);
    }


    /**
     * Performs the Producing of the Subscription Verification Event.
     * The sub status is stored in the application class.
     *
     * @param result Boolean sub status flag
     * @return subVerifiedEvent
     */
    public SubscriptionVerifiedEvent produceSubscriptionVerification(boolean result, boolean showSubscriberButton) {
        // Passes a null message, so the event carries none.
        return produceSubscriptionVerification(result, showSubscriberButton, null);
    }

    /**
     * Performs the Producing of the Subscription Verification Event.
     * The sub status is stored in the application class.
     *
     * @param result Boolean sub status flag
     * @return subVerifiedEvent
     */
    public SubscriptionVerifiedEvent produceSubscriptionVerification(boolean result, boolean showSubscriberButton, String message) {
        // isSubStatusKnown and isSubscriber are written before the event is built. A bus
        // subscriber reading AppRbt on receipt therefore sees the new status; in this class the
        // callers post the event.
        Log.d(LOG_TAG, "is producing SubscriptionVerification");
        ((AppRbt) context.getApplicationContext()).isSubStatusKnown = true;
        ((AppRbt) context.getApplicationContext()).isSubscriber = result;
        return new SubscriptionVerifiedEvent(showSubscriberButton, message);
    }




    /**
     * Perform GetBlackList API call
     *
     * @return
     */
    public Observable<List<BlackListCapsule>> rxGetBlacklistedNumbers() {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);

        // Unwraps the blacklist answer's result list and delivers it on the main thread.
        return api.obsGetBlackList().flatMap(new Func1<BlackListAnswer, Observable<List<BlackListCapsule>>>() {
            @Override
            public Observable<List<BlackListCapsule>> call(BlackListAnswer blackListAnswer) {
                return Observable.just(blackListAnswer.result);
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<AuthResult>> rxBlockNumbers(ArrayList<String> numbersToBlock) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Sends one set request per number and merges them with flatMap, then toList emits one
        // list after all complete. Result order need not follow input order, and one failing
        // request fails the whole list. An empty input emits an empty list, and no observeOn is
        // added.
        return Observable.from(numbersToBlock).flatMap(new Func1<String, Observable<AuthResult>>() {
            @Override
            public Observable<AuthResult> call(String blockedNumber) {
                Log.d(LOG_TAG, "Blocking Number :" + blockedNumber);
                return api.obsSetBlackList(blockedNumber);
            }
        }).toList();

    }

    public Observable<AuthResult> rxDeleteBlockedNumber(final String blockedMsisdnToRemove) {
        final RbtApi api = RbtApiEndpoint.provideEndpoint(context);
        // Fetches the current blacklist to find each entry's userSetId, because deletion goes by
        // that id, not by number.
        return api.obsGetBlackList().flatMap(new Func1<BlackListAnswer, Observable<BlackListCapsule>>() {
            @Override
            public Observable<BlackListCapsule> call(BlackListAnswer blackListAnswer) {
                return Observable.from(blackListAnswer.result);
            }
        }).filter(new Func1<BlackListCapsule, Boolean>() {
            @Override
            public Boolean call(BlackListCapsule blackListCapsule) {
                RDALogger.debug("Comparing numbers to BLOCK: ORDER " + blockedMsisdnToRemove + " with FOUND" + blackListCapsule.contactMsisdn);
                // Exact string match: a number stored in another format is not found, and the
                // stream completes without a delete. Each duplicate entry with the same number is
                // deleted.
                return blockedMsisdnToRemove.equals(blackListCapsule.contactMsisdn) ? true : false;
            }
        }).flatMap(new Func1<BlackListCapsule, Observable<AuthResult>>() {
            @Override
            public Observable<AuthResult> call(BlackListCapsule blackListCapsule) {
                return api.obsDeleteBlackList(blackListCapsule.userSetId);
            }
        });
    }
}
