/*
 * Lists a project's assets from storage, keeping only each entry's path, in storage order.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

    internal suspend fun listAssetPaths(store: ProappliStorage, project: String): List<String> {
        return store.listAssets(project).map { entry -> entry.path }
    }
