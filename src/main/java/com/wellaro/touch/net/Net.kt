package com.wellaro.touch.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Shared HTTP client and the server endpoints. */
object Net {
    /** The system properties wellaro.api / wellaro.ws point a run at another server (the stub). */
    val API_BASE: String = System.getProperty("wellaro.api") ?: "https://api.app.example"
    val WS_URL: String = System.getProperty("wellaro.ws") ?: "wss://api.app.example/ws"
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
