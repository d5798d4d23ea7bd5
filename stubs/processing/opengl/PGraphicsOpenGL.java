/* Stand-in for Processing 1.x's OpenGL renderer, which no registry serves: it draws in
 * software as P3D, and beginGL() hands out a GL whose calls do nothing. */
package processing.opengl;

import java.lang.reflect.Proxy;

import javax.media.opengl.GL;

import processing.core.PGraphics3D;

public class PGraphicsOpenGL extends PGraphics3D {

	public GL beginGL() {
		return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class[] { GL.class }, (proxy, method, args) -> null);
	}

	public void endGL() {
	}
}
