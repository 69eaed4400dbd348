/*
 * Declares Retrofit suspend calls that read and write the whole state document at one endpoint.
 */
package com.teldefen.hmr

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ErpApi {
    @GET("api/state.php")
    suspend fun getState(): StateResponse

    @POST("api/state.php")
    suspend fun saveState(@Body body: SaveRequest): SaveResponse
}
