/*
 * Hosts the whole navigation of a tone-browsing app in one activity: fragments are put into fixed
 * containers, and a navigation list kept on the AppRbt application mirrors what the user sees so
 * that back presses can walk it. Most input arrives as Otto bus events handled by the @Subscribe
 * methods, which are registered only between onResume and onPause. A fragment that needs API
 * authorization, a login or an active subscription is parked in the static fragmentToOpen.
 * openFragmentConditionally, executeRequiredCalls and the completion handlers then move it forward
 * one missing step per event until it opens. Startup runs a timed splash, an optional app tour,
 * then authorization and the home fragment. Push notifications and view intents become redirects
 * to pages, lists, artists or a playing tone, and favourite actions wait through a login in shared
 * fields.
 */
package com.talleria.rbtpicker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.talleria.rbtpicker.api.RbtApi;
import com.talleria.rbtpicker.api.RbtApiEndpoint;
import com.talleria.rbtpicker.api.RbtApiFacade;
import com.talleria.rbtpicker.constants.RedirectablePageEnum;
import com.talleria.rbtpicker.coupling.CategorySelectedListener;
import com.talleria.rbtpicker.coupling.RbtPackSelectedListener;
import com.talleria.rbtpicker.coupling.SubRequiredListener;
import com.talleria.rbtpicker.event.BuyAndSubEvent;
import com.talleria.rbtpicker.event.FailSubscribingEvent;
import com.talleria.rbtpicker.event.LoginAuthenticationCompleteEvent;
import com.talleria.rbtpicker.event.LoginAuthorizeCompleteEvent;
import com.talleria.rbtpicker.event.SubscriptionVerifiedEvent;
import com.talleria.rbtpicker.guievent.AddCustomBackStackEvent;
import com.talleria.rbtpicker.guievent.AddFaveEvent;
import com.talleria.rbtpicker.guievent.AddToneEvent;
import com.talleria.rbtpicker.guievent.ChangeHeaderEvent;
import com.talleria.rbtpicker.guievent.ChooseRbtPackEvent;
import com.talleria.rbtpicker.guievent.CloseSplashEvent;
import com.talleria.rbtpicker.guievent.CompleteFavoritesEvent;
import com.talleria.rbtpicker.guievent.DeleteFaveEvent;
import com.talleria.rbtpicker.guievent.DeleteToneEvent;
import com.talleria.rbtpicker.guievent.DeleteToneSettingEvent;
import com.talleria.rbtpicker.guievent.LeftMenuEvent;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.guievent.PlayToneEvent;
import com.talleria.rbtpicker.guievent.RefreshFavesEvent;
import com.talleria.rbtpicker.guievent.RestartEverythingEvent;
import com.talleria.rbtpicker.guievent.SearchPageEvent;
import com.talleria.rbtpicker.guievent.SelectArtistEvent;
import com.talleria.rbtpicker.guievent.SelectCategoryEvent;
import com.talleria.rbtpicker.guievent.SetSearchEvent;
import com.talleria.rbtpicker.guievent.UpdateFaveButtonOnPlayerEvent;
import com.talleria.rbtpicker.model.AuthResult;
import com.talleria.rbtpicker.model.Category;
import com.talleria.rbtpicker.model.GetListResult;
import com.talleria.rbtpicker.model.PlacementList;
import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.SearchToneAnswer;
import com.talleria.rbtpicker.push.PushNotificationIntentService;
import com.talleria.rbtpicker.util.ActivitySlider;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.DeviceUtils;
import com.talleria.rbtpicker.util.RDALogger;
import com.talleria.rbtpicker.util.SharedPrefUtils;
import com.talleria.rbtpicker.util.Utils;
import com.talleria.rbtpicker.widget.NiceDialog;
import com.talleria.rbtpicker.widget.RefreshingRbtListAdapter;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.splunk.mint.Mint;
import com.squareup.otto.Subscribe;
import com.sysabex.curio.CurioClient;
import com.sysabex.loginsdk.activity.LoginSDKMainActivity;
import com.sysabex.loginsdk.helper.LoginSdk;
import com.sysabex.loginsdk.service.callback.LoginSdkCallBack;
import com.sysabex.loginsdk.service.callback.LogoutResponse;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the listener interfaces so fragments can call back directly when a pack or category
 * is chosen, contacts are requested or a subscription is needed, alongside the bus handlers. All
 * of these end in openFragment or in an activity started for a result.
 */
