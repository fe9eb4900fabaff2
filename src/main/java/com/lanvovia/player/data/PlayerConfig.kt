/*
 * Holds the connection settings; deviceId is the only nullable field.
 */
package com.lanvovia.player.data

data class PlayerConfig(
    val deviceId: String?,
    val supabaseUrl: String,
    val supabaseKey: String,
    val apiBase: String,
)
