package com.dortanex.core

/** Rendez-vous à créer dans l'agenda de l'appareil. */
data class CalendarRequest(
    val title: String,
    /** Début, en secondes epoch (UTC). */
    val startEpochUtc: Long,
    val durationMinutes: Int,
    val location: String?,
    /** Nom de l'agenda cible ; null pour l'agenda par défaut. */
    val calendarName: String?,
)
