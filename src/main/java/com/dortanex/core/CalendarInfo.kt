package com.dortanex.core

/** Un agenda de l'appareil : son identifiant et son nom affiché. */
data class CalendarInfo(val id: Long, val nom: String)
