/*
 * Refills the municipality spinner when the province spinner's choice changes, using the
 * province's list from MainActivity's locations map, and saves that province as a draft field.
 */
package com.zennevo.negocioslocales.cliente

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class ProvinceSelectedListener(
    private val province: Spinner,
    private val mainActivity: MainActivity,
    private val municipality: Spinner
): AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is treated as the placeholder, not a real province.
        val selectedProvince = if (position == 0) "" else province.getItemAtPosition(position).toString()
        // An unmatched province gives only the prompt entry.
        val municipios = listOf("Selecciona un municipio") + (mainActivity.locations[selectedProvince] ?: emptyList())
        mainActivity.setSpinnerItems(municipality, municipios)
        // Picking the placeholder refreshes the spinner but keeps the saved draft.
        if (position > 0) mainActivity.saveDraftField("provincia", selectedProvince)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
