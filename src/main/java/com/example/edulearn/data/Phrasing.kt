package com.example.edulearn.data

import java.util.Random

/**
 * Runtime phrasing variation for facilitator messages.
 *
 * Conversational acknowledgements and lesson-navigation prompts ("Tap NEXT")
 * are built in code; this picks, at random, from a few equivalent phrasings so
 * the learner hears varied language while the meaning stays the same.
 */
object Phrasing {
    /**
     * One unseeded generator is shared by every call, so the chosen phrasing differs between runs
     * and cannot be predicted in tests.
     */
    private val rng = Random()

    /**
     * An empty list returns an empty string instead of letting nextInt(0) throw. Only the literal
     * {name} is substituted, after the pick. Values such as word or heard are already interpolated
     * when the list is built, so a {name} inside them is replaced too. Options without {name}
     * ignore the name.
     */
    private fun pick(options: List<String>, name: String): String =
        if (options.isEmpty()) ""
        else options[rng.nextInt(options.size)].replace("{name}", name)

    /** Warm acknowledgement when an answer is correct. {name} is the child's name. */
    fun correctAnswer(name: String): String = pick(
        listOf(
            "Beautiful, {name}!",
            "Yes — that's it.",
            "Exactly right, {name}.",
            "Well done. That's the one.",
            "Perfect, {name}.",
            "Yes! You've got it.",
            "Lovely work.",
        ),
        name,
    )

    /** Gentle encouragement on a wrong answer; [expected], when given, is
     *  appended as the answer. */
    fun gentleRetry(name: String, expected: String? = null): String {
        // The phrase is picked first, so the answer, when given, always comes last.
        val base = pick(
            listOf(
                "Almost there. Try once more for me, {name}.",
                "So close. Listen again — and try.",
                "Don't worry, {name}. Take a breath. Try once more.",
                "Nearly. Let's try that one again together.",
                "It's all right, {name}. One more try.",
            ),
            name,
        )
        // Only null omits the answer sentence. An empty expected still appends it, with empty
        // quotes, after one space.
        return if (expected != null) "$base The answer is \"$expected\"." else base
    }

    // ─────────────────────────────────────────────────────────────────────
    // Pronunciation-challenge variants
    //
    // Feedback lines used by the speaking-practice task.
    // ─────────────────────────────────────────────────────────────────────

    fun pronunciationGreat(name: String, word: String): String = pick(
        listOf(
            "Beautiful, {name}. That was perfect.",
            "Yes — that's how you say \"$word\".",
            "Lovely pronunciation, {name}.",
            "Yes! \"$word\" — exactly right.",
            "Well said, {name}.",
        ),
        name,
    )

    /**
     * Every option quotes the word, so the child always hears the target even when their name is
     * left out.
     */
    fun pronunciationRetry(name: String, word: String): String = pick(
        listOf(
            "Almost — try \"$word\" once more for me.",
            "Nearly there, {name}. Listen, then say it: \"$word\".",
            "Close. Once more — \"$word\".",
            "Take your time, {name}. Say \"$word\" again.",
        ),
        name,
    )

    /**
     * Prompt for when no speech was heard. Unlike [pronunciationRetry], this does
     * not claim the child said the wrong thing.
     */
    fun micDidntHearRetry(name: String): String = pick(
        listOf(
            "Hmm, I didn't hear you, {name}. Let's try again — say it now.",
            "I couldn't hear that one. Speak up a little, {name}. Try again.",
            "{name}, I'm still listening. Say it once more, nice and clear.",
        ),
        name,
    )

    /**
     * Calm, non-pressuring prompt inviting the child to tap the microphone.
     */
    fun micTapToTry(name: String): String = pick(
        listOf(
            "When you're ready, {name}, tap the microphone and say it.",
            "Tap the big microphone button, {name}, then say the word.",
            "No rush, {name}. Tap the microphone whenever you want to try.",
        ),
        name,
    )

    /**
     * Feedback when a different word was heard instead of the target.
     * [heard] is what was transcribed; [target] the expected word.
     * The phrasing tells the child what they actually said.
     */
    fun pronunciationHeardOther(name: String, heard: String, target: String): String = pick(
        listOf(
            "Hmm, that sounded like \"$heard\". This one is \"$target\", {name}. Listen, then say it.",
            "I heard \"$heard\" — but we want \"$target\". Try it once more, {name}.",
            "Close, {name}. That was \"$heard\". Listen carefully: \"$target\". Say it again.",
        ),
        name,
    )

