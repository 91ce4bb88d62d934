package com.dortanex.android

import com.dortanex.core.StoredProject

/**
 * Orders projects by name ignoring case, so "alpha" precedes "Beta".
 * Tri insensible à la casse, indépendant de la locale.
 */
internal object ProjectNameComparator : Comparator<StoredProject> {
    override fun compare(
        a: StoredProject,
        b: StoredProject,
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
