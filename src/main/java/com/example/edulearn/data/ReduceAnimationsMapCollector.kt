package com.example.edulearn.data

import kotlinx.coroutines.flow.FlowCollector

/** Hands each reduce-animations value on to the downstream collector unchanged. */
class ReduceAnimationsMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(value)
    }
}
