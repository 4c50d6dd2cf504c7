/*
 * Downloads and installs the offered update, or first sends the user to the install-permission
 * screen and asks them to retry.
 */
package com.wellaro.touch

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.wellaro.touch.update.AppUpdater

/** İzin yoksa ayarlara yollar; varsa indir + kur. Başarıda güncelleme bilgisini temizler. */
suspend fun installUpdate(
    activity: MainActivity,
    up: AppUpdater.Info,
    updateBusy: MutableState<Boolean>,
    updateInfo: MutableState<AppUpdater.Info?>,
) {
    // Busy is cleared before returning because the user must grant permission and start again.
    if (!AppUpdater.canInstall(activity)) {
        updateBusy.value = false
        AppUpdater.openInstallPermission(activity)
        Toast.makeText(activity, "Kurmak için bu kaynaktan yüklemeye izin verin, sonra tekrar deneyin.", Toast.LENGTH_LONG).show()
        return
    }
    val apk = AppUpdater.download(activity, up.url, up.size)
    // Info is cleared only when a file was downloaded and install reports success; otherwise it
    // stays for a retry.
    if (apk != null && AppUpdater.install(activity, apk)) updateInfo.value = null  // kurucu açıldı
    else Toast.makeText(activity, "Güncelleme başarısız, tekrar deneyin.", Toast.LENGTH_SHORT).show()
    // Reached on both download outcomes, so busy never stays set after an attempt.
    updateBusy.value = false
}
