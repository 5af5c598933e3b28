package com.example.edulearn.services

/** Voice gender. */
enum class Gender { MALE, FEMALE }
