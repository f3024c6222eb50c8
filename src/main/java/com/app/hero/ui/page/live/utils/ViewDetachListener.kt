/*
 * Calls the manager's onViewDetached when the watched view leaves its window; attaching does
 * nothing.
 */
package com.app.hero.ui.page.live.utils

import android.view.View

internal class ViewDetachListener(
    private val attachedView: View,
    private val impl: AIQAManagerImpl,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = Unit

    override fun onViewDetachedFromWindow(view: View) {
        // Removing itself first makes the callback fire at most once.
        attachedView.removeOnAttachStateChangeListener(this)
        impl.onViewDetached()
    }
}
