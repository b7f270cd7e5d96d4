/*
 * Sends requests to the server's single PHP endpoint, naming the action as a query parameter and
 * treating a 2xx JSON reply with a true "ok" flag as success. GET replies are stored in per-action
 * files, keyed so that public data and each token's data stay apart. A stored copy is handed back
 * at once and then checked in the background by sending its SHA-256 hash as If-None-Match. All
 * network work, including multipart uploads, runs on one shared pool, and callbacks from it arrive
 * on worker threads.
 */
package com.zennevo.negocioslocales.cliente

import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApiClient(private val session: SessionManager) {
    /**
     * At most three requests run at once; further calls wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun request(method: String, action: String, data: JSONObject? = null, auth: Boolean = false, done: (Result<JSONObject>) -> Unit) {
        // Authenticated caches are keyed by the token's last 24 characters, so a new token starts
        // with empty caches.
        val owner = if (auth) "auth_" + session.token.takeLast(24) else "public_"
        // Every character that is not a letter, digit or underscore becomes an underscore, e.g.
        // public action "negocios?id=5" gives "repository_public_negocios_id_5".
        val cacheKey = "repository_" + owner + action.replace(Regex("[^A-Za-z0-9_]"), "_")
        val instantCache = if (method == "GET") readPersistentCache(cacheKey) else null
        // Written on the caller's thread before the task is queued; the worker only reads it.
        var foregroundCompleted = false

        // Deliver the cached copy right away; the network result follows only if it differs.
        if (method == "GET" && instantCache != null) {
            foregroundCompleted = true
            // So a cached GET can call done twice: here on the caller's thread, and again from the
            // worker if the server returns changed content or an error.
            done(Result.success(JSONObject(instantCache)))
        }

        executor.execute {
            try {
                val url = URL("${session.server}/api/v1/index.php?action=$action")
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = method
                    connectTimeout = 12000
                    readTimeout = 18000
                    setRequestProperty("Accept", "application/json")
                    if (auth && session.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${session.token}")
                    if (data != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // The body must be written before responseCode is read, because reading
                        // responseCode sends the request.
                        outputStream.use { it.write(data.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    // The hash of the cached body serves as the ETag for conditional requests.
                    if (method == "GET" && instantCache != null) setRequestProperty("If-None-Match", hash(instantCache))
                    val code = responseCode
                    // A 304 means the copy already delivered is current, so no second callback is
                    // made.
                    if (method == "GET" && code == HttpURLConnection.HTTP_NOT_MODIFIED) return@with
                    // Non-2xx bodies come from errorStream, so the server's JSON "mensaje" can be
                    // shown.
                    val body = BufferedReader(InputStreamReader(if (code in 200..299) inputStream else errorStream)).use { it.readText() }
                    val json = JSONObject(body)
                    if (code in 200..299 && json.optBoolean("ok")) {
                        if (method == "GET") {
                            val oldHash = instantCache?.let(::hash)
                            val newHash = hash(body)
                            // An identical hash means nothing changed even without a 304, so the
                            // caller is not notified again and the file is not rewritten.
                            if (oldHash == newHash) return@with
                            writePersistentCache(cacheKey, body)
                        }
                        done(Result.success(json))
                    } else {
                        done(Result.failure(IllegalStateException(json.optString("mensaje", "Error $code"))))
                    }
                }
            } catch (error: Exception) {
                if (method == "GET" && instantCache != null) {
                    if (!foregroundCompleted) done(Result.success(JSONObject(instantCache)))
                } else if (!foregroundCompleted) {
                    done(Result.failure(IllegalStateException("Sin conexión y sin contenido guardado todavía.", error)))
                }
            }
        }
    }

    private fun readPersistentCache(key: String): String? {
        val cacheFile = session.persistentCacheFile(key)
        // If the file exists but cannot be read, this returns null and skips the session fallback.
        if (cacheFile.isFile) return runCatching { cacheFile.readText() }.getOrNull()

        // Fall back to the session cache and copy it into the persistent file.
        val migrated = session.cacheGet(actionFromCacheKey(key)) ?: return null
        runCatching {
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeText(migrated)
        }
        return migrated
    }

    private fun actionFromCacheKey(key: String): String {
        // substringAfter returns "" when "public_" is absent, so authenticated keys use the text
        // after the last underscore, e.g. a key ending in "_perfil" gives "perfil".
        val publicName = key.substringAfter("public_", "").takeIf { it.isNotBlank() }
        return publicName ?: key.substringAfterLast("_")
    }

    private fun writePersistentCache(key: String, value: String) {
        // Write failures are ignored, and a later read simply misses the file.
        runCatching {
            val cacheFile = session.persistentCacheFile(key)
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeText(value)
        }
    }

    private fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Lowercase hex with two digits per byte gives 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun uploadFile(action: String, fields: Map<String, String>, file: File, mimeType: String, done: (Result<JSONObject>) -> Unit) {
        executor.execute {
            try {
                // The millisecond suffix varies the boundary, which must not occur inside any
                // part's content.
                val boundary = "----NLBoundary" + System.currentTimeMillis()
                val url = URL("${session.server}/api/v1/index.php?action=$action")
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 30000
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    if (session.token.isNotBlank()) setRequestProperty("Authorization", "Bearer ${session.token}")
                    // writeBytes keeps only the low byte of each char, which is why field values
                    // are encoded to UTF-8 separately.
                    DataOutputStream(outputStream).use { output ->
                        fields.forEach { (name, value) ->
                            output.writeBytes("--$boundary\r\n")
                            output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                            output.write(value.toByteArray(Charsets.UTF_8))
                            output.writeBytes("\r\n")
                        }
                        // The file part is named "foto" only for action "perfil-foto"; every other
                        // action sends it as "comprobante".
                        val fileField = if (action == "perfil-foto") "foto" else "comprobante"
                        output.writeBytes("--$boundary\r\n")
                        output.writeBytes("Content-Disposition: form-data; name=\"$fileField\"; filename=\"${file.name}\"\r\n")
                        output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                        FileInputStream(file).use { it.copyTo(output) }
                        // The closing delimiter ends with "--" to mark the end of the multipart
                        // body.
                        output.writeBytes("\r\n--$boundary--\r\n")
                        output.flush()
                    }
                    val code = responseCode
                    val body = BufferedReader(InputStreamReader(if (code in 200..299) inputStream else errorStream)).use { it.readText() }
                    val json = JSONObject(body)
                    if (code in 200..299 && json.optBoolean("ok")) {
                        done(Result.success(json))
                    } else {
                        done(Result.failure(IllegalStateException(json.optString("mensaje", "No se pudo enviar el comprobante ($code)."))))
                    }
                }
            } catch (error: Exception) {
                // Any exception, such as a missing file or a reply that is not valid JSON, ends in
                // this one failure, with no cached fallback.
                done(Result.failure(IllegalStateException("No se pudo enviar el comprobante. Revisa tu conexión e inténtalo nuevamente.", error)))
            }
        }
    }
}
