package ru.galrira.echo

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.galrira.echo.data.Settings
import ru.galrira.echo.stt.DownloadError
import ru.galrira.echo.stt.ModelStore

/** The first start: the setup screen, then the notes. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    @Test
    fun freshInstallStartsOnSetupAndAfterItShowsTheNotes() {
        rule.onNodeWithText(text(R.string.setup_subtitle)).assertExists()
        rule.onNodeWithText(text(R.string.setup_later)).performScrollTo().performClick()
        rule.onNodeWithContentDescription(text(R.string.settings)).assertExists()
        rule.onNodeWithText(text(R.string.setup_subtitle)).assertDoesNotExist()
        assertTrue(Settings(rule.activity).setupDone.value)
    }

    @Test
    fun setupDownloadStartsTheRecommendedModel() {
        val app = EchoApp.from(rule.activity)
        val model = ModelStore.recommended(app.speechLanguage())!!
        rule.onNodeWithText(text(model.nameRes)).assertExists()
        rule.onNodeWithText(text(R.string.setup_download)).performScrollTo().performClick()
        // The download cannot reach its server here; it starts, for this model, all the same.
        assertEquals(model.id, ModelStore.download.value?.modelId)
        rule.onNodeWithContentDescription(text(R.string.settings)).assertExists()
        rule.waitUntil(5_000) { ModelStore.download.value?.error == DownloadError.NETWORK }
        // ModelStore outlives this test's app: its error state is not left to the next test.
        ModelStore.cancel()
    }
}
