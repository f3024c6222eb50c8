/*
 * Creates a new MixPlayer whose state starts from the audio engine's current volumes.
 */
package audio

fun createPlayer(): MixPlayer = MixPlayer()
