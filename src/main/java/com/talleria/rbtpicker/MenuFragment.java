/*
 * Builds the expandable left navigation menu and runs its actions. When the fragment is
 * constructed, a fixed list of top-level rows is built, some of them with child rows. Each row
 * holds a text resource id, two icon resource ids and a Runnable. Most Runnables post an
 * OpenFragmentEvent on the shared bus, and some also show a progress dialog or send a CurioUtils
 * event. After the activity is created, initViews finds the views. resetMenu then rewrites the
 * last row for login or exit and hands the list to a LeftMenuExpandableListViewAdapter, which also
 * receives group and child clicks. The first row starts a gallery pick, and onActivityResult turns
 * the picked image into a saved circular bitmap.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talleria.rbtpicker.adapter.LeftMenuExpandableListViewAdapter;
import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.picassotransformations.CircleTransformation;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.ImageUtils;
import com.talleria.rbtpicker.util.Utils;
import com.talleria.rbtpicker.widget.SysabexProgress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment {

    private static final String LOG_TAG = "MenuFragment";

    /**
     * Assigned once in initViews; resetMenu reads it, so resetMenu cannot run before initViews.
     */
    private ExpandableListView expandableListViewMenu;

    /**
     * Replaced by a new instance on every resetMenu call. The collapse listener and
     * onActivityResult use whichever instance is current.
     */
    private LeftMenuExpandableListViewAdapter expandableListViewAdapter;

    // Used to establish hierarchy.
    public class BaseMenuItem {

        /**
         * menuItemList gives its rows ids 1 to 12. The no-argument constructor leaves the id at 0,
         * which is what the user-info row keeps.
         */
        private long id;
        private int textResourceId;
        private int activeIconResourceId;
        private int inactiveIconResourceId;
        /**
         * Action for the row. It can be null, as for the help group; the login row's null is
         * replaced by setAuthenticationListItem.
         */
        private Runnable callback;

        public BaseMenuItem() {
            this.id = 0;
        }

        public BaseMenuItem(long id, int textResourceId, int activeIconResourceId, int inactiveIconResourceId, Runnable callback) {
            this.id = id;
            this.textResourceId = textResourceId;
            this.activeIconResourceId = activeIconResourceId;
            this.inactiveIconResourceId = inactiveIconResourceId;
            this.callback = callback;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getTextResourceId() {
            return textResourceId;
        }

        public void setTextResourceId(int textResourceId) {
            this.textResourceId = textResourceId;
        }

        public int getActiveIconResourceId() {
            return activeIconResourceId;
        }

        public void setActiveIconResourceId(int activeIconResourceId) {
            this.activeIconResourceId = activeIconResourceId;
        }

        public int getInactiveIconResourceId() {
            return inactiveIconResourceId;
        }

        public void setInactiveIconResourceId(int inactiveIconResourceId) {
            this.inactiveIconResourceId = inactiveIconResourceId;
        }

        public Runnable getCallback() {
            return callback;
        }

        public void setCallback(Runnable callback) {
            this.callback = callback;
        }

    }

    /**
     * Top-level group row. subMenuItemList holds its child rows, or is null for a row with no
     * children, such as Home.
     */
    public class LeftMenuItem extends BaseMenuItem {

        private boolean userInfoItem = false;

        private List<BaseMenuItem> subMenuItemList;

        public LeftMenuItem(long id, int textResourceId, int activeIconResourceId, int inactiveIconResourceId,
                            Runnable callback, List<BaseMenuItem> subMenuItemList) {
            super(id, textResourceId, activeIconResourceId, inactiveIconResourceId, callback);
            this.subMenuItemList = subMenuItemList;
        }

        /**
         * Builds the user-info row. The id stays 0 and no text or icon ids are set, so only the
         * userInfoItem flag and the callback distinguish it.
         */
        public LeftMenuItem(Runnable callback) {
            super();
            userInfoItem = true;
            super.setCallback(callback);
        }

        public List<BaseMenuItem> getSubMenuItemList() {
            return subMenuItemList;
        }

        public void setSubMenuItemList(List<BaseMenuItem> subMenuItemList) {
            this.subMenuItemList = subMenuItemList;
        }

        public boolean isUserInfoItem() {
            return userInfoItem;
        }

        public void setUserInfoItem(boolean userInfoItem) {
            this.userInfoItem = userInfoItem;
        }
    }

    /**
     * Order matters here. Index 0 must stay the user-info row, and index 1 is Home, which the
     * collapse listener in resetMenu reads. The last entry must be the login/exit row that
     * setAuthenticationListItem rewrites. The list is filled by an instance initializer at
     * construction. The Runnables call getActivity() and getResources() only when they run, not
     * while the list is built.
     */
    private List<LeftMenuItem> menuItemList = new ArrayList<LeftMenuItem>() {{

        // Profile Photo
        add(new LeftMenuItem(new Runnable() {
            @Override
            public void run() {
                // The chooser is started from this fragment, so the picked image comes back to
                // this fragment's onActivityResult under the CHOOSE_FROM_GALLERY request code.
                Intent intent = ImageUtils.getIntentForOpenGallery();
                startActivityForResult(Intent.createChooser(intent, "Profil Fotoğrafı Yükle"), SettingsFragment.CHOOSE_FROM_GALLERY);
            }
        }));

        // Home
        add(new LeftMenuItem(1L, R.string.left_menu_home, R.drawable.icon_nav_anasayfa_s, R.drawable.icon_nav_anasayfa, new Runnable() {
            @Override
            public void run() {
                // Home is the only row that posts an OpenFragmentEvent with a null fragment
                // instead of a new fragment instance.
                BusProvider.getInstance().post(new OpenFragmentEvent(null));
            }
        },
        null
        ));

        // Categories
        List<BaseMenuItem> categoriesSubItemList = new ArrayList<BaseMenuItem>() {{

            // Mood
            add(new BaseMenuItem(2L, R.string.left_menu_categories_mood,
                    R.drawable.icon_menu_moduna_active, R.drawable.icon_menu_moduna,
                    new Runnable() {
                        @Override
                        public void run() {
                            SysabexProgress.show(getActivity());
                            CategoriesFragment categoriesFragment = new CategoriesFragment();
                            // Mood and Genre open the same CategoriesFragment class and differ
                            // only in the placement name set here.
                            categoriesFragment.setCategoryPlacementName(CategoriesFragment.CATEGORY_PLACEMENT_NAME_MOOD);
                            BusProvider.getInstance().post(new OpenFragmentEvent(categoriesFragment));
                        }
                    })
            );

            // Genre
            add(new BaseMenuItem(3L, R.string.left_menu_categories_genre,
                    R.drawable.icon_menu_tarzina_active, R.drawable.icon_menu_tarzina,
                    new Runnable() {
                        @Override
                        public void run() {
                            SysabexProgress.show(getActivity());
                            CategoriesFragment categoriesFragment = new CategoriesFragment();
                            categoriesFragment.setCategoryPlacementName(CategoriesFragment.CATEGORY_PLACEMENT_NAME_GENRE);
                            BusProvider.getInstance().post(new OpenFragmentEvent(categoriesFragment));
                        }
                    })
            );
        }};

        add(new LeftMenuItem(4L, R.string.left_menu_categories, R.drawable.icon_nav_kategoriler_s, R.drawable.icon_nav_kategoriler,
                new Runnable() {
                    @Override
                    public void run() {
                        // The Categories group row opens a CategoriesFragment with no placement
                        // name set, unlike its two children. It also sends a CurioUtils event,
                        // which the children do not.
                        BusProvider.getInstance().post(new OpenFragmentEvent(new CategoriesFragment()));

                        // Curio Event
                        CurioUtils.sendEvent(getActivity(),
                                getResources().getString(R.string.curio_event_key_categories),
                                getResources().getString(R.string.curio_event_value_categories_visited));
                    }
                },
                categoriesSubItemList
        ));

        // My RBTs
        add(new LeftMenuItem(5L, R.string.left_menu_myrbts, R.drawable.icon_menu_cdlerim, R.drawable.icon_menu_cdlerim_w, new Runnable() {
            @Override
            public void run() {
                SysabexProgress.show(getActivity());
                BusProvider.getInstance().post(new OpenFragmentEvent(new MyRbtsFragment()));

                // Curio Event
                CurioUtils.sendEvent(getActivity(),
                        getResources().getString(R.string.curio_event_key_myrbts),
                        getResources().getString(R.string.curio_event_value_myrbts_visited));
            }
        },
        null
        ));

        // My Voices
        add(new LeftMenuItem(6L, R.string.left_menu_myvoice, R.drawable.icon_menu_sesimidinlet_sari, R.drawable.icon_menu_sesimidinlet, new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new OpenFragmentEvent(new CreateVoiceFragment()));
            }
        },
        null
        ));

        // Packages
        add(new LeftMenuItem(7L, R.string.left_menu_subscribe, R.drawable.icon_menu_aboneliklerim, R.drawable.icon_menu_aboneliklerim_w, new Runnable() {
            @Override
            public void run() {
                SysabexProgress.show(getActivity());
                BusProvider.getInstance().post(new OpenFragmentEvent(new PackagesFragment()));

                // Curio Event
                CurioUtils.sendEvent(getActivity(),
                        getResources().getString(R.string.curio_event_key_packages),
                        getResources().getString(R.string.curio_event_value_packages_visited));
            }
        },
        null
        ));

        // Settings
        add(new LeftMenuItem(8L, R.string.left_menu_settings, R.drawable.icon_nav_ayarlar_s, R.drawable.icon_nav_ayarlar, new Runnable() {
            @Override
            public void run() {
                SysabexProgress.show(getActivity());
                BusProvider.getInstance().post(new OpenFragmentEvent(new SettingsFragment()));

                // Curio Event
                CurioUtils.sendEvent(getActivity(),
                        getResources().getString(R.string.curio_event_key_settings),
                        getResources().getString(R.string.curio_event_value_settings_visited));
            }
        },
        null
        ));

        // FAQ and Contact Us
        List<BaseMenuItem> helpSubItemList = new ArrayList<BaseMenuItem>() {{

            // FAQ
            add(new BaseMenuItem(9L, R.string.left_menu_help_faq, R.drawable.icon_nav_yardim_s, R.drawable.icon_nav_yardim,
                    new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new OpenFragmentEvent(new HelpFragment()));

                            // Curio Event
                            CurioUtils.sendEvent(getActivity(),
                                    getResources().getString(R.string.curio_event_key_faq),
                                    getResources().getString(R.string.curio_event_value_faq_visited));
                        }
                    })
            );

            // Contact Us
            add(new BaseMenuItem(10L, R.string.left_menu_help_contact_us, R.drawable.icon_nav_ulasin_a, R.drawable.icon_nav_ulasin,
                    new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new OpenFragmentEvent(new ContactUsFragment()));

                            // Curio Event
                            CurioUtils.sendEvent(getActivity(),
                                    getResources().getString(R.string.curio_event_key_contact_us),
                                    getResources().getString(R.string.curio_event_value_contact_us_visited));
                        }
                    })
            );

        }};

        // The help group has a null callback and serves only as the parent of the FAQ and Contact
        // Us rows.
        add(new LeftMenuItem(11L, R.string.left_menu_help, R.drawable.icon_nav_help_active, R.drawable.icon_nav_help,
                null,
                helpSubItemList
        ));

        // The text, icons and null callback given here are initial values only.
        // setAuthenticationListItem overwrites all of them before any adapter is built.
        add(new LeftMenuItem(12L, R.string.left_menu_login, R.drawable.icon_nav_giris_s, R.drawable.icon_nav_giris,
                null,
                null
        ));

    }};

    public MenuFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView(), which is available only after onCreateView has returned, so
        // it runs here.
        initViews();
    }

    private void initViews() {

        // Set version name.
        TextView versionName = (TextView) getView().findViewById(R.id.textview_version);
        // The version text is set only here, so it is not refreshed by resetMenu.
        versionName.setText(Utils.getAppVersionName(getActivity()));

        // Must be assigned before resetMenu, which sets the adapter and listeners on this view.
        expandableListViewMenu = (ExpandableListView) getView().findViewById(R.id.expandablelistview_left_menu);
        resetMenu();
    }

    /**
     * Rewrites the last menuItemList entry in place as either a login row or an exit row. Each
     * callback casts the host to MainActivity and calls the login or logout method on it. It then
     * calls this method again with the opposite flag, so the row's text, icons and callback flip
     * without the list being rebuilt. For example, a logged-out user tapping the row triggers
     * sysabexLogin, and the row becomes the exit row with the cikis icons.
     */
    private void setAuthenticationListItem( boolean isLoggedIn ) {

        // Get the last item. It is always the login or exit option.
        LeftMenuItem loginExitItem = menuItemList.get(menuItemList.size() - 1);

        if ( isLoggedIn ) {
            loginExitItem.setTextResourceId(R.string.left_menu_exit);
            loginExitItem.setActiveIconResourceId(R.drawable.icon_nav_cikis_s);
            loginExitItem.setInactiveIconResourceId(R.drawable.icon_nav_cikis);

            loginExitItem.setCallback(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "displayView calling sysabexLogout");
                    ((MainActivity) getActivity()).sysabexLogout();
                    // Flips the row to login right after logout is requested; the adapter is not
                    // refreshed here.
                    setAuthenticationListItem(false);
                    ((MainActivity) getActivity()).resetFavoriesCallbackValues();
                }
            });
        }
        else {
            loginExitItem.setTextResourceId(R.string.left_menu_login);
            loginExitItem.setActiveIconResourceId(R.drawable.icon_nav_giris_s);
            loginExitItem.setInactiveIconResourceId(R.drawable.icon_nav_giris);

            loginExitItem.setCallback(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "displayView calling sysabexLogin");
                    // The static fragmentToOpen is cleared before login starts.
                    MainActivity.fragmentToOpen = null;
                    ((MainActivity) getActivity()).sysabexLogin();
                    setAuthenticationListItem(true);
                    ((MainActivity) getActivity()).resetFavoriesCallbackValues();
                }
            });
        }
    }

    /**
     * Public, so the menu can be rebuilt from outside, but only after initViews has set
     * expandableListViewMenu. Each call builds a new adapter over menuItemList and registers it
     * for both group and child clicks, replacing the previous listeners.
     */
    public void resetMenu() {
        // The login state is read from the AppRbt application object on every call, so the last
        // row matches the state at the time of the call.
        setAuthenticationListItem(((AppRbt) getActivity().getApplication()).isLoggedIn);

        // Create an adapter.
        expandableListViewAdapter = new LeftMenuExpandableListViewAdapter(getActivity(), menuItemList);
        expandableListViewMenu.setAdapter(expandableListViewAdapter);
        expandableListViewMenu.setOnGroupClickListener(expandableListViewAdapter);
        expandableListViewMenu.setOnChildClickListener(expandableListViewAdapter);

        // Set Collapse listener.
        expandableListViewMenu.setOnGroupCollapseListener(
                new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        // Collapsing any group selects the row at index 1, Home with id 1, and
                        // then redraws the list.
                        expandableListViewAdapter.setSelectedItemId(
                                menuItemList.get(1).getId()
                        );
                        expandableListViewAdapter.refresh();
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result, including cancelled picks and other request codes, before any of
        // the checks below. It relies on resetMenu having already created the adapter.
        expandableListViewAdapter.setItemsClickable();
        if ( data != null ) {
            if ( Activity.RESULT_OK == resultCode ) {
                if ( requestCode == SettingsFragment.CHOOSE_FROM_GALLERY ) {
                    try {
                        // The steps run in this order: load the full bitmap from the returned URI,
                        // rotate it by its EXIF data, scale it, crop it to a circle, and save it
                        // as Image.jpg under the package's storage path. The menu is then redrawn.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                                getActivity().getApplicationContext().getContentResolver(), data.getData());

                        // Fix the rotation of the image according to the exif data.
                        bitmap = ImageUtils.getRotationCorrectedBitmap(bitmap,
                                getActivity().getContentResolver(),
                                data.getData());

                        // Scaling runs after rotation, so it works on the corrected orientation.
                        bitmap = ImageUtils.scaleBitmap(bitmap);

                        // Create a circular transformation object to be used to created a
                        // circular image.
                        CircleTransformation circleTransformation = new CircleTransformation();
                        bitmap = circleTransformation.transform(bitmap);
                        ImageUtils.saveImageToLocal(bitmap,
                                getActivity().getApplicationContext().getPackageName(),
                                "Image.jpg",
                                ImageUtils.getStoragePath(getActivity().getApplicationContext().getPackageName()
                                ));

                        // The menu is redrawn only after a successful save.
                        expandableListViewAdapter.refresh();
                    }
                    catch (IOException e) {
                        // An IOException from loading or saving skips the refresh, and the error
                        // is only printed.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
