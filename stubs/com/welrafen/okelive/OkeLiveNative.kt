/*
 * Stand-in for the live SDK's native library (libokelive), which can't be had. load() builds a
 * small JNI library with gcc (once, into the temp folder) whose functions pass each of
 * OkeLiveSdk's external calls to the same-named function here, with the SDK object first.
 * Here the SDK's work is done plainly: an external source is pulled through the listener's
 * onExternalSourceAudioReady at real-time pace (the PCM is counted, not sent anywhere), the mic
 * gives silent 16 kHz frames to onPcmBytes while is16kBufOut is on, and the settings are kept.
 */
package com.welrafen.okelive

import java.io.File
import java.nio.ByteBuffer
import java.util.WeakHashMap
import kotlin.concurrent.thread

object OkeLiveNative {
    class State {
        @Volatile var listener: OkePlayerListener? = null
        var eq = 0f
        var volumeScale = 1f
        var looping = false
        @Volatile var bufOut16k = false
        var encodeSampleRate = 0
        var encodeChannels = 0
        var externalPlayerState = 0
        /** PCM bytes pulled from the current external source. */
        @Volatile var pulledBytes = 0L
        @Volatile var source: Thread? = null
        @Volatile var mic: Thread? = null
    }

    private val states = WeakHashMap<OkeLiveSdk, State>()

    private fun state(sdk: OkeLiveSdk): State = synchronized(states) { states.getOrPut(sdk) { State() } }

    fun load() = library

    private val library: Unit by lazy {
        val dir = File(System.getProperty("java.io.tmpdir"), "okelive-stub").apply { mkdirs() }
        val lib = File(dir, "libokelive-${SOURCE.hashCode().toUInt()}.so")
        if (!lib.exists()) {
            val src = File(dir, "okelive-${ProcessHandle.current().pid()}.c").apply { writeText(SOURCE) }
            val tmp = File(dir, "${lib.name}.${ProcessHandle.current().pid()}")
            val javaHome = System.getProperty("java.home")
            val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-I$javaHome/include", "-I$javaHome/include/linux", "-o", tmp.path, src.path)
                .redirectErrorStream(true).start()
            val log = gcc.inputStream.bufferedReader().readText()
            check(gcc.waitFor() == 0) { "gcc failed: $log" }
            src.delete()
            tmp.renameTo(lib)
        }
        // A library is bound to one class loader; each (test sandbox) loader loads its own copy.
        val copy = File(dir, "${lib.nameWithoutExtension}-${System.identityHashCode(javaClass.classLoader)}-${ProcessHandle.current().pid()}.so")
        lib.copyTo(copy, overwrite = true).deleteOnExit()
        System.load(copy.path)
    }

    @JvmStatic fun setOkePlayerListener(sdk: OkeLiveSdk, listener: OkePlayerListener) {
        state(sdk).listener = listener
    }

    @JvmStatic fun native_setExternalPlayerState(sdk: OkeLiveSdk, value: Int) {
        state(sdk).externalPlayerState = value
    }

    @JvmStatic fun native_startExternalSource(
        sdk: OkeLiveSdk, sampleRate: Int, channelCount: Int, duration: Float, fadeInDur: Float, fadeOutDur: Float, mixToRemote: Boolean,
    ) {
        val state = state(sdk)
        native_stopExternalSource(sdk, 0f)
        val listener = state.listener ?: return
        state.pulledBytes = 0
        state.source = thread(start = false, name = "okelive-external", isDaemon = true) {
            listener.onExternalSourceOpen(sampleRate, channelCount)
            val frame = ByteBuffer.allocateDirect(maxOf(sampleRate * channelCount * 2 / 50, 2))
            val limit = if (duration > 0) (duration * sampleRate * channelCount * 2).toLong() else Long.MAX_VALUE
            var playing = false
            while (state.source === Thread.currentThread() && state.pulledBytes < limit) {
                frame.clear()
                val n = listener.onExternalSourceAudioReady(frame, 20)
                if (n < 0) break
                if (n > 0) {
                    if (!playing) listener.onOkePlayerStateChange(OkePlayerState.Play).also { playing = true }
                    state.pulledBytes += n
                    Thread.sleep(n * 1000L / maxOf(sampleRate * channelCount * 2, 1))
                }
            }
            if (playing) listener.onOkePlayerStateChange(OkePlayerState.Close)
        }
        state.source?.start()
    }

    @JvmStatic fun native_startOkePlayer(
        sdk: OkeLiveSdk, accPath: String?, accChannelStrategy: Int, exPlayerState: Int, vocalOutPath: String?, specDur: Float, aec: Boolean,
    ) {
        val state = state(sdk)
        state.externalPlayerState = exPlayerState
        val listener = state.listener ?: return
        listener.onOkePlayerStateChange(OkePlayerState.Buffering)
        listener.onOkePlayerStateChange(if (accPath != null && File(accPath).exists()) OkePlayerState.Play else OkePlayerState.Close)
    }

    @JvmStatic fun native_stopExternalSource(sdk: OkeLiveSdk, fadeOutDur: Float) {
        state(sdk).source = null
    }