    /**
     * Every option repeats the word, so the target is heard once more before moving on.
     */
    fun pronunciationMoveOn(name: String, word: String): String = pick(
        listOf(
            "Good effort, {name}. That word was \"$word\". Let's keep going.",
            "Nice try, {name}. We'll come back to \"$word\". Moving on.",
            "That's all right, {name}. \"$word\" — say it with me next time. On we go.",
        ),
        name,
    )

    // ─────────────────────────────────────────────────────────────────────
    // Friendly lesson guidance
    //
    // Warm, teacher-like lines for when a lesson begins, when the learner
    // needs to advance, and when they reach the final round. They mention
    // device UI by name (NEXT / CONTINUE / EXIT).
    // ─────────────────────────────────────────────────────────────────────

    // Activity introductions.

    fun activityIntroTapAndHear(name: String, count: Int): String = pick(
        listOf(
            "Tap each one to hear me say it, {name}.",
            "{name}, look at each one. Tap any of them to hear me say it.",
            "Tap them in any order, {name}, and listen carefully to each.",
            "Here we have $count for today. Tap any one to hear it, {name}.",
        ),
        name,
    )

    /**
     * count is used in only one option; the other phrasings never mention it.
     */
    fun activityIntroListenAndTap(name: String, count: Int): String = pick(
        listOf(
            "Listen carefully, {name}. I will say one — you find it.",
            "{name}, your ears are working now. I say it, you tap it. Ready?",
            "We have $count rounds. I say — you find. Ready, {name}?",
        ),
        name,
    )

    fun activityIntroFillTheVowel(name: String): String = pick(
        listOf(
            "Time to fill in the missing letter, {name}. Listen, then choose.",
            "{name}, I'll say a word. You pick the letter that's missing.",
            "Now we make words together, {name}. Pick the right vowel for each one.",
        ),
        name,
    )

    fun activityIntroListenAndRepeat(name: String): String = pick(
        listOf(
            "Now your turn to speak, {name}. I say it, you say it back.",
            "{name}, I want to hear your voice. I will say each one — then you repeat it.",
            "Repeat after me, {name}. Don't worry if it's not perfect — just try.",
        ),
        name,
    )

    // In-round directives — short invitations for an individual choice
    // screen.

    fun roundDirective(target: String, name: String): String = pick(
        listOf(
            "Find the $target. Tap it.",
            "Now — $target. Where is it, {name}?",
            "Show me the $target.",
            "Tap on $target.",
        ),
        name,
    )

    fun listeningNow(name: String): String = pick(
        listOf(
            "I'm listening, {name}.",
            "Go on, {name}, say it.",
            "Your turn — say it now.",
        ),
        name,
    )

    // Lesson-progress prompts.

    fun tapNext(name: String): String = pick(
        listOf(
            "Now tap NEXT to keep going, {name}.",
            "Good. Tap NEXT, {name}.",
            "{name}, press NEXT to move on.",
            "Tap NEXT when you're ready, {name}.",
        ),
        name,
    )

    /**
     * Every option here points at NEXT, while tapContinue points at CONTINUE.
     */
    fun tapContinueLast(name: String): String = pick(
        listOf(
            "That was the last one, {name}. Tap NEXT to finish this part.",
            "Lovely — that's all the rounds, {name}. Press NEXT to continue.",
            "{name}, you've done them all. Tap NEXT.",
        ),
        name,
    )

    fun tapContinue(name: String): String = pick(
        listOf(
            "Beautiful, {name}. Tap CONTINUE to move on.",
            "Well done. Press CONTINUE, {name}.",
            "Now tap CONTINUE to keep going, {name}.",
            "{name}, when you're ready, tap CONTINUE.",
        ),
        name,
    )

    /**
     * Closing line — kept short, warm, and pointed at the on-screen EXIT
     * button.
     */
    fun closingNavigation(name: String, tutorLabel: String): String = pick(
        listOf(
            "Tap EXIT at the top, {name}, to go back to your timetable.",
            "Press EXIT up at the top to head back, {name}. See you next time.",
            "When you're ready, {name}, press EXIT at the top of the screen.",
            "Press EXIT to return to your timetable, {name}. Lovely class today.",
        ),
        name,
    )
}
