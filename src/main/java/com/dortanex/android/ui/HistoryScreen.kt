/*
 * Shows the stored conversations as cards that can be opened, renamed or deleted, with buttons to
 * start a new conversation or go back. HistoryScreen keeps three pieces of local state: the
 * conversation being renamed, the draft title, and the conversation awaiting deletion. Setting a
 * target makes the matching AlertDialog appear, and confirming passes the target's id to the
 * caller's callback and then clears the target. ConversationRow draws one card and is highlighted
 * when its id equals activeId. subtitle builds the line showing the turn count and the last update
 * time. The screen never changes the list itself, so edits show up only when the caller supplies a
 * new conversations list.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dortanex.core.StoredConversation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Conversation history: open, create, rename, delete. */
@Composable
fun HistoryScreen(
    conversations: List<StoredConversation>,
    activeId: String?,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onRename: (id: String, title: String) -> Unit,
    onDelete: (String) -> Unit,
    onBack: () -> Unit,
) {
    // A non-null value shows the rename dialog. remember keeps it across recompositions, but it is
    // not saved across configuration changes or process death.
    var renameTarget by remember { mutableStateOf<StoredConversation?>(null) }
    // The draft is held apart from the target. onRenameClick copies the current title into it
    // before setting the target, so the dialog opens prefilled.
    var renameText by remember { mutableStateOf("") }
    // A non-null value shows the delete confirmation. Nothing is deleted until that dialog is
    // confirmed.
    var deleteTarget by remember { mutableStateOf<StoredConversation?>(null) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header's button uses the cancel label and only calls onBack.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(L.s.history, style = MaterialTheme.typography.headlineSmall)
                TextButton(onClick = onBack) { Text(L.s.cancel) }
            }
            Button(onClick = onNew, modifier = Modifier.fillMaxWidth()) {
                Text(L.s.newConversation)
            }
            // An empty list shows a placeholder message instead of the lazy list, and the
            // new-conversation button stays available.
            if (conversations.isEmpty()) {
                Text(
                    L.s.noConversation,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // weight(1f) gives the list whatever height the Column has left after the header
                // and button, so it scrolls inside that space and does not push them off screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each row's state tied to its conversation when the list
                    // changes. Ids must be unique, because a lazy list rejects duplicate keys.
                    items(conversations, key = { it.id }) { conv ->
                        ConversationRow(
                            conversation = conv,
                            active = conv.id == activeId,
                            onOpen = { onOpen(conv.id) },
                            onRenameClick = {
                                renameText = conv.title
                                renameTarget = conv
                            },
                            onDeleteClick = { deleteTarget = conv },
                        )
                    }
                }
            }
        }
    }

    // The confirm button uses the target captured here, so onRename gets the id of the row that
    // was tapped. The text is passed exactly as typed, which may be empty or untrimmed. Dismissing
    // or cancelling clears the target without calling onRename.
    renameTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text(L.s.rename) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    label = { Text(L.s.titleLabel) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onRename(target.id, renameText)
                    renameTarget = null
                }) { Text(L.s.ok) }
            },
            dismissButton = {
                TextButton(onClick = { renameTarget = null }) { Text(L.s.cancel) }
            },
        )
    }

    // The message is English only when L.language is exactly "en", and French for any other value.
    // The title is inserted as a format argument, never as the format string.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text(L.s.delete) },
            text = {
                val message =
                    if (L.language == "en") {
                        "\"%s\" will be permanently deleted.".format(target.title)
                    } else {
                        "« %s » sera définitivement effacée.".format(target.title)
                    }
                Text(message)
            },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(target.id)
                    deleteTarget = null
                }) { Text(L.s.delete) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(L.s.cancel) }
            },
        )
    }
}

/**
 * Draws one conversation card. The title, the Open button, and the rename and delete buttons each
 * forward to the callback they were given.
 */
@Composable
private fun ConversationRow(
    conversation: StoredConversation,
    active: Boolean,
    onOpen: () -> Unit,
    onRenameClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The active conversation uses secondaryContainer, and every other row uses surfaceVariant.
    val containerColor =
        if (active) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant
    // Clip comes before background so the fill has rounded corners, and padding comes after
    // background so the padded area is filled too.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(containerColor)
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tapping the title opens the conversation. Clipped to the shared shape so the
        // touch ripple follows the card corners. Long titles stay on one line with an
        // ellipsis.
        Text(
            text = conversation.title,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .clickable(onClick = onOpen),
        )
        Text(
            text = subtitle(conversation),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Does the same as tapping the title.
            TextButton(onClick = onOpen) { Text(L.s.open) }
            TextButton(onClick = onRenameClick) { Text(L.s.rename) }
            TextButton(onClick = onDeleteClick) { Text(L.s.delete) }
        }
    }
}

/**
 * Builds the text as "<count> échange(s) · <date>", in French whatever L.language is. For example,
 * one turn gives "1 échange", while zero or three turns give "0 échanges" or "3 échanges".
 * updatedAt is read as epoch milliseconds through Date(long).
 */
private fun subtitle(conversation: StoredConversation): String {
    val exchanges = conversation.turns.size
    val label = if (exchanges == 1) "1 échange" else "$exchanges échanges"
    return "$label · ${DATE_FORMAT.format(Date(conversation.updatedAt))}"
}

/**
 * One instance is shared by every row. SimpleDateFormat is not thread-safe, so it should only be
 * called from the composition thread. No time zone is set, so times use the device's default zone.
 */
private val DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
