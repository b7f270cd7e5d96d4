/*
 * Snapshot of catalog loading: busy flag, the fetched businesses and an optional error message.
 */
package com.zennevo.negocioslocales.cliente

data class CatalogState(
    val loading: Boolean = false,
    val businesses: List<Business> = emptyList(),
    val error: String? = null
)
