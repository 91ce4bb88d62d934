/*
 * Lets the user choose news feeds, either by ticking feeds from NewsCatalog or by adding custom
 * feeds by hand, and keeps every change in local Compose state until Done is pressed. Two pieces
 * of state work together: `checked` is a set of URLs that drives the catalog checkboxes, and
 * `customs` holds the user's own (name, url) pairs. Done builds the final list from both, passes
 * it to onSave and then calls onBack. The add dialog appends to `customs` and checks the new URL
 * as well.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp

// The news sources page: checkable catalog sources + custom ones with
// an "add your own source" dialog. The selection is kept private to this screen
// and handed to onSave only when the header button is pressed.
@Composable
fun NewsSourcesScreen(
    selected: List<Pair<String, String>>,
    onSave: (List<Pair<String, String>>) -> Unit,
    onBack: () -> Unit,
) {
    // Working state, mutated on every tap and committed wholesale on Done.
    var checked by remember(selected) { mutableStateOf(selected.map { it.second }.toSet()) }
    // Custom sources are the selected pairs whose URL is not a catalog URL. Both this and
    // `checked` are keyed on `selected`, so a new `selected` list from the caller throws away any
    // unsaved edits.
    var customs by remember(selected) {
        mutableStateOf(selected.filter { (_, url) -> url !in NewsCatalog.catalogUrls })
    }
    // Dialog state has no key, so it survives a change of `selected`.
    var addOpen by remember { mutableStateOf(false) }
    var customName by remember { mutableStateOf("") }
    var customUrl by remember { mutableStateOf("") }

    // Catalog feeds come out in catalog order with catalog names, not in the order or with the
    // names from `selected`, and custom entries are appended whole. For example, with catalog
    // feeds A(a), B(b), `checked`={a,c} and customs [(X,c)], the result is [(A,a),(X,c)]. A URL
    // listed in two categories appears twice.
    fun currentSelection(): List<Pair<String, String>> {
        val fromCatalog = NewsCatalog.categories.flatMap { it.feeds }
            .filter { it.url in checked }
            .map { it.name to it.url }
        return fromCatalog + customs
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(L.s.newsSources, style = MaterialTheme.typography.headlineSmall)
                // onSave runs before onBack, so the selection is handed over before the screen is
                // left.
                TextButton(onClick = { onSave(currentSelection()); onBack() }) { Text(L.s.done) }
            }
            // Any language other than "en" gets the French text.
            Text(
                if (L.language == "en")
                    "Checked sources are used first when you ask for news."
                else
                    "Les sources cochées sont utilisées en priorité quand tu demandes l'actualité.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Catalog, by category.
            for (category in NewsCatalog.categories) {
                Text(
                    category.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 10.dp),
                )
                for (feed in category.feeds) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Checkbox(
                            checked = feed.url in checked,
                            onCheckedChange = { on -> checked = if (on) checked + feed.url else checked - feed.url },
                        )
                        Text(feed.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Text(L.s.mySources, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            // Custom rows keep the order in which they were added.
            for ((name, url) in customs) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A custom source with a blank name is shown by its URL.
                    Text(
                        name.ifBlank { url },
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // The URL is removed from `checked` too, and filterNot drops every custom
                    // entry with that URL, so duplicates go together.
                    TextButton(onClick = {
                        checked = checked - url
                        customs = customs.filterNot { it.second == url }
                    }) { Text(L.s.remove) }
                }
            }
            // The fields are cleared before the dialog opens so it never shows the previous entry.
            Button(onClick = { customName = ""; customUrl = ""; addOpen = true }) { Text(L.s.addSourceButton) }
        }
    }

    // The dialog is drawn after the Surface, so it appears on top of the page.
    if (addOpen) {
        AlertDialog(
            onDismissRequest = { addOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val url = customUrl.trim()
                    if (url.isNotBlank() && url.startsWith("http")) {
                        customs = customs + (customName.trim() to url)
                        // Checking the custom URL has no effect on currentSelection, which
                        // includes custom entries whether or not they are checked.
                        checked = checked + url
                    }
                    addOpen = false
                }) { Text(L.s.add) }
            },
            dismissButton = { TextButton(onClick = { addOpen = false }) { Text(L.s.cancel) } },
            title = { Text(L.s.addSourceTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name may be left empty, in which case the list shows the URL instead.
                    OutlinedTextField(customName, { customName = it }, label = { Text(L.s.sourceName) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(customUrl, { customUrl = it }, label = { Text(L.s.rssUrl) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            },
        )
    }
}
