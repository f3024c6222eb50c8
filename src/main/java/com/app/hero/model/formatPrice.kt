package com.app.hero.model

import android.content.res.Resources
import com.app.hero.ui.R

/** The price with its currency, e.g. "100 coins". */
fun Payable.formatPrice(resources: Resources): String =
    resources.getString(if (payType == PayType.DIAMOND) R.string.price_diamond else R.string.price_coin, payPrice)
