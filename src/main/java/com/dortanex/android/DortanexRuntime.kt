/*
 * Holds the app's state as Compose snapshot state and wires the settings store, the working
 * folder, projects, conversations, voice, model tools and the local engine together. Construction
 * reads the stored settings, conversations and projects, builds the provider and orchestrator,
 * then starts collectors for the orchestrator state, the local engine and model downloads, reopens
 * the saved folder and installs bundled models. Each finished turn reaches commitStatus, which
 * appends it to the current conversation and rewrites conversations.json. Saving settings or
 * picking a personality rebuilds the orchestrator, then reseeds it with the shown history and the
 * project context. Many actions launch in the given scope and report their outcome through
 * message.
 */
package com.dortanex.android

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.dortanex.android.audio.AndroidAudioCapture
import com.dortanex.android.audio.AudioTrackPlayback
import com.dortanex.android.audio.MicrophoneUnavailableException
import com.dortanex.android.llm.LlamaCppEngine
import com.dortanex.android.llm.LlamaNative
import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.LocalModelStore
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.android.project.ProappliAccess
import com.dortanex.android.project.ProappliStorage
import com.dortanex.android.settings.FullBackup
import com.dortanex.android.settings.LlmSettingsStore
import com.dortanex.android.speech.DialogueVoicePipeline
import com.dortanex.android.speech.ResponseSpeaker
import com.dortanex.android.speech.SherpaSpeechToText
import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.android.speech.SherpaVoiceActivityDetector
import com.dortanex.android.speech.SttModelStore
import com.dortanex.android.speech.TtsModelStore
import com.dortanex.android.ui.L
import com.dortanex.android.ui.LocalAiUi
import com.dortanex.android.ui.NewFileKind
import com.dortanex.core.AudioFrame
import com.dortanex.core.CloudFile
import com.dortanex.core.ConversationLibrary
import com.dortanex.core.ConversationMessage
import com.dortanex.core.ConversationVolume
import com.dortanex.core.DialogueEvent
import com.dortanex.core.DialogueOrchestrator
import com.dortanex.core.DialogueState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.LlmJson
import com.dortanex.core.LlmProvider
import com.dortanex.core.LlmProviderFactory
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRequest
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LlmSettings
import com.dortanex.core.LlmTool
import com.dortanex.core.LocalLlmProvider
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalModels
import com.dortanex.core.LocalTurnStats
import com.dortanex.core.MessageRole
import com.dortanex.core.MusicStation
import com.dortanex.core.NearbyPlace
import com.dortanex.core.NewsArticle
import com.dortanex.core.Personalities
import com.dortanex.core.Personality
import com.dortanex.core.ProjectArchive
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.ProjectLibrary
import com.dortanex.core.ProjectMarkdown
import com.dortanex.core.ProjectPrompts
import com.dortanex.core.SaveWebImageTool
import com.dortanex.core.SearchAccount
import com.dortanex.core.SearchSettings
import com.dortanex.core.SentenceSplitter
import com.dortanex.core.StoredConversation
import com.dortanex.core.StoredProject
import com.dortanex.core.StoredTurn
import com.dortanex.core.SystemPrompt
import com.dortanex.core.WebCommand
import com.dortanex.core.WebImageResult
import com.dortanex.core.WordErrorRateCalculator
import com.dortanex.core.createLlmHttpClient
import io.ktor.client.HttpClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/**
 * L'état de l'application et son câblage : réglages, dossier de travail, projets, conversation,
 * voix, outils du modèle et IA locale. Créé par [MainActivity] ; les écrans lisent ses propriétés
 * (observables par Compose) et appellent ses actions.
 */
class DortanexRuntime(context: Context, val scope: CoroutineScope) {
    /**
     * The stores and players below all get the application context rather than the one passed in.
     */
    val appContext: Context = context.applicationContext
    val settingsStore = LlmSettingsStore(appContext)
    /**
     * One HTTP client is shared by every provider built here and by the search account check.
     */
    val client: HttpClient = createLlmHttpClient()
    private val access = ProappliAccess(appContext)
    /**
     * Conversations and the project list are kept in the app's private files dir, not in the
     * user's working folder.
     */
    private val conversationsFile = File(appContext.filesDir, "conversations.json")
    private val projectsFile = File(appContext.filesDir, "projects.json")

    // --- Réglages ---------------------------------------------------------------------------
    var config by mutableStateOf(settingsStore.load())
    var searchSettings by mutableStateOf(settingsStore.loadSearch())
    var weatherCity by mutableStateOf(settingsStore.loadWeatherCity())
    var musicGenres by mutableStateOf(settingsStore.loadMusicGenres())
    var cloudApp by mutableStateOf(settingsStore.loadCloudApp())
    var newsSources by mutableStateOf(settingsStore.loadNewsSources())
    var appLanguage by mutableStateOf(settingsStore.loadLanguage())
    /**
     * When no personality is stored, Personalities.byId(null) supplies the one to use.
     */
    var personality by mutableStateOf(settingsStore.loadPersonality() ?: Personalities.byId(null))
    /**
     * Moves from Idle to Running when probe starts, then to Success or Failure, and stays there
     * until dismissProbe sets Idle again.
     */
    var probeState by mutableStateOf<ProbeState>(ProbeState.Idle)
    var accountCheckMessage by mutableStateOf<String?>(null)
    var accountChecking by mutableStateOf(false)

