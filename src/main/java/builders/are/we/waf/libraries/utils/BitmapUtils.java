/*
 * Decodes, scales, rotates, encodes and saves bitmaps, keeping memory low when loading large
 * photos. The main path, copyResizeAndRotate, copies a stream to the destination file, decodes
 * that file at a power-of-two sample size and scales it to the requested size. It then rotates the
 * result by its EXIF orientation and overwrites the same file as JPEG. The copy must come first
 * because both the decode and the EXIF lookup read from the file.
 */
package builders.are.we.waf.libraries.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    public static Bitmap createThumbnail(File file, int thumbNailSize) {
        Log.d(TAG, "createThumbnail");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int scale = 1;
        // Doubles the sample size while both sides still exceed thumbNailSize times it: for
        // 4000x3000 and size 500 the scale goes 2, 4, 8 and stops because 4000/500 is not above 8,
        // decoding about 500x375.
        while ((float) options.outWidth / thumbNailSize > scale && (float) options.outHeight / thumbNailSize > scale) {
            scale *= 2;
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        // NO_WRAP keeps the Base64 text on a single line, without the line breaks the default
        // flags insert.
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap resize(Bitmap source, int reqWidth, int reqHeight) {
        // Keeps the source's aspect ratio. For a box wider than tall, the height is kept and the
        // width is derived; otherwise the width is kept and the height is derived. Example: a
        // 4000x3000 source (ratio 1.333) and 800x600 give width (int)(600 * 1.333) = 800 and
        // height 600. A zero or negative size returns the source untouched.
        if (reqHeight > 0 && reqWidth > 0) {
            float ratio = (float) source.getWidth() / source.getHeight();

            if (reqWidth / (float) reqHeight > 1) {
                reqWidth = (int) (reqHeight * ratio);
            } else {
                reqHeight = (int) (reqWidth / ratio);
            }

            source = Bitmap.createScaledBitmap(source, reqWidth, reqHeight, true);
        }

        return source;
    }

    private static void copyStreamToFile(FileInputStream in, File dst) throws IOException {
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        // Reads until read() returns -1; both streams are closed here, including the caller's
        // input stream, also when a read or write fails.
        try {
            for (int bytesRead; (bytesRead = in.read(buf)) > 0; ) {
                out.write(buf, 0, bytesRead);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static Bitmap resizeFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (source != null) {
            source.recycle();
        }

        // calculateInSampleSize relies on outWidth and outHeight, which the bounds-only decode
        // above filled in.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        source = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Bitmap resized = resize(source, reqWidth, reqHeight);
        // Throws if the file cannot be decoded, since source is then null. A source returned
        // unscaled is the result and stays.
        if (resized != source) {
            source.recycle();
        }

        return resized;
    }

    private static Bitmap fixRotation(Bitmap source, File file) throws IOException {
        switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {

            // Only the three plain rotations are handled; any other EXIF orientation, including
            // the mirrored ones, leaves the bitmap as decoded.
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(source, 180);
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(source, 90);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(source, 270);
        }

        return source;
    }

    private static void writeToFile(Bitmap bitmap, File file, int quality) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Always JPEG, whatever format the file held before, and the file is overwritten in place.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        byte[] data = bos.toByteArray();
        OutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    public static void copyResizeAndRotate(FileInputStream src, File dst, int reqWidth, int reqHeight) throws IOException {
        copyResizeAndRotate(src, dst, reqWidth, reqHeight, 100);
    }

    public static void copyResizeAndRotate(FileInputStream in, File dst, int reqWidth, int reqHeight, int quality) throws IOException {
        Bitmap source = null;
        Bitmap resized = null;
        try {
            copyStreamToFile(in, dst);
            resized = resizeFromFile(dst, reqWidth, reqHeight);
            // The scaled bitmap is kept in source so that the finally block recycles both the
            // scaled and the rotated bitmap; when no rotation applies, both names hold the same
            // object.
            source = resized;
            resized = fixRotation(source, dst);
            writeToFile(resized, dst, quality);
        } finally {
            if (resized != null) {
                resized.recycle();
            }
            if (source != null) {
                source.recycle();
            }
        }
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the sample size while the half-size image divided by it still meets the request,
        // so the decoded image is never smaller than asked. For 4000x3000 and 800x600 the halves
        // are 2000x1500; the loop passes at 1 and 2 and stops at 4 (1500/4 = 375), giving a
        // 1000x750 decode.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
