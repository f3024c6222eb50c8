/*
 * Stand-in for media3's RtmpDataSource (librtmp, not served here): it reads the stream's FLV bytes
 * over HTTP from the same host and path (rtmp://host:port/path -> http://host:port/path).
 */
package androidx.media3.datasource.rtmp

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource

class RtmpDataSource private constructor(private val http: DataSource) : DataSource by http {

    override fun open(dataSpec: DataSpec): Long =
        http.open(dataSpec.withUri(Uri.parse(dataSpec.uri.toString().replaceFirst("rtmp://", "http://"))))

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = RtmpDataSource(DefaultHttpDataSource.Factory().createDataSource())
    }
}
