/*
 * Renders a scrolling settings form whose editable fields live in local Compose state seeded from
 * the saved values passed in, and reach the caller only through callbacks. Provider, base URL,
 * model and API key are rebuilt on every recomposition into a draft LlmRuntimeConfig. That draft's
 * validation error gates the Save and Test buttons. Endpoint, login and password likewise form a
 * search draft. Save first reports the cloud app name, then passes both drafts and the city to
 * onSave, while language and music genres are reported as soon as they change. For the LOCAL
 * provider, LocalAiSection replaces the URL and model fields with a model picker driven by
 * LocalAiUi.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dortanex.android.ProbeState
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalModels
import com.dortanex.core.SearchSettings
import com.dortanex.core.label

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    saved: LlmRuntimeConfig,
    savedSearch: SearchSettings,
    probeState: ProbeState,
    accountCheckMessage: String?,
    accountChecking: Boolean,
    savedLanguage: String,
    onLanguageChange: (String) -> Unit,
    newsSourceCount: Int,
    weatherCity: String,
    musicGenres: List<String>,
    onMusicGenresChange: (List<String>) -> Unit,
    cloudApp: String,
    onCloudAppChange: (String) -> Unit,
    onOpenNewsSources: () -> Unit,
    onSave: (LlmRuntimeConfig, SearchSettings, String) -> Unit,
    onProbe: (LlmRuntimeConfig) -> Unit,
    onCheckAccount: (SearchSettings) -> Unit,
    onDismissProbe: () -> Unit,
    local: LocalAiUi,
    onExportSettings: () -> Unit,
    onExportAll: () -> Unit,
    onImportSettings: () -> Unit,
    onBack: () -> Unit,
) {
    // Not keyed on any input, so the restore dialog stays open across recompositions until one of
    // its buttons or a dismiss request clears it.
    var confirmImport by remember { mutableStateOf(false) }
    // Keyed on weatherCity, so when the caller passes a different saved city the block reruns and
    // any unsaved typing is replaced by the new value. The other keyed drafts below behave the
    // same way.
    var city by remember(weatherCity) { mutableStateOf(weatherCity) }
    var application by remember(cloudApp) { mutableStateOf(cloudApp) }
    // All three search drafts are keyed on the whole savedSearch object, so a new savedSearch that
    // is not equal to the old one resets all three together.
    var searchEndpoint by remember(savedSearch) { mutableStateOf(savedSearch.endpoint) }
    var searchLogin by remember(savedSearch) { mutableStateOf(savedSearch.login) }
    var searchPassword by remember(savedSearch) { mutableStateOf(savedSearch.password) }
    // Rebuilt on each recomposition from the current field values. Save and the account check both
    // read this draft, never the saved settings.
    val searchDraft = SearchSettings(searchEndpoint, searchLogin, searchPassword)
    // Keyed on saved, so a newly saved config resets the provider, URL, model and key drafts at
    // once.
    var type by remember(saved) { mutableStateOf(saved.type) }
    var baseUrl by remember(saved) { mutableStateOf(saved.baseUrl) }
    var model by remember(saved) { mutableStateOf(saved.model) }
    // A null saved key is shown as empty text because the field needs a String.
    var apiKey by remember(saved) { mutableStateOf(saved.apiKey ?: "") }
    // Temperature has no field here and is copied from saved, so saving keeps its current value. A
    // blank key is stored as null, so a field holding only "  " yields apiKey = null.
    val draft = LlmRuntimeConfig(
        type = type,
        baseUrl = baseUrl,
        model = model,
        temperature = saved.temperature,
        apiKey = apiKey.ifBlank { null },
    )

    // Null means the draft is valid. Any message disables Save and Test and is shown under the API
    // key area.
    val problem = draft.validationError()

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Header row: the title on the left and the back arrow on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(L.s.settings, style = MaterialTheme.typography.headlineSmall)
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }

            Text(L.s.llmProvider, style = MaterialTheme.typography.titleMedium)
            // One row per entry of LlmProviderType.entries, in declaration order. Clicking a row,
            // even the one already selected, overwrites the URL and model with that provider's
            // defaults and discards edits to them. The API key is left as it is.
            LlmProviderType.entries.forEach { candidate ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = candidate == type,
                            onClick = {
                                type = candidate
                                baseUrl = LlmRuntimeConfig.defaultBaseUrl(candidate)
                                model = LlmRuntimeConfig.defaultModel(candidate)
                            },
                        ).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // onClick is null so the row's selectable handles the click and the whole row
                    // acts as one target.
                    RadioButton(selected = candidate == type, onClick = null)
                    Text(candidate.label, style = MaterialTheme.typography.bodyLarge)
                }
            }
            HorizontalDivider()

            // For LOCAL the URL field is hidden, but baseUrl stays in the draft with whatever
            // value it last had.
            if (type == LlmProviderType.LOCAL) {
                // The section reports a LocalModel, and only its id is kept as the model string in
                // the draft.
                LocalAiSection(model, { model = it.id }, local)
            } else {
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it },
                    label = { Text(L.s.serverUrlOpenAiCompatible) },
                    supportingText = { Text(providerHint(type)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The suggestions and hint depend on the current type, so they change as soon as
                // another provider is picked.
                ModelDropdown(
                    value = model,
                    onValueChange = { model = it },
                    suggestions = LlmRuntimeConfig.suggestedModels(type),
                    hint = modelHint(type),
                )
            }

            Text(L.s.language, style = MaterialTheme.typography.titleMedium)
            // Only two codes are offered. Selection compares against savedLanguage, not a local
            // draft, so a choice takes effect through onLanguageChange right away instead of
            // through Save.
            for ((code, label) in listOf("fr" to L.s.french, "en" to L.s.english)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = code == savedLanguage,
                            onClick = { onLanguageChange(code) },
                        ).padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RadioButton(selected = code == savedLanguage, onClick = null)
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // Shown for every provider except OLLAMA and LOCAL. When hidden, the typed key still
            // stays in the draft and is saved with it.
            if (type != LlmProviderType.OLLAMA && type != LlmProviderType.LOCAL) {
                OutlinedTextField(
                    value = apiKey,
                    onValueChange = { apiKey = it },
                    label = { Text(L.s.apiKey) },
                    supportingText = { Text(L.s.storedEncryptedOnDevice) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            if (problem != null) {
                // The validation message is French; translate the known prefix in English mode.
                val displayed =
                    if (L.language == "en") {
                        // replace changes only exact matches of this phrase. Any other wording in
                        // the message is shown unchanged.
                        problem.replace("Une clé API est requise pour", "An API key is required for")
                    } else {
                        problem
                    }
                Text(displayed, color = MaterialTheme.colorScheme.error)
            }

            HorizontalDivider()
            Text(L.s.webSearch, style = MaterialTheme.typography.titleMedium)
            Text(
                L.s.cloudPremiumHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The three search fields feed searchDraft and are not validated here. Save stays
            // enabled whatever they hold.
            OutlinedTextField(
                value = searchEndpoint,
                onValueChange = { searchEndpoint = it },
                label = { Text(L.s.proxyUrlOptional) },
                supportingText = { Text(L.s.searchProxyHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = searchLogin,
                onValueChange = { searchLogin = it },
                label = { Text(L.s.accountEmail) },
                supportingText = { Text(L.s.emailUsernameHint) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = searchPassword,
                onValueChange = { searchPassword = it },
                label = { Text(L.s.accountPasswordLabel) },
                supportingText = { Text(L.s.credentialsDeviceOnly) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
                // Reports the cloud app name before calling onSave. It is enabled only when the
                // LLM draft is valid.
                Button(
                    onClick = { onCloudAppChange(application); onSave(draft, searchDraft, city) },
                    enabled = problem == null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(L.s.saveAnd) }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Disabled while accountChecking is true, and a small spinner replaces its
                    // label. The result comes back as accountCheckMessage, shown further down.
                    OutlinedButton(
                        onClick = { onCheckAccount(searchDraft) },
                        enabled = !accountChecking,
                        modifier = Modifier.weight(1f),
                    ) {
                        if (accountChecking) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(L.s.checkAccount)
                    }
                    // Probes the unsaved draft, so values can be tried before saving. Disabled
                    // while the draft is invalid or a probe is already Running.
                    OutlinedButton(
                        onClick = { onProbe(draft) },
                        enabled = problem == null && probeState !is ProbeState.Running,
                        modifier = Modifier.weight(1f),
                    ) { Text(L.s.testNow) }
                }
                // The app name stays local until Save hands it to onCloudAppChange.
                OutlinedTextField(
                    value = application,
                    onValueChange = { application = it },
                    label = { Text(L.s.cloudAppName) },
                    supportingText = { Text(L.s.cloudAppHint) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(L.s.newsSources, style = MaterialTheme.typography.titleMedium)
                // The button label is derived from newsSourceCount. Editing the sources happens
                // elsewhere through onOpenNewsSources.
                OutlinedButton(onClick = onOpenNewsSources, modifier = Modifier.fillMaxWidth()) { Text(newsSourcesLabel(newsSourceCount)) }
                // The city reaches the caller only as the third argument of onSave.
                OutlinedTextField(value = city, onValueChange = { city = it }, label = { Text(L.s.weatherCityLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text(L.s.musics, style = MaterialTheme.typography.titleMedium)
                // Each element returned by musicGenreChips is invoked inside the FlowRow, so the
                // chips wrap onto new lines as needed.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) { musicGenreChips(musicGenres, onMusicGenresChange).forEach { it() } }

            // --- Import / export des réglages ---
            val en = L.language == "en"
            // The backup texts are inline and chosen by the en flag computed just above, not taken
            // from the string table.
            Text(if (en) "Backup" else "Sauvegarde", style = MaterialTheme.typography.titleMedium)
            Text(
                if (en) "Settings only (.json): provider, API keys, passwords, sources… Everything (.zip): settings, conversation history, tests and app files (models excluded: they reinstall). To restore after reinstalling or on another phone. Files are NOT encrypted: delete them after use."
                else "Réglages seuls (.json) : fournisseur, clés API, mots de passe, sources… Tout (.zip) : réglages, historique des conversations, tests et fichiers de l'application (sans les modèles, qui se réinstallent). Pour tout retrouver après une réinstallation ou sur un autre téléphone. Les fichiers ne sont PAS chiffrés : supprimez-les après usage.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onExportSettings, modifier = Modifier.weight(1f)) {
                    Text(if (en) "Settings (.json)" else "Réglages (.json)", textAlign = TextAlign.Center)
                }
                OutlinedButton(onClick = onExportAll, modifier = Modifier.weight(1f)) {
                    Text(if (en) "Everything (.zip)" else "Tout (.zip)", textAlign = TextAlign.Center)
                }
            }
            // Only opens the confirmation. onImportSettings runs only from the dialog's confirm
            // button.
            OutlinedButton(onClick = { confirmImport = true }, modifier = Modifier.fillMaxWidth()) { Text(if (en) "Restore from a backup" else "Restaurer depuis une sauvegarde") }

            if (confirmImport) {
                // Both buttons clear confirmImport first, so the dialog is gone before the file
                // picker or whatever onImportSettings starts.
                AlertDialog(
                    onDismissRequest = { confirmImport = false },
                    confirmButton = {
                        TextButton(onClick = { confirmImport = false; onImportSettings() }) { Text(if (en) "Choose a file" else "Choisir un fichier") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmImport = false }) { Text(if (en) "Cancel" else "Annuler") }
                    },
                    title = { Text(if (en) "Restore?" else "Restaurer ?") },
                    text = {
                        Text(
                            if (en) "Replaces current settings (provider, URL, model, API keys, prompts, sources…). History, tests and app files are restored only from a .zip. The application stays installed; close it, then reopen it."
                            else "Remplace les réglages actuels (fournisseur, URL, modèle, clés API, prompts, sources…). L'historique, les tests et les fichiers de l'application ne sont restaurés qu'à partir d'un .zip. L'application reste installée ; fermez-la puis rouvrez-la.",
                        )
                    },
                )
            }

            // Shown below the backup area whenever the caller supplies a message, whatever its
            // outcome.
            if (accountCheckMessage != null) {
                Text(
                    accountCheckMessage,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Idle shows nothing. Running shows a spinner. Success and Failure each offer a Close
            // button that calls onDismissProbe.
            when (val s = probeState) {
                ProbeState.Idle -> {}
                ProbeState.Running -> CircularProgressIndicator()
                is ProbeState.Success -> {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(L.s.connectionOk, style = MaterialTheme.typography.titleMedium)
                        // Milliseconds become seconds as a Double, e.g. elapsedMillis 1534 gives
                        // 1.534 for durationFmt.
                        Text(String.format(L.s.durationFmt, s.elapsedMillis / 1000.0))
                        val answerFmt = if (L.language == "en") "Answer received: %s" else "Réponse reçue : %s"
                        // A blank answer is replaced by a placeholder so the line never ends after
                        // the colon.
                        Text(String.format(answerFmt, s.answer.ifBlank { if (L.language == "en") "(empty)" else "(vide)" }))
                        OutlinedButton(onClick = onDismissProbe) { Text(L.s.close) }
                    }
                }
                is ProbeState.Failure -> {
                    Column(horizontalAlignment = Alignment.Start) {
                        val failFmt = if (L.language == "en") "Failed: %s" else "Échec : %s"
                        Text(String.format(failFmt, s.message), color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = onDismissProbe) { Text(L.s.close) }
                    }
                }
            }
        }
    }
}

/**
 * 1024 × 1024 bytes. Integer division by it truncates, e.g. 3_000_000 / MEGABYTE gives 2.
 */
