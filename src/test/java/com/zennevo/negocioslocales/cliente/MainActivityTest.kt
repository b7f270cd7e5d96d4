package com.zennevo.negocioslocales.cliente

import android.content.Context
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun spinners(activity: MainActivity) = views(activity.window.decorView).filterIsInstance<Spinner>()

    @Test
    fun choosingAProvinceFillsItsMunicipalitiesAndKeepsTheDraft() {
        val (province, municipality) = spinners(openMain())
        province.setSelection(2)
        idleUntil { municipality.count == 3 }
        assertEquals(listOf("Selecciona un municipio", "Matanzas", "Cárdenas"), (0 until 3).map { municipality.getItemAtPosition(it) })
        val drafts = RuntimeEnvironment.getApplication().getSharedPreferences("nl_cliente_draft", Context.MODE_PRIVATE)
        assertEquals("Matanzas", drafts.getString("provincia", null))
        assertEquals("Matanzas", spinners(openMain())[0].selectedItem)
    }

    @Test
    fun unreachableBackendShowsTheError() {
        assertTrue(openMain().waitForCatalog().contains("Sin conexión y sin contenido guardado todavía."))
    }
}
