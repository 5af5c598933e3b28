package com.example.edulearn.data.network

/** Holds the current auth token in memory. */
object AuthHolder {
    /**
     * Volatile makes a write visible to other threads, but updates are not atomic.
     */
    @Volatile
    var token: String? = null
        // A blank token is no token: the request then goes out without an Authorization header.
        set(value) { field = value?.takeIf { it.isNotBlank() } }
}