    // --- Dialogue ---------------------------------------------------------------------------
    var status by mutableStateOf(DialogueStatus())
    /**
     * Read once at construction; a missing or unreadable file gives an empty list.
     */
    var conversations by mutableStateOf(loadConversations())
    /**
     * Null means a conversation not saved yet; appendTurn gives it an id on its first turn.
     */
    var currentConversationId by mutableStateOf<String?>(null)
    /**
     * Recomputed on each read from conversations and currentConversationId; empty when no id is
     * set or the id matches no conversation.
     */
    val turns: List<StoredTurn> get() = currentConversation()?.turns.orEmpty()
    val longConversationNotice: String? get() = currentConversation()?.let { ConversationVolume.reason(it) }
    /**
     * A one-line notice for the user, set by many actions on success or failure and cleared by
     * dismissMessage.
     */
    var message by mutableStateOf<String?>(null)

    // --- Projets -----------------------------------------------------------------------------
    var storage by mutableStateOf<ProappliStorage?>(null)
    /**
     * True when no folder has been granted yet or when the granted one failed to open.
     */
    var needsFolder by mutableStateOf(false)
    /**
     * The remembered list from projects.json; syncProjects aligns it with the folder once storage
     * opens.
     */
    var projects by mutableStateOf(loadProjects())
    var activeProject by mutableStateOf<StoredProject?>(null)
    var projectMarkdown by mutableStateOf("")
    var projectAssets by mutableStateOf<List<ProjectAsset>>(emptyList())
    var projectImages by mutableStateOf<List<ProjectImage>>(emptyList())
    var webpages by mutableStateOf<List<ProjectAsset>>(emptyList())

    // --- Résultats des outils ------------------------------------------------------------------
    var newsQuery by mutableStateOf("")
    var newsArticles by mutableStateOf<List<NewsArticle>>(emptyList())
    var nearbyQuery by mutableStateOf("")
    var nearbyPlaces by mutableStateOf<List<NearbyPlace>>(emptyList())
    var searchImagesQuery by mutableStateOf("")
    var searchImages by mutableStateOf<List<WebImageResult>>(emptyList())
    var lastImageQuery by mutableStateOf("")
    var imageSaveMessage by mutableStateOf<String?>(null)
    var isImageSaving by mutableStateOf(false)
    var webPageUrl by mutableStateOf("")
    /** Exécuteur des commandes de la page web affichée, fourni par la visionneuse quand elle est ouverte. */
    var webExecutor: (suspend (WebCommand) -> String)? = null
    var calendarPermissionNeeded by mutableStateOf(false)
    var cloudFiles by mutableStateOf<List<CloudFile>>(emptyList())
    var cloudPath by mutableStateOf("")
    var cloudFileContent by mutableStateOf<String?>(null)
    var cloudError by mutableStateOf<String?>(null)
    var cloudLoading by mutableStateOf(false)

    // --- Musique -----------------------------------------------------------------------------
    var musicPlaying by mutableStateOf<MusicStation?>(null)
    var musicLoading by mutableStateOf(false)
    var musicStations by mutableStateOf<List<MusicStation>>(emptyList())
    /**
     * Not snapshot state: a plain value, so a player created later starts at the last chosen
     * volume.
     */
    var musicVolume = 1f
        private set
    /**
     * At most one player exists, because playMusicStations calls stopMusic first and that releases
     * it.
     */
    private var player: ExoPlayer? = null

    // --- Voix --------------------------------------------------------------------------------
    val playback = AudioTrackPlayback()
    /**
     * Lazy, so the bundle lookup runs on first access; the result, null included, is kept for the
     * life of this runtime.
     */
    private val ttsEngine: SherpaTextToSpeech? by lazy {
        TtsModelStore.best(appContext)?.let { SherpaTextToSpeech(it) }
    }
    /**
     * The tts lambda yields the engine only once it is ready and applies the personality's current
     * rate at each call. onEvent reaches orchestrator through a lambda because that property is
     * only initialised further down.
     */
    val speaker = ResponseSpeaker(
        scope = scope,
        tts = { ttsEngine?.takeIf { it.isReady }?.also { it.speed = personality.speechRate.toFloat() } },
        playback = playback,
        onEvent = { orchestrator.handle(it) },
        sentencePauseMs = { personality.pauseMs },
    )
    var listening by mutableStateOf(false)
    private var pipeline: DialogueVoicePipeline? = null
    var reading by mutableStateOf(false)
    /**
     * Raised by each readAloud and each stopReading; a reading job compares its own number with it
     * to know whether it is still the current one.
     */
    var readingGeneration by mutableIntStateOf(0)
    private var readingJob: Job? = null
    var sttState by mutableStateOf<SttState>(SttState.Idle)
    var sttSamples by mutableStateOf<List<SttSample>>(emptyList())
    var sttReport by mutableStateOf<SttCheckReport?>(null)
    var sttChecking by mutableStateOf(false)
    /**
     * One recognizer is shared by listening, loadStt and checkStt; whichever of them needs it
     * first creates it.
     */
    private var stt: SherpaSpeechToText? = null

