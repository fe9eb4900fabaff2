package com.lanvovia.player.data.model

/**
 * Clasificación del tipo de un asset para que el renderer sepa cómo mostrarlo.
 */
enum class AssetKind {
    /**
     * Entry names are the strings that from matches, so renaming an entry changes which inputs map
     * to it.
     */
    IMAGE,

    VIDEO,

    AUDIO,

    PDF,

    YOUTUBE,

    VIMEO,

    WEB,

    CREATION,

    /** Tipo desconocido o no soportado. */
    UNKNOWN;

    /**
     * A null raw matches no name and also yields UNKNOWN.
     */
    companion object {
        /** Valor cuyo nombre coincide con [raw] sin distinguir mayúsculas; UNKNOWN si no hay ninguno. */
        fun from(raw: String?): AssetKind =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: UNKNOWN
    }
}
