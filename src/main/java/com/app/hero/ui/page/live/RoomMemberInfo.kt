package com.app.hero.ui.page.live

import member.MemberCard
import com.app.hero.model.BaseMemberInfo
import com.app.hero.model.Displayable
import com.app.hero.model.MemberInfo
import com.google.gson.annotations.SerializedName as FieldName
import com.google.gson.annotations.Expose as JsonOptions

data class RoomMemberInfo(
        @JsonOptions(serialize = false, deserialize = false)
        override var userId: String = "0",
        @FieldName("b")
        override val userName: String = "",
        @FieldName("a")
        override val userAvatar: String = "",
        @FieldName("c")
        val userGender: Int = 0,
        @FieldName("d")
        val userLevel: Int = 1,
        @FieldName("g")
        private val attention: Int = 0,
        @FieldName("fname")
        val family: String? = null,
        @FieldName("h")
        val description: String = "",

        @FieldName("headDressType")
        override val decorType: Int? = null,
        @FieldName("headDress")
        override val decorData: String? = null,

        @FieldName("ac")
        override val levelIcon: String = "",
        @FieldName("ad")
        val _levelIconW: String = "0",
        @FieldName("ae")
        val _levelIconH: String = "0",
        @FieldName("j")
        val fansCount: Int = 0,
        @FieldName("at")
        val attentionCount: Int = 0,
        @FieldName("f")
        val province: String? = null,
        @FieldName("f1")
        val city: String? = null,

        @FieldName("cu")
        val allCarUrl: String? = null,
        val kgId: String = "",
        @FieldName("ri")
        val intimacyLevel: Int = -1,
        @FieldName("cp")
        val coupling: List<Any> = emptyList(),
        @FieldName("rl")
        val relations: List<IntimacyItemL> = emptyList(),
        @FieldName("cl")
        val car: List<Any> = emptyList(),
        @FieldName("cr")
        val carPrefix: String? = null,

        @FieldName("af")
        val userLiveLevel: Int = 1,

        @FieldName("figureImgUrl")
        override val figureImgUrl: String? = null,
        @FieldName("fi1")
        override val staticImgUrl: String? = null,
        @FieldName("fi2")
        override val dynamicImgUrl: String? = null,
        @FieldName("fi3")
        val _dynamicImgType: String? = null,
        @FieldName("fi4")
        val _showType: String? = null,
        @FieldName("fs")
        override val figureShow: List<FigureShow1>? = null,
        @FieldName("fb")
        override val figureBackground: List<FigureBackground1>? = null,

        @FieldName("photo")
        val photos: List<String>? = null,

        ) : BaseMemberInfo(), MemberInfo, Displayable, TimeSlotSource {

    // A missing or non-numeric value gives null rather than 0; for example "fi4": "3" gives 3 and
    // "x" gives null.
    override val defaultColorRes: Int?
        get() = _showType?.toIntOrNull()

    // Parsed the same way from the "fi3" string, so non-numeric input gives null.
    override val defaultIconRes: Int?
        get() = _dynamicImgType?.toIntOrNull()

    // Built on first access and kept for the life of this instance.
    val figureShowInfo: MemberCard? by lazy { resolve() }

    // Any non-zero value counts as followed, so "g": 2 or -1 gives true.
    fun isAttention() //关注标识
        = attention != 0



}
