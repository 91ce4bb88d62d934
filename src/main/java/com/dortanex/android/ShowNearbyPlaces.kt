/*
 * Stores a nearby-places query and its results on the runtime, replacing earlier ones.
 */
package com.dortanex.android

import com.dortanex.core.NearbyPlace

internal fun DortanexRuntime.showNearbyPlaces(query: String, places: List<NearbyPlace>) {
    nearbyQuery = query
    nearbyPlaces = places
}
