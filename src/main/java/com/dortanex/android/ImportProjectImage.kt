package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

/** Importe une image dans le dossier d'images du projet. */
internal fun importProjectImage(
    store: ProappliStorage,
    project: StoredProject,
    fileName: String,
    bytes: ByteArray,
    mime: String,
): String? = store.importImageBytes(project.name, fileName, bytes, mime)
