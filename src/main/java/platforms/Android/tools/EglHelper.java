package platforms.Android.tools;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
* An EGL helper class.
*/

public class EglHelper {

 /**
  * Does no EGL work; start must be called before any other method.
  */
 public EglHelper() {

 }

 /**
  * Initialize EGL for a given configuration spec.
  * @param configSpec the EGL attribute list
  */
 public void start(int[] configSpec) {

     /*
      * Get an EGL instance
      */
     mEgl = (EGL10) EGLContext.getEGL();

     /*
      * Get to the default display.
      */
     mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

     /*
      * We can now initialize EGL for that display
      */
     int[] version = new int[2];
     // version receives the major and minor EGL version.
     mEgl.eglInitialize(mEglDisplay, version);

     /*
      * Specify a configuration for our opengl session
      * and grab the first configuration that matches is
      */
     mEglConfig = chooseConfig(configSpec);

     /*
      * Create an OpenGL ES context.
      */
     mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
             EGL10.EGL_NO_CONTEXT, null);

     // No surface exists yet, so the first createSurface has nothing to destroy.
     mEglSurface = null;
 }

 /*
  * React to the creation of a new surface by creating and returning an
  * OpenGL interface that renders to that surface.
  */
 public GL createSurface(SurfaceHolder holder) {
     // The old surface is released from being current before it is destroyed. After that, the
     // context is rebound to the new surface below.
     if (mEglSurface != null) {

         /*
          * Unbind and destroy the old EGL surface, if
          * there is one.
          */
         mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                 EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
         mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
     }

     /*
      * Create an EGL surface we can render into.
      */
     mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay,
             mEglConfig, holder, null);

     /*
      * Before we can issue GL commands, we need to make sure
      * the context is current and bound to a surface.
      */
     mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

     /*
      * Get to the GL interface.
      */
     return mEglContext.getGL();
 }

 /**
  * Display the current render surface.
  * @return false if the EGL context was lost.
  */
 public boolean swap() {
     /* 
      * Check for EGL_CONTEXT_LOST, which means the context
      * and all associated data were lost.
      */
     mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
     // Only context loss returns false. Any other EGL error after the swap is reported as success.
     return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
     
 }

 /**
  * Tears down in reverse order of creation: surface, then context, then display. Each handle is
  * nulled, so repeat calls do nothing.
  */
 public void finish() {
     if (mEglSurface != null) {
         mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                 EGL10.EGL_NO_SURFACE,
                 EGL10.EGL_NO_CONTEXT);
         mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
         mEglSurface = null;
     }
     if (mEglContext != null) {
         mEgl.eglDestroyContext(mEglDisplay, mEglContext);
         mEglContext = null;
     }
     if (mEglDisplay != null) {
         mEgl.eglTerminate(mEglDisplay);
         mEglDisplay = null;
     }
 }

 /**
  * Two passes: the first call, with a null array, only reports how many configs match. The second
  * fills an array of that size. If nothing matches, the array is empty and allconf[0] throws
  * ArrayIndexOutOfBoundsException. Otherwise the first config in EGL's own order is returned.
  */
 private EGLConfig chooseConfig(int[] configSpec)
 {
	 int[] configCount = new int[1];
	 mEgl.eglChooseConfig(mEglDisplay, configSpec, null, 0, configCount);
	 
	 EGLConfig[] allconf = new EGLConfig[configCount[0]];
	 
	 mEgl.eglChooseConfig(mEglDisplay, configSpec, allconf, allconf.length, configCount);
	 
	 return allconf[0];
 }
 
 private void printConf(EGLConfig conf)
 {
	 int[] value = new int[1];

	 boolean success = true;
	 
	 // Because of the short-circuit, a failed query skips every later one. Those locals then hold
	 // the last value written into the shared array.
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_RED_SIZE, value);
	 int red = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_GREEN_SIZE, value);
	 int green = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_BLUE_SIZE, value);
	 int blue = value[0];

	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_ALPHA_SIZE, value);
	 int alpha = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_DEPTH_SIZE, value);
	 int depth = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_BUFFER_SIZE, value);
	 int size = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_LEVEL, value);
	 int level = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_SAMPLES, value);
	 int samples = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_SAMPLE_BUFFERS, value);
	 int sample_buffers = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_MAX_PBUFFER_WIDTH, value);
	 int max_pbuffer_width = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_MAX_PBUFFER_HEIGHT, value);
	 int max_pbuffer_height = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_SURFACE_TYPE, value);
	 int surface_type = value[0];
	 
	 success = success && mEgl.eglGetConfigAttrib(mEglDisplay, conf, EGL10.EGL_TRANSPARENT_TYPE, value);
	 int transparent_type = value[0];
 }

 private EGL10 mEgl;
 private EGLDisplay mEglDisplay;
 private EGLSurface mEglSurface;
 private EGLConfig mEglConfig;
 private EGLContext mEglContext;
}
