package audio

import com.welrafen.kaudio.KAudio

/** The room's audio mix (music, effects, voice) in the audio engine; apply pushes a state to it. */
class MixPlayer {
    class State(var mainVolume: Float, var effectVolume: Float, var voiceVolume: Float)

    val state = State(KAudio.mainVolume, KAudio.effectVolume, KAudio.voiceVolume)

    suspend fun apply(state: State) {
        KAudio.setVolumes(state.mainVolume, state.effectVolume, state.voiceVolume)
    }
}
