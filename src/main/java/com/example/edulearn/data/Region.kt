/*
 * Lists six geographic regions as a fixed enum.
 */
package com.example.edulearn.data

/**
 * Geographic regions.
 */
enum class Region {
    /**
     * Declaration order sets each constant's ordinal and values() order.
     */
    AFRICA, AMERICAS, ASIA, EUROPE, MIDDLE_EAST, OCEANIA
}
