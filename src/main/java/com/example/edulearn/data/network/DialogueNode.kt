package com.example.edulearn.data.network

/**
 * A node of an authored dialogue branch graph, identified by [id]; a node with a [terminal]
 * value ends the branch.
 */
data class DialogueNode(
    val id: String,
    val npc: String? = null,
    val choices: List<DialogueChoice>? = null,
    val terminal: String? = null,
    val reflection: String? = null,
)
