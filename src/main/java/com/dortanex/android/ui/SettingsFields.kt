package com.dortanex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.MusicTool

// Fields and texts of the settings screen that depend on the chosen provider or on a count.

/** Hint under the server URL field, with the provider's default address. */
fun providerHint(type: LlmProviderType): String {
    val default = LlmRuntimeConfig.defaultBaseUrl(type)
    val en = L.language == "en"
    return when (type) {
        LlmProviderType.OLLAMA ->
            if (en) "Ollama server; $default is the host computer seen from the emulator."
            else "Serveur Ollama ; $default désigne l'ordinateur hôte vu depuis l'émulateur."
        LlmProviderType.OPENROUTER, LlmProviderType.NVIDIA ->
            if (en) "Default: $default (HTTPS required)" else "Par défaut : $default (HTTPS obligatoire)"
        // LOCAL has no URL field.
        LlmProviderType.LOCAL -> ""
    }
}

/** Hint under the model field. */
fun modelHint(type: LlmProviderType): String {
    val en = L.language == "en"
    return when (type) {
        LlmProviderType.OLLAMA ->
            if (en) "Name of a model pulled on the server, e.g. ${LlmRuntimeConfig.defaultModel(type)}"
            else "Nom d'un modèle installé sur le serveur, par ex. ${LlmRuntimeConfig.defaultModel(type)}"
        LlmProviderType.OPENROUTER ->
            if (en) "Pick a suggestion or type any OpenRouter id; \":free\" models cost nothing."
            else "Choisis une suggestion ou saisis un identifiant OpenRouter ; les modèles « :free » sont gratuits."
        LlmProviderType.NVIDIA ->
            if (en) "Pick a suggestion or type any model id of the NVIDIA catalog."
            else "Choisis une suggestion ou saisis un identifiant du catalogue NVIDIA."
        LlmProviderType.LOCAL -> ""
    }
}

/** Free model field with a menu of [suggestions]; no menu when there are none. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelDropdown(
    value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<String>,
    hint: String,
) {
    var expanded by remember { mutableStateOf(false) }
    val open = expanded && suggestions.isNotEmpty()
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text(if (L.language == "en") "Model" else "Modèle") },
            supportingText = { Text(hint) },
            trailingIcon = {
                if (suggestions.isNotEmpty()) ExposedDropdownMenuDefaults.TrailingIcon(expanded = open)
            },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryEditable, enabled = suggestions.isNotEmpty()),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { expanded = false }) {
            suggestions.forEach { candidate ->
                DropdownMenuItem(
                    text = { Text(candidate) },
                    onClick = {
                        onValueChange(candidate)
                        expanded = false
                    },
                )
            }
        }
    }
}

/** Label of the button that opens the news sources page, e.g. "Choisir les sources (3 cochées)". */
fun newsSourcesLabel(count: Int): String =
    if (L.language == "en") {
        "Choose sources ($count checked)"
    } else {
        // French takes the singular for 0 and 1.
        "Choisir les sources ($count ${if (count <= 1) "cochée" else "cochées"})"
    }

/**
 * One chip per genre of [MusicTool.GENRES], checked when in [selected]. A tap passes the new list
 * to [onChange], in catalog order.
 */
fun musicGenreChips(
    selected: List<String>,
    onChange: (List<String>) -> Unit,
): List<@Composable () -> Unit> =
    MusicTool.GENRES.map { genre ->
        @Composable {
            val on = genre in selected
            FilterChip(
                selected = on,
                onClick = { onChange(MusicTool.GENRES.filter { if (it == genre) !on else it in selected }) },
                label = { Text(genre) },
            )
        }
    }
