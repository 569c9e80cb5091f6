/*
 * A stand-in for part of the renderer: BatchPainter's native library glutils, which batches
 * textured quads and submits them to OpenGL ES. This one draws nothing: it counts the quads
 * queued since the last flush and reports a batch size. tools/android-res.sh compiles it into
 * the build's native folder, on the tests' java.library.path.
 */
#include <jni.h>

#define MAX_QUADS 256

static jint quads_to_draw = 0;

JNIEXPORT void JNICALL Java_platforms_Android_tools_BatchPainter_jniInvalidate(JNIEnv *env, jobject self)
{
	quads_to_draw = 0;
}

JNIEXPORT void JNICALL Java_platforms_Android_tools_BatchPainter_jniDraw(JNIEnv *env, jobject self,
		jfloat x, jfloat y, jfloat z, jfloat width, jfloat height,
		jshort u, jshort v, jshort uend, jshort vend, jfloat rotation, jint effects)
{
	quads_to_draw++;
}

JNIEXPORT void JNICALL Java_platforms_Android_tools_BatchPainter_jniFlushGeometry(JNIEnv *env, jobject self)
{
	quads_to_draw = 0;
}

JNIEXPORT void JNICALL Java_platforms_Android_tools_BatchPainter_jniClear(JNIEnv *env, jobject self)
{
	quads_to_draw = 0;
}

JNIEXPORT jint JNICALL Java_platforms_Android_tools_BatchPainter_jniGetMaxQuads(JNIEnv *env, jclass type)
{
	return MAX_QUADS;
}

JNIEXPORT jint JNICALL Java_platforms_Android_tools_BatchPainter_jniGetQuadsToDraw(JNIEnv *env, jobject self)
{
	return quads_to_draw;
}
