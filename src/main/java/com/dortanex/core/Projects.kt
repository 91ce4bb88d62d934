package com.dortanex.core

/**
 * Conventions de nommage de l'arborescence d'un projet (« Mon app »).
 *
 * Tout le projet tient sous [APP_DIR_NAME] :
 *  - [PROJECT_FILE_NAME] pour le fichier du projet ;
 *  - [DISCUSSIONS_DIR_NAME] pour les discussions ;
 *  - [DOCUMENTS_DIR_NAME] pour les documents ;
 *  - [IMAGES_DIR_NAME] pour les images ;
 *  - [WEBPAGES_DIR_NAME] pour les pages web.
 */

/** Dossier racine dédié d'un projet. */
internal const val APP_DIR_NAME: String = "monapp"

/** Fichier de description du projet. */
internal const val PROJECT_FILE_NAME: String = "projet.md"

/** Sous-dossier des discussions. */
internal const val DISCUSSIONS_DIR_NAME: String = "discussions"

/** Sous-dossier des documents. */
internal const val DOCUMENTS_DIR_NAME: String = "documents"

/** Sous-dossier des images du projet. */
internal const val IMAGES_DIR_NAME: String = "images"

/** Sous-dossier des pages web du projet. */
internal const val WEBPAGES_DIR_NAME: String = "webpages"
