package com.wellaro.touch.ble

/**
 * Bir cihazın tam profili: keşif anahtarları + tüm komutlar.
 * assets/devices.json dosyasından okunur.
 */
data class DeviceProfile(
    val id: String,
    val ad: String,
    val protokolAilesi: String,
    val companyId: Int,
    /** Çerçeve ön ekleri. */
    val onekler: List<String>,
    /** Dur çerçevesi. */
    val dur: String,
    val yogunluk: List<NamedCommand>,
    val hazirDesenler: List<NamedCommand>,
    val led: List<NamedCommand>,
    val ozelDesenler: List<CustomPattern>,
    val dogrulandi: Boolean,
)
