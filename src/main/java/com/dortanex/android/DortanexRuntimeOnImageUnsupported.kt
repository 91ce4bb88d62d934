package com.dortanex.android

/** Format d'image non reconnu ou échec d'écriture. */
internal fun onImageUnsupported(toast: (String) -> Unit) {
    // One message covers both an unrecognized format and a failed write.
    toast("Format d'image non reconnu ou écriture impossible.")
}
