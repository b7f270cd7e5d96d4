/*
 * Runs ApiClient in Robolectric against the server BackendStandIn starts, checking an offline copy
 * that reports only changes, a session cache entry carried into the persistent cache file, and
 * multipart uploads carrying the stored token. The get helper fires one request and collects every
 * callback, because a single request can answer twice: first the saved copy, then fresh data when
 * it differs.
 */
package com.zennevo.negocioslocales.cliente

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val session = SessionManager(context)
    private val api = ApiClient(session)

    /** Sends one GET and returns its callbacks once [expected] have come and a second has passed without more. */
    private fun get(action: String, expected: Int = 1): List<JSONObject> {
        // Callbacks can arrive on another thread, so the list must be thread-safe.
        val results = CopyOnWriteArrayList<Result<JSONObject>>()
        api.request("GET", action) { results.add(it) }
        val end = System.currentTimeMillis() + 15_000
        // Polls every 20 ms for up to 15 seconds until the expected number of callbacks has come.
        while (results.size < expected && System.currentTimeMillis() < end) Thread.sleep(20)
        // The extra second lets an unexpected further callback arrive, so the size checks catch
        // it.
        Thread.sleep(1_000)
        // getOrThrow turns any failed callback into a test failure.
        return results.map { it.getOrThrow() }
    }

    private fun names(json: JSONObject) = (0 until json.getJSONArray("negocios").length()).map { json.getJSONArray("negocios").getJSONObject(it).getString("nombre") }

    @Test
    fun keepsAnOfflineCopyAndDeliversOnlyChanges() {
        BackendStandIn().use { backend ->
            assertEquals(1, get("negocios&provincia=Matanzas").size)
            // A 304 adds no callback to the saved copy.
            assertEquals(listOf("Dulcería El Merengue", "Mercado Cárdenas"), get("negocios&provincia=Matanzas").map(::names).single())
            // Renaming one business changes the response, so the next request should answer twice:
            // the saved list, then the new one.
            backend.data.writeText(backend.data.readText().replace("Mercado Cárdenas", "Mercado del Agro"))
            val changed = get("negocios&provincia=Matanzas", expected = 2)
            assertEquals(listOf("Mercado Cárdenas", "Mercado del Agro"), changed.map { names(it)[1] })
        }
        // Runs after the server has been closed, so the single answer can only be the updated
        // offline copy.
        assertEquals(listOf("Dulcería El Merengue", "Mercado del Agro"), get("negocios&provincia=Matanzas").map(::names).single())
    }

    @Test
    fun movesTheSessionCacheCopyIntoTheFile() {
        val saved = """{"ok":true,"negocios":[{"id":9,"nombre":"Guardado"}]}"""
        // No server runs in this test, so this cache entry is the only source of data.
        session.cachePut("negocios", saved)
        assertEquals(listOf("Guardado"), get("negocios").map(::names).single())
        // The entry must reach the persistent cache file unchanged, character for character.
        assertEquals(saved, session.persistentCacheFile("repository_public_negocios").readText())
    }

    private fun upload(action: String, file: File): Result<JSONObject> {
        val result = LinkedBlockingQueue<Result<JSONObject>>()
        api.uploadFile(action, mapOf("pedido" to "7"), file, "image/jpeg") { result.add(it) }
        // poll gives null after 20 seconds without an answer, and !! then fails the test.
        return result.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun uploadsTheFileUnderItsFieldWithTheToken() = BackendStandIn().use {
        val account = context.getSharedPreferences("nl_cliente", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the token is in place before the upload reads it.
        account.edit().putString("token", "nl-cliente-demo-7f3c2a9e").commit()
        // Binary content with zero and negative bytes checks that the upload keeps every byte
        // unchanged.
        val file = File.createTempFile("comprobante", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, 13, 10, 45, 45, 0, 127)) }
        for ((action, field) in listOf("perfil-foto" to "foto", "pago-pedido" to "comprobante")) {
            val answer = upload(action, file).getOrThrow()
            assertEquals(field, answer.getString("campo"))
            assertTrue(File("target/uploads", answer.getString("archivo")).readBytes().contentEquals(file.readBytes()))
        }
        // With this token the upload must fail, carrying the server's expired-session message as
        // the exception message.
        account.edit().putString("token", "caducado").commit()
        assertEquals("Tu sesión expiró. Inicia sesión de nuevo.", upload("perfil-foto", file).exceptionOrNull()?.message)
    }
}
