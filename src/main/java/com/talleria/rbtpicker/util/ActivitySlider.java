/*
 * Slides the activity's content view aside to reveal a panel held in a FrameLayout that it inserts
 * beside that content. The constructor adds the hidden container, and setMenuFragment fills it
 * with a fragment. showMenu and showPlayer size and place the container, move the content with
 * slideTo, and animate the container in. hideMenu reverses the menu case. The content's offset
 * lives in its layout margins, or in its padding before Honeycomb. slideTo reads that offset
 * before writing the new one and uses the difference to animate from the old spot. Menu and player
 * share the one container and its visibility flag.
 */
package com.talleria.rbtpicker.util;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.MenuFragment;
import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.listeners.SwipeDetector;

public class ActivitySlider {


    private final FragmentActivity activity;

    private final View content;

    private final FrameLayout menuContainer;
    private RelativeLayout interactionBlocker;

    /**
     * Last fragment given to setMenuFragment. refresh casts it to MenuFragment, so a MenuFragment
     * must have been set before refresh is called.
     */
    private Fragment fragment;

    public ActivitySlider(FragmentActivity activity) {
        this.activity = activity;
        // The view one level above the content frame, so shifting it moves everything drawn inside
        // it.
        this.content = (View) activity.findViewById(android.R.id.content).getParent();
        ViewGroup parent = (ViewGroup) content.getParent();

        menuContainer = new FrameLayout(this.activity);
        menuContainer.setId(R.id.layoutSliderMenu);
        menuContainer.setVisibility(View.GONE);
        // The container is a sibling of content, so it stays in place while the content's margins
        // move.
        parent.addView(menuContainer);
    }

    /**
     * Set the menu fragment using fragment class name.
     *
     * @param fragmentClass to show in menu. Must extend android.support.v4.app.Fragment
     * @param <T>           fragmentClass
     */
    public <T extends Fragment> void setMenuFragment(Class<T> fragmentClass) {
        Fragment fragment = Fragment.instantiate(activity, fragmentClass.getName());
        setMenuFragment(fragment);
    }

    /**
     * Set the menu fragment using fragment object.
     *
     * @param fragment to show in menu
     */
    public void setMenuFragment(Fragment fragment) {
        FragmentManager fm = activity.getSupportFragmentManager();
        this.fragment = fragment;
        FragmentTransaction ft = fm.beginTransaction();
        // Targets the container id set in the constructor, so the constructor must have added the
        // container before this commit.
        ft.replace(R.id.layoutSliderMenu, fragment);
        ft.commit();
    }

