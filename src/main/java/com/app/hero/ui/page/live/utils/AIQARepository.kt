package com.app.hero.ui.page.live.utils

import android.util.Base64
import api.HeroUrlEnum
import api.UrlUtils
import com.app.hero.repository.BaseRepository
import download.ResDownloader
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import network.QueryMap
import network.RequestBodyFactory
import question.QuestionSong
import util.FileUtils

/** The AIQA game's server calls: its package, the page's own HTTP requests, user profiles and speech. */
internal class AIQARepository : BaseRepository() {
    class AsrReply(val text: String = "", val final: Boolean = false)

    suspend fun downloadResource(resource: String): ResDownloader.DownloadResult =
        ResDownloader(this).download(resource, File(FileUtils.cachePath("aiqa_download", "${resource.hashCode().toUInt()}.zip")))

    /** POSTs the page's body to url; an encrypted body goes JsCallCodec-encoded. Answers the reply text. */
    suspend fun request(url: String, body: RequestBodyFactory.Body, encrypt: Boolean): Result<String> = runCatching {
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", body.contentType)
                val bytes = if (encrypt) JsCallCodec.encode(String(body.bytes)).toByteArray() else body.bytes
                conn.outputStream.use { it.write(bytes) }
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} for $url")
                conn.inputStream.use { String(it.readBytes()) }
            } finally {
                conn.disconnect()
            }
        }
    }

    suspend fun userInfo(userId: Long): IxmeRixAccess? = runCatching {
        request<IxmeRixAccess>(UrlUtils.getOptimisedUrl(HeroUrlEnum.AIQA_USER), QueryMap { put("userId", userId) }).first()
    }.getOrNull()

    /** A song the game asks for, by id; null when the server has none. */
    suspend fun song(songId: String): QuestionSong? = runCatching {
        request<QuestionSong>(UrlUtils.getOptimisedUrl(HeroUrlEnum.AIQA_SONG), QueryMap { put("songId", songId) }).first()
    }.getOrNull()

    /** Sends one chunk of a recognition session's PCM (Base64) to the speech service. */
    suspend fun recognize(session: String, seq: Int, type: Int, roomId: Int, res: String, pcm: ByteArray, final: Boolean, code: Int): AsrReply =
        request<AsrReply>(UrlUtils.getOptimisedUrl(HeroUrlEnum.AIQA_ASR), QueryMap {
            put("session", session); put("seq", seq); put("type", type); put("roomId", roomId); put("res", res)
            put("final", final); put("code", code); put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP))
        }, forceNetwork = true).first()
}
