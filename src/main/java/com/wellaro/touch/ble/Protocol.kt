package com.wellaro.touch.ble

/** İletişim protokolü yardımcıları. */
object Protocol {

    /** "A7 01 00 0F AA 7D" -> byte[]. Hem büyük hem küçük harfi (f7, ff…) kabul eder. */
    fun hexToBytes(s: String): ByteArray {
        // Only spaces are stripped; any other separator makes toInt throw.
        val clean = s.replace(" ", "")
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * Komut hex değerini sabit anahtar 0x708773 ile XOR'lar ve sonucu
     * en az 6 haneli büyük harf hex olarak döndürür.
     */
    fun deriveChannel2(cmdHex: String): String {
        // The XOR changes only the low 24 bits: "000001" gives "708772".
        val mixed = cmdHex.replace(" ", "").toLong(16) xor 0x708773L
        return "%06X".format(mixed)
    }
}
