/*
 * Pairs a category title with its ordered list of feeds.
 */
package com.dortanex.android.ui

data class NewsCategory(val title: String, val feeds: List<NewsFeed>)
