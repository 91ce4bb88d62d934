/*
 * Keeps one tree Uri in private app preferences, stored as its string form and parsed back on
 * every read.
 */
package com.dortanex.android.project

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit

/**
 * Conserve le grant ACTION_OPEN_DOCUMENT_TREE.
 */
class ProappliAccess(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    var treeUri: Uri?
        get() = prefs.getString(KEY_TREE, null)?.let(Uri::parse)
        set(value) {
            prefs.edit {
                // Assigning null removes the key instead of storing an empty string, so the getter
                // then returns null again.
                if (value == null) remove(KEY_TREE) else putString(KEY_TREE, value.toString())
            }
        }

    private companion object {
        const val FILE_NAME = "proappli_access"
        const val KEY_TREE = "tree_uri"
    }
}
