/*
 * Writes text content to a file path, returning the storage's Boolean result unchanged.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

    internal suspend fun writeFileOk(store: ProappliStorage, path: String, content: String): Boolean {
        return store.writeFile(path, content)
    }
