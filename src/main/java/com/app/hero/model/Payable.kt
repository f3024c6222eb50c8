package com.app.hero.model

/** Something that costs a price in a currency before it can be used. */
interface Payable {
    val payPrice: Long
    val payType: PayType
}
