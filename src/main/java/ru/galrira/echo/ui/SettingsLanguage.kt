package ru.galrira.echo.ui

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galrira.echo.EchoApp
import ru.galrira.echo.R
import ru.galrira.echo.data.Settings

/** The language picker: choose Echo's own UI language, or follow the system. Held in [Settings.appLanguage]. */
@Composable
fun SettingsLanguageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = EchoApp.from(context).settings
    val language by settings.appLanguage.collectAsStateWithLifecycle()

    // Reselecting the current option does nothing, which avoids a needless recreate.
    fun choose(tag: String?) {
        if (tag != language) {
            settings.setAppLanguage(tag)
            // Unwrap to the activity and recreate it so the new language applies.
            var base = context
            // LocalContext may be wrapped. If no Activity is found, the setting is saved but
            // nothing is recreated.
            while (base is ContextWrapper && base !is Activity) base = base.baseContext
            (base as? Activity)?.recreate()
        }
    }

    SettingsPage(stringResource(R.string.settings_language), onBack) {
        OptionGroup {
            // null means follow the system language.
            OptionRow(stringResource(R.string.language_system), "", selected = language == null) {
                choose(null)
            }
            APP_LANGUAGES.forEach { (tag, name) ->
                OptionRow(name, "", selected = language == tag) { choose(tag) }
            }
        }
        Hint(stringResource(R.string.language_hint))
    }
}

/** Language tag + name for each language offered, in list order. */
private val APP_LANGUAGES = listOf("en" to "English", "ru" to "Русский", "be" to "Беларуская", "cs" to "Čeština", "de" to "Deutsch", "es" to "Español", "fr" to "Français", "hr" to "Hrvatski")
