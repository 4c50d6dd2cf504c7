/*
 * Checks first launch: the window keeps the screen on, and the welcome screen leads to the sign-in
 * form with email and password fields.
 */
package com.wellaro.touch

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppHarness() {
    @Test
    fun startOpensWelcomeThenAuth() {
        assertTrue(compose.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        waitText("Cihazını telefonunla yönet")
        tap("Başlayalım →")
        waitText("Hesabın yok mu? Kayıt ol")
        field("E-posta").assertExists(); field("Şifre").assertExists()
    }
}
