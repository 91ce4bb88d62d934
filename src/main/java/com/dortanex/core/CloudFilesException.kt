package com.dortanex.core

/** Échec des fichiers cloud ; le message s'adresse à l'utilisateur. */
class CloudFilesException(message: String) : Exception(message)
