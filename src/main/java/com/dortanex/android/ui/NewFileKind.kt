/*
 * Maps each new-file kind to its file extension, stored without a leading dot.
 */
package com.dortanex.android.ui

enum class NewFileKind(val extension: String) {
    NOTE("md"),
    TEXT("txt"),
    PAGE("html"),
    STYLE("css"),
    SCRIPT("js"),
    PYTHON("py"),
    KIVY("kv"),
}
