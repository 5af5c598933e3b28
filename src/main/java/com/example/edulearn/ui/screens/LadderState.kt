/*
 * The three states a ladder rung can take: done, current or locked.
 */
package com.example.edulearn.ui.screens

enum class LadderState { DONE, CURRENT, LOCKED }
