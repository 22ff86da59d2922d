/*
 * Packages a VOD categories request with the given credentials as a suspend function value, as
 * passed to readApi.
 */
package com.belbenix.multiplayer.data.repository

import okhttp3.ResponseBody
import retrofit2.Response

internal class VodCategoriesCall(
    private val repository: CatalogRepository,
    private val user: String,
    private val pass: String,
) : suspend () -> Response<ResponseBody> {

    override suspend fun invoke(): Response<ResponseBody> {
        return repository.api.getVodCategories(user, pass)
    }
}
