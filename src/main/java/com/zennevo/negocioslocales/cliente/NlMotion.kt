/*
 * Small view animation helpers that honor the system animator duration scale: a press scale
 * effect, a fade-in for loaded images and a reset to the resting pose.
 */
package com.zennevo.negocioslocales.cliente

import android.provider.Settings
import android.view.MotionEvent
import android.view.View

object NlMotion {
    fun reveal(view: View, delay: Long = 0L) {
        view.animate().cancel()
        view.alpha = 1f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
    }

    /**
     * Reads the global animator duration scale, taking 1 when unset; 0 means the user turned
     * animations off.
     */
    private fun motionEnabled(view: View): Boolean {
        val scale = Settings.Global.getFloat(
            view.context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        )
        return scale > 0f
    }

    fun attachPress(view: View) {
        view.setOnTouchListener { target, event ->
            if (!target.isEnabled || !motionEnabled(target)) {
                target.animate().cancel()
                target.scaleX = 1f
                target.scaleY = 1f
                return@setOnTouchListener false
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> target.animate()
                    .scaleX(0.975f)
                    .scaleY(0.975f)
                    .setDuration(80)
                    .start()
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> target.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(140)
                    .start()
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            false
        }
    }

    fun imageLoaded(view: View) {
        if (!motionEnabled(view)) {
            view.animate().cancel()
            view.alpha = 1f
            return
        }
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(160).start()
    }
}
