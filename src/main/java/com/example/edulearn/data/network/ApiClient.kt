/*
 * Builds the app's single shared Retrofit service over one OkHttp client. Every request first
 * passes through logging and then through a header interceptor, which adds fixed headers and the
 * current bearer token.
 */
package com.example.edulearn.data.network

import com.example.edulearn.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in '/', so this build value must
     * end with a slash.
     */
    private val BASE_URL = BuildConfig.BASE_URL

    /**
     * In debug builds BASIC logs only the request line and the response status, size and timing.
     * Release builds log nothing.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
                else HttpLoggingInterceptor.Level.NONE
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(loggingInterceptor)
        // Sends an explicit User-Agent and JSON Accept header, plus the bearer token when signed in.
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "LearningApp/1.3.0 (Android)")
                .header("Accept", "application/json")
                .apply {
                    // The token is read on every request, so signing in or out applies to the next
                    // call without rebuilding the client. A null token sends no Authorization
                    // header.
                    AuthHolder.token?.let { header("Authorization", "Bearer $it") }
                }
                .build()
            chain.proceed(request)
        }
        .build()

    /**
     * Created once, when the object is first accessed, and shared by all callers.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
