package com.example.edulearn.data

/**
 * Linear "what comes next" map for the pathway row. When a student finishes a
 * pack, [next] gives the pack id and display title of the following chapter.
 */
object PathwayChain {

    /**
     * Each key has at most one successor, so every sequence is a single line with no branching. A
     * pack missing from the keys, such as "it-adv-1" or "start-business-1", ends its sequence and
     * next returns null. mapOf keeps only the last entry for a repeated key, so a duplicate key
     * silently replaces the earlier step. The literacy lines run on into catch-up, and catch-up
     * English into work-ready.
     */
    private val chain: Map<String, NextStep> = mapOf(
        // Primary literacy/numeracy sequence.
        "english-phonics-1" to NextStep("english-phonics-2", "Phonics — Part 2"),
        "english-phonics-2" to NextStep("catchup-english-core", "Junior Secondary English Catch-Up"),
        "numeracy-foundation-1" to NextStep("numeracy-foundation-2", "Numeracy Foundation — Part 2"),
        "numeracy-foundation-2" to NextStep("catchup-maths-core", "Junior Secondary Maths Catch-Up"),

        // Catch-up progression into senior secondary.
        "catchup-english-core" to NextStep("catchup-english-sss-core", "Senior Secondary English"),
        "catchup-maths-core" to NextStep("catchup-maths-sss-core", "Senior Secondary Maths"),
        "catchup-english-sss-core" to NextStep("work-comm-1", "Work-Ready: Workplace Communication"),
        "catchup-maths-sss-core" to NextStep("catchup-physics-sss-core", "Senior Secondary Physics"),

        // Work-ready sequence.
        "work-comm-1" to NextStep("get-keep-job-1", "Work-Ready: Get & Keep a Job"),
        "get-keep-job-1" to NextStep("hse-1", "Work-Ready: Health, Safety & Environment"),
        "hse-1" to NextStep("money-work-1", "Work-Ready: Money at Work"),
        "money-work-1" to NextStep("rights-1", "Work-Ready: Workplace Rights"),
        "rights-1" to NextStep("housing-1", "Work-Ready: Housing"),
        "housing-1" to NextStep("start-business-1", "Work-Ready: Start Your Own Business"),

        // Digital-skills sequence.
        "compu-lit-1" to NextStep("support-1", "Digital Skills: Customer Support"),
        "support-1" to NextStep("code-1", "Digital Skills: Programming Basics"),
        "code-1" to NextStep("web-1", "Digital Skills: Build a Website"),
        "web-1" to NextStep("it-net-1", "Digital Skills: IT & Networking"),
        "it-net-1" to NextStep("it-adv-1", "Digital Skills: Advanced IT & Admin"),
    )

    /** Returns the next chapter tease for [packId], or null if none. */
    fun next(packId: String): NextStep? = chain[packId]

    /**
     * The title is written here by hand, not read from the target pack.
     */
    data class NextStep(val packId: String, val displayTitle: String)
}
