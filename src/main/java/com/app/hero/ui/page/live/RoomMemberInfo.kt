/*
 * Holds one live-room member's profile, read by Gson from short JSON keys and exposed through the
 * member interfaces it implements. Figure fields that arrive as strings are turned into Int on
 * read. The member card is built by resolve() on first access and then kept.
 */
package com.app.hero.ui.page.live

import member.MemberCard
import com.app.hero.model.BaseMemberInfo
import com.app.hero.model.Displayable
import com.app.hero.model.MemberInfo
import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.Expose

data class RoomMemberInfo(
        @Expose(serialize = false, deserialize = false)
        override var userId: String = "0",
        @SerializedName("b")
        override val userName: String = "",
        @SerializedName("a")
        override val userAvatar: String = "",
        @SerializedName("c")
        val userGender: Int = 0,
        @SerializedName("d")
        val userLevel: Int = 1,
        @SerializedName("g")
        private val attention: Int = 0,
        @SerializedName("fname")
        val family: String? = null,
        @SerializedName("h")
        val description: String = "",

        @SerializedName("headDressType")
        override val decorType: Int? = null,
        @SerializedName("headDress")
        override val decorData: String? = null,

        @SerializedName("ac")
        override val levelIcon: String = "",
        @SerializedName("ad")
        val _levelIconW: String = "0",
        @SerializedName("ae")
        val _levelIconH: String = "0",
        @SerializedName("j")
        val fansCount: Int = 0,
        @SerializedName("at")
        val attentionCount: Int = 0,
        @SerializedName("f")
        val province: String? = null,
        @SerializedName("f1")
        val city: String? = null,

        @SerializedName("cu")
        val allCarUrl: String? = null,
        val kgId: String = "",
        @SerializedName("ri")
        val intimacyLevel: Int = -1,
        @SerializedName("cp")
        val coupling: List<Any> = emptyList(),
        @SerializedName("rl")
        val relations: List<IntimacyItemL> = emptyList(),
        @SerializedName("cl")
        val car: List<Any> = emptyList(),
        @SerializedName("cr")
        val carPrefix: String? = null,

        @SerializedName("af")
        val userLiveLevel: Int = 1,

        @SerializedName("figureImgUrl")
        override val figureImgUrl: String? = null,
        @SerializedName("fi1")
        override val staticImgUrl: String? = null,
        @SerializedName("fi2")
        override val dynamicImgUrl: String? = null,
        @SerializedName("fi3")
        val _dynamicImgType: String? = null,
        @SerializedName("fi4")
        val _showType: String? = null,
        @SerializedName("fs")
        override val figureShow: List<FigureShow1>? = null,
        @SerializedName("fb")
        override val figureBackground: List<FigureBackground1>? = null,

        @SerializedName("photo")
        val photos: List<String>? = null,

        ) : BaseMemberInfo(), MemberInfo, Displayable, TimeSlotSource {

    // Parses the raw string each time it is read: "2" gives 2, while a missing or non-numeric
    // value such as "x" gives null.
    override val showType: Int?
        get() = _showType?.toIntOrNull()

    // Same parsing as showType, applied to the fi3 value.
    override val dynamicImgType: Int?
        get() = _dynamicImgType?.toIntOrNull()

    // Computed once per instance and cached. Being a body property, it is left out of equals,
    // hashCode and copy, so a copy computes it again.
    val figureShowInfo: MemberCard? by lazy { resolve() }

    // Any non-zero value counts as followed: 0 gives false, while 1 or -1 gives true.
    fun isAttention() //关注标识
        = attention != 0



}
