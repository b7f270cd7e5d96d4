package com.zennevo.negocioslocales.cliente

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: opens MainActivity in Robolectric and prints what its screen shows (see README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = println(openMain().waitForCatalog())
}
