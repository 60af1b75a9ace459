/*
 * Queries the Android MediaStore for images, videos and audio, turning rows into ID arrays, path
 * arrays or MediaThumbnail records, and builds thumbnails as Bitmaps or JPEG bytes. All state is
 * static, and init must run first to store the Activity and its ContentResolver. The listing and
 * thumbnail queries check for the resolver, while browseGallery and the permission check use the
 * stored Activity. browseGallery starts a pick intent tagged with a request code, and the host
 * must forward results to onActivityResult. That method resolves the picked content URI through
 * getMediaUri into a file URI string and passes it, with a success flag, to the native
 * haxeOnGalleryEvent.
 */
package com.brirario.tabbycat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Provides useful methods and constants to use the `MediaStore`
 *
 * **NOTE:**
 *  - Permission `android.Manifest.READ_EXTERNAL_STORAGE` required
 */
public class MediaStoreHelper {

    /**
     * Image request code
     */
    private static final int RC_BROWSE_IMAGES = 500;

    /**
     * Video request code
     */
    private static final int RC_BROWSE_VIDEOS = 501;

    /**
     * Use this constant to reference image media/thumbnails
     */
    public static final int MEDIA_IMAGE = 0;

    /**
     * Use this constant to reference video media/thumbnails
     */
    public static final int MEDIA_VIDEO = 1;

    /**
     * Use this constant to reference audio media
     * **(NOTE: Thumbnails not supported)**
     */
    public static final int MEDIA_AUDIO = 2;

    /**
     * Use this constant to load full sized thumbnails
     */
    public static final int THUMBNAIL_SIZE_FULLSCREEN  = 100;
    
    /**
     * Use this constant to load "mini" sized thumbnails
     */
    public static final int THUMBNAIL_SIZE_MINI  = 101;

    /**
     * Use this constant to load "micro" sized thumbnails
     */
    public static final int THUMBNAIL_SIZE_MICRO = 102;

    /**
     * static tag
     */
    private static final String TAG = "MediaStoreHelper";

    /**
     * The `ContentResolver` used to load media
     */
    private static ContentResolver contentResolver = null;

    /**
     * Default value to use when `thumbSize` is not set
     */
    private static int defaultThumbnailSize = 256;

    /**
     * The game activity
     */
    private static Activity activity;


    /**
     * Throws an exception when `contentResolver == null`
     */
    private static final void checkContentResolver () {
        // The resolver is only set by init, so this turns a call made before init into a clear
        // IllegalStateException.
        if (contentResolver == null)
            throw new IllegalStateException("MediaStoreHelper is not initialized.");
    }

