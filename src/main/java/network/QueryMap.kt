/*
 * Collects parameters through a builder block and joins them, URL-encoded as UTF-8.
 */
package network

import java.net.URLEncoder

// Request parameters in insertion order, sent form-encoded.
class QueryMap(init: QueryMap.() -> Unit = {}) {
    private val values = linkedMapOf<String, String>()

    init {
        init()
    }

    fun put(key: String, value: Any?) {
        // Null becomes an empty string; a repeated key keeps its first position but takes the new
        // value.
        values[key] = value?.toString().orEmpty()
    }

    fun encode(): String = values.entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
    }
}
