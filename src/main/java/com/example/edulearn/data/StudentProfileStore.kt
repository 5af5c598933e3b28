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
import java.util.Locale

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

    internal val STUDENT_ID = stringPreferencesKey("student_id")
    internal val FIRST_NAME = stringPreferencesKey("first_name")
    internal val AGE_BAND = stringPreferencesKey("age_band")
    internal val LANGUAGE_CODES = stringPreferencesKey("language_codes")
    internal val TEACHING_LANGUAGE_CODE = stringPreferencesKey("teaching_language_code")
    internal val PARENT_PIN_HASH = stringPreferencesKey("parent_pin_hash")
    internal val ENROLMENT_DATE = longPreferencesKey("enrolment_date")
    internal val ALUMNI_TRACKS = stringSetPreferencesKey("alumni_tracks")
    internal val MET_TUTORS = stringSetPreferencesKey("met_tutors")
    internal val ASSEMBLY_DISMISSED_DAY = longPreferencesKey("assembly_dismissed_day")
    internal val REDUCE_ANIMATIONS = booleanPreferencesKey("reduce_animations")

    // Server identity + cached entitlement state.
    internal val EMAIL = stringPreferencesKey("email")
    internal val LEGAL_NAME = stringPreferencesKey("legal_name")
    internal val AUTH_TOKEN = stringPreferencesKey("auth_token")
    internal val AUTH_EXPIRES_AT = longPreferencesKey("auth_expires_at")
    internal val COURSE_GATE = stringPreferencesKey("course_gate_json")
    internal val PACK_MANIFEST = stringPreferencesKey("pack_manifest_json")
    internal val COUNTRY = stringPreferencesKey("country")

    /** Observe the current profile, or null until the student enrols. */
    fun observe(context: Context): Flow<StudentProfile?> =
        ObserveStudentProfileFlow(context.studentDataStore.data)

    /** Observe the Bearer token; emits "" when not signed in. No HTTP happens here. */
    fun observeAuthToken(context: Context): Flow<String> =
        AuthTokenFlow(context.studentDataStore.data).map { it.orEmpty() }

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
            enrolmentDateEpochSec = System.currentTimeMillis() / 1000,
            teachingLanguageCode = teachingLanguageCode?.takeIf { it.isNotBlank() },
            email = email?.trim()?.takeIf { it.isNotBlank() },
            legalName = legalName?.trim()?.takeIf { it.isNotBlank() },
        )
        context.studentDataStore.edit(
            enrolEdit(
                profile.studentId, profile.firstName, profile.ageBand, profile.languageCodes,
                profile.parentPinHash, profile.enrolmentDateEpochSec, profile.teachingLanguageCode,
                profile.email, profile.legalName,
            )
        )
        return profile
    }

    /**
     * Persist the Bearer [token] and its optional expiry (unix epoch seconds, 0 = none); a null
     * or blank token signs out.
     */
    suspend fun setSession(context: Context, token: String?, expiresAt: Long = 0L) {
        context.studentDataStore.edit { applySession(it, token, expiresAt) }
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
            applyIdentity(p, studentId, firstName, ageBand, languageCodes, now, cleanEmail, cleanLegal)
        }
        // get re-reads the store, so the returned profile also carries any PIN hash and teaching
        // language stored earlier. The fallback copy is used only if that read yields null.
        return get(context) ?: StudentProfile(
            studentId = studentId,
            firstName = firstName.trim(),
            ageBand = ageBand,
            languageCodes = languageCodes,
            parentPinHash = null,
            enrolmentDateEpochSec = now,
            email = cleanEmail,
            legalName = cleanLegal,
        )
    }

    /** Current cached gate state, or null if never fetched or unreadable. */
    suspend fun courseGate(context: Context): CourseGateState? {
        val json = CourseGateFlow(context.studentDataStore.data).first() ?: return null
        return try {
            // Any parse failure reads as "no cached state" rather than propagating.
            Gson().fromJson(json, CourseGateState::class.java)
        } catch (_: Throwable) {
            null
        }
    }

    /** Persist the fresh gate state. */
    suspend fun setCourseGate(context: Context, state: CourseGateState?) {
        context.studentDataStore.edit { applyCourseGate(it, state) }
    }

    /** Cache the pack manifest as JSON; an empty list is not cached. */
    suspend fun cacheManifest(context: Context, packs: List<PackSummary>) {
        // Skipping an empty list keeps the previously cached manifest instead of replacing it with
        // nothing.
        if (packs.isEmpty()) return
        val json = try { Gson().toJson(packs) } catch (_: Throwable) { null } ?: return
        context.studentDataStore.edit(cacheManifestEdit(json))
    }

    /** The last cached manifest, or empty if none or unreadable. */
    suspend fun cachedManifest(context: Context): List<PackSummary> {
        val json = CachedManifestFlow(context.studentDataStore.data).first() ?: return emptyList()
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
        CountryFlow(context.studentDataStore.data).first().orEmpty()

    /** A null or blank code clears the country. */
    suspend fun setCountry(context: Context, code: String?) {
        context.studentDataStore.edit { applyCountry(it, code?.trim()) }
    }

    /** A null or blank code clears the teaching language. */
    suspend fun setTeachingLanguage(context: Context, code: String?) {
        context.studentDataStore.edit { applyTeachingLanguage(it, code) }
    }

    suspend fun addAlumniTrack(context: Context, trackName: String) {
        // Names are trimmed first, so a whitespace-only name is ignored.
        val name = trackName.trim()
        if (name.isEmpty()) return
        // The read-modify-write runs inside one edit transaction, so concurrent additions are
        // not lost, and the set drops duplicates.
        context.studentDataStore.edit(addAlumniTrackEdit(name))
    }

    /** The set of tutor IDs the student has met. */
    suspend fun metTutors(context: Context): Set<String> =
        MetTutorsFlow(context.studentDataStore.data).first()

    /** Mark a tutor as met (idempotent); blank IDs are ignored. */
    suspend fun markTutorMet(context: Context, tutorId: String) {
        val id = tutorId.trim()
        if (id.isEmpty()) return
        // Adding an ID that is already present leaves the set unchanged, which makes this
        // idempotent.
        context.studentDataStore.edit(MarkTutorMetEdit(id))
    }

    // ── Assembly dismissal (today-only) ────────────────────────────────────────

    /** The epoch-day the student dismissed the Assembly card, or -1 if never. */
    fun observeAssemblyDismissedDay(context: Context): Flow<Long> =
        AssemblyDismissedDayFlow(context.studentDataStore.data)

    /** Record that the Assembly card was dismissed on [epochDay]. */
    suspend fun dismissAssemblyForDay(context: Context, epochDay: Long) {
        context.studentDataStore.edit(dismissAssemblyForDayEdit(epochDay))
    }

    // ── Reduce-animations preference ───────────────────────────────────────────

    /** The in-app "Reduce animations" toggle; false when never set. */
    fun observeReduceAnimations(context: Context): Flow<Boolean> =
        ReduceAnimationsMapFlow(ReduceAnimationsFlow(context.studentDataStore.data))

    suspend fun setReduceAnimations(context: Context, value: Boolean) {
        context.studentDataStore.edit { applyReduceAnimations(it, value) }
    }

    /** Wipe every stored preference, including the profile. */
    suspend fun clear(context: Context) {
        // This also removes the auth token, cached gate and manifest, and display settings, not
        // just the profile.
        context.studentDataStore.edit(clearEdit())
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
        return "FGE-$year-${ageBand.code}-${String.format(Locale.ROOT, "%04d", random)}"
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
