package com.example.edulearn.data.network

/** For [ActivityRound]: missing is String or Int (e.g. "an" or 0). */
fun ActivityRound.missingAsText(): String? {
    val e = missing ?: return null
    if (!e.isJsonPrimitive) return null
    val p = e.asJsonPrimitive
    // Numbers go through asInt, so a fractional value is truncated.
    return if (p.isNumber) p.asInt.toString() else p.asString
}
