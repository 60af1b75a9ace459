/*
 * Reads an image file, shrinks it by a power of two toward a required size, turns it upright from
 * its EXIF orientation and re-encodes it to bytes. The file is opened twice: first for its
 * dimensions only, then for the sampled pixels. I/O and permission failures are logged, reported
 * to Crashlytics and turned into a null result, and an undecodable file also gives null.
 */
package com.brirario.tabbycat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class CompressUtils
{
    public static final String TAG = "CompressUtils";

    /**
     * Returns the re-encoded bytes, or null on an I/O or permission failure or a file that is no
     * image. compressFormat names a Bitmap.CompressFormat and defaults to JPEG when null.
     */
    public static byte[] compressPhoto(String path, int quality, int requiredSize, String compressFormat)
    {

        // Upper-casing with a fixed locale keeps a name such as "webp" matching the enum whatever
        // the device locale is. An unknown name makes valueOf throw IllegalArgumentException,
        // which is not caught here.
        Bitmap.CompressFormat format = compressFormat == null ? null : Bitmap.CompressFormat.valueOf(compressFormat.toUpperCase(Locale.ENGLISH));

        Log.i(TAG, "Compressing photo " + path);

        int orientation = 0;

        if (format == null)
        {
            format = Bitmap.CompressFormat.JPEG;
        }

        int direction = 0;

        try
        {
            // An unreadable EXIF costs only the rotation: direction stays 0 and compression goes
            // on.
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // NORMAL and the mirrored orientations leave direction at 0, so no rotation is applied
            // for them.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    direction = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    direction = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    direction = 270;
                    break;
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, String.format("Exception occurred while getting the exif: %s", path), e);
            Crashlytics.logException(e);
        }

        boolean isRotation = direction > 0;

        byte[] bytes = null;

        try
        {
            File f = new File(path);

            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With this flag the decoder fills only outWidth and outHeight and allocates no
            // pixels.
            o.inJustDecodeBounds = true;
            FileInputStream streamReadBounds = new FileInputStream(f);
            BitmapFactory.decodeStream(streamReadBounds, null, o);
            streamReadBounds.close();

            Log.i(TAG, "Compressing photo " + path);

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true)
            {
                // The scale doubles while both halved sides stay at or above requiredSize.
                // Example: 4000x3000 with requiredSize 500 gives 2000x1500 at scale 1, so scale
                // becomes 2. Then 1000x750 makes it 4. Then 3000/4/2 is 375, which is below 500,
                // so the loop stops at 4 and decodes about 1000x750.
                if ((width_tmp / scale / 2 < requiredSize) || (height_tmp / scale / 2 < requiredSize))
                {
                    break;
                }

                Log.i(TAG, "Scale :" + scale);
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream streamReal = new FileInputStream(f);
            Bitmap selectedBitmap = BitmapFactory.decodeStream(streamReal, null, o2);
            streamReal.close();
            // Null here means the file could not be decoded as an image.
            if (selectedBitmap == null)
                return null;

            if (isRotation)
            {
                Matrix m = new Matrix();
                m.setRotate(direction);
                // A 90 or 270 degree turn swaps width and height in the new bitmap.
                selectedBitmap = Bitmap.createBitmap(selectedBitmap, 0, 0, selectedBitmap.getWidth(),selectedBitmap.getHeight(), m, false);
            }

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            // quality runs from 0 to 100 and has no effect on PNG, which is lossless.
            selectedBitmap.compress(format, quality, outStream);

            outStream.close();

            bytes = outStream.toByteArray();
            return bytes;

        }
        catch (IOException e)
        {
            Log.e(TAG, String.format("Exception occurred while compressing file: %s", path), e);
            Crashlytics.logException(e);
            return null;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "Operation not permitted", e);
            Crashlytics.logException(e);
            return null;
        }
        finally
        {
            // Runs on every exit and logs 0 when null was returned.
            Log.i(TAG, "Compress complete. Bytes len " + (bytes == null ? 0 : bytes.length));
        }
    }

    /**
     * Uses JPEG as the output format.
     */
    public static byte[] compressPhoto(String path, int quality, int requiredSize)
    {
        return compressPhoto(path, quality, requiredSize, null);
    }
}
