package com.example.edulearn.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import com.example.edulearn.data.network.PackSummary
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Year

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists the enrolled student — their identity, age band, learning language,
 * parent PIN, and the dashboard side-lists (alumni tracks, met tutors).
 *
 * Backed by Jetpack DataStore (Preferences): every read is a [Flow] and every write
 * is a coroutine-based `edit`, so observers see the profile change reactively.
 */
object StudentProfileStore {

    // ── DataStore keys ─────────────────────────────────────────────────────────────

    private val STUDENT_ID = stringPreferencesKey("student_id")
    private val FIRST_NAME = stringPreferencesKey("first_name")
    private val AGE_BAND = stringPreferencesKey("age_band")
    private val LANGUAGE_CODES = stringPreferencesKey("language_codes")
    private val TEACHING_LANGUAGE_CODE = stringPreferencesKey("teaching_language_code")
    private val PARENT_PIN_HASH = stringPreferencesKey("parent_pin_hash")
    private val ENROLMENT_DATE = longPreferencesKey("enrolment_date")
    private val ALUMNI_TRACKS = stringSetPreferencesKey("alumni_tracks")
    private val MET_TUTORS = stringSetPreferencesKey("met_tutors")
    private val ASSEMBLY_DISMISSED_DAY = longPreferencesKey("assembly_dismissed_day")
    private val REDUCE_ANIMATIONS = booleanPreferencesKey("reduce_animations")

    // Server identity + cached entitlement state.
    private val EMAIL = stringPreferencesKey("email")
    private val LEGAL_NAME = stringPreferencesKey("legal_name")
    private val AUTH_TOKEN = stringPreferencesKey("auth_token")
    private val AUTH_EXPIRES_AT = longPreferencesKey("auth_expires_at")
    private val COURSE_GATE = stringPreferencesKey("course_gate_json")
    private val PACK_MANIFEST = stringPreferencesKey("pack_manifest_json")
    private val COUNTRY = stringPreferencesKey("country")

    /** Observe the current profile, or null until the student enrols. */
    fun observe(context: Context): Flow<StudentProfile?> =
        context.studentDataStore.data.map { prefs ->
            val id = prefs[STUDENT_ID] ?: return@map null
            val name = prefs[FIRST_NAME].orEmpty()
            // An age band name that no longer matches an AgeBand constant makes valueOf throw;
            // that is caught, and the whole profile then reads as null, exactly as if the student
            // never enrolled.
            val band = prefs[AGE_BAND]?.let { runCatching { AgeBand.valueOf(it) }.getOrNull() } ?: return@map null
            // Codes are stored comma-joined, so a code containing a comma comes back split in two.
            // An empty stored string splits to [""], which the blank filter turns into an empty
            // list.
            val langs = prefs[LANGUAGE_CODES]?.split(",")?.filter { it.isNotBlank() }.orEmpty()
            StudentProfile(
                studentId = id,
                firstName = name,
                ageBand = band,
                languageCodes = langs,
                parentPinHash = prefs[PARENT_PIN_HASH],
                enrolmentDate = prefs[ENROLMENT_DATE] ?: 0L,
                teachingLanguageCode = prefs[TEACHING_LANGUAGE_CODE],
                email = prefs[EMAIL],
                legalName = prefs[LEGAL_NAME],
            )
        }

    /** Observe the Bearer token; emits "" when not signed in. No HTTP happens here. */
    fun observeAuthToken(context: Context): Flow<String> =
        context.studentDataStore.data.map { it[AUTH_TOKEN].orEmpty() }

    /** The Bearer token for an outbound request, or "" when not signed in. */
    suspend fun authToken(context: Context): String = observeAuthToken(context).first()

    /** Current profile snapshot, or null. */
    suspend fun get(context: Context): StudentProfile? = observe(context).first()

    /**
     * A student counts as enrolled only when both a student ID and a recognised age band are
     * stored.
     */
    suspend fun isEnrolled(context: Context): Boolean = get(context) != null

