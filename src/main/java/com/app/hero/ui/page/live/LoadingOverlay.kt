/*
 * Shows a loading indicator either as a non-cancelable dialog (modal) or as a floating view that
 * does not take input (non-modal). Showing one mode first clears the other, so the two never
 * coexist. The floating view goes into the WindowManager as a panel when the owner's window token
 * is available, and otherwise into the Activity content frame. A tag records which path was used
 * so removal can undo it the same way.
 */
package com.app.hero.ui.page.live

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import binding.LiveLayoutLoadingBinding
import com.app.hero.ui.R
import logging.L
import themes.themedContext
import uikit.buildAlertDialog
import uikit.layoutInflaterOf
import utils.removeFromParent

internal class LoadingOverlay(private val lifecycleOwner: LifecycleOwner) : LoadingDisplay {

    /**
     * Kept as a named lazy delegate so the WindowManager is looked up only when first used.
     */
    private val windowManagerDelegate = lazy {
        lifecycleOwner.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    private val windowManager by windowManagerDelegate

    /**
     * Once show returns, at most one of these is non-null, because each branch clears the other
     * mode first.
     */
    private var loadingDialog: Dialog? = null
    private var loadingView: View? = null

    override fun show(text: String, modal: Boolean) {
        val context = lifecycleOwner.context
        val textView = if (modal) {
            removeLoadingView()
            // The dialog is built and shown once; later modal calls only update its text.
            if (loadingDialog == null) {
                loadingDialog = buildAlertDialog(context, R.style.Live_Theme_Dialog_Loading) {
                    setView(R.layout.live_layout_loading)
                    setCancelable(false)
                }
                loadingDialog?.show()
            }
            loadingDialog?.findViewById<TextView?>(R.id.loading_text)
        } else {
            dismissDialog()
            if (loadingView == null) {
                loadingView = LiveLayoutLoadingBinding.inflate(
                    layoutInflaterOf(themedContext(context, R.style.Live_Theme))
                ).root
                val windowToken = getWindowToken()
                if (windowToken == null) {
                    // 窗口尚无 token，直接挂到 Activity 的内容容器上
                    val activity = lifecycleOwner as? Activity ?: (lifecycleOwner as? Fragment)?.activity
                    if (activity != null) {
                        // The true tag marks content-frame attachment, so removeLoadingView
                        // detaches it from its parent instead of going through WindowManager.
                        loadingView?.tag = true
                        val contentView = activity.window.decorView.findViewById<FrameLayout>(android.R.id.content)!!
                        contentView.addView(loadingView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
                    }
                } else {
                    // 窗口已稳定，直接添加到 WindowManager
                    val layoutParams = WindowManager.LayoutParams(
                        WRAP_CONTENT,
                        WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSPARENT
                    ).apply {
                        this.gravity = Gravity.CENTER
                        // The token binds the panel to the owner's window; the not-focusable and
                        // not-touchable flags let input pass to the window beneath.
                        this.token = windowToken
                        this.title = "Loading Window"
                    }
                    windowManager.addView(loadingView, layoutParams)
                }
            }
            loadingView?.findViewById<TextView?>(R.id.loading_text)
        }
        // Empty text hides the label while the rest of the loading layout stays visible.
        textView?.visibility = if (text.isNotEmpty()) VISIBLE else GONE
        textView?.text = text
    }

    override fun dismiss() {
        // Exceptions from either step are logged and not rethrown.
        try {
            dismissDialog()
            removeLoadingView()
        } catch (e: Exception) {
            L.d(e, "dismiss")
        }
    }


    private fun dismissDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun removeLoadingView() {
        // A view without the tag was added through WindowManager and is removed synchronously.
        loadingView?.takeIf { it.tag == true }?.removeFromParent()
            ?: loadingView?.let { windowManager.removeViewImmediate(it) }
        loadingView = null
    }

    /**
     * Returns null for a Fragment whose view has no token yet, or for any other owner type, which
     * sends show down the content-frame path.
     */
    private fun getWindowToken(): IBinder? {
        return when (lifecycleOwner) {
            is Activity -> lifecycleOwner.window?.decorView?.applicationWindowToken
            is Fragment -> lifecycleOwner.view?.windowToken
            else -> null
        }
    }
}
