package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalModels

// Local AI settings section: the model list, download progress and engine status.

@Composable
private fun LocalAiSection(
    selectedId: String,
    onSelect: (LocalModel) -> Unit,
    local: LocalAiUi,
) {
    val selectedModel = LocalModels.byId(selectedId)
    // Reads the revision so that changes to it recompose this section.
    @Suppress("UNUSED_EXPRESSION") local.revision
    Text(L.s.localHint, style = MaterialTheme.typography.bodyMedium)
    if (!local.supported) {
        Text(
            L.s.localUnsupported,
            color = MaterialTheme.colorScheme.error,
        )
        // On unsupported devices the section stops after the warning, so no model list or download
        // controls appear.
        return
    }

    Text(L.s.localModel, style = MaterialTheme.typography.titleSmall)
    LocalModels.ALL.forEach { model ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(
                    selected = model == selectedModel,
                    onClick = { onSelect(model) },
                )
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The click handler is null because the Row's selectable handles the click, which
            // makes the whole row the tap target.
            RadioButton(selected = model == selectedModel, onClick = null)
            Column {
                Text(model.label, style = MaterialTheme.typography.bodyLarge)
                val installedTag = if (local.isInstalled(model)) {
                    " • ${L.s.localInstalled}"
                } else {
                    ""
                }
                Text(
                    "${model.description}$installedTag",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // Download / install area for the selected model.
    val dl = local.download
    // Progress shows only when the active download or verify targets the selected model. Any other
    // model's download falls through and shows the normal install controls.
    when (dl) {
        is ModelDownloadState.Downloading -> if (dl.modelId == selectedModel.id) {
            Text(
                String.format(
                    L.s.localDownloadingFmt,
                    dl.percent,
                    dl.bytes / 1_048_576,
                    dl.total / 1_048_576,
                ),
            )
            LinearProgressIndicator(
                progress = { dl.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(onClick = local.onCancel) {
                Text(L.s.cancel)
            }
            // Returning here hides the engine status, delete and download controls while the
            // selected model downloads, so a second download cannot be started.
            return
        }
        is ModelDownloadState.Verifying -> if (dl.modelId == selectedModel.id) {
            Text(L.s.localVerifying)
            // No progress value is given, so the bar is indeterminate while verifying.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            return
        }
        else -> Unit
    }

    if (local.isInstalled(selectedModel)) {
        // Engine state line.
        when (val engine = local.engine) {
            LocalEngineState.Loading ->
                Text(L.s.localLoading)
            is LocalEngineState.Warming ->
                Text(if (engine.firstTime) L.s.localWarmingFirst else L.s.localWarming)
            is LocalEngineState.Ready ->
                Text(L.s.localReady, color = MaterialTheme.colorScheme.primary)
            // An unloaded engine shows no status line.
            LocalEngineState.Unloaded -> Unit
            is LocalEngineState.Failed ->
                Text(engine.message, color = MaterialTheme.colorScheme.error)
        }
        // Last generation stats (tokens/s).
        local.stats?.let { s ->
            Text(
                String.format(
                    L.s.localStatsFmt,
                    s.tokensPerSecond,
                    s.promptTokens,
                    s.cachedTokens,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Context size hint.
        Text(
            String.format(L.s.localContextFmt, local.contextSize),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = { local.onDelete(selectedModel) }) {
            Text(L.s.localDelete)
        }
    } else {
        // Not installed: show the selected model's download failure (if any)
        // above the download button.
        if (dl is ModelDownloadState.Failed && dl.modelId == selectedModel.id) {
            // A failure for a model other than the selected one is not shown.
            Text(dl.message, color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = { local.onDownload(selectedModel) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                String.format(
                    L.s.localDownloadFmt,
                    selectedModel.sizeBytes / 1_048_576,
                ),
            )
        }
    }
}
