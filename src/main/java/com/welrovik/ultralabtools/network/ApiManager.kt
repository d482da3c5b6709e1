/*
 * Builds one shared Retrofit client and StoreApi the first time the object is used. Both lateinit
 * fields are assigned in init, so reading either one runs that setup first.
 */
package com.welrovik.ultralabtools.network

import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiManager {
    private val BASE_URL = System.getProperty("filterloop.store.url")?.plus("/") ?: "https://store.sample-studio.example/"

    /**
     * Connect, write and read each allow 45 seconds.
     */
    private fun httpClient(): OkHttpClient =
            OkHttpClient.Builder()
                    .connectTimeout(45L, TimeUnit.SECONDS)
                    .writeTimeout(45L, TimeUnit.SECONDS)
                    .readTimeout(45L, TimeUnit.SECONDS)
                    .build()

    @JvmStatic
    lateinit var retrofit: Retrofit
    @JvmStatic
    lateinit var storeApi: StoreApi

    init {
        retrofit = Retrofit.Builder()
                .client(httpClient())
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
        storeApi = retrofit.create(StoreApi::class.java)
    }
}
