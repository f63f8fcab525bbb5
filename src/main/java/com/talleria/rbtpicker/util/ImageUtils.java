package com.talleria.rbtpicker.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for the profile photo: pick it from the gallery, turn it upright, shrink it, and save
 * and load it in the app's storage folder.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * An intent that lets the user pick one image; callers wrap it in a chooser.
     */
    public static Intent getIntentForOpenGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Returns the bitmap turned upright according to the EXIF orientation of the image at uri.
     * Without an orientation, or when it cannot be read, the bitmap is returned as it is.
     */
    public static Bitmap getRotationCorrectedBitmap(Bitmap bitmap, ContentResolver contentResolver, Uri uri) {
        int degrees;
        try {
            degrees = getRotationDegrees(contentResolver, uri);
        } catch (IOException e) {
            RDALogger.error("cannot read the orientation of " + uri + ": " + e);
            return bitmap;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Clockwise degrees the image needs. From API 24 ExifInterface reads the stream of any uri;
     * before that it needs a file path, and a content uri gives MediaStore's orientation column.
     */
    private static int getRotationDegrees(ContentResolver contentResolver, Uri uri) throws IOException {
        ExifInterface exif;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            InputStream in = contentResolver.openInputStream(uri);
            if (in == null) {
                return 0;
            }
            try {
                exif = new ExifInterface(in);
            } finally {
                in.close();
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            exif = new ExifInterface(uri.getPath());
        } else {
            Cursor cursor = contentResolver.query(uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            int degrees = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    degrees = cursor.getInt(0);
                }
                cursor.close();
            }
            return degrees;
        }

        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Scales the menu's photo so the shorter side is exactly 200 px while keeping the aspect ratio,
     * the same rule as SettingsFragment's own scaleBitmap: 1000x1500 becomes 200x300, 1600x1200
     * becomes 266x200.
     * Smaller images are scaled up, and a zero dimension keeps the size unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        final int maxSize = 200;
        int outWidth;
        int outHeight;
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();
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
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
    }

    /**
     * The app's external files folder, "<external storage>/Android/data/<pkg>/files", without a
     * trailing slash. Callers put "Image.jpg" in it. The folder is made by saveImageToLocal.
     */
    public static String getStoragePath(String pkg) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + pkg + "/files";
    }

    /**
     * Decodes the image file at path, or returns null when it is missing or unreadable.
     */
    public static Bitmap loadFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as dir/fileName, replacing an older file, and makes dir when needed. The
     * data is PNG whatever the file name says, so a circle-cropped photo keeps its transparent
     * corners; BitmapFactory reads it by content. A failure is logged and leaves the old file.
     */
    public static void saveImageToLocal(Bitmap bitmap, String pkg, String fileName, String dir) {
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            RDALogger.error("cannot make the image folder of " + pkg + ": " + dir);
            return;
        }
        File file = new File(folder, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            RDALogger.error("cannot save " + file + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    RDALogger.error("cannot close " + file + ": " + e);
                }
            }
        }
    }
}
