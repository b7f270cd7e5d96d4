/*
 * Immutable banner data: title texts, image, action label and link, priority, update stamp.
 */
package com.zennevo.negocioslocales.cliente

data class ClientBanner(
    val id: Int,
    val title: String,
    val subtitle: String,
    val image: String,
    val actionText: String,
    val actionUrl: String,
    val priority: Int = 0,
    val updatedAt: String = ""
)
