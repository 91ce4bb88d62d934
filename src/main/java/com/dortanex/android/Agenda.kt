/*
 * Holds one agenda as an immutable value with a numeric id and a name.
 */
package com.dortanex.android

data class Agenda(val id: Long, val nom: String)
