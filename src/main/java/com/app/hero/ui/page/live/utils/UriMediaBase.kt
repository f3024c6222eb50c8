package com.app.hero.ui.page.live.utils

import android.net.Uri

/** A player of one media [uri]. */
abstract class UriMediaBase(protected val uri: Uri)
