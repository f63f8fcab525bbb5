/*
 * Checks the profile photo flow. Tapping add-picture must start a chooser that wraps a GET_CONTENT
 * intent for images. The test then answers with the file URI of a JPEG it builds, which has an
 * EXIF rotation. The photo must come out 200x200, upright and round in three places: the settings
 * image view, the saved Image.jpg, and the left menu. The Gallery shadow makes MediaStore decode
 * the picked file, which is what the result depends on. At the end, each of the three settings
 * links must open its page, and back returns to settings.
 */
package com.talleria.rbtpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.talleria.rbtpicker.util.ImageUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the profile photo from the gallery (also in the menu) and the links to other pages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.Gallery.class)
public class SettingsTest extends AppTestBase {

    /** The host's MediaStore decodes the picked image (Robolectric's own returns a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The URI is opened through the resolver and its stream is decoded. try-with-resources
            // closes the stream, and the result is null if BitmapFactory cannot decode it.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void galleryPhotoIsTurnedUprightCutRoundShownSavedAndInTheMenuAndTheLinksOpenTheirPages() throws Exception {
        homeLoggedIn();
        setPaid(true);
        menu("Ayarlar");
        SettingsFragment settings = waitForPage(SettingsFragment.class);
        settings.getView().findViewById(R.id.btnaddpicture).performClick();
        Intent chooser = started(main).intent;
        // The gallery request is not started directly: it travels inside the chooser as
        // EXTRA_INTENT.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The three values are joined into one string, so a single failure shows the action, the
        // inner action and the type together.
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT + " image/*",
                chooser.getAction() + " " + gallery.getAction() + " " + gallery.getType());
        // The result is delivered against the chooser intent, as if the user had picked this file
        // in the gallery.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sidewaysPhoto())));
        idle();
        assertUprightRound(((BitmapDrawable) ((ImageView) settings.getView().findViewById(R.id.imageView1)).getDrawable()).getBitmap());
        try (InputStream saved = new java.io.FileInputStream(ImageUtils.getStoragePath(main.getPackageName()) + "/Image.jpg")) {
            assertUprightRound(BitmapFactory.decodeStream(saved));
        }

        main.onBackPressed();
        waitUntil("home", () -> page() == null);
        openMenu();
        ImageView menuPhoto = (ImageView) main.findViewById(R.id.img_left_menu_profile);
        assertUprightRound(((BitmapDrawable) menuPhoto.getDrawable()).getBitmap());

        tapMenu("Ayarlar");
        openLink(R.id.btnfavorites, FavesFragment.class);
        openLink(R.id.btnhistory, MyHistoryFragment.class);
        openLink(R.id.btnblocked, BlockedNumbersFragment.class);
    }

    private void openLink(int link, Class<? extends android.support.v4.app.Fragment> page) throws Exception {
        // The settings page is looked up again on each call, because back from the previous link
        // returns to it.
        waitForPage(SettingsFragment.class).getView().findViewById(link).performClick();
        waitForPage(page);
        main.onBackPressed();
    }

    /** A 400x300 JPEG, red left and blue right, whose EXIF says to turn it 90 degrees clockwise. */
    private File sidewaysPhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Columns 0 to 199 are made red and 200 to 399 stay blue. Turned 90 degrees clockwise, the
        // left half ends up on top, which gives red above and blue below.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(main.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation is written after compress, so the rotation is known only from the EXIF
        // tag and not from the pixels.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    /** 200x200, red above and blue below (turned upright), corners cut away (round). */
    private static void assertUprightRound(Bitmap photo) {
        assertEquals(200, photo.getWidth());
        assertEquals(200, photo.getHeight());
        // Pixel (3,3) lies outside the circle inscribed in 200x200, so it must be fully
        // transparent.
        assertEquals(0, Color.alpha(photo.getPixel(3, 3)));
        // The ranges (above 200, below 60) leave room for JPEG loss. (100,50) is in the top half
        // and (100,150) in the bottom half.
        assertTrue(Color.red(photo.getPixel(100, 50)) > 200 && Color.blue(photo.getPixel(100, 50)) < 60);
        assertTrue(Color.blue(photo.getPixel(100, 150)) > 200 && Color.red(photo.getPixel(100, 150)) < 60);
    }
}
