package com.lanvovia.player.util

import java.security.SecureRandom
import java.util.UUID

private val random = SecureRandom()

/** Sin 0/O ni 1/I, para que el código se lea sin dudas en pantalla. */
private const val PAIRING_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

fun generateDeviceId(): String = UUID.randomUUID().toString()

/** Seis caracteres, como el "------" que la pantalla de emparejamiento muestra mientras tanto. */
fun generatePairingCode(): String =
    (1..6).map { PAIRING_ALPHABET[random.nextInt(PAIRING_ALPHABET.length)] }.joinToString("")

/**
 * True for a path the media bucket can't hold: a URL or an absolute local path (Unix or a drive
 * letter). Null and relative bucket paths are false.
 */
fun isLegacyStoragePath(path: String?): Boolean {
    if (path == null) return false
    return path.contains("://") || path.startsWith("/") || Regex("""^[A-Za-z]:[\\/]""").containsMatchIn(path)
}
