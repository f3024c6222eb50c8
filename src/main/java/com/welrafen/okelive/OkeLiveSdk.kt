package com.welrafen.okelive

import com.welrafen.mp3code.ChannelStrategy
import com.welrafen.mp3code.nativeValue

/**
 * Live SDK, add [OkePlayerListener] to received possible callbacks.
 */
abstract class OkeLiveSdk {
    /**
     * Sets the listener that receives player callbacks.
     */
    external fun setOkePlayerListener(listener: OkePlayerListener)

    /**
     * Set the state of external player.
     * @param state player state
     * @see [ExternalPlayerState]
     */
    fun setExternalPlayerState(state: ExternalPlayerState) =
        native_setExternalPlayerState(state.nativeValue)

    /**
     * The native side takes the enum's nativeValue integer, not the Kotlin enum.
     */
    private external fun native_setExternalPlayerState(state: Int)

    /**
     * Starts an external audio source.
     * @param sampleRate  sample rate of your player.
     * @param channelCount  quantity of your player channels.
     * @param duration playback duration.
     * @param fadeInDur if >0, apply fade-in to OKE data.
     * @param fadeOutDur if >0, apply fade-out to OKE data.
     * @param mixToRemote mix player data to remote.
     */
    fun startExternalSource(
        sampleRate: Int = 0,
        channelCount: Int = 0,
        duration: Float = 0f,
        fadeInDur: Float = 0f,
        fadeOutDur: Float = 0f,
        mixToRemote: Boolean = true
    ) =
        native_startExternalSource(
            sampleRate,
            channelCount,
            duration,
            fadeInDur,
            fadeOutDur,
            mixToRemote
        )

    /**
     * Alternative function to [startExternalSource], use this function if your are playing OKE data.
     * @param accPath backing audio path
     * @param accChannelStrategy backing audio channel strategy
     * @param exPlayerState state of external player
     * @param vocalOutPath aec vocalizing out save path
     * @param specDur start backing time
     * @param aec remote audio Acoustic Echo cancellation enable
     */
    fun startOkePlayer(
        accPath: String?,
        accChannelStrategy: ChannelStrategy = ChannelStrategy.Default,
        exPlayerState: ExternalPlayerState = ExternalPlayerState.None,
        vocalOutPath: String? = null,
        specDur: Float = 0f,
        aec: Boolean = false
    ) =
        native_startOkePlayer(
            accPath,
            accChannelStrategy.nativeValue,
            exPlayerState.nativeValue,
            vocalOutPath,
            specDur,
            aec
        )

    /**
     * Arguments arrive unchanged. Per the public wrapper, fade durations of zero or less apply no
     * fade.
     */
    private external fun native_startExternalSource(
        sampleRate: Int, channelCount: Int,
        duration: Float, fadeInDur: Float, fadeOutDur: Float,
        mixToRemote: Boolean
    )

    /**
     * The channel strategy and player state arrive as nativeValue integers. A null accPath or
     * vocalOutPath is forwarded as null.
     */
    private external fun native_startOkePlayer(
        accPath: String?, accChannelStrategy: Int, exPlayerState: Int,
        vocalOutPath: String?, specDur: Float, aec: Boolean
    )

    /**
     * The default fade-out of 0f is forwarded as is, which means no fade.
     */
    fun stopExternalSource(fadeOutDur: Float = 0f) = native_stopExternalSource(fadeOutDur)

    private external fun native_stopExternalSource(fadeOutDur: Float)

    /**
     * Use this to get or set equalizer value of local audio data.
     */
    var eq: Float external get external set

    /**
     * Use this to get or set volume value of local audio data.
     */
    var volumeScale: Float external get external set

    /**
     * Switches the encoder between 44100 Hz and 24000 Hz sample rates.
     */
    var highDefinition = false
    set(value) {
        // The field is stored before the native call, so the getter reports the new value even if
        // that call throws.
        field = value
        // true gives 44100 Hz and false gives 24000 Hz, always with 2 channels. The initial false
        // never runs this setter, so native encoding is only configured on the first assignment.
        native_setEncodeProperties(
            sampleRate = if (value) 44100 else 24000,
            channelCount = 2
        )
    }
    private external fun native_setEncodeProperties(sampleRate: Int, channelCount: Int)
    /**
     * This and the next property are native accessors and hold no Kotlin-side state.
     */
    var isLooping: Boolean external get external set
    var is16kBufOut: Boolean external get external set
}
