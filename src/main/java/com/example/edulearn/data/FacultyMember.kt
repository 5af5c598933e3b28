package com.example.edulearn.data

/**
 * A faculty member: the avatar a student sees, with a bio and a personal greeting.
 */
data class FacultyMember(
    val id: String,
    val displayName: String,
    val role: String,
    val origin: String,
    val emoji: String,
    val bio: String,
    /** Template greeting; `{name}` is replaced on use. */
    val greetingTemplate: String
) {
    /**
     * Replaces every {name} in one pass, so a name containing {name} is not expanded again.
     */
    fun greeting(name: String): String = greetingTemplate.replace("{name}", name)
}
