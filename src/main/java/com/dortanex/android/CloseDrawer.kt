/*
 * Wraps a DrawerState as a suspend function that takes a CoroutineScope, which the body never
 * reads.
 */
package com.dortanex.android

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

// Closes the navigation drawer.
class CloseDrawer(
  private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the drawer finishes closing or the animation is cancelled.
    drawerState.close()
  }
}
