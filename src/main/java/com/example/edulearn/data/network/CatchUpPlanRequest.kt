package com.example.edulearn.data.network

/** Request body for building a catch-up plan. */
data class CatchUpPlanRequest(
    val subject: String,
    /** Topic id of what the learner needs to improve. */
    val target_topic_id: String? = null,
    /** Free-text description of the target, used when no topic id is given. */
    val target_text: String? = null,
    val country: String? = null,
    val curriculum_family: String? = null,
    val level: String? = null,
    val placement_topic_id: String? = null,
    val diagnostic_answers: Map<String, Boolean>? = null,
)
