package com.wellaro.touch.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.wellaro.touch.R

// One variable font file per family; each weight is selected through
// variation settings so a single resource serves every weight.
private fun bric(w: Int) = Font(R.font.bricolage_grotesque, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)))
/**
 * FontWeight(w) lets the family match a requested weight, while the variation setting makes the
 * variable font actually render at w.
 */
private fun inst(w: Int) = Font(R.font.instrument_sans, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)))

// Bricolage Grotesque at weights 600 and 700.
val bricolage = FontFamily(bric(600), bric(700))

// Instrument Sans at weights 400 to 700.
val instrument = FontFamily(inst(400), inst(500), inst(600), inst(700))