    // --- IA locale ---------------------------------------------------------------------------
    val localModels = LocalModelStore(appContext)
    var localModel by mutableStateOf<LocalModel>(LocalModels.DEFAULT)
    /**
     * The lambda reads localModel at each call, so changing localModel changes the file the engine
     * looks for.
     */
    val localEngine = LlamaCppEngine(appContext) { localModels.installedFile(localModel) }
    var localEngineState by mutableStateOf<LocalEngineState>(LocalEngineState.Unloaded)
    var localStats by mutableStateOf<LocalTurnStats?>(null)
    /**
     * Starts from the current download value; ModelDownloadStateCollector keeps it up to date
     * afterwards.
     */
    var modelDownload by mutableStateOf<ModelDownloadState>(localModels.download.value)
    var installProgress by mutableStateOf(ModelInstallProgress.EMPTY)
    private var downloadJob: Job? = null

    val projectFiles = DortanexRuntimeProjectFiles(this)
    /**
     * Kept so warmupOrUnload can tell whether the current provider is the local one.
     */
    private var provider: LlmProvider? = null
    /**
     * Raised after each download or delete and passed to LocalAiUi as its revision.
     */
    private var modelRevision by mutableIntStateOf(0)

    /**
     * Property initializers run top to bottom, so this one runs after config, personality, client
     * and localEngine, which buildOrchestrator reads.
     */
    var orchestrator: DialogueOrchestrator = buildOrchestrator()
        private set
    /**
     * The collector of the current orchestrator's state; observeStatus replaces it on each
     * rebuild.
     */
    private var statusJob: Job? = null

    init {
        // The state collector starts before any other work, so the first status changes already
        // reach commitStatus.
        observeStatus()
        warmupOrUnload()
        // These collectors run for as long as the scope lives.
        scope.launch { localEngine.state.collect(LocalEngineStateCollector(this@DortanexRuntime)) }
        scope.launch { localModels.download.collect(ModelDownloadStateCollector(this@DortanexRuntime)) }
        // Reopens the folder granted in an earlier run; without one, the UI is told to ask for a
        // folder.
        access.treeUri?.let { openStorage(it) } ?: run { needsFolder = true }
        scope.launch {
            // Installs only when the app ships bundled models and the installed copy is out of
            // date; a failure is logged and the TTS preload below still runs.
            if (BundledModelInstaller.hasBundledModels(appContext) && !BundledModelInstaller.isUpToDate(appContext)) {
                runCatching { BundledModelInstaller.install(appContext) { installProgress = it } }
                    .onFailure { Log.e(TAG, "Installation des modèles impossible", it) }
            }
            // First read of ttsEngine comes after the install step, so when nothing read it
            // earlier, a TTS bundle just installed can be found.
            ttsEngine?.let { preloadTts(it) }
        }
    }

    // --- Fournisseur et orchestrateur ----------------------------------------------------------

    private fun buildProvider(config: LlmRuntimeConfig, tools: List<LlmTool>): LlmProvider =
        LlmProviderFactory.create(
            config = config,
            client = client,
            tools = tools,
            localEngine = localEngine,
            onLocalStats = { stats -> scope.launch(Dispatchers.Main) { applyLocalStats(stats) } },
        )

    private fun buildOrchestrator(): DialogueOrchestrator {
        // The normalized config feeds both the provider and the orchestrator's settings and
        // prompt, so they always agree.
        val normalized = config.normalized()
        // The engine loads the model chosen in the settings.
        if (normalized.type == LlmProviderType.LOCAL) localModel = LocalModels.byId(normalized.model)
        // Remembered for warmupOrUnload and for the local-provider test there.
        val built = buildProvider(normalized, buildTools()).also { provider = it }
        return DialogueOrchestrator(
            scope = scope,
            llmProvider = built,
            settings = LlmSettings(model = normalized.model, temperature = normalized.temperature),
            systemPrompt = SystemPrompt.build(
                webSearch = true,
                personality = personality,
                modelName = normalized.model,
                localModel = normalized.type == LlmProviderType.LOCAL,
            ),
        )
    }

    /** Reconstruit l'orchestrateur (réglages, personnalité) en gardant l'historique affiché. */
    private fun rebuildOrchestrator() {
        // The old orchestrator is closed before its replacement is built.
        orchestrator.close()
        orchestrator = buildOrchestrator()
        // Order matters: the history is seeded, the project context applied, the new state
        // observed, and only then is the engine warmed or unloaded.
        seedFromConversation()
        applyProjectContext()
        observeStatus()
        warmupOrUnload()
    }

    /** Le fournisseur local préchauffe le prompt système et les outils ; un autre décharge le modèle. */
    private fun warmupOrUnload() {
        // Read before launching, so the coroutine acts on the provider that was current when this
        // was called.
        val local = provider as? LocalLlmProvider
        scope.launch {
            // A local provider with no installed model file neither warms up nor unloads.
            if (local != null && localModels.installedFile(localModel) != null) {
                val (messages, tools) = local.warmupPayload(listOf(ConversationMessage(MessageRole.SYSTEM, orchestrator.systemPrompt)))
                runCatching { localEngine.warmup(messages, tools) }.onFailure { Log.e(TAG, "Préchauffage impossible", it) }
            } else if (local == null) {
                // Any non-local provider frees the model held by the engine.
                localEngine.unload()
            }
        }
    }

