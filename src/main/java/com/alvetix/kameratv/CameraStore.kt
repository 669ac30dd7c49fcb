package com.alvetix.kameratv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Saved cameras and the accent colour, kept in SharedPreferences so they outlive a restart. */
object CameraStore {
    private const val PREFS = "kameratv"
    private const val KEY_CAMERAS = "cameras"
    private const val KEY_ACCENT = "accent"
    private const val DEFAULT_ACCENT = 0xFF3B82F6.toInt()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(ctx: Context): List<Camera> {
        val arr = JSONArray(prefs(ctx).getString(KEY_CAMERAS, "[]"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Camera(o.getString("name"), o.getString("url"))
        }
    }

    fun add(ctx: Context, name: String, url: String) {
        val arr = JSONArray(prefs(ctx).getString(KEY_CAMERAS, "[]"))
        arr.put(JSONObject().put("name", name).put("url", url))
        prefs(ctx).edit().putString(KEY_CAMERAS, arr.toString()).apply()
    }

    fun getAccentColor(ctx: Context): Int = prefs(ctx).getInt(KEY_ACCENT, DEFAULT_ACCENT)
}