    /**
     * Create the profile and persist it. Generates a registration ID when the caller
     * didn't supply one. Hashes the PIN before storing.
     *
     * The optional [email], [legalName] and [studentId] carry an issued identity;
     * [studentId] is used verbatim (no local generation) when provided.
     */
    suspend fun enrol(
        context: Context,
        firstName: String,
        ageBand: AgeBand,
        languageCodes: List<String>,
        parentPin: String?,
        teachingLanguageCode: String?,
        email: String? = null,
        legalName: String? = null,
        studentId: String? = null,
    ): StudentProfile {
        // The ID also salts the PIN hash, so a PIN only verifies against the same studentId it was
        // hashed with.
        val id = studentId ?: generateStudentId(ageBand)
        val profile = StudentProfile(
            studentId = id,
            firstName = firstName.trim(),
            ageBand = ageBand,
            languageCodes = languageCodes,
            parentPinHash = parentPin?.takeIf { it.isNotBlank() }?.let { hashPin(it, id) },
            enrolmentDate = System.currentTimeMillis() / 1000,
            teachingLanguageCode = teachingLanguageCode?.takeIf { it.isNotBlank() },
            email = email?.trim()?.takeIf { it.isNotBlank() },
            legalName = legalName?.trim()?.takeIf { it.isNotBlank() },
        )
        // Optional fields are written only when non-null, so a null here leaves any value from an
        // earlier enrolment in place rather than removing it.
        context.studentDataStore.edit { p ->
            p[STUDENT_ID] = profile.studentId
            p[FIRST_NAME] = profile.firstName
            p[AGE_BAND] = profile.ageBand.name
            p[LANGUAGE_CODES] = profile.languageCodes.joinToString(",")
            p[ENROLMENT_DATE] = profile.enrolmentDate
            profile.teachingLanguageCode?.let { p[TEACHING_LANGUAGE_CODE] = it }
            profile.email?.let { p[EMAIL] = it }
            profile.legalName?.let { p[LEGAL_NAME] = it }
            profile.parentPinHash?.let { p[PARENT_PIN_HASH] = it }
        }
        return profile
    }

    /** Persist the Bearer [token] and its optional expiry (unix epoch seconds, 0 = none). */
    suspend fun setSession(context: Context, token: String, expiresAt: Long = 0L) {
        context.studentDataStore.edit {
            // An expiry of 0 is stored as-is and means no expiry.
            it[AUTH_TOKEN] = token
            it[AUTH_EXPIRES_AT] = expiresAt
        }
    }

    /**
     * Lightweight identity refresh when there is no local profile: write the identity
     * fields and return the persisted profile. Reuses the same DataStore keys as [enrol];
     * no PIN hash is written on this path.
     */
    suspend fun setIdentity(
        context: Context,
        studentId: String,
        firstName: String,
        ageBand: AgeBand,
        languageCodes: List<String>,
        email: String? = null,
        legalName: String? = null,
    ): StudentProfile {
        val now = System.currentTimeMillis() / 1000
        val cleanEmail = email?.trim()?.takeIf { it.isNotBlank() }
        val cleanLegal = legalName?.trim()?.takeIf { it.isNotBlank() }
        context.studentDataStore.edit { p ->
            p[STUDENT_ID] = studentId
            p[FIRST_NAME] = firstName.trim()
            p[AGE_BAND] = ageBand.name
            p[LANGUAGE_CODES] = languageCodes.joinToString(",")
            // This path overwrites the enrolment date with the current time.
            p[ENROLMENT_DATE] = now
            cleanEmail?.let { p[EMAIL] = it }
            cleanLegal?.let { p[LEGAL_NAME] = it }
        }
        // get re-reads the store, so the returned profile also carries any PIN hash and teaching
        // language stored earlier. The fallback copy is used only if that read yields null.
        return get(context) ?: StudentProfile(
            studentId = studentId,
            firstName = firstName.trim(),
            ageBand = ageBand,
            languageCodes = languageCodes,
            parentPinHash = null,
            enrolmentDate = now,
            email = cleanEmail,
            legalName = cleanLegal,
        )
    }

