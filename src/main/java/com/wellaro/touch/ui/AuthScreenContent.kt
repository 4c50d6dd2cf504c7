/*
 * Renders one form that switches between sign-in and registration through isRegister. It keeps no
 * state of its own: every field value, the error and info texts and the busy flag come from the
 * caller, and each edit or tap goes back through a callback. A field only changes on screen when
 * the caller passes the new value back in. Submitting hands the current values to onRegister or
 * onLogin. Switching mode calls onModeChange and then onClearMessages, so messages from the
 * previous mode do not linger.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.borderC
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.success
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

// Kimlik doğrulama ekranının içeriği - giriş ve kayıt formu
@Composable
internal fun AuthScreenContent(
    isRegister: Boolean,
    onModeChange: (Boolean) -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    error: String?,
    info: String?,
    busy: Boolean,
    onRegister: (email: String, password: String, name: String) -> Unit,
    onLogin: (email: String, password: String) -> Unit,
    onClearMessages: () -> Unit,
) {
    // The column scrolls so the form stays reachable when the soft keyboard or a short screen cuts
    // the height. The two padding calls stack, giving 24dp on each side plus 72dp at the top and
    // 32dp at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 72.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Wellaro Touch",
            color = textStrong,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bricolage,
        )
        Text(
            text = if (isRegister) "Hesap oluştur" else "Giriş yap",
            color = textC,
            fontSize = 15.sp,
        )

        // One color set is shared by every field, so the fields look the same in both modes.
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textStrong,
            unfocusedTextColor = textStrong,
            focusedBorderColor = accent,
            unfocusedBorderColor = borderC,
            cursorColor = accent,
            focusedLabelColor = accent,
            unfocusedLabelColor = textMuted,
        )

        // The name field exists only in register mode. In login mode the name parameter is still
        // taken in, but it is neither shown nor passed to onLogin.
        if (isRegister) {
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                label = { Text("Ad soyad") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
        }
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            label = { Text("E-posta") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
        )
        // The supporting text under the password field appears only when registering. It is
        // display text only, and this composable checks none of the rules it lists.
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("Şifre") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors,
            visualTransformation = PasswordVisualTransformation(),
            supportingText = {
                if (isRegister) Text("En az 8 karakter, büyük/küçük harf, rakam ve özel karakter.")
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
        )

        // Error and info are each shown only when non-null, so both can appear together, with
        // error above info.
        if (error != null) Text(error, color = danger, fontSize = 13.sp)
        if (info != null) Text(info, color = success, fontSize = 13.sp)

        // Blank means empty or whitespace only. For example, in login mode an email of "a@b" with
        // a password of three spaces gives false. In register mode the name must also be
        // non-blank. Because busy forces false, a second submit cannot start while a request is
        // running.
        val canSubmit = !busy &&
            email.isNotBlank() &&
            password.isNotBlank() &&
            (!isRegister || name.isNotBlank())

        Button(
            onClick = {
                if (isRegister) onRegister(email, password, name) else onLogin(email, password)
            },
            enabled = canSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent,
                contentColor = onAccent,
            ),
        ) {
            // While busy, a spinner replaces the label. The button is also disabled at that time
            // because canSubmit is false.
            if (busy) {
                CircularProgressIndicator(color = onAccent, strokeWidth = 2.dp)
            } else {
                Text(
                    text = if (isRegister) "Kayıt ol" else "Giriş yap",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Toggling flips the mode and clears the messages, but it leaves the field values alone,
        // so email and password carry over into the other mode.
        TextButton(
            onClick = {
                onModeChange(!isRegister)
                onClearMessages()
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text(
                text = if (isRegister) "Zaten hesabın var mı? Giriş yap"
                else "Hesabın yok mu? Kayıt ol",
                color = accent,
            )
        }
    }
}
