/*
 * Keeps at most one MediaPlayer per url: playing a url replaces and releases its earlier player,
 * and finishing or stopping removes and releases it.
 */
package com.app.hero.ui.page.live.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/** Plays the page's local (file://) clips, one MediaPlayer per url. */
class LocalAudioPlayer(private val context: Context) {
    private val players = HashMap<String, MediaPlayer>()

    fun play(url: String, path: String, volume: Float) {
        // Stopping first frees any player the url still has before the new one takes its slot.
        stop(url)
        players[url] = MediaPlayer().apply {
            setDataSource(context, Uri.fromFile(File(path)))
            setVolume(volume, volume)
            setOnCompletionListener { stop(url) }
            prepare()
            start()
        }
    }

    fun stop(url: String) {
        players.remove(url)?.release()
    }

    fun release() {
        players.values.forEach { it.release() }
        players.clear()
    }
}
