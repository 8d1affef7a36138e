/*
 * Wraps a non-null list of NewFavoriteModel entries, which Gson maps under the property name
 * favoriteReqs.
 */
package com.evnovik.im.core.model

data class FavoriteModel(
        val favoriteReqs: ArrayList<NewFavoriteModel>
)
