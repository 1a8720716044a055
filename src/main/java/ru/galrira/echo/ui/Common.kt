/*
 * Shared UI helpers. Pure functions turn millisecond durations, byte counts and epoch timestamps
 * into display text, group timestamps into calendar days for list separators, and color
 * case-insensitive matches of a search query. Composables wrap a Material 3 top bar and two
 * dialogs; callers hold all state and get choices back through callbacks. Two helpers pass text to
 * the clipboard or to a share chooser. Nothing keeps state between calls, and the date code reads
 * the device's default time zone and current time.
 */
package ru.galrira.echo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.text.format.Formatter
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Locale
import ru.galrira.echo.R
import ru.galrira.echo.stt.Catalog

/** Форматирование и общие компоненты UI. */

fun formatDuration(ms: Long): String {
    // Parts are truncated, so 59999 ms shows as 0:59. For 3725000 ms, s=3725, h=1, m=125/60=2 and
    // sec=5, which gives "1:02:05". Under an hour the minutes are not padded, so 65000 ms gives
    // "1:05".
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, sec) else "%d:%02d".format(Locale.ROOT, m, sec)
}

fun formatSize(context: Context, bytes: Long): String =
    Formatter.formatShortFileSize(context, bytes)

/** Дата и время с сокращённым названием месяца. */
fun formatDate(context: Context, ts: Long): String =
    DateUtils.formatDateTime(
        context, ts,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
    )

/** Короткое время (14:30). */
fun formatTime(context: Context, ts: Long): String =
    DateUtils.formatDateTime(context, ts, DateUtils.FORMAT_SHOW_TIME)

/** Ключ календарного дня (для разделителей в списке). */
fun dayKey(ts: Long): Int {
    // Day of year never exceeds 366, so year*1000+day is unique for each date and sorts in date
    // order. For example, day 33 of year Y becomes Y*1000+33. Equal keys mean the same local day.
    val c = Calendar.getInstance().apply { timeInMillis = ts }
    return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
}

/** Разделитель дня: «Сегодня», «Вчера» или дата. */
fun dayLabel(context: Context, ts: Long): String = when {
    DateUtils.isToday(ts) -> context.getString(R.string.day_today)
    // A timestamp is yesterday when moving it forward by one day lands it on today.
    DateUtils.isToday(ts + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.day_yesterday)
    else -> {
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        val tsYear = Calendar.getInstance().apply { timeInMillis = ts }.get(Calendar.YEAR)
        // The year is dropped only for dates in the current calendar year, so separators from
        // earlier years stay unambiguous.
        val f = DateUtils.FORMAT_SHOW_DATE or
                if (thisYear == tsYear) DateUtils.FORMAT_NO_YEAR else DateUtils.FORMAT_SHOW_YEAR
        DateUtils.formatDateTime(context, ts, f)
    }
}

/** TopAppBar с кнопкой «назад».
 *  onTitleClick != null — заголовок кликабельный. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(
    title: String,
    onBack: () -> Unit,
    onTitleClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsCommon.noActions
) {
    // The title is clickable only when onTitleClick is given. The container color is set to the
    // theme surface rather than the default top bar color.
    TopAppBar(
        title = {
            Text(title, modifier = if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier)
        },
        navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsCommon.backIcon) },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}

/** Диалог выбора языка распознавания. */
@Composable
fun LanguageDialog(selected: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // Cancel sits in the confirm slot and only dismisses. Picking a row reports the code and then
    // dismisses, so one tap both selects and closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCommon.languageCancelText) },
        title = ComposableSingletonsCommon.languageTitle,
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Language codes are the lazy-list keys, so they must be unique within
                // Catalog.LANGUAGES, because the list rejects duplicate keys.
                items(Catalog.LANGUAGES, key = { it.code }) { lang ->
                    // Весь ряд кликабельный; RadioButton без onClick — чистый индикатор выбора.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onSelect(lang.code); onDismiss() }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Checked state is a plain code comparison, so a selected value matching
                        // no code leaves every button off.
                        RadioButton(
                            selected = lang.code == selected,
                            onClick = null,
                            modifier = Modifier.padding(10.dp)
                        )
                        Text(lang.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    )
}

/** Совпадения query (без учёта регистра) подсвечиваются цветом. */
fun highlighted(text: String, query: String, color: Color): AnnotatedString {
    // This guard is needed: an empty query would match at index i every time, and i would never
    // advance. Whitespace-only queries are also returned unstyled.
    if (query.isBlank()) return AnnotatedString(text)
    val b = AnnotatedString.Builder()
    var i = 0
    while (true) {
        // Matches never overlap because each search resumes after the previous match. The styled
        // part is cut from text, so its original case is kept. For "Hello hello" with query
        // "hello", both words are colored and the space between them stays plain.
        val idx = text.indexOf(query, startIndex = i, ignoreCase = true)
        if (idx < 0) break
        b.append(text.substring(i, idx))
        b.withStyle(SpanStyle(color = color)) {
            append(text.substring(idx, idx + query.length))
        }
        i = idx + query.length
    }
    // This appends the tail after the last match, or the whole text when nothing matched.
    b.append(text.substring(i))
    return b.toAnnotatedString()
}

/** Текст в буфер обмена (с подписью-названием приложения) и тост «Скопировано». */
fun copyText(context: Context, text: String) {
    val cm = context.getSystemService(ClipboardManager::class.java)
    // The clip label is the app name. If the service is null, the copy is skipped, but the toast
    // is still shown.
    cm?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
    Toast.makeText(context, R.string.toast_copied, Toast.LENGTH_SHORT).show()
}

/** Системный диалог «Поделиться» для текста. */
fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. The null
    // title leaves the chooser's default heading.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Подтверждение повторного распознавания. */
@Composable
fun RetranscribeDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Confirming calls only onConfirm, so closing the dialog afterwards is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsCommon.retranscribeTitle,
        text = ComposableSingletonsCommon.retranscribeText,
        confirmButton = { TextButton(onClick = onConfirm, content = ComposableSingletonsCommon.transcribeAgainText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCommon.retranscribeCancelText) }
    )
}
