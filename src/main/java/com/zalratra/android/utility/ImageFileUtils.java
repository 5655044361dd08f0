package com.zalratra.android.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for claim photos: where a picked file lives, how it is rotated, and scaled or re-encoded
 * copies of it.
 */
public class ImageFileUtils {

    private static final String TAG = "ImageFileUtils";

    /**
     * JPEG quality of the copies written by saveBitmapToCache.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * The readable local file path behind a file or content Uri, or null when there is none (the
     * caller then copies the content itself).
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String path = column < 0 ? null : cursor.getString(column);
                    // a path the app may not read is no use to the caller
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "getPathFromUri: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) of a picked image: the media store's orientation
     * when it has one, otherwise the image's EXIF orientation.
     */
    public static int getOrientationFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if (column >= 0 && !cursor.isNull(column)) {
                    return cursor.getInt(column);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getOrientationFromUri: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return getCameraPhotoOrientation(uri, context.getContentResolver());
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) from the image's EXIF orientation; 0 when it cannot
     * be read.
     */
    public static int getCameraPhotoOrientation(Uri uri, ContentResolver contentResolver) {
        InputStream in = null;
        try {
            in = contentResolver.openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.d(TAG, "getCameraPhotoOrientation: " + e.getMessage());
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * A copy turned clockwise by degrees; the same bitmap when degrees is 0 or bitmap is null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the file scaled down by a power of two while both sides stay at least reqWidth by
     * reqHeight, e.g. a 4000x3000 photo toward 128x128 decodes at 250x187. Null if the file is
     * not an image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth) {
            sampleSize *= 2;
        }

        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a JPEG named fileName into the app's cache directory, replacing any
     * file of that name. Null if it cannot be written.
     */
    public static File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToCache: " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