private const val MEGABYTE = 1_048_576L

// Local AI settings section: the model list, download progress and engine status.

@Composable
private fun LocalAiSection(
    selectedId: String,
    onSelect: (LocalModel) -> Unit,
    local: LocalAiUi,
) {
    // Used below for the radio selection and to decide which download, engine and button lines
    // apply.
    val selectedModel = LocalModels.byId(selectedId)
    // Reads the revision so that changes to it recompose this section.
    @Suppress("UNUSED_EXPRESSION") local.revision
    Text(L.s.localHint, style = MaterialTheme.typography.bodyMedium)
    // On an unsupported device only the hint and the error are shown, and the early return skips
    // the list and all controls.
    if (!local.supported) {
        Text(
            L.s.localUnsupported,
            color = MaterialTheme.colorScheme.error,
        )
        return
    }

    Text(L.s.localModel, style = MaterialTheme.typography.titleSmall)
    // One selectable row per entry of LocalModels.ALL. The radio follows the equality with
    // selectedModel.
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
            RadioButton(selected = model == selectedModel, onClick = null)
            Column {
                Text(model.label, style = MaterialTheme.typography.bodyLarge)
                // Adds the installed tag after the description only for installed models.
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
    // A Downloading or Verifying state takes over the area and returns early only when it belongs
    // to the selected model, hiding the engine lines and the Delete and Download buttons. A
    // download of another model falls through to the normal display.
    when (dl) {
        is ModelDownloadState.Downloading -> if (dl.modelId == selectedModel.id) {
            // Percent is shown as reported, and bytes and total in whole megabytes, e.g. 5_500_000
            // of 20_000_000 bytes shows 5 of 19.
            Text(
                String.format(
                    L.s.localDownloadingFmt,
                    dl.percent,
                    dl.bytes / MEGABYTE,
                    dl.total / MEGABYTE,
                ),
            )
            // Percent is mapped to the 0..1 range the indicator takes, e.g. 42 becomes 0.42.
            LinearProgressIndicator(
                progress = { dl.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(onClick = local.onCancel) {
                Text(L.s.cancel)
            }
            return
        }
        is ModelDownloadState.Verifying -> if (dl.modelId == selectedModel.id) {
            // Verifying has no progress figure, so the bar is indeterminate.
            Text(L.s.localVerifying)
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            return
        }
        else -> Unit
    }

    // Installed models show the engine state, stats, context size and Delete. Models that are not
    // installed show only the failure and Download.
    if (local.isInstalled(selectedModel)) {
        // Engine state line.
        when (val engine = local.engine) {
            // Each engine state maps to one line, except Unloaded, which shows nothing.
            LocalEngineState.Loading ->
                Text(L.s.localLoading)
            is LocalEngineState.Warming ->
                Text(if (engine.firstTime) L.s.localWarmingFirst else L.s.localWarming)
            is LocalEngineState.Ready ->
                Text(L.s.localReady, color = MaterialTheme.colorScheme.primary)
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
        // Deletes the selected model, which is not necessarily the one the engine has loaded.
        OutlinedButton(onClick = { local.onDelete(selectedModel) }) {
            Text(L.s.localDelete)
        }
    } else {
        // Not installed: show the selected model's download failure (if any)
        // above the download button.
        if (dl is ModelDownloadState.Failed && dl.modelId == selectedModel.id) {
            // A failure is shown only if it belongs to the selected model. Failures of other
            // models stay hidden.
            Text(dl.message, color = MaterialTheme.colorScheme.error)
        }
        // The label shows the model's size in whole megabytes, truncated by integer division.
        Button(
            onClick = { local.onDownload(selectedModel) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                String.format(
                    L.s.localDownloadFmt,
                    selectedModel.sizeBytes / MEGABYTE,
                ),
            )
        }
    }
}
