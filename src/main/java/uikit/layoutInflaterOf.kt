/*
 * Gets the layout inflater of a context, as LayoutInflater.from does.
 */
package uikit

import android.content.Context
import android.view.LayoutInflater

fun layoutInflaterOf(context: Context): LayoutInflater = LayoutInflater.from(context)
