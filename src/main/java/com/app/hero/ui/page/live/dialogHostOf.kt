package com.app.hero.ui.page.live

import androidx.lifecycle.LifecycleOwner

internal fun LifecycleOwner.dialogHostOf(): LoadingDisplay = dialogHost
