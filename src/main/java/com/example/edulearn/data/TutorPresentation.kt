/*
 * Decides how a tutor is named and greeted. A confident match uses the member's own name and
 * greeting, a match that is not confident uses wording based on its role, and no member gives a
 * generic teacher.
 */
package com.example.edulearn.data

object TutorPresentation {
    data class View(
        val name: String,
        val role: String,
        val origin: String,
        val emoji: String,
        val isPersona: Boolean,
    )

    fun view(member: FacultyMember?, confident: Boolean): View = when {
        member == null -> View("Your teacher", "Teacher", "", "🎓", false)
        confident -> View(member.displayName, member.role, member.origin, member.emoji, true)
        else -> View("Your ${member.role}", member.role, "", member.emoji, false)
    }

    fun greeting(member: FacultyMember?, confident: Boolean, firstName: String): String =
        if (member == null || !confident) {
            val role = member?.role?.lowercase() ?: "teacher"
            "Hello, $firstName. I'll be your $role today. Take your time with me — there's no hurry here, and mistakes are how we learn. I'm glad you're here."
        } else {
            member.greeting(firstName)
        }

    fun withLabel(member: FacultyMember?, confident: Boolean): String =
        if (member == null || !confident) "with your tutor" else "with ${member.displayName}"
}
