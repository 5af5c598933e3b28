/*
 * Orders submissions by submission time, newest first.
 */
package com.example.edulearn.ui.screens

import com.example.edulearn.data.AssignmentStore

/** Newest first. */
class SubmittedAtDescendingComparator : Comparator<AssignmentStore.Submission> {
    override fun compare(a: AssignmentStore.Submission, b: AssignmentStore.Submission): Int =
        compareValues(b.submittedAtEpochSec, a.submittedAtEpochSec)
}
