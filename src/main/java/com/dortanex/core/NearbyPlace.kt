package com.dortanex.core

/**
 * Un lieu proche, avec son adresse, sa distance et ses coordonnées.
 */
data class NearbyPlace(
    val nom: String,
    val adresse: String,
    val distanceKm: Double,
    val latitude: Double,
    val longitude: Double,
) {
    /** URI `geo:` pour ouvrir le lieu dans une application de cartes. */
    val geoUri: String
        get() = "geo:$latitude,$longitude?q=$latitude,$longitude(${nom.replace(" ", "+")})"
}
