/*
 * Shows a cloud file browser driven by the runtime's cloud state. The list button reloads the
 * current path and the root button goes back to the root. A folder tap loads a deeper listing, and
 * a file tap remembers the file and asks the runtime to open it. Once content is present, a
 * preview and a copy button appear. Only the selection and the copy result live here; the listing,
 * the loading flag, the error and the content all come from the runtime.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dortanex.core.CloudFile

/** The cloud files of the application set in Réglages: listing, reading, copy into the project. */
@Composable
internal fun CloudFilesSection(runtime: DortanexRuntime) {
    // Kept across recompositions because cloudFileContent holds only text: the copy button needs
    // to know which file that text belongs to.
    var selected by remember { mutableStateOf<CloudFile?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    Column {
        Row {
            OutlinedButton(onClick = { runtime.loadCloudFiles(runtime.cloudPath) }) { Text("Fichiers cloud") }
            // An empty path is the root, so this button only appears once the user has gone into a
            // folder.
            if (runtime.cloudPath.isNotEmpty()) TextButton(onClick = { runtime.loadCloudFiles("") }) { Text("Racine") }
        }
        if (runtime.cloudLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        runtime.cloudError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        runtime.cloudFiles.forEach { file ->
            TextButton(onClick = {
                if (file.isDirectory) runtime.loadCloudFiles(file.path) else { selected = file; runtime.openCloudFile(file) }
            }) { Text(if (file.isDirectory) "${file.name}/" else "${file.name} (${file.size} o)") }
        }
        val file = selected
        val content = runtime.cloudFileContent
        // The preview needs both a file tapped here and content held by the runtime.
        if (file != null && content != null) {
            // Only the first 2000 characters are shown.
            Text(content.take(2000), style = MaterialTheme.typography.bodySmall)
            // The runtime hands back a result text, which is shown below the preview.
            TextButton(onClick = { runtime.downloadCloudFile(file) { result = it } }) { Text("Copier dans le projet") }
        }
        result?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
