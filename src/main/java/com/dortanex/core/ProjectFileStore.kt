package com.dortanex.core

/**
 * Les fichiers du projet, consultables et modifiables par l'IA
 * via les outils de [ProjectFileTools].
 */
interface ProjectFileStore {
    /** Noms des fichiers disponibles. */
    suspend fun list(): List<String>

    /** Contenu du fichier, ou null s'il n'existe pas. */
    suspend fun read(name: String): String?

    /** Crée ou remplace le fichier. Retourne un message. */
    suspend fun write(name: String, content: String): String

    /** Ajoute du contenu à la fin. Retourne un message. */
    suspend fun append(name: String, content: String): String

    /** Supprime le fichier. Retourne un message. */
    suspend fun delete(name: String): String
}
