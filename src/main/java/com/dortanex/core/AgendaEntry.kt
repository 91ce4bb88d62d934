package com.dortanex.core

/** Un rendez-vous à venir lu dans l'agenda de l'appareil. */
data class AgendaEntry(
    val titre: String,
    /** Date et heure de début, déjà mises en forme pour le modèle. */
    val debutLisible: String,
    /** Nom de l'agenda qui le contient. */
    val agenda: String?,
    val lieu: String?,
)
