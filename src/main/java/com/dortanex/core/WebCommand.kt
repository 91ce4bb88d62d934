package com.dortanex.core

/** Commande web demandée par le LLM. */
data class WebCommand(
    /** [EXAMINER] | [CLIC] | [TAPER] | [DEFILER] | [ATTENDRE] | [CHERCHER] | [LIRE] | [FICHE] | [PANIER] | [LIRE_PANIER] | [EXTRAIRE] | [CAPTURER]. */
    val action: String,
    /** Paramètre textuel de l'action ; vide par défaut. */
    val texte: String = "",
) {
    /**
     * These are the wire values of action. Several differ from the constant names (CLIC is
     * "cliquer", PANIER is "ajouter_panier"), so use the constants, not the names.
     */
    companion object {
        const val EXAMINER = "examiner"
        const val CLIC = "cliquer"
        const val TAPER = "taper"
        const val DEFILER = "defiler"
        const val ATTENDRE = "attendre"
        const val CHERCHER = "chercher"
        const val LIRE = "lire"
        const val FICHE = "fiche_produit"
        const val PANIER = "ajouter_panier"
        const val LIRE_PANIER = "lire_panier"
        const val EXTRAIRE = "extraire"
        const val CAPTURER = "capturer"
    }
}
