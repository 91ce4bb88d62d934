package com.dortanex.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import com.dortanex.core.StoredProject

// Holds the captured arguments and forwards them to ProjectMenu.
class MainActivityKtLambda59(
    private val p0: DrawerState,
    private val p1: List<StoredProject>,
    private val p2: StoredProject?,
    private val p3: (String) -> Unit,
    private val p4: (String) -> Unit,
    private val p5: (String, Int) -> Unit,
    private val p6: (String) -> Unit,
    private val p7: () -> Unit,
    private val p8: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // p3, p4 and p6 are all (String) -> Unit, and p7 and p8 are both () -> Unit. Their order
        // must match ProjectMenu's parameters exactly.
        ProjectMenu(p0, p1, p2, p3, p4, p5, p6, p7, p8)
    }
}
