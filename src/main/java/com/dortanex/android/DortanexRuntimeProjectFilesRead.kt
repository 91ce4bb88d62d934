/*
 * Reads a file's text by path, returning the storage's nullable result unchanged.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

    internal suspend fun readFileContent(store: ProappliStorage, path: String): String? {
        return store.readFile(path)
    }
