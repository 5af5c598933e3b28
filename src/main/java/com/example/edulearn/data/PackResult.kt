package com.example.edulearn.data

import com.example.edulearn.data.network.Pack

/**
 * Outcome of an attempt to fetch a teaching pack.
 *
 * [Success] carries the pack and the [Source] it was loaded from.
 * [Failure] carries a short human-readable [reason].
 */
sealed class PackResult {
    data class Success(
        val pack: Pack,
        val source: Source,
    ) : PackResult() {
        /**
         * Source records which of memory, disk or network supplied this pack.
         */
        enum class Source { MEMORY, DISK, NETWORK }
    }

    data class Failure(val reason: String) : PackResult()
}
