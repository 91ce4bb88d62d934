package com.dortanex.core

/** Une image trouvée dans une page web ; [originale] est l'URL d'origine, [vignette] celle de la vignette. */
data class WebImageResult(
    val titre: String,
    val pageUrl: String,
    val vignette: String,
    val originale: String?,
    val largeur: Int,
    val hauteur: Int,
)
