/*
 * Builds a one-line Compose label for a stored project, taking both the text prefix and the font
 * weight from the selected flag.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.dortanex.core.StoredProject

// Single-line project name; the selected project is marked with a bullet and bolder text.
class ProjectLabel(
  private val selected: Boolean,
  private val project: StoredProject
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // For a selected project named Alpha this shows "• Alpha" in SemiBold, and an unselected one
    // shows plain "Alpha" in Normal weight.
    Text(
      text = if (selected) "\u2022 " + project.name else project.name,
      modifier = Modifier.fillMaxWidth(),
      fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
      textAlign = TextAlign.Start,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
  }
}