    /**
     * Checks that permissions are granted
     */
    private static final boolean checkPermissions () {
        // Uses the activity stored by init; only listMediaFileThumbnails consults it, returning an
        // empty array when it is false.
        return AndroidUtils.checkPermissionBlocking(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Defines how many pixels are by default in thumbnail size
     */
    public static final void setDefaultThumbnailSize (int sizeInPixels) {
        // No bounds check; the one-argument loadImageThumbnail uses this value as both width and
        // height, 256 until changed.
        defaultThumbnailSize = sizeInPixels;
    }

    /**
     * Initializes the helper with the given activity
     */
    public static void init (Activity app) {
        // Both fields are static, so a later init with another Activity replaces the one every
        // helper method uses.
        contentResolver = app.getContentResolver();
        activity = app;
    }

    /**
     * Ignores request codes other than the two browseGallery issues, so the host can forward every
     * result here. path stays null when the user cancels, no data URI comes back, or the lookup
     * finds no row; the native callback still fires, and success reflects only the result code.
     */
    public static void onActivityResult (int requestCode, int resultCode, Intent data) {
        if(requestCode == RC_BROWSE_IMAGES || requestCode == RC_BROWSE_VIDEOS ) {
            String path = null;
            boolean success = (resultCode == Activity.RESULT_OK);

            if (success) {
                Uri selectedFile = data.getData();

                if (selectedFile != null) {
                    Log.i(TAG, "Success: " + success + ", data: " + selectedFile);
                    // The request code picks which DATA column getMediaUri reads: images for 500,
                    // videos for 501.
                    Uri fileUri = getMediaUri(selectedFile, (requestCode == RC_BROWSE_IMAGES) ? MEDIA_IMAGE : MEDIA_VIDEO);

                    Log.i(TAG, "FileUri: " + fileUri);

                    if (fileUri != null)
                        path = fileUri.toString();
                }
            }

            haxeOnGalleryEvent(success, path);
        }
    }

    /**
     * Returns the _ID of every row in the external table for the media kind, in the provider's
     * default order, since no selection or sort is passed. The result is null with no cursor,
     * empty with no rows, and any other media value throws.
     */
    @Nullable
    public static final long[] listMediaIDs (int media) {
        checkContentResolver();
        Cursor cursor;

        switch (media) {
            case MEDIA_IMAGE:
                String[] imagesColumns = { MediaStore.Images.Media._ID };
                cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imagesColumns);
                break;

            case MEDIA_VIDEO:
                String[] videosColumns = { MediaStore.Video.Media._ID };
                cursor = MediaStore.Video.query(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videosColumns);
                break;

            case MEDIA_AUDIO:
                String[] audioColumns = { MediaStore.Audio.Media._ID };
                cursor = MediaStore.Video.query(contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        audioColumns);
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type is not supported. Int value: %d.", media));
        }

        if (cursor == null)
            return null;

        // The array is sized from getCount before iterating, and column 0 is the only projected
        // column.
        long[] mediaIDs = new long[cursor.getCount()];
        int idx = 0;

        while (cursor.moveToNext()) {
            mediaIDs[idx] = cursor.getLong(0);
            idx++;
        }

        cursor.close();
        return mediaIDs;
    }

    /**
     * Follows the same flow as listMediaIDs but projects the DATA column, so each entry is the
     * stored path string for that row.
     */
    public static final String[] listMediaFiles (int media) {
        Log.i(TAG, "Listing media files.");

        checkContentResolver();
        Cursor cursor;

        switch (media) {
            case MEDIA_IMAGE:
                String[] imagesColumns = { MediaStore.Images.Media.DATA };
                cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imagesColumns);
                break;

            case MEDIA_VIDEO:
                String[] videosColumns = { MediaStore.Video.Media.DATA };
                cursor = MediaStore.Video.query(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videosColumns);
                break;

            case MEDIA_AUDIO:
                String[] audioColumns = { MediaStore.Audio.Media.DATA };
                cursor = MediaStore.Video.query(contentResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        audioColumns);
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type is not supported. Int value: %d.", media));
        }

        if (cursor == null)
            return null;

        String[] mediaFiles = new String[cursor.getCount()];
        int idx = 0;

        while (cursor.moveToNext()) {
            mediaFiles[idx] = cursor.getString(0);
            idx++;
        }

        cursor.close();
        return mediaFiles;
    }

    /**
     * Pairs each thumbnail's DATA path with the ID of the item it was made for. It returns an
     * empty array without the storage permission. For MEDIA_AUDIO no query runs, so the cursor
     * stays null and the result is null.
     */
    public static final MediaThumbnail[] listMediaFileThumbnails (int media, int maxFiles) {

        Log.i(TAG, "Listing media thumbs.");

        if (!checkPermissions())
            return new MediaThumbnail[0];

        checkContentResolver();
        Cursor cursor = null;

        switch (media) {
            case MEDIA_IMAGE:
                String[] imagesColumns = new String[] {
                        MediaStore.Images.Thumbnails.DATA,
                        MediaStore.Images.Thumbnails.IMAGE_ID
                };

                String imageOrderBy = MediaStore.Images.Thumbnails.IMAGE_ID + " ASC";


                // Replacing ASC makes the sort IMAGE_ID descending, so under a limit the highest
                // IDs come first; the video query passes no sort.
                cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        imagesColumns,
                        null, // all rows
                        null, // with no arguments
                        imageOrderBy.replace("ASC", "DESC"));
                break;

            case MEDIA_VIDEO:
                String[] videosColumns = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
                cursor = MediaStore.Video.query(contentResolver, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        videosColumns);
                break;

            case MEDIA_AUDIO:
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type is not supported. Int value: %d.", media));
        }

        if (cursor == null)
            return null;

        // Example: with 40 rows, maxFiles 10 gives an array of 10 and a loop bound of 10. maxFiles
        // 0 gives 40 slots and a bound of Integer.MAX_VALUE, so the cursor running out ends the
        // loop.
        int maxCount = (maxFiles <= 0) ? cursor.getCount() : Math.min(maxFiles, cursor.getCount());
        MediaThumbnail[] mediaFiles = new MediaThumbnail[ maxCount ];

        int idx = 0;
        int thumbCount = (maxFiles <= 0) ? Integer.MAX_VALUE : maxCount;