    public void setPlayerFragment(Fragment playerFragment) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The player fragment goes into the playerView in the activity's own layout, not into the
        // slider container.
        ft.replace(R.id.playerView, playerFragment);
        ft.commit();
    }

    public void refresh() {
        ((MenuFragment) this.fragment).resetMenu();
    }

    /**
     * Whether the menu is visible.
     */
    public boolean isMenuVisible() {
        return menuContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Show the menu.
     */
    public void showMenu(int width) {
        CurioUtils.sendEvent(activity, activity.getResources().getString(R.string.curio_event_key_left_menu), activity.getResources().getString(R
                .string.curio_event_value_left_menu_opened));
        interactionBlocker = (RelativeLayout) activity.findViewById(R.id.interactionBlocker);
        interactionBlocker.setOnClickListener(null);
        interactionBlocker.setVisibility(View.VISIBLE);
        // Taps on the blocker close the menu through MainActivity, so the activity must be a
        // MainActivity when a tap arrives.
        interactionBlocker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) activity).hideMenuSafe();
            }
        });
        interactionBlocker.setOnTouchListener(new SwipeDetector(activity) {
            @Override
            public void onRightToLeftSwipe() {
                ((MainActivity) activity).hideMenuSafe();
            }
        });
        // Integer division runs first. For example, 1080 px gives 1080 / 4 = 270, then 270 * 3 =
        // 810 px for the menu and the content shift.
        int w = DeviceUtils.getScreenWidth(activity) / 4 * 3;
        slideTo(w, 0);
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the visible frame serves as the status bar height. The menu starts below it
        // and takes the frame's height.
        int statusBarHeight = rectangle.top;

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        p.height = rectangle.height();
        p.topMargin = statusBarHeight;
        menuContainer.setLayoutParams(p);

        // Only a hidden container is animated in. Calling this again while the menu is open only
        // resizes it.
        if (!isMenuVisible()) {
            this.menuContainer.setVisibility(View.VISIBLE);
            // Starts w pixels to the left and slides into place over the same 500 ms as the
            // content.
            TranslateAnimation a = new TranslateAnimation(-w, 0, 0, 0);
            a.setDuration(500);
            menuContainer.startAnimation(a);
        }
    }

    public void showPlayer(int height) {
        // height is in dp. The content moves down by the converted pixel count h.
        int h = LayoutHelper.dpToPixel(activity, height);
        slideTo(0, h);
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The panel's top margin puts its bottom at the bottom of the visible frame, and the
        // animation slides it up by h into that place.
        int topMargin = rectangle.bottom - h;

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h);
        p.setMargins(0, topMargin, 0, 0);
        menuContainer.setLayoutParams(p);

        if (!isMenuVisible()) {
            this.menuContainer.setVisibility(View.VISIBLE);
            // Starts h pixels lower and slides up into its place.
            TranslateAnimation a = new TranslateAnimation(0, 0, h, 0);
            a.setDuration(500);
            menuContainer.startAnimation(a);
        }
    }

    /**
     * Hide the menu.
     */
    public void hideMenu() {
        // Does nothing when already hidden, so the close event is sent only once.
        if (isMenuVisible()) {
            CurioUtils.sendEvent(activity, activity.getResources().getString(R.string.curio_event_key_left_menu), activity.getResources().getString(R
                    .string.curio_event_value_left_menu_closed));
            interactionBlocker = (RelativeLayout) activity.findViewById(R.id.interactionBlocker);
            interactionBlocker.setOnClickListener(null);
            interactionBlocker.setVisibility(View.GONE);
            slideTo(0, 0);

            // Uses the current laid-out width so the menu leaves by exactly its size. The duration
            // comes from resources, unlike the fixed 500 ms used to show it.
            int menuWidth = menuContainer.getWidth();
            TranslateAnimation menuAnimation = new TranslateAnimation(0, -menuWidth, 0, 0);
            menuAnimation.setDuration(activity.getResources().getInteger(R.integer.slide_hide_show_duration));
            menuAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only at the end, so the menu stays drawn while it slides and
                    // isMenuVisible stays true until then.
                    menuContainer.setVisibility(View.GONE);
                }
            });
            menuContainer.startAnimation(menuAnimation);
        }
    }


    /**
     * Smoothly animated movement to show the menu that is "above" the host
     * Activity. The current Activity will be moved "off" the screen to show the
     * menu.
     */
    public void slideTo(int x, int y) {
        // Example: content at x=0 and target 810. Margins become 810 at once, and the animation
        // runs from 0 - 810 = -810 to 0, so the content seems to glide from its old spot.
        int currentActivityPositionX = getActivityPositionX();
        int currentActivityPositionY = getActivityPositionY();
        setActivityPosition(x, y);
        TranslateAnimation a = new TranslateAnimation(currentActivityPositionX - x, 0, currentActivityPositionY - y, 0);
        a.setDuration(500);
        content.startAnimation(a);
    }

    /**
     * Move the Activity by its margins (by its padding on older API levels).
     * This moves the Activity View itself to the specified coordinates, slide
     * animations are handled by {@link #slideTo(int, int)}.
     */
    public void setActivityPosition(int x, int y) {
        // The getters below read the same field, margins or padding, for each API level, so any
        // change here must be mirrored there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            lp.leftMargin = x;
            // Negative right and bottom margins equal to the left and top keep the content's size
            // unchanged, so it shifts rather than shrinks.
            lp.rightMargin = -x;
            lp.topMargin = y;
            lp.bottomMargin = -y;
            content.setLayoutParams(lp);
        } else {
            content.setPadding(x, y, -x, -y);
        }
    }

    /**
     * Returns the left offset last written by setActivityPosition.
     */
    public int getActivityPositionX() {
        int x = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            x = lp.leftMargin;
        } else {
            x = content.getPaddingLeft();
        }
        return x;
    }

    public int getActivityPositionY() {
        int y = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
            y = lp.topMargin;
        } else {
            y = content.getPaddingTop();
        }
        return y;
    }
}
