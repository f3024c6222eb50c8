package account

import com.app.hero.ui.page.live.utils.AIQAWebRes

/** The current account is the one the AIQA game plays for (the room owner or the AIQA song's singer). */
val AIQAWebRes.isSpecial: Boolean get() = AccountManager.isSelf(hostId)
