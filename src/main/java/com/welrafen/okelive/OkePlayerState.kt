/*
 * Lists the states the live SDK's player reports through onOkePlayerStateChange.
 */
package com.welrafen.okelive

enum class OkePlayerState { Close, Buffering, Play, Pause }
