package com.wellaro.touch.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.wellaro.touch.net.Net
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** In-app update from the update server under Net.API_BASE, and the sideload-to-store channel. */
object AppUpdater {
    data class Info(val versionName: String, val notes: String, val url: String, val size: Long)
    data class Channel(val steersToStore: Boolean, val force: Boolean, val message: String, val storeUrl: String)

    /** A sideloaded install that is not steered to the store. */
    val SIDELOAD = Channel(false, false, "", "")

    private suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        Net.http.newCall(Request.Builder().url("${Net.API_BASE}$path").build()).execute().use {
            if (!it.isSuccessful) error("HTTP ${it.code}")
            JSONObject(it.body!!.string())
        }
    }

    /** The published version when it is newer than the installed one; null otherwise or on any failure. */
    suspend fun check(activity: Activity): Info? = runCatching {
        val o = getJson("/app/update")
        val installed = PackageInfoCompat.getLongVersionCode(
            activity.packageManager.getPackageInfo(activity.packageName, 0))
        if (o.optLong("versionCode") <= installed) null
        else Info(o.getString("versionName"), o.optString("notes"), o.getString("url"), o.getLong("size"))
    }.getOrNull()

    suspend fun channel(activity: Activity): Channel = runCatching {
        val o = getJson("/app/channel")
        Channel(o.optBoolean("steersToStore"), o.optBoolean("force"), o.optString("message"), o.optString("storeUrl"))
    }.getOrDefault(SIDELOAD)

    fun openStore(activity: Activity, url: String) {
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    fun canInstall(activity: Activity): Boolean = activity.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
    }

    /** Fetches the APK into cacheDir/updates/; null when the request fails or the size differs. */
    suspend fun download(activity: Activity, url: String, size: Long): File? = withContext(Dispatchers.IO) {
        val file = File(File(activity.cacheDir, "updates").apply { mkdirs() }, "update.apk")
        val ok = runCatching {
            Net.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                r.isSuccessful && file.outputStream().use { r.body!!.byteStream().copyTo(it) } == size
            }
        }.getOrDefault(false)
        if (ok) file else { file.delete(); null }
    }

    /** Hands the APK to the system package installer; false when it can't be started. */
    fun install(activity: Activity, apk: File): Boolean = runCatching {
        val uri = FileProvider.getUriForFile(activity, "com.wellaro.touch.files", apk)
        activity.startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    }.getOrDefault(false)
}