    private fun observeStatus() {
        // Cancelling first stops the old orchestrator's collector from writing into status after a
        // rebuild.
        statusJob?.cancel()
        statusJob = scope.launch { orchestrator.state.collect(ObserveStatusCollector(this@DortanexRuntime)) }
    }

    /** Enregistre le nouvel état ; un tour terminé rejoint la conversation courante. */
    fun commitStatus(value: DialogueStatus) {
        val previous = status
        status = value
        // A turn is stored once, on entering SPEAKING with a non-blank transcript. For example,
        // THINKING to SPEAKING appends a turn, while SPEAKING followed by SPEAKING adds nothing.
        if (value.state == DialogueState.SPEAKING && previous.state != DialogueState.SPEAKING &&
            value.transcript.isNotBlank()
        ) {
            // The response is stored as it stands when speaking begins, trimmed.
            appendTurn(StoredTurn(user = value.transcript, assistant = value.response.trim()))
        }
    }

    // --- Conversation -------------------------------------------------------------------------

    fun send(text: String) {
        val clean = text.trim()
        // Blank input sends nothing to the orchestrator.
        if (clean.isEmpty()) return
        scope.launch { orchestrator.handle(DialogueEvent.TranscriptionFinal(clean)) }
    }

    fun cancel() {
        // Speech and reading stop at once; only the orchestrator's cancel event goes through the
        // scope.
        speaker.stop()
        stopReading()
        scope.launch { orchestrator.handle(DialogueEvent.Cancelled) }
    }

    private fun currentConversation(): StoredConversation? =
        conversations.firstOrNull { it.id == currentConversationId }

    private fun appendTurn(turn: StoredTurn) {
        // The first turn of a new conversation creates its id, so one conversation is only saved
        // once it has a turn.
        val id = currentConversationId ?: UUID.randomUUID().toString().also { currentConversationId = it }
        conversations = ConversationLibrary.withAppendedTurn(
            conversations, id, activeProject?.id.orEmpty(), turn, turn.user, System.currentTimeMillis(),
        )
        // Each appended turn rewrites the whole conversation file.
        saveConversations()
    }

    fun newConversation() {
        currentConversationId = null
        orchestrator.reset()
        // The engine's conversation reset is launched, and any error from it is dropped.
        scope.launch { runCatching { localEngine.resetConversation() } }
    }

    fun openConversation(id: String) {
        currentConversationId = id
        // Opening a conversation only reseeds the history; the project context stays as it is.
        seedFromConversation()
    }

    private fun seedFromConversation() {
        // Each stored turn becomes two messages, user then assistant, in turn order.
        val messages = currentConversation()?.turns.orEmpty().flatMap {
            listOf(ConversationMessage(MessageRole.USER, it.user), ConversationMessage(MessageRole.ASSISTANT, it.assistant))
        }
        orchestrator.seedHistory(messages)
    }

    fun renameConversation(id: String, title: String) {
        conversations = ConversationLibrary.renamed(conversations, id, title)
        saveConversations()
    }

    fun deleteConversation(id: String) {
        conversations = ConversationLibrary.removed(conversations, id)
        // Deleting the open conversation first switches to a new one, then saves the list.
        if (currentConversationId == id) newConversation()
        saveConversations()
    }

    /**
     * Any read or decode error gives an empty list.
     */
    private fun loadConversations(): List<StoredConversation> = runCatching {
        LlmJson.instance.decodeFromString(ListSerializer(StoredConversation.serializer()), conversationsFile.readText())
    }.getOrDefault(emptyList())

    /**
     * The whole list is encoded and replaces the file's content.
     */
    private fun saveConversations() {
        conversationsFile.writeText(
            LlmJson.instance.encodeToString(ListSerializer(StoredConversation.serializer()), conversations),
        )
    }

    // --- Dossier et projets ---------------------------------------------------------------------

    /** Le dossier choisi par l'utilisateur (ACTION_OPEN_DOCUMENT_TREE) devient le dossier de travail. */
    fun grantFolder(uri: Uri) {
        // Stored before opening, so the folder is remembered even when opening it then fails.
        access.treeUri = uri
        openStorage(uri)
    }

    private fun openStorage(uri: Uri) {
        // ensureStructure runs inside the same runCatching, so any failure to create the structure
        // leaves storage null and needsFolder true.
        val opened = runCatching { ProappliStorage(appContext, uri).also { it.ensureStructure() } }
            .onFailure { Log.e(TAG, "Dossier inaccessible", it) }
            .getOrNull()
        storage = opened
        needsFolder = opened == null
        if (opened == null) return
        syncProjects(opened)
        // The most recently updated remembered project is picked, else the first directory listed;
        // with neither, nothing is selected.
        val name = projects.maxByOrNull { it.updatedAt }?.name ?: opened.listProjects().firstOrNull()
        name?.let { selectProject(it) }
    }

    /** Aligne la liste des projets mémorisés sur les répertoires-projets du dossier. */
    private fun syncProjects(store: ProappliStorage) {
        val names = store.listProjects()
        // Remembered projects whose directory is gone are dropped; those still present keep their
        // ids.
        var list = projects.filter { it.name in names }
        // Each directory with no remembered entry gets a new id and the current time.
        names.filter { name -> list.none { it.name == name } }.forEach { name ->
            list = ProjectLibrary.upserted(list, StoredProject(UUID.randomUUID().toString(), name, System.currentTimeMillis()))
        }
        setProjectList(list)
    }

