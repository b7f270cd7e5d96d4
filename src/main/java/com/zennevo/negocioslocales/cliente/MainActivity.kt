/*
 * Builds the client's catalog screen in code and keeps it in step with ClientViewModel. onCreate
 * stacks province and municipality spinners, a search box and button, the RealtimeController's
 * settings views and a row container inside a ScrollView. It then observes catalogState, and each
 * change rebuilds the rows through render. A load is asked for by the search button, by any
 * municipality selection or by a tap on a row's category, and the realtime callback calls
 * refreshLast. A province stored under provincia in the draft preferences is reselected on the
 * next onCreate.
 */
package com.zennevo.negocioslocales.cliente

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.Observer
import com.zennevo.realtime.RealtimeController

class MainActivity : Activity() {
    /** The provinces offered in the first spinner, each with its municipalities. */
    val locations = mapOf(
        "La Habana" to listOf("Plaza de la Revolución", "Centro Habana", "Playa"),
        "Matanzas" to listOf("Matanzas", "Cárdenas"),
        "Santiago de Cuba" to listOf("Santiago de Cuba", "Palma Soriano")
    )
    private lateinit var viewModel: ClientViewModel
    private lateinit var realtime: RealtimeController
    private lateinit var province: Spinner
    private lateinit var municipality: Spinner
    private lateinit var search: EditText
    private lateinit var rows: LinearLayout
    /**
     * A getter, so the preferences are looked up on every use rather than held in a field.
     */
    private val drafts get() = getSharedPreferences("nl_cliente_draft", MODE_PRIVATE)

    /**
     * Rebuilds the list from scratch on every state, so stale rows never linger; loading label,
     * error and businesses are independent and can all show at once.
     */
    private val render = Observer<CatalogState> { state ->
        rows.removeAllViews()
        // The tests' waitForCatalog polls the screen until this text is gone, so it marks the end
        // of a load.
        if (state.loading) rows.addView(label("Cargando negocios…", NlDesignTokens.onSurfaceMuted))
        state.error?.let { rows.addView(label(it, NlDesignTokens.danger)) }
        state.businesses.forEach { rows.addView(row(it)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dependency chain is built by hand: SessionManager over this context, then ApiClient,
        // CatalogRepository and the view model, with a fresh instance on each onCreate.
        viewModel = ClientViewModel.Factory(CatalogRepository(ApiClient(SessionManager(this)))).create(ClientViewModel::class.java)
        // The callback given to RealtimeController reloads through refreshLast; RealtimeTest
        // expects a data change on the server to reach the open screen this way.
        realtime = RealtimeController(this) { viewModel.refreshLast() }
        province = Spinner(this)
        municipality = Spinner(this)
        search = EditText(this).apply { hint = "Buscar negocios" }
        val searchButton = Button(this).apply { text = "Buscar"; setOnClickListener { load() } }
        rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(NlDesignTokens.background)
        }
        listOf(province, municipality, search, searchButton).forEach { root.addView(it); NlMotion.attachPress(it) }
        // Added before rows, so the realtime settings stay above the business list.
        realtime.addSettings(root)
        root.addView(rows)
        // ScrollView accepts one child, hence the single root layout holding everything.
        setContentView(ScrollView(this).apply { addView(root) })

        // Position 0 is the placeholder, so with the map above "Matanzas" lands at index 2.
        val provinces = listOf("Selecciona una provincia") + locations.keys
        setSpinnerItems(province, provinces)
        // indexOf gives -1 for the empty default or a province no longer listed, and
        // coerceAtLeast(0) turns that into the placeholder; a stored "Matanzas" gives 2.
        province.setSelection(provinces.indexOf(drafts.getString("provincia", "")).coerceAtLeast(0))
        province.onItemSelectedListener = ProvinceSelectedListener(province, this, municipality)
        // Every municipality selection, the placeholder included, starts a load with the current
        // filters.
        municipality.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = load()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // observeForever is not bound to the activity lifecycle, which is why onDestroy removes
        // render explicitly.
        viewModel.catalogState.observeForever(render)
    }

    override fun onStart() { super.onStart(); realtime.start() }
    override fun onResume() { super.onResume(); realtime.resume() }
    /**
     * The realtime controller is stopped before the activity's own stop runs.
     */
    override fun onStop() { realtime.stop(); super.onStop() }
    override fun onDestroy() { viewModel.catalogState.removeObserver(render); super.onDestroy() }

    /**
     * Only results for request code 8201 reach the realtime controller; any other code is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 8201) realtime.permissionResult()
    }

    fun setSpinnerItems(spinner: Spinner, items: List<String>) {
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    /**
     * apply() writes asynchronously, so a read right after sees the new value in memory while the
     * disk write may still be pending.
     */
    fun saveDraftField(field: String, value: String) = drafts.edit().putString(field, value).apply()

    // Placeholder rows (position 0) stand for "any" and are sent as empty strings.
    private fun load() = viewModel.loadBusinesses(
        if (province.selectedItemPosition > 0) province.selectedItem.toString() else "",
        if (municipality.selectedItemPosition > 0) municipality.selectedItem.toString() else "",
        search.text.toString().trim()
    )

    /**
     * Each business becomes a vertical card: bold name, tappable category, location, then a green
     * Abierto or red Cerrado line.
     */
    private fun row(business: Business) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 16, 24, 16)
        setBackgroundColor(NlDesignTokens.surface)
        // Passing the current typeface keeps its family and only adds bold.
        addView(label(business.name, NlDesignTokens.onSurface).apply { setTypeface(typeface, Typeface.BOLD) })
        addView(label(business.category, NlDesignTokens.primaryStrong).apply {
            // A category tap replaces the current results with that category's businesses;
            // MainActivityTest taps "Dulces" this way.
            setOnClickListener { viewModel.loadBusinessesByCategory(business.category) }
            NlMotion.attachPress(this)
        })
        addView(label(business.location, NlDesignTokens.onSurfaceMuted))
        addView(if (business.open) label("Abierto", NlDesignTokens.success) else label("Cerrado", NlDesignTokens.danger))
        // Each rebuilt row runs the reveal motion again, since render creates new views every
        // time.
        NlMotion.reveal(this)
    }

    private fun label(text: String, color: Int) = TextView(this).apply { this.text = text; setTextColor(color) }
}