        while (cursor.moveToNext() && idx < thumbCount) {
            String thumbnail = cursor.getString(0);
            long originalId = cursor.getLong(1);

            mediaFiles[idx] = new MediaThumbnail(thumbnail, originalId);
            idx++;
        }

        cursor.close();
        return mediaFiles;
    }

    /**
     * Asks MediaStore for the thumbnail of the item with this ID. thumbSize goes through unchanged
     * as MediaStore's thumbnail kind, unlike loadVideoThumbnail, which maps the THUMBNAIL_SIZE_
     * constants first. Audio yields null.
     */
    public static final Bitmap loadThumbnail (int media, long mediaID, int thumbSize) {
        checkContentResolver();
        Bitmap thumbnail = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        switch (media) {
            case MEDIA_IMAGE:
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaID, thumbSize, options);
                break;

            case MEDIA_VIDEO:
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mediaID, thumbSize, options);
                break;

            case MEDIA_AUDIO:
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type is not supported. Int value: %d.", media));
        }

        return thumbnail;
    }

    /**
     * Decodes the whole file at full resolution, then ThumbnailUtils center-crops and scales it to
     * exactly width by height. A file that fails to decode gives a null source, for which
     * extractThumbnail returns null.
     */
    public static final Bitmap loadImageThumbnail (String path, int width, int height) {
        Bitmap originalImage = BitmapFactory.decodeFile(path);
        return ThumbnailUtils.extractThumbnail(originalImage, width, height);
    }

    /**
     * Square thumbnail, e.g. 128 gives 128 by 128.
     */
    public static final Bitmap loadImageThumbnail (String path, int sizeInPixels) {
        return loadImageThumbnail(path, sizeInPixels, sizeInPixels);
    }

    public static final Bitmap loadImageThumbnail (String path) {
        return loadImageThumbnail(path, defaultThumbnailSize);
    }

    /**
     * Result is JPEG bytes at quality 100, see bitmapToByteArray, or null when the file can't be
     * decoded.
     */
    public static final byte[] loadImageThumbnailBytes (String path, int width, int height) {
        // The logged time covers both decoding and JPEG compression.
        long time = System.currentTimeMillis();
        Bitmap thumbnail = loadImageThumbnail(path, width, height);
        if (thumbnail == null)
            return null;
        byte[] bytes = bitmapToByteArray(thumbnail);
        Log.i(TAG, "Total time: " + (System.currentTimeMillis() - time));
        Log.i(TAG, "loadImageThumbnailBytes");
        Log.i(TAG, "width: " + width + ", height" + height);
        Log.i(TAG, "len:" + bytes.length);
        return bytes;
    }

    /**
     * Encodes into memory as JPEG at quality 100, so any alpha channel is lost and the size grows
     * with the pixel count; the bitmap itself is left as is.
     */
    public static final byte[] bitmapToByteArray(Bitmap bmp){
        long time = System.currentTimeMillis();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        Log.i(TAG, "Compress time: "+(System.currentTimeMillis()-time));
        return byteArray;
    }

    /**
     * Maps the THUMBNAIL_SIZE_ constants 100, 101 and 102 to MediaStore's full-screen, mini and
     * micro kinds, and any other value throws. ThumbnailUtils then builds the bitmap from the
     * video file at path.
     */
    public static final Bitmap loadVideoThumbnail (String path, int thumbSize) {
        int kind = 0;
        
        switch (thumbSize) {
            case MediaStoreHelper.THUMBNAIL_SIZE_FULLSCREEN:
                kind = MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
                break;

            case MediaStoreHelper.THUMBNAIL_SIZE_MINI:
                kind = MediaStore.Images.Thumbnails.MINI_KIND;
                break;

            case MediaStoreHelper.THUMBNAIL_SIZE_MICRO:
                kind = MediaStore.Images.Thumbnails.MICRO_KIND;
                break;

            default:
                throw new IllegalArgumentException(String.format("Unknown thumbnail size. Int value: %d.", thumbSize));
        }
        
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }

    /**
     * Turns a content URI into a file URI by reading the DATA column of the first row it resolves
     * to. It returns null for a null URI, no cursor, or no rows. It skips checkContentResolver, so
     * before init the query fails with a NullPointerException.
     */
    public static Uri getMediaUri (Uri contentUri, int mediaType) {
        Uri fileUri = null;

        if (contentUri == null)
            return fileUri; //return null if uri == null

        String[] filePathColumn;

        switch(mediaType) {
            case MEDIA_IMAGE:
                filePathColumn = new String[]{ MediaStore.Images.Media.DATA };
                break;

            case MEDIA_VIDEO:
                filePathColumn = new String[]{ MediaStore.Video.Media.DATA };
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type not supported. Int value: %d.", mediaType));
        }

        Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            String filePath = cursor.getString(0);
            fileUri = Uri.fromFile(new File(filePath));
        }

        // Closing after both branches releases the cursor even when it had no rows.
        if (cursor != null)
            cursor.close();
        return fileUri;
    }

    /**
     * A null string returns null before Uri.parse; otherwise this defers to the Uri overload.
     */
    public static String getMediaUriString (String contentUri, int mediaType) {

        if (contentUri == null)
            return null;

        return getMediaUriString(Uri.parse(contentUri), mediaType);
    }

    /**
     * Gives the file URI's string form, or null whenever getMediaUri finds none.
     */
    public static String getMediaUriString (Uri contentUri, int mediaType) {

        if (contentUri == null)
            return null;

        String fileUri = null;
        Uri mediaUri = getMediaUri(contentUri, mediaType);

        if (mediaUri != null)
            fileUri = mediaUri.toString();

        return fileUri;
    }

    /**
     * Looks up one item by _ID in the external images or videos table and returns its DATA path.
     * Uri.parse is used here, so a plain path such as /sdcard/a.jpg yields a URI with no scheme
     * rather than a file: one.
     */
    public static Uri getMediaUri (long contentId, int mediaType) {
        Uri fileUri = null;

        String[] filePathColumn;
        Uri dataUri;
        String selectArg;

        switch(mediaType) {
            case MEDIA_IMAGE:
                filePathColumn = new String[] { MediaStore.Images.Media.DATA };
                selectArg = MediaStore.Images.Media._ID;
                dataUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;

            case MEDIA_VIDEO:
                filePathColumn = new String[] { MediaStore.Video.Media.DATA };
                selectArg = MediaStore.Video.Media._ID;
                dataUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type not supported. Int value: %d.", mediaType));
        }

        // The ID is bound as a selection argument, so the clause is "_id = ?" with, e.g., 42
        // passed as the text "42".
        String selectStmt = String.format("%s = ?", selectArg);

        Log.i(TAG, selectStmt + ", " + contentId);

        String arg = Long.toString(contentId);
        String[] selectArgs = { arg };

        Cursor cursor = contentResolver.query(dataUri,
                filePathColumn,
                selectStmt,
                selectArgs, null);

        Log.i(TAG, "Cursor is " + (cursor == null ? "null" : "not null"));
        Log.i(TAG, "Cursor count " + (cursor == null ? "null" : "" + cursor.getCount()));

        // A null cursor, or one with no rows, leaves the result null.
        if (cursor == null)
            fileUri = null;

        else if (cursor.moveToFirst()) {
            Log.i(TAG, "Can move to first");
            String filePath = cursor.getString(0);
            Log.i(TAG, "Uri str: " + filePath);
            fileUri = Uri.parse(filePath);
        }

        if (cursor != null)
            cursor.close();
        return fileUri;
    }

    /**
     * Null when no row matched the ID, otherwise the parsed path as a string.
     */
    public static String getMediaUriString (long contentId, int mediaType) {
        Log.i(TAG, "contentId is " + contentId + "and mediaType is " + mediaType);
        Uri uri = getMediaUri(contentId, mediaType);

        if (uri == null)
            return null;

        return uri.toString();
    }

    /**
     * Builds an ACTION_PICK intent filtered only by MIME type, using the activity set by init.
     * Request code 500 marks images and 501 marks videos, which is how onActivityResult knows
     * which table to query.
     */
    public static void browseGallery (int mediaType) {
        int reqCode;
        String type;
        Uri uri;

        switch (mediaType) {
            case MEDIA_IMAGE:
                reqCode = RC_BROWSE_IMAGES;
                type = "image/*";
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;

            case MEDIA_VIDEO:
                reqCode = RC_BROWSE_VIDEOS;
                type = "video/*";
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;

            default:
                throw new UnsupportedOperationException(String.format("Media type not supported. Int value: %d.", mediaType));
        }

        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(type);

        // Starting the activity is posted to the UI thread, so this may be called from another
        // thread; the intent and request code are captured by the Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, reqCode);
            }
        });
    }

    /**
     * Dispatches event to the game
     * @param path URI of the selected media file
     */
    private static native void haxeOnGalleryEvent (boolean success, String path);

}