public class MainActivity extends FragmentActivity implements RbtPackSelectedListener, CategorySelectedListener,
        ToneDetailsFragment.OnContactsRequestListener, SubRequiredListener {

    private static String LOG_TAG = "MainAct";

    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each value
     * must stay distinct.
     */
    final static int INTENT_PICK_CONTACT = 1;
    final static int INTENT_SUBSCRIBE = 2;
    final static int INTENT_RETURN_FROM_TOUR = 3;
    final static int INTENT_SYSABEX_ID_LOGIN = 4;
    final static int INTENT_SYSABEX_ID_LOGOUT = 5;

    /**
     * The fragment waiting for its prerequisites. It is static, so it outlives this activity
     * instance. openFragment sets it when checks fail and openFragmentConditionally reads it.
     * failSubscribing, sysabexLogout and onSubscriptionVerified (when it has a message) set it
     * back to null.
     */
    public static Fragment fragmentToOpen;

    /**
     * Width in dp that showMenuSafe passes to ActivitySlider.showMenu.
     */
    public static final int MENU_DP_WIDTH = 280;

    private final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    private static final String SPLUNK_MINT_API_KEY = "YOUR_SPLUNK_MINT_API_KEY";

    public static final String SYSABEX_UPDATER_SERVER_URL = "https://config.example/config/client-android.json";

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3600000.
     */
    public static final long MIN_CONTEXT_REFRESH_FREQUENCY = 3600000L;

    /**
     * Touch shields. onCreate gives both a null click listener, which still marks the view
     * clickable, so while visible they absorb taps meant for the views below. interactionBlocker
     * follows the side menu: showMenuSafe shows it, and hideMenuSafe and openFragmentWithCalls
     * hide it. globalInteractionBlocker is toggled by enableGlobalInteractionBlocker and
     * disableGlobalInteractionBlocker.
     */
    private RelativeLayout interactionBlocker;
    private RelativeLayout globalInteractionBlocker;

    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    private ActivitySlider slider;

    /**
     * The current player fragment, static and public so fragments can reach it.
     * onActivateMiniPlayer replaces it when no player is added. closePlayer removes the fragment
     * but keeps this reference, which is why isPlayerOpen checks isAdded rather than null.
     */
    public static RbtPlayerFragment mpf;

    /**
     * Category lists keyed by a string. The map is static, so it survives recreation of this
     * activity within the same process. Callers read and replace the whole map through the static
     * accessors.
     */
    private static HashMap<String, List<Category>> cachedCategoriesList = new HashMap<>();

    private long categoriesLastUpdateTime;

    private DrawerLayout mDrawerLayout;

    /**
     * Simple class names of the top-level pages. When one of these is opened with runnedFromMenu
     * true, openFragment uses 0 for both animations, so the page appears without sliding. Opened
     * any other way, it slides like any other fragment. The anonymous ArrayList subclass only
     * fills the list in its instance initializer.
     */
    private static List<String> fragmentWithNoEnterAnimation = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add(HomeFragment.class.getSimpleName());
            add(CategoriesFragment.class.getSimpleName());
            add(SettingsFragment.class.getSimpleName());
            add(HelpFragment.class.getSimpleName());
            add(ContactUsFragment.class.getSimpleName());
            add(MyRbtsFragment.class.getSimpleName());
            add(PackagesFragment.class.getSimpleName());
            add(CreateVoiceFragment.class.getSimpleName());
        }

    };

    /**
     * Simple class names routed to addModal. These are added on top in their own containers
     * instead of replacing frame_container, and they are never appended to the navigation list.
     * goBackOnFragments therefore never sees them, and removeModal closes them instead.
     */
    private static List<String> fragmentModalList = new ArrayList<String>() {
        /**
         * Array List For Provide Modal Open Animations
         */
        private static final long serialVersionUID = 1L;

        {
            add(SearchFragment.class.getSimpleName());
            add(ToneDetailsFragment.class.getSimpleName());
        }
    };

    /**
     * isFavProcessWaiting, willAddFaves and faveProcessTone together describe one favourite action
     * waiting for a login: the waiting flag, add (true) or delete (false), and the tone. onAddFave
     * and onFaveDeleteClicked set them while logged out, onFavoritesIssueComplete consumes them,
     * and resetFavoriesCallbackValues clears all three. isClickLocked gates most tap handlers;
     * onToneAdded sets it, and the login, subscription, menu and error paths clear it.
     */
    private boolean isFavProcessWaiting = false;
    private boolean willAddFaves = false;
    private boolean isClickLocked = false;
    private boolean isFragmentOpenedFromBackStack = false;

    /**
     * Requirement levels, ordered so that a higher level includes the lower ones; the checks use
     * >= REQUIRES_LOGIN and >= REQUIRES_SUBS. Level 0 needs authorization only, level 1 adds a
     * full login, and level 2 adds a known, active subscription.
     */
    private static int REQUIRES_API = 0;
    private static int REQUIRES_LOGIN = 1;
    private static int REQUIRES_SUBS = 2;

    /**
     * Receives local broadcasts for the push-notification action while resumed (registered in
     * onResume, unregistered in onPause). It passes showPopup true, so a notification that arrives
     * in the foreground asks the user before redirecting.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent notifyIntent) {
            redirectByNotificationIfConvenient(notifyIntent, true);
        }
    };

    /**
     * onToneAdded sets willToneAdd only when the user is already logged in. A login that returns
     * no result clears it, and onFullLoginComplete reads it to show progress.
     * onFavoritesIssueComplete recomputes isRbtAlreadyFavorited on each favourites result.
     */
    private Rbt faveProcessTone;
    private boolean willToneAdd = false;
    boolean isRbtAlreadyFavorited = false;

    /**
     * The splash view, static so closeSplashOnAppTour can hide it without an instance. Its
     * visibility gates deep links, notification redirects, the start on resume and the choice of
     * no-network dialog.
     */
    private static View splash;

    RelativeLayout layoutSearch;

    /**
     * Splash progress bar. showSplash fills it to its max of 100, and onResume treats a full bar
     * on a visible splash as the point to start the app.
     */
    private ProgressBar pb;

    /**
     * Opens a list picker for the chosen pack. The progress dialog is shown before openFragment
     * and is not closed in this method.
     */
    @Override
    public void onRbtPackSelected(PlacementList pList) {
        Log.d(LOG_TAG, "onRbtPackSelected " + pList.id);
        SysabexProgress.show(this);
        PickerFragment plf = PickerFragment.newListInstance(pList.id, pList.listName);
        openFragment(plf);
    }

    /**
     * Most tap handlers check this lock and ignore input while it is set.
     */
    public boolean isClickLocked() {
        return isClickLocked;
    }

    public void setIsClickLocked(boolean isClickLocked) {
        this.isClickLocked = isClickLocked;
    }

    public static HashMap<String, List<Category>> getCachedCategoriesList() {
        return cachedCategoriesList;
    }

    public static void setCachedCategoriesList(HashMap<String, List<Category>> cachedCategoriesList) {
        MainActivity.cachedCategoriesList = cachedCategoriesList;
    }

    public long getCategoriesLastUpdateTime() {
        return categoriesLastUpdateTime;
    }

    public void setCategoriesLastUpdateTime(long categoriesLastUpdateTime) {
        this.categoriesLastUpdateTime = categoriesLastUpdateTime;
    }

    /**
     * The run-once flag lives on the AppRbt application object, not on this activity, so
     * recreating the activity does not reset it here.
     */
    public boolean isRunOnceIdentifierRunned() {
        return ((AppRbt) getApplication()).isRunOnceIdentifierRunned();
    }

    public void setRunOnceIdentifierRunned(boolean runOnceIdentifierRunned) {
        ((AppRbt) getApplication()).setRunOnceIdentifierRunned(runOnceIdentifierRunned);
    }

    /**
     * Authorizes first and opens the category's list only on success. The picker is flagged as a
     * category-detail page so that isActiveFragmentCategoryDetailFragment can later tag analytics
     * events. On failure, the progress shown at the start is closed and an error dialog appears.
     */
    @Override
    public void onCategorySelected(final Category category) {

        SysabexProgress.show(this);

        RbtApiFacade apiFace = new RbtApiFacade(MainActivity.this);
        apiFace.authorize(new Runnable() {
            @Override
            public void run() {
                PickerFragment plf = PickerFragment.newListInstance(category.listId, category.name);
                plf.setIsCategoriesDetailFragment(true);
                openFragment(plf);
            }
        }, new Runnable() {
            @Override
            public void run() {
                SysabexProgress.close();
                NiceDialog.getInstance(MainActivity.this).showInfo(getString(R.string.an_error_occurred_try_again_later),
                        getString(R.string.text_ok));
            }
        });
    }

    /**
     * Only logs the event class; no back stack is changed.
     */
    @Subscribe
    public void onAddCustomBackStack(
            AddCustomBackStackEvent customBackStackEvent) {
        Log.d("Test", "Added: " + customBackStackEvent.getClass().getSimpleName());
    }

    /**
     * willSearchOpen and willSearchClose both subscribe to SearchPageEvent, so Otto delivers each
     * event to both and isWillOpen decides which one acts. Opening hides the menu and sends
     * SearchFragment through openFragment, which adds it as a modal.
     */
    @Subscribe
    public void willSearchOpen(SearchPageEvent event) {
        if (event.isWillOpen()) {
            slider.hideMenu();
            openFragment(new SearchFragment());
        }
    }

    /**
     * Closing is skipped while clicks are locked, so search stays open during a locked flow.
     */
    @Subscribe
    public void willSearchClose(SearchPageEvent event) {
        if (!isClickLocked() && !event.isWillOpen()) {
            removeModal(SearchFragment.class.getSimpleName());
        }
    }

    /**
     * Restores the header search button: its icon, its visibility and a click listener that opens
     * SearchFragment. Each call replaces the previous listener.
     */
    @Subscribe
    public void onSetSearchAfterBlockedPage(SetSearchEvent setSEarchEvent) {
        Log.d("Test", "Search Setted");
        ImageButton btnsearch = (ImageButton) findViewById(R.id.header).findViewById(R.id.btnsearch);
        btnsearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_ustbar_search));
        btnsearch.setVisibility(View.VISIBLE);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new SearchFragment());
            }
        });
    }

    /**
     * Opens tone details for the event's tone. The click lock is set first and stays on until
     * another path calls setIsClickLocked(false), so repeated taps and back presses are ignored in
     * between. The mini player is closed before the detail modal opens. Nothing happens while the
     * lock is already held.
     */
    @Subscribe
    public void onToneAdded(AddToneEvent atEvent) {
        Log.d(LOG_TAG, "has catched AddToneEvent");

        // only if click is not locked, onToneAdded should work.
        if (!isClickLocked()) {
            setIsClickLocked(true);
            closePlayer();
            Rbt tone = atEvent.getRbt();
            ToneDetailsFragment toneSetFrag = ToneDetailsFragment.newInstance(tone.toneId, tone.toneName, tone.singerName,
                    tone.largeAlbumCover, tone.uploadType, atEvent.getToneSetting());

            if (((AppRbt) getApplication()).isLoggedIn) {
                willToneAdd = true;
            }

            // The category-detail event is sent only when the current navigation tail is a picker
            // opened from a category. The rbt info tag is sent for every opened tone.
            if (isActiveFragmentCategoryDetailFragment()) {
                CurioUtils.sendEvent(this,
                        getResources().getString(R.string.curio_event_key_category_detail),
                        getResources().getString(R.string.curio_event_value_category_detail_tone_detail_opened));
            }
            CurioUtils.sendRbtInfoUserTag(this, tone, "");
            openFragment(toneSetFrag);
        }
    }

    /**
     * True only when the navigation list is non-empty, its last entry's simple class name is
     * PickerFragment, and that picker was flagged with setIsCategoriesDetailFragment(true). An
     * empty list gives false.
     */
    private boolean isActiveFragmentCategoryDetailFragment() {
        LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();
        boolean isActiveFragmentCategoryDetailFragment = false;

        if (fragmentList.size() > 0 && fragmentList.getLast().getClass().getSimpleName()
                .equals(PickerFragment.class.getSimpleName())) {
            PickerFragment pickerFragment = (PickerFragment) fragmentList.getLast();
            isActiveFragmentCategoryDetailFragment = pickerFragment.isCategoriesDetailFragment();
        }

        return isActiveFragmentCategoryDetailFragment;
    }

    /**
     * Builds a PlacementList from the event's id and name and reuses onRbtPackSelected. It is
     * ignored while clicks are locked.
     */
    @Subscribe
    public void onChooseRbtPackEvent(ChooseRbtPackEvent chooseRbtPackEvent) {
        // only if click is not locked, onChooseRbtPack should work.
        if (!isClickLocked()) {
            final PlacementList pl = new PlacementList(chooseRbtPackEvent.getListId(), chooseRbtPackEvent.getListName());
            onRbtPackSelected(pl);
        }
    }

    /**
     * Unlike the tone and pack handlers, this one has no click-lock check.
     */
    @Subscribe
    public void onSelectCategoryEvent(SelectCategoryEvent event) {
            onCategorySelected(event.getCategory());
    }

    /**
     * Opens a picker in artist mode. openFragment drops the call when the tail is already a picker
     * with equal arguments.
     */
    @Subscribe
    public void onSelectArtistEvent(SelectArtistEvent event) {
        Log.d(LOG_TAG, "onSelectArtistEvent " + event.getArtistName());
        PickerFragment plf = PickerFragment.newArtistInstance(event.getArtistName());
        openFragment(plf);
    }

    /**
     * When logged in, adds a favourite through the like call. Otherwise it records a pending add
     * and starts login; onFavoritesIssueComplete later reposts an AddFaveEvent, which returns here
     * on the logged-in path. It is ignored while clicks are locked.
     */
    @Subscribe
    public void onAddFave(AddFaveEvent addEvent) {
        Log.d(LOG_TAG, "has catched AddFaveEvent");

        // only if click is not locked, onAddFave should work.
        if (!isClickLocked()) {
            if (((AppRbt) getApplication()).isLoggedIn) {
                SysabexProgress.show(this);
                RbtApi api = RbtApiEndpoint.provideEndpoint(MainActivity.this);
                // observeOn moves the like call's callbacks to the main thread, since they show
                // dialogs and post to the bus.
                api.obsLikeRbt(addEvent.getRbt().toneId).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<AuthResult>() {
                            @Override
                            public void onCompleted() {
                                SysabexProgress.close();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("LOG_TAG", "Error on addFave" + e.toString());
                                SysabexProgress.close();
                                // Dismissing the error dialog still posts RefreshFavesEvent, as
                                // the delete path does on failure.
                                NiceDialog.getInstance(MainActivity.this)
                                        .showErrorWithListener("Favori eklerken hata olustu:" + e.toString(), "Tamam",
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        NiceDialog.getInstance(MainActivity.this).dismiss();
                                                        BusProvider.getInstance().post(new RefreshFavesEvent());
                                                    }
                                                });
                            }

                            @Override
                            public void onNext(AuthResult ar) {
                                Log.d("PlayerFrag", "addFave result" + ar.result);
                                // Nothing is posted to the bus until the user taps the success
                                // dialog's button.
                                NiceDialog.getInstance(MainActivity.this).showPositiveWithListener(
                                        getString(R.string.infoaction_addfave_success),
                                        "Tamam", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // After add fave it should refresh the lists, then refresh the player
                                                BusProvider.getInstance().post(new RefreshFavesEvent());
                                                BusProvider.getInstance().post(new UpdateFaveButtonOnPlayerEvent(true));
                                                NiceDialog.getInstance(MainActivity.this).dismiss();
                                            }
                                        });
                            }
                        });

                // Runs right after subscribing, before the like call returns, so the
                // pending-favourite state is cleared whether the call later succeeds or fails.
                resetFavoriesCallbackValues();
            } else {
                // Logged-out path: the add is remembered, with the tone kept in faveProcessTone
                // for the repost, and login starts.
                isFavProcessWaiting = true;
                willAddFaves = true;
                faveProcessTone = addEvent.getRbt();
                sysabexLogin();
            }
        }
    }

    /**
     * Clears the pending favourite action. It is called after each logged-in add or delete, when
     * openFragment parks a held fragment, when login returns no result, and when the tone is found
     * already favourited.
     */
    public void resetFavoriesCallbackValues() {
        isFavProcessWaiting = false;
        willAddFaves = false;
        faveProcessTone = null;
    }

    /**
     * Deletes one of the user's tones. isFromMyRbts is a Boolean that may be null. Null sends no
     * screen event, true tags the deletion as coming from My RBTs, and false tags it as coming
     * from the history. The rbt info tag is always sent.
     */
    @Subscribe
    public void onDeleteToneEvent(DeleteToneEvent deleteToneEvent) {
        if (deleteToneEvent.isFromMyRbts() != null) {
            String key = getResources().getString(deleteToneEvent.isFromMyRbts() ? R.string.curio_event_key_myrbts
                    : R.string.curio_event_key_myhistory);
            String value = getResources().getString(deleteToneEvent.isFromMyRbts() ?
                    R.string.curio_event_value_myrbts_rbt_deleted :
                    R.string.curio_event_value_myhistory_rbt_deleted);
            CurioUtils.sendEvent(this, key, value);
        }
        CurioUtils.sendRbtInfoUserTag(this, deleteToneEvent.getTone(), "");
        final RbtApiFacade apiFace = new RbtApiFacade(this);
        SysabexProgress.show(this);
        apiFace.deleteMyRbt(deleteToneEvent.getTone()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthResult>() {
                    @Override
                    public void onCompleted() {
                        // On completion, the fragment in frame_container is cast to ProtoFragment
                        // and asked to update. If that lookup or cast throws, the progress dialog
                        // is closed here; on the normal path this method does not close it.
                        try {
                            ProtoFragment pf = ((ProtoFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.frame_container));
                            pf.updateViewConditionally();
                        } catch (Exception e) {
                            Log.d(LOG_TAG, " deleteMyTone findFragment ERROR " + e.toString());
                            SysabexProgress.close();

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        SysabexProgress.close();
                        Log.d(LOG_TAG, " deleteMyTone ERROR " + e.toString());
                        NiceDialog.getInstance(MainActivity.this)
                                .showError("Çalarken Dinlet silinirken hata oluştu." + e.toString(), "Tamam");
                    }

                    // The result is only logged; onCompleted is what acts on success.
                    @Override
                    public void onNext(AuthResult ar) {
                        Log.d(LOG_TAG, " deleteMyTone result:"
                                + ar);
                    }
                });
    }

    /**
     * Same flow as onDeleteToneEvent, but for a tone setting and without analytics events. It
     * shows progress, calls delete, then asks the frame_container fragment to update on
     * completion.
     */
    @Subscribe
    public void onDeleteToneSettingEvent(DeleteToneSettingEvent deleteToneSettingEvent) {
        final RbtApiFacade apiFace = new RbtApiFacade(this);
        SysabexProgress.show(this);
        apiFace.deleteRbtSetting(deleteToneSettingEvent.getToneSetting()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthResult>() {
                    @Override
                    public void onCompleted() {
                        try {
                            ProtoFragment pf = ((ProtoFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.frame_container));
                            pf.updateViewConditionally();
                        } catch (Exception e) {
                            Log.d(LOG_TAG, " deleteToneSetting findFragment ERROR " + e.toString());
                            SysabexProgress.close();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        SysabexProgress.close();
                        Log.d(LOG_TAG, " deleteToneSetting ERROR " + e.toString());
                        NiceDialog.getInstance(MainActivity.this)
                                .showError("Çalarken Dinlet silinirken hata oluştu." + e.toString(), "Tamam");
                    }

                    @Override
                    public void onNext(AuthResult ar) {
                        Log.d(LOG_TAG, " deleteToneSetting result:"
                                + ar);
                    }
                });
    }

    /**
     * Removes a favourite. There is no click-lock check, and no progress dialog is shown here,
     * although onCompleted and onError close one. When logged out, the delete is recorded with
     * willAddFaves false, so onFavoritesIssueComplete reposts a DeleteFaveEvent after login.
     */
    @Subscribe
    public void onFaveDeleteClicked(final DeleteFaveEvent dfEvent) {
        if (((AppRbt) getApplication()).isLoggedIn) {
            RbtApi api = RbtApiEndpoint.provideEndpoint(MainActivity.this);
            api.obsUnlikeRbt(dfEvent.getRbt().toneId).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<AuthResult>() {
                        @Override
                        public void onCompleted() {
                            Log.d(LOG_TAG, "Sending Refresh Faves");
                            SysabexProgress.close();

                            BusProvider.getInstance().post(new RefreshFavesEvent());
                        }

                        @Override
                        public void onError(Throwable e) {
                            SysabexProgress.close();
                            NiceDialog
                                    .getInstance(MainActivity.this)
                                    .showErrorWithListener("Favori silerken hata olustu: " + e.toString(), "Tamam",
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // if fave delete fails, it should refresh also.
                                                    BusProvider.getInstance().post(new RefreshFavesEvent());
                                                    NiceDialog.getInstance(MainActivity.this).dismiss();
                                                }
                                            });
                        }

                        @Override
                        public void onNext(AuthResult ar) {
                            Log.d(LOG_TAG, "onFaveDeleteClicked ");
                            // A success dialog appears only for deletes made from the maxi player.
                            // Its button sets the player's fave button to the unfavourited state
                            // (false).
                            if (dfEvent.isDeletedFromMaxiPlayer()) {
                                NiceDialog.getInstance(MainActivity.this).showPositiveWithListener(getResources().getString(R.string.infoaction_deletefave_success),
                                        getResources().getString(R.string.text_ok),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                BusProvider.getInstance().post(new UpdateFaveButtonOnPlayerEvent(false));
                                                NiceDialog.getInstance(MainActivity.this).dismiss();
                                            }
                                        });
                            }
                        }
                    });

            // Cleared straight after subscribing, as in onAddFave.
            resetFavoriesCallbackValues();
        } else {
            isFavProcessWaiting = true;
            willAddFaves = false;
            faveProcessTone = dfEvent.getRbt();
            sysabexLogin();
        }
    }

    @Subscribe
    public void onChangeHeader(ChangeHeaderEvent chHeaderEvent) {
        setTitle(chHeaderEvent.getHeader());
    }

    public static RbtPlayerFragment getMpf() {
        return mpf;
    }

    public static void setMpf(RbtPlayerFragment mpf) {
        MainActivity.mpf = mpf;
    }

    /**
     * Plays a tone. If a player fragment is already added, that fragment plays the event.
     * Otherwise a new one is built from the tone, its list and the list title, added to playerView
     * and put on the back stack under its class name. Either way the player space is shown.
     * Ignored while clicks are locked.
     */
    @Subscribe
    public void onActivateMiniPlayer(PlayToneEvent mpEvent) {
        Log.d(LOG_TAG, "has catched PlayToneEvent");
        // only if click is not locked, onActivateMiniPlayer should work.
        if (!isClickLocked()) {

            Rbt tone = mpEvent.getRbt();

            if (isPlayerOpen()) {
                mpf.playTone(mpEvent);
            } else {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                mpf = RbtPlayerFragment.newInstance(tone, mpEvent.tonesInList, mpEvent.listTitle);
                ft.add(R.id.playerView, mpf);
                ft.addToBackStack(RbtPlayerFragment.class.getSimpleName());
                ft.commit();
            }
            showPlayerSpace();

            if (mpEvent.isMaximizePlayer()) {
                // the player fragment may not be reachable yet, so maximizing is delayed and retried once.
                final Handler h = new Handler();
                // The first attempt runs 600 ms after this call and the retry 600 ms after that,
                // 1200 ms in total. The same Handler posts both, so both run on this thread's
                // looper.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mpf.maximizePlayer();
                        } catch (Exception e) {
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mpf.maximizePlayer();
                                    } catch (Exception e) {
                                        // ignored: the player is still not available.
                                    }
                                }
                            }, 600L);
                        }
                    }
                }, 600L);

            }

            // Analytics are sent for every play, including when the player was already open.
            CurioUtils.sendEvent(this, getResources().getString(R.string.curio_event_key_mini_player),
                    getResources().getString(R.string.curio_event_value_mini_player));

        }
    }

    /**
     * Gives frames_container the view_size_80dp height and shows playerSpace, then closes the
     * keyboard. The layout params are cast to LinearLayout.LayoutParams, so frames_container must
     * sit in a LinearLayout. hidePlayerSpace undoes this by setting the height back to
     * WRAP_CONTENT and hiding playerSpace.
     */
    public void showPlayerSpace() {

        RelativeLayout v = (RelativeLayout) findViewById(R.id.frames_container);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.view_size_80dp);
        v.setLayoutParams(params);
        findViewById(R.id.playerSpace).setVisibility(View.VISIBLE);

        DeviceUtils.closeKeyboard(this);
    }

    public void hidePlayerSpace() {

        RelativeLayout v = (RelativeLayout) findViewById(R.id.frames_container);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        v.setLayoutParams(params);

        findViewById(R.id.playerSpace).setVisibility(View.GONE);
    }

    /**
     * Reports the outcome of a buy-and-set. Progress is closed first in both cases. On success,
     * search is closed if open, and the dialog's button closes tone details and moves to My RBTs.
     */
    @Subscribe
    public void onBuyAndSubComplete(final BuyAndSubEvent bse) {
        Log.d(LOG_TAG, "has catched BuyAndSubEvent");

        SysabexProgress.close();

        if (bse.isSuccessful()) {
            if (isSearchOpen())
                removeModal(SearchFragment.class.getSimpleName());
            Log.d(LOG_TAG, "has catched BuyAndSubEvent success");
            NiceDialog.getInstance(this).showPositiveWithListener(getResources().getString(R.string.infoaction_setrbt_success), "Tamam",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SysabexProgress.show(MainActivity.this);
                            // If My RBTs is already the tail with equal arguments, openFragment's
                            // double-click check keeps it from reopening. The update below then
                            // refreshes the existing page instead.
                            removeModal(ToneDetailsFragment.class.getSimpleName());
                            openFragment(new MyRbtsFragment());
                            NiceDialog.getInstance(MainActivity.this).dismiss();
                            LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();
                            if (fragmentList.size() > 0 && fragmentList.getLast().getClass().getSimpleName()
                                    .equals(MyRbtsFragment.class.getSimpleName())) {
                                Log.d("tag1", "MyRbtsFragment is open, onBuyAndSubComplete updating MyRbtsFragment...");
                                ProtoFragment pf = ((ProtoFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.frame_container));
                                pf.updateViewConditionally();
                            }
                        }
                    });
        } else {
            Log.d(LOG_TAG, "has catched BuyAndSubEvent failure");
            // Two error types get their own attention dialogs; any other type falls back to the
            // generic failure message.
            if (bse.getErrorType() == 426) {
                NiceDialog.getInstance(this).showAttention(
                        getResources().getString(R.string.infoaction_setrbt_suspended_subscription), "Tamam");
            } else if (bse.getErrorType() == 413) {
                NiceDialog.getInstance(this).showAttention(getResources().getString(R.string.infoaction_unsubbed_user), "Tamam");
            } else {
                NiceDialog.getInstance(this).showError(getResources().getString(R.string.infoaction_setrbt_failure), "Tamam");
            }
        }
    }


    /**
     * Starts SubscribingActivity under INTENT_SUBSCRIBE. The subscription-visited event is sent
     * only when the held fragment is tone details. onActivityResult sends the matching success or
     * closed event under the same condition.
     */
    @Override
    public void onSubRequired() {
        if (fragmentToOpen != null
                && fragmentToOpen.getClass().getSimpleName().equals(ToneDetailsFragment.class.getSimpleName())) {
            CurioUtils.sendEvent(this, getResources().getString(R.string.curio_event_key_subscription),
                    getResources().getString(R.string.curio_event_value_subscription_visited));
        }
        Log.d(LOG_TAG, " firing Subscription mechanism");
        Intent intent = new Intent(this, SubscribingActivity.class);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_popup_enter);
        startActivityForResult(intent, INTENT_SUBSCRIBE);
    }

    /**
     * Passes the tone-detail modal's current numbers to GuideActivity as the "numbers" extra; the
     * picked result is read back under "number" in onActivityResult. The tone-detail modal must be
     * present in tone_detail_frame_fragment.
     */
    @Override
    public void onContactsRequest() {
        Log.d(LOG_TAG, "listened onContactsRequest");
        Intent intent = new Intent(this, GuideActivity.class);

        ToneDetailsFragment tdFrag = (ToneDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tone_detail_frame_fragment);

        ArrayList<String> lstNumbers = new ArrayList<String>();
        lstNumbers.addAll(tdFrag.getPhoneNumbers());
        intent.putStringArrayListExtra("numbers", lstNumbers);

        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_popup_enter);
        startActivityForResult(intent, INTENT_PICK_CONTACT);
    }

    /**
     * Dispatches results by request code. A code without a case does nothing beyond calling super.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        String resultMessage;
        switch (reqCode) {
            // Contact picker: progress is closed in every case, and the numbers are added to the
            // tone-detail modal only on RESULT_OK.
            case INTENT_PICK_CONTACT:
                SysabexProgress.close();
                ToneDetailsFragment tdFrag = (ToneDetailsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.tone_detail_frame_fragment);
                if (resultCode == RESULT_OK) {
                    ArrayList<String> listNumbers = data.getStringArrayListExtra("number");
                    tdFrag.addPhoneNumbers(listNumbers);
                }
                break;

            // Subscription: the click lock is released and the menu hidden for either outcome.
            // RESULT_OK subscribes the user through the facade. Any other result, including a back
            // press out of that activity, returns to the home page. The analytics value mirrors
            // the outcome.
            case INTENT_SUBSCRIBE:
                SysabexProgress.close();
                setIsClickLocked(false);
                slider.hideMenu();
                int curioStringId;
                if (resultCode == RESULT_OK) {
                    Log.d(LOG_TAG, "reports Subscription was accepted");
                    activateSubscription();
                    curioStringId = R.string.curio_event_value_subscription_success;
                } else {
                    Log.d(LOG_TAG, "reports Subscription was REFUSED.");
                    refuseSubscription();
                    curioStringId = R.string.curio_event_value_subscription_closed;
                }
                if (fragmentToOpen != null && fragmentToOpen.getClass().getSimpleName()
                        .equals(ToneDetailsFragment.class.getSimpleName())) {
                    CurioUtils.sendEvent(this, getResources().getString(R.string.curio_event_key_subscription),
                            getResources().getString(curioStringId));
                }
                break;

            case INTENT_RETURN_FROM_TOUR:
                SysabexProgress.close();
                // onResume, which follows, finds the splash bar full and runs initApp, which draws home.
                break;


            // Login returns either an authToken or, without one, a code and a message. Whatever is
            // present is stored in the "LoginData" preferences under "token", and authentication
            // follows. For example, code E1 with message timeout is stored as "E1_timeout", and
            // with neither extra set the concatenation stores "null_null". With no data at all,
            // nothing is stored and the pending favourite and tone state is dropped.
            case INTENT_SYSABEX_ID_LOGIN:

                SysabexProgress.close();
                resultMessage = null;
                if (data != null) {
                    if (data.getStringExtra("authToken") == null)
                        resultMessage = data.getStringExtra("code") + "_" + data.getStringExtra("message");
                    else
                        resultMessage = data.getStringExtra("authToken");
                } else
                    Log.d(LOG_TAG, "data is null in INTENT_SYSABEX_ID_LOGIN result");

                if (resultMessage != null) {
                    SharedPreferences prefs = getApplication().getSharedPreferences("LoginData", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", resultMessage);
                    editor.commit();

                    RbtApiFacade apiFace = new RbtApiFacade(this);
                    apiFace.authenticate();

                    // The login event value records whether the device was on 3G or Wi-Fi at that
                    // moment.
                    int i = Utils.is3G(this) ? R.string.curio_event_value_sysabex_login_3g : R.string.curio_event_value_sysabex_login_wifi;
                    CurioUtils.sendEvent(this, getResources().getString(R.string.curio_event_key_sysabex_login),
                            getResources().getString(i));
                } else {
                    resetFavoriesCallbackValues();
                    willToneAdd = false;
                }
                setIsClickLocked(false);

                // Runs only on the first login result: the flag is cleared, and if login produced
                // nothing, a popup offers to continue into the app or to start login again.
                if (((AppRbt) getApplication()).isFirstLogin()) {
                    ((AppRbt) getApplication()).setIsFirstLogin(false);

                    if (data == null || resultMessage == null) {
                        NiceDialog.getInstance(this).showCustomInfoPopup(
                                getString(R.string.login_popup_description),
                                getString(R.string.login_popup_continue_to_app),
                                getString(R.string.login_popup_login),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        NiceDialog.getInstance(MainActivity.this).dismiss();
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sysabexLogin();
                                        NiceDialog.getInstance(MainActivity.this).dismiss();
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Reached only for RESULT_OK from SubscribingActivity.
     */
    private void activateSubscription() {
        final RbtApiFacade apiFace = new RbtApiFacade(this);
        apiFace.subscribeUser();
    }

    private void refuseSubscription() {
        goToHomePage();
    }

    /**
     * Subscription failed: shows the generic failure and forgets the subscription status, so the
     * next subscription-level open verifies it again. It also drops the held fragment and returns
     * home.
     */
    @Subscribe
    public void failSubscribing(FailSubscribingEvent dfsEvent) {
        Log.d(LOG_TAG, "failSubscribing() call");

        NiceDialog.getInstance(this).showError(getString(R.string.infoaction_setrbt_failure),
                getString(R.string.text_ok));
        ((AppRbt) getApplication()).isSubStatusKnown = false;
        ((AppRbt) getApplication()).isSubscriber = false;

        fragmentToOpen = null;
        goToHomePage();
    }

    /**
     * Starts navigation from scratch. The whole back stack is popped, and the fragment goes to
     * home_container if it is a HomeFragment or to frame_container otherwise. It is then pushed
     * onto the front of the navigation list: LinkedList.push inserts at the head, while
     * openFragment appends at the tail, so the root stays first.
     */
    private void initToFragment(Fragment f) {

        Log.d(LOG_TAG, "initToFragment: " + f.getClass().getSimpleName());

        final int containerId = f.getClass().getSimpleName().equals(HomeFragment.class.getSimpleName())
                ? R.id.home_container : R.id.frame_container;

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().add(containerId, f).commit();

        LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();

        fragmentList.push(f);
    }

    private void openFragment(Fragment partIwillOpen) {
        openFragment(partIwillOpen, false);
    }

    /**
     * Opens a fragment unless the tail of the navigation list is already the same class showing
     * the same arguments (a tone list's list or artist), which is treated as a double click and
     * ignored. Fragments that need prerequisites the app does not yet have are held in
     * fragmentToOpen, and openFragmentConditionally runs after slide_hide_show_duration so the
     * menu can finish hiding first. Modal fragments go through addModal and are never added to
     * the navigation list; all other fragments are appended with addLast.
     */
    private void openFragment(Fragment partIwillOpen, boolean runnedFromMenu) {
        String fragName = partIwillOpen.getClass().getSimpleName();
        LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();
        // Double-click check: same simple class and equal String.valueOf of the argument bundles.
        // Two fragments without arguments both give "null" and count as equal, so repeating an
        // argument-less page at the tail is dropped.
        if (fragmentList.size() > 0 && fragmentList.getLast().getClass().getSimpleName().equals(fragName)
                && String.valueOf(fragmentList.getLast().getArguments()).equals(String.valueOf(partIwillOpen.getArguments()))) {
            Log.d(LOG_TAG, "double clicked at: " + fragName);
        } else {
            Log.d(LOG_TAG, "openFragment OPENING:" + fragName);
            // Only fragments listed in doesFragmentRequirePreqs are checked here, using
            // arePrerequisitesMetForReal, which also clears isSubStatusKnown on success. A held
            // fragment is retried after slide_hide_show_duration through
            // openFragmentConditionally, which starts the first missing step.
            if (doesFragmentRequirePreqs(partIwillOpen) && !arePrerequisitesMetForReal(getFragmentRequirementLevel(partIwillOpen))) {
                Log.d(LOG_TAG, "FRAGMENT REQUIRES ON HOLD");
                fragmentToOpen = partIwillOpen;

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFragmentConditionally();
                    }
                }, getResources().getInteger(R.integer.slide_hide_show_duration));
                resetFavoriesCallbackValues();

            } else {
                if (fragmentModalList.contains(fragName)) {
                    addModal(partIwillOpen);
                } else {
                    // Top-level pages opened from the menu get 0 for both animations; every other
                    // open slides in from the right and out to the left. For example,
                    // SettingsFragment opened from the menu appears without animation, while the
                    // same page opened by a notification slides in.
                    int outAnim = fragmentWithNoEnterAnimation.contains(fragName) && runnedFromMenu
                            ? 0 : R.anim.slide_out_from_left;
                    int inAnim = fragmentWithNoEnterAnimation.contains(fragName) && runnedFromMenu
                            ? 0 : R.anim.slide_in_from_right;

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // When home is the tail, the HomeFragment in home_container is hidden in its
                    // own transaction, because a replace on frame_container does not touch
                    // home_container. A fresh transaction is then begun for the replace.
                    if (fragmentList.size() > 0 && fragmentList.getLast().getClass().getSimpleName()
                            .equals(HomeFragment.class.getSimpleName())) {
                        Fragment fragmentToHide = getSupportFragmentManager().findFragmentById(R.id.home_container);
                        if (!fragmentWithNoEnterAnimation.contains(fragName) || !runnedFromMenu)
                            ft.setCustomAnimations(inAnim, outAnim);
                        ft.hide(fragmentToHide).commitAllowingStateLoss();
                        ft = getSupportFragmentManager().beginTransaction();
                    }
                    // The fragment's class name serves as both its tag and its back-stack name.
                    // commitAllowingStateLoss does not throw if the state was already saved, which
                    // can happen in the delayed and network callbacks that reach this code.
                    ft.setCustomAnimations(inAnim, outAnim).replace(R.id.frame_container, partIwillOpen, fragName)
                            .addToBackStack(fragName).commitAllowingStateLoss();
                    // onBackPressed and goBackOnFragments walk this navigation list, not the
                    // FragmentManager back stack.
                    fragmentList.addLast(partIwillOpen);
                    slider.hideMenu();
                }
            }
        }
    }

    /**
     * Resets to home. Any fragment in frame_container is removed, the HomeFragment in
     * home_container is shown and asked to refresh, and the navigation list is reduced to that
     * home fragment alone. A HomeFragment must already be in home_container, as initToFragment
     * puts it there.
     */
    private void goToHomePage() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //Remove if there is another fragment (added by menu) is on home page
        Fragment fragmentInFragmentList = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragmentInFragmentList != null) {
            ft.remove(fragmentInFragmentList).commit();
            ft = getSupportFragmentManager().beginTransaction();
        }

        HomeFragment fragmentHome = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.home_container);
        ft.show(fragmentHome).commit();
        fragmentHome.checkAndRefreshContext();

        LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();
        fragmentList.clear();
        fragmentList.add(fragmentHome);
    }

    /**
     * Retries the held fragment using arePrerequisitesMet, which has no side effects. When the
     * checks pass, it opens the fragment through openFragment with runnedFromMenu true. That call
     * checks again with arePrerequisitesMetForReal, which passes and clears isSubStatusKnown.
     * Otherwise executeRequiredCalls starts the first missing step, and the completion handlers
     * call back here. fragmentToOpen must not be null.
     */
    public void openFragmentConditionally() {
        Fragment partIwillOpen = fragmentToOpen;

        if (arePrerequisitesMet(getFragmentRequirementLevel(partIwillOpen))) {
            Log.d(LOG_TAG, "COND OK: opening fragment" + partIwillOpen.getClass().getSimpleName());
            openFragment(partIwillOpen, true);

        } else {
            Log.d(LOG_TAG, "PREQ not met. exec required.");
            executeRequiredCalls(getFragmentRequirementLevel(partIwillOpen));
        }
    }

    /**
     * Called with a fragment to open, or with none to just close the menu. The interaction blocker
     * is hidden first. With no fragment, the click lock is released 500 ms after the menu starts
     * hiding.
     */
    @Subscribe
    public void openFragmentWithCalls(OpenFragmentEvent partIwillOpenEvent) {
        interactionBlocker.setVisibility(View.GONE);

        if (partIwillOpenEvent.getFragment() != null) {
            openFragment(partIwillOpenEvent.getFragment(),
                    partIwillOpenEvent.isRunnedFromMenu());

        } else {
            slider.hideMenu();

            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setIsClickLocked(false);
                }
            }, 500L);
        }
    }

    /**
     * The fragments openFragment checks before opening. SaveVoiceFragment has a level in
     * getFragmentRequirementLevel but is not listed here, so openFragment opens it without a
     * check.
     */
    private boolean doesFragmentRequirePreqs(Fragment fragment) {
        return fragment.getClass() == SettingsFragment.class || fragment.getClass() == ToneDetailsFragment.class
                || fragment.getClass() == FavesFragment.class
                || fragment.getClass() == MyHistoryFragment.class
                || fragment.getClass() == MyRbtsFragment.class || fragment.getClass() == CreateVoiceFragment.class
                || fragment.getClass() == MyVoicesFragment.class || fragment.getClass() == BlockedNumbersFragment.class
                || fragment.getClass() == PackagesFragment.class;
    }

    /**
     * Maps a fragment class to a level: the subscription group gets 2, Settings, Faves and
     * Packages get 1, and anything else gets 0. For example, MyRbtsFragment gives REQUIRES_SUBS
     * and HelpFragment gives REQUIRES_API.
     */
    private int getFragmentRequirementLevel(Fragment fragment) {
        return fragment.getClass() == ToneDetailsFragment.class || fragment.getClass() == MyRbtsFragment.class
                || fragment.getClass() == CreateVoiceFragment.class
                || fragment.getClass() == MyVoicesFragment.class
                || fragment.getClass() == SaveVoiceFragment.class
                || fragment.getClass() == BlockedNumbersFragment.class
                || fragment.getClass() == MyHistoryFragment.class
                ? REQUIRES_SUBS : (fragment.getClass() == SettingsFragment.class
                || fragment.getClass() == FavesFragment.class
                || fragment.getClass() == PackagesFragment.class
                ? REQUIRES_LOGIN : REQUIRES_API);
    }

    /**
     * Performs exactly one step, the first one missing, in this order: authorize; log in (level 1
     * or more); verify the subscription (level 2, status unknown); or open the subscription screen
     * (level 2, known non-subscriber). For example, authorized, logged in, status unknown and
     * level 2 leads to verifySubscription with progress shown. The authorize, login and
     * verification completion handlers call openFragmentConditionally, which comes back here while
     * a step is still missing. With every check met, nothing happens.
     */
    public void executeRequiredCalls(int mustMeetLevel) {
        boolean isAuthorized = ((AppRbt) getApplicationContext()).isAuthorized;
        boolean isLoggedIn = ((AppRbt) getApplicationContext()).isLoggedIn;
        boolean isSubStatusKnown = ((AppRbt) getApplicationContext()).isSubStatusKnown;
        boolean isSubscriber = ((AppRbt) getApplicationContext()).isSubscriber;

        if (!isAuthorized) {
            Log.d(LOG_TAG, "calling RbtApi Authorization");
            final RbtApiFacade apiFace = new RbtApiFacade(this);
            apiFace.authorize();

        } else if (!isLoggedIn && mustMeetLevel >= REQUIRES_LOGIN) {
            Log.d(LOG_TAG, "calling sysabexLogin");
            slider.hideMenu();

            sysabexLogin();

        } else if (!isSubStatusKnown && mustMeetLevel >= REQUIRES_SUBS) {
            Log.d(LOG_TAG, "verifying subscription");
            SysabexProgress.show(this);
            final RbtApiFacade apiFace = new RbtApiFacade(this);
            apiFace.verifySubscription();

        } else if (isSubStatusKnown && !isSubscriber && mustMeetLevel >= REQUIRES_SUBS) {
            // The subscription screen opens 500 ms later if the menu was visible, or at once
            // otherwise, and only when a network connection is found; without one, the no-internet
            // popup is shown instead.
            int delay = slider.isMenuVisible() ? 500 : 0;
            slider.hideMenu();
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runnable noInternetConnectionCallback = new Runnable() {
                        @Override
                        public void run() {
                            showNoInternetPopup();
                        }
                    };

                    if (Utils.checkNetworkConnection(MainActivity.this, noInternetConnectionCallback))
                        onSubRequired();
                }
            }, delay);

        }
    }

    public void showNoInternetPopup() {
        showNoInternetPopup(false);
    }

    /**
     * Treats the failure as losing all session state. The menu is hidden, the click lock released
     * and progress closed, and the authorization, login and subscription flags are all reset, so
     * the next open starts again from authorization. A timeout shows the generic error. No network
     * shows the connection error, whose OK button exits the app unless the splash exists and is
     * gone.
     */
    public void showNoInternetPopup(boolean isConnectionTimeOutError) {
        if (slider != null)
            slider.hideMenu();
        setIsClickLocked(false);
        SysabexProgress.close();

        ((AppRbt) getApplication()).isAuthorized = false;
        ((AppRbt) getApplicationContext()).isLoggedIn = false;

        ((AppRbt) getApplication()).isSubStatusKnown = false;
        ((AppRbt) getApplicationContext()).isSubscriber = false;

        if (isConnectionTimeOutError) {
            NiceDialog.getInstance(this).showError(getString(R.string.an_error_occurred_try_again_later),
                    getString(R.string.text_ok));
        } else {
            if (splash != null && splash.getVisibility() == View.GONE)
                NiceDialog.getInstance(this).showError(getString(R.string.no_network_connection),
                        getString(R.string.text_ok));
            else
                NiceDialog.getInstance(this).showErrorWithListener(
                        getString(R.string.no_network_connection),
                        getString(R.string.text_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                killTheApplication();
                            }
                        });
        }
    }

    /**
     * Checks the app flags against a level without side effects, in the same order as
     * executeRequiredCalls; only the logged reason differs by case. For example, level 1 while
     * authorized but not logged in gives false, and level 0 only needs authorization.
     */
    public boolean arePrerequisitesMet(int fragmentNeededPrereq) {
        boolean result = false;
        String reason = "";
        boolean isAuthorized = ((AppRbt) getApplicationContext()).isAuthorized;
        boolean isLoggedIn = ((AppRbt) getApplicationContext()).isLoggedIn;
        boolean isSubStatusKnown = ((AppRbt) getApplicationContext()).isSubStatusKnown;
        boolean isSubscriber = ((AppRbt) getApplicationContext()).isSubscriber;

        if (!isAuthorized) {
            reason = "Authorization to API not present";
        } else if (!isLoggedIn && fragmentNeededPrereq >= REQUIRES_LOGIN) {
            reason = "FullLogin requirement is not met.";
        } else if (!isSubStatusKnown && fragmentNeededPrereq >= REQUIRES_SUBS) {
            reason = "Subscription Status is not known.";
        } else if (isSubStatusKnown && !isSubscriber && fragmentNeededPrereq >= REQUIRES_SUBS) {
            reason = "Subscription is not active";
        } else {
            reason = "all preqs are met.";
            result = true;
        }
        Log.d(LOG_TAG, "prereq reports " + reason);

        return result;
    }

    /**
     * Same checks as arePrerequisitesMet, but on success, at any level, it clears
     * isSubStatusKnown. After each passing check the status therefore counts as unknown, and the
     * next subscription-level open verifies it again. openFragment uses this version;
     * openFragmentConditionally uses the version without side effects.
     */
    public boolean arePrerequisitesMetForReal(int fragmentNeededPrereq) {
        boolean result = false;
        String reason = "";
        boolean isAuthorized = ((AppRbt) getApplicationContext()).isAuthorized;
        boolean isLoggedIn = ((AppRbt) getApplicationContext()).isLoggedIn;
        boolean isSubStatusKnown = ((AppRbt) getApplicationContext()).isSubStatusKnown;
        boolean isSubscriber = ((AppRbt) getApplicationContext()).isSubscriber;

        if (!isAuthorized) {
            reason = "Authorization to API not present";
        } else if (!isLoggedIn && fragmentNeededPrereq >= REQUIRES_LOGIN) {
            reason = "FullLogin requirement is not met.";
        } else if (!isSubStatusKnown && fragmentNeededPrereq >= REQUIRES_SUBS) {
            reason = "Subscription Status is not known.";
        } else if (isSubStatusKnown && !isSubscriber && fragmentNeededPrereq >= REQUIRES_SUBS) {
            reason = "Subscription is not active";
        } else {
            reason = "all preqs are met.";
            result = true;
            ((AppRbt) getApplicationContext()).isSubStatusKnown = false;
        }
        Log.d(LOG_TAG, "prereq reports " + reason);

        return result;
    }

    /**
     * After a full login: the menu is hidden, a non-empty authentication message is shown, and a
     * held fragment is retried, with progress shown first when willToneAdd is set.
     */
    @Subscribe
    public void onFullLoginComplete(LoginAuthenticationCompleteEvent lace) {
        Log.d(LOG_TAG, "has catched event LoginAuthenticationComplete");
        slider.hideMenu();

        if (lace.authenticateMessage != null)
            if (!lace.authenticateMessage.equals(""))
                NiceDialog.getInstance(this).showInfo(lace.authenticateMessage, getString(R.string.text_ok));

        // onAddFave and onFaveDeleteClicked start login without setting a held fragment; their
        // actions resume in onFavoritesIssueComplete instead.
        if (fragmentToOpen != null) {
            if (willToneAdd) {
                Log.d("WillToneAdd", "Logged In");
                SysabexProgress.show(this);
            }
            openFragmentConditionally();
        }
    }

    /**
     * Acts only when logged in with a favourite action pending. Once the favourites are loaded it
     * reposts AddFaveEvent or DeleteFaveEvent, which now take the logged-in path; an add of a tone
     * already among them shows a notice instead.
     */
    @Subscribe
    public void onFavoritesIssueComplete(CompleteFavoritesEvent favsEvent) {
        Log.d(LOG_TAG, "has catched event CompleteFavoritesEvent");

        boolean isLoggedIn = ((AppRbt) getApplication()).isLoggedIn;

        if (isLoggedIn) {
            Log.d("FavsInPlayer", "Logged In");

            if (isFavProcessWaiting) {
                Log.d("FavsInPlayer", "Fav Waiting");

                // The favourites are fetched so that a pending add can be checked against them
                // before it is reposted.
                RbtApiFacade apiFace = new RbtApiFacade(this);
                apiFace.rxGetFavorites().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<Rbt>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(LOG_TAG, "API error during GetFavorites" + e.toString());
                            }

                            @Override
                            public void onNext(List<Rbt> results) {
                                Log.d("FavsInPlayer", results.toString());
                                // Decided once the favourites are known: a tone to add that is
                                // already among them is not added again.
                                isRbtAlreadyFavorited = false;
                                // Stops at the first favourite whose toneId equals the pending
                                // tone's, and only when adding. For example, a pending add of tone
                                // 7 with favourites 3 and 7 matches at 7: the state is cleared, a
                                // notice is shown and nothing is reposted. For a pending delete,
                                // willAddFaves is false, so the && stops before faveProcessTone is
                                // read and nothing matches.
                                for (Rbt rbt : results) {
                                    if (willAddFaves && rbt.toneId.equals(faveProcessTone.toneId)) {
                                        Log.d("FavsInPlayer", "Your tone: " + faveProcessTone + " is equal to " + rbt + " tone.");
                                        isRbtAlreadyFavorited = true;
                                        resetFavoriesCallbackValues();
                                        NiceDialog.getInstance(MainActivity.this).showErrorWithListener(
                                                "Bu parça zaten favorileriniz arasında mevcut.",
                                                "Tamam",
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        BusProvider.getInstance().post(new UpdateFaveButtonOnPlayerEvent(true));
                                                        NiceDialog.getInstance(MainActivity.this).dismiss();
                                                    }
                                                });
                                        break;
                                    } else {
                                        Log.d("FavsInPlayer", "Your tone: " + faveProcessTone + " is not  equal to " + rbt + " tone.");
                                    }
                                }
                                // The reposted event reaches onAddFave or onFaveDeleteClicked,
                                // which now take the logged-in path and clear the pending state
                                // themselves.
                                if (!isRbtAlreadyFavorited) {
                                    // resume the add or delete that was waiting for the login
                                    if (willAddFaves) {
                                        BusProvider.getInstance().post(new AddFaveEvent(faveProcessTone));
                                        Log.d("FavsInPlayer", "Add Fav Waiting");
                                    } else {
                                        BusProvider.getInstance().post(new DeleteFaveEvent(faveProcessTone));
                                        Log.d("FavsInPlayer", "Del Fav Waiting");
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows a subscription message after hiding the menu. With the subscribe button, closing
     * re-enables the Settings page buttons when Settings is the navigation tail, and subscribing
     * starts SubscribingActivity through onSubRequired. Without the button, it shows a plain info
     * dialog.
     */
    public void showSubscribePopupMessage(boolean showSubscribeButton, final String message) {
        slider.hideMenu();
        if (showSubscribeButton) {
            NiceDialog.getInstance(this).showCustomInfoPopup(
                    message,
                    getString(R.string.is_subscriber_popup_close),
                    getString(R.string.is_subscriber_popup_subscribe),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NiceDialog.getInstance(MainActivity.this).dismiss();
                            LinkedList<Fragment> fragmentList = ((AppRbt) getApplication())
                                    .getNavigationFragmentList();
                            if (fragmentList != null && fragmentList.size() > 0 && fragmentList.getLast().getClass()
                                    .getSimpleName().equals(SettingsFragment.class.getSimpleName())) {
                                SettingsFragment settingsFrag = (SettingsFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.frame_container);
                                settingsFrag.setIsButtonsClickable(true);
                            }
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NiceDialog.getInstance(MainActivity.this).dismiss();
                            onSubRequired();
                        }
                    });
        } else {
            NiceDialog.getInstance(this).showInfo(message, getString(R.string.text_ok));
        }
    }

    @Subscribe
    public void onSubscriptionVerified(SubscriptionVerifiedEvent sve) {
        Log.d(LOG_TAG, "has catched event SubscriptionVerified");

        // A verification that arrives while the packages page is current returns home first.
        if (isUserAtTheFragment(PackagesFragment.class.getSimpleName())) {
            goToHomePage();
        }

        // A non-empty message ends the pending open: the held fragment is dropped, the lock
        // released, progress closed and the message shown. Otherwise a held fragment is retried
        // through openFragmentConditionally.
        if (sve.subscriptionMessage != null && !sve.subscriptionMessage.equals("")) {
            fragmentToOpen = null;
            setIsClickLocked(false);
            SysabexProgress.close();
            showSubscribePopupMessage(sve.showSubscriberButton, sve.subscriptionMessage);
        } else if (fragmentToOpen != null) {
            openFragmentConditionally();
        }
    }

    /**
     * Launches the login activity; the result comes back under INTENT_SYSABEX_ID_LOGIN. Progress
     * opens and closes within this call, so it covers only the launch. Extras are passed as
     * strings, not booleans.
     */
    public void sysabexLogin() {
        Log.d(LOG_TAG, "SysabexLogin()");

        if (!SysabexProgress.isDialogOpen()) {
            SysabexProgress.show(this);
        }

        Intent intent = new Intent(this, LoginSDKMainActivity.class);
        intent.putExtra("Env", "PROD");
        intent.putExtra("appId", "YOUR_LOGIN_SDK_APP_ID");
        intent.putExtra("dll", "false");
        intent.putExtra("showLoginPage", "true");
        intent.putExtra("isDirectLogin", "false");
        intent.putExtra("loginForce", "true");

        startActivityForResult(intent, INTENT_SYSABEX_ID_LOGIN);

        // The menu is hidden here only when no fragment is held.
        if (fragmentToOpen == null)
            slider.hideMenu();

        SysabexProgress.close();
    }

    /**
     * Clears the login state locally before the SDK call returns, so the app treats the user as
     * logged out whatever the callbacks report; those callbacks only log. Then the held fragment
     * is dropped, the menu hidden, home refreshed and clicks unlocked.
     */
    public void sysabexLogout() {
        Log.d(LOG_TAG, "calling SysabexLogout");
        ((AppRbt) getApplication()).isLoggedIn = false;
        ((AppRbt) getApplication()).knownMsisdn = null;
        ((AppRbt) getApplication()).isSubStatusKnown = false;

        LoginSdk.logOut("YOUR_LOGIN_SDK_APP_ID", "PROD", this, new LoginSdkCallBack<LogoutResponse>() {
            @Override
            public void onSuccess(LogoutResponse response) {
                RDALogger.debug("Sysabex logout success, value: " + response);
            }

            @Override
            public void onFail(Exception t) {
                RDALogger.debug("Sysabex logout failed!");
                if (t != null) {
                    t.printStackTrace();
                }
            }
        });
        fragmentToOpen = null;
        slider.hideMenu();
        checkAndRefreshContextAtHomePage();
        setIsClickLocked(false);
    }

    /**
     * Static flag raised when the splash closes through CloseSplashEvent and lowered in onStop.
     * Being public and static, it can be read without an instance.
     */
    public static boolean isLoadingVisibleHome = false;

    @Subscribe
    public void onCloseSplash(CloseSplashEvent event) {
        isLoadingVisibleHome = true;
        Log.d("Test", "Triggered close event");
        splash.setVisibility(View.GONE);
    }

    /**
     * Hides the static splash without raising isLoadingVisibleHome. splash must already have been
     * set by showSplash.
     */
    public static void closeSplashOnAppTour() {
        splash.setVisibility(View.GONE);
    }

    /**
     * Runs the timed splash on a background thread: a 1 s wait, then 101 steps from 0 to 100 every
     * 25 ms, about 3.5 s in all (1000 + 101 × 25 = 3525 ms). At step 99 the app tour starts if
     * didAppTourOpenedBefore is false; at step 100 initApp runs with the saved state. Both are
     * posted to the UI thread in that order.
     */
    protected void showSplash(final Bundle savedInstanceState) {
        splash = findViewById(R.id.splashLayout);
        splash.setVisibility(View.VISIBLE);
        pb = (ProgressBar) splash.findViewById(R.id.circle_progress_bar);
        pb.setMax(100);

        final Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i <= 100; i++) {
                    pb.setProgress(i);
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    switch (i) {
                        case 100:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    initApp(savedInstanceState);
                                }
                            });
                            break;

                        case 99:
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!SharedPrefUtils.getSharedBoolean(MainActivity.this, "didAppTourOpenedBefore")) {
                                        Intent i = new Intent(MainActivity.this, AppTourActivity.class);
                                        startActivityForResult(i, INTENT_RETURN_FROM_TOUR);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        th.start();
    }

    /**
     * Startup order: transition, push data and analytics session, layout, global blocker, device
     * info, then a network check. That check gates the menu slider, the interaction blocker and
     * the splash. The Facebook app events and Mint sessions start whether or not the check passed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_popup_enter);

        CurioClient.getInstance(this).getPushData(getIntent());
        CurioClient.getInstance(this).startSession();

        setContentView(R.layout.activity_main);

        globalInteractionBlocker = (RelativeLayout) findViewById(R.id.globalInteractionBlocker);
        globalInteractionBlocker.setOnClickListener(null);

        DeviceUtils.writeDeviceInfo(this);

        Log.d("Test", DeviceUtils.getScreenType(this));

        Runnable noInternetCallback = new Runnable() {
            @Override
            public void run() {
                NiceDialog.getInstance(MainActivity.this)
                        .showErrorWithListener(
                                MainActivity.this.getString(R.string.no_network_connection),
                                MainActivity.this.getString(R.string.text_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        killTheApplication();
                                    }
                                });
            }
        };

        // without a connection the callback offers to kill the application
        if (Utils.checkNetworkConnection(this, noInternetCallback)) {

            // Without a connection, none of these are created and the splash never runs, so
            // nothing starts initApp from onCreate.
            slider = new ActivitySlider(this);
            slider.setMenuFragment(MenuFragment.class);

            interactionBlocker = (RelativeLayout) findViewById(R.id.interactionBlocker);
            interactionBlocker.setOnClickListener(null);

            showSplash(savedInstanceState);
        }

        AppEventsLogger.activateApp(getApplicationContext(), FACEBOOK_APP_ID);
        Mint.initAndStartSession(this, SPLUNK_MINT_API_KEY);
    }

    /**
     * Acts only on a fresh start, when savedInstanceState is null; with a saved state it does
     * nothing. If already authorized, home is drawn at once. Otherwise authorization runs, and
     * onAuthorizeComplete draws home when no fragment is held.
     */
    protected void initApp(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Log.d(LOG_TAG, "savedInstanceState was null. possible return.");

            boolean isAuthorized = ((AppRbt) getApplicationContext()).isAuthorized;

            if (!isAuthorized) {
                Log.d(LOG_TAG, "calling RbtApi Authorization");
                final RbtApiFacade apiFace = new RbtApiFacade(this);
                apiFace.authorize();
            } else {
                Log.d(LOG_TAG, "We are already authorized. Drawing home.");
                initToFragment(new HomeFragment());
            }
        }
    }

    /**
     * Handles a view intent only once the splash is gone. The last path segment is parsed as a
     * tone id: a URI ending in /tone/123 gives 123, which getRbtAndPlay plays maximized, while a
     * non-numeric segment leaves -1 and nothing plays. The action is switched to MAIN before
     * playing, so the same intent is not handled again on the next onResume.
     */
    protected void deepLinkingActions(Intent intent) {
        String action = intent.getAction();
        if (intent.getAction() == Intent.ACTION_VIEW && splash.getVisibility() == View.GONE) {
            String data = intent.getDataString();
            Log.d("test", "Action: " + action + " Data: " + data);
            String toneID = data.substring(data.lastIndexOf("/") + 1, data.length());
            intent.setAction(Intent.ACTION_MAIN);
            Log.d("test", toneID);
            long parsedToneId = -1;
            try {
                parsedToneId = Long.parseLong(toneID);
            } catch (Exception e) {
            }
            if (parsedToneId > -1) {
                getRbtAndPlay(parsedToneId);
            }
        }
    }

    public ActivitySlider getSlider() {
        return slider;
    }

    public void setSlider(ActivitySlider slider) {
        this.slider = slider;
    }

    public RelativeLayout getInteractionBlocker() {
        return interactionBlocker;
    }

    public void setInteractionBlocker(RelativeLayout interactionBlocker) {
        this.interactionBlocker = interactionBlocker;
    }

    /**
     * Unlike interactionBlocker, which follows the side menu, this one is shown and hidden only
     * through these two methods.
     */
    public void enableGlobalInteractionBlocker() {
        globalInteractionBlocker.setVisibility(View.VISIBLE);
    }

    public void disableGlobalInteractionBlocker() {
        globalInteractionBlocker.setVisibility(View.GONE);
    }

    /**
     * Acts only when a player reference exists. It clears the tone, removes the fragment, pops any
     * back-stack entry named Player and collapses the player space.
     */
    public void closePlayer() {
        if (getMpf() != null) {
            getMpf().clearTone();
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(getMpf());
            manager.popBackStack("Player", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            trans.commit();
            hidePlayerSpace();
        }
    }

    /**
     * Once authorization completes, home is drawn through initToFragment if nothing is held;
     * otherwise the held fragment's chain of prerequisites continues.
     */
    @Subscribe
    public void onAuthorizeComplete(LoginAuthorizeCompleteEvent laEvent) {
        Log.d(LOG_TAG, "has catched event LoginAuthorizeComplete");
        if (fragmentToOpen == null) {
            initToFragment(new HomeFragment());
        } else {
            openFragmentConditionally();
        }
    }

    /**
     * Wraps the base context with Calligraphy so its font injection applies to this activity's
     * views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Adds a modal on top with the bottom-slide animation and a back-stack entry named after its
     * class. SearchFragment goes to search_frame_container, and the only other listed modal,
     * ToneDetailsFragment, goes to tone_detail_frame_fragment. The navigation list is not touched.
     */
    private void addModal(Fragment fragmentToAdd) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.abc_popup_exit);
        transaction.addToBackStack(fragmentToAdd.getClass().getSimpleName());
        transaction.add(fragmentToAdd.getClass().getSimpleName()
                        .equals(SearchFragment.class.getSimpleName()) ?
                        R.id.search_frame_container :
                        R.id.tone_detail_frame_fragment,
                fragmentToAdd,
                fragmentToAdd.getClass().getSimpleName()).commit();

    }

    /**
     * Removes whatever fragment sits in the modal's container. ToneDetailsFragment maps to
     * tone_detail_frame_fragment and any other name maps to search_frame_container. An empty
     * container is a no-op.
     */
    public void removeModal(String modalNameToRemove) {
        final int fragmentContainerId;
        if (modalNameToRemove.equals(ToneDetailsFragment.class.getSimpleName())) {
            fragmentContainerId = R.id.tone_detail_frame_fragment;
        } else {
            fragmentContainerId = R.id.search_frame_container;
        }
        Fragment modalToRemove = getSupportFragmentManager().findFragmentById(fragmentContainerId);

        if (modalToRemove != null) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_popup_enter, R.anim.slide_out_bottom)
                    .remove(modalToRemove).commit();
        }
    }

    /**
     * Refreshes the rbt lists shown in the home, frame and search containers.
     */
    public void refreshRbtListAdapters() {
        // Each container is tried on its own. A missing fragment (null) or one that does not
        // implement RefreshingRbtListAdapter throws and is swallowed, so the other containers
        // still refresh.
        try {
            RefreshingRbtListAdapter refreshingRbtListAdapter
                    = ((RefreshingRbtListAdapter) getSupportFragmentManager().findFragmentById(R.id.home_container));
            refreshingRbtListAdapter.refreshAdapters();
        } catch (Exception e) {
            // no need for handling. this fragment might not be there.
        }

        try {
            RefreshingRbtListAdapter refreshingRbtListAdapter
                    = ((RefreshingRbtListAdapter) getSupportFragmentManager().findFragmentById(R.id.frame_container));
            refreshingRbtListAdapter.refreshAdapters();
        } catch (Exception e) {
            // no need for handling. this fragment might not be there.
        }

        try {
            RefreshingRbtListAdapter refreshingRbtListAdapter
                    = ((RefreshingRbtListAdapter) getSupportFragmentManager().findFragmentById(R.id.search_frame_container));
            refreshingRbtListAdapter.refreshAdapters();
        } catch (Exception e) {
            // no need for handling. this fragment might not be there.
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Crouton messages when the activity is destroyed.
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events and push broadcasts are
        // handled only while the activity is resumed. Otto does not queue events for a subscriber
        // that is not registered.
        BusProvider.getInstance().register(this);

        LocalBroadcastManager.getInstance(this).
                registerReceiver(broadcastReceiver, new IntentFilter(PushNotificationIntentService.NOTIFICATION_INTENT_EVENT));

        // The launch intent is read again on every resume. deepLinkingActions switches its action
        // and the redirect removes its extra, so each is handled once.
        deepLinkingActions(getIntent());

        Log.d(LOG_TAG, "registered to Otto EventBus");
        redirectByNotificationIfConvenient(getIntent());

        // Covers returning to a full splash, for example after the app tour. A full bar on a
        // visible splash starts the tour if it was never shown; otherwise it runs initApp with no
        // saved state.
        if (splash != null && splash.getVisibility() == View.VISIBLE && pb != null)
            if (pb.getProgress() == pb.getMax())
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (!SharedPrefUtils.getSharedBoolean(MainActivity.this, "didAppTourOpenedBefore")) {
                            Intent i = new Intent(MainActivity.this, AppTourActivity.class);
                            startActivityForResult(i, INTENT_RETURN_FROM_TOUR);
                        } else {
                            initApp(null);
                        }
                    }
                });
    }

    /**
     * A new intent goes through the same redirect and deep-link handling. getIntent is not
     * replaced here, so onResume still reads the earlier intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        redirectByNotificationIfConvenient(intent);
        deepLinkingActions(intent);
    }

    public void redirectByNotificationIfConvenient(Intent intent) {
        redirectByNotificationIfConvenient(intent, false);
    }

    /**
     * Acts only on an intent with extras, and only while the splash is null or not visible. The
     * redirect reads the push redirect parameter, navigates, then removes that extra so a later
     * resume does not repeat it. With showPopup, the collapse-key text is shown with stay and
     * continue buttons, and only continue redirects. Without it, any open dialog is dismissed and
     * the redirect runs at once.
     */
    public void redirectByNotificationIfConvenient(final Intent intent, boolean showPopup) {
        if (intent != null && intent.getExtras() != null && (splash == null || splash.getVisibility() != View.VISIBLE)) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String redirectParameter = intent.getExtras().getString(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER);
                    redirectByNotification(redirectParameter);
                    intent.removeExtra(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER);
                }
            };
            if (showPopup) {
                NiceDialog.getInstance(this).showCustomInfoPopup(
                        intent.getExtras().getString(PushNotificationIntentService.GCM_COLLAPSE_KEY),
                        getString(R.string.popup_stay_on_page),
                        getString(R.string.popup_continue),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NiceDialog.getInstance(MainActivity.this).dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NiceDialog.getInstance(MainActivity.this).dismiss();
                                runnable.run();
                            }
                        });
            } else {
                NiceDialog.getInstance(this).dismiss();
                runnable.run();
            }
        }
    }

    /**
     * Maps a redirect parameter to a page. Enum values open the categories (mood or genre),
     * contact, packages or help pages unless already current. FULL_PLAYER-<id> plays a tone, a
     * non-negative integer opens that list, and anything else is searched as an artist name. For
     * example, "FULL_PLAYER-42" plays tone 42 and "17" loads list 17, while "-5" parses as -5 and
     * falls through to an artist search for "-5". Null or empty does nothing.
     */
    private void redirectByNotification(String redirectParameter) {

        if (redirectParameter != null && !redirectParameter.isEmpty()) {
            if (redirectParameter.equals(RedirectablePageEnum.CATEGORIES_MOOD.toString())
                    || redirectParameter.equals(RedirectablePageEnum.CATEGORIES_STYLE.toString())) {
                if (!isUserAtTheFragment(CategoriesFragment.class.getSimpleName())) {
                    SysabexProgress.show(MainActivity.this);
                    CategoriesFragment tempFragment = new CategoriesFragment();
                    if (redirectParameter.equals(RedirectablePageEnum.CATEGORIES_MOOD.toString()))
                        tempFragment.setCategoryPlacementName(CategoriesFragment.CATEGORY_PLACEMENT_NAME_MOOD);
                    else
                        tempFragment.setCategoryPlacementName(CategoriesFragment.CATEGORY_PLACEMENT_NAME_GENRE);
                    openFragment(tempFragment);
                }
            } else if (redirectParameter.equals(RedirectablePageEnum.CONTACT_US.toString())) {
                if (!isUserAtTheFragment(ContactUsFragment.class.getSimpleName())) {
                    SysabexProgress.show(MainActivity.this);
                    openFragment(new ContactUsFragment());
                }
            } else if (redirectParameter.equals(RedirectablePageEnum.SUBSCRIPTION.toString())) {
                if (!isUserAtTheFragment(PackagesFragment.class.getSimpleName())) {
                    SysabexProgress.show(MainActivity.this);
                    openFragment(new PackagesFragment());
                }
            } else if (redirectParameter.equals(RedirectablePageEnum.FAQ.toString())) {
                if (!isUserAtTheFragment(HelpFragment.class.getSimpleName())) {
                    SysabexProgress.show(MainActivity.this);
                    openFragment(new HelpFragment());
                }
            } else if (redirectParameter.startsWith(RedirectablePageEnum.FULL_PLAYER.toString() + "-")) {
                long redirectId = -1;
                try {
                    // Only the text after the FULL_PLAYER value and its dash is parsed, in base
                    // 10; a non-numeric remainder leaves -1 and nothing plays.
                    redirectId = Long.parseLong(redirectParameter.replace(RedirectablePageEnum.FULL_PLAYER.toString() + "-", ""),
                            10);
                } catch (Exception e) {
                }
                if (redirectId > -1)
                    getRbtAndPlay(redirectId);
            } else {
                int redirectId = -1;
                try {
                    redirectId = Integer.valueOf(redirectParameter);
                } catch (Exception e) {
                }
                if (redirectId > -1) {
                    // Already on a picker in list mode for this id, so nothing is done.
                    if (isUserAtTheFragment(PickerFragment.class.getSimpleName())) {
                        PickerFragment pickerFragment = (PickerFragment) ((AppRbt) getApplication())
                                .getNavigationFragmentList().getLast();
                        if (pickerFragment.getPageMode() == PickerFragment.MODE_LIST
                                && pickerFragment.getListId() == redirectId)
                            return;
                    }
                    SysabexProgress.show(MainActivity.this);
                    RbtApiFacade apiFace = new RbtApiFacade(this);
                    // The list is fetched first. A non-empty result seeds the new picker through
                    // setRbtListToCache and setUpdateImmediately, while an empty or missing list
                    // opens nothing.
                    apiFace.rxGetList(redirectId)
                            .subscribe(new Subscriber<GetListResult>() {
                                @Override
                                public void onCompleted() {
                                    SysabexProgress.close();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e(LOG_TAG, "API failure during getList:" + e.toString());
                                    SysabexProgress.close();
                                }

                                @Override
                                public void onNext(GetListResult result) {
                                    if (result != null && result.result != null) {
                                        if (result.result.rbts != null && result.result.rbts.size() >= 1) {
                                            PickerFragment plf = PickerFragment.newListInstance(result.result.id,
                                                    result.result.listName);
                                            plf.setRbtListToCache(result.result.rbts);
                                            plf.setUpdateImmediately(true);
                                            openFragment(plf);
                                        }
                                    }
                                }
                            });
                } else {
                    // Same guard for a picker in artist mode whose name equals the parameter.
                    // Otherwise the singer search runs, and the first result's singerName names
                    // the picker.
                    if (isUserAtTheFragment(PickerFragment.class.getSimpleName())) {
                        PickerFragment pickerFragment = (PickerFragment) ((AppRbt) getApplication())
                                .getNavigationFragmentList().getLast();
                        if (pickerFragment.getPageMode() == PickerFragment.MODE_ARTIST
                                && pickerFragment.getArtistName().equals(redirectParameter))
                            return;
                    }
                    SysabexProgress.show(MainActivity.this);
                    RbtApi api = RbtApiEndpoint.provideEndpoint(MainActivity.this);
                    api.obsGetRbtsBySingerName(redirectParameter).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<SearchToneAnswer>() {


                                @Override
                                public void onCompleted() {
                                    SysabexProgress.close();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Log.e(LOG_TAG, "API error during getArtist" + e.toString());
                                    SysabexProgress.close();
                                }

                                @Override
                                public void onNext(SearchToneAnswer result) {
                                    if (result != null && result.result != null) {
                                        if (result.result.data != null && result.result.data.size() >= 1) {
                                            PickerFragment plf = PickerFragment.newArtistInstance(result.result.data.get(0).singerName);
                                            plf.setRbtListToCache(result.result.data);
                                            plf.setUpdateImmediately(true);
                                            openFragment(plf);
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Authorizes, fetches the tone and plays it maximized with an empty list and title, calling
     * onActivateMiniPlayer directly rather than through the bus. Progress is closed on a fetch
     * error, on a result and on authorization failure. onActivateMiniPlayer does nothing while
     * clicks are locked.
     */
    private void getRbtAndPlay(final long id) {

        Log.d(LOG_TAG, "getRbtAndPlay() id: " + id);
        SysabexProgress.show(MainActivity.this);
        final RbtApiFacade apiFace = new RbtApiFacade(this);
        apiFace.authorize(new Runnable() {
                    @Override
                    public void run() {

                        apiFace.getRbt(id).subscribe(new Subscriber<Rbt>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                SysabexProgress.close();
                                Log.d(LOG_TAG, "getRbtAndPlay() getRbt error: " + e.getMessage());
                            }

                            @Override
                            public void onNext(Rbt rbt) {

                                Log.d(LOG_TAG, "getRbtAndPlay() onNext rbt: " + rbt);
                                SysabexProgress.close();

                                if (rbt != null) {
                                    onActivateMiniPlayer(new PlayToneEvent(rbt, new ArrayList<Rbt>(), "", true));
                                }
                            }
                        });
                    }
                }

                ,
                new Runnable() {
                    @Override
                    public void run() {

                        SysabexProgress.close();
                    }
                }

        );
    }

    /**
     * True when the navigation tail has this simple class name; an empty list gives false. Modals
     * are not in the list, so an open search or tone-detail modal never matches here.
     */
    private boolean isUserAtTheFragment(String calledClass) {
        LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();
        return fragmentList.size() > 0 && fragmentList.getLast().getClass().getSimpleName().equals(calledClass);
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        Log.d(LOG_TAG, "unregistered from Otto EventBus");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Lowers the splash-closed flag whenever the activity stops; only the next
        // CloseSplashEvent raises it again.
        isLoadingVisibleHome = false;
    }

    @Override
    public void finish() {
        // Ends the analytics session before finishing; killTheApplication also passes through
        // here.
        CurioClient.getInstance(this).endSession();
        super.finish();

    }

    /**
     * Back handling in priority order, where the first match wins: menu, tone-detail modal,
     * maximized player, open share view in the player, search modal, then a SaveVoiceFragment with
     * goBack false, which is asked to confirm cancelling. On home, it closes the player or else
     * confirms exit; in every other case it steps back in the navigation list. Nothing happens
     * while clicks are locked.
     */
    @Override
    public void onBackPressed() {
        // only if click is not locked, onBackPressed should work

        if (!isClickLocked()) {
            if (slider.isMenuVisible()) {
                slider.hideMenu();
            } else if (isToneDetailOpen()) {
                removeModal(ToneDetailsFragment.class.getSimpleName());
            } else if (getMpf() != null && getMpf().isMaxiPlayer) {
                getMpf().minimizePlayer();
            } else if (getMpf() != null && getMpf().closeIfShareFragmentIsOpen()) {
                // work done on conditional clause.
            } else if (isSearchOpen()) {
                removeModal(SearchFragment.class.getSimpleName());
            } else if (((AppRbt) getApplication()).getNavigationFragmentList().size() > 0
                    && ((AppRbt) getApplication()).getNavigationFragmentList().getLast().getClass()
                    .getSimpleName().equals(SaveVoiceFragment.class.getSimpleName())
                    && !((SaveVoiceFragment) getSupportFragmentManager().
                    findFragmentById(R.id.frame_container)).goBack) {

                SaveVoiceFragment saveVoiceFragment = (SaveVoiceFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.frame_container);
                saveVoiceFragment.showCancel();

            } else if (((AppRbt) getApplication()).getNavigationFragmentList().size() > 0
                    && ((AppRbt) getApplication()).getNavigationFragmentList().getLast().getClass()
                    .getSimpleName().equals(HomeFragment.class.getSimpleName())) {
                if (isPlayerOpen()) {
                    closePlayer();
                } else {
                    Log.d("Test", "You're in HomeFragment");
                    closeApplication();
                }
            } else {
                goBackOnFragments();
            }
        }

    }

    /**
     * True only when a fragment exists in playerView and is added. A null lookup or a fragment of
     * another type throws and counts as closed. isToneDetailOpen and isSearchOpen do the same for
     * their own containers.
     */
    public boolean isPlayerOpen() {
        boolean isOpen = false;
        try {
            RbtPlayerFragment rpf = ((RbtPlayerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.playerView));
            isOpen = rpf.isAdded() ? true : false;
        } catch (Exception ex) {
            //no need to handle. It means player fragment is not exist anymore.
        }
        return isOpen;
    }

    public boolean isToneDetailOpen() {
        boolean isOpen = false;
        try {
            ToneDetailsFragment tdf = ((ToneDetailsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.tone_detail_frame_fragment));
            isOpen = tdf.isAdded() ? true : false;
        } catch (Exception ex) {
            //no need to handle. It means tone detail fragment is not exist anymore.
        }
        return isOpen;
    }

    public boolean isSearchOpen() {
        boolean isOpen = false;
        try {
            SearchFragment sf = ((SearchFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.search_frame_container));
            isOpen = sf.isAdded() ? true : false;
        } catch (Exception ex) {
            //no need to handle. It means search fragment is not exist anymore.
        }
        return isOpen;
    }

    /**
     * Refreshes home only if a HomeFragment is in home_container. Unlike goToHomePage, it neither
     * shows that fragment nor touches the navigation list.
     */
    public void checkAndRefreshContextAtHomePage() {
        final HomeFragment fragmentHome = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.home_container);
        if (fragmentHome != null)
            fragmentHome.checkAndRefreshContext();
    }

    /**
     * Steps back one entry in the navigation list. For example, with [Home, Categories, Picker],
     * Picker is removed and Categories replaces frame_container with setUpdateImmediately(true).
     * With [Home, Settings], Settings is removed and home is refreshed, shown and scrolled to the
     * top. An empty list asks to exit. Every non-home entry is cast to ProtoFragment.
     */
    private void goBackOnFragments() {

        ProtoFragment whichFragmentToShow = null;
        Fragment whichFragmentToDelete = null;

        LinkedList<Fragment> fragmentList = ((AppRbt) getApplication()).getNavigationFragmentList();
        whichFragmentToDelete = fragmentList.size() > 0 ? fragmentList.getLast() : null;

        if (whichFragmentToDelete != null) {
            int outAnim = R.anim.slide_out_from_right;
            int inAnim = R.anim.slide_in_from_left;

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Uses the reverse animation pair from openFragment.
            ft.setCustomAnimations(outAnim, inAnim).remove(whichFragmentToDelete).commit();
            // this part removes the fragment.

            fragmentList.removeLast();

            ft = getSupportFragmentManager().beginTransaction();
            if (fragmentList.size() > 0
                    && fragmentList.getLast().getClass().getSimpleName().equals(HomeFragment.class.getSimpleName())) {

                HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.home_container);
                home.checkAndRefreshContext();
                ft.setCustomAnimations(outAnim, inAnim).show(home).commit();
                home.scrollToTop();
            } else {
                // If removing the last entry empties the list, there is nothing to show, so
                // goToHomePage rebuilds the list with home.
                if (fragmentList.size() > 0)
                    whichFragmentToShow = (ProtoFragment) fragmentList.getLast();

                if (whichFragmentToShow == null) {
                    goToHomePage();
                } else {
                    whichFragmentToShow.setUpdateImmediately(true);// set flag here
                    ft.setCustomAnimations(outAnim, inAnim).replace(R.id.frame_container, whichFragmentToShow).commit();
                }
            }

        } else {
            closeApplication();
        }

    }

    /**
     * Exit confirmation: the positive button only dismisses the dialog, and the negative button
     * ends the process through killTheApplication.
     */
    protected void closeApplication() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("ÇalarkenDinlet");
        dialog.setMessage("Uygulamadan çıkmak istediğinize emin misiniz?");
        dialog.setPositiveButton("Vazgeç", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Çıkış", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                killTheApplication();
            }
        });

        dialog.show();
    }

    /**
     * finish ends the analytics session and the activity, then the process is killed outright, so
     * the flags on AppRbt and every static field here are lost as well.
     */
    public void killTheApplication() {
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Full reset: all session flags and the known number are cleared, progress is closed and home
     * is shown. The timeout dialog is posted to the UI thread, and a fresh authorization starts
     * with an empty success callback.
     */
    @Subscribe
    public void onRestartEverything(RestartEverythingEvent ree) {
        Log.d(LOG_TAG, "received RestartEverything, possible API TIMEOUT");

        ((AppRbt) getApplication()).isAuthorized = false;
        ((AppRbt) getApplication()).isLoggedIn = false;
        ((AppRbt) getApplication()).isSubStatusKnown = false;
        ((AppRbt) getApplication()).isSubscriber = false;
        ((AppRbt) getApplication()).knownMsisdn = null;

        SysabexProgress.close();

        goToHomePage();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoInternetPopup(true);
            }
        });
        final RbtApiFacade apiFace = new RbtApiFacade(this);
        apiFace.authorize(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Opens the side menu only when it is closed. It announces the menu with LeftMenuEvent(true),
     * pauses the home banners, refreshes the slider and shows it at MENU_DP_WIDTH, raises the
     * interaction blocker and closes the player. hideMenuSafe reverses all of these except closing
     * the player.
     */
    public void showMenuSafe() {
        boolean isOpen = getSlider().isMenuVisible();

        if (!isOpen) {
            BusProvider.getInstance().post(new LeftMenuEvent(true));
            HomeFragment.pauseBanners();
            getSlider().refresh();
            getSlider().showMenu(MainActivity.MENU_DP_WIDTH);
            getInteractionBlocker().setVisibility(View.VISIBLE);
            closePlayer();
        }
    }

    public void hideMenuSafe() {
        boolean isOpen = getSlider().isMenuVisible();

        if (isOpen) {
            getSlider().hideMenu();
            getInteractionBlocker().setVisibility(View.GONE);
            BusProvider.getInstance().post(new LeftMenuEvent(false));
            HomeFragment.reactivateBanners();
        }
    }

    public boolean isFragmentOpenedFromBackStack() {
        return isFragmentOpenedFromBackStack;
    }

    public void setFragmentOpenedFromBackStack(
            boolean isFragmentOpenedFromBackStack) {
        this.isFragmentOpenedFromBackStack = isFragmentOpenedFromBackStack;
    }
}
