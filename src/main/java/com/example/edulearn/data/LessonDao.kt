/*
 * Room access for the two lesson tables. Reads return Flows that emit again whenever their table
 * changes, and writes are suspend calls that run off the caller's thread.
 */
package com.example.edulearn.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LessonDao {
    @Query("SELECT * FROM english_lessons")
    fun getAllEnglishLessons(): Flow<List<EnglishLessonEntity>>

    @Query("SELECT * FROM math_lessons")
    fun getAllMathLessons(): Flow<List<MathLessonEntity>>

    /**
     * With REPLACE, a lesson whose id already exists replaces the stored row instead of failing
     * the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEnglishLessons(lessons: List<EnglishLessonEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMathLessons(lessons: List<MathLessonEntity>)

    /**
     * Room matches the row by primary key, so a lesson that was never stored changes nothing.
     */
    @Update
    suspend fun updateEnglishLesson(lesson: EnglishLessonEntity)

    @Update
    suspend fun updateMathLesson(lesson: MathLessonEntity)
}
