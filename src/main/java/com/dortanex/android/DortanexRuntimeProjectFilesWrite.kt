/*
 * Reloads the runtime's active project after a file write, via reloadActiveProject.
 */
package com.dortanex.android

    internal suspend fun DortanexRuntime.reloadAfterWrite() {
        reloadActiveProject()
    }
