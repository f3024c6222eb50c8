/*
 * Sends text as a final input result; isFinal is the integer 1, isInput boolean true.
 */
package com.app.hero.ui.page.live.utils

internal class InputTextBuilder(private val text: String) : (MutableMap<String, Any>) -> Unit { override fun invoke(message: MutableMap<String, Any>) { message["method"] = "infoAppInputTextResponse"; message["isFinal"] = 1; message["result"] = text; message["isInput"] = true } }