    private fun setProjectList(list: List<StoredProject>) {
        // Every change to the list is sorted and written to projects.json right away.
        projects = list.sortedWith(ProjectNameComparator)
        projectsFile.writeText(ProjectArchive.encode(projects))
    }

    /**
     * Any read or decode error gives an empty list.
     */
    private fun loadProjects(): List<StoredProject> =
        runCatching { ProjectArchive.decode(projectsFile.readText()) }.getOrDefault(emptyList())

    fun selectProject(name: String) {
        // An unknown name is ignored.
        val project = projects.firstOrNull { it.name == name } ?: return
        activeProject = project
        // The reload runs later in the scope, while touchProject below runs right now and replaces
        // activeProject with the touched copy.
        scope.launch { reloadActiveProject() }
        touchProject(name)
    }

    fun createProject(raw: String) {
        val store = storage ?: return
        // A blank name gets a default name from ProjectLibrary; any other name is sanitized first.
        val name = if (raw.isBlank()) ProjectLibrary.defaultName(projects) else ProjectLibrary.sanitizedName(raw)
        store.ensureProject(name)
        // The template is only written when projet.md is blank, so an existing file is kept.
        if (store.readProjectMarkdown(name).isBlank()) store.writeProjectMarkdown(name, ProjectMarkdown.template(name))
        setProjectList(ProjectLibrary.upserted(projects, StoredProject(UUID.randomUUID().toString(), name, System.currentTimeMillis())))
        selectProject(name)
    }

    fun renameProject(from: String, to: String) {
        val store = storage ?: return
        val project = projects.firstOrNull { it.name == from } ?: return
        val name = ProjectLibrary.sanitizedName(to)
        // The directory is renamed first; the remembered list only changes if that succeeds.
        if (!store.renameProject(from, name)) {
            message = "Renommage impossible : $from"
            return
        }
        setProjectList(ProjectLibrary.renamed(projects, project.id, name))
        // Selecting again under the new name reloads the project's files.
        if (activeProject?.id == project.id) selectProject(name)
    }

    fun deleteProject(name: String) {
        val store = storage ?: return
        val project = projects.firstOrNull { it.name == name } ?: return
        if (!store.deleteProject(name)) {
            message = "Suppression impossible : $name"
            return
        }
        setProjectList(ProjectLibrary.removed(projects, project.id))
        // When the active project is deleted, the first remaining project is selected; with none
        // left, the project state is emptied and the empty context is pushed to the orchestrator.
        if (activeProject?.id == project.id) {
            activeProject = null
            projects.firstOrNull()?.let { selectProject(it.name) } ?: run {
                projectMarkdown = ""; projectAssets = emptyList(); projectImages = emptyList()
                applyProjectContext()
            }
        }
    }

    fun touchProject(name: String) {
        val project = projects.firstOrNull { it.name == name } ?: return
        setProjectList(ProjectLibrary.touched(projects, project.id, System.currentTimeMillis()))
        // Read back from the sorted list, so activeProject holds the copy with the new time.
        activeProject = projects.firstOrNull { it.id == project.id }
    }

    /** Relit le projet actif (projet.md, fichiers, images, pages) puis met à jour le contexte. */
    suspend fun reloadActiveProject() {
        val store = storage ?: return
        val project = activeProject ?: return
        // Each list is read on the IO dispatcher one after another, and the context is applied
        // only after all of them, so the orchestrator gets the fresh projet.md.
        projectMarkdown = withContext(Dispatchers.IO) { store.readProjectMarkdown(project.name) }
        projectAssets = withContext(Dispatchers.IO) { store.listAssets(project.name) }
        projectImages = withContext(Dispatchers.IO) { store.listImages(project.name) }
        // Web pages are listed for the whole folder, not for the active project.
        webpages = withContext(Dispatchers.IO) { store.listWebpages() }
        applyProjectContext()
    }

    fun applyProjectContext() {
        orchestrator.setProjectContext(activeProject?.name, projectMarkdown)
    }

    // --- Fichiers du projet --------------------------------------------------------------------

    /** Chemin relatif au dossier de l'application d'un nom donné par le modèle ou l'écran. */
    fun resolvePath(name: String): String? {
        // Null with no active project or with a name that is empty after trimming.
        val project = activeProject?.name ?: return null
        val clean = name.trim().trimStart('/')
        if (clean.isEmpty()) return null
        // A path that already starts with one of the app's top folders is returned unchanged.
        if (clean.startsWith("documents/") || clean.startsWith("images/") || clean.startsWith("webpages/")) return clean
        val known = (projectAssets + webpages).map { it.path } + projectImages.map { it.path }
        // A known file matches by its full path or by its bare file name, and the first match
        // wins.
        known.firstOrNull { it == clean || it.substringAfterLast('/') == clean }?.let { return it }
        // Anything else goes into the project's documents folder: with project Voyage, "/notes.md"
        // becomes "documents/Voyage/notes.md".
        return "documents/$project/$clean"
    }

    fun isProjectMarkdown(path: String): Boolean {
        val project = activeProject?.name ?: return false
        // Only the project's own projet.md counts, compared as an exact path.
        return path == "documents/$project/projet.md"
    }

