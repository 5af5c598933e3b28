/*
 * Cold Boolean flow that, on each collect, collects the source through a
 * ReduceAnimationsMapCollector wrapping the downstream collector.
 */
package com.example.edulearn.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReduceAnimationsMapFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ReduceAnimationsMapCollector(collector))
    }
}
