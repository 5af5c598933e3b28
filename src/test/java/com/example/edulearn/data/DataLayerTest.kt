/*
 * Tests the data layer directly: the profile and settings store, the Room database's migration and
 * shared instance, course gating, assignment grading, the device id and the translator. The stored
 * profile is cleared before each test. Two tests reach private static fields of AppDatabase by
 * reflection: one reads the 1-to-2 migration, and the other resets the cached instance. The
 * translator test points a system property at its own HTTP server and restores the property
 * afterwards.
 */
package com.example.edulearn.data

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.data.network.AuthHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each test starts with no stored profile.
     */
    @Before
    fun clearStore() = runBlocking { StudentProfileStore.clear(ctx) }

    @Test
    fun enrolsAndReadsBackTheProfile() = runBlocking {
        assertNull(StudentProfileStore.get(ctx))
        // The name has surrounding spaces. The parent PIN is 1234 and the teaching language is sw.
        val made = StudentProfileStore.enrol(ctx, " Amina ", AgeBand.JUNIOR_SECONDARY, listOf("en", "sw"), "1234", "sw")
        // The id must follow FGE-dddd-JR-dddd for this age band. The id is the failure message, so
        // a mismatch shows it.
        assertTrue(made.studentId, Regex("FGE-\\d{4}-JR-[0-9]{4}").matches(made.studentId))
        val read = StudentProfileStore.get(ctx)!!
        assertEquals(made, read)
        assertEquals(AgeBand.JUNIOR_SECONDARY, read.ageBand)
        assertTrue(StudentProfileStore.verifyPin(read, "1234"))
        assertFalse(StudentProfileStore.verifyPin(read, "4321"))
        // The stored PIN is not the plain digits, yet verifyPin accepts only 1234.
        assertNotEquals("1234", read.parentPinHash)
        // A later identity refresh keeps the enrolment date; a re-enrolment without a PIN drops it.
        val again = StudentProfileStore.setIdentity(ctx, read.studentId, "Amina", AgeBand.ADULT, listOf("en"))
        assertEquals(read.enrolmentDateEpochSec, again.enrolmentDateEpochSec)
        assertEquals(AgeBand.ADULT, again.ageBand)
        // A re-enrolment with no PIN leaves the new profile, and the stored one, without a PIN
        // hash.
        assertNull(StudentProfileStore.enrol(ctx, "Amina", AgeBand.ADULT, listOf("en"), null, null, studentId = "X1").parentPinHash)
        assertNull(StudentProfileStore.get(ctx)!!.parentPinHash)
    }

    @Test
    fun studentIdDigitsAreAsciiInAnyLocale() = runBlocking {
        val saved = java.util.Locale.getDefault()
        // The default locale is set to Arabic with Arabic-Indic digits. Java's \d and [0-9] match
        // only ASCII digits, so the id must still be built with ASCII digits. The finally block
        // restores the old default for the other tests.
        java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar-EG-u-nu-arab"))
        try {
            val id = StudentProfileStore.enrol(ctx, "Ali", AgeBand.ADULT, listOf("ar"), null, null).studentId
            assertTrue(id, Regex("FGE-\\d{4}-AD-[0-9]{4}").matches(id))
        } finally {
            java.util.Locale.setDefault(saved)
        }
    }

    @Test
    fun sessionTokenIsSetAndClearedOnBlank() = runBlocking {
        StudentProfileStore.setSession(ctx, "tok-1", 99L)
        assertEquals("tok-1", StudentProfileStore.authToken(ctx))
        // A blank token clears the session, and reading it back gives an empty string.
        StudentProfileStore.setSession(ctx, "  ")
        assertEquals("", StudentProfileStore.authToken(ctx))
        // AuthHolder turns an empty token into null.
        AuthHolder.token = ""
        assertNull(AuthHolder.token)
    }

    @Test
    fun settingsRoundTrip() = runBlocking {
        StudentProfileStore.enrol(ctx, "Kofi", AgeBand.JUNIOR_SCHOOL, listOf("en"), null, "fr")
        // The country is stored upper-cased ("gh" becomes "GH"), and null reads back as an empty
        // string.
        StudentProfileStore.setCountry(ctx, "gh")
        assertEquals("GH", StudentProfileStore.country(ctx))
        StudentProfileStore.setCountry(ctx, null)
        assertEquals("", StudentProfileStore.country(ctx))
        StudentProfileStore.setTeachingLanguage(ctx, "ha")
        assertEquals("ha", StudentProfileStore.get(ctx)!!.teachingLanguageCode)
        // An empty teaching language is stored as null.
        StudentProfileStore.setTeachingLanguage(ctx, "")
        assertNull(StudentProfileStore.get(ctx)!!.teachingLanguageCode)
        assertFalse(StudentProfileStore.observeReduceAnimations(ctx).first())
        StudentProfileStore.setReduceAnimations(ctx, true)
        assertTrue(StudentProfileStore.observeReduceAnimations(ctx).first())
        // Marking the same tutor twice keeps one entry, and a blank name is ignored.
        StudentProfileStore.markTutorMet(ctx, "tutor_a")
        StudentProfileStore.markTutorMet(ctx, "tutor_a")
        StudentProfileStore.markTutorMet(ctx, " ")
        assertEquals(setOf("tutor_a"), StudentProfileStore.metTutors(ctx))
        // Adding an alumni track also makes the profile count as an alumnus.
        StudentProfileStore.addAlumniTrack(ctx, "Science")
        assertEquals(listOf("Science"), StudentProfileStore.get(ctx)!!.alumniTracks)
        assertTrue(StudentProfileStore.get(ctx)!!.isAlumnus)
        // With nothing dismissed, the day reads -1.
        assertEquals(-1L, StudentProfileStore.observeAssemblyDismissedDay(ctx).first())
        StudentProfileStore.dismissAssemblyForDay(ctx, 20000L)
        assertEquals(20000L, StudentProfileStore.observeAssemblyDismissedDay(ctx).first())
        val gate = CourseGateState("c1", listOf("p1", "p2"), done = mapOf("p1" to 2))
        StudentProfileStore.setCourseGate(ctx, gate)
        assertEquals(gate, StudentProfileStore.courseGate(ctx))
    }

    @Test
    fun databaseMigratesFrom1To2() = runBlocking {
        // Builds a version 1 database by hand with raw SQLite: both lesson tables and one English
        // row, then the version is set to 1 and the file closed.
        val name = "migration-test.db"
        ctx.deleteDatabase(name)
        ctx.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE english_lessons (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, word TEXT NOT NULL, signEmoji TEXT NOT NULL, meaning TEXT NOT NULL, isMastered INTEGER NOT NULL)")
            execSQL("CREATE TABLE math_lessons (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, question TEXT NOT NULL, answer TEXT NOT NULL, visualHelper TEXT NOT NULL, isMastered INTEGER NOT NULL)")
            execSQL("INSERT INTO english_lessons (word, signEmoji, meaning, isMastered) VALUES ('cat', 'c', 'an animal', 0)")
            version = 1
            close()
        }
        // The migration is private, so it is read by reflection from the static field.
        val migration = AppDatabase::class.java.getDeclaredField("MIGRATION_1_2")
            .apply { isAccessible = true }.get(null) as Migration
        // Room finds version 1 on disk and runs the migration while opening.
        val db = Room.databaseBuilder(ctx, AppDatabase::class.java, name).addMigrations(migration).build()
        val dao = db.lessonDao()
        // The migrated row keeps its old values and gains a fifth constructor value of 1, placed
        // before isMastered.
        assertEquals(listOf(EnglishLessonEntity(1, "cat", "c", "an animal", 1, false)), dao.getAllEnglishLessons().first())
        // The math table must still take inserts and updates after migration.
        dao.insertMathLessons(listOf(MathLessonEntity(question = "2+2", answer = "4", visualHelper = "")))
        dao.updateMathLesson(dao.getAllMathLessons().first()[0].copy(isMastered = true))
        assertTrue(dao.getAllMathLessons().first()[0].isMastered)
        db.close()
    }

    @Test
    fun twoFirstCallersGetOneDatabase() {
        // Clears the cached instance so both threads must go through creation.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val got = arrayOfNulls<AppDatabase>(2)
        val callers = List(2) { i -> Thread { got[i] = AppDatabase.getDatabase(ctx) } }
        // Both callers find no instance and wait on the lock held here, then get it in turn.
        synchronized(AppDatabase) {
            callers.forEach { it.start() }
            // Polls every 5 ms until both threads are BLOCKED on the lock held here, so both have
            // got past the no-instance check before either can create one.
            while (callers.any { it.state != Thread.State.BLOCKED }) Thread.sleep(5)
        }
        callers.forEach { it.join() }
        // The second caller must reuse the first caller's instance rather than build another.
        assertSame(got[0], got[1])
    }

    @Test
    fun courseGateLocksLaterStagesAndSkippedLessons() {
        // A linear course on p1 then p2, currently on p1, with 2 lessons of p1 done.
        val linear = CourseGateState("c", listOf("p1", "p2"), currentIdx = 0, done = mapOf("p1" to 2))
        // A pack outside the course is never locked.
        assertNull(linear.lockedReason("elsewhere", 9))
        // Lesson 3 follows the 2 done, so it is open. Lesson 4 would skip one.
        assertNull(linear.lockedReason("p1", 3))
        assertEquals(CourseGateState.NO_SKIPPING, linear.lockedReason("p1", 4))
        // p2 is the next stage while currentIdx is still 0, so it is locked.
        assertEquals(CourseGateState.LOCKED_STAGE, linear.lockedReason("p2", 1))
        val modular = linear.copy(mode = CourseGateState.MODULAR)
        // In modular mode any stage may be opened at its first lesson, but no lesson can be
        // skipped within it, since p2 has none done.
        assertNull(modular.lockedReason("p2", 1))
        assertEquals(CourseGateState.NO_SKIPPING, modular.lockedReason("p2", 2))
    }

    @Test
    fun graderScoresWordsAndKeywords() {
        // Two words against a minimum of 5 score 0, even though "cells" contains the keyword.
        assertEquals(0, AssignmentGrader.grade("cells divide", 5, listOf("cell")).score)
        // Six words meet the minimum of 3, and two of the four keywords appear ("cell" inside
        // "cells", and "light"). That scores 3 and passes, with water and root reported missing.
        val half = AssignmentGrader.grade("Plant cells make food from light", 3, listOf("cell", "light", "water", "root"))
        assertEquals(3, half.score)
        assertTrue(half.passed)
        assertEquals(listOf("water", "root"), half.missingKeywords)
        // Enough words but no keywords does not pass.
        assertFalse(AssignmentGrader.grade("one two three four", 3, listOf("cell", "light", "water", "root")).passed)
        // With no keywords, meeting the word minimum gives 5.
        assertEquals(5, AssignmentGrader.grade("anything at all", 2, emptyList()).score)
    }

    @Test
    fun deviceIdStaysStable() = runBlocking {
        val first = DeviceIdProvider.getOrCreate(ctx)
        assertEquals(first, DeviceIdProvider.getOrCreate(ctx))
    }

    @Test
    fun translatorPassesEnglishAndBlankTextWithoutARequest() = runBlocking {
        // Counts requests, to prove when the translator skips the network.
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits.incrementAndGet()
            // A canned reply in the nested-array shape the translator parses; its first inner
            // element is the translation.
            val body = "[[[\"Habari\",\"Hello\"]]]".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The old URL is kept and restored in finally so later tests see the shared server.
        val saved = System.getProperty("edulearn.translateUrl")
        System.setProperty("edulearn.translateUrl", "http://127.0.0.1:${server.address.port}/single")
        try {
            // Clears cached translations so an earlier result cannot stand in for a request.
            Translator.clearCache()
            // English, even with a region tag, and blank text come back unchanged without a
            // request.
            assertEquals("Hello", Translator.translate("Hello", "en-GB"))
            assertEquals("  ", Translator.translate("  ", "sw"))
            assertEquals(0, hits.get())
            // Swahili needs one request and yields the first element of the reply.
            assertEquals("Habari", Translator.translate("Hello", "sw"))
            assertEquals(1, hits.get())
        } finally {
            if (saved == null) System.clearProperty("edulearn.translateUrl") else System.setProperty("edulearn.translateUrl", saved)
            Translator.clearCache()
            server.stop(0)
        }
    }
}
