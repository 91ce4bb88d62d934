package com.dortanex.android

import com.dortanex.core.StoredProject

/** Tri insensible à la casse, indépendant de la locale. */
internal val ProjectNameComparator = compareBy<StoredProject> { it.name.lowercase() }
