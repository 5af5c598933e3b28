package com.example.edulearn

/**
 * The one home of build settings. The server addresses default to the app's own and can be
 * pointed at another host with system properties (e.g. `-Dedulearn.baseUrl=http://127.0.0.1:8080/`).
 */
object BuildConfig {
    const val DEBUG = true

    val BASE_URL: String get() = System.getProperty("edulearn.baseUrl", "https://learning-app.example/")

    val TRANSLATE_URL: String
        get() = System.getProperty("edulearn.translateUrl", "https://translate.googleapis.com/translate_a/single")

    val MODEL_URL: String
        get() = System.getProperty("edulearn.modelUrl", "https://downloads.example/models/vosk-model-en-us.zip")
}
