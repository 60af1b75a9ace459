/*
 * Unlike a device GLSurfaceView, frames come every 16 ms whatever the render mode, so a renderer
 * set to draw only when dirty still draws; onSurfaceCreated also gets a null EGLConfig.
 */
package standin;

import android.opengl.GLSurfaceView;

import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's GL surface: Robolectric gives a GLSurfaceView no surface, so it never
 * calls the renderer. Registered in robolectric.properties, this shadow plays that part: once the
 * view is attached with a size, it calls, through the view's own queueEvent (so on its GL thread),
 * the renderer's onSurfaceCreated and onSurfaceChanged with a GL10 stand-in (StandInGL), then
 * onDrawFrame about 60 times a second while the view is resumed.
 */
@Implements(GLSurfaceView.class)
public class ShadowGameSurfaceView extends ShadowGLSurfaceView
{
    private static final int FRAME_MILLIS = 16;
    /** Changes at each reset, which ends the frame threads of the views before it. */
    private static volatile int generation = 0;

    @RealObject
    private GLSurfaceView view;
    private volatile boolean resumed = true;

    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer)
    {
        reflector(Reflector.class, view).setRenderer(renderer);
        Thread frames = new Thread(new Runnable()
        {
            public void run()
            {
                drive(renderer, generation);
            }
        }, "GL frames");
        frames.setDaemon(true);
        frames.start();
    }

    @Implementation
    protected void onPause()
    {
        // Pausing only stops frames here; a device view also drops its EGL context unless told to
        // keep it, so onSurfaceCreated runs again after resume, which this shadow never repeats.
        resumed = false;
    }

    @Implementation
    protected void onResume()
    {
        resumed = true;
    }

    @Resetter
    public static void reset()
    {
        generation++;
        ShadowGLSurfaceView.reset();
    }

    private void drive(final GLSurfaceView.Renderer renderer, int started)
    {
        final javax.microedition.khronos.opengles.GL10 gl = StandInGL.create();
        final Semaphore frameDone = new Semaphore(1);
        boolean created = false;
        boolean wasAttached = false;
        int width = 0;
        int height = 0;
        while (generation == started)
        {
            try
            {
                Thread.sleep(FRAME_MILLIS);
            }
            catch (InterruptedException e)
            {
                return;
            }
            boolean attached = view.isAttachedToWindow();
            if (wasAttached && !attached)
                return;
            wasAttached = attached;
            if (!attached || view.getWidth() == 0 || !resumed || !frameDone.tryAcquire())
                continue;

            final boolean create = !created;
            final boolean resize = view.getWidth() != width || view.getHeight() != height;
            final int w = width = view.getWidth();
            final int h = height = view.getHeight();
            created = true;
            view.queueEvent(new Runnable()
            {
                public void run()
                {
                    if (create)
                        renderer.onSurfaceCreated(gl, null);
                    if (resize)
                        renderer.onSurfaceChanged(gl, w, h);
                    renderer.onDrawFrame(gl);
                    frameDone.release();
                }
            });
        }
    }

    @ForType(GLSurfaceView.class)
    interface Reflector
    {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);
    }
}
