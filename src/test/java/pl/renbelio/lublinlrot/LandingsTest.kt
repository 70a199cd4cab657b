package pl.renbelio.lublinlrot

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import pl.renbelio.lublinlrot.landings.LaunchActivity
import pl.renbelio.lublinlrot.utils.Preferences

class LandingsTest : AppTest() {

    @Test
    fun launchWithConsentDownloadsAndShowsButtons() {
        Preferences(app).putBoolean("rodo", true)
        val activity = Robolectric.setupActivity(LaunchActivity::class.java)
        val wrap = activity.findViewById<View>(R.id.activity_launch_button_wrap)
        waitFor { wrap.visibility == View.VISIBLE }
        assertEquals(listOf(15, 16, 17), Preferences(app).getArticlesArray().map { it.id })
        assertTrue(Preferences(app).has("gallery"))
    }
}
