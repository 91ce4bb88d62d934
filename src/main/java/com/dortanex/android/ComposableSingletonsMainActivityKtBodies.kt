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
 * The bodies of the entries of `ComposableSingletons$MainActivityKt`: capture-free pieces of the
 * main screen (icons, labels and titles). INSTANCE is the one instance each entry calls.
 */

/** The menu glyph of the top bar. */
class `ComposableSingletons$MainActivityKt$1` {
    @Composable
    operator fun invoke() {
        MenuIcon()
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$1`()
    }
}

/** The folder glyph of the project files entry. */
class `ComposableSingletons$MainActivityKt$2` {
    @Composable
    operator fun invoke() {
        FolderIcon()
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$2`()
    }
}

/** The clock glyph of the history entry. */
class `ComposableSingletons$MainActivityKt$3` {
    @Composable
    operator fun invoke() {
        ClockIcon()
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$3`()
    }
}

/** The content of the send button. */
class `ComposableSingletons$MainActivityKt$4` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        SendIcon()
        Spacer(Modifier.width(6.dp))
        Text("Envoyer")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$4`()
    }
}

/** The content of the stop button. */
class `ComposableSingletons$MainActivityKt$5` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        StopIcon()
        Spacer(Modifier.width(6.dp))
        Text("Arrêter")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$5`()
    }
}

/** The sliders glyph of the settings entry. */
class `ComposableSingletons$MainActivityKt$6` {
    @Composable
    operator fun invoke() {
        SlidersIcon()
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$6`()
    }
}

/** The label of the history entry. */
class `ComposableSingletons$MainActivityKt$7` {
    @Composable
    operator fun invoke() {
        Text(L.s.history)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$7`()
    }
}

/** A cancel button label. */
class `ComposableSingletons$MainActivityKt$8` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.cancel)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$8`()
    }
}

/** A confirm button label. */
class `ComposableSingletons$MainActivityKt$9` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.ok)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$9`()
    }
}

/** A delete button content. */
class `ComposableSingletons$MainActivityKt$10` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        DeleteIcon()
        Spacer(Modifier.width(6.dp))
        Text(L.s.delete)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$10`()
    }
}

/** A close button label. */
class `ComposableSingletons$MainActivityKt$11` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.close)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$11`()
    }
}

/** The label of the settings entry. */
class `ComposableSingletons$MainActivityKt$12` {
    @Composable
    operator fun invoke() {
        Text(L.s.settings)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$12`()
    }
}

/** The label of the new project button. */
class `ComposableSingletons$MainActivityKt$13` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Nouveau projet")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$13`()
    }
}

/** A rename button content. */
class `ComposableSingletons$MainActivityKt$14` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        EditIcon()
        Spacer(Modifier.width(6.dp))
        Text(L.s.rename)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$14`()
    }
}

/** The content of the project description update button. */
class `ComposableSingletons$MainActivityKt$15` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        UpdateIcon()
        Spacer(Modifier.width(6.dp))
        Text("Mettre à jour projet.md")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$15`()
    }
}

/** The label of the image import button. */
class `ComposableSingletons$MainActivityKt$16` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Importer des images")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$16`()
    }
}

/** The content of the preview button of a file. */
class `ComposableSingletons$MainActivityKt$17` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        PreviewIcon()
        Spacer(Modifier.width(6.dp))
        Text("Aperçu")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$17`()
    }
}

/** The label of the project files entry. */
class `ComposableSingletons$MainActivityKt$18` {
    @Composable
    operator fun invoke() {
        Text("Fichiers du projet")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$18`()
    }
}

/** The mic glyph of the speech check entry. */
class `ComposableSingletons$MainActivityKt$19` {
    @Composable
    operator fun invoke() {
        MicIcon(listening = false)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$19`()
    }
}

/** An open button label. */
class `ComposableSingletons$MainActivityKt$20` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.open)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$20`()
    }
}

/** A save button label. */
class `ComposableSingletons$MainActivityKt$21` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Enregistrer")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$21`()
    }
}

/** The label of the folder request button. */
class `ComposableSingletons$MainActivityKt$22` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Choisir un dossier")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$22`()
    }
}

/** The content of the new file button. */
class `ComposableSingletons$MainActivityKt$23` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        FolderIcon()
        Spacer(Modifier.width(6.dp))
        Text("Nouveau fichier")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$23`()
    }
}

/** The label of the new conversation button. */
class `ComposableSingletons$MainActivityKt$24` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(L.s.newConversation)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$24`()
    }
}

/** The label of the speech check entry. */
class `ComposableSingletons$MainActivityKt$25` {
    @Composable
    operator fun invoke() {
        Text("Test de la reconnaissance vocale")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$25`()
    }
}

/** The icon of a delete confirmation. */
class `ComposableSingletons$MainActivityKt$26` {
    @Composable
    operator fun invoke() {
        DeleteIcon()
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$26`()
    }
}

/** The content of the edit button of a file. */
class `ComposableSingletons$MainActivityKt$27` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        EditIcon()
        Spacer(Modifier.width(6.dp))
        Text("Modifier")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$27`()
    }
}

/** The title of the new project dialog. */
class `ComposableSingletons$MainActivityKt$28` {
    @Composable
    operator fun invoke() {
        Text("Nouveau projet")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$28`()
    }
}

/** The label of the project name field. */
class `ComposableSingletons$MainActivityKt$29` {
    @Composable
    operator fun invoke() {
        Text("Nom du projet")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$29`()
    }
}

/** The title of the new file dialog. */
class `ComposableSingletons$MainActivityKt$30` {
    @Composable
    operator fun invoke() {
        Text("Nouveau fichier")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$30`()
    }
}

/** The label of the file name field. */
class `ComposableSingletons$MainActivityKt$31` {
    @Composable
    operator fun invoke() {
        Text("Nom du fichier")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$31`()
    }
}

/** The placeholder of the message field. */
class `ComposableSingletons$MainActivityKt$32` {
    @Composable
    operator fun invoke() {
        Text("Votre message")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$32`()
    }
}

/** The title of the rename project dialog. */
class `ComposableSingletons$MainActivityKt$33` {
    @Composable
    operator fun invoke() {
        Text("Renommer le projet")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$33`()
    }
}

/** The title of a delete confirmation. */
class `ComposableSingletons$MainActivityKt$34` {
    @Composable
    operator fun invoke() {
        Text("Supprimer ?")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$34`()
    }
}

/** The label of the news sources entry. */
class `ComposableSingletons$MainActivityKt$35` {
    @Composable
    operator fun invoke() {
        Text(L.s.newsSources)
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$35`()
    }
}

/** A back button label. */
class `ComposableSingletons$MainActivityKt$36` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Retour")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$36`()
    }
}

/** The content of the stop music button. */
class `ComposableSingletons$MainActivityKt$37` {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        StopIcon()
        Spacer(Modifier.width(6.dp))
        Text("Arrêter la musique")
    }

    companion object {
        val INSTANCE = `ComposableSingletons$MainActivityKt$37`()
    }
}
