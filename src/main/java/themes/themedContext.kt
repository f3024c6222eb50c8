/*
 * Wraps a context so that views inflated from it use the given style theme.
 */
package themes

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.annotation.StyleRes

fun themedContext(context: Context, @StyleRes theme: Int): Context = ContextThemeWrapper(context, theme)
