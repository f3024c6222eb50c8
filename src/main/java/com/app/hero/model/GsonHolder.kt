/*
 * Shares one Gson for encoding and decoding. toJsonObject throws when the text is not a JSON
 * object.
 */
package com.app.hero.model

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** The app's one Gson instance. */
object GsonHolder {
    private val gson = Gson()

    fun gson(): Gson = gson

    fun encode(value: Any?): String = gson.toJson(value)

    fun toJsonObject(json: String): JsonObject = JsonParser.parseString(json).asJsonObject
}
