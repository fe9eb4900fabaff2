/*
 * Parses YouTube links into video ids and turns an id into embed URLs and a full-screen HTML page
 * that hosts one in an iframe. The id from extractVideoId feeds attempts, which builds one embed
 * URL per host through buildEmbedUrl, nocookie first and www second. buildIframeHtml wraps one
 * such URL. isYoutubeErrorMessage classifies message text by keywords. The object keeps no state.
 */
package com.lanvovia.player.playback

import java.net.URI

/**
 * Extracts a video id from watch/youtu.be/embed/shorts URLs and builds embed URLs
 * (including `origin`) and the iframe HTML that hosts them.
 */
object YoutubeEmbed {
    fun extractVideoId(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val id: String? = try {
            val trimmed = raw.trim()
            val u = URI(trimmed)
            val host = u.host?.lowercase()?.replace(Regex("^www\\."), "") ?: return null
            when {
                host == "youtu.be" ->
                    u.path.trimStart('/').substringBefore('/').substringBefore('?')
                // endsWith also accepts subdomains such as m.youtube.com.
                host.endsWith("youtube.com") || host.endsWith("youtube-nocookie.com") -> when {
                    // "/embed/abc123".split("/") gives ["", "embed", "abc123"], so index 2 is the
                    // id.
                    u.path.startsWith("/embed/") -> u.path.split("/").getOrNull(2)
                    u.path.startsWith("/shorts/") -> u.path.split("/").getOrNull(2)
                    // Only the first v parameter counts, so "t=5&v=abcdef" gives "abcdef". A watch
                    // URL without a query gives null.
                    u.path == "/watch" || u.path.startsWith("/watch/") ->
                        u.query?.split("&")
                            ?.mapNotNull { it.split("=", limit = 2).let { parts -> if (parts[0] == "v") parts.getOrNull(1) else null } }
                            ?.firstOrNull()
                    else -> null
                }
                else -> null
            }
        } catch (_: Throwable) {
            // Malformed input that URI cannot parse ends here as null.
            null
        }
        // An empty or short id, such as one from "youtu.be/", is rejected by the six-character
        // minimum.
        return id?.takeIf { it.length >= 6 && !it.contains("/") }
    }

    /**
     * baseUrl is the host that the embedUrl in the same pair was built on.
     */
    data class Attempt(val baseUrl: String, val embedUrl: String)

    /** nocookie / www pairs, each embed URL using its own host as origin. */
    fun attempts(videoId: String, muted: Boolean, startSec: Int?): List<Attempt> = listOf(
        Attempt(
            baseUrl = "https://www.youtube-nocookie.com",
            embedUrl = buildEmbedUrl(
                host = "https://www.youtube-nocookie.com",
                videoId = videoId,
                origin = "https://www.youtube-nocookie.com",
                muted = muted,
                startSec = startSec,
            ),
        ),
        Attempt(
            baseUrl = "https://www.youtube.com",
            embedUrl = buildEmbedUrl(
                host = "https://www.youtube.com",
                videoId = videoId,
                origin = "https://www.youtube.com",
                muted = muted,
                startSec = startSec,
            ),
        ),
    )

    fun buildEmbedUrl(
        host: String,
        videoId: String,
        origin: String,
        muted: Boolean,
        startSec: Int?,
    ): String {
        val q = mutableListOf(
            "autoplay=1",
            "mute=${if (muted) 1 else 0}",
            "playsinline=1",
            "controls=0",
            "rel=0",
            "modestbranding=1",
            "enablejsapi=1",
            "origin=$origin",
        )
        /**
         * The start parameter is added only when positive: 30 adds "start=30", while 0 or null
         * adds nothing.
         */
        if (startSec != null && startSec > 0) q.add("start=$startSec")
        return "$host/embed/$videoId?${q.joinToString("&")}"
    }

    /**
     * & is escaped before ", otherwise the &quot; produced would become &amp;quot;. Both keep the
     * URL inside the src attribute.
     */
    fun buildIframeHtml(embedUrl: String): String =
        """
        <!DOCTYPE html>
        <html>
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
          <style>
            html,body{margin:0;padding:0;background:#000;height:100%;overflow:hidden}
            iframe{border:0;position:fixed;inset:0;width:100%;height:100%}
          </style>
        </head>
        <body>
          <iframe
            src="${embedUrl.replace("&", "&amp;").replace("\"", "&quot;")}"
            allow="autoplay; encrypted-media; fullscreen; picture-in-picture"
            allowfullscreen
            referrerpolicy="strict-origin-when-cross-origin">
          </iframe>
        </body>
        </html>
        """.trimIndent()

    fun isYoutubeErrorMessage(message: String): Boolean {
        val m = message.lowercase()
        // && binds tighter than ||, so the last clause needs both "error" and "video". "152"
        // matches as a substring anywhere in the text.
        return m.contains("152") || m.contains("not available") || m.contains("no disponible") ||
            m.contains("error") && m.contains("video")
    }
}
