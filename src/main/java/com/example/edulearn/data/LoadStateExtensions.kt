package com.example.edulearn.data

/** Convenience for list-typed states: the loaded list, or an empty list while loading/failed. */
fun <T> LoadState<List<T>>.dataOrEmpty(): List<T> = dataOrNull().orEmpty()
