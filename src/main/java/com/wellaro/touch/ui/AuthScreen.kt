/*
 * Holds the login and register form fields as local Compose state and passes each one down with a
 * setter to AuthScreenContent, which draws the form. The busy flag and the error and info texts
 * come from the caller, so this screen only reflects outcomes. onLogin and onClearMessages pass
 * through unchanged.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.instrument

/** Giriş / kayıt ekranı: form durumunu tutar, içeriği AuthScreenContent çizer. */
@Composable
fun AuthScreen(
    busy: Boolean,
    error: String?,
    info: String?,
    onLogin: (email: String, password: String) -> Unit,
    onRegister: (displayName: String, email: String, password: String) -> Unit,
    onClearMessages: () -> Unit,
) {
    // Mode, name and email survive recreation; the password is kept out of saved state.
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Only the font family of the inherited text style is replaced, so every text in the form
        // that reads LocalTextStyle draws in the instrument font.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
            // Each field goes down as a value plus a setter lambda, so the content keeps no copy
            // of its own and every keystroke recomposes from here.
            AuthScreenContent(
                isRegister = isRegister,
                onModeChange = { isRegister = it },
                name = name,
                onNameChange = { name = it },
                email = email,
                onEmailChange = { email = it },
                password = password,
                onPasswordChange = { password = it },
                error = error,
                info = info,
                busy = busy,
                // The content hands over (email, password, name); onRegister takes the name first.
                onRegister = { e, p, n -> onRegister(n, e, p) },
                onLogin = onLogin,
                onClearMessages = onClearMessages,
            )
        }
    }
}
