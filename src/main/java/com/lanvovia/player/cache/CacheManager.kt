/*
 * Stores media as files in a private media_cache folder, each named by the SHA-256 hex of its
 * storage path plus that path's extension. Lookups give a path only for a non-empty file, and
 * writes return the saved path or null on failure. The folder can also be cleared or measured.
 */
package com.lanvovia.player.cache

import android.content.Context
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.isLegacyStoragePath
import java.io.File
import java.security.MessageDigest

class CacheManager(context: Context) {
    private val root = File(context.filesDir, "media_cache").apply { mkdirs() }

    fun localPathFor(storagePath: String): File {
        val key = MessageDigest.getInstance("SHA-256")
            .digest(storagePath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The extension is taken from the last path segment, and bin is used if it has none:
        // "a/b.mp4" gives mp4 and "a/clip" gives bin.
        val ext = storagePath.substringAfterLast('/').substringAfterLast('.', "bin")
        return File(root, "$key.$ext")
    }

    fun getCachedPath(storagePath: String?): String? {
        // Blank or legacy paths are never served from the cache.
        if (storagePath.isNullOrBlank() || isLegacyStoragePath(storagePath)) return null
        val f = localPathFor(storagePath)
        // A zero-length file counts as a miss.
        return if (f.isFile && f.length() > 0) f.absolutePath else null
    }

    fun write(storagePath: String, bytes: ByteArray): String? = runCatching {
        val file = localPathFor(storagePath)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        DiagnosticLog.i("cache", "Saved ${bytes.size} bytes → ${file.name}")
        file.absolutePath
    }.getOrElse {
        DiagnosticLog.e("cache", "Write failed for $storagePath", it)
        null
    }

    fun clearAll() {
        root.listFiles()?.forEach { it.delete() }
    }

    fun cacheSizeBytes(): Long = root.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
}
