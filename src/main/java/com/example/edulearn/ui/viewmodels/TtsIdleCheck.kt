/*
 * Reports TTS as idle exactly when it is not speaking.
 */
package com.example.edulearn.ui.viewmodels

internal fun isTtsIdleFrom(speaking: Boolean): Boolean = !speaking
