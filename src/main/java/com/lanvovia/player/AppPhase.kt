/*
 * Lists the five phases the app moves through, loading to error.
 */
package com.lanvovia.player

enum class AppPhase {
    LOADING,
    ONBOARDING,
    PAIRING,
    PLAYING,
    ERROR,
}
