/*
 * Drives MainActivity under Robolectric through its bottom tabs, the favourites list, the point
 * detail page with its links, call dialog and audio player, and the info page, checking views,
 * cached points and the intents each tap starts. Before each test, grantAndCache grants location
 * and call permissions and fills the articles cache through DataManager, so point() can read
 * points from Preferences. start() then builds the activity and waits for the map tab. shown(),
 * tab() and openDetail() all read from that activity, so start() must come first in every test.
 */
package pl.renbelio.lublinlrot

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pl.renbelio.lublinlrot.base.BaseFragment
import pl.renbelio.lublinlrot.fragments.DetailFragment
import pl.renbelio.lublinlrot.fragments.InfoFragment
import pl.renbelio.lublinlrot.fragments.ListFragment
import pl.renbelio.lublinlrot.fragments.MapFragment
import pl.renbelio.lublinlrot.landings.LoginActivity
import pl.renbelio.lublinlrot.models.PointArray
import pl.renbelio.lublinlrot.utils.DataManager
import pl.renbelio.lublinlrot.utils.DataManagerCallback
import pl.renbelio.lublinlrot.utils.PlayAudioManager
import pl.renbelio.lublinlrot.utils.Preferences

class MainScreenTest : AppTest() {
    private lateinit var activity: MainActivity

    /**
     * Runs before each test and blocks until the articles download reports onFinish, so every
     * later point() lookup reads a filled cache.
     */
    @Before
    fun grantAndCache() {
        // Granted before any activity exists; callDialogCalls relies on CALL_PHONE so that the
        // dialog's call button can start ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        var done = false
        DataManager(app).getArticlesData(object : DataManagerCallback {
            override fun onFinish() { done = true }
        })
        waitFor { done }
    }

    private fun start() {
        // setup() takes the activity through create, start, resume and visible; the map tab is the
        // one shown first.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { shown() is MapFragment }
    }

    /**
     * The tab fragments live in the nav host's child manager; its primary navigation fragment is
     * the current tab, or null while none is set.
     */
    private fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        ?.childFragmentManager?.primaryNavigationFragment

    /**
     * Setting selectedItemId acts like a tap on that item; callers still wait on shown() for the
     * fragment itself.
     */
    private fun tab(id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        waitFor { activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId == id }
    }

    /**
     * Flattens the points of every cached article and picks one by id. pointArray!! throws for an
     * article without points, and first throws if no point has the id. Preferences is read on each
     * call, so a like written to the cache shows up here.
     */
    private fun point(id: Int) = Preferences(app).getArticlesArray().flatMap { it.pointArray!! }.first { it.id == id }

    private fun openDetail(point: PointArray): View {
        (shown() as BaseFragment).addFragment(DetailFragment(), 0, point)
        // The detail page counts as open once its root view is in the activity; that root is
        // returned so later lookups stay inside the page.
        waitFor { activity.findViewById<View>(R.id.fragment_detail_wrap) != null }
        return activity.findViewById(R.id.fragment_detail_wrap)
    }

