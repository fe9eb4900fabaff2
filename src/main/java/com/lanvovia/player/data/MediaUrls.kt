package com.lanvovia.player.data

import java.net.URLEncoder

/** URLs de media: proxy público, Supabase Storage y rutas locales */
object MediaUrls {
    fun storageProxyUrl(apiBase: String, storagePath: String): String {
        val encodedPath = URLEncoder.encode(storagePath, Charsets.UTF_8.name())
        val base = apiBase.trimEnd('/')
        return "$base/api/public/storage?path=$encodedPath"
    }

    fun supabaseStorageUrl(supabaseUrl: String, storagePath: String): String {
        val path = storagePath.trimStart('/')
        val encoded = path.split("/").joinToString("/") { segment ->
            URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
        }
        return "${supabaseUrl.trimEnd('/')}/storage/v1/object/media/$encoded"
    }

    /**
     * URLs absolutas se devuelven tal cual; rutas del proxy /api/public/storage se completan con apiBase.
     */
    fun resolveSourceUrl(apiBase: String, sourceUrl: String?): String? {
        if (sourceUrl.isNullOrBlank()) return null
        if (sourceUrl.startsWith("http://") || sourceUrl.startsWith("https://")) return sourceUrl
        if (sourceUrl.startsWith("/api/public/storage")) {
            return "${apiBase.trimEnd('/')}$sourceUrl"
        }
        // Cualquier otro esquema se devuelve sin cambios
        return sourceUrl
    }

    fun fileUri(path: String): String =
        if (path.startsWith("file://") || path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            "file://${path.replace('\\', '/')}"
        }
}
