/*
 * Result of one speech-to-text check; the word error rate is nullable and may be absent.
 */
package com.dortanex.android

import com.dortanex.core.Transcription
import com.dortanex.core.WordErrorRate

data class SttCheckReport(
    val file: String,
    val backend: String,
    val transcription: Transcription,
    val durationSeconds: Float,
    val wordErrorRate: WordErrorRate?,
)
