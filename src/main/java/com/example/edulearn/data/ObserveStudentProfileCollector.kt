/*
 * Builds a StudentProfile from each Preferences snapshot and forwards it, or null, to a wrapped
 * collector. The nested let chain stops at the first missing required value, so a partly filled
 * profile is never emitted.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ObserveStudentProfileCollector(private val collector: FlowCollector<StudentProfile?>) : FlowCollector<Preferences> {
            /**
             * Optional values get defaults: a missing enrolment date becomes 0, and missing
             * language codes or alumni tracks become empty lists. A stored "en,,fr" splits to [en,
             * fr] because blank pieces are dropped. Alumni tracks are sorted, so their order does
             * not depend on the stored set.
             */
            override suspend fun emit(value: Preferences) {
                // A profile exists only once id, first name and a known age band are all stored.
                val profile = value[StudentProfileStore.STUDENT_ID]?.let { studentId ->
                    value[StudentProfileStore.FIRST_NAME]?.let { firstName ->
                        AgeBand.fromCode(value[StudentProfileStore.AGE_BAND])?.let { ageBand ->
                            StudentProfile(
                                studentId,
                                firstName,
                                ageBand,
                                value[StudentProfileStore.LANGUAGE_CODES]?.split(",")?.filter { it.isNotBlank() }
                                    ?: emptyList(),
                                value[StudentProfileStore.PARENT_PIN_HASH],
                                value[StudentProfileStore.ENROLMENT_DATE] ?: 0L,
                                value[StudentProfileStore.ALUMNI_TRACKS]?.toList()?.sorted() ?: emptyList(),
                                value[StudentProfileStore.TEACHING_LANGUAGE_CODE],
                                value[StudentProfileStore.EMAIL],
                                value[StudentProfileStore.LEGAL_NAME],
                            )
                        }
                    }
                }
                // Null is emitted as well, so subscribers also see when the required fields are no
                // longer all present.
                collector.emit(profile)
            }

            
        }
