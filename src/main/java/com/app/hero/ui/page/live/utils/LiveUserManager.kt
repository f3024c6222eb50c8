package com.app.hero.ui.page.live.utils

/** Looks up room users' profiles for the AIQA page. */
internal class LiveUserManager(private val repository: AIQARepository) {
    suspend fun getUserInfo(userId: Long): IxmeRixAccess? = repository.userInfo(userId)
}
