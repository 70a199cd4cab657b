/*
 * Checks the entry screens: the launch screen with its consent dialog and data download, the rules
 * screen, the seven-page walkthrough and the account choice. Tests assert on views, stored
 * preferences and the next started activity. Each test runs against a fresh stub server from
 * AppTest, and waitFor pumps the main looper until asynchronous work shows on screen.
 */
package pl.renbelio.lublinlrot

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.lublinlrot.landings.AuthenticationActivity
import pl.renbelio.lublinlrot.landings.InstructionActivity
import pl.renbelio.lublinlrot.landings.LaunchActivity
import pl.renbelio.lublinlrot.landings.LoginActivity
import pl.renbelio.lublinlrot.landings.RegistrationActivity
import pl.renbelio.lublinlrot.landings.RegulationActivity
import pl.renbelio.lublinlrot.utils.Preferences

class LandingsTest : AppTest() {

    /**
     * Tests wait for these buttons to appear before checking what the downloads cached.
     */
    private fun launchButtonsShown(activity: LaunchActivity) =
        activity.findViewById<View>(R.id.activity_launch_button_wrap).visibility == View.VISIBLE

    @Test
    fun launchWithConsentDownloadsAndOpensNextScreens() {
        // A stored "rodo" key counts as given consent, so no dialog appears and the download
        // starts at once.
        Preferences(app).putBoolean("rodo", true)
        val activity = Robolectric.setupActivity(LaunchActivity::class.java)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        waitFor { launchButtonsShown(activity) }
        // The stub server sends categories 15, 16 and 17, and they come back from the cache in
        // that order.
        assertEquals(listOf(15, 16, 17), Preferences(app).getArticlesArray().map { it.id })
        assertTrue(Preferences(app).has("gallery"))

        activity.findViewById<View>(R.id.activity_launch_button_start).performClick()
        val intent = nextStarted()!!
        assertEquals(AuthenticationActivity::class.java.name, intent.component!!.className)
        // Page 0 of the account choice is the one reached from the launch screen.
        assertEquals(0, intent.getIntExtra("page", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchWithoutServerKeepsCacheAndStillShowsButtons() {
        Preferences(app).putBoolean("rodo", true)
        val cached = Robolectric.setupActivity(LaunchActivity::class.java)
        waitFor { launchButtonsShown(cached) }
        // The first launch filled the cache; after the server stops, the second launch still shows
        // its buttons and keeps all three categories.
        server.stop()
        val activity = Robolectric.setupActivity(LaunchActivity::class.java)
        waitFor { launchButtonsShown(activity) }
        assertEquals(3, Preferences(app).getArticlesArray().size)
    }

    @Test
    fun consentDialogAcceptDownloadsCloseFinishesRulesOpenRegulation() {
        // Without a stored consent the dialog opens on creation.
        val activity = Robolectric.setupActivity(LaunchActivity::class.java)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // Accepting stores the key, closes the dialog and starts the same download as a launch
        // with consent.
        dialog.findViewById<View>(R.id.dialog_rodo_button_accept).performClick()
        assertTrue(Preferences(app).has("rodo"))
        assertFalse(dialog.isShowing)
        waitFor { launchButtonsShown(activity) }
        assertEquals(3, Preferences(app).getArticlesArray().size)

        // Clearing the whole file by its name drops the consent, so the dialog comes back for the
        // next launch.
        app.getSharedPreferences("lublinlrot", 0).edit().clear().commit()
        val closing = Robolectric.setupActivity(LaunchActivity::class.java)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_rodo_button_close).performClick()
        assertTrue(closing.isFinishing)
        // Closing finishes the launch screen and starts no other.
        assertNull(nextStarted())

        val reading = Robolectric.setupActivity(LaunchActivity::class.java)
        // The rules link opens the rules screen without storing consent.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.dialog_rodo_button_rodo).performClick()
        assertEquals(RegulationActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(reading.isFinishing)
        assertFalse(Preferences(app).has("rodo"))
    }

    @Test
    fun rulesAcceptStoresConsentAndCloseFinishes() {
        val activity = Robolectric.setupActivity(RegulationActivity::class.java)
        // Accepting on the rules screen stores consent and returns to the launch screen.
        activity.findViewById<View>(R.id.activity_regulation_button_accept).performClick()
        assertTrue(Preferences(app).has("rodo"))
        assertEquals(LaunchActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)

        val closing = Robolectric.setupActivity(RegulationActivity::class.java)
        closing.findViewById<View>(R.id.activity_regulation_button_close).performClick()
        assertTrue(closing.isFinishing)
        // Closing the rules screen finishes it and starts nothing.
        assertNull(nextStarted())
    }

    @Test
    fun walkthroughPagesThroughItsSevenPages() {
        val activity = Robolectric.setupActivity(InstructionActivity::class.java)
        fun view(id: Int) = activity.findViewById<View>(id)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // Titles in page order; the index in this list is the page number used below.
        val titles = listOf(R.string.info_title_zero, R.string.info_title_one, R.string.info_title_two,
            R.string.info_title_three, R.string.info_title_four, R.string.info_title_five, R.string.info_title_six)
        assertEquals(activity.getString(titles[0]), text(R.id.activity_launch_name))
        assertEquals(View.GONE, view(R.id.activity_launch_screenshot).visibility)
        // On the first page the left arrow is hidden, and tapping it keeps the page.
        assertEquals(View.INVISIBLE, view(R.id.activity_instructions_button_left).visibility)
        view(R.id.activity_instructions_button_left).performClick()
        assertEquals(activity.getString(titles[0]), text(R.id.activity_launch_name))

        // The next button leaves page 0, shows the screenshot and subtitles, and its own wrapper
        // is hidden.
        view(R.id.activity_instructions_button_next).performClick()
        assertEquals(activity.getString(R.string.info_subtitle_top_one), text(R.id.activity_launch_subtitle_top))
        assertEquals(activity.getString(R.string.info_subtitle_bottom_one), text(R.id.activity_launch_subtitle_bottom))
        assertEquals(View.VISIBLE, view(R.id.activity_launch_screenshot).visibility)
        assertEquals(View.GONE, view(R.id.activity_instructions_button_next_wrap).visibility)
        // The right arrow steps through pages two to six, one at a time.
        for (page in 2..6) {
            view(R.id.activity_instructions_button_right).performClick()
            assertEquals(activity.getString(titles[page]), text(R.id.activity_launch_name))
        }
        // On the last page the right arrow is gone, and tapping it leaves page six in place.
        assertEquals(View.GONE, view(R.id.activity_instructions_button_right).visibility)
        view(R.id.activity_instructions_button_right).performClick()
        assertEquals(activity.getString(titles[6]), text(R.id.activity_launch_name))
        view(R.id.activity_instructions_button_left).performClick()
        assertEquals(activity.getString(titles[5]), text(R.id.activity_launch_name))

        // After a page change the play button still slides the info panel up.
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.sliding_info_layout)
        view(R.id.activity_launch_button_play).performClick()
        // computeScroll is called by hand on each step to advance the panel's slide until it
        // reports EXPANDED.
        waitFor { panel.computeScroll(); panel.panelState == PanelState.EXPANDED }

        // The start button leaves the walkthrough for the launch screen.
        view(R.id.activity_instructions_button_start).performClick()
        assertEquals(LaunchActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun accountChoiceOpensLoginRegistrationOrGuestAndBackFollowsPage() {
        // Builds the screen with the page extra, which decides where back leads.
        fun start(page: Int) = Robolectric.buildActivity(AuthenticationActivity::class.java,
            Intent(app, AuthenticationActivity::class.java).putExtra("page", page)).setup().get()
        fun clickOpens(id: Int, target: Class<*>) {
            val activity = start(0)
            activity.findViewById<View>(id).performClick()
            assertEquals(target.name, nextStarted()!!.component!!.className)
            assertTrue(activity.isFinishing)
        }
        clickOpens(R.id.activity_autentefication_button_login, LoginActivity::class.java)
        clickOpens(R.id.activity_autentefication_button_registration, RegistrationActivity::class.java)
        // The start button clears any user id set before and opens the main screen.
        CURRENTUSERID = 7
        clickOpens(R.id.activity_autentefication_button_start, MainActivity::class.java)
        assertNull(CURRENTUSERID)

        // Back from page 1 returns to the walkthrough, and back from page 0 returns to the launch
        // screen.
        start(1).onBackPressed()
        assertEquals(InstructionActivity::class.java.name, nextStarted()!!.component!!.className)
        start(0).onBackPressed()
        assertEquals(LaunchActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