    private fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        waitFor { true }
    }

    /**
     * Throws when nextStarted() returns null, failing the test if the last action started no
     * activity.
     */
    private fun started(): Intent = nextStarted()!!

    /** The call dialog shows [number]; its call button calls it (CALL_PHONE is granted). */
    private fun callDialogCalls(number: String) {
        // Takes the newest dialog, so this must run right after the tap that opened the call
        // dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(number, dialog.findViewById<TextView>(R.id.dialog_call_phone_number).text)
        dialog.findViewById<View>(R.id.dialog_call_button_call).performClick()
        // peekNextStartedActivity leaves the intent in place for started() to take.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        // For example, "+48123456789" must give the data "tel:+48123456789".
        assertEquals("tel:$number", call.data.toString())
    }

    @Test
    fun bottomNavigationSwitchesTabs() {
        start()
        // Each switch checks both the selected item and the fragment the host then shows.
        tab(R.id.navigation_list)
        waitFor { shown() is ListFragment }
        tab(R.id.navigation_info)
        waitFor { shown() is InfoFragment }
        tab(R.id.navigation_map)
        waitFor { shown() is MapFragment }
    }

    @Test
    fun guestListShowsLoginAndRegistration() {
        start()
        // No CURRENTUSERID is set here, so the list tab shows the login panel in place of the
        // list.
        tab(R.id.navigation_list)
        waitFor { shown() is ListFragment }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_list_autentefication).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_list_rv).visibility)
        click(activity.window.decorView, R.id.fragment_list_button_login)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        // Starting the login screen also finishes the main activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun likeAndUnlikeGoThroughServerCacheAndList() {
        // Set before start() so that the list and the detail page act for user 3.
        CURRENTUSERID = 3
        start()
        tab(R.id.navigation_list)
        waitFor { shown() is ListFragment }
        val list = activity.findViewById<RecyclerView>(R.id.fragment_list_rv)
        // User 3 has no favourites in the fresh cache, so the list is empty.
        assertEquals(0, list.adapter!!.itemCount)

        val detail = openDetail(point(2))
        val likeText = detail.findViewById<TextView>(R.id.fragment_detail_like_text)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.fragment_detail_like_wrap).visibility)
        assertEquals("Dodaj do ulubionych", likeText.text)
        click(detail, R.id.fragment_detail_like_wrap)
        waitFor { likeText.text == "Usuń z ulubionych" }
        // The like is written to the cached point as the user id "3".
        assertEquals("3", point(2).user)
        waitFor { list.adapter!!.itemCount == 1 }

        var downloaded = false
        DataManager(app).getArticlesData(object : DataManagerCallback {
            override fun onFinish() { downloaded = true }
        })
        // After a second download of the articles, point 2 must still carry "3", so the like
        // survives a refresh of the cache.
        waitFor { downloaded }
        assertEquals("3", point(2).user)

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { activity.findViewById<View>(R.id.fragment_detail_wrap) == null }
        // The list is measured and laid out by hand at 480x800 so it creates child rows and
        // getChildAt(0) has one to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        assertEquals("Brama Krakowska", row.findViewById<TextView>(R.id.list_name).text)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.list_address_wrap).visibility)
        // This point has an address and no phone, so only the address row shows.
        assertEquals(View.GONE, row.findViewById<View>(R.id.list_phone_wrap).visibility)
        row.findViewById<View>(R.id.list_nav).performClick()
        // The list's navigation intent puts a space after the comma, unlike the detail page's
        // address intent.
        assertEquals("google.navigation:q=51.247862, 22.567985", started().data.toString())
        row.performClick()
        waitFor { activity.findViewById<View>(R.id.fragment_detail_wrap) != null }
        val again = activity.findViewById<View>(R.id.fragment_detail_wrap)
        assertEquals("Brama Krakowska", again.findViewById<TextView>(R.id.fragment_detail_name).text)
        click(again, R.id.fragment_detail_like_wrap)
        waitFor { again.findViewById<TextView>(R.id.fragment_detail_like_text).text == "Dodaj do ulubionych" }
        // Unliking clears the user field to an empty string, and the list empties again.
        assertEquals("", point(2).user)
        waitFor { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun detailPageShowsPointLinksCallAndAudioGuide() {
        start()
        val url = point(1).audioFile!!
        // Registers the point's audio file with a duration of 36,000,000 ms and no preparation
        // delay, so the player can prepare it and the seek bar max can be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(36_000_000, 0))
        val detail = openDetail(point(1))
        assertEquals("Zamek Lubelski", detail.findViewById<TextView>(R.id.fragment_detail_name).text)
        // No user id is set in this test, so the like toggle is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.fragment_detail_like_wrap).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.fragment_detail_photo).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.fragment_detail_top_play).visibility)
        assertEquals("ul. Zamkowa 9, 20-117 Lublin", detail.findViewById<TextView>(R.id.fragment_detail_address).text)
        // the script that adds the font to the description page parses
        val page = shadowOf(detail.findViewById<WebView>(R.id.fragment_detail_webview))
        // Calling onPageFinished by hand makes the page client evaluate its script; Rhino's
        // compileString throws on a syntax error, failing the test.
        page.webViewClient.onPageFinished(null, null)
        org.mozilla.javascript.Context.enter().compileString(page.lastEvaluatedJavascript, "page", 1, null)

        click(detail, R.id.fragment_detail_address_wrap)
        assertEquals("google.navigation:q=51.250559,22.572268", started().data.toString())
        click(detail, R.id.fragment_detail_www_wrap)
        assertEquals("http://127.0.0.1/zamek", started().data.toString())
        click(detail, R.id.fragment_detail_email_wrap)
        // The e-mail row opens a chooser, not a mail app directly.
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        click(detail, R.id.fragment_detail_phone_wrap)
        callDialogCalls("+48815325001")

        // The pause button toggles: this first tap starts playback, and the second one pauses it.
        click(detail, R.id.pause)
        waitFor { PlayAudioManager.isPlay() }
        val seekBar = detail.findViewById<SeekBar>(R.id.seekBar)
        // Once the track is prepared, the seek bar's max equals the track length.
        waitFor { seekBar.max == 36_000_000 }
        click(detail, R.id.pause)
        assertFalse(PlayAudioManager.isPlay())
        // A press at x=10, then a drag to the middle of the bar, leaves the progress near half of
        // 36,000,000, well above the 1,000,000 checked below; the player must then seek to that
        // progress.
        val y = seekBar.height / 2f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to seekBar.width / 2f,
                MotionEvent.ACTION_UP to seekBar.width / 2f)) {
            val time = SystemClock.uptimeMillis()
            seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
        val target = seekBar.progress
        assertTrue(target > 1_000_000)
        waitFor { PlayAudioManager.getPosition() == target }
        click(detail, R.id.forward)
        // Forward moves the position on by 10,000 ms, and rewind moves it back by the same amount,
        // to target.
        waitFor { PlayAudioManager.getPosition() == target + 10_000 }
        click(detail, R.id.rewind)
        waitFor { PlayAudioManager.getPosition() == target }

        val panel = detail.findViewById<SlidingUpPanelLayout>(R.id.sliding_detail_layout)
        click(detail, R.id.fragment_detail_top_play)
        // computeScroll is called on each check so the panel's settle animation advances until it
        // reports EXPANDED.
        waitFor { panel.computeScroll(); panel.panelState == SlidingUpPanelLayout.PanelState.EXPANDED }
        waitFor { PlayAudioManager.isPlay() }

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { activity.findViewById<View>(R.id.fragment_detail_wrap) == null }
        // Leaving the page releases the track, so its length reads 0.
        assertEquals(0, PlayAudioManager.getTrackLength())
        // the ticker that drew the player is let go with the page
        val tickers = DetailFragment::class.java.getDeclaredField("dis").apply { isAccessible = true }
        assertEquals(0, (tickers.get(null) as CompositeDisposable).size())
    }

    @Test
    fun detailPageWithoutNetworkHidesBanner() {
        start()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network means no connection, so the banner photo is hidden.
        shadowOf(manager).setActiveNetworkInfo(null)
        val detail = openDetail(point(1))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.fragment_detail_photo).visibility)
    }

    @Test
    fun infoPageRowsStartTheirIntents() {
        start()
        tab(R.id.navigation_info)
        waitFor { shown() is InfoFragment }
        val root = shown()!!.requireView()
        click(root, R.id.fragment_info_www)
        assertEquals("http://www.tourist-office.example/kontakt/", started().data.toString())
        click(root, R.id.fragment_info_address)
        assertEquals("google.navigation:q=50.000000, 20.000000", started().data.toString())
        click(root, R.id.fragment_info_email)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        click(root, R.id.fragment_info_facebook)
        assertEquals("https://pl-pl.facebook.com/", started().data.toString())
        click(root, R.id.fragment_info_phone)
        // The info page's phone row opens the same call dialog as the detail page.
        callDialogCalls("+48123456789")
    }
}
