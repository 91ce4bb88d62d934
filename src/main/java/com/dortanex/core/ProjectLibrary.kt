package com.dortanex.core

/**
 * Règles pures de la bibliothèque de projets.
 *
 * Nommage par défaut : "projet1", "projet2"… : on prend le premier entier
 * dont le nom n'est pas déjà utilisé, pour ne jamais produire de doublon.
 * Renommage : nom assaini (caractères spéciaux et espaces parasites retirés,
 * limité en longueur).
 */
object ProjectLibrary {
    /**
     * Also the fallback for names that sanitize to nothing.
     */
    const val DEFAULT_NAME = "projet1"
    private const val NAME_MAX = 48

    fun defaultName(existing: List<StoredProject>): String {
        val taken = existing.map { it.name }.toSet()
        var n = 1
        // Fills the lowest gap: with projet1 and projet3 taken, this returns projet2.
        while ("projet$n" in taken) n++
        return "projet$n"
    }

    fun sanitizedName(raw: String): String {
        // Keeps letters, digits, space, underscore and hyphen, so "  Mon\tprojet!! " becomes "Mon
        // projet".
        val cleaned = raw.trim()
            .replace(Regex("\\s+"), " ")
            .replace(Regex("[^\\p{L}\\p{N} _-]"), "")
            .trim()
        // The fallback applies before the 48-character cap, and the cut can leave a trailing
        // space.
        return cleaned.ifEmpty { DEFAULT_NAME }.take(NAME_MAX)
    }

    /**
     * An unknown id leaves the list unchanged.
     */
    fun renamed(projects: List<StoredProject>, id: String, name: String): List<StoredProject> =
        projects.map { if (it.id == id) it.copy(name = sanitizedName(name)) else it }

    fun removed(projects: List<StoredProject>, id: String): List<StoredProject> =
        projects.filterNot { it.id == id }

    /** Met à jour la date du projet [id]. */
    fun touched(projects: List<StoredProject>, id: String, now: Long): List<StoredProject> =
        projects.map { if (it.id == id) it.copy(updatedAt = now) else it }

    /** Place le projet en tête de la liste, en retirant l'ancienne entrée de même id. */
    fun upserted(projects: List<StoredProject>, project: StoredProject): List<StoredProject> =
        listOf(project) + projects.filterNot { it.id == project.id }
}
