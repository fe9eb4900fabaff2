/*
 * Serializable pair of strings, type and value, both required when decoding.
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreationBackground(val type: String, val value: String)
