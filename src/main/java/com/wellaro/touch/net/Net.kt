package com.wellaro.touch.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Shared HTTP client and the server endpoints. */
object Net {
    const val API_BASE = "https://api.app.example"
    const val WS_URL = "wss://api.app.example/ws"
    /**
     * Built once on first use; 20-second pings let WebSockets detect dead peers.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
