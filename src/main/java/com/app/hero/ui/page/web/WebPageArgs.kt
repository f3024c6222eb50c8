package com.app.hero.ui.page.web

/** What the web page dialog opens. */
data class WebPageArgs(val url: String)
