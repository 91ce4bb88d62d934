package com.dortanex.core

/** Un article de la une renvoyé par l'outil d'actualités. */
data class NewsArticle(
    val titre: String,
    val url: String,
    val extrait: String,
    val date: String,
    val source: String,
)