    fun notifyProjectFileWritten() {
        scope.launch { reloadAfterWrite() }
    }

    fun notifyProjectFileDeleted() {
        scope.launch { reloadAfterDelete() }
    }

    fun uriFor(path: String): Uri? = storage?.uriFor(path)

    suspend fun readProjectFile(path: String): String? {
        val store = storage ?: return null
        return withContext(Dispatchers.IO) { store.readFile(path) }
    }

    fun createFile(name: String, kind: NewFileKind) {
        val base = name.trim().ifEmpty { "nouveau" }
        // A blank name becomes "nouveau", and the kind's extension is added only when the name
        // does not already end with it.
        val fileName = if (base.endsWith(".${kind.extension}")) base else "$base.${kind.extension}"
        // Creating a file means writing it with empty content.
        saveProjectFile(fileName, "")
    }

    fun saveProjectFile(path: String, content: String) {
        // Whatever text the write returns becomes the message.
        scope.launch { message = projectFiles.write(path, content) }
    }

    fun deleteProjectFile(path: String) {
        scope.launch { message = projectFiles.delete(path) }
    }

    fun importImages(uris: List<Uri>) {
        val store = storage ?: return
        val project = activeProject ?: return
        scope.launch {
            // Images are imported on the IO dispatcher; the image list is then reloaded and the
            // count reported.
            val imported = withContext(Dispatchers.IO) { ImportProjectImagesAction(store, project, uris).invoke() }
            loadProjectImages(store, project)
            message = "${imported.size} image(s) importée(s)"
        }
    }

    /** « Mettre à jour projet.md » à partir de la conversation en cours, par le LLM configuré. */
    fun updateProjectFromConversation() {
        val store = storage ?: return
        val project = activeProject ?: return
        val conversation = currentConversation() ?: return
        scope.launch {
            try {
                // Builds its own provider with no tools from the saved config instead of using the
                // orchestrator's.
                val provider = buildProvider(config.normalized(), emptyList())
                val collected = StringBuilder()
                provider.streamResponse(
                    LlmRequest(config.model, ProjectPrompts.updateMessages(project.name, projectMarkdown, conversation), config.temperature),
                ).collect(ConversationCollector(collected))
                // The project Markdown is taken out of the whole streamed reply.
                val updated = ProjectMarkdown.extract(collected.toString())
                val assets = withContext(Dispatchers.IO) { saveProjectAssets(store, project, updated, conversation) }
                applyProjectMarkdownFromTool(updated, assets, project)
                message = "projet.md mis à jour"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = "Mise à jour impossible : ${e.message}"
            }
        }
    }

    fun saveSearchedImage(image: WebImageResult) {
        val store = storage ?: return
        val project = activeProject ?: return
        // Set before the launch, so the screen shows the saving state at once.
        isImageSaving = true
        scope.launch { saveSearchedImage(image, store, project) }
    }

    fun suggestedImageName(image: WebImageResult): String =
        SaveWebImageTool.slugify(lastImageQuery.ifBlank { image.titre }).ifBlank { "image" }

    // --- Voix ------------------------------------------------------------------------------------

    fun toggleListening() {
        if (listening) {
            // Turning off stops the pipeline and drops it; the next call builds a new one.
            pipeline?.stop()
            pipeline = null
            listening = false
            return
        }
        val bundle = SttModelStore.best(appContext)
        // Listening needs both an STT bundle and a ready voice-activity model.
        if (bundle == null || !SttModelStore.isVadReady(appContext)) {
            message = "Modèles de reconnaissance vocale absents"
            return
        }
        // An existing recognizer is reused, even when another bundle is now the best one.
        val recognizer = stt ?: SherpaSpeechToText(bundle).also { stt = it }
        val voicePipeline = DialogueVoicePipeline(
            capture = AndroidAudioCapture(),
            detector = SherpaVoiceActivityDetector(bundle.vad).apply { load() },
            speechToText = recognizer,
            isSpeaking = { !speaker.isIdle },
            onEvent = { event -> withContext(Dispatchers.Main) { PipelineHandler(this@DortanexRuntime, event).invoke() } },
        )
        pipeline = voicePipeline
        // Set before the model loads; any failure in the launch resets it to false.
        listening = true
        scope.launch {
            try {
                recognizer.load()
                voicePipeline.start(scope)
            } catch (e: MicrophoneUnavailableException) {
                message = "Micro indisponible : ${e.message}"
                listening = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = "Écoute impossible : ${e.message}"
                listening = false
            }
        }
    }

    /** Lit un texte à voix haute ; une nouvelle lecture remplace la précédente. */
    fun readAloud(text: String) {
        val engine = ttsEngine ?: run { message = "Voix de synthèse absente"; return }
        // stopReading also raises the counter, so this reading takes the number after that. For
        // example, from 4, stopReading makes it 5 and this reading takes 6.
        stopReading()
        val generation = readingGeneration + 1
        readingGeneration = generation
        reading = true
        readingJob = scope.launch {
            try {
                engine.load()
                engine.speed = personality.speechRate.toFloat()
                val splitter = SentenceSplitter()
                // Flushing the splitter right after the push also yields the last segment that has
                // no end mark.
                val segments = splitter.push(text) + splitter.flush()
                // Unlimited, so producing speech never waits on playback.
                val frames = Channel<AudioFrame>(Channel.UNLIMITED)
                val producer = launch(Dispatchers.Default) { produceSpeech(segments, generation, engine, frames) }
                for (frame in frames) {
                    // A newer reading or a stop changes readingGeneration, which ends this loop at
                    // the next frame.
                    if (generation != readingGeneration) break
                    playback.play(frame)
                }
                // Producing stops once playing ends, early or not.
                producer.cancel()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Lecture du texte impossible", e)
            } finally {
                // Only the current reading clears the flag, so an older job ending late leaves a
                // newer reading's flag alone.
                if (generation == readingGeneration) reading = false
            }
        }
    }

