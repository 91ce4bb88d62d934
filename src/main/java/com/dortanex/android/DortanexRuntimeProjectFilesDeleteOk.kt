/*
 * Deletes a file by path and returns the storage's Boolean result unchanged.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

    internal suspend fun deleteFileOk(store: ProappliStorage, path: String): Boolean {
        return store.deleteFile(path)
    }
