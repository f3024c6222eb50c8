package com.welrafen.okelive

/** A user of the room's song queue as the live SDK lists them. */
data class QueueUser(val userId: Long, val userName: String, val haveCar: Boolean = false)