    fun stopReading() {
        // Raised before cancelling, so a playing loop sees the change even if it runs on to its
        // next frame.
        readingGeneration++
        readingJob?.cancel()
        playback.stop()
        reading = false
    }

    fun loadStt() {
        val bundle = SttModelStore.best(appContext)
        // The samples are listed even when no bundle is present.
        sttSamples = sttSamplesIn(File(appContext.filesDir, "stt-samples"))
        if (bundle == null) {
            // Reports the missing files of the first known bundle, or none when no bundle is
            // known.
            sttState = SttState.Missing(SttModelStore.bundles(appContext).firstOrNull()?.missingFiles.orEmpty())
            return
        }
        sttState = SttState.Loading
        scope.launch {
            sttState = try {
                val recognizer = stt ?: SherpaSpeechToText(bundle).also { stt = it }
                recognizer.load()
                SttState.Ready(bundle.backend.label, bundle.totalBytes)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SttState.Failure(e.message ?: "Échec du chargement")
            }
        }
    }

    fun checkStt(sample: SttSample) {
        // Works only once a recognizer exists from loadStt or listening; otherwise nothing
        // happens.
        val recognizer = stt ?: return
        sttChecking = true
        scope.launch {
            try {
                val audio = withContext(Dispatchers.IO) { decodeWavFile(sample.wav) }
                val transcription = recognizer.transcribe(audio.samples, audio.sampleRate)
                sttReport = SttCheckReport(
                    file = sample.wav.name,
                    backend = recognizer.backend.label,
                    transcription = transcription,
                    durationSeconds = audio.durationSeconds,
                    wordErrorRate = sample.reference?.let { WordErrorRateCalculator.compute(it, transcription.text) },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                sttState = SttState.Failure(e.message ?: "Transcription impossible")
            } finally {
                // Cleared whatever the outcome.
                sttChecking = false
            }
        }
    }

    fun changeVoiceVolume(volume: Float) {
        playback.volume = volume
    }

    // --- Musique ------------------------------------------------------------------------------

    fun playMusicStations(stations: List<MusicStation>) {
        // The current music always stops first; an empty list then starts nothing.
        stopMusic()
        val first = stations.firstOrNull() ?: return
        musicStations = stations
        musicLoading = true
        musicPlaying = first
        val exo = ExoPlayer.Builder(appContext).build()
        player = exo
        exo.volume = musicVolume
        exo.addListener(PlayMusicStationsListener(stations, this, exo))
        // Only the first station is set up here; the listener gets the whole list and the player.
        exo.setMediaItem(MediaItem.fromUri(first.streamUrl))
        exo.prepare()
        exo.play()
    }

    fun stopMusic() {
        player?.release()
        player = null
        musicPlaying = null
        musicLoading = false
    }

    fun changeMusicVolume(volume: Float) {
        musicVolume = volume
        player?.volume = volume
    }

    // --- Réglages -------------------------------------------------------------------------------

    fun saveSettings(newConfig: LlmRuntimeConfig, search: SearchSettings, city: String) {
        settingsStore.save(newConfig)
        settingsStore.saveSearch(search)
        settingsStore.saveWeatherCity(city)
        // Read back from the store, so the state holds what the store returns rather than the
        // arguments; the orchestrator is then rebuilt with it.
        config = settingsStore.load()
        searchSettings = settingsStore.loadSearch()
        weatherCity = settingsStore.loadWeatherCity()
        rebuildOrchestrator()
    }

    fun probe(draft: LlmRuntimeConfig) {
        probeState = ProbeState.Running
        scope.launch {
            // Elapsed time counts building the provider and streaming the whole reply.
            val started = System.currentTimeMillis()
            probeState = try {
                val collected = StringBuilder()
                // Uses the draft rather than the saved config, so settings can be tried before
                // they are saved.
                buildProvider(draft.normalized(), emptyList())
                    .streamResponse(LlmRequest(draft.model, listOf(ConversationMessage(MessageRole.USER, "Réponds seulement : OK")), draft.temperature))
                    .collect(ConversationCollector(collected))
                ProbeState.Success(collected.toString().trim(), System.currentTimeMillis() - started)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ProbeState.Failure(e.message ?: "Échec")
            }
        }
    }

    fun dismissProbe() {
        probeState = ProbeState.Idle
    }

    fun checkAccount(search: SearchSettings) {
        accountChecking = true
        // The search settings are normalized before the account check.
        scope.launch { applyAccountCheckMessage(SearchAccount.verify(client, search.normalized())) }
    }

    fun changeLanguage(language: String) {
        settingsStore.saveLanguage(language)
        appLanguage = settingsStore.loadLanguage()
        // The loaded value, not the argument, is applied.
        L.language = appLanguage
    }

    fun changeMusicGenres(genres: List<String>) {
        settingsStore.saveMusicGenres(genres)
        musicGenres = settingsStore.loadMusicGenres()
    }

    fun changeCloudApp(app: String) {
        settingsStore.saveCloudApp(app)
        cloudApp = settingsStore.loadCloudApp()
    }

    fun saveNewsSources(sources: List<Pair<String, String>>) {
        settingsStore.saveNewsSources(sources)
        newsSources = settingsStore.loadNewsSources()
    }

    fun selectPersonality(selected: Personality) {
        settingsStore.savePersonality(selected)
        personality = selected
        rebuildOrchestrator()
    }

    fun exportSettings(uri: Uri) {
        runCatching {
            // Mode "wt" truncates any existing content; a null stream throws inside runCatching
            // and ends up in the failure message.
            appContext.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(settingsStore.exportJson().toByteArray()) }
        }.onSuccess { message = "Réglages exportés" }.onFailure { message = "Export impossible : ${it.message}" }
    }

