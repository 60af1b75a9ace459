/*
 * Unlike a real GL10, glGetString answers null for GL_VENDOR, GL_RENDERER and GL_VERSION, and
 * array queries such as glGetIntegerv leave their arrays untouched.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES interface that the renderer gets: glGenTextures hands out
 * fresh texture names and glGetString(GL_EXTENSIONS) answers with a plain extension list; every
 * other call does nothing.
 */
public final class StandInGL
{
    /** The extension list glGetString(GL_EXTENSIONS) answers; it names no NPOT extension. */
    public static volatile String extensions = "GL_OES_rgb8_rgba8 GL_OES_depth24 GL_OES_element_index_uint";

    private static final AtomicInteger textureNames = new AtomicInteger(0);

    private StandInGL()
    {
    }

    public static GL10 create()
    {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    String name = method.getName();
                    if (name.equals("glGenTextures"))
                    {
                        int[] names = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++)
                            names[(Integer) args[2] + i] = textureNames.incrementAndGet();
                    }
                    else if (name.equals("glGetString"))
                        return (Integer) args[0] == GL10.GL_EXTENSIONS ? extensions : null;
                    else if (method.getReturnType() == int.class)
                        return 0;
                    else if (method.getReturnType() == boolean.class)
                        return false;
                    return null;
                }
            });
    }
}
