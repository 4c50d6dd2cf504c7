package com.wellaro.touch

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.wellaro.touch.net.ApiClient
import com.wellaro.touch.net.ApiResult
import com.wellaro.touch.net.ProfileStore
import com.wellaro.touch.net.RelayState
import com.wellaro.touch.net.TokenStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class AuthTest : AppHarness() {
    private fun mail() = "u${System.nanoTime()}@t.io"
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun token() = runBlocking { TokenStore(app).get() }
    private fun relayUp() = waitFor { compose.activity.relayState == RelayState.Connected }

    private fun login(email: String, password: String) {
        type("E-posta", email); type("Şifre", password)
        button("Giriş yap").performClick(); settle()
    }

    private fun signIn(p: Peer) { p.token; tap("Başlayalım →"); login(p.email, p.password); relayUp() }

    @Test
    fun register() {
        val email = mail()
        tap("Başlayalım →"); tap("Hesabın yok mu? Kayıt ol")
        type("E-posta", email); type("Şifre", "Parola1!"); type("Ad soyad", "  ")
        button("Kayıt ol").assertIsNotEnabled()
        type("Ad soyad", "Ada Kaya")
        button("Kayıt ol").performClick()
        waitText("Kayıt alındı", substring = true)
        assertEquals("Ada Kaya", profile().displayName)
        Peer(email).token // the account was stored: it signs in
        button("Kayıt ol").performClick()
        waitText("Bu e-posta zaten kayıtlı.")
    }

    @Test
    fun logIn() {
        val p = Peer(mail()).also { it.token }
        tap("Başlayalım →"); login(p.email, "Yanlis1!")
        waitText("E-posta veya şifre hatalı.")
        field("Şifre").performTextClearance(); type("Şifre", p.password)
        button("Giriş yap").performClick()
        tap("Ayarlar")
        waitText("Bağlı")
        assertEquals(p.name, profile().displayName)
        assertEquals(true, token()!!.isNotEmpty())
    }

    @Test
    fun logOut() {
        signIn(Peer(mail()))
        tap("Ayarlar")
        button("Çıkış yap").performScrollTo().performClick()
        waitText("Hesabın yok mu? Kayıt ol")
        assertNull(token()); assertEquals("", profile().email)
    }

    @Test
    fun relayExpirySignsOutThenSignInWorksAgain() {
        val p = Peer(mail())
        signIn(p)
        Stub.server.expire(p.email)
        waitText("Oturum süresi doldu, tekrar giriş yap.")
        assertNull(token()); assertEquals("", profile().email)
        login(p.email, p.password); relayUp()
    }

    @Test
    fun pushRegisteredOnSignIn() {
        val p = Peer(mail()).also { it.token }
        tap("Başlayalım →"); login(p.email, p.password)
        waitFor { Stub.server.pushTokens(p.email).isNotEmpty() }
    }
}

@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    init { Stub.server } // Net reads its endpoints once per JVM: the stub's, before ApiClient touches Net
    private val server = MockWebServer()
    private val tokens = TokenStore(ApplicationProvider.getApplicationContext())
    private val api by lazy { ApiClient(tokens = tokens, base = server.url("/").toString().trimEnd('/')) }
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun errorsComeFromServerTextElseStatus() = runBlocking {
        reply(409, "<html>"); reply(400, ""); reply(500, "x"); reply(418, "{}"); reply(400, """{"error":"Şifre kısa."}""")
        for (m in listOf("Bu e-posta zaten kayıtlı.", "Geçersiz bilgiler.", "Sunucu hatası. Bilgileri kontrol edin.", "Hata (418).", "Şifre kısa."))
            assertEquals(ApiResult.Err(m), api.register("a@t.io", "Parola1!", "A"))
        val down = ApiClient(tokens = tokens, base = "http://127.0.0.1:1").login("a@t.io", "x")
        assertEquals(true, (down as ApiResult.Err).message.startsWith("Bağlantı hatası: "))
    }

    @Test
    fun tokenRules() = runBlocking {
        tokens.clear()
        assertEquals(ApiResult.Err("Oturum bulunamadı"), api.registerPush("t"))
        assertEquals(0, server.requestCount)
        tokens.set("old"); reply(200, "{}"); reply(401, """{"error":"E-posta veya şifre hatalı."}""")
        assertEquals(ApiResult.Err("Bağlantı hatası: token yok"), api.login("a@t.io", "x"))
        assertEquals(ApiResult.Err("E-posta veya şifre hatalı."), api.login("a@t.io", "x"))
        assertEquals("old", tokens.get())
        reply(200, """{"token":"new"}"""); reply(200, "{}")
        assertEquals(ApiResult.Ok(Unit), api.login("a@t.io", "x"))
        api.registerPush("t")
        repeat(3) { server.takeRequest() }
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun profileFollowsTheAccount() = runBlocking {
        val s = ProfileStore(ApplicationProvider.getApplicationContext())
        s.clear(); s.onRegister("a@t.io", "Ada"); s.setAvatar("🙂", 5); s.onLogin("a@t.io")
        assertEquals(ProfileStore.Profile("a@t.io", "Ada", "🙂", 5), s.profile.first())
        s.onLogin("bob@t.io")
        assertEquals(ProfileStore.Profile("bob@t.io", "bob"), s.profile.first())
    }
}
