/*
 * Pairs a product with a mutable quantity, so a cart can change counts in place.
 */
package com.zennevo.negocioslocales.cliente

data class CartLine(val product: Product, var quantity: Int)
