package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortanex.android.ui.ClockIcon
import com.dortanex.android.ui.DeleteIcon
import com.dortanex.android.ui.EditIcon
import com.dortanex.android.ui.FolderIcon
import com.dortanex.android.ui.L
import com.dortanex.android.ui.MenuIcon
import com.dortanex.android.ui.MicIcon
import com.dortanex.android.ui.PreviewIcon
import com.dortanex.android.ui.SendIcon
import com.dortanex.android.ui.SlidersIcon
import com.dortanex.android.ui.StopIcon
import com.dortanex.android.ui.UpdateIcon

/*
 * The bodies of the entries of [MainScreenSlots]: capture-free pieces of the
 * main screen (icons, labels and titles). INSTANCE is the one instance each entry calls.
 */

/** The menu glyph of the top bar. */
class MenuIconContent {
    @Composable
    operator fun invoke() {
        MenuIcon()
    }

    companion object {
        val INSTANCE = MenuIconContent()
    }
}

/** The folder glyph of the project files entry. */
class FolderIconContent {
    @Composable
    operator fun invoke() {
        FolderIcon()
    }

    companion object {
        val INSTANCE = FolderIconContent()
    }
}

/** The clock glyph of the history entry. */
class HistoryIconContent {
    @Composable
    operator fun invoke() {
        ClockIcon()
    }

    companion object {
        val INSTANCE = HistoryIconContent()
    }
}

/** The content of the send button. */
class SendButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        SendIcon()
        Spacer(Modifier.width(6.dp))
        Text("Envoyer")
    }

    companion object {
        val INSTANCE = SendButtonContent()
    }
}

/** The content of the stop button. */
class StopButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        StopIcon()
        Spacer(Modifier.width(6.dp))
        Text("Arrêter")
    }

    companion object {
        val INSTANCE = StopButtonContent()
    }
}

/** The sliders glyph of the settings entry. */
class SettingsIconContent {
    @Composable
    operator fun invoke() {
        SlidersIcon()
    }

    companion object {
        val INSTANCE = SettingsIconContent()
    }
}

/** The label of the history entry. */
class HistoryLabelContent {
    @Composable
    operator fun invoke() {
        Text(L.s.history)
    }

    companion object {
        val INSTANCE = HistoryLabelContent()
    }
}

/** A cancel button label. */
class CancelButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.cancel)
    }

    companion object {
        val INSTANCE = CancelButtonContent()
    }
}

/** A confirm button label. */
class OkButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.ok)
    }

    companion object {
        val INSTANCE = OkButtonContent()
    }
}

/** A delete button content. */
class DeleteButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        DeleteIcon()
        Spacer(Modifier.width(6.dp))
        Text(L.s.delete)
    }

    companion object {
        val INSTANCE = DeleteButtonContent()
    }
}

/** A close button label. */
class CloseButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.close)
    }

    companion object {
        val INSTANCE = CloseButtonContent()
    }
}

/** The label of the settings entry. */
class SettingsLabelContent {
    @Composable
    operator fun invoke() {
        Text(L.s.settings)
    }

    companion object {
        val INSTANCE = SettingsLabelContent()
    }
}

/** The label of the new project button. */
class NewProjectButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Nouveau projet")
    }

    companion object {
        val INSTANCE = NewProjectButtonContent()
    }
}

/** A rename button content. */
class RenameButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        EditIcon()
        Spacer(Modifier.width(6.dp))
        Text(L.s.rename)
    }

    companion object {
        val INSTANCE = RenameButtonContent()
    }
}

/** The content of the project description update button. */
class UpdateProjectMdButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        UpdateIcon()
        Spacer(Modifier.width(6.dp))
        Text("Mettre à jour projet.md")
    }

    companion object {
        val INSTANCE = UpdateProjectMdButtonContent()
    }
}

/** The label of the image import button. */
class ImportImagesButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Importer des images")
    }

    companion object {
        val INSTANCE = ImportImagesButtonContent()
    }
}

/** The content of the preview button of a file. */
class PreviewButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        PreviewIcon()
        Spacer(Modifier.width(6.dp))
        Text("Aperçu")
    }

    companion object {
        val INSTANCE = PreviewButtonContent()
    }
}

