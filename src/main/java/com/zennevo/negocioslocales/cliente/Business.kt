/*
 * Immutable record of one business in the catalog, filled in by the repository from the server's
 * JSON.
 */
package com.zennevo.negocioslocales.cliente

/**
 * Fields from rating onward have defaults: zero values, open, and null coordinates when unknown.
 */
data class Business(
    val id: Int,
    val name: String,
    val description: String,
    val category: String,
    val location: String,
    val logo: String,
    val cover: String,
    val featured: Boolean,
    val phone: String,
    val address: String,
    val hours: String,
    val rating: Double = 0.0,
    val reviewCount: Int = 0,
    val open: Boolean = true,
    val deliveryFee: Double = 0.0,
    val deliveryMinutes: Int = 0,
    val latitude: Double? = null,
    val longitude: Double? = null
)
