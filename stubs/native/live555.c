/*
 * Plain stand-in for the native library "live555" (liblive555.so), which is not available.
 * It exports exactly the JNI methods that com.syvolin.library360.player.FlyLive555 and
 * com.syvolin.library360.utils.BitmapUtils declare, and does the plainest harmless thing:
 * there is no RTSP client here, so a stream run fails at once and says so through its return
 * value (FlyLive555 then reports LIVE555_ERROR to its handler); and as this library never hands
 * out native pixel buffers, there is no buffer of its own to free.
 * Built by stubs/pom.xml (phase compile) into stubs/target/native/liblive555.so.
 */
#include <jni.h>

/* private native int nativeRunRTSP(String rtspURL, int timeout, int localip, String username, String password) */
JNIEXPORT jint JNICALL
Java_com_syvolin_library360_player_FlyLive555_nativeRunRTSP(JNIEnv *env, jobject thiz, jstring rtspURL,
                                                            jint timeout, jint localip,
                                                            jstring username, jstring password)
{
    (void) env; (void) thiz; (void) rtspURL; (void) timeout; (void) localip; (void) username; (void) password;
    return -1;
}

/* private native void jniFreeBitmapData(ByteBuffer nativeData) */
JNIEXPORT void JNICALL
Java_com_syvolin_library360_utils_BitmapUtils_jniFreeBitmapData(JNIEnv *env, jobject thiz, jobject nativeData)
{
    (void) env; (void) thiz; (void) nativeData;
}