    fun exportAll(uri: Uri) {
        runCatching {
            appContext.contentResolver.openOutputStream(uri, "wt")!!.use { FullBackup.export(appContext, settingsStore.exportJson(), it) }
        }.onSuccess { message = "Sauvegarde : ${it.files} fichier(s), ${it.bytes} octet(s)" }
            .onFailure { message = "Sauvegarde impossible : ${it.message}" }
    }

    /** Restaure un export de réglages (JSON) ou une sauvegarde complète (ZIP). */
    fun importSettings(uri: Uri) {
        runCatching {
            val bytes = appContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // Only the first bytes are checked, at most four; minOf handles a shorter file.
            if (FullBackup.isZip(bytes.copyOf(minOf(bytes.size, 4)))) {
                // For a ZIP, the count reported is the number of settings restored from the
                // backup.
                FullBackup.import(appContext, bytes.inputStream()) { settingsStore.importJson(it) }.settings
            } else {
                settingsStore.importJson(bytes.toString(Charsets.UTF_8))
            }
        }.onSuccess {
            message = "$it réglage(s) restauré(s)"
            // Every setting is reloaded so the state matches what was restored.
            reloadSettings()
        }.onFailure { message = "Restauration impossible : ${it.message}" }
    }

    private fun reloadSettings() {
        config = settingsStore.load()
        searchSettings = settingsStore.loadSearch()
        weatherCity = settingsStore.loadWeatherCity()
        musicGenres = settingsStore.loadMusicGenres()
        cloudApp = settingsStore.loadCloudApp()
        newsSources = settingsStore.loadNewsSources()
        // Goes through changeLanguage, which also writes the language back and applies it to
        // L.language.
        changeLanguage(settingsStore.loadLanguage())
        personality = settingsStore.loadPersonality() ?: Personalities.byId(null)
        // Conversations are reread from the file before the orchestrator is rebuilt.
        conversations = loadConversations()
        rebuildOrchestrator()
    }

    // --- IA locale ------------------------------------------------------------------------------

    fun downloadModel(model: LocalModel) {
        // Set before downloading, so the engine's file lambda already points at this model.
        localModel = model
        downloadJob = scope.launch {
            localModels.downloadModel(model).onFailure { message = "Téléchargement impossible : ${it.message}" }
            // Raised whether the download succeeded or failed.
            modelRevision++
        }
    }

    fun cancelDownload() {
        // Only cancels the job launched by the last downloadModel call.
        downloadJob?.cancel()
    }

    fun deleteModel(model: LocalModel) {
        scope.launch {
            // The engine is unloaded first when the deleted model is the current one.
            if (model == localModel) localEngine.unload()
            localModels.delete(model)
            modelRevision++
            modelDownload = localModels.download.value
        }
    }

    /** Le service de premier plan accompagne le modèle local tant qu'il est chargé. */
    fun syncLocalService() {
        // Ready and Warming both count as loaded; any other state stops the service.
        val loaded = localEngineState is LocalEngineState.Ready || localEngineState is LocalEngineState.Warming
        LocalEngineService.sync(appContext, loaded)
    }

    fun onTrimMemory(level: Int) {
        localEngine.onTrimMemory(level)
    }

    /** Ce que la section IA locale des réglages affiche, et ses actions. */
    fun localAiUi(): LocalAiUi = LocalAiUi(
        supported = LlamaNative.isAvailable,
        isInstalled = { localModels.isInstalled(it) },
        download = modelDownload,
        engine = localEngineState,
        stats = localStats,
        contextSize = localEngine.contextSize,
        revision = modelRevision,
        onDownload = { downloadModel(it) },
        onCancel = { cancelDownload() },
        onDelete = { deleteModel(it) },
    )

    /** Les enregistrements d'essai (.wav) d'un dossier, avec le texte de référence du .txt voisin. */
    private fun sttSamplesIn(dir: File): List<SttSample> =
        dir.listFiles { file -> file.extension == "wav" }.orEmpty().sortedBy { it.name }.map { wav ->
            SttSample(wav, File(dir, wav.nameWithoutExtension + ".txt").takeIf { it.isFile }?.readText()?.trim())
        }

    fun dismissMessage() {
        message = null
    }

    internal companion object {
        const val TAG = "DortanexRuntime"
    }
}
