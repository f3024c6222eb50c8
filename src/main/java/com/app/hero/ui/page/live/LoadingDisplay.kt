package com.app.hero.ui.page.live

/**
 * 可控的 Loading 显示与隐藏接口。
 */
interface LoadingDisplay {
    /**
     * modal defaults to false, so callers get the non-blocking form unless they ask for the
     * dialog.
     */
    fun show(text: String, modal: Boolean = false)
    fun dismiss()
}
