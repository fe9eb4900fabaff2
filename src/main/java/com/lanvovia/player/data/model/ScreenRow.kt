/*
 * Serializable screen record whose snake_case JSON keys map to these properties; absent owner and
 * name decode as null, and an absent status decodes as "unpaired".
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScreenRow(
    val id: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("pairing_code") val pairingCode: String,
    @SerialName("owner_id") val ownerId: String? = null,
    val name: String? = null,
    val status: String = "unpaired",
)
