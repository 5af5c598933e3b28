package com.example.edulearn.data.network

/**
 * A catch-up plan: an ordered chain of topics leading to a target topic.
 */
data class CatchUpPlan(
    val plan_id: Long,
    val device_id: String? = null,
    val subject: String,
    val pack_id: String? = null,
    val curriculum_family: String? = null,
    val level: String? = null,
    val target_topic_id: String,
    val placement_topic_id: String,
    val position: Int = 0,
    val source: String? = null,
    /** Ordered list of topic ids in the plan. */
    val topic_sequence: List<String> = emptyList(),
    /** Per-topic records of the plan. */
    val topics: List<CatchUpTopic> = emptyList(),
    val next_topic_id: String? = null,
    val complete: Boolean = false,
    val updated_at: Long? = null,
)
