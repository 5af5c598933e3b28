/*
 * Defines two support tiers, LIVE and SOON, with ordinals following declaration order.
 */
package com.example.edulearn.data

enum class SupportTier {

    LIVE,

    SOON,
}
