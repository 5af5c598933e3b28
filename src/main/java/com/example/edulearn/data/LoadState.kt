package com.example.edulearn.data

/**
 * A 3-state result of loading a piece of content:
 *  - Loading      -> load in flight
 *  - Loaded(data) -> load succeeded; data = the content (may be a legitimately
 *                    empty list). This is an HONEST result, not an error.
 *  - Failed       -> load failed, with a reason.
 *                    noNetwork=true means "no signal" specifically.
 *
 * Keeping Failed distinct from an empty Loaded lets the UI tell a failure apart
 * from "no content".
 */
sealed class LoadState<out T> {
    /** The success data, or null. */
    fun dataOrNull(): T? = (this as? Loaded)?.data

    /**
     * A data object gives Loading a readable toString and stable equality.
     */
    data object Loading : LoadState<Nothing>()
    data class Loaded<T>(val data: T) : LoadState<T>()
    /**
     * Because LoadState is covariant, Failed fits any LoadState<T>; dataOrNull returns null for
     * it, as for Loading.
     */
    data class Failed(val reason: String, val noNetwork: Boolean = false) : LoadState<Nothing>()
}
