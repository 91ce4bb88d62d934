package com.dortanex.android

import androidx.compose.runtime.Composable
import com.dortanex.core.DialogueState

// Holds the captured arguments and forwards them to ProjectStatus.
class ProjectStatusTitle(
    private val projectName: String,
    private val listening: Boolean,
    private val state: DialogueState,
    private val reading: Boolean,
    private val onNewConversation: () -> Unit,
    private val onStopReading: () -> Unit,
    private val onSelectProject: (String) -> Unit,
    private val onCreateProject: (String) -> Unit,
    private val onRenameProject: (String) -> Unit,
    private val onUpdateProjectMd: () -> Unit,
    private val projectNames: List<String>
) {
    /**
     * Runs on each recomposition of this slot. It always calls ProjectStatus with the same
     * captured values.
     */
    @Composable
    operator fun invoke() {
        // Arguments are passed by position. Several share a type, so reordering fields still
        // compiles but sends values to the wrong parameters.
        ProjectStatus(projectName, listening, state, reading, onNewConversation, onStopReading, onSelectProject, onCreateProject, onRenameProject, onUpdateProjectMd, projectNames)
    }
}
