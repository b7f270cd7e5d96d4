/*
 * Holds client session state: a fixed server address, a stored token, prefixed string cache
 * entries in private shared preferences, and per-key offline files named by hash.
 */
package com.zennevo.negocioslocales.cliente

import android.content.Context

import java.io.File
import java.security.MessageDigest

class SessionManager(private val context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("nl_cliente", Context.MODE_PRIVATE)

    val server: String
        get() = DEFAULT_SERVER

    /**
     * Yields an empty string, never null, when no token is stored.
     */
    val token: String
        get() = preferences.getString("token", "").orEmpty()

    /**
     * Returns null on a miss; the prefix keeps cache keys apart from the token entry.
     */
    fun cacheGet(key: String): String? = preferences.getString("repository_cache_$key", null)

    fun cachePut(key: String, value: String) {
        preferences.edit().putString("repository_cache_$key", value).apply()
    }

    // The key is hashed so any string maps to a safe, fixed-length file name.
    fun persistentCacheFile(key: String): File {
        // The 32 digest bytes become 64 hex characters.
        val safeName = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val dir = File(context.applicationContext.filesDir, "nl_offline_cache")
        val file = File(dir, "$safeName.json")
        // Only the directory is created; the file itself may not exist yet.
        file.parentFile?.mkdirs()
        return file
    }

    companion object {
        const val DEFAULT_SERVER = "https://backend.example/negocios_locales"
    }
}
