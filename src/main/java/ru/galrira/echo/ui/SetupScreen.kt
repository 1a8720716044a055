/*
 * Shows the first-run screen: the app name, a subtitle, three feature lines, a card for the
 * recommended speech model, and two buttons. The model is looked up once for the current speech
 * language. When there is none, the card is skipped and the download button does nothing but
 * finish. Both buttons call `onComplete`. Only the download button first acts on the model: it
 * selects an already installed model, or otherwise hands it to `ModelStore` to download.
 */
package ru.galrira.echo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.stt.ModelStore
import ru.galrira.echo.ui.theme.EchoTheme

/**
 * Первый запуск: что умеет приложение и какую модель распознавания скачать.
 * «Скачать» запускает загрузку рекомендованной модели (или выбирает её, если она уже
 * скачана); «Позже» — просто продолжить. Оба ведут к [onComplete].
 */
@Composable
fun SetupScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    // `app` supplies the speech language for the lookup below and the settings used when an
    // installed model is selected.
    val app = EchoApp.from(context)
    // Picked once for the speech language at the time the screen opens.
    val model = remember { ModelStore.recommended(app.speechLanguage()) }

    // `safeDrawingPadding` keeps the content clear of system bars and cutouts. The vertical scroll
    // keeps both buttons reachable on short screens. The inner padding comes after the scroll, so
    // it scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            stringResource(R.string.setup_subtitle),
            style = MaterialTheme.typography.bodyLarge,
            color = EchoTheme.colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )
        // Three fixed feature lines, each with its own icon and string.
        Feature(Icons.Filled.Mic, stringResource(R.string.setup_feature_record))
        Feature(Icons.Filled.TextFields, stringResource(R.string.setup_feature_text))
        Feature(Icons.Filled.Lock, stringResource(R.string.setup_feature_private))

        // `model` is null when no model is recommended for the speech language; then the card is
        // absent.
        if (model != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(EchoTheme.colors.surfaceElevated)
                    .padding(16.dp),
            ) {
                Text(
                    stringResource(R.string.setup_model_title),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    stringResource(model.nameRes),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = 6.dp),
                )
                Text(
                    stringResource(model.descRes),
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoTheme.colors.textSecondary,
                )
                // The model size is formatted with `formatSize` and placed into the recommended
                // label.
                Text(
                    stringResource(R.string.model_recommended, formatSize(context, model.sizeBytes)),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // `onComplete()` runs right after the download is started, without waiting for it. The
        // download state then lives in `ModelStore`, where it can be read after this screen is
        // gone.
        Button(
            onClick = {
                if (model != null) {
                    // An installed model is only selected; otherwise its download starts and
                    // selects it when done.
                    if (ModelStore.isReady(model)) app.settings.setModelId(model.id) else ModelStore.start(model)
                }
                onComplete()
            },
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            content = ComposableSingletonsSetupScreen.downloadText,
        )
        // "Later" neither selects nor downloads a model here.
        TextButton(
            onClick = onComplete,
            modifier = Modifier.padding(top = 4.dp),
            content = ComposableSingletonsSetupScreen.laterText,
        )
    }
}

/**
 * One feature line: the icon is tinted with the primary colour, and the text sits 14 dp after it.
 */
@Composable
private fun Feature(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description leaves the text as the line's only description.
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(start = 14.dp),
        )
    }
}