    /** Current cached gate state, or null if never fetched or unreadable. */
    suspend fun courseGate(context: Context): CourseGateState? {
        val json = context.studentDataStore.data
            .map { it[COURSE_GATE] }
            .first() ?: return null
        return try {
            // Any parse failure reads as "no cached state" rather than propagating.
            Gson().fromJson(json, CourseGateState::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    /** Persist the fresh gate state. */
    suspend fun setCourseGate(context: Context, state: CourseGateState) {
        context.studentDataStore.edit { it[COURSE_GATE] = Gson().toJson(state) }
    }

    /** Cache the pack manifest as JSON; an empty list is not cached. */
    suspend fun cacheManifest(context: Context, packs: List<PackSummary>) {
        // Skipping an empty list keeps the previously cached manifest instead of replacing it with
        // nothing.
        if (packs.isEmpty()) return
        val json = try { Gson().toJson(packs) } catch (_: Throwable) { null } ?: return
        context.studentDataStore.edit { it[PACK_MANIFEST] = json }
    }

    /** The last cached manifest, or empty if none or unreadable. */
    suspend fun cachedManifest(context: Context): List<PackSummary> {
        val json = context.studentDataStore.data
            .map { it[PACK_MANIFEST] }
            .first() ?: return emptyList()
        return try {
            // The parameterized type is built explicitly because List<PackSummary> loses its
            // element type at runtime.
            val type: Type = TypeToken.getParameterized(List::class.java, PackSummary::class.java).type
            // Gson returns null for empty input, which is mapped to an empty list.
            Gson().fromJson<List<PackSummary>>(json, type) ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** The cached country code ("" until set). */
    suspend fun country(context: Context): String =
        context.studentDataStore.data.map { it[COUNTRY].orEmpty() }.first()

    suspend fun setCountry(context: Context, code: String) {
        context.studentDataStore.edit { it[COUNTRY] = code.trim() }
    }

    suspend fun setTeachingLanguage(context: Context, code: String) {
        context.studentDataStore.edit { it[TEACHING_LANGUAGE_CODE] = code }
    }

    suspend fun addAlumniTrack(context: Context, trackName: String) {
        // Names are trimmed first, so a whitespace-only name is ignored.
        val name = trackName.trim()
        if (name.isEmpty()) return
        context.studentDataStore.edit { prefs ->
            val existing = prefs[ALUMNI_TRACKS] ?: emptySet()
            // The read-modify-write runs inside one edit transaction, so concurrent additions are
            // not lost, and the set drops duplicates.
            prefs[ALUMNI_TRACKS] = existing + name
        }
    }

    /** The set of tutor IDs the student has met. */
    suspend fun metTutors(context: Context): Set<String> =
        context.studentDataStore.data.map { it[MET_TUTORS].orEmpty() }.first()

    /** Mark a tutor as met (idempotent); blank IDs are ignored. */
    suspend fun markTutorMet(context: Context, tutorId: String) {
        val id = tutorId.trim()
        if (id.isEmpty()) return
        context.studentDataStore.edit { prefs ->
            val existing = prefs[MET_TUTORS] ?: emptySet()
            // Adding an ID that is already present leaves the set unchanged, which makes this
            // idempotent.
            prefs[MET_TUTORS] = existing + id
        }
    }

    // ── Assembly dismissal (today-only) ────────────────────────────────────────

    /** The epoch-day the student dismissed the Assembly card, or 0 if never. */
    fun observeAssemblyDismissedDay(context: Context): Flow<Long> =
        context.studentDataStore.data.map { it[ASSEMBLY_DISMISSED_DAY] ?: 0L }

    /** Record that the Assembly card was dismissed on [epochDay]. */
    suspend fun dismissAssemblyForDay(context: Context, epochDay: Long) {
        context.studentDataStore.edit { it[ASSEMBLY_DISMISSED_DAY] = epochDay }
    }

    // ── Reduce-animations preference ───────────────────────────────────────────

    /** The in-app "Reduce animations" toggle; false when never set. */
    fun observeReduceAnimations(context: Context): Flow<Boolean> =
        context.studentDataStore.data.map { it[REDUCE_ANIMATIONS] ?: false }

    suspend fun setReduceAnimations(context: Context, value: Boolean) {
        context.studentDataStore.edit { it[REDUCE_ANIMATIONS] = value }
    }

    /** Wipe every stored preference, including the profile. */
    suspend fun clear(context: Context) {
        // This also removes the auth token, cached gate and manifest, and display settings, not
        // just the profile.
        context.studentDataStore.edit { it.clear() }
    }

    // ── PIN handling ───────────────────────────────────────────────────────────────

    /** Check a plain-text PIN against the stored hash. */
    fun verifyPin(profile: StudentProfile, pin: String): Boolean {
        val stored = profile.parentPinHash ?: return false
        // A stored hash matches only when the same PIN is hashed with the same studentId as salt.
        return stored == hashPin(pin, profile.studentId)
    }

    // ── Internals ──────────────────────────────────────────────────────────────────

    /** Year-of-registration format: `FGE-{year}-{age-band-code}-{4-digit-random}`. */
    private fun generateStudentId(ageBand: AgeBand): String {
        // Year.now() reads the system clock in the default time zone.
        val year = Year.now().value
        // nextInt(10000) gives 0..9999, and %04d pads to four digits, e.g. 7 becomes "0007".
        val random = SecureRandom().nextInt(10000)
        return "FGE-$year-${ageBand.code}-${String.format("%04d", random)}"
    }

    /** SHA-256 of `"$salt|$pin"` so the PIN never sits on disk in plain text. */
    private fun hashPin(pin: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("$salt|$pin".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
