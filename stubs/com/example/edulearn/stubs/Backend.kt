// Stand-in for the app's backend (not the real one, which can't be had here): the routes the app
// calls, answered from stubs/content.json with accounts, tokens, events and grades kept in memory.
package com.example.edulearn.stubs

import com.example.edulearn.data.AssignmentGrader
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Backend(private val content: JsonObject, private val modelDir: File?) {
    private class Student(
        val id: String, var deviceId: String, var firstName: String, var ageBand: String,
        var languageCodes: List<String>, val fullName: String?, val email: String?,
        val salt: ByteArray?, val hash: ByteArray?, val enrolledAt: Long,
    ) {
        var updatedAt = enrolledAt
        var deletedAt: Long? = null
        var course: String? = null
    }

    private class Event(val deviceId: String, val studentId: String?, val type: String, val payload: JsonObject, val at: Long)

    private val random = SecureRandom()
    private val students = mutableMapOf<String, Student>()
    private val tokens = mutableMapOf<String, String>()             // token -> student id
    private val events = mutableListOf<Event>()
    private val progress = mutableListOf<JsonObject>()                // practice results, each with its device
    private val skills = mutableMapOf<String, MutableMap<String, JsonObject>>()   // student -> skillId -> row
    private val artifacts = mutableMapOf<String, MutableList<JsonObject>>()
    private val submissions = mutableMapOf<String, MutableList<JsonObject>>()
    private val certificates = mutableListOf<JsonObject>()
    private var nextArtifactId = 1L

    private val packs = content.list("packs").associateBy { it.str("pack_id")!! }
    private val programmes = content.list("programmes").associateBy { it.str("programme_id")!! }

    @Synchronized
    fun handle(req: Request): Reply {
        val s = req.segments
        val m = req.method
        if (s.joinToString("/") == StubServer.TRANSLATE_PATH) return translate(req)
        if (s.joinToString("/") == StubServer.MODEL_PATH) return model()
        if (s.firstOrNull() != "api") throw HttpError(404, "not found")
        val route = s.drop(1)
        val r = route.getOrNull(0)
        return when {
            m == "POST" && route == listOf("auth", "register") -> register(req.json())
            m == "POST" && route == listOf("auth", "login") -> login(req.json())
            m == "PUT" && route == listOf("auth", "course") -> setCourse(student(req), req.json())
            m == "GET" && route == listOf("course", "state") -> ok(courseState(student(req)))
            m == "GET" && route == listOf("curriculum") -> curriculum()
            m == "GET" && route == listOf("curriculum", "next") -> curriculumNext(req)
            m == "POST" && route == listOf("events") -> postEvent(req)
            m == "POST" && route == listOf("progress") -> postProgress(req.json())
            m == "GET" && r == "progress" && route.size == 2 -> ok(arrayOf(progress.filter { it.str("deviceId") == route[1] }))
            m == "GET" && r == "progress" && route.size == 3 && route[2] == "summary" -> ok(summary(req, route[1]))
            m == "GET" && r == "lesson" && route.size == 3 -> gatedLesson(req, route[1], route[2])
            m == "GET" && route == listOf("packs", "manifest") -> packManifest()
            m == "GET" && r == "packs" && route.size == 2 -> ok(packs[route[1]] ?: throw HttpError(404, "No pack ${route[1]}"))
            m == "GET" && route == listOf("programmes", "manifest") -> programmeManifest()
            m == "GET" && r == "programmes" && route.size == 2 -> ok(programme(route[1]).deepCopy().apply { addProperty("ready", ready(this)) })
            m == "GET" && r == "programmes" && route.size == 4 && route[2] == "progress" ->
                ok(programmeProgress(programme(route[1]), route[3], events(req, route[3])))
            m == "GET" && route == listOf("library") -> library(req.query["band"])
            m == "GET" && r == "library" && route.size == 2 -> ok(content.list("library").find { it.str("slug") == route[1] }
                ?: throw HttpError(404, "No library item ${route[1]}"))
            m == "GET" && route == listOf("assignments", "next") -> nextAssignment(student(req))
            m == "GET" && route == listOf("assignments", "mine") ->
                ok(JsonObject().apply { add("submissions", arrayOf(submissions[student(req).id].orEmpty().reversed())) })
            m == "POST" && route == listOf("assignments", "submit") -> submitAssignment(student(req), req.json())
            r == "passport" && route.size in 2..3 -> passport(req, route)
            m == "POST" && route == listOf("certificates", "issue") -> issueCertificate(student(req), req.json())
            m == "POST" && route == listOf("students") -> createStudent(req)
            m == "DELETE" && r == "students" && route.size == 2 -> deleteStudent(student(req), route[1].trim().uppercase())
            m == "GET" && route == listOf("assembly", "today") -> assembly()
            else -> throw HttpError(404, "No route for $m /${s.joinToString("/")}")
        }
    }

    // ---------------------------------------------------------------- accounts

    private fun register(b: JsonObject): Reply {
        val id = b.str("studentId")?.trim()?.uppercase().orEmpty()
        val password = b.str("password").orEmpty()
        if (id.isEmpty() || password.isEmpty()) throw HttpError(400, "Student ID and password are required.")
        if (id in students) throw HttpError(409, "That Student ID is already taken.")
        val salt = ByteArray(16).also(random::nextBytes)
        val st = Student(
            id, b.str("deviceId").orEmpty(), b.str("firstName").orEmpty(), b.str("ageBand").orEmpty(),
            b.strings("languageCodes"), b.str("fullName"), b.str("email"), salt, hash(password, salt), now(),
        )
        students[id] = st
        return ok(auth(st))
    }

    private fun login(b: JsonObject): Reply {
        val st = students[b.str("studentId")?.trim()?.uppercase().orEmpty()]
        val salt = st?.salt
        if (st == null || salt == null || st.deletedAt != null ||
            !MessageDigest.isEqual(st.hash, hash(b.str("password").orEmpty(), salt))
        ) throw HttpError(401, "Wrong Student ID or password.")
        return ok(auth(st))
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun auth(st: Student): JsonObject {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = st.id
        return JsonObject().apply {
            addProperty("token", token)
            add("profile", JsonObject().apply {
                addProperty("studentId", st.id); addProperty("firstName", st.firstName)
                addProperty("fullName", st.fullName); addProperty("email", st.email)
                addProperty("ageBand", st.ageBand); add("languageCodes", arrayOf(st.languageCodes))
                addProperty("enrolledCourse", st.course)
            })
        }
    }

    private fun optionalStudent(req: Request): Student? =
        req.token?.let { tokens[it] }?.let { students[it] }?.takeIf { it.deletedAt == null }

    private fun student(req: Request): Student =
        optionalStudent(req) ?: throw HttpError(401, "Please sign in.")

    private fun createStudent(req: Request): Reply {
        val me = student(req)
        val b = req.json()
        if (b.str("studentId")?.trim()?.uppercase() != me.id) throw HttpError(403, "You can only enrol yourself.")
        b.str("deviceId")?.let { me.deviceId = it }
        b.str("firstName")?.let { me.firstName = it }
        b.str("ageBand")?.let { me.ageBand = it }
        if (b.has("languageCodes")) me.languageCodes = b.strings("languageCodes")
        me.updatedAt = now()
        return ok(studentDto(me))
    }

    private fun deleteStudent(me: Student, id: String): Reply {
        if (id != me.id) throw HttpError(403, "You can only delete your own account.")
        me.deletedAt = now(); me.updatedAt = me.deletedAt!!
        tokens.values.removeAll { it == me.id }
        return Reply(200, JsonObject().apply { addProperty("status", "success"); addProperty("message", "Account deleted.") })
    }

    private fun studentDto(st: Student) = JsonObject().apply {
        addProperty("studentId", st.id); addProperty("deviceId", st.deviceId)
        addProperty("firstName", st.firstName); addProperty("ageBand", st.ageBand)
        add("languageCodes", arrayOf(st.languageCodes)); addProperty("enrolmentDate", st.enrolledAt)
        addProperty("updatedAt", st.updatedAt); addProperty("deletedAt", st.deletedAt)
    }

    // ---------------------------------------------------------------- progress

    private fun postEvent(req: Request): Reply {
        val b = req.json()
        val device = b.str("deviceId")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "deviceId is required.")
        val type = b.str("eventType")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "eventType is required.")
        val payload = b.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        events += Event(device, optionalStudent(req)?.id, type, payload, now())
        return Reply(200, JsonObject().apply { addProperty("status", "success"); addProperty("message", "recorded") })
    }

    /** One entry per practice result; its count is how often the device has practised that lesson. */
    private fun postProgress(b: JsonObject): Reply {
        val device = b.str("deviceId")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "deviceId is required.")
        val type = b.str("lessonType")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "lessonType is required.")
        val lessonId = b.int("lessonId") ?: throw HttpError(400, "lessonId is required.")
        val before = progress.count { it.str("deviceId") == device && it.str("lessonType") == type && it.int("lessonId") == lessonId }
        progress += JsonObject().apply {
            addProperty("deviceId", device); addProperty("lessonType", type); addProperty("lessonId", lessonId)
            addProperty("isMastered", if (b.bool("isMastered")) 1 else 0)
            addProperty("practiceCount", before + 1); addProperty("lastPracticed", now())
        }
        return saved()
    }

    /** The events of a device, and of the signed-in student when a token is sent. */
    private fun events(req: Request, deviceId: String): List<Event> {
        val sid = optionalStudent(req)?.id
        return events.filter { it.deviceId == deviceId || (sid != null && it.studentId == sid) }
    }

    private fun eventsOf(st: Student): List<Event> =
        events.filter { it.studentId == st.id || it.deviceId == st.deviceId }

    private fun completions(evs: List<Event>) = evs.filter { it.type == "lesson_complete" && it.payload.str("packId") != null }

    /** Completed lesson orders per pack. */
    private fun completedOrders(evs: List<Event>): Map<String, Set<Int>> =
        completions(evs).groupBy { it.payload.str("packId")!! }
            .mapValues { (_, l) -> l.mapNotNull { it.payload.int("lessonOrder") }.toSet() }

    /** Longest run of completed orders from 1. */
    private fun done(orders: Set<Int>?): Int {
        var n = 0
        while (orders != null && (n + 1) in orders) n++
        return n
    }

    private fun lessonCount(packId: String) = packs[packId]?.list("lessons")?.size ?: 0

    private fun summary(req: Request, deviceId: String): JsonObject {
        val evs = events(req, deviceId)
        val comps = completions(evs)
        val correct = comps.sumOf { it.payload.int("correct") ?: 0 }
        val attempted = comps.sumOf { it.payload.int("total") ?: 0 }
        val days = evs.map { day(it.at) }.toSortedSet()
        var streak = 0
        var d = LocalDate.now(ZoneOffset.UTC)
        if (d !in days) d = d.minusDays(1)
        while (d in days) { streak++; d = d.minusDays(1) }
        val started = evs.filter { it.type == "lesson_start" || it.type == "lesson_complete" }
            .mapNotNull { e -> e.payload.str("packId")?.let { it to e.payload.int("lessonOrder") } }.toSet()
        val tracks = comps.groupBy { it.payload.str("packId")!! }.map { (packId, l) ->
            val c = l.sumOf { it.payload.int("correct") ?: 0 }
            val t = l.sumOf { it.payload.int("total") ?: 0 }
            JsonObject().apply {
                addProperty("packId", packId)
                addProperty("lastLessonOrder", l.mapNotNull { it.payload.int("lessonOrder") }.maxOrNull() ?: 0)
                addProperty("lessonsCompleted", l.mapNotNull { it.payload.int("lessonOrder") }.toSet().size)
                addProperty("lastActivityEpochSec", l.maxOf { it.at })
                addProperty("averageAccuracy", if (t > 0) c.toDouble() / t else null)
            }
        }
        return JsonObject().apply {
            addProperty("deviceId", deviceId)
            addProperty("lessonsCompleted", comps.map { it.payload.str("packId") to it.payload.int("lessonOrder") }.toSet().size)
            addProperty("lessonsStarted", started.size)
            addProperty("correctTotal", correct)
            addProperty("attemptedTotal", attempted)
            addProperty("accuracy", if (attempted > 0) correct.toDouble() / attempted else null)
            addProperty("streakDays", streak)
            addProperty("daysActive", days.size)
            addProperty("lastActivityEpochSec", evs.maxOfOrNull { it.at })
            add("activeTracks", arrayOf(tracks))
            addProperty("generatedAt", now())
        }
    }

    private fun programme(id: String) = programmes[id] ?: throw HttpError(404, "No programme $id")

    private fun tracksOf(p: JsonObject) = p.strings("track_ids") + listOfNotNull(p.str("capstone_track_id"))

    private fun ready(p: JsonObject) = tracksOf(p).let { t -> t.isNotEmpty() && t.all { it in packs } }

    private fun programmeProgress(p: JsonObject, deviceId: String?, evs: List<Event>): JsonObject {
        val orders = completedOrders(evs)
        fun track(packId: String, capstone: Boolean) = JsonObject().apply {
            val count = lessonCount(packId)
            val completed = orders[packId].orEmpty().count { it in 1..count }
            addProperty("packId", packId); addProperty("isCapstone", capstone)
            addProperty("published", packId in packs); addProperty("lessonCount", count)
            addProperty("lessonsCompleted", completed); addProperty("complete", count > 0 && done(orders[packId]) >= count)
        }
        val tracks = p.strings("track_ids").map { track(it, false) }
        val capstone = p.str("capstone_track_id")?.let { track(it, true) }
        val all = tracks + listOfNotNull(capstone)
        return JsonObject().apply {
            addProperty("programmeId", p.str("programme_id")); addProperty("deviceId", deviceId)
            addProperty("ready", ready(p))
            addProperty("totalTracks", tracks.size)
            addProperty("tracksComplete", tracks.count { it.bool("complete") })
            addProperty("totalLessons", all.sumOf { it.int("lessonCount")!! })
            addProperty("lessonsCompleted", all.sumOf { it.int("lessonsCompleted")!! })
            add("capstone", capstone ?: JsonNull.INSTANCE)
            addProperty("capstoneComplete", capstone?.bool("complete") ?: false)
            addProperty("diplomaEarned", ready(p) && all.all { it.bool("complete") })
            add("tracks", arrayOf(tracks))
            addProperty("generatedAt", now())
        }
    }

    private fun isComplete(p: JsonObject, evs: List<Event>) = programmeProgress(p, null, evs).bool("diplomaEarned")

    // ---------------------------------------------------------------- course and gating

    private fun setCourse(st: Student, b: JsonObject): Reply {
        val id = b.str("course")?.trim().orEmpty()
        programme(id)
        st.course = id
        return ok(JsonObject().apply { addProperty("enrolledCourse", id) })
    }

    private fun courseState(st: Student): JsonObject {
        val p = st.course?.let { programmes[it] }
        val tracks = p?.let(::tracksOf).orEmpty()
        val orders = completedOrders(eventsOf(st))
        val done = JsonObject().apply { tracks.forEach { addProperty(it, done(orders[it])) } }
        val finished = tracks.takeWhile { lessonCount(it) > 0 && done(orders[it]) >= lessonCount(it) }.size
        return JsonObject().apply {
            addProperty("course", st.course)
            add("tracks", arrayOf(tracks))
            addProperty("currentIdx", finished.coerceAtMost((tracks.size - 1).coerceAtLeast(0)))
            add("done", done)
            addProperty("mode", p?.str("mode") ?: "linear")
            addProperty("requiredCount", p?.int("modular_required_count"))
        }
    }

    private fun gatedLesson(req: Request, packId: String, orderText: String): Reply {
        val st = student(req)
        val pack = packs[packId] ?: throw HttpError(404, "No pack $packId")
        val order = orderText.toIntOrNull() ?: throw HttpError(400, "Bad lesson order")
        val lesson = pack.list("lessons").find { it.int("order") == order }
            ?: throw HttpError(404, "No lesson $order in $packId")
        val state = courseState(st)
        val tracks = state.strings("tracks")
        val idx = tracks.indexOf(packId)
        val reason = when {
            idx >= 0 && state.str("mode") != "modular" && idx > state.int("currentIdx")!! ->
                "This stage is locked — finish the earlier stages first."
            order > done(completedOrders(eventsOf(st))[packId]) + 1 ->
                "You cannot skip ahead — finish the earlier lessons first."
            else -> null
        }
        if (reason != null) {
            return Reply(403, StubServer.error(reason).apply { addProperty("locked", true) })
        }
        val data = JsonObject().apply {
            add("pack", pack.deepCopy().apply { add("lessons", JsonArray().apply { add(lesson) }) })
            add("lesson", lesson)
            addProperty("language", req.query["lang"] ?: pack.str("language"))
        }
        return Reply(200, StubServer.success(data).apply { addProperty("locked", false) })
    }

    private fun curriculumNext(req: Request): Reply {
        val packId = req.query["pack"] ?: throw HttpError(400, "pack is required")
        val order = req.query["order"]?.toIntOrNull() ?: throw HttpError(400, "order is required")
        val pack = packs[packId] ?: throw HttpError(404, "No pack $packId")
        val course = optionalStudent(req)?.course?.let { programmes[it] }
        fun next(p: JsonObject, l: JsonObject, same: Boolean) = JsonObject().apply {
            addProperty("pack_id", p.str("pack_id")); addProperty("order", l.int("order"))
            addProperty("title", l.str("title")); addProperty("lesson_id", l.str("id"))
            addProperty("same_pack", same); addProperty("pack_title", p.str("title"))
            addProperty("programme_id", course?.str("programme_id")); addProperty("programme_title", course?.str("title"))
        }
        val inPack = pack.list("lessons").filter { it.int("order")!! > order }.minByOrNull { it.int("order")!! }
        val data = JsonObject()
        if (inPack != null) {
            data.add("next", next(pack, inPack, true))
        } else {
            val tracks = course?.let(::tracksOf).orEmpty()
            val following = tracks.drop(tracks.indexOf(packId) + 1).takeIf { packId in tracks }.orEmpty()
            val nextPack = following.mapNotNull { packs[it] }.firstOrNull { it.list("lessons").isNotEmpty() }
            data.add("next", nextPack?.let { p -> next(p, p.list("lessons").minByOrNull { it.int("order")!! }!!, false) } ?: JsonNull.INSTANCE)
            if (course != null && packId in tracks) {
                data.addProperty("programme_complete", nextPack == null)
                data.addProperty("programme_title", course.str("title"))
            }
        }
        return ok(data)
    }

    // ---------------------------------------------------------------- catalogue

    private fun packManifest(): Reply {
        val rows = packs.values.map { p ->
            JsonObject().apply {
                for (k in listOf("pack_id", "version", "schema_version", "subject", "language", "tutor", "title", "audience")) {
                    add(k, p.get(k) ?: JsonNull.INSTANCE)
                }
                addProperty("lesson_count", p.list("lessons").size)
            }
        }
        return Reply(200, StubServer.success(rows).apply { addProperty("count", rows.size) })
    }

    private fun programmeManifest(): Reply {
        val rows = programmes.values.map { p ->
            JsonObject().apply {
                for (k in listOf("programme_id", "schema_version", "title", "description", "audience", "mode",
                    "modular_required_count", "prerequisites", "capstone_track_id")) add(k, p.get(k) ?: JsonNull.INSTANCE)
                if (!has("prerequisites") || get("prerequisites").isJsonNull) add("prerequisites", JsonArray())
                addProperty("track_count", p.strings("track_ids").size)
                addProperty("diploma_title", p.get("diploma")?.takeIf { it.isJsonObject }?.asJsonObject?.str("title"))
                addProperty("ready", ready(p))
            }
        }
        return Reply(200, StubServer.success(rows).apply { addProperty("count", rows.size) })
    }

    private fun library(band: String?): Reply {
        val items = content.list("library").filter { band.isNullOrBlank() || it.str("band") == band || it.str("band") == "all" }
            .map { it.deepCopy().apply { remove("text") } }
        return ok(JsonObject().apply { add("items", arrayOf(items)) })
    }

    private fun curriculum(): Reply = Reply(200, StubServer.success(content.get("curriculum")).apply { addProperty("version", 1) })

    private fun assembly(): Reply {
        val messages = content.list("assembly")
        if (messages.isEmpty()) throw HttpError(404, "No assembly today.")
        val today = LocalDate.now(ZoneOffset.UTC)
        val index = Math.floorMod(today.toEpochDay(), messages.size.toLong()).toInt()
        return ok(messages[index].deepCopy().apply {
            addProperty("date", today.toString()); addProperty("index", index)
        })
    }

    // ---------------------------------------------------------------- assignments

    private fun assignments() = content.list("assignments").sortedBy { it.int("ord") ?: 0 }

    private fun nextAssignment(st: Student): Reply {
        val passed = submissions[st.id].orEmpty().filter { it.bool("passed") }.map { it.str("assignment") }.toSet()
        val all = assignments()
        return ok(JsonObject().apply {
            add("next", all.firstOrNull { it.str("slug") !in passed } ?: JsonNull.INSTANCE)
            addProperty("total", all.size)
            addProperty("passed", all.count { it.str("slug") in passed })
            addProperty("aiEnabled", false)
        })
    }

    /** Graded by the app's on-device rules: word minimum, then share of rubric keywords. */
    private fun submitAssignment(st: Student, b: JsonObject): Reply {
        val slug = b.str("slug").orEmpty()
        val a = assignments().find { it.str("slug") == slug } ?: throw HttpError(404, "No assignment $slug")
        val text = b.str("body").orEmpty()
        val minWords = a.int("minWords") ?: 0
        val keywords = a.strings("rubric")
        // The app's own grader, so the server and the device can never mark the same text apart.
        val graded = AssignmentGrader.grade(text, minWords, keywords)
        val result = JsonObject().apply {
            addProperty("assignment", slug); addProperty("score", graded.score); addProperty("passed", graded.passed)
            addProperty("assessedBy", "rubric"); addProperty("createdAt", now())
            add("feedback", JsonObject().apply {
                addProperty("summary", graded.feedbackLine)
                add("strengths", arrayOf((keywords - graded.missingKeywords.toSet()).map { "You covered: $it" }))
                add("improve", arrayOf(graded.missingKeywords.map { "Say something about: $it" }))
            })
        }
        submissions.getOrPut(st.id) { mutableListOf() } += result
        return ok(result)
    }

    // ---------------------------------------------------------------- passport and certificates

    private fun passport(req: Request, route: List<String>): Reply {
        val me = student(req)
        if (route[1].trim().uppercase() != me.id) throw HttpError(403, "That passport is not yours.")
        val b = if (req.method == "POST") req.json() else JsonObject()
        return when {
            req.method == "GET" && route.size == 2 -> {
                val sk = skills[me.id].orEmpty().values.toList()
                val ar = artifacts[me.id].orEmpty()
                val certs = certificates.filter { it.str("studentId") == me.id }.map { c ->
                    JsonObject().apply {
                        for (k in listOf("code", "certificateType", "programmeId", "classYear", "mastery", "issuedAtEpochSec", "verifyUrl")) add(k, c.get(k))
                        add("name", c.get("trackName"))
                    }
                }
                ok(JsonObject().apply {
                    addProperty("studentId", me.id)
                    add("skills", arrayOf(sk)); add("artifacts", arrayOf(ar)); add("certificates", arrayOf(certs))
                    add("counts", JsonObject().apply {
                        addProperty("skillsProven", sk.count { it.str("state") == "proven" })
                        addProperty("skillsTotal", sk.size)
                        addProperty("artifacts", ar.size)
                        addProperty("certificates", certs.size)
                    })
                })
            }
            req.method == "POST" && route.getOrNull(2) == "skill" -> {
                val skillId = b.str("skillId")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "skillId is required.")
                skills.getOrPut(me.id) { linkedMapOf() }[skillId] = JsonObject().apply {
                    addProperty("skillId", skillId); addProperty("state", b.str("state") ?: "proven")
                    addProperty("lessonId", b.str("lessonId")); addProperty("lastCheckedEpochSec", now())
                    addProperty("nextCheckEpochSec", b.get("nextCheckEpochSec")?.takeIf { !it.isJsonNull }?.asLong)
                }
                saved()
            }
            req.method == "POST" && route.getOrNull(2) == "artifact" -> {
                val artifactId = b.str("artifactId")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "artifactId is required.")
                artifacts.getOrPut(me.id) { mutableListOf() } += JsonObject().apply {
                    addProperty("id", nextArtifactId++); addProperty("artifactId", artifactId)
                    addProperty("lessonId", b.str("lessonId")); addProperty("title", b.str("title"))
                    addProperty("contentLength", b.str("content").orEmpty().length); addProperty("createdAtEpochSec", now())
                }
                saved()
            }
            else -> throw HttpError(404, "No passport route")
        }
    }

    private fun issueCertificate(me: Student, b: JsonObject): Reply {
        if (b.str("studentId")?.trim()?.uppercase() != me.id) throw HttpError(403, "Certificates are issued to yourself only.")
        val type = b.str("certificateType") ?: "track"
        val evs = eventsOf(me)
        val key: String
        val trackName: String
        if (type == "programme") {
            val p = programme(b.str("programmeId").orEmpty())
            if (!isComplete(p, evs)) throw HttpError(409, "Finish every track of ${p.str("title")} first.")
            key = "programme:" + p.str("programme_id"); trackName = b.str("trackName") ?: p.str("title").orEmpty()
        } else {
            val name = b.str("trackName").orEmpty()
            val pack = packs[name] ?: packs.values.find { it.str("title") == name } ?: throw HttpError(404, "No track $name")
            val id = pack.str("pack_id")!!
            if (done(completedOrders(evs)[id]) < lessonCount(id)) throw HttpError(409, "Finish every lesson of ${pack.str("title")} first.")
            key = "track:$id"; trackName = name
        }
        certificates.find { it.str("studentId") == me.id && it.str("key") == key }?.let { return ok(it.deepCopy().apply { remove("key") }) }
        var code: String
        do {
            code = "EL-" + (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        } while (certificates.any { it.str("code") == code })
        val cert = JsonObject().apply {
            addProperty("code", code); addProperty("studentId", me.id)
            addProperty("firstName", b.str("firstName") ?: me.firstName); addProperty("trackName", trackName)
            addProperty("certificateType", type); addProperty("programmeId", b.str("programmeId"))
            addProperty("ageBand", b.str("ageBand") ?: me.ageBand)
            addProperty("classYear", b.int("classYear") ?: LocalDate.now(ZoneOffset.UTC).year)
            add("mastery", b.get("mastery") ?: JsonNull.INSTANCE)
            addProperty("issuedAtEpochSec", now()); addProperty("revoked", false)
            addProperty("verifyUrl", "api/certificates/$code")
            addProperty("key", key)
        }
        certificates += cert
        return ok(cert.deepCopy().apply { remove("key") })
    }

    // ---------------------------------------------------------------- translation and model

    /** The translation service's reply shape, with the text unchanged (no engine here). */
    private fun translate(req: Request): Reply {
        val q = req.query["q"].orEmpty()
        val row = JsonArray().apply { add(q); add(q) }
        // The target and source language parameters are ignored and the detected source language
        // is always "en", whatever q holds, whereas the public translate service returns q in the
        // requested target language and reports the language it detected in this slot.
        return Reply(200, JsonArray().apply { add(JsonArray().apply { add(row) }); add(JsonNull.INSTANCE); add("en") })
    }

    private fun model(): Reply {
        val dir = modelDir?.takeIf { it.isDirectory } ?: throw HttpError(404, "No speech model on this server.")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.walkTopDown().filter { it != dir }.forEach { f ->
                val name = f.relativeTo(dir).invariantSeparatorsPath + if (f.isDirectory) "/" else ""
                zip.putNextEntry(ZipEntry(name))
                if (f.isFile) f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return Reply(200, null, out.toByteArray(), "application/zip")
    }

    // ---------------------------------------------------------------- helpers

    private fun ok(data: Any?) = Reply(200, StubServer.success(data))

    private fun saved() = Reply(200, JsonObject().apply { addProperty("status", "success"); addProperty("message", "saved") })

    private fun now() = Instant.now().epochSecond

    private fun day(epochSec: Long) = LocalDate.ofEpochDay(Math.floorDiv(epochSec, 86_400L))

    private fun arrayOf(items: List<Any?>): JsonArray = StubServer.gson.toJsonTree(items).asJsonArray
}

private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.int(k: String): Int? =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt()

private fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

private fun JsonObject.list(k: String): List<JsonObject> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

private fun JsonObject.strings(k: String): List<String> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map(JsonElement::getAsString).orEmpty()
