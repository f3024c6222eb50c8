package storage

import java.security.MessageDigest

object FileNames {
    // The MD5 of the whole url keeps names unique in a shared folder; the url's extension is kept.
    fun fromUrl(url: String): String {
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        return if (ext.isEmpty()) md5 else "$md5.$ext"
    }
}