/** The label of the project files entry. */
class ProjectFilesLabelContent {
    @Composable
    operator fun invoke() {
        Text("Fichiers du projet")
    }

    companion object {
        val INSTANCE = ProjectFilesLabelContent()
    }
}

/** The mic glyph of the speech check entry. */
class MicIconContent {
    @Composable
    operator fun invoke() {
        MicIcon(listening = false)
    }

    companion object {
        val INSTANCE = MicIconContent()
    }
}

/** An open button label. */
class OpenButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.open)
    }

    companion object {
        val INSTANCE = OpenButtonContent()
    }
}

/** A save button label. */
class SaveButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Enregistrer")
    }

    companion object {
        val INSTANCE = SaveButtonContent()
    }
}

/** The label of the folder request button. */
class PickFolderButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Choisir un dossier")
    }

    companion object {
        val INSTANCE = PickFolderButtonContent()
    }
}

/** The content of the new file button. */
class NewFileButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        FolderIcon()
        Spacer(Modifier.width(6.dp))
        Text("Nouveau fichier")
    }

    companion object {
        val INSTANCE = NewFileButtonContent()
    }
}

/** The label of the new conversation button. */
class NewConversationButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.newConversation)
    }

    companion object {
        val INSTANCE = NewConversationButtonContent()
    }
}

/** The label of the speech check entry. */
class SttCheckLabelContent {
    @Composable
    operator fun invoke() {
        Text("Test de la reconnaissance vocale")
    }

    companion object {
        val INSTANCE = SttCheckLabelContent()
    }
}

/** The icon of a delete confirmation. */
class DeleteIconContent {
    @Composable
    operator fun invoke() {
        DeleteIcon()
    }

    companion object {
        val INSTANCE = DeleteIconContent()
    }
}

/** The content of the edit button of a file. */
class EditButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        EditIcon()
        Spacer(Modifier.width(6.dp))
        Text("Modifier")
    }

    companion object {
        val INSTANCE = EditButtonContent()
    }
}

/** The title of the new project dialog. */
class NewProjectTitleContent {
    @Composable
    operator fun invoke() {
        Text("Nouveau projet")
    }

    companion object {
        val INSTANCE = NewProjectTitleContent()
    }
}

/** The label of the project name field. */
class ProjectNameLabelContent {
    @Composable
    operator fun invoke() {
        Text("Nom du projet")
    }

    companion object {
        val INSTANCE = ProjectNameLabelContent()
    }
}

/** The title of the new file dialog. */
class NewFileTitleContent {
    @Composable
    operator fun invoke() {
        Text("Nouveau fichier")
    }

    companion object {
        val INSTANCE = NewFileTitleContent()
    }
}

/** The label of the file name field. */
class FileNameLabelContent {
    @Composable
    operator fun invoke() {
        Text("Nom du fichier")
    }

    companion object {
        val INSTANCE = FileNameLabelContent()
    }
}

/** The placeholder of the message field. */
class MessagePlaceholderContent {
    @Composable
    operator fun invoke() {
        Text("Votre message")
    }

    companion object {
        val INSTANCE = MessagePlaceholderContent()
    }
}

/** The title of the rename project dialog. */
class RenameProjectTitleContent {
    @Composable
    operator fun invoke() {
        Text("Renommer le projet")
    }

    companion object {
        val INSTANCE = RenameProjectTitleContent()
    }
}

/** The title of a delete confirmation. */
class DeleteTitleContent {
    @Composable
    operator fun invoke() {
        Text("Supprimer ?")
    }

    companion object {
        val INSTANCE = DeleteTitleContent()
    }
}

/** The label of the news sources entry. */
class NewsSourcesLabelContent {
    @Composable
    operator fun invoke() {
        Text(L.s.newsSources)
    }

    companion object {
        val INSTANCE = NewsSourcesLabelContent()
    }
}

/** A back button label. */
class BackButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Retour")
    }

    companion object {
        val INSTANCE = BackButtonContent()
    }
}

/** The content of the stop music button. */
class StopMusicButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        StopIcon()
        Spacer(Modifier.width(6.dp))
        Text("Arrêter la musique")
    }

    companion object {
        val INSTANCE = StopMusicButtonContent()
    }
}
