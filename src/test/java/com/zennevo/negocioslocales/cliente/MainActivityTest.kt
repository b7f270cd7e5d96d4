/*
 * Drives MainActivity through its view tree in Robolectric. The tests cover a province choice
 * filling the municipalities and surviving as a draft, the catalog narrowing by search text,
 * category and place, and the error shown when no server is running. Views are found by walking
 * the decor view, so their order on screen decides which one each lookup gets.
 */
package com.zennevo.negocioslocales.cliente

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Depth-first order makes index 0 the province spinner and index 1 the municipality spinner.
     */
    private fun spinners(activity: MainActivity) = views(activity.window.decorView).filterIsInstance<Spinner>()

    @Test
    fun choosingAProvinceFillsItsMunicipalitiesAndKeepsTheDraft() {
        val (province, municipality) = spinners(openMain())
        // Position 2 is Matanzas: the placeholder comes first, then the provinces in map order.
        province.setSelection(2)
        // Three items are expected: a placeholder plus Matanzas' two municipalities.
        idleUntil { municipality.count == 3 }
        assertEquals(listOf("Selecciona un municipio", "Matanzas", "Cárdenas"), (0 until 3).map { municipality.getItemAtPosition(it) })
        val drafts = RuntimeEnvironment.getApplication().getSharedPreferences("nl_cliente_draft", Context.MODE_PRIVATE)
        assertEquals("Matanzas", drafts.getString("provincia", null))
        // A newly opened activity must start with the province taken from the draft.
        assertEquals("Matanzas", spinners(openMain())[0].selectedItem)
    }

    @Test
    fun showsTheBackendsBusinessesAndEachFilterNarrowsThem() = BackendStandIn().use {
        val activity = openMain()
        val all = activity.waitForCatalog()
        // Both the Cerrado and Abierto labels are expected, so the data holds open and closed
        // businesses.
        listOf("Panadería La Espiga", "Mercado Cárdenas", "Floristería Palma", "Cerrado", "Abierto").forEach { assertTrue(it, all.contains(it)) }

        // Upper-case text, yet Panadería La Espiga must match, so the search is expected to ignore
        // case and look beyond the name.
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("DULCES")
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Buscar" }.performClick()
        val searched = activity.waitForCatalog()
        assertTrue(searched.contains("Panadería La Espiga") && searched.contains("Dulcería El Merengue"))
        assertFalse(searched.contains("Pizzería Bella Napoli"))

        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "Dulces" }.performClick()
        val category = activity.waitForCatalog()
        assertTrue(category.contains("Dulcería El Merengue"))
        assertFalse(category.contains("Panadería La Espiga"))

        // A search sent just before the saved category comes back later and must not replace it.
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("Medicamentos")
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "Buscar" }.performClick()
        // The category tap follows the search at once, so both requests are in flight together.
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "Dulces" }.performClick()
        // Gives the earlier search's answer time to arrive before the screen is read.
        Thread.sleep(1_000)
        val latest = activity.waitForCatalog()
        assertTrue(latest.contains("Dulcería El Merengue"))
        assertFalse(latest.contains("Farmacia Central"))

        // Clearing the text leaves only the place filters for the next loads.
        views(activity.window.decorView).filterIsInstance<EditText>().single().setText("")
        val (province, municipality) = spinners(activity)
        province.setSelection(1)
        activity.waitForCatalog()
        // Position 3 is the third municipality after the placeholder of the province at position
        // 1.
        municipality.setSelection(3)
        val place = activity.waitForCatalog()
        assertTrue(place.contains("Pizzería Bella Napoli"))
        assertFalse(place.contains("Panadería La Espiga"))
    }

    @Test
    fun unreachableBackendShowsTheError() {
        // No server is started here, so the offline error with no saved content is expected.
        assertTrue(openMain().waitForCatalog().contains("Sin conexión y sin contenido guardado todavía."))
    }
}
