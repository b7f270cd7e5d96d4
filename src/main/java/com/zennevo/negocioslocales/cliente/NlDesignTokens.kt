/*
 * Shared color palette as packed ARGB ints from Color.rgb, fully opaque, for views that set colors
 * in code.
 */
package com.zennevo.negocioslocales.cliente

import android.graphics.Color

object NlDesignTokens {
    val background = Color.rgb(246, 248, 250)
    val surface = Color.WHITE
    val surfaceRaised = Color.rgb(246, 248, 252)
    val outline = Color.rgb(215, 220, 229)
    val primary = Color.rgb(232, 175, 59)
    val primaryStrong = Color.rgb(16, 35, 63)
    val primaryContainer = Color.rgb(255, 246, 214)
    /**
     * Same value as primaryStrong, so text on surfaces uses the strong primary tone.
     */
    val onSurface = Color.rgb(16, 35, 63)
    val onSurfaceMuted = Color.rgb(83, 96, 113)
    val danger = Color.rgb(217, 45, 45)
    val dangerContainer = Color.rgb(255, 240, 240)
    val success = Color.rgb(24, 116, 76)
    val successContainer = Color.rgb(228, 248, 241)
    val cartBlue = Color.rgb(8, 100, 232)
}
