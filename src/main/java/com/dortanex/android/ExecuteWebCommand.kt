package com.dortanex.android

import com.dortanex.core.WebCommand

/** Exécute une commande web via l'exécuteur fourni. */
internal suspend fun executeWebCommand(
    executor: suspend (WebCommand) -> String,
    command: WebCommand,
): String = executor(command)
