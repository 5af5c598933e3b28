/*
 * Holds a fixed set of five faculty members as constants and indexes them by their id string in a
 * private map built once, when the object is first used. Callers pass a stored id to byId to get
 * the member back, or null when the id is absent or unknown. Each greeting template carries a
 * {name} placeholder that FacultyMember.greeting fills in with the student's name.
 */
package com.example.edulearn.data

/**
 * The fixed, hand-written set of faculty members, looked up by their id.
 */
object Faculty {

    /**
     * Each constant's id is the key byId resolves, so changing an id string breaks lookups of any
     * value stored under the old one.
     */
    val MR_DIEGO = FacultyMember(
        id = "mr_diego",
        displayName = "Mr Diego",
        role = "Phonics Teacher",
        origin = "Brazil",
        emoji = "🔤",
        bio = "Mr Diego teaches reading the way it's taught all over the world — building words up from sounds: a vowel, then a consonant, then a syllable, then a whole word. He's patient, and he never rushes you.",
        greetingTemplate = "Hello, {name}! I am Mr Diego, and I will be your phonics teacher. Together " +
            "we are going to build up sounds into syllables, and syllables into real words. Take " +
            "your time with me — there is no hurry here. I am very glad to meet you."
    )

    val AUNTY_PRIYA = FacultyMember(
        id = "aunty_priya",
        displayName = "Aunty Priya",
        role = "Numeracy Teacher",
        origin = "India",
        emoji = "🔢",
        bio = "Aunty Priya makes numbers friendly. She uses counters, number bonds and everyday things " +
            "— money, time, sharing — so maths feels like something you already do, just with names " +
            "for it.",
        greetingTemplate = "Namaste, {name}! I am Aunty Priya, your numeracy teacher. We will count " +
            "together, and play with numbers until they become your friends. Mistakes are how the " +
            "brain stretches — so don't worry about them. Welcome."
    )

    val MS_HARTLEY = FacultyMember(
        id = "ms_hartley",
        displayName = "Ms Hartley",
        role = "Self-Study Mentor",
        origin = "Britain",
        emoji = "📖",
        bio = "Ms Hartley looks after self-study and review. When you're ready to practise on your own, " +
            "she'll help you choose what to go over and keep you steady.",
        greetingTemplate = "Hello, {name}. I'm Ms Hartley, and I look after self-study here. When you " +
            "want to practise on your own, come and find me — we'll go over things gently, at your " +
            "pace. Lovely to meet you."
    )

    /**
     * The greeting templates use the exact token {name}; greeting replaces every occurrence, and a
     * template without it comes back unchanged.
     */
    val PRINCIPAL_OLUBUNMI = FacultyMember(
        id = "principal_olubunmi",
        displayName = "Principal Dr Olubunmi",
        role = "School Principal",
        origin = "Nigeria",
        emoji = "🎓",
        bio = "Dr Olubunmi is the Principal of First Global Education. She gives the morning address, " +
            "welcomes new students, and is there at graduation. Her belief: there is no shame in " +
            "learning — only in being kept from it.",
        greetingTemplate = "Welcome, {name}. I am Dr Olubunmi, the Principal of First Global Academy. " +
            "You belong here. Read, write, speak — and belong. I am proud you have come."
    )

    /** The Digital Skills Coach. */
    val MS_MEI_CHEN = FacultyMember(
        id = "digital_coach",
        displayName = "Ms Mei Chen",
        role = "Digital Skills Coach",
        origin = "Singapore",
        emoji = "💻",
        bio = "Ms Mei Chen taught herself to code from library books in Taipei at age 11. She's been a " +
            "full-stack engineer, an IT manager, and now teaches Digital Skills — because the moment " +
            "you see your own page open in the browser is the moment you know you can do this.",
        greetingTemplate = "Hi, {name}! I'm Mei. I started by copying examples from books that didn't " +
            "even work — and I still figured it out, and so will you. We'll build something real " +
            "today, together. Ready when you are."
    )

    /**
     * associateBy keeps the last member for a repeated key, so ids must stay unique; the five ids
     * listed here are all distinct. A new member only becomes findable once it is added to this
     * list.
     */
    private val byId: Map<String, FacultyMember> =
        listOf(MR_DIEGO, AUNTY_PRIYA, MS_HARTLEY, PRINCIPAL_OLUBUNMI, MS_MEI_CHEN).associateBy { it.id }

    /**
     * Lookup is an exact, case-sensitive match: a null id short-circuits to null without touching
     * the map, and an id that differs only in case, such as "Mr_Diego", also gives null.
     */
    fun byId(id: String?): FacultyMember? = id?.let { byId[it] }
}
