/*
 * Shows a settings page with three entries that open other screens through bus events, plus a
 * profile photo chosen from the gallery. The three entries share the isButtonsClickable guard: the
 * first tap clears it, and onResume sets it again, so one visit opens one screen. A chosen image
 * is read, rotation-corrected, scaled, cropped to a circle, shown, and saved as Image.jpg under
 * the app's storage path. onCreateView loads that file the next time the view is built. onCreate
 * sets the header values, and updateViewConditionally attaches the click listeners.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleria.rbtpicker.guievent.OpenFragmentEvent;
import com.talleria.rbtpicker.picassotransformations.CircleTransformation;
import com.talleria.rbtpicker.util.CurioUtils;
import com.talleria.rbtpicker.util.ImageUtils;
import com.talleria.rbtpicker.widget.SysabexProgress;
import com.sysabex.curio.CurioClient;

import java.io.IOException;

public class SettingsFragment extends ProtoFragment {
    private static String LOG_TAG = "SettingsFRAG";
    /**
     * Request code passed to the chooser; onActivityResult does not check it.
     */
    public static final int CHOOSE_FROM_GALLERY = 33;
    private static final int TAKE_PICTURE = 44;

    /**
     * Static, so every instance shares it. It carries the bitmap between the steps of
     * getBitmapFromIntentData, each step replacing it, and setBitmapToImageView shows and saves
     * whatever it holds.
     */
    private static Bitmap image = null;

    private static Bitmap rotateImage = null;
    private View rootView;
    private ImageView imageView;
    /**
     * Cleared by the first tap on any of the three entries and set again in onResume, so double
     * taps open only one screen.
     */
    private boolean isButtonsClickable = true;

    public boolean isButtonsClickable() {
        return isButtonsClickable;
    }

    public void setIsButtonsClickable(boolean isButtonsClickable) {
        this.isButtonsClickable = isButtonsClickable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These header values are set before the view is created.
        HAS_HEADER = true;
        PAGE_TITLE = "Ayarlar";
        IS_INNER_PAGE = true;
        HAS_SEARCH_ICON = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.imageView1);
        // Loads the photo that setBitmapToImageView saved under the same storage path and file
        // name.
        imageView.setImageBitmap(ImageUtils.loadFromFile(getStoragePath() + "/Image.jpg"));

        return rootView;
    }

    @Override
    protected void updateViewConditionally() {
        RelativeLayout btnblocked = (RelativeLayout) rootView.findViewById(R.id.btnblocked);
        RelativeLayout btnfavorites = (RelativeLayout) rootView.findViewById(R.id.btnfavorites);
        RelativeLayout btnhistory = (RelativeLayout) rootView.findViewById(R.id.btnhistory);

        btnblocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isButtonsClickable) {
                    isButtonsClickable = false;
                    BlockedNumbersFragment blockedFragment = new BlockedNumbersFragment();
                    BusProvider.getInstance().post(new OpenFragmentEvent(blockedFragment));
                    CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_blocked),
                            getResources().getString(R.string.curio_event_value_blocked_visited));
                }
            }
        });

        btnfavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isButtonsClickable) {
                    isButtonsClickable = false;
                    // Only the favorites entry shows the progress indicator before posting its
                    // open event.
                    SysabexProgress.show(getActivity());
                    BusProvider.getInstance().post(new OpenFragmentEvent(new FavesFragment(), false));
                    CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_favories),
                            getResources().getString(R.string.curio_event_value_favories_visited));
                }
            }
        });

        btnhistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isButtonsClickable) {
                    isButtonsClickable = false;
                    BusProvider.getInstance().post(new OpenFragmentEvent(new MyHistoryFragment(), false));
                    CurioUtils.sendEvent(getActivity(), getResources().getString(R.string.curio_event_key_myhistory),
                            getResources().getString(R.string.curio_event_value_myhistory_visited));
                }
            }
        });

        RelativeLayout btnaddpicture = (RelativeLayout) rootView.findViewById(R.id.btnaddpicture);
        TextView txtaddpicture = (TextView) rootView.findViewById(R.id.textView2);

        // The picture button and its label open the same chooser; neither is limited by
        // isButtonsClickable.
        btnaddpicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ImageUtils.getIntentForOpenGallery();
                openGallery(intent);
            }
        });

        txtaddpicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ImageUtils.getIntentForOpenGallery();
                openGallery(intent);
            }
        });

        // Closes the progress indicator once all listeners are attached.
        SysabexProgress.close();
    }

    protected void openGallery(Intent intent) {
        startActivityForResult(Intent.createChooser(intent, "Profil Fotoğrafı Yükle"), CHOOSE_FROM_GALLERY);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result that carries data is treated as a chosen image, whatever the request code;
        // cancelled or empty results are ignored.
        if (null != data && Activity.RESULT_OK == resultCode)
            addImage(data);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics screen with the page title, paired with endScreen in onStop.
        CurioClient.getInstance(getActivity()).startScreen(getActivity(), PAGE_TITLE, PAGE_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered on the bus only while resumed. Resetting the guard here makes
        // the entries tappable again after returning from a screen they opened.
        BusProvider.getInstance().register(this);
        Log.d(LOG_TAG, "registered to Otto EventBus on Resume");
        isButtonsClickable = true;
    }


    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        Log.d(LOG_TAG, "unregistered from Otto EventBus");
    }

    @Override
    public void onStop() {
        super.onStop();
        CurioClient.getInstance(getActivity()).endScreen(PAGE_TITLE);
    }

    private void addImage(Intent data) {
        // Order matters: the static image is built first, then shown and saved; an image that
        // could not be read leaves the shown and saved photo as it was.
        if (getBitmapFromIntentData(data) != null)
            setBitmapToImageView();
    }


    /**
     * Returns null and prints the stack trace on IOException. Otherwise it returns the same bitmap
     * it stored in image.
     */
    private Bitmap getBitmapFromIntentData(Intent data) {

        Uri mImageUri = data.getData();
        try {

            image = MediaStore.Images.Media.getBitmap(getActivity().getApplicationContext().getContentResolver(), mImageUri);
            image = ImageUtils.getRotationCorrectedBitmap(image, getActivity().getContentResolver(), mImageUri);

            // scaleBitmap works on the static image in place, so it must run after rotation
            // correction and before the circle crop.
            scaleBitmap();

            CircleTransformation circleTransformation = new CircleTransformation();
            image = circleTransformation.transform(image);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return image;
    }

    private void setBitmapToImageView() {
        imageView.setImageBitmap(image);
        ImageUtils.saveImageToLocal(image, getActivity().getApplicationContext().getPackageName(), "Image.jpg", getStoragePath());
    }

    private String getStoragePath() {
        return ImageUtils.getStoragePath(getActivity().getApplicationContext().getPackageName());
    }


    /**
     * Sets the shorter side to 200 and scales the other side by the same ratio, truncating it. For
     * example, 1000×1500 becomes 200×300 and 3000×2000 becomes 300×200. Smaller images are
     * enlarged: 100×150 becomes 200×300. A zero dimension keeps the original size.
     */
    private void scaleBitmap() {
        final int maxSize = 200;
        int outWidth;
        int outHeight;
        int inWidth = image.getWidth();
        int inHeight = image.getHeight();
        if (inWidth > 0 && inHeight > 0) {
            if (inWidth <= inHeight) {
                outWidth = maxSize;
                outHeight = (int) (inHeight * ((double) maxSize / (double) inWidth));
            } else {
                outHeight = maxSize;
                outWidth = (int) (inWidth * ((double) maxSize / (double) inHeight));
            }
        } else {
            outWidth = inWidth;
            outHeight = inHeight;
        }
        image = Bitmap.createScaledBitmap(image, outWidth, outHeight, true);

    }

}
