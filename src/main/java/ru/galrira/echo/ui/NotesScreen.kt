/*
 * Builds the main notes screen: notes from app.notes are filtered by the trimmed search query,
 * with trashed notes dropped, then split into one row list per folder page, and each day's notes
 * get a separator in front. FolderPager draws one LazyColumn per page over the folder wallpaper. A
 * glass header sits on top and shows the selection bar, the search field or the title, plus folder
 * tabs and pinned notes. Plain state holders are handed to every row; a non-null or non-zero value
 * in one of them opens the matching dialog at the end of NotesScreen, and clearing it closes that
 * dialog. DaySeparator, SwipeToAct and EmptyState are the row-level pieces used here and by the
 * row content.
 */
package ru.galrira.echo.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.audio.Player
import ru.galrira.echo.audio.RecordNotice
import ru.galrira.echo.audio.RecordService
import ru.galrira.echo.data.Folder
import ru.galrira.echo.data.GestureAction
import ru.galrira.echo.data.Note
import ru.galrira.echo.remind.Reminders
import ru.galrira.echo.stt.Catalog
import ru.galrira.echo.stt.ModelStore
import ru.galrira.echo.stt.Transcriber
import ru.galrira.echo.ui.glass.GlassMenuScaffold
import ru.galrira.echo.ui.glass.LocalGlass
import ru.galrira.echo.ui.glass.glass
import ru.galrira.echo.ui.glass.glassSource
import ru.galrira.echo.ui.glass.rememberGlassState
import ru.galrira.echo.ui.theme.EchoTheme
import ru.galrira.echo.ui.wallpaper.FolderWallpaper

/** A row of the notes list: a day separator or a note. */
internal sealed class ListRow {
    /** Separator of the day of [time]; [key] is its [dayKey]. */
    data class Day(val time: Long, val key: Int = dayKey(time)) : ListRow()

    data class Item(val note: Note) : ListRow()
}

// Keys and content types of the rows; a note id never starts with "day-".
private val rowKey: (ListRow) -> Any = { row ->
    when (row) {
        is ListRow.Day -> "day-${row.key}"
        is ListRow.Item -> row.note.id
    }
}

/**
 * True for day separators and false for notes, so the lazy list reuses compositions only between
 * rows of the same kind.
 */
private val rowType: (ListRow) -> Any? = { it is ListRow.Day }

/** Notes (newest first) as rows, each day opened by its separator. */
private fun listRows(notes: List<Note>): List<ListRow> = buildList {
    // Starts at 0, so the first note gets a separator unless its dayKey is 0, which is also the
    // value calendarFor uses for no day.
    var day = 0
    for (note in notes) {
        val key = dayKey(note.createdAt)
        // A separator is added only when the day changes, so each day's notes must be next to each
        // other. For notes on days A, A, B the result is Day(A), Item, Item, Day(B), Item.
        if (key != day) add(ListRow.Day(note.createdAt, key))
        day = key
        add(ListRow.Item(note))
    }
}

/**
 * Главный экран: страницы папок с заметками, поиск, календарь, выбор нескольких заметок,
 * закреплённые, предложение модели и кнопка записи.
 */
