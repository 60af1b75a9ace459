package com.brirario.tabbycat;

import static android.content.pm.PackageManager.*;
import static android.media.MediaMetadataRetriever.*;
import static android.provider.MediaStore.*;
import static com.brirario.tabbycat.Camera.*;
import static com.brirario.tabbycat.CompressUtils.compressPhoto;
import static com.brirario.tabbycat.MediaStoreHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.*;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MediaTest extends GameCase
{
    /** The device's media provider: a table per content path (images_media, ...). */
    public static class Media extends ContentProvider
    {
        /**
         * create(null) gives an in-memory database that exists only as long as this provider.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate()
        {
            // Every table has the same columns, so one add works for all of them.
            for (String t : new String[] {"images_media", "video_media", "audio_media", "images_thumbnails", "video_thumbnails"})
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, video_id INTEGER, bucket_display_name TEXT, _display_name TEXT)");
            return true;
        }

        void add(String table, long id, String data, long of)
        {
            // of fills both image_id and video_id, the original a thumbnail belongs to; the
            // display and bucket names get the id itself.
            db.execSQL("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?)", new Object[] {id, data, of, of, id, id});
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
        {
            List<String> path = uri.getPathSegments();
            if (path.size() > 3)
            {
                where = "_id = ?";
                args = new String[] {path.get(3)};
            }
            // An id segment replaces any where clause the caller passed; the sort order passes
            // through.
            return db.query(path.get(1) + "_" + path.get(2), columns, where, args, null, null, order);
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // Opens the file named in the row's _data column, read-only.
            Cursor row = query(uri, new String[] {"_data"}, null, null, null);
            row.moveToFirst();
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** A w×h picture, red in its top-left quarter and blue elsewhere. */
    String picture(int w, int h, String name) throws Exception
    {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        // w*h/4 red pixels fill a w/2 by h/2 block at the origin with stride w/2; for 40×20 that
        // is a 20×10 block of 200 pixels.
        int[] red = new int[w * h / 4];
        Arrays.fill(red, Color.RED);
        b.setPixels(red, 0, w / 2, 0, 0, w / 2, h / 2);
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f))
        {
            // PNG when the name ends in "png", otherwise JPEG at quality 100.
            b.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f.getPath();
    }

    /** The next activity started for a result, past permission requests. */
    IntentForResult started()
    {
        // Returns null when only permission requests were started.
        IntentForResult start;
        do
            start = shadowOf(activity).getNextStartedActivityForResult();
        while (start != null && start.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return start;
    }

    /** Answers the permission request pending now (once its callback is registered). */
    String answer(int result)
    {
        PermissionsRequest asked;
        // Waits until the request exists and its callback is registered with AndroidUtils, so the
        // result is not delivered before anything listens for it; only the first permission is
        // answered.
        while ((asked = shadowOf(activity).getLastRequestedPermission()) == null || !AndroidUtils.isRequestRegistered(asked.requestCode))
            settle(10);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return asked.requestedPermissions[0];
    }

    static String output(IntentForResult start)
    {
        return start.intent.getParcelableExtra(EXTRA_OUTPUT).toString();
    }

    @Test
    public void photoAsksForTheCameraAndReportsTheCapture()
    {
        File dir = app.getCacheDir();
        takePhoto(dir.getPath());
        assertEquals(Manifest.permission.CAMERA, answer(PERMISSION_GRANTED));
        IntentForResult start = started();
        assertEquals(ACTION_IMAGE_CAPTURE, start.intent.getAction());
        // The output is <dir>/<digits>.jpg; the last argument of Camera.onEvent is 0 for a photo
        // and 1 for a video.
        assertTrue(output(start).matches("file://" + dir + "/\\d+\\.jpg"));
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, null);
        assertEquals("Camera.onEvent(" + output(start) + ", true, 0)", await("Camera.onEvent"));

        takePhoto(dir.getPath());
        // Once denied, no capture activity is started.
        answer(PERMISSION_DENIED);
        assertNull(started());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File file = new File(dir, "shots/one.jpg");
        // With the permission already granted nothing is asked. A path ending in a file name is
        // used as given, and null falls back to com.brirario.bendostum under external storage.
        takePhoto(file.getPath());
        assertEquals(Uri.fromFile(file).toString(), output(started()));
        takePhoto((String) null);
        assertTrue(output(started()).matches("file://" + Environment.getExternalStorageDirectory() + "/com.brirario.bendostum/\\d+\\.jpg"));

        // false until the package manager reports FEATURE_CAMERA.
        assertFalse(checkCameraHardware());
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA, true);
        assertTrue(checkCameraHardware());
    }

    @Test
    public void videoCaptureCarriesItsLimits() throws Exception
    {
        File dir = app.getCacheDir();
        // Quality 1, 30 seconds and size 0; a limit of 0 is left out of the intent.
        captureVideo(dir.getPath(), 1, 30, 0);
        assertNull(started()); // the camera permission is asked for first
        assertEquals(Manifest.permission.CAMERA, answer(PERMISSION_GRANTED));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        IntentForResult start = started();
        assertEquals(ACTION_VIDEO_CAPTURE, start.intent.getAction());
        assertTrue(output(start).matches("file://" + dir + "/\\d+\\.mp4"));
        assertEquals(1, start.intent.getIntExtra(EXTRA_VIDEO_QUALITY, -1));
        assertEquals(30, start.intent.getIntExtra(EXTRA_DURATION_LIMIT, 0));
        assertFalse(start.intent.hasExtra(EXTRA_SIZE_LIMIT));
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Camera.onEvent(" + output(start) + ", false, 1)", await("Camera.onEvent"));

        // Now the duration limit is 0 and is left out, while the size limit goes in as a long.
        captureVideo(dir.getPath(), 0, 0, 2048);
        start = started();
        assertFalse(start.intent.hasExtra(EXTRA_DURATION_LIMIT));
        assertEquals(2048L, start.intent.getLongExtra(EXTRA_SIZE_LIMIT, 0));
        java.lang.reflect.Field target = Camera.class.getDeclaredField("fileUri");
        target.setAccessible(true);
        // With fileUri cleared, the result still reports success but gives null as the path.
        target.set(null, null); // as in a process started again while the camera was open
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, null);
        assertEquals("Camera.onEvent(null, true, 1)", await("Camera.onEvent"));
    }

    @Test
    public void mediaStoreListsThumbnailsAndGallery() throws Exception
    {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        String pic = picture(40, 20, "a.png");
        media.add("images_media", 1, pic, 0);
        media.add("images_media", 2, "/sdcard/b.jpg", 0);
        media.add("video_media", 7, pic, 0);
        media.add("audio_media", 9, "/sdcard/s.mp3", 0);
        // Thumbnails 11 to 13 belong to images 1 to 3, and image 3 has no row of its own.
        for (int i = 1; i <= 3; i++)
            media.add("images_thumbnails", 10 + i, "/sdcard/t" + i + ".jpg", i);
        media.add("video_thumbnails", 20, "/sdcard/v.jpg", 7);

        // Kind 0 lists image ids and kind 2 lists audio paths.
        assertArrayEquals(new long[] {1, 2}, listMediaIDs(0));
        assertArrayEquals(new String[] {"/sdcard/s.mp3"}, listMediaFiles(2));
        assertEquals("file:///sdcard/b.jpg", getMediaUriString("content://media/external/images/media/2", 0));
        assertEquals(pic, getMediaUriString(7, 1));
        assertNull(getMediaUri(5, 0));
        // Image 1 is the 40×20 picture, and its thumbnail keeps the full width of 40.
        assertEquals(40, loadThumbnail(0, 1, Images.Thumbnails.MINI_KIND).getWidth());

        // Run on its own thread because the call waits for the READ_EXTERNAL_STORAGE answer; when
        // that is denied it returns an empty array.
        FutureTask<MediaThumbnail[]> denied = new FutureTask<>(() -> listMediaFileThumbnails(0, 5));
        new Thread(denied).start();
        answer(PERMISSION_DENIED);
        assertEquals(0, denied.get(5, TimeUnit.SECONDS).length);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A limit of 2 gives two entries with t3 first and image 2 second; a limit of 0 still
        // gives entries.
        MediaThumbnail[] thumbs = listMediaFileThumbnails(0, 2);
        assertEquals(2, thumbs.length);
        assertEquals("/sdcard/t3.jpg", thumbs[0].getThumbnailImage());
        assertEquals(2, thumbs[1].getOriginalImageId());
        assertEquals(7, listMediaFileThumbnails(1, 0)[0].getOriginalImageId());

        browseGallery(0);
        IntentForResult start = started();
        assertEquals(Intent.ACTION_PICK, start.intent.getAction());
        assertEquals("image/*", start.intent.getType());
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertEquals("haxeOnGalleryEvent(true, file:///sdcard/b.jpg)", await("haxeOnGalleryEvent"));
        browseGallery(1);
        start = started();
        assertEquals("video/*", start.intent.getType());
        shadowOf(activity).receiveResult(start.intent, Activity.RESULT_CANCELED, null);
        assertEquals("haxeOnGalleryEvent(false, null)", await("haxeOnGalleryEvent"));
        // Only kinds 0 and 1 can be browsed.
        assertThrows(UnsupportedOperationException.class, () -> browseGallery(2));
    }

    @Test
    public void imageAndVideoThumbnails() throws Exception
    {
        String path = picture(80, 40, "wide.png");
        // Scaling 80×40 into 20×20 keeps the red quarter at the top left and blue at the bottom
        // right.
        Bitmap thumb = loadImageThumbnail(path, 20, 20);
        assertEquals(Color.RED, thumb.getPixel(0, 0));
        assertEquals(Color.BLUE, thumb.getPixel(19, 19));
        // Without a size, the thumbnail comes out 256 high.
        assertEquals(256, loadImageThumbnail(path).getHeight());
        byte[] jpeg = loadImageThumbnailBytes(path, 30, 10);
        assertEquals(30, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // 0xFF starts a JPEG stream; a missing file gives null instead of an exception.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertNull(loadImageThumbnailBytes(path + ".none", 30, 10));

        String video = new File(app.getCacheDir(), "clip.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "1000");
        // The frame sits at 500000 µs, half of the 1000 ms duration.
        ShadowMediaMetadataRetriever.addFrame(video, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Sizes 100 to 102 all come out 64 wide, the width of the frame.
        for (int size = 100; size <= 102; size++)
            assertEquals(64, loadVideoThumbnail(video, size).getWidth());
        assertThrows(IllegalArgumentException.class, () -> loadVideoThumbnail(video, 1));
    }

    @Test
    public void compressPhotoDownsamplesTurnsAndEncodes() throws Exception
    {
        String path = picture(64, 32, "photo.jpg");
        // 64×32 at quality 90 with 16 comes out halved, 32×16, as JPEG.
        byte[] out = compressPhoto(path, 90, 16);
        Bitmap b = BitmapFactory.decodeByteArray(out, 0, out.length);
        assertEquals((byte) 0xFF, out[0]);
        assertEquals(32, b.getWidth());
        assertEquals(16, b.getHeight());

        // EXIF orientation, width turned, and where the red top-left quarter lands then.
        for (int[] turn : new int[][] {{6, 32, 24, 16}, {3, 64, 48, 24}, {8, 32, 8, 48}})
        {
            ExifInterface exif = new ExifInterface(path);
            // Only the tag changes between rounds; the pixels in the file stay the same.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + turn[0]);
            exif.saveAttributes();
            out = compressPhoto(path, 100, 64, "png");
            // 0x89 starts a PNG stream.
            assertEquals((byte) 0x89, out[0]);
            b = BitmapFactory.decodeByteArray(out, 0, out.length);
            assertEquals(turn[1], b.getWidth());
            // A threshold instead of exact red, because the source picture is JPEG.
            assertTrue(Color.red(b.getPixel(turn[2], turn[3])) > 200);
        }
        // A missing file and a file that is not a picture both give null, while an unsupported
        // format throws.
        assertNull(compressPhoto(path + ".none", 80, 64));
        File text = new File(app.getCacheDir(), "note.txt");
        java.nio.file.Files.write(text.toPath(), "no picture".getBytes());
        assertNull(compressPhoto(text.getPath(), 80, 64));
        assertThrows(IllegalArgumentException.class, () -> compressPhoto(path, 80, 64, "gif"));
    }
}
