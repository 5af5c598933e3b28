package com.example.edulearn.ui.viewmodels

import android.util.Log

import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.PassportArtifactRequest
import com.example.edulearn.data.network.PassportSkillRequest

/**
 * Records a passed proof task: logs the event, posts each skill as a
 * "proven" passport credential and, when there is artifact content,
 * uploads the artifact. Post failures are logged and otherwise ignored.
 */
internal suspend fun recordProofTaskPass(
    profile: StudentProfile?,
    skills: List<String>,
    artifactId: String?,
    artifactContent: String?,
    model: EduViewModel,
    lesson: Lesson,
    artifactTitle: String?
) {
    // Logged before the student id check, so the attempt is recorded even
    // when nothing is posted to the passport.
    runCatching {
        model.logEvent(
            "proof_task_passed",
            mapOf(
                "lessonId" to lesson.id,
                "skills" to skills,
                "artifactId" to (artifactId ?: ""),
            )
        )
    }
    // Without a student id, nothing is posted to the passport; only the event above is recorded.
    val sid = profile?.studentId ?: return
    // Each skill is posted in its own runCatching, so one failed post does not stop the rest.
    skills.forEach { skill ->
        runCatching {
            model.api.postPassportSkill(
                sid,
                PassportSkillRequest(skillId = skill, state = "proven", lessonId = lesson.id)
            )
        }.onFailure { Log.w("EduViewModel", "passport skill post failed (offline?): ${it.message}") }
    }
    // The artifact is uploaded only when it has both an id and non-blank content.
    if (artifactId != null && artifactContent != null && artifactContent.isNotBlank()) {
        runCatching {
            // The title is cut to 120 characters and the content to 20,000; a null title stays
            // null.
            model.api.postPassportArtifact(
                sid,
                PassportArtifactRequest(
                    artifactId = artifactId,
                    lessonId = lesson.id,
                    title = artifactTitle?.take(120),
                    content = artifactContent.take(20_000)
                )
            )
        }.onFailure { Log.w("EduViewModel", "passport artifact post failed (offline?): ${it.message}") }
    }
}
