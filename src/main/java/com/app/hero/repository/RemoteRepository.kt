package com.app.hero.repository

object RemoteRepository {
    // Tells the server how to send the reply body; sent as the "Encryption" request header.
    enum class Encryption {
        UNENCRYPTED,
    }
}
