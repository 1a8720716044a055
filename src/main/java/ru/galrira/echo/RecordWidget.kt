/*
 * Draws the home-screen record widgets from the current RecordService.state, so onUpdate and
 * refresh share one render path and the widget holds no state of its own. refresh looks up every
 * placed widget id for this provider and does nothing when there are none. Every widget gets the
 * same click intent that opens QuickRecordActivity, and its disc background, icon and content
 * description all switch on one recording flag, so they never disagree.
 */
package ru.galrira.echo

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import ru.galrira.echo.audio.RecordService
import ru.galrira.echo.audio.RecordState

/**
 * Кнопка старта/стопа записи на рабочем столе. Нажатие открывает [QuickRecordActivity].
 *
 * Состояние записи берётся из [RecordService] при каждой перерисовке, поэтому в onUpdate
 * достаточно перерисовать кнопку.
 */
class RecordWidget : AppWidgetProvider() {

    /**
     * The system passes only the ids it wants redrawn; since render reads live state, redrawing
     * them is enough.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        render(context, manager, ids)
    }

    companion object {
        /** Перерисовать все кнопки на рабочем столе под текущее состояние записи. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, RecordWidget::class.java))
            // An empty id array means no widget is placed, so no PendingIntent or views are built.
            if (ids.isNotEmpty()) render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // State is read once per pass so all widgets agree; the click PendingIntent uses
            // request code 0 with FLAG_UPDATE_CURRENT, so every render reuses and refreshes the
            // same one instead of piling up new ones.
            val state: RecordState = RecordService.state.value

            // Нажатие срабатывает по ВСЕЙ плитке (а не только по иконке): onClick — на корневой Layout.
            val click = PendingIntent.getActivity(
                context, 0, Intent(context, QuickRecordActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // Красный — ТОЛЬКО пока запись активна и не останавливается.
            val recording = state.active && !state.stopping

            // One click intent and one recording flag are shared by all ids in this pass.
            for (id in ids) {
                val views = RemoteViews(context.packageName, R.layout.widget_record).apply {
                    setOnClickPendingIntent(R.id.widget_root, click)
                    // Подложка (диск) — красная во время записи, обычная иначе; иконка — микрофон/стоп.
                    setInt(R.id.widget_disc, "setBackgroundResource",
                        if (recording) R.drawable.widget_bg_rec else R.drawable.widget_bg)
                    setImageViewResource(R.id.widget_icon,
                        if (recording) R.drawable.ic_widget_stop else R.drawable.ic_widget_mic)
                    setContentDescription(R.id.widget_icon,
                        context.getString(if (recording) R.string.tile_stop else R.string.widget_record))
                }
                // updateAppWidget replaces the widget's whole view, which is why the click
                // handler, background, icon and description are all set on every render.
                manager.updateAppWidget(id, views)
            }
        }
    }
}