@Composable
fun NotesScreen(onSettings: () -> Unit, onOpenNote: (id: String, query: String) -> Unit) {
    val context = LocalContext.current
    val app = EchoApp.from(context)
    val settings = app.settings
    val animations = LocalAnimations.current
    val scope = rememberCoroutineScope()

    // Both flows are collected only while the lifecycle is at least STARTED, and every emission
    // recomposes the screen.
    val notes by app.notes.notes.collectAsStateWithLifecycle()
    val folders by app.notes.folders.collectAsStateWithLifecycle()
    val allPosition by settings.allPosition.collectAsStateWithLifecycle()
    val allIcon by settings.allIcon.collectAsStateWithLifecycle()
    val tabStyle by settings.tabStyle.collectAsStateWithLifecycle()
    val wallpaper by settings.wallpaper.collectAsStateWithLifecycle()
    val allWallpaper by settings.allWallpaper.collectAsStateWithLifecycle()
    val hintDismissed by settings.hintDismissed.collectAsStateWithLifecycle()
    val modelId by settings.modelId.collectAsStateWithLifecycle()
    val language by settings.language.collectAsStateWithLifecycle()
    val installed by ModelStore.installed.collectAsStateWithLifecycle()
    val download by ModelStore.download.collectAsStateWithLifecycle()
    val record by RecordService.state.collectAsStateWithLifecycle()
    // These three stay as State objects rather than delegated values. They go to the rows unread,
    // so only the rows that read .value recompose when they change.
    val gestures = settings.gestures.collectAsStateWithLifecycle()
    val player = Player.state.collectAsStateWithLifecycle()
    val progress = Transcriber.progress.collectAsStateWithLifecycle()

    // The model in use, and the one to offer while there is none.
    val activeModel = remember(modelId, installed, language) { ModelStore.active() }
    // Keyed only on language; the recommendation comes from the app's speech language.
    val recommended = remember(language) { ModelStore.recommended(app.speechLanguage()) }
    // A model that is downloading takes priority over the recommended one, so the offer card
    // tracks the download in progress.
    val offerModel = download?.let { Catalog.byId(it.modelId) } ?: recommended
    // The offer appears only when no model is active. Once the hint has been dismissed, it returns
    // only while a download runs.
    val showOffer = offerModel != null && activeModel == null && (!hintDismissed || download != null)

    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // An empty query matches every note, because contains("") is true for any text.
    val activeQuery = query.trim()

    // Dialog and selection state shared with the rows' actions.
    val calendarFor = remember { mutableIntStateOf(0) }
    // Ids of the selected notes; a non-empty set switches the screen into selection mode.
    val picked = remember { mutableStateOf(emptySet<String>()) }
    val remindFor = remember { mutableStateOf<String?>(null) }
    // Ids waiting for the folder picker; null keeps the picker closed. toDelete works the same way
    // for the trash dialog.
    val toMove = remember { mutableStateOf<Set<String>?>(null) }
    val confirmRetranscribe = remember { mutableStateOf<String?>(null) }
    val toDelete = remember { mutableStateOf<Set<String>?>(null) }
    var naming by remember { mutableStateOf<FolderNaming?>(null) }
    var configuring by remember { mutableStateOf<FolderRef?>(null) }
    var deletingFolder by remember { mutableStateOf<Folder?>(null) }
    var showPinned by remember { mutableStateOf(false) }
    val selecting = picked.value.isNotEmpty()

    // Pages: the folders with 'All' (null) at its place; every page has its rows.
    val order = remember(folders, allPosition) { tabOrder(folders, allPosition) }
    // A note with folderId "f" lands on both the "f" page and the All page, because the null
    // folder keeps every live note.
    val rowsByPage = remember(notes, order, activeQuery) {
        val live = notes.filter { it.deletedAt == null && it.text.contains(activeQuery, ignoreCase = true) }
        order.associateWith { folder -> listRows(live.filter { folder == null || it.folderId == folder }) }
    }
    // Remembered once on the All page's index. Later changes to the order are handled by the
    // effect below, not by recreating the state.
    val pager = remember { FolderPagerState(order.indexOf(null)) }
    val pageFolder = order.getOrNull(pager.page)
    // Rows of the page on screen; select all, the calendar, the pinned bar and scrollToNote all
    // work on this list.
    val rows = rowsByPage[pageFolder].orEmpty()
    // Each page writes its own LazyListState here while it is the current page.
    val currentList = remember { mutableStateOf<LazyListState?>(null) }
    // Page key to note id, with "" for All. It is passed to scrollToNewestNote and lives outside
    // the pages, so it survives their recomposition.
    val newestSeen = remember { mutableMapOf<String, String>() }

    // After folders are added or deleted the pager stays on the folder it showed.
    val lastOrder = remember { arrayOf(order) }
    // With order [null, a, b] on page 2, deleting a gives [null, b]. The effect finds b at index 1
    // and snaps there. If the shown folder itself is gone, indexOf gives -1 and the pager keeps
    // its page index.
    LaunchedEffect(order) {
        val shown = lastOrder[0].getOrNull(pager.page)
        lastOrder[0] = order
        pager.snapTo(order.indexOf(shown).takeIf { it >= 0 } ?: pager.page)
    }

    // A recording started on this screen goes into the folder on screen.
    DisposableEffect(pageFolder) {
        RecordService.targetFolder = pageFolder
        onDispose { RecordService.targetFolder = null }
    }

    // The recorder's notice is shown once, then cleared.
    val notice = record.notice
    // Setting notice back to null restarts this effect, which then returns at once. The same
    // notice arriving later is therefore shown again.
    LaunchedEffect(notice) {
        val text = when (notice) {
            RecordNotice.NO_PERMISSION -> R.string.rec_error_permission
            RecordNotice.FAILED -> R.string.rec_error_start
            RecordNotice.TOO_SHORT -> R.string.rec_hint_hold
            null -> return@LaunchedEffect
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        RecordService.state.update { it.copy(notice = null) }
    }

    // Both handlers are never enabled together. While selecting, back first clears the selection,
    // and search is left only by a later press.
    BackHandler(enabled = selecting) { picked.value = emptySet() }
    BackHandler(enabled = searching && !selecting) { searching = false; query = "" }

    // Pinned notes of the current page, with the most recently pinned first.
    val pinned = remember(rows) {
        rows.mapNotNull { (it as? ListRow.Item)?.note }.filter { it.pinnedAt != null }.sortedByDescending { it.pinnedAt }
    }
    // Index is into rows, but the list puts the offer item in front when showOffer is true, so
    // that flag goes to the scroll helper. An id missing from the page does nothing.
    val scrollToNote: (String) -> Unit = { id ->
        val index = rows.indexOfFirst { it is ListRow.Item && it.note.id == id }
        if (index >= 0) scope.launch { scrollToOfferedNote(currentList, index, showOffer, animations) }
    }
    // A new text note: no audio, in the folder on screen, opened at once.
    val newTextNote: () -> Unit = {
        val note = Note(app.notes.newId(), System.currentTimeMillis(), hasAudio = false, folderId = pageFolder)
        app.notes.put(note)
        onOpenNote(note.id, "")
    }
    // Wallpaper of a page: the folder's own, else the common one.
    val pageWallpaper: (Int) -> Int = { page ->
        val folder = order.getOrNull(page)
        if (folder == null) allWallpaper ?: wallpaper
        else folders.firstOrNull { it.id == folder }?.wallpaper ?: wallpaper
    }

    // Provided below through LocalGlass, so the header's glass modifiers and the glassSource box
    // share one state.
    val glassState = rememberGlassState()
    // The glass redraws while the list scrolls or the pages move under it.
    glassState.onRedraw = {
        currentList.value?.let { it.firstVisibleItemIndex + it.firstVisibleItemScrollOffset }
        pager.progress
    }
    val density = LocalDensity.current
    // Height of the header column in pixels. It is 0 until the first measurement and is used as
    // the top padding of every page's list.
    var headerPx by remember { mutableIntStateOf(0) }

    GlassMenuScaffold {
        CompositionLocalProvider(LocalGlass provides glassState) {
            Box(Modifier.fillMaxSize()) {
                // Wallpaper and pages are drawn inside glassSource, while the header and
                // RecordControls are siblings outside it.
                Box(Modifier.fillMaxSize().glassSource(glassState)) {
                    // fraction is a lambda, so pager.progress is read inside FolderWallpaper and
                    // not while composing this block.
                    FolderWallpaper(
                        from = pageWallpaper(pager.from),
                        to = pageWallpaper(pager.to),
                        fraction = { pager.progress },
                        wallpapers = order.indices.map(pageWallpaper),
                    )
                    // The All page is keyed by "". Swiping between pages works only outside
                    // selection, and only when one swipe direction is set to FOLDER_SWITCH.
                    FolderPager(
                        state = pager,
                        pageCount = order.size,
                        key = { order[it] ?: "" },
                        dragEnabled = !selecting && (
                            gestures.value.swipe == GestureAction.FOLDER_SWITCH ||
                                gestures.value.swipeRight == GestureAction.FOLDER_SWITCH
                            ),
                    ) { page ->
                        val folder = order[page]
                        val pageRows = rowsByPage[folder].orEmpty()
                        // Each page keeps its own scroll position.
                        val listState = rememberLazyListState()
                        val isCurrent = page == pager.page
                        LaunchedEffect(isCurrent, listState) { if (isCurrent) currentList.value = listState }
                        // Rows are newest first, so the first Item holds the newest note of the
                        // page.
                        val newestId = pageRows.firstNotNullOfOrNull { (it as? ListRow.Item)?.note?.id }
                        // Runs again whenever the newest note of the page changes, such as after a
                        // new recording lands in it.
                        LaunchedEffect(newestId) {
                            if (newestId != null) scrollToNewestNote(newestSeen, folder ?: "", newestId, listState, animations)
                        }
                        // The top padding starts the first row below the overlaid header. The
                        // large bottom padding lets the last rows scroll away from the bottom
                        // edge, where RecordControls is aligned.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                start = 12.dp,
                                end = 12.dp,
                                top = with(density) { headerPx.toDp() } + 8.dp,
                                bottom = 160.dp,
                            ),
                        ) {
                            // When shown, the offer is list item 0, which moves every row down by
                            // one item. The scroll helpers and the calendar button account for
                            // that shift.
                            if (showOffer && offerModel != null) {
                                item(key = "offer") {
                                    ModelOffer(offerModel, download, Modifier.padding(bottom = 8.dp))
                                }
                            }
                            // With a query this shows the nothing-found text; otherwise it shows
                            // the no-notes text.
                            if (pageRows.isEmpty()) {
                                item(key = "empty") { EmptyState(activeQuery.isNotEmpty()) }
                            }
                            // Every row gets the same shared state holders, so actions taken
                            // inside a row open the dialogs of this screen.
                            items(
                                count = pageRows.size,
                                key = ItemKeyAt(rowKey, pageRows),
                                contentType = NotesScreenItemContentType(rowType, pageRows),
                            ) { i ->
                                NotesScreenItemContent(
                                    pageRows, context, onOpenNote, activeQuery, picked.value, app, activeModel,
                                    onSettings, selecting, player, calendarFor, picked, remindFor, toMove,
                                    confirmRetranscribe, toDelete, gestures, progress, i,
                                )
                            }
                        }
                    }
                }

                // onSizeChanged feeds headerPx, which the lists read as their top padding.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .onSizeChanged { headerPx = it.height }
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp)
                            .height(52.dp)
                            .glass(RoundedCornerShape(26.dp))
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Selection wins over search, so starting a selection while searching
                        // replaces the search field until the selection is cleared.
                        when {
                            selecting -> {
                                IconButton(onClick = { picked.value = emptySet() }, content = selectionCloseIcon)
                                Text(
                                    stringResource(R.string.selection_count, picked.value.size),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Selects every note of the current page that matches the search,
                                // not every note.
                                TextButton(onClick = {
                                    picked.value = rows.mapNotNull { (it as? ListRow.Item)?.note?.id }.toSet()
                                }) { Text(stringResource(R.string.select_all)) }
                                // Both buttons copy the selection into dialog state; the selection
                                // is cleared only when that dialog completes.
                                IconButton(onClick = { toMove.value = picked.value }, content = moveToFolderIcon)
                                IconButton(onClick = { toDelete.value = picked.value }, content = selectionDeleteIcon)
                            }
                            searching -> {
                                // The field asks for focus once when search opens. runCatching
                                // keeps a failed request from throwing out of the effect.
                                val focus = remember { FocusRequester() }
                                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                                IconButton(onClick = { searching = false; query = "" }, content = backIcon)
                                BasicTextField(
                                    value = query,
                                    onValueChange = { query = it },
                                    singleLine = true,
                                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                                    modifier = Modifier.weight(1f).focusRequester(focus),
                                    decorationBox = { field ->
                                        Box {
                                            // The hint is drawn under the field only while the
                                            // query is empty.
                                            if (query.isEmpty()) {
                                                Text(
                                                    stringResource(R.string.search_hint),
                                                    style = MaterialTheme.typography.bodyLarge,
                                                    color = EchoTheme.colors.textSecondary,
                                                )
                                            }
                                            field()
                                        }
                                    },
                                )
                                if (query.isNotEmpty()) IconButton(onClick = { query = "" }, content = searchClearIcon)
                                // With the offer shown and first visible item 3, top is 2, so
                                // rows[2] decides the day. A separator gives its own key and a
                                // note gives its creation day.
                                IconButton(onClick = {
                                    // The calendar opens on the day at the top of the list.
                                    val top = (currentList.value?.firstVisibleItemIndex ?: 0) - if (showOffer) 1 else 0
                                    calendarFor.intValue = when (val row = rows.getOrNull(top.coerceAtLeast(0))) {
                                        is ListRow.Day -> row.key
                                        is ListRow.Item -> dayKey(row.note.createdAt)
                                        // No row at that index, as on an empty page, opens the
                                        // calendar on today.
                                        null -> dayKey(System.currentTimeMillis())
                                    }
                                }, content = searchCalendarIcon)
                            }
                            else -> {
                                Text(
                                    stringResource(R.string.app_name),
                                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                // Opening search keeps the query empty; closing it through back or
                                // this bar's back button clears it again.
                                IconButton(onClick = { searching = true }, content = searchIcon)
                                IconButton(onClick = onSettings, content = settingsIcon)
                            }
                        }
                    }
                    // Tabs are shown only when at least one folder exists; otherwise the All page
                    // stands alone.
                    if (folders.isNotEmpty()) {
                        Box(Modifier.height(FolderTabsHeight), contentAlignment = Alignment.Center) {
                            FolderTabs(
                                order = order,
                                folders = folders,
                                tabStyle = tabStyle,
                                allIcon = allIcon,
                                onConfigure = { configuring = FolderRef(it) },
                                onDelete = { id -> deletingFolder = folders.firstOrNull { it.id == id } },
                                position = { pager.tabPosition },
                                onSelect = { id -> scope.launch { goToFolderPage(pager, order.indexOf(id), animations) } },
                            )
                        }
                    }
                    // The pinned bar is hidden while searching or selecting.
                    if (pinned.isNotEmpty() && !searching && !selecting) {
                        Box(Modifier.padding(horizontal = 8.dp)) {
                            PinnedBar(pinned, onOpen = scrollToNote, onShowAll = { showPinned = true })
                        }
                    }
                }

                // A new text note from here goes into the folder on screen, through newTextNote.
                RecordControls(modifier = Modifier.align(Alignment.BottomEnd), onNewText = newTextNote)
            }
        }
    }

    // Only days that have notes on the current page are passed as pickable. Picking one closes the
    // dialog and scrolls to that day's separator.
    if (calendarFor.intValue != 0) {
        CalendarDialog(
            days = rows.mapNotNull { (it as? ListRow.Day)?.key }.toSet(),
            current = calendarFor.intValue,
            onPick = { day ->
                calendarFor.intValue = 0
                val index = rows.indexOfFirst { it is ListRow.Day && it.key == day }
                if (index >= 0) scope.launch { jumpToItem(currentList, index, showOffer, animations) }
            },
            onDismiss = { calendarFor.intValue = 0 },
        )
    }

    // The dialog closes before scrolling to the chosen note.
    if (showPinned) {
        PinnedListDialog(
            pinned,
            onOpen = { id -> showPinned = false; scrollToNote(id) },
            onDismiss = { showPinned = false },
        )
    }

    // The note is looked up again by id when the dialog is built, so the dialog gets the stored
    // note and not a row's copy.
    remindFor.value?.let { id ->
        app.notes.get(id)?.let { note -> RemindDialog(note, onDismiss = { remindFor.value = null }) }
    }

    // Confirming queues the note for transcription again and closes the dialog.
    confirmRetranscribe.value?.let { id ->
        RetranscribeDialog(
            onConfirm = { Transcriber.enqueue(id); confirmRetranscribe.value = null },
            onDismiss = { confirmRetranscribe.value = null },
        )
    }

    // Picking a folder moves the notes and ends the selection. Creating a folder hands the same
    // ids to the naming dialog with an empty folder.
    toMove.value?.let { ids ->
        FolderPickDialog(
            folders = folders,
            onPick = { folder ->
                app.notes.moveToFolder(ids, folder)
                toMove.value = null
                picked.value = emptySet()
            },
            onCreate = {
                naming = FolderNaming(Folder("", ""), ids)
                toMove.value = null
            },
            onDismiss = { toMove.value = null },
        )
    }

    // The new folder's id comes from addFolder, so moveIds go into the folder just created. With
    // no moveIds, the folder is only added.
    naming?.let { state ->
        FolderNameDialog(
            initial = state.folder.name,
            onConfirm = { name ->
                val folder = app.notes.addFolder(name)
                state.moveIds?.let { app.notes.moveToFolder(it, folder.id) }
                picked.value = emptySet()
                naming = null
            },
            onDismiss = { naming = null },
        )
    }

    // One id gets the single-note title; more ids get the plural title with the count.
    toDelete.value?.let { ids ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            title = {
                Text(
                    if (ids.size == 1) stringResource(R.string.delete_title)
                    else pluralStringResource(R.plurals.delete_many_title, ids.size, ids.size),
                )
            },
            text = trashDeleteText,
            confirmButton = {
                TextButton(onClick = {
                    ids.forEach { id ->
                        // Playback does not stay on a note in the trash.
                        if (player.value.noteId == id) Player.stop()
                        // Reminders are synced once after every note has been trashed, not once
                        // per note.
                        app.notes.trash(id)
                    }
                    Reminders.sync(context)
                    picked.value = emptySet()
                    toDelete.value = null
                }, content = trashDeleteConfirmText)
            },
            dismissButton = { TextButton(onClick = { toDelete.value = null }, content = trashDeleteCancelText) },
        )
    }

    // The folder settings dialog gets only the folder id.
    configuring?.let { ref ->
        FolderSettingsDialog(folderId = ref.id, onDismiss = { configuring = null })
    }

    // The title names the folder. Confirming deletes it through app.notes and closes the dialog.
    deletingFolder?.let { folder ->
        AlertDialog(
            onDismissRequest = { deletingFolder = null },
            title = { Text(stringResource(R.string.folder_delete_title, folder.name)) },
            text = notesFolderDeleteText,
            confirmButton = {
                TextButton(onClick = { app.notes.deleteFolder(folder.id); deletingFolder = null }, content = folderDeleteConfirmText)
            },
            dismissButton = { TextButton(onClick = { deletingFolder = null }, content = folderDeleteCancelText) },
        )
    }
}

