/*
 * Robolectric tests for the realtime package: a reload of the open catalog when the data changes,
 * the one-time opt-in dialog and the switch that starts or stops RealtimeService and job 7302, the
 * service notifying only items past its cursor and its Desactivar action, and the job's single
 * pass. They also check refusal of a bad token and RealtimeClient's fallback to a snapshot that
 * rejects a malformed revision. The state the code shares lives in RealtimeState preferences:
 * enabled under settings, token under account, and after in a per-token cursor.
 */
package com.zennevo.realtime

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.widget.Switch
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zennevo.negocioslocales.cliente.BackendStandIn
import com.zennevo.negocioslocales.cliente.idleUntil
import com.zennevo.negocioslocales.cliente.openMain
import com.zennevo.negocioslocales.cliente.screenText
import com.zennevo.negocioslocales.cliente.views
import com.zennevo.negocioslocales.cliente.waitForCatalog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val token = "nl-cliente-demo-7f3c2a9e"
    /**
     * Getters, so every use reads the current system service and preference values.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!
    private val enabled get() = RealtimeState.settings(app).getBoolean("enabled", false)

    private fun signIn(token: String) = RealtimeState.account(app).edit().putString("token", token).commit()

    /**
     * Sets all three preconditions for background updates: a signed-in token, the enabled flag and
     * the notification permission.
     */
    private fun optIn() {
        signIn(token)
        RealtimeState.settings(app).edit().putBoolean("enabled", true).commit()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    }

    @Test
    fun aDataChangeReloadsTheOpenCatalog() = BackendStandIn().use { backend ->
        val activity = openMain()
        activity.waitForCatalog()
        // Only the data changes; no user action follows, so the new name has to arrive on screen
        // through the realtime path.
        backend.data.writeText(backend.data.readText().replace("Café Santiago", "Café Heredia"))
        idleUntil { screenText(activity).contains("Café Heredia") }
    }

    @Test
    fun backgroundUpdatesAreOfferedOnceAndFollowTheSetting() {
        signIn(token)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        openMain()
        // The first opening with a token and permission is expected to show the offer; accepting
        // it turns updates on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Exactly one pending job, id 7302, and RealtimeService started are the expected result of
        // accepting.
        idleUntil { jobs.allPendingJobs.map { it.id } == listOf(7302) }
        assertEquals(RealtimeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Clearing the dialog record lets the next line show that a second opening offers nothing.
        ShadowAlertDialog.reset()
        val again = openMain()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Turning the switch off must stop the service and cancel every pending job.
        views(again.window.decorView).filterIsInstance<Switch>().single().isChecked = false
        assertEquals(RealtimeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(jobs.allPendingJobs.isEmpty())

        RealtimeState.settings(app).edit().putBoolean("enabled", true).commit()
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        // A denied result under code 8201 must turn the setting back off.
        again.onRequestPermissionsResult(8201, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(enabled)
    }

    @Test
    fun theServiceNotifiesOnlyNewItemsAndDesactivarTurnsItOff() = BackendStandIn().use { backend ->
        optIn()
        val service = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1).get()
        // The cursor reaching 2 marks the items already in the data as seen, which is why
        // notification 2 is never posted.
        idleUntil { RealtimeState.cursor(app, token).getInt("after", -1) == 2 }
        // A tab-separated line adds notification 3; the posted notification is expected to use the
        // item id as its id.
        backend.data.appendText("3\tPedido en camino\tTu pedido sale ahora.\n")
        idleUntil { notifications.getNotification(3) != null }
        val extras = notifications.getNotification(3).extras
        assertEquals("Pedido en camino", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tu pedido sale ahora.", extras.getCharSequence(Notification.EXTRA_TEXT))
        assertNull(notifications.getNotification(2))

        // Schedules a job so the next steps can show that Desactivar also cancels it.
        RealtimeJob.schedule(app)
        val desactivar = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("Desactivar", desactivar.title)
        // Delivers the action's stored intent straight to the service, as a tap on Desactivar
        // would.
        service.onStartCommand(shadowOf(desactivar.actionIntent).savedIntent, 0, 2)
        assertFalse(enabled)
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun theJobPostsWhatIsPastTheCursorFromOneSnapshot() = BackendStandIn().use {
        optIn()
        // With the cursor at 1, only item 2 should be posted and item 1 skipped.
        RealtimeState.cursor(app, token).edit().putInt("after", 1).commit()
        val job = Robolectric.buildService(RealtimeJob::class.java).create().get()
        // onStartJob returns true because the work goes on asynchronously; the test then waits for
        // jobFinished with no reschedule.
        assertTrue(job.onStartJob(null))
        idleUntil { shadowOf(job).isJobFinished }
        assertFalse(shadowOf(job).isRescheduleNeeded)
        assertNotNull(notifications.getNotification(2))
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun aRefusedTokenIsRemovedAndExpiredIsBroadcast() = BackendStandIn().use {
        signIn("caducado")
        // A snapshot with a refused token must clear the stored token and broadcast ACTION with
        // expired set to true.
        RealtimeState.client(app, false, false).snapshot()
        assertEquals("", RealtimeState.token(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == RealtimeState.ACTION && it.getBooleanExtra("expired", false) })
    }

    /** A server on the stand-in's address whose stream always fails and whose snapshot is [state]. */
    private fun snapshotOnlyServer(state: () -> String): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/backend.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Binds the same address and port as the server BackendStandIn starts, so the client's
        // normal endpoint reaches this one.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.query.contains("mode=snapshot")) state().toByteArray() else ByteArray(0)
                exchange.sendResponseHeaders(if (body.isEmpty()) 503 else 200, body.size.toLong())
                exchange.responseBody.write(body)
                exchange.close()
            }
            start()
        }
    }

    @Test
    fun theClientFallsBackToTheSnapshotAndRejectsAnInvalidRevision() {
        // Sixty-four lowercase hexadecimal characters make a revision the client accepts.
        var revision = "0123456789abcdef".repeat(4)
        val server = snapshotOnlyServer { """{"revision":"$revision","notification_cursor":4}""" }
        try {
            val states = CopyOnWriteArrayList<JSONObject>()
            val listener = object : RealtimeClient.Listener {
                override fun state(json: JSONObject) { states.add(json) }
                override fun unauthorized() {}
            }
            val endpoint = "https://backend.example/negocios_locales/api/events.php?role=cliente"
            // The stream keeps failing, so the one state that arrives can only come from the
            // snapshot fallback; use closes the client afterwards.
            RealtimeClient(endpoint, "", -1, "", listener).use { it.start(); idleUntil { states.isNotEmpty() } }
            // The same revision in upper case is expected to be rejected with an IOException and
            // to deliver no second state.
            revision = revision.uppercase()
            assertThrows(IOException::class.java) { RealtimeClient(endpoint, "", -1, "", listener).snapshot() }
            assertEquals(1, states.size)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
