package com.example.edulearn.data.network

/**
 * One row of the pack catalogue index.
 */
data class PackSummary(
    val pack_id: String,
    val version: Int,
    val schema_version: Int,
    val subject: String,
    val language: String,
    val tutor: String?,
    val lesson_count: Int,
    val title: String?,
    /**
     * Install target, e.g. `kids` / `school` / `adult` / `all`.
     *
     * May be null; callers fall back to [audienceOrDerived] before
     * rendering a badge or making a filter decision.
     */
    val audience: String? = null,
) {
    /**
     * The pack's audience, derived from [subject] when [audience] is null.
     * A non-null [audience] always wins.
     */
    val audienceOrDerived: String
        get() = when {
            audience != null -> audience
            // Subject matching is exact and case-sensitive, so any subject not listed here derives
            // "all".
            subject == "phonics" -> "kids"
            subject == "numeracy" -> "kids"
            subject == "work-ready" -> "adult"
            subject == "digital-skills" -> "adult"
            subject == "academic-geography" -> "school"
            subject == "academic-maths" -> "school"
            subject == "academic-english" -> "school"
            subject == "academic-tech" -> "school"
            subject == "academic-science" -> "school"
            else -> "all"
        }

    /**
     * Catalogue group for this pack, derived from [subject] and [pack_id].
     * Anything that matches none of the explicit shapes lands in "other".
     */
    val categoryGroup: String
        get() = when {
            // The first matching branch wins, so phonics and numeracy packs stay in "literacy"
            // even if their pack_id contains "-sss-".
            subject in setOf("phonics", "numeracy") -> "literacy"
            subject in setOf("work-ready", "digital-skills") -> "diploma"
            // SSS packs are recognised by their pack_id, not their subject.
            pack_id.contains("-sss-") -> "advanced"
            // Order matters: the pack_id check above runs first, so an academic-english or
            // academic-maths pack whose id contains "-sss-" is grouped as "advanced", not
            // "catchup".
            subject in setOf("academic-english", "academic-maths") -> "catchup"
            else -> "other"
        }

    /**
     * Estimated study duration in weeks:
     *
     *  1. An explicit entry in [DURATION_OVERRIDES] wins.
     *  2. If [lesson_count] > 0, weeks = ceil(lesson_count / 3),
     *     at least 1.
     *  3. Otherwise 2 weeks.
     */
    val durationWeeks: Int
        get() = DURATION_OVERRIDES[pack_id]
            ?: when {
                // Integer ceiling division, e.g. 7 lessons gives (7 + 2) / 3 = 3 weeks, and 1
                // lesson gives 1 week.
                this.lesson_count > 0 -> ((this.lesson_count + 2) / 3).coerceAtLeast(1)
                else -> 2
            }

    /**
     * Overrides are looked up by exact pack_id, so "catchup-maths-sss-core" is 12 weeks whatever
     * its lesson_count.
     */
    companion object {
        /**
         * Per-pack duration overrides, in weeks, used ahead of the
         * lesson-count heuristic in [durationWeeks].
         */
        private val DURATION_OVERRIDES: Map<String, Int> = mapOf(
            // Phonics + numeracy.
            "english-phonics-1" to 4,
            "english-phonics-2" to 4,
            "numeracy-foundation-1" to 4,
            "numeracy-foundation-2" to 4,
            // Catch-up English / Maths.
            "catchup-english-core" to 8,
            "catchup-maths-core" to 8,
            // SSS catch-up English / Maths.
            "catchup-english-sss-core" to 10,
            "catchup-maths-sss-core" to 12,
            // Work skills.
            "work-comm-1" to 2,
            "get-keep-job-1" to 2,
            "hse-1" to 2,
            "money-work-1" to 2,
            "rights-1" to 2,
            "housing-1" to 2,
            "start-business-1" to 3,
            "start-business-2" to 3,
            "work-ready-capstone" to 1,
            // Digital skills.
            "compu-lit-1" to 3,
            "support-1" to 3,
            "code-1" to 4,
            "web-1" to 4,
            "it-net-1" to 4,
            "it-adv-1" to 5,
        )
    }
}
