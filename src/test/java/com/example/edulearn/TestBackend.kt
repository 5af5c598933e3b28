package com.example.edulearn

import com.example.edulearn.stubs.StubServer

/**
 * Starts the stand-in backend (stubs/) once per JVM on a free port and points the app's settings
 * at it. Robolectric loads classes anew in each sandbox, so "once" is kept in a system property.
 */
object TestBackend {
    private const val KEY = "edulearn.stubs.url"

    fun start(): String = synchronized(System.getProperties()) {
        val url = System.getProperty(KEY) ?: "http://127.0.0.1:${StubServer.start(0).address.port}/".also {
            System.setProperty(KEY, it)
        }
        System.setProperty("edulearn.baseUrl", url)
        System.setProperty("edulearn.translateUrl", url + StubServer.TRANSLATE_PATH)
        System.setProperty("edulearn.modelUrl", url + StubServer.MODEL_PATH)
        url
    }
}
