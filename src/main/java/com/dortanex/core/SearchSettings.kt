package com.dortanex.core

/**
 * Réglages de l'outil de recherche web : l'adresse de l'endpoint de
 * recherche et les identifiants du compte.
 */
data class SearchSettings(
    val endpoint: String = DEFAULT_ENDPOINT,
    val login: String = "",
    val password: String = "",
) {
    /**
     * Vrai seulement si l'endpoint et les identifiants du compte sont
     * renseignés.
     */
    val isEnabled: Boolean get() = endpoint.isNotBlank() && login.isNotBlank() && password.isNotBlank()

    /** Copie nettoyée avant usage : espaces en trop retirés, ancien chemin rectifié. */
    fun normalized(): SearchSettings = copy(
        endpoint = endpoint.trim().replace("dortanex_search.php", "web_search.php"),
        login = login.trim(),
        password = password.trim(),
    )

    /**
     * The default already uses web_search.php, so normalized() leaves it unchanged. With the
     * defaults, isEnabled is true only once both login and password are filled in.
     */
    companion object {
        /** Endpoint de recherche par défaut. */
        const val DEFAULT_ENDPOINT = "https://search.example/web_search.php"
    }
}
