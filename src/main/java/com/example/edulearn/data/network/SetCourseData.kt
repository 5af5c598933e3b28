/*
 * Carries an optional enrolled course name that is null when none is given.
 */
package com.example.edulearn.data.network

data class SetCourseData(
    val enrolledCourse: String? = null
)
