package com.app.hero.ui.page.live.utils

import android.util.Base64
import kotlin.math.roundToInt

/**
 * The JS bridge's wire encoding: a body is either JSON text or the Base64 of its UTF-8 bytes
 * (encrypted requests and payloads travel that way).
 */
internal object JsCallCodec {
    /** The call's JSON from a page body, or null when it is neither form. */
    fun unpack(body: String): String? = decode(body.trim())?.takeIf { it.startsWith("{") }

    /** JSON text as it is, an encoded payload as the JSON it holds; null when undecodable. */
    fun decode(text: String): String? =
        if (text.startsWith("{") || text.startsWith("[")) text
        else runCatching { String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8) }.getOrNull()

    fun encode(payload: String): String = Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** Volumes go to the page as 0..1 with two decimals. */
    fun volume(v: Float): Float = (v.coerceIn(0f, 1f) * 100).roundToInt() / 100f

    /** A head dress is shown only when the user has one of a known type. */
    fun getHeadDress(user: IxmeRixAccess): String = if (user.headDressType > 0) user.headDress.orEmpty() else ""
}
