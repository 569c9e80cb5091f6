/*
 * A stand-in for part of the renderer: Android's native OpenGL ES binding GLImpl, whose static
 * initializer needs native code that Robolectric does not have. EGL10's constants make one
 * (EGL_NO_CONTEXT is an EGLContextImpl holding a GLImpl), so this empty class stands first on the
 * class path to let them be made. The GL that draws is the stand-in in
 * javax.microedition.khronos.egl.EGLContext.
 */
package com.google.android.gles_jni;

public class GLImpl {
}
