/*
 * Reloads the runtime's active project after a file deletion, via reloadActiveProject.
 */
package com.dortanex.android

    internal suspend fun DortanexRuntime.reloadAfterDelete() {
        reloadActiveProject()
    }
