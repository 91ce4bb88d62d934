/*
 * Stores a news query and its articles on the runtime, replacing earlier ones.
 */
package com.dortanex.android

import com.dortanex.core.NewsArticle

internal fun DortanexRuntime.showNews(query: String, articles: List<NewsArticle>) {
    newsQuery = query
    newsArticles = articles
}
