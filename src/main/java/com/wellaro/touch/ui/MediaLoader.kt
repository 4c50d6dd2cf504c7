/*
 * Provides one process-wide Coil ImageLoader whose OkHttp client adds a bearer token to every
 * request. get builds the loader lazily and gives Coil a factory that calls authClient, which
 * builds the client once. Both use double-checked locking on the object with volatile fields. The
 * interceptor keeps cachedToken across requests and reads TokenStore only when the cache is empty
 * or a 401 comes back.
 */
package com.wellaro.touch.ui

import android.content.Context
import coil.ImageLoader
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Media yükleyici (Coil) — KORUMALI (auth'lu) medyayı çeker.
 *
 * Her isteğe `Authorization: Bearer <token>` ekleyen bir OkHttpClient
 * Coil'e bağlanır.
 *
 * Token TokenStore'dan okunur ve bellekte önbelleklenir; 401 olursa token
 * yeniden okunur ve farklıysa bir kez yeniden denenir.
 */
object MediaLoader {

    @Volatile private var loader: ImageLoader? = null
    @Volatile private var client: OkHttpClient? = null

    /** Paylaşımlı Coil ImageLoader — uygulama ömrü boyunca bir tane. */
    fun get(context: Context): ImageLoader {
        // Lock-free fast path; volatile ensures a loader published by another thread is seen here.
        loader?.let { return it }
        synchronized(this) {
            // Re-checked under the lock so two threads that both passed the first check build only
            // one loader.
            loader?.let { return it }
            // Using applicationContext keeps this long-lived singleton from holding on to an
            // Activity.
            val app = context.applicationContext
            val built = ImageLoader.Builder(app)
                .okHttpClient { authClient(app) }
                .build()
            loader = built
            return built
        }
    }

    fun authClient(context: Context): OkHttpClient {
        client?.let { return it }
        synchronized(this) {
            client?.let { return it }
            val built = buildClient(context.applicationContext)
            client = built
            return built
        }
    }

    /** Bellekte önbelleklenmiş bearer (yoksa TokenStore'dan okunur). */
    @Volatile private var cachedToken: String? = null

    private fun buildClient(app: Context): OkHttpClient {
        val store = TokenStore(app)

        val authInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // runBlocking blocks the OkHttp thread while the store is read; a throwing read
                // becomes null, and only a non-null value is cached.
                var token = cachedToken ?: runBlocking {
                    runCatching { store.get() }.getOrNull()
                }?.also { cachedToken = it }

                var response = chain.proceed(withAuth(chain, token))

                // Token yenilendiyse / bayatladıysa bir kez yenile-yeniden-dene.
                if (response.code == 401) {
                    // Clearing first means a failed re-read leaves the cache empty, so the next
                    // request reads the store again instead of reusing the rejected token.
                    cachedToken = null
                    val fresh = runBlocking {
                        runCatching { store.get() }.getOrNull()
                    }
                    if (fresh != null) {
                        cachedToken = fresh
                    }
                    // Retries only for a different non-empty token: if the store returns the same
                    // token A that just got a 401, the 401 response is returned as is. The first
                    // response is closed before the second proceed call.
                    if (!fresh.isNullOrEmpty() && fresh != token) {
                        response.close()
                        token = fresh
                        response = chain.proceed(withAuth(chain, token))
                    }
                }
                return response
            }
        }

        return OkHttpClient.Builder().addInterceptor(authInterceptor).build()
    }

    private fun withAuth(chain: Interceptor.Chain, token: String?): Request {
        val req = chain.request()
        // A null or empty token sends the request without an Authorization header; otherwise
        // header replaces any existing one.
        return if (token.isNullOrEmpty()) req
        else req.newBuilder().header("Authorization", "Bearer $token").build()
    }
}
