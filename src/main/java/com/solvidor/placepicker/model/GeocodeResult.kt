/*
 * Moshi-parsed geocoding response, holding a status string and the matched places.
 */
package com.solvidor.placepicker.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeocodeResult(
        val results: List<SimplePlace>,
        val status: String
)
