/*
 * Copies a user's id, name, avatar and head-dress fields into a message map, without setting a
 * method key.
 */
package com.app.hero.ui.page.live.utils

internal class UserProfileMessage(
    private val user: IxmeRixAccess,
    private val impl: AIQAManagerImpl
) : Function1<MutableMap<String, Any?>, Unit> {
    override fun invoke(message: MutableMap<String, Any?>) {
        message["userId"] = user.userId
        message["userName"] = user.userName
        message["userIcon"] = user.userAvatar
        message["headDress"] = JsCallCodec.getHeadDress(user)
        message["headDressType"] = user.headDressType
        // Looks up the user's level in the manager's resources, then takes that entry's URL.
        message["userlvUrl"] = impl.resources.getLevel(user.userLevel).getUrl()
    }
}
