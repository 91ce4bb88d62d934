package com.dortanex.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import com.dortanex.core.StoredProject

// Holds the captured arguments and forwards them to ProjectMenu.
class ProjectMenuContent(
    private val drawerState: DrawerState,
    private val projects: List<StoredProject>,
    private val active: StoredProject?,
    private val onSelect: (String) -> Unit,
    private val onCreate: (String) -> Unit,
    private val onRename: (String, Int) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onOpenFiles: () -> Unit,
    private val onImportImages: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // onSelect, onCreate and onDelete are all (String) -> Unit, and onOpenFiles and
        // onImportImages are both () -> Unit. Their order must match ProjectMenu's parameters
        // exactly.
        ProjectMenu(drawerState, projects, active, onSelect, onCreate, onRename, onDelete, onOpenFiles, onImportImages)
    }
}
