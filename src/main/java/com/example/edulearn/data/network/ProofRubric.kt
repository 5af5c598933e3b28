/*
 * Holds optional checks for a written proof; every field defaults to null, so any criterion left
 * unset stays null.
 */
package com.example.edulearn.data.network

data class ProofRubric(
    val must_include_sections: List<String>? = null,
    val min_words: Int? = null,
    val max_words: Int? = null,
    val no_all_caps_sentences: Boolean? = null,
    val max_spellcheck_flags: Int? = null,
    val llm_checks: List<String>? = null,
    val required_keywords: List<String>? = null,
    val required_parts: List<String>? = null
)
