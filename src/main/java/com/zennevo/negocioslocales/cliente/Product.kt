/*
 * Immutable product record linked to its business by businessId; defaults let callers omit unit,
 * stock, flags, text prices and counters.
 */
package com.zennevo.negocioslocales.cliente

data class Product(
    val id: Int,
    val businessId: Int,
    val name: String,
    val description: String,
    val category: String,
    val price: Double,
    val image: String,
    val unit: String = "",
    val stock: Int = -1,
    val featured: Boolean = false,
    val sale: Boolean = false,
    val priceText: String = "",
    val oldPriceText: String = "",
    val sold: Double = 0.0,
    val views: Int = 0,
    val reactions: Int = 0,
    val allowReactions: Boolean = false
)
