package com.lanvovia.player.data.model

/** Modo de render de un ítem. */
enum class RenderMode {
    /**
     * Entry order fixes each ordinal, so reordering entries changes their ordinals.
     */
    NATIVE_IMAGE,
    NATIVE_VIDEO,
    NATIVE_PDF,
    NATIVE_CREATION,
    WEB_FALLBACK,
    SKIP,
}
