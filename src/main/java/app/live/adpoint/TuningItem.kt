package app.live.adpoint

/** One control of the tuning or effects panel with the room controller's current value. */
sealed class TuningItem<T : Any> {
    abstract val value: T

    /** The same control holding a new value, as the panel applies it. */
    abstract fun withValue(value: T): TuningItem<T>

    /** A slider between the bounds of range. */
    sealed class Level(val range: ClosedFloatingPointRange<Float>) : TuningItem<Float>()

    data class Volume(override val value: Float) : Level(0f..1f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Speed(override val value: Float) : Level(0.5f..2f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Pitch(override val value: Float) : Level(-12f..12f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class ComperePitch(override val value: Float) : Level(-12f..12f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Key(override val value: Float) : Level(-12f..12f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Reverb(override val value: Float) : Level(0f..1f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Bass(override val value: Float) : Level(0f..1f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Treble(override val value: Float) : Level(0f..1f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Echo(override val value: Float) : Level(0f..1f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    /** The voice volume. */
    data class Intensity(override val value: Float) : Level(0f..1f) {
        override fun withValue(value: Float) = copy(value = value)
    }

    data class Mute(override val value: Boolean) : TuningItem<Boolean>() {
        override fun withValue(value: Boolean) = copy(value = value)
    }

    /** The mixer switch; it can be changed only while the room background's slider is visible. */
    data class Switch(override val value: Boolean, val isSliderVisible: Boolean) : TuningItem<Boolean>() {
        override fun withValue(value: Boolean) = copy(value = value)
    }
}
