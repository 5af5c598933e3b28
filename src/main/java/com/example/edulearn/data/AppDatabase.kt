/*
 * Room database holding the English and Math lesson tables, reached through one lazily built
 * process-wide instance that applies the version 1-to-2 migration when opened.
 */
package com.example.edulearn.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising this version needs a matching Migration added in getDatabase, or Room will fail to open
 * an existing database.
 */
@Database(entities = [EnglishLessonEntity::class, MathLessonEntity::class], version = 2)
abstract class AppDatabase : RoomDatabase() {
    abstract fun lessonDao(): LessonDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Adds a difficulty column; existing rows default to 1.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE english_lessons ADD COLUMN difficulty INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE math_lessons ADD COLUMN difficulty INTEGER NOT NULL DEFAULT 1")
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking: the @Volatile read skips the lock once the instance is
            // built, and the application context keeps an Activity from being held for the app's
            // lifetime.
            return INSTANCE ?: synchronized(this) {
                // A caller that waited for the lock takes the instance built while it waited.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "firstglobaledu.db"
                )
                .addMigrations(MIGRATION_1_2)
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
