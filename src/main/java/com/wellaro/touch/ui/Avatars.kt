/*
 * Draws emoji avatars on coloured circles and lets the user pick a new emoji and colour in a
 * dialog. AvatarBubble turns a palette index into a background through avatarColorAt, so any
 * index, even one out of range, renders. AvatarPickerDialog keeps its own draft selection, seeded
 * from the current values and shown live in a preview bubble. Only the confirm button reports the
 * draft through onPick; cancelling or dismissing drops it.
 */
package com.wellaro.touch.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.onAccent
import com.wellaro.touch.ui.theme.surfaceC
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong

// Цветной аватар: эмодзи на фоне, цвет задаётся индексом в палитре [avatarColorAt].

// Стартовый набор эмодзи для выбора.
val AvatarEmojis = listOf(
    "✦", "❤", "🔥", "🌙", "💜", "🫧", "🦋", "🌊", "⚡",
    "🍒", "🌹", "🖤", "⭐", "🌸", "🪩", "🔮",
)

/**
 * Colour indices are positions in this list, so reordering or removing entries changes what a
 * given index shows; indices 6 and above, and negative ones, fall back to the first colour through
 * avatarColorAt.
 */
val AvatarColors = listOf(
    Color(0xFFB972FF), Color(0xFF9830FF), Color(0xFFFF7A95),
    Color(0xFF7EE0B0), Color(0xFF5B8DEF), Color(0xFFF2B705),
)

// Индекс вне палитры даёт первый цвет.
fun avatarColorAt(idx: Int): Color = AvatarColors.getOrElse(idx) { AvatarColors[0] }

// Кружок аватара: фон цвета colorIdx, по центру эмодзи. Если onClick != null — кликабелен.
// Размер — диаметр в dp.
@Composable
fun AvatarBubble(
    emoji: String,
    colorIdx: Int,
    sizeDp: Int,
    onClick: (() -> Unit)? = null,
) {
    // Size comes before background so the circle fills the whole diameter; the click handler is
    // added only when onClick is non-null, so a display-only bubble gets no click handling at all.
    val mod = Modifier
        .size(sizeDp.dp)
        .background(avatarColorAt(colorIdx), CircleShape)
        .let { if (onClick != null) it.clickable { onClick() } else it }

    Box(modifier = mod, contentAlignment = Alignment.Center) {
        // The glyph is scaled to the bubble, e.g. sizeDp 64 gives 28.8 sp.
        Text(emoji, fontSize = (sizeDp * 0.45).sp)
    }
}

@Composable
fun AvatarPickerDialog(
    currentEmoji: String,
    currentColorIdx: Int,
    onPick: (emoji: String, colorIdx: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so the draft is seeded only when the dialog first enters composition;
    // later changes to currentEmoji or currentColorIdx do not reset it.
    var selEmoji by remember { mutableStateOf(currentEmoji) }
    var selColorIdx by remember { mutableIntStateOf(currentColorIdx) }

    // Confirm calls onPick before onDismiss, so the caller receives the choice before it is asked
    // to close the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onPick(selEmoji, selColorIdx); onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = onAccent),
            ) { Text("Выбрать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Аватар", color = textStrong) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Превью текущего выбора.
                Box(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The preview shows the unconfirmed draft, so it updates on every tap in the
                    // palette or grid.
                    AvatarBubble(selEmoji, selColorIdx, 64)
                }

                // Палитра цветов.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Only the swatch whose index equals the draft gets a 3 dp ring; if
                    // currentColorIdx is outside the palette, no ring shows while the preview
                    // falls back to the first colour.
                    AvatarColors.forEachIndexed { i, c ->
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(c, CircleShape)
                                .border(
                                    width = if (i == selColorIdx) 3.dp else 0.dp,
                                    color = textStrong,
                                    shape = CircleShape,
                                )
                                .clickable { selColorIdx = i },
                        )
                    }
                }

                // Сетка эмодзи для выбора.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    modifier = Modifier.size(width = 280.dp, height = 170.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection is matched by string equality, so an emoji not in the list leaves
                    // every cell unhighlighted.
                    items(AvatarEmojis) { e ->
                        val selected = e == selEmoji
                        // Six 40 dp cells plus five 8 dp gaps make exactly the 280 dp grid width;
                        // the 16 emojis fill three rows, 136 dp, inside the 170 dp height.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .background(if (selected) accent else surfaceC, CircleShape)
                                .border(1.dp, if (selected) accent else textMuted.copy(alpha = 0.3f), CircleShape)
                                .clickable { selEmoji = e },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(e, fontSize = 20.sp)
                        }
                    }
                }
            }
        },
        containerColor = surfaceC,
    )
}
