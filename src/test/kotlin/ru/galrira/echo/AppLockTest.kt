/*
 * Checks under Robolectric that the app lock hides the notes. The test marks the device secure,
 * finishes setup, turns the lock on and stores one note before `MainActivity` launches. It then
 * expects the unlock text and no note text. After the shadow biometric prompt succeeds, the note
 * appears and the unlock text is gone.
 */
package ru.galrira.echo

import android.app.KeyguardManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.galrira.echo.data.Note

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLockTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun lockedAppShowsLockScreenUntilTheSystemPromptSucceeds() {
        val app = ApplicationProvider.getApplicationContext<EchoApp>()
        // The keyguard shadow is set and the settings and note are written before launch, so the
        // activity starts with all of them in place.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        app.settings.setSetupDone()
        app.settings.setAppLock(true)
        app.notes.put(Note("n1", createdAt = System.currentTimeMillis(), text = "Купить молоко"))

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText(app.getString(R.string.app_lock_unlock)).assertExists()
            rule.onNodeWithText("Купить молоко").assertDoesNotExist()

            // Completes the current biometric prompt session successfully, as if the user had
            // authenticated.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.onNodeWithText("Купить молоко").assertExists()
            rule.onNodeWithText(app.getString(R.string.app_lock_unlock)).assertDoesNotExist()
        }
    }
}
