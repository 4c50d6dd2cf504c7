/*
 * Draws a full-screen welcome layout with a glowing logo, a heading and a two-line message stacked
 * at the top, and two full-width buttons pinned to the bottom. It keeps no state. Each button only
 * calls back into the caller: onStart for the filled button and onNoDevice for the outlined one.
 * Navigation is left to whoever hosts this composable.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellaro.touch.R
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.bricolage
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.textC
import com.wellaro.touch.ui.theme.textStrong

/** Karşılama ekranı — cihazı telefonla yönet. */
@Composable
fun WelcomeScreen(onStart: () -> Unit, onNoDevice: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Makes instrument the default font for every Text below. The heading overrides it with
        // bricolage, and the other texts set no family of their own.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument),
        ) {
            // The two padding calls add up to 28dp on each side, 48dp on top and 32dp at the
            // bottom. spacedBy also puts 16dp between every pair of children, spacers included.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp, vertical = 0.dp)
                    .padding(top = 48.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With the top padding and the 16dp gap after this spacer, the halo starts 48 + 24
                // + 16 = 88dp below the top of the surface.
                Spacer(Modifier.height(24.dp))
                Box(
                    Modifier.size(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The gradient radius is in pixels, not dp, so how far it reaches depends on
                    // density. At density 2 the box is 400px wide and its edge is 200px from the
                    // center, so the clip cuts the fade two thirds of the way to bg.
                    Box(
                        Modifier
                            .size(200.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    colors = listOf(
                                        accent.copy(alpha = 0.35f),
                                        bg,
                                    ),
                                    radius = 300f,
                                ),
                            ),
                    )
                    // Drawn after the halo, so it sits on top of it. At 132dp it leaves a 34dp
                    // ring of glow on each side.
                    Image(
                        painter = painterResource(R.drawable.wellaro_logo),
                        contentDescription = "Wellaro",
                        modifier = Modifier.size(132.dp),
                    )
                }

                // Together with the 16dp gaps on either side of it, this spacer leaves 48dp
                // between the halo and the heading.
                Spacer(Modifier.height(16.dp))
                Text(
                    "Cihazını telefonunla yönet",
                    color = textStrong,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bricolage,
                    textAlign = TextAlign.Center,
                    lineHeight = 34.sp,
                )
                // The explicit newline fixes the break between the two sentences instead of
                // leaving it to wrapping.
                Text(
                    "Güvendiğin kişi uzaktan bağlanır.\nİstediğin an DUR'a basarsın.",
                    color = textC,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )
                // Takes all leftover height and pushes both buttons to the bottom edge. When the
                // content already fills the screen, this spacer gets no height.
                Spacer(Modifier.weight(1f))
                // Primary action, coloured with accent and onAccent. It is 54dp tall, against 52dp
                // for the outlined button below.
                Button(
                    onClick = onStart,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = onAccent,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                ) { Text("Başlayalım →", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
                // Secondary action. It only calls onNoDevice, and what happens next is up to the
                // caller.
                OutlinedButton(
                    onClick = onNoDevice,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                ) { Text("Sunucu adresi gir (gelişmiş)") }
            }
        }
    }
}
