/*
 * Sends form-encoded POST requests and decodes the replies with the shared Gson. request wraps the
 * blocking call in a flow that runs on the IO dispatcher, and captures T's full generic type
 * through a reified TypeToken. call looks in a process-wide cache before posting, and it stores
 * only replies that pass its check. executeDownload streams a file into a temporary .part file and
 * renames it into place. It reports each chunk to the task's handler and turns I/O errors into a
 * failure outcome instead of throwing.
 */
package com.app.hero.repository

import com.app.hero.model.GsonHolder
import com.google.gson.reflect.TypeToken
import download.DownloadOutcome
import download.DownloadTask
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import network.ApiException
import network.ApiResult
import network.QueryMap
import network.RequestConfig

// API calls over HTTP: form-encoded POST, reply in the {"o","m","d"} envelope.
open class BaseRepository {

    /** Emits the reply's data; an error reply (o != 0) or a reply without data throws ApiException. */
    protected inline fun <reified T> request(
        url: String,
        params: QueryMap,
        timeout: RequestConfig = RequestConfig.timeoutSeconds(30),
        forceNetwork: Boolean? = null,
        encryption: RemoteRepository.Encryption = RemoteRepository.Encryption.UNENCRYPTED,
    ): Flow<T> = flow {
        // The anonymous TypeToken keeps generic arguments such as List<Foo>, which a plain class
        // reference would lose.
        emit(call<T>(url, params, timeout, forceNetwork == true, encryption, object : TypeToken<T>() {}.type))
    }.flowOn(Dispatchers.IO)

    // Successful replies are kept per url and parameters; forceNetwork skips the kept one.
    @PublishedApi
    internal fun <T> call(
        url: String,
        params: QueryMap,
        timeout: RequestConfig,
        forceNetwork: Boolean,
        encryption: RemoteRepository.Encryption,
        type: Type,
    ): T {
        val body = params.encode()
        // The key joins the url and the encoded body, so the same url with different parameters
        // gets its own entry.
        val cacheKey = "$url?$body"
        // A kept reply is used only when forceNetwork is false. Otherwise, or when nothing is
        // kept, the request goes out.
        val text = cache[cacheKey]?.takeUnless { forceNetwork } ?: post(url, body, timeout, encryption)
        // Builds ApiResult<T> from the runtime type, because inside this non-inline function T is
        // erased.
        val result: ApiResult<T> = gson.fromJson(text, TypeToken.getParameterized(ApiResult::class.java, type).type)
        if (result.code != 0 || result.data == null) throw ApiException(result.code, result.message)
        // Stored only after the check above, so error replies never enter the cache. A forced call
        // overwrites the entry with the fresh text.
        cache[cacheKey] = text
        return result.data
    }

    private fun post(url: String, body: String, timeout: RequestConfig, encryption: RemoteRepository.Encryption): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // The same millisecond limit applies to connecting and to reading.
            conn.connectTimeout = timeout.timeoutMillis
            conn.readTimeout = timeout.timeoutMillis
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Encryption", encryption.name)
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Any status other than 200 throws, including other 2xx codes.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} for $url")
            return conn.inputStream.use { String(it.readBytes()) }
        } finally {
            // Runs after success and after a throw, so the connection is always released.
            conn.disconnect()
        }
    }

    /** Downloads task.url into savePath/saveName (through a temporary file), reporting progress. */
    suspend fun executeDownload(task: DownloadTask): DownloadOutcome = withContext(Dispatchers.IO) {
        val target = File(task.savePath, task.saveName)
        val part = File(task.savePath, task.saveName + ".part")
        try {
            val conn = URL(task.url).openConnection() as HttpURLConnection
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} for ${task.url}")
                // This is -1 when the server sends no length, and handlers then receive -1 as the
                // total.
                val total = conn.contentLengthLong
                // Creates the folder before the .part file is opened for writing.
                File(task.savePath).mkdirs()
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Called after each chunk with the running total. With full 8192-byte
                            // reads, a 20000-byte file reports 8192, 16384 and then 20000.
                            task.handler?.onProgress(done, total)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // The target appears only after the whole body is written. A false result from
            // renameTo becomes an IOException that the catch below handles.
            if (!part.renameTo(target)) throw IOException("cannot save ${target.path}")
            DownloadOutcome.Success(target)
        } catch (e: IOException) {
            // Removes any partial file. Exceptions other than IOException propagate without this
            // cleanup.
            part.delete()
            DownloadOutcome.Failure(e)
        }
    }

    private companion object {
        private val gson = GsonHolder.gson()
        /**
         * Shared by every repository instance in the process; this code never removes entries.
         */
        private val cache = ConcurrentHashMap<String, String>()
    }
}
