/*
 * Reads the bundled devices.json asset and turns each object in its "cihazlar" array into a
 * DeviceProfile, keeping the array's order. load reads the whole asset as text, and parse maps one
 * object, handing command lists to namedList and custom patterns to patternList. A missing
 * required key throws JSONException, while missing optional arrays become empty lists.
 */
package com.wellaro.touch.ble

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** assets/devices.json dosyasını okuyup DeviceProfile listesine çevirir. */
object DeviceCatalog {
    fun load(context: Context): List<DeviceProfile> {
        // use closes the reader even if readText throws; the asset is opened and parsed again on
        // every call.
        val json = context.assets.open("devices.json").bufferedReader().use { it.readText() }
        val arr = JSONObject(json).getJSONArray("cihazlar")
        return (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }

    private fun parse(o: JSONObject): DeviceProfile {
        val k = o.getJSONObject("komutlar")
        // Integer.decode accepts "0x"-prefixed hex or decimal, so "0x1234" gives 4660; dogrulandi
        // defaults to false when absent.
        return DeviceProfile(
            id = o.getString("id"),
            ad = o.getString("ad"),
            protokolAilesi = o.getString("protokolAilesi"),
            companyId = Integer.decode(o.getString("companyId")),
            onekler = strList(o.getJSONArray("onekler")),
            dur = k.getString("dur"),
            yogunluk = namedList(k.optJSONArray("yogunluk")),
            hazirDesenler = namedList(k.optJSONArray("hazirDesenler")),
            led = namedList(k.optJSONArray("led")),
            ozelDesenler = patternList(o.optJSONArray("ozelDesenler")),
            dogrulandi = o.optBoolean("dogrulandi", false),
        )
    }

    /**
     * Takes a non-null array because onekler is read with getJSONArray, which throws when the key
     * is absent.
     */
    private fun strList(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    private fun namedList(a: JSONArray?): List<NamedCommand> =
        if (a == null) emptyList() else (0 until a.length()).map {
            val o = a.getJSONObject(it)
            NamedCommand(o.getString("ad"), o.getString("hex"))
        }

    private fun patternList(a: JSONArray?): List<CustomPattern> =
        if (a == null) emptyList() else (0 until a.length()).map {
            val o = a.getJSONObject(it)
            val adims = o.getJSONArray("adimlar")
            CustomPattern(
                o.getString("ad"),
                (0 until adims.length()).map { i ->
                    val s = adims.getJSONObject(i)
                    // Each step's hex and sure are both required.
                    PatternStep(s.getString("hex"), s.getLong("sure"))
                }
            )
        }
}
