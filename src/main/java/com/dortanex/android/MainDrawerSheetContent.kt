package com.dortanex.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.LocalModel
import com.dortanex.core.MusicStation
import com.dortanex.core.Personality
import com.dortanex.core.StoredTurn

// Holds the captured arguments and forwards them to MainDrawerSheet.
class MainDrawerSheetContent(
    private val drawerState: DrawerState,
    private val status: DialogueStatus,
    private val personalityIds: List<String>,
    private val selectedPersonalityId: String,
    private val personality: Personality,
    private val sttReport: SttCheckReport?,
    private val sttChecking: Boolean,
    private val sttSample: SttSample?,
    private val onLoadStt: () -> Unit,
    private val onOpenSttPane: () -> Unit,
    private val onNextSttSample: () -> Unit,
    private val onCheckStt: (SttSample) -> Unit,
    private val onOpenHistory: () -> Unit,
    private val onNewConversation: () -> Unit,
    private val onSelectPersonality: (String) -> Unit,
    private val musicGenres: List<String>,
    private val appLanguage: String,
    private val weatherCity: String,
    private val needsFolder: Boolean,
    private val onRenameConversation: (String, String) -> Unit,
    private val onDeleteConversation: (String) -> Unit,
    private val onOpenSettings: () -> Unit,
    private val turns: List<StoredTurn>,
    private val currentConversationId: String?,
    private val onPickFolder: () -> Unit,
    private val musicPlaying: MusicStation?,
    private val musicLoading: Boolean,
    private val onStopMusic: () -> Unit,
    private val musicStations: List<MusicStation>,
    private val longConversationNotice: String?,
    private val onRequestCalendar: () -> Unit,
    private val calendarNotice: String?,
    private val onMusicVolume: (Float) -> Unit,
    private val onVoiceVolume: (Float) -> Unit,
    private val reading: Boolean,
    private val onReadingChange: (Boolean) -> Unit,
    private val onOpenNewsSources: () -> Unit,
    private val onExportAll: () -> Unit,
    private val onDownloadModel: (String) -> Unit,
    private val onDeleteModel: (LocalModel) -> Unit,
    private val models: List<LocalModel>,
    private val localEngineState: LocalEngineState,
    private val modelDownload: ModelDownloadState
) {
    // Nothing is computed here.
    @Composable
    operator fun invoke() {
        // All forty-three captured values go to MainDrawerSheet by position. Many share a type,
        // including the () -> Unit callbacks, the (String) -> Unit ones and the nullable Strings.
        // A reordering therefore compiles but delivers the wrong value.
        MainDrawerSheet(
            drawerState, status, personalityIds, selectedPersonalityId, personality, sttReport,
            sttChecking, sttSample, onLoadStt, onOpenSttPane, onNextSttSample, onCheckStt,
            onOpenHistory, onNewConversation, onSelectPersonality, musicGenres, appLanguage,
            weatherCity, needsFolder, onRenameConversation, onDeleteConversation, onOpenSettings,
            turns, currentConversationId, onPickFolder, musicPlaying, musicLoading, onStopMusic,
            musicStations, longConversationNotice, onRequestCalendar, calendarNotice, onMusicVolume,
            onVoiceVolume, reading, onReadingChange, onOpenNewsSources, onExportAll,
            onDownloadModel, onDeleteModel, models, localEngineState, modelDownload
        )
    }
}
