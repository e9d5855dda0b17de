/*
 * GLView's native upload: turns Android's ARGB ints into RGBA bytes and uploads them to the
 * texture bound on the current GL context. With no context current the upload does nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <GLES/gl.h>

JNIEXPORT void JNICALL
Java_com_allelia_lib_gl_GLView_texImage2D(JNIEnv *env, jobject self, jintArray pixels,
                                          jint width, jint height)
{
    jsize count = (*env)->GetArrayLength(env, pixels);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *rgba = malloc((size_t) count * 4);
    if (argb == NULL || rgba == NULL) {
        free(rgba);
        if (argb != NULL) (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
        return;
    }
    for (jsize i = 0; i < count; i++) {
        unsigned int p = (unsigned int) argb[i];
        rgba[i * 4] = (p >> 16) & 0xFF;
        rgba[i * 4 + 1] = (p >> 8) & 0xFF;
        rgba[i * 4 + 2] = p & 0xFF;
        rgba[i * 4 + 3] = (p >> 24) & 0xFF;
    }
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
    free(rgba);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
}
