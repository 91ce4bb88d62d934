package com.dortanex.core

/** Issue d'une demande d'ajout de rendez-vous. */
enum class AgendaOutcome {
    /** Enregistré dans l'agenda. */
    ADDED,
    /** L'application Agenda s'est ouverte avec le rendez-vous pré-rempli. */
    OPENED_NATIVE,
    /** L'autorisation d'accès à l'agenda manque. */
    NEEDS_PERMISSION,
    /** Aucun agenda ne porte le nom demandé. */
    CALENDAR_NOT_FOUND,
    /** Aucun agenda exploitable sur l'appareil. */
    NO_CALENDAR,
    ERROR,
}
