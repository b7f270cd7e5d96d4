/*
 * Checks NlMotion's press feedback on a plain View: each touch event is dispatched, then the main
 * looper is advanced 300 ms so any animation completes before the scale is read.
 */
package com.zennevo.negocioslocales.cliente

import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NlMotionTest {
    private val view = View(RuntimeEnvironment.getApplication()).also { NlMotion.attachPress(it) }

    private fun touch(action: Int) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun pressScalesDownAndBack() {
        touch(MotionEvent.ACTION_DOWN)
        // A press is expected to shrink the view to 0.975 of its size.
        assertEquals(0.975f, view.scaleX, 0.001f)
        touch(MotionEvent.ACTION_UP)
        assertEquals(1f, view.scaleX, 0.001f)
    }

    @Test
    fun animatorScaleZeroTurnsMotionOff() {
        // With the animator duration scale at 0, a press must not scale the view and imageLoaded
        // must put the alpha straight to full.
        Settings.Global.putFloat(view.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(1f, view.scaleX, 0.001f)
        view.alpha = 0f
        NlMotion.imageLoaded(view)
        assertEquals(1f, view.alpha, 0.001f)
    }
}
