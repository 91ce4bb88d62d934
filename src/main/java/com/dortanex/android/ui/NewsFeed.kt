package com.dortanex.android.ui

/** One RSS feed of the news catalog: its display name and URL. */
data class NewsFeed(val name: String, val url: String)
