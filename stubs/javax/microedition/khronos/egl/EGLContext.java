/*
 * A stand-in for the renderer: Android's EGLContext, the entry point to EGL and OpenGL ES, whose
 * native EGL cannot load under Robolectric (EGLContext.getEGL() throws UnsatisfiedLinkError). This
 * class stands first on the class path, before android-all's copy. getEGL() hands out an EGL
 * that makes displays, configs, surfaces and contexts; each context's GL answers queries (names
 * from glGen*, glGetString, glGetIntegerv, glGetError, glIs*) and draws nothing. Robolectric
 * never instruments javax.* classes, so this cannot be a shadow.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * getEGL() always hands out one shared proxy EGL. Its display, config and current context and
 * surface are shared by all callers, and eglMakeCurrent only records them. Each eglCreateContext
 * gives a fresh context whose GL counts texture and buffer names up from one counter for the two
 * kinds together. It answers queries it does not handle with zero, false or null.
 */
public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class, EGL11.class }, new StandInEgl());

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	/** Returns the zero of a method's return type; Object's methods keep their meaning. */
	private static Object zero(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) return proxy == args[0];
			if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
			return "stand-in " + proxy.getClass().getInterfaces()[0].getSimpleName();
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class) return Boolean.FALSE;
		if (type == int.class) return 0;
		if (type == float.class) return 0f;
		if (type == long.class) return 0L;
		return null;
	}

	private static final class StandInContext extends EGLContext {
		private final GL mGL = (GL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class },
				new StandInGl());

		@Override
		public GL getGL() {
			return mGL;
		}
	}

	/** EGL 1.1 with one display and one config; every call succeeds. */
	private static final class StandInEgl implements InvocationHandler {
		private final EGLDisplay mDisplay = new EGLDisplay() {};
		private final EGLConfig mConfig = new EGLConfig() {};
		private EGLContext mCurrentContext = EGL10.EGL_NO_CONTEXT;
		private EGLSurface mCurrentSurface = EGL10.EGL_NO_SURFACE;

		@Override
		public synchronized Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("eglGetDisplay") || name.equals("eglGetCurrentDisplay")) {
				return mDisplay;
			} else if (name.equals("eglInitialize")) {
				int[] version = (int[]) args[1];
				if (version != null && version.length >= 2) {
					version[0] = 1;
					version[1] = 1;
				}
				return true;
			} else if (name.equals("eglChooseConfig") || name.equals("eglGetConfigs")) {
				EGLConfig[] configs = (EGLConfig[]) args[args.length - 3];
				int[] count = (int[]) args[args.length - 1];
				if (configs != null && configs.length > 0 && (Integer) args[args.length - 2] > 0) {
					configs[0] = mConfig;
				}
				if (count != null) {
					count[0] = 1;
				}
				return true;
			} else if (name.equals("eglCreateContext")) {
				return new StandInContext();
			} else if (name.startsWith("eglCreate") && name.endsWith("Surface")) {
				return new EGLSurface() {};
			} else if (name.equals("eglMakeCurrent")) {
				mCurrentSurface = (EGLSurface) args[1];
				mCurrentContext = (EGLContext) args[3];
				return true;
			} else if (name.equals("eglGetCurrentContext")) {
				return mCurrentContext;
			} else if (name.equals("eglGetCurrentSurface")) {
				return mCurrentSurface;
			} else if (name.equals("eglGetError")) {
				// Always EGL_SUCCESS in this stub, unlike a device's EGL, which returns the error
				// of the last failed call.
				return EGL10.EGL_SUCCESS;
			} else if (name.equals("eglQueryString")) {
				return "1.1 stand-in";
			} else if (method.getReturnType() == boolean.class) {
				return true;
			}
			return zero(proxy, method, args);
		}
	}

	/** OpenGL ES 1.1 that keeps texture and buffer names and draws nothing. */
	private static final class StandInGl implements InvocationHandler {
		private int mLastName = 0;
		private final Set<Integer> mTextures = new HashSet<Integer>();
		private final Set<Integer> mBuffers = new HashSet<Integer>();

		@Override
		public synchronized Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("glGenTextures")) {
				generate(mTextures, args);
			} else if (name.equals("glGenBuffers")) {
				generate(mBuffers, args);
			} else if (name.equals("glDeleteTextures")) {
				delete(mTextures, args);
			} else if (name.equals("glDeleteBuffers")) {
				delete(mBuffers, args);
			} else if (name.equals("glIsTexture")) {
				return mTextures.contains(args[0]);
			} else if (name.equals("glIsBuffer")) {
				return mBuffers.contains(args[0]);
			} else if (name.equals("glGetIntegerv")) {
				int value = answer((Integer) args[0]);
				if (args[1] instanceof int[]) {
					((int[]) args[1])[(Integer) args[2]] = value;
				} else {
					((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), value);
				}
			} else if (name.equals("glGetString")) {
				switch ((Integer) args[0]) {
				case GL10.GL_VENDOR: return "Stand-in";
				case GL10.GL_RENDERER: return "Stand-in renderer (draws nothing)";
				case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
				case GL10.GL_EXTENSIONS: return "GL_OES_draw_texture GL_ARB_vertex_buffer_object";
				default: return null;
				}
			} else if (name.equals("glGetError")) {
				// Always GL_NO_ERROR in this stub, whereas a device's GL reports recorded errors
				// such as GL_INVALID_ENUM.
				return GL10.GL_NO_ERROR;
			}
			return zero(proxy, method, args);
		}

		private static int answer(int pname) {
			switch (pname) {
			case GL10.GL_MAX_TEXTURE_SIZE: return 2048;
			case GL10.GL_MAX_TEXTURE_UNITS: return 2;
			case GL10.GL_MAX_MODELVIEW_STACK_DEPTH: return 16;
			case GL10.GL_MAX_PROJECTION_STACK_DEPTH:
			case GL10.GL_MAX_TEXTURE_STACK_DEPTH: return 2;
			default: return 0;
			}
		}

		private void generate(Set<Integer> names, Object[] args) {
			int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				int generated = ++mLastName;
				names.add(generated);
				if (args[1] instanceof int[]) {
					((int[]) args[1])[(Integer) args[2] + i] = generated;
				} else {
					IntBuffer buffer = (IntBuffer) args[1];
					buffer.put(buffer.position() + i, generated);
				}
			}
		}

		private static void delete(Set<Integer> names, Object[] args) {
			int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				if (args[1] instanceof int[]) {
					names.remove(((int[]) args[1])[(Integer) args[2] + i]);
				} else {
					IntBuffer buffer = (IntBuffer) args[1];
					names.remove(buffer.get(buffer.position() + i));
				}
			}
		}
	}
}
