package com.app.hero.model

/** What a song challenge counts: time sung, share of gift target, or gift count. */
enum class ChallengeType { Time, GiftPercent, GiftCount }