    @JvmStatic fun native_setEncodeProperties(sdk: OkeLiveSdk, sampleRate: Int, channelCount: Int) {
        state(sdk).apply { encodeSampleRate = sampleRate; encodeChannels = channelCount }
    }

    @JvmStatic fun getEq(sdk: OkeLiveSdk) = state(sdk).eq
    @JvmStatic fun setEq(sdk: OkeLiveSdk, value: Float) { state(sdk).eq = value }
    @JvmStatic fun getVolumeScale(sdk: OkeLiveSdk) = state(sdk).volumeScale
    @JvmStatic fun setVolumeScale(sdk: OkeLiveSdk, value: Float) { state(sdk).volumeScale = value }
    @JvmStatic fun isLooping(sdk: OkeLiveSdk) = state(sdk).looping
    @JvmStatic fun setLooping(sdk: OkeLiveSdk, value: Boolean) { state(sdk).looping = value }
    @JvmStatic fun is16kBufOut(sdk: OkeLiveSdk) = state(sdk).bufOut16k

    @JvmStatic fun set16kBufOut(sdk: OkeLiveSdk, value: Boolean) {
        val state = state(sdk)
        state.bufOut16k = value
        if (!value) {
            state.mic = null
            return
        }
        if (state.mic != null) return
        state.mic = thread(start = false, name = "okelive-mic", isDaemon = true) {
            val silence = ByteArray(640)
            while (state.mic === Thread.currentThread()) {
                state.listener?.onPcmBytes(silence)
                Thread.sleep(20)
            }
        }
        state.mic?.start()
    }

    private val SOURCE = """
        #include <jni.h>
        #define SDK "Lcom/welrafen/okelive/OkeLiveSdk;"
        #define FN(n) JNIEXPORT JNICALL Java_com_welrafen_okelive_OkeLiveSdk_##n
        static jclass E(JNIEnv *e) { return (*e)->FindClass(e, "com/welrafen/okelive/OkeLiveNative"); }
        static jmethodID M(JNIEnv *e, const char *n, const char *s) { return (*e)->GetStaticMethodID(e, E(e), n, s); }
        void FN(setOkePlayerListener)(JNIEnv *e, jobject s, jobject l) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "setOkePlayerListener", "(" SDK "Lcom/welrafen/okelive/OkePlayerListener;)V"), s, l); }
        void FN(native_1setExternalPlayerState)(JNIEnv *e, jobject s, jint v) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "native_setExternalPlayerState", "(" SDK "I)V"), s, v); }
        void FN(native_1startExternalSource)(JNIEnv *e, jobject s, jint r, jint c, jfloat d, jfloat fi, jfloat fo, jboolean m) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "native_startExternalSource", "(" SDK "IIFFFZ)V"), s, r, c, (jdouble) d, (jdouble) fi, (jdouble) fo, m); }
        void FN(native_1startOkePlayer)(JNIEnv *e, jobject s, jstring a, jint c, jint x, jstring v, jfloat d, jboolean aec) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "native_startOkePlayer", "(" SDK "Ljava/lang/String;IILjava/lang/String;FZ)V"), s, a, c, x, v, (jdouble) d, aec); }
        void FN(native_1stopExternalSource)(JNIEnv *e, jobject s, jfloat f) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "native_stopExternalSource", "(" SDK "F)V"), s, (jdouble) f); }
        void FN(native_1setEncodeProperties)(JNIEnv *e, jobject s, jint r, jint c) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "native_setEncodeProperties", "(" SDK "II)V"), s, r, c); }
        jfloat FN(getEq)(JNIEnv *e, jobject s) { return (*e)->CallStaticFloatMethod(e, E(e), M(e, "getEq", "(" SDK ")F"), s); }
        void FN(setEq)(JNIEnv *e, jobject s, jfloat v) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "setEq", "(" SDK "F)V"), s, (jdouble) v); }
        jfloat FN(getVolumeScale)(JNIEnv *e, jobject s) { return (*e)->CallStaticFloatMethod(e, E(e), M(e, "getVolumeScale", "(" SDK ")F"), s); }
        void FN(setVolumeScale)(JNIEnv *e, jobject s, jfloat v) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "setVolumeScale", "(" SDK "F)V"), s, (jdouble) v); }
        jboolean FN(isLooping)(JNIEnv *e, jobject s) { return (*e)->CallStaticBooleanMethod(e, E(e), M(e, "isLooping", "(" SDK ")Z"), s); }
        void FN(setLooping)(JNIEnv *e, jobject s, jboolean v) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "setLooping", "(" SDK "Z)V"), s, v); }
        jboolean FN(is16kBufOut)(JNIEnv *e, jobject s) { return (*e)->CallStaticBooleanMethod(e, E(e), M(e, "is16kBufOut", "(" SDK ")Z"), s); }
        void FN(set16kBufOut)(JNIEnv *e, jobject s, jboolean v) { (*e)->CallStaticVoidMethod(e, E(e), M(e, "set16kBufOut", "(" SDK "Z)V"), s, v); }
    """.trimIndent()
}
