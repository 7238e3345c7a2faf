/*
 * Checks that the effective download quality follows the stream quality until a download quality
 * is chosen. It also checks that the choice is read back by a fresh AppPreferences and by
 * ParityPreferences over the same context, and that an unreadable stored value falls back to the
 * stream quality.
 */
package dev.calnonex.offleash.data

import android.app.Application
import dev.calnonex.offleash.core.playback.QualityPreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppPreferencesTest {
    @Test fun effectiveDownloadQualityFollowsStreamUntilChosen() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = AppPreferences.fromContext(context)
        // With nothing set, the stream quality defaults to LOW and the download quality follows
        // it.
        assertEquals(QualityPreference.LOW, prefs.effectiveDownloadQuality())
        prefs.streamQuality = QualityPreference.HIGH
        assertEquals(QualityPreference.HIGH, prefs.effectiveDownloadQuality())

        prefs.downloadQuality = DownloadQuality.BALANCED
        // A new instance built from the same context sees the stored choice.
        assertEquals(QualityPreference.BALANCED, AppPreferences.fromContext(context).effectiveDownloadQuality())
        assertEquals(DownloadQuality.BALANCED, ParityPreferences.fromContext(context).getDownloadQuality())

        // Writing an unknown name straight into the preferences file makes the stored choice
        // unreadable, so the stream quality, HIGH, is used again.
        context.getSharedPreferences(AppPreferences.PREFS_FILE_NAME, 0).edit()
            .putString(AppPreferences.KEY_DOWNLOAD_QUALITY, "ULTRA").commit()
        assertEquals(QualityPreference.HIGH, AppPreferences.fromContext(context).effectiveDownloadQuality())
    }
}