/** Day separator of the list; a tap opens the calendar on that day. */
@Composable
internal fun DaySeparator(label: String, onClick: () -> Unit) {
    // Clipping before the background and clickable gives both the rounded shape, and the inner
    // padding makes the whole pill the tap target.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(EchoTheme.colors.surfaceElevated.copy(alpha = 0.85f))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = EchoTheme.colors.textSecondary,
        )
    }
}

/**
 * A row that follows a horizontal swipe and, released far enough, runs [swipeLeft] or
 * [swipeRight] through [onAct]. NONE and FOLDER_SWITCH leave their direction to the folder pager.
 */
@Composable
internal fun SwipeToAct(
    swipeLeft: GestureAction,
    swipeRight: GestureAction,
    enabled: Boolean,
    onAct: (GestureAction) -> Unit,
    content: @Composable () -> Unit,
) {
    // The offset animates the content sideways, and width is the measured row width given to the
    // gesture code.
    val animated = LocalAnimations.current
    val scope = rememberCoroutineScope()
    val offset = remember { Animatable(0f) }
    val width = remember { mutableIntStateOf(0) }
    // The gesture loop runs for a long time. Through this state it always calls the latest onAct
    // without restarting pointerInput.
    val currentOnAct = rememberUpdatedState(onAct)
    // A direction takes part only when enabled and set to a real action. NONE and FOLDER_SWITCH
    // turn it off.
    val leftOn = enabled && swipeLeft != GestureAction.NONE && swipeLeft != GestureAction.FOLDER_SWITCH
    val rightOn = enabled && swipeRight != GestureAction.NONE && swipeRight != GestureAction.FOLDER_SWITCH
    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { width.intValue = it.width }
            .pointerInput(leftOn, rightOn, swipeLeft, swipeRight, animated) {
                // With both directions off, no pointer input is handled here, so horizontal drags
                // reach the folder pager.
                if (!leftOn && !rightOn) return@pointerInput
                awaitEachGesture {
                    // Starts again for every gesture, with fresh keys whenever the directions,
                    // actions or animation setting change.
                    swipeToActGesture(leftOn, rightOn, scope, swipeLeft, swipeRight, width, offset, animated, currentOnAct)
                }
            },
    ) {
        // The offset lambda is read at placement, so every animation frame moves the content
        // without recomposing it.
        Box(Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }) { content() }
    }
}

/** What an empty page shows: no notes yet, or nothing found by the search. */
@Composable
private fun EmptyState(searched: Boolean) {
    // The top padding pushes the message well below the header.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 32.dp, end = 32.dp, top = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(if (searched) R.string.search_empty_title else R.string.empty_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        Text(
            stringResource(if (searched) R.string.search_empty_text else R.string.empty_text),
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = EchoTheme.colors.textSecondary,
            textAlign = TextAlign.Center,
        )
    }
}
