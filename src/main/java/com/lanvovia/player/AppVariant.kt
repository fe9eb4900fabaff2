/*
 * Fixes this build as the touch variant: isTv always false, isTouch always true.
 */
package com.lanvovia.player

object AppVariant {
    val isTv: Boolean get() = false
    val isTouch: Boolean get() = true
}
