/*
 * Collects fixed pieces of the main screen as composable lambda values. Each entry calls the
 * shared INSTANCE of one body class, which draws a glyph, a text, or a glyph then a 6 dp spacer
 * then a text. Entries come in two shapes: plain () -> Unit for icons, labels, titles and
 * placeholders, and RowScope receivers for button contents, which pass their receiver on to
 * invoke. Slots take these values instead of building new lambdas at each call site.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Entries are initialised once, on first access to the object, and keep the same instance after
 * that.
 */
object MainScreenSlots {

    /**
     * Each entry is a composable lambda that captures nothing and calls its body class, so its
     * value never changes.
     */
    internal val menuIcon: @Composable () -> Unit =
        { MenuIconContent.INSTANCE() }

    /**
     * Shows the text of L.s.settings; settingsIcon is its glyph counterpart, kept as a separate
     * value so each slot gets only its own piece.
     */
    internal val settingsLabel: @Composable () -> Unit =
        { SettingsLabelContent.INSTANCE() }

    /**
     * This entry takes a RowScope receiver, so it can only fill slots that provide one, such as
     * Row-based content. It cannot be swapped with one of the plain entries without changing
     * the slot's type.
     */
    internal val newFileButton: @Composable RowScope.() -> Unit =
        { NewFileButtonContent.INSTANCE(this) }

    /**
     * Shows the fixed French text « Votre message » rather than a value taken from L.s.
     */
    internal val messagePlaceholder: @Composable () -> Unit =
        { MessagePlaceholderContent.INSTANCE() }

    internal val renameProjectTitle: @Composable () -> Unit =
        { RenameProjectTitleContent.INSTANCE() }

    internal val deleteTitle: @Composable () -> Unit =
        { DeleteTitleContent.INSTANCE() }

    internal val newsSourcesLabel: @Composable () -> Unit =
        { NewsSourcesLabelContent.INSTANCE() }

    internal val backButton: @Composable RowScope.() -> Unit =
        { BackButtonContent.INSTANCE(this) }

    /**
     * Uses the same stop glyph as stopButton; only the text after it differs.
     */
    internal val stopMusicButton: @Composable RowScope.() -> Unit =
        { StopMusicButtonContent.INSTANCE(this) }

    internal val folderIcon: @Composable () -> Unit =
        { FolderIconContent.INSTANCE() }

    internal val historyIcon: @Composable () -> Unit =
        { HistoryIconContent.INSTANCE() }

    internal val sendButton: @Composable RowScope.() -> Unit =
        { SendButtonContent.INSTANCE(this) }

    internal val stopButton: @Composable RowScope.() -> Unit =
        { StopButtonContent.INSTANCE(this) }

    internal val settingsIcon: @Composable () -> Unit =
        { SettingsIconContent.INSTANCE() }

    internal val historyLabel: @Composable () -> Unit =
        { HistoryLabelContent.INSTANCE() }

    internal val cancelButton: @Composable RowScope.() -> Unit =
        { CancelButtonContent.INSTANCE(this) }

    internal val okButton: @Composable RowScope.() -> Unit =
        { OkButtonContent.INSTANCE(this) }

    internal val deleteButton: @Composable RowScope.() -> Unit =
        { DeleteButtonContent.INSTANCE(this) }

    internal val closeButton: @Composable RowScope.() -> Unit =
        { CloseButtonContent.INSTANCE(this) }

    /**
     * Same text as newProjectTitle, but with a RowScope receiver, so neither can fill the other's
     * slot.
     */
    internal val newProjectButton: @Composable RowScope.() -> Unit =
        { NewProjectButtonContent.INSTANCE(this) }

    internal val renameButton: @Composable RowScope.() -> Unit =
        { RenameButtonContent.INSTANCE(this) }

    internal val updateProjectMdButton: @Composable RowScope.() -> Unit =
        { UpdateProjectMdButtonContent.INSTANCE(this) }

    internal val importImagesButton: @Composable RowScope.() -> Unit =
        { ImportImagesButtonContent.INSTANCE(this) }

    internal val previewButton: @Composable RowScope.() -> Unit =
        { PreviewButtonContent.INSTANCE(this) }

    internal val projectFilesLabel: @Composable () -> Unit =
        { ProjectFilesLabelContent.INSTANCE() }

    /**
     * Always draws the microphone with listening set to false; none of these entries has a
     * listening variant.
     */
    internal val micIcon: @Composable () -> Unit =
        { MicIconContent.INSTANCE() }

    internal val openButton: @Composable RowScope.() -> Unit =
        { OpenButtonContent.INSTANCE(this) }

    internal val saveButton: @Composable RowScope.() -> Unit =
        { SaveButtonContent.INSTANCE(this) }

    internal val pickFolderButton: @Composable RowScope.() -> Unit =
        { PickFolderButtonContent.INSTANCE(this) }

    internal val newConversationButton: @Composable RowScope.() -> Unit =
        { NewConversationButtonContent.INSTANCE(this) }

    internal val sttCheckLabel: @Composable () -> Unit =
        { SttCheckLabelContent.INSTANCE() }

    /**
     * Plain icon-slot form of the delete glyph; deleteButton adds the glyph, a spacer and
     * L.s.delete in a row.
     */
    internal val deleteIcon: @Composable () -> Unit =
        { DeleteIconContent.INSTANCE() }

    internal val editButton: @Composable RowScope.() -> Unit =
        { EditButtonContent.INSTANCE(this) }

    internal val newProjectTitle: @Composable () -> Unit =
        { NewProjectTitleContent.INSTANCE() }

    internal val projectNameLabel: @Composable () -> Unit =
        { ProjectNameLabelContent.INSTANCE() }

    internal val newFileTitle: @Composable () -> Unit =
        { NewFileTitleContent.INSTANCE() }

    internal val fileNameLabel: @Composable () -> Unit =
        { FileNameLabelContent.INSTANCE() }
}
