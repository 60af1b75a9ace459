/*
 * Checks GameActivity's static entry points for assets, textures, sounds, music, key-value storage
 * and file helpers. Engine calls are read back as recorded strings through GameCase's await,
 * awaitCall and take. Texture work is queued on the GL thread with queueEvent. Sound loading
 * happens in the background, so loaded polls until a sound's pool id changes.
 */
package com.brirario.tabbycat;

import static com.brirario.tabbycat.GameActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import standin.StandInGL;

public class AssetsTest extends GameCase
{
    static final String PNG = "digiplay_extensions/close_mdpi.png";

    @Test
    public void assetsAndTexturesReachTheEngine() throws Exception
    {
        // getResource returns an asset's exact bytes and null for a missing asset.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", PNG)), getResource(PNG));
        assertNull(getResource("none.png"));

        await("haxeOnInit");
        // Reset before each texture batch and again in finally, so that no case, here or in a
        // later test, keeps a value found under the other extension list.
        npotExtension = -1;
        activity.gameView.queueEvent(() -> loadTexture(1, PNG));
        String[] call = awaitCall("haxeCompleteTexture(1,");
        // Without the npot extension, the 60 by 30 image is reported with a 64 by 32 texture size,
        // the next powers of two. The texture name must be non-zero.
        assertTrue(call[0], call[0].matches("haxeCompleteTexture\\(1, [1-9]\\d*, 60, 30, 64, 32\\)"));
        // The second element is the calling thread's name, which shows the completion ran on the
        // GL thread.
        assertTrue(call[1], call[1].startsWith("GLThread"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String extensions = StandInGL.extensions;
        StandInGL.extensions = extensions + " GL_OES_texture_npot";
        npotExtension = -1;
        try
        {
            activity.gameView.queueEvent(() -> {
                decodeTexture(2, png.toByteArray());
                decodeTexture(3, null);
                decodeTexture(4, new byte[] {1, 2, 3});
                loadTexture(5, null);
                loadTexture(6, "http://127.0.0.1/a.png");
                loadTexture(7, "https://127.0.0.1/a.png");
            });
            // With GL_OES_texture_npot added, the 5 by 3 bitmap keeps 5 by 3 as its texture size.
            assertTrue(await("haxeCompleteTexture(2,").matches("haxeCompleteTexture\\(2, [1-9]\\d*, 5, 3, 5, 3\\)"));
            // Null bytes and undecodable bytes still complete, with every field zero.
            for (int id = 3; id <= 4; id++)
                assertEquals("haxeCompleteTexture(" + id + ", 0, 0, 0, 0, 0)", await("haxeCompleteTexture(" + id + ","));
            // Once ids 3 and 4 have been reported, no completion is waiting for ids 5 to 7: the
            // null path and the two URLs produced none.
            assertNull(take("haxeCompleteTexture"));
        }
        finally
        {
            StandInGL.extensions = extensions;
            npotExtension = -1;
        }
    }

    static void loaded(int id) throws InterruptedException
    {
        // Polls up to 500 times at 10 ms, about five seconds, while the id still maps to -99.
        for (int i = 0; i < 500 && Sound.getSoundPoolId(id) == -99; i++)
            Thread.sleep(10);
    }

    @Test
    public void soundsLoadInTheBackgroundAndPlay() throws Exception
    {
        int id;
        // The test holds Sound.soundIdMap's monitor around the load and the play so that the play
        // comes before the load has finished. A sound that is not yet loaded plays as -1.
        synchronized (Sound.soundIdMap)
        {
            id = loadSound("sounds/tick");
            assertEquals(-1, playSound(id));
        }
        int missing = loadSound("sounds/none");
        loaded(id);
        loaded(missing);
        int stream = playSound(id);
        assertTrue(stream > 0);
        stopSound(stream);
        // A missing file, an id that was never handed out and a paused activity all give -1
        // instead of a stream id.
        assertEquals(-1, playSound(missing));
        assertEquals(-1, playSound(1 << 30));
        activity.paused = true;
        assertEquals(-1, playSound(id));
    }

    @Test
    public void musicPlaysAtTheMusicVolumeAndIsReplaced()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        Sound.pool = null;
        // The volume set before any player exists is applied to the player that playMusic creates.
        // Later changes reach the playing player on both channels.
        setMusicVolume(0.5);
        loadSound("sounds/tick");
        playMusic("sounds/tick.wav", true);
        MediaPlayer first = Sound.mediaPlayer;
        assertEquals(State.STARTED, shadowOf(first).getState());
        assertTrue(first.isLooping());
        assertEquals(0.5f, shadowOf(first).getLeftVolume(), 0);
        setMusicVolume(0.25);
        assertEquals(0.25f, shadowOf(first).getRightVolume(), 0);

        // A second playMusic releases the first player, whose state becomes END. The new player
        // takes the current 0.25 volume and its own looping flag.
        playMusic("sounds/tick.wav", false);
        MediaPlayer second = Sound.mediaPlayer;
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.STARTED, shadowOf(second).getState());
        assertFalse(second.isLooping());
        assertEquals(0.25f, shadowOf(second).getLeftVolume(), 0);
        stopMusic();
        assertNull(Sound.mediaPlayer);
        assertEquals(State.END, shadowOf(second).getState());
    }

    @Test
    public void storageRoundTrips()
    {
        saveStorage("best", "42");
        assertEquals("42", loadStorage("best"));
        clearStorage("best");
        // Cleared keys and never-set keys both read back as an empty string, not null.
        assertEquals("", loadStorage("best"));
        assertEquals("", loadStorage("never"));
    }

    @Test
    public void filesAndDirectories() throws Exception
    {
        File dir = new File(app.getCacheDir(), "levels");
        // mkdir reports true for a directory that already exists. Without the recursive flag, a
        // missing parent makes it fail, and a path that names a file fails either way.
        assertTrue(mkdir(dir.getPath(), false));
        assertTrue(mkdir(dir.getPath(), false));
        assertFalse(mkdir(dir + "/a/b", false));
        assertTrue(mkdir(dir + "/a/b", true) && new File(dir, "a/b").isDirectory());
        File file = new File(dir, "save.bin");
        Files.write(file.toPath(), new byte[] {7, 0, 9});
        assertFalse(mkdir(file.getPath(), true));
        assertArrayEquals(new byte[] {7, 0, 9}, StorageHelper.readBytes(file.getPath()));
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++)
            StorageHelper.readBytes(file.getPath());
        assertTrue(new File("/proc/self/fd").list().length < open + 50); // each read closes its file
        File empty = new File(dir, "empty");
        empty.createNewFile();
        // readBytes gives an empty array for an empty file, but null for a directory or a missing
        // path.
        assertEquals(0, StorageHelper.readBytes(empty.getPath()).length);
        assertNull(StorageHelper.readBytes(dir.getPath()));
        assertNull(StorageHelper.readBytes(dir + "/none"));

        // Codes 0 to 2 select the package code path, the files directory and the external
        // downloads directory. Any other code gives an empty string.
        assertEquals(app.getPackageCodePath(), getSpecialDir(0));
        assertEquals(app.getFilesDir().getPath(), getSpecialDir(1));
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(), getSpecialDir(2));
        assertEquals("", getSpecialDir(3));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), getExternalStorageDir());
        assertEquals(Environment.getDataDirectory().getPath(), getDataDirectory());
        assertTrue(getPublicDirectory(Environment.DIRECTORY_MUSIC).endsWith("/Music"));
    }
}
