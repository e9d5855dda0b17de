// Stands in for the device's OpenGL ES 1.x context (GL10 and GL11): nothing is drawn. It hands out
// texture and buffer names and remembers the texture bound at each glDrawElements.
package com.allelia.lib.gl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StubGL implements InvocationHandler {
    /** The GL10 handed to the renderer; it is a GL11 as well. */
    public final GL10 gl = (GL10) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL11.class}, this);
    /** Texture ids drawn since the last clear, in draw order. Only touched on the GL thread. */
    final List<Integer> drawn = new ArrayList<>();
    private int nextName = 1;
    private int boundTexture = 0;
    /** Texture-matrix translation (u, v) at each draw, in step with drawn; reset at a frame's first draw. */
    public final List<float[]> texShifts = new ArrayList<>();
    private int matrixMode = GL10.GL_MODELVIEW;
    private float[] texShift = new float[2];

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "equals": return proxy == a[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "StubGL";
            case "glGenTextures":
            case "glGenBuffers":
                // Names are never reused, so a texture id always means the same image.
                for (int i = 0; i < (Integer) a[0]; i++) {
                    ((int[]) a[1])[(Integer) a[2] + i] = nextName++;
                }
                break;
            case "glBindTexture":
                if ((Integer) a[0] == GL10.GL_TEXTURE_2D) boundTexture = (Integer) a[1];
                break;
            // Nothing is rasterised, and count, type and indices are ignored: each call records
            // one entry, where real GL draws the given elements.
            case "glDrawElements":
                if (drawn.isEmpty()) texShifts.clear();
                drawn.add(boundTexture);
                texShifts.add(texShift.clone());
                break;
            case "glMatrixMode":
                matrixMode = (Integer) a[0];
                break;
            case "glLoadIdentity":
                if (matrixMode == GL10.GL_TEXTURE) texShift = new float[2];
                break;
            case "glTranslatef":
                if (matrixMode == GL10.GL_TEXTURE) texShift = new float[] {texShift[0] + (Float) a[0], texShift[1] + (Float) a[1]};
                break;
        }
        // 0, false or null, as the return type needs.
        Class<?> r = m.getReturnType();
        // glGetString thus gives null here, where a real context returns a string, and glGetError
        // always gives 0.
        return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
    }
}
