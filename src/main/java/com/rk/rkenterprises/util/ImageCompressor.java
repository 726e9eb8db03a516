/*
 * Loads an image from a content URI, shrinks it on decode by a power-of-two sample size so its
 * longer side is roughly at most maxDimension, turns it upright from its EXIF orientation, and
 * re-encodes it as JPEG. The URI is opened three separate times in a fixed order: bounds only,
 * then the sampled decode, then EXIF. The result carries the final bitmap, a base64 data URI of
 * the JPEG bytes and its size in whole kilobytes. Unreadable bounds, a failed decode or any
 * exception outside the EXIF step give null instead of throwing.
 */
package com.rk.rkenterprises.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class ImageCompressor {

    /**
     * Immutable holder for one compression's output; formattedSize is derived from sizeInKb once,
     * in the constructor.
     */
    public static class CompressedImageResult {
        public final Bitmap bitmap;
        public final String base64String; // JPEG as a data URI
        public final int sizeInKb;

        // Size as text, e.g. "120 KB"
        public final String formattedSize;

        public CompressedImageResult(Bitmap bitmap, String base64String, int sizeInKb) {
            this.bitmap = bitmap;
            this.base64String = base64String;
            this.sizeInKb = sizeInKb;
            this.formattedSize = String.format(Locale.US, "%d KB", sizeInKb);
        }
    }

    /**
     * quality is passed straight to the JPEG encoder. The caller gets null rather than an
     * exception on any failure except a failed EXIF read, which only skips rotation.
     */
    public static CompressedImageResult compressUri(Context context, Uri imageUri, int maxDimension, int quality) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only mode fills outWidth and outHeight without allocating pixels, so the
            // sample size is chosen before any memory is spent on the full image.
            options.inJustDecodeBounds = true;

            InputStream initialStream = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(initialStream, null, options);
            if (initialStream != null) initialStream.close();

            int width = options.outWidth;
            int height = options.outHeight;
            // Non-positive bounds mean the stream could not be read as an image, so there is
            // nothing to decode.
            if (width <= 0 || height <= 0) return null;

            int scale = 1;
            int maxOriginalDimension = Math.max(width, height);

            // Doubles the sample size until the integer-divided longer side fits, e.g. 4000 px
            // with maxDimension 1024: 4000, 2000, then 1000, giving scale 4.
            while (maxOriginalDimension / scale > maxDimension) {
                scale *= 2;
            }

            // The same options object is reused, so bounds mode must be switched off or the second
            // decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            InputStream resizeStream = context.getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(resizeStream, null, options);
            if (resizeStream != null) resizeStream.close();
            if (bitmap == null) return null;

            // A third stream is opened for EXIF because the decode streams cannot be rewound. It is
            // closed however the EXIF read ends.
            try (InputStream exifStream = context.getContentResolver().openInputStream(imageUri)) {
                if (exifStream != null) {
                    androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(exifStream);
                    int orientation = exif.getAttributeInt(
                            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);

                    int rotationDegrees = 0;
                    if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90) {
                        rotationDegrees = 90;
                    } else if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180) {
                        rotationDegrees = 180;
                    } else if (orientation == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270) {
                        rotationDegrees = 270;
                    }

                    if (rotationDegrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationDegrees);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // The new bitmap is taken, and the old one recycled, only when
                        // createBitmap returned a different instance; recycling the same instance
                        // would break the bitmap that gets returned.
                        if (rotatedBitmap != bitmap) {
                            bitmap.recycle();
                            bitmap = rotatedBitmap;
                        }
                    }
                }
            } catch (Exception e) {
                // EXIF rotation is best-effort; keep the unrotated bitmap
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] b = baos.toByteArray();

            // Calculate Size
            int sizeInKb = b.length / 1024;

            // Get Base64
            String encoded = Base64.encodeToString(b, Base64.NO_WRAP);
            // Prefixing the MIME type makes the string usable directly as a data URI.
            String base64String = "data:image/jpeg;base64," + encoded;

            return new CompressedImageResult(bitmap, base64String, sizeInKb);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
