package ru.galrira.echo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import ru.galrira.echo.audio.RecordService

/**
 * Быстрая запись без открытия приложения: её открывают виджет, плитка в шторке и ярлык.
 *
 * Записи нет — начинает (при необходимости спросив разрешение на микрофон), запись идёт —
 * останавливает. Своего экрана нет, сразу закрывается.
 */
class QuickRecordActivity : ComponentActivity() {

    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            RecordService.state.value.active -> {
                RecordService.stop(this)
                Toast.makeText(this, R.string.toast_record_stopped, Toast.LENGTH_SHORT).show()
            }
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                startRecording()
            else -> {
                // Ответ придёт в askMic, там активити и закроется.
                askMic.launch(Manifest.permission.RECORD_AUDIO)
                return
            }
        }
        finish()
    }

    private fun startRecording() {
        RecordService.start(this)
        Toast.makeText(this, R.string.toast_record_started, Toast.LENGTH_SHORT).show()
    }
}
