package com.app.hero.model

/** Common base of the app's API contracts. */
interface BaseApi
