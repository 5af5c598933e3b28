package com.example.edulearn.data

import java.time.LocalDate

/**
 * Morning assembly greeting — picked per day, deterministic on the calendar date.
 *
 * Why deterministic? So the same learner opens the home screen and sees the same
 * greeting all day, not a different one every recomposition. The day's pick is
 * seeded from the calendar epoch-day, so two devices in different time zones may
 * see different greetings.
 *
 * Message copy is voice-first, calm, plain English (no exclamation fatigue).
 */
object MorningAssembly {

    /**
     * The index comes from the epoch day modulo the list size, so seven entries repeat on a
     * seven-day cycle. Reordering, adding or removing an entry changes which greeting every date
     * gets.
     */
    private val templates: List<String> = listOf(
        // [Warm welcome — for a returning learning day]
        "Good morning, {name}. I am Principal Olubunmi. Today is a fresh page — every line you read, every number you write, is yours forever. Take it one small step at a time. We are proud you are here.",
        // [Encouragement — pace, don't speed]
        "Welcome back, {name}. The smallest, steady learners go the furthest. Don't worry about how fast — worry about showing up. That is half the work, and you have already done it today.",
        // [Reminder — learning is yours]
        "Hello, {name}. Education is the one thing nobody can take from you. Every letter you learn this morning belongs to you for life. Mr Diego, Aunty Priya, and the whole faculty are walking with you.",
        // [Empathy — she is not alone]
        "{name}, I want you to remember this: it is never, ever too late to learn. People your age are starting today all over the world — Brazil, India, Lagos, Manchester. You are not alone. Let us begin.",
        // [Empowerment — small wins]
        "Good morning, {name}. There is no shame in learning. There is only shame in being kept from it. You broke that today by opening this app. The hardest part is behind you.",
        // [Calm reassurance]
        "Welcome, {name}. Today's class is shorter than you think and warmer than you expect. Mistakes are not failures here — they are how the brain stretches. Make a few. We will catch them with you.",
        // [Daily routine anchor]
        "Hello, {name}. A reminder from the staff room: small minutes add up to mighty minds. Five minutes today is better than an hour next week. Just begin. We will do the rest together."
    )

    /**
     * Pick today's message deterministically from the date.
     *
     * @param firstName The learner's first name, substituted for `{name}`.
     * @param date The calendar date to seed from. Defaults to today.
     */
    fun forDate(firstName: String, date: LocalDate = LocalDate.now()): String {
        val seed = date.toEpochDay()
        // Kotlin's % keeps the dividend's sign, so dates before 1970 give a negative remainder.
        // Adding the size and taking the remainder again keeps the index in range. For example, a
        // seed of -1 gives -1, then 6. A seed of 19000 gives index 2.
        val idx = ((seed % templates.size) + templates.size).toInt() % templates.size
        // Every "{name}" in the template is replaced, not only the first.
        return templates[idx].replace("{name}", firstName)
    }

    /**
     * "Day 12 of your learning journey" — anchor the learner's daily ritual.
     * Returns 0 if `enrolmentEpochSec` is missing; otherwise at least 1, with the
     * enrolment day counted as day 1.
     */
    fun daysOfSchool(enrolmentEpochSec: Long, now: LocalDate = LocalDate.now()): Int {
        // Zero or negative is treated as "no enrolment recorded".
        if (enrolmentEpochSec <= 0L) return 0
        // Integer division turns seconds into a UTC epoch day, while `now` is a local date. Near
        // midnight the count can therefore be one day off.
        val enrolDate = LocalDate.ofEpochDay(enrolmentEpochSec / 86_400L)
        // The +1 makes the enrolment day itself day 1. Enrolled on epoch day 19000 and viewed on
        // 19011 gives 12.
        val delta = now.toEpochDay() - enrolDate.toEpochDay() + 1L
        // If `now` falls before the enrolment date, the result is clamped to 1 and never goes
        // lower.
        return delta.coerceAtLeast(1L).toInt()
    }
}
