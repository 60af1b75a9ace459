package com.brirario.tabbycat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Date;

/**
 * Launches the system camera for photos or video and reports the saved file's URI to native code
 * through onEvent. init must run first.
 */
public class Camera {
    public static final int CAMERA_TAKE_PHOTO_REQ_CODE = 300;
    public static final int CAMERA_CAPTURE_VIDEO_REQ_CODE = 301;
    public static final String TAG = "Camera";

    private static Activity activity;

    public static void init(Activity activity) {
        Camera.activity = activity;
    }

    public static boolean checkCameraHardware() {
        return activity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Asks for CAMERA permission first. If it is denied, nothing is launched and onEvent is not
     * called.
     */
    public static void takePhoto(final File file) {
        AndroidUtils.runWithPermissionsAsync(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "Taking photo on ui thread");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The file name is the current time in milliseconds, for example
                        // "<millis>.jpg", placed where preprocessFile decides.
                        File fileImage = preprocessFile(file, String.format("%d.jpg", new Date().getTime()));
                        fileUri = Uri.fromFile(fileImage);
                        // set the image file name
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                        // Start the image capture intent to take photo
                        activity.startActivityForResult(intent, CAMERA_TAKE_PHOTO_REQ_CODE);
                    }
                });
            }
        }, Manifest.permission.CAMERA);
    }


    /**
     * Shared by photo and video and holds only the latest capture target, so one capture should
     * finish before another starts.
     */
    private static Uri fileUri = null;

    public static void takePhoto(final String path) {
        takePhoto(path == null ? null : new File(path));
    }

    /**
     * Asks for CAMERA permission first, as takePhoto does. A duration or size limit of zero or less
     * is left out of the intent; videoQuality is always sent as given.
     */
    public static void captureVideo(final File file, final int videoQuality, final int videoDurationLimit, final int videoSizeLimit) {
        AndroidUtils.runWithPermissionsAsync(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(TAG, "Capturing video on ui thread");
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        // create a media file to save the video
                        File fileVideo = preprocessFile(file, String.format("%d.mp4", new Date().getTime()));
                        fileUri = Uri.fromFile(fileVideo);
                        // set the video file name
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        // set the video quality
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
                        // set the video maximum limits
                        if (videoDurationLimit > 0)
                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoDurationLimit);
                        if (videoSizeLimit > 0)
                            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) videoSizeLimit);
                        // start the video capture Intent
                        activity.startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQ_CODE);
                    }
                });
            }
        }, Manifest.permission.CAMERA);
    }

    public static void captureVideo(String path, final int videoQuality, final int videoDurationLimit, final int videoSizeLimit) {
        captureVideo(path == null ? null : new File(path), videoQuality, videoDurationLimit, videoSizeLimit);
    }


    public static final int MEDIA_TYPE_PHOTO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;


    /**
     * With a null file, the target directory is <external storage>/<package name>. An existing
     * directory gets filename appended. Any other path, including one not yet created, is used as
     * the file itself, and only its parent directory is created.
     */
    static File preprocessFile(File file, final String filename) {
        File mediaStorageDir = file;
        if (mediaStorageDir == null) {
            mediaStorageDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
            String appName = activity.getApplicationContext().getPackageName();
            mediaStorageDir = new File(mediaStorageDir + File.separator + appName);
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
        }
        File dir;
        if (mediaStorageDir.isDirectory()) {
            dir = mediaStorageDir;
            mediaStorageDir = new File(mediaStorageDir.getAbsolutePath() + File.separator + filename);
            Log.i(TAG, "File: " + mediaStorageDir.getAbsolutePath());
        } else {
            // The given path is a file; use its parent directory
            dir = mediaStorageDir.getParentFile();
        }
        // Create the storage directory if it does not exist
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return mediaStorageDir.getAbsoluteFile();
    }

    /**
     * onActivityResult - is called when the camera activity is finished.
     * This is where we'll get a callback to find out what happened with the camera.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_TAKE_PHOTO_REQ_CODE || requestCode == CAMERA_CAPTURE_VIDEO_REQ_CODE) {
            boolean done = resultCode == Activity.RESULT_OK;
            // fileUri is null when the process was restarted while the camera was open.
            String path = Camera.fileUri == null ? null : Camera.fileUri.toString();
            if (requestCode == CAMERA_TAKE_PHOTO_REQ_CODE) {
                onEvent(path, done, MEDIA_TYPE_PHOTO);
            } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQ_CODE) {
                onEvent(path, done, MEDIA_TYPE_VIDEO);
            }
        }

    }

    /**
     * mediaType is MEDIA_TYPE_PHOTO or MEDIA_TYPE_VIDEO.
     */
    public static native void onEvent(String path, boolean done, int mediaType);
}
