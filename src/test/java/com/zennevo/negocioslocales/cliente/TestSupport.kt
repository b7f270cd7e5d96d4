package com.zennevo.negocioslocales.cliente

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File
import java.time.Duration

/** Runs the main looper, its clock moving on, until [done] holds, for at most 15 seconds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Opens MainActivity as the launcher does and gives its window focus. */
fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    Shadow.extract<ShadowViewRootImpl>(it.window.decorView.parent as ViewRootImpl).callWindowFocusChanged(true)
}

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

fun screenText(activity: MainActivity) =
    views(activity.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

/** Waits until the catalog has loaded or failed, and returns the text on the screen. */
fun MainActivity.waitForCatalog(): String {
    var text = ""
    idleUntil { text = screenText(this); !text.contains("Cargando negocios") }
    return text
}

/** Runs the backend stand-in (stubs/Backend.java) in its own JVM on a copy of stubs/data.tsv. */
class BackendStandIn : AutoCloseable {
    val data: File = File.createTempFile("backend", ".tsv").also { File("stubs/data.tsv").copyTo(it, overwrite = true) }
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java", data.path)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()

    init {
        check(process.inputStream.bufferedReader().readLine().orEmpty().contains("listening")) { "the backend stand-in did not start" }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
