/*
 * Lists the seven kinds that a ProjectAsset's kind field can take.
 */
package com.dortanex.core

enum class ProjectAssetKind { MARKDOWN, TEXT, PAGE, STYLESHEET, SCRIPT, CODE, IMAGE }
