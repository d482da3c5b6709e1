/*
 * Declares the two store GET endpoints for Retrofit, each giving its Gson-parsed response as an Rx
 * Single.
 */
package com.welrovik.ultralabtools.network

import com.welrovik.ultralabtools.network.models.PackData
import com.welrovik.ultralabtools.network.models.StoreData

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface StoreApi {
    @GET("/api/v3/application/store?platform=1&withTextures=true")
    fun getStoreData(@Query("projectId") projectId: String, @Query("idfa") idfa: String): Single<StoreData>

    @GET("/api/v3/application/pack?platform=1")
    fun getPackData(@Query("projectId") projectId: String, @Query("productId") productId: String, @Query("idfa") idfa: String): Single<List<PackData>>
}
