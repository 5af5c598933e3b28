/*
 * Describes one activity within a lesson as a single flat record, whose fields cover several
 * activity kinds such as rounds, dialogue nodes, a proof rubric or an artifact spec.
 */
package com.example.edulearn.data.network

/**
 * Only type is non-null. instruction_template, items and rounds must be passed even when null,
 * while every later field defaults to null, so readers must null-check before use.
 */
data class Activity(
    val type: String,
    val instruction_template: String?,
    val items: List<ActivityItem>?,
    val rounds: List<ActivityRound>?,
    val proof: Boolean? = null,
    val brief: String? = null,
    val worked_example_ref: String? = null,
    val templates: List<String>? = null,
    val rubric: ProofRubric? = null,
    val artifact_id: String? = null,
    val scenario: String? = null,
    val questions: List<ActivityItem>? = null,
    val pass_threshold: Double? = null,
    val npc_role: String? = null,
    val tutor_role: String? = null,
    val nodes: List<DialogueNode>? = null,
    val pass_terminals: List<String>? = null,
    val builder: String? = null,
    val spec: ArtifactSpec? = null,
    val duration_seconds: Int? = null,
    val facts_pool_id: String? = null,
    val is_optional: Boolean? = null,
    val celebration_regardless_of_score: Boolean? = null,
)
