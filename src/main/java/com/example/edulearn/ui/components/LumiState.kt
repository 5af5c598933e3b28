package com.example.edulearn.ui.components

/**
 * All the Lumi (mascot) animation states the app can request.
 *
 * Each state corresponds to a Lottie asset named `lumi_<snake_case>` in `res/raw/`:
 *
 *     LumiMascot(state = LumiState.HighFive)
 */
enum class LumiState {
    /**
     * Renaming an entry changes its rawName, so the matching asset must be renamed too. For
     * example, ConfettiDance resolves to lumi_confetti_dance.
     */
    Idle,
    Welcome,
    Listening,
    Thinking,
    HighFive,
    ThumbsUp,
    Clapping,
    ConfettiDance,
    CapToss,
    EncouragingNod,
    ShowingAnswer,
    Sleeping,
    ReadingAlong,
    WaveGoodbye;

    /** Asset name in `res/raw/` for this state. */
    val rawName: String get() = "lumi_" + name.replace(Regex("(?<!^)([A-Z])")) { "_${it.value}" }.lowercase()

    /** Whether the animation loops forever. */
    val loops: Boolean get() = this in setOf(Idle, Listening, Thinking, ReadingAlong, Sleeping)

    /** Whether the placeholder uses the faster, larger celebratory motion. */
    val excited: Boolean get() = this in setOf(Welcome, HighFive, ThumbsUp, Clapping, ConfettiDance, CapToss)
}
