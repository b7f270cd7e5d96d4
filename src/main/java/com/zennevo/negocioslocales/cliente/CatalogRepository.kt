/*
 * Fetches businesses for a province, municipality, search text and optional category, maps each
 * JSON entry to a Business, and passes the outcome to a callback. A failed request reaches the
 * callback as the same failed Result, unmapped.
 */
package com.zennevo.negocioslocales.cliente

import java.net.URLEncoder

class CatalogRepository(private val api: ApiClient) {
    fun businesses(
        province: String,
        municipality: String,
        search: String,
        category: String = "",
        done: (Result<List<Business>>) -> Unit
    ) {
        // Every value is URL-encoded, so spaces and reserved characters are escaped; an empty
        // category is still sent, as an empty value.
        api.request(
            "GET",
            "negocios&provincia=${encode(province)}&municipio=${encode(municipality)}&q=${encode(search)}&categoria=${encode(category)}"
        ) { result ->
            done(result.map { json ->
                val array = json.optJSONArray("negocios")
                (0 until (array?.length() ?: 0)).map { index ->
                    val item = array!!.getJSONObject(index)
                    // A missing "negocios" array gives an empty list. Rating, count, fee and
                    // minutes try the Spanish key, then the English one, then zero. A missing
                    // "estado" counts as open. Location joins the non-blank names, so with only a
                    // municipio it is just that name.
                    Business(
                        item.getInt("id"),
                        item.optString("nombre"),
                        item.optString("descripcion"),
                        item.optString("categoria"),
                        listOf(item.optString("municipio"), item.optString("provincia")).filter { it.isNotBlank() }.joinToString(", "),
                        item.optString("logo"),
                        item.optString("portada"),
                        item.optBoolean("destacado"),
                        item.optString("telefono"),
                        item.optString("direccion"),
                        item.optString("horario"),
                        item.optDouble("calificacion", item.optDouble("rating", 0.0)),
                        item.optInt("total_calificaciones", item.optInt("review_count", 0)),
                        item.optString("estado", "abierto") == "abierto",
                        item.optDouble("tarifa_envio", item.optDouble("delivery_fee", 0.0)),
                        item.optInt("tiempo_entrega", item.optInt("delivery_minutes", 0)),
                        if (item.has("latitud") && !item.isNull("latitud")) item.optDouble("latitud") else null,
                        if (item.has("longitud") && !item.isNull("longitud")) item.optDouble("longitud") else null
                    )
                }
            })
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
