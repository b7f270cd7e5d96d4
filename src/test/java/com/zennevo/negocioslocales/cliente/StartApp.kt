package com.zennevo.negocioslocales.cliente

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: runs the backend stand-in, opens MainActivity in Robolectric and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = BackendStandIn().use { println(openMain().waitForCatalog()) }
}
