/*
 * Shows a seven-page instruction walkthrough (pages 0 to 6) on one screen, swapping the texts,
 * optional screenshot and navigation buttons as the user pages through. The page index lives in
 * count. Each button handler keeps it within 0 to 6 and then calls initSlider, which loads that
 * page's strings and drawable and passes them to setUI to fill the views and set button
 * visibility. Page changes also collapse the sliding info panel if it is expanded, and the play
 * button opens it. Leaving by the start button or the back key goes to LaunchActivity and finishes
 * this activity.
 */
package pl.renbelio.lublinlrot.landings

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ScrollView

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import kotlinx.android.synthetic.main.activity_instruction.*

import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseActivity

class InstructionActivity : BaseActivity() {

    companion object {
        private val TAG = InstructionActivity::class.java.simpleName
    }

    /**
     * Current page index, starting at 0, the intro page that has no screenshot.
     */
    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction)
        Log.i(TAG, "InstructionActivity")
        initSlider(count)

        // Left steps back one page and does nothing on page 0, so count never drops below 0;
        // collapsing the panel afterwards makes each page open with its detail hidden.
        activity_instructions_button_left.setOnClickListener {
            if (count == 0)
                return@setOnClickListener
            count--
            initSlider(count)
            if (sliding_info_layout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                sliding_info_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            }
        }
        activity_instructions_button_right.setOnClickListener {
            // 6 is the last page initSlider handles, so right stops here; setUI also hides this
            // button on page 6.
            if (count == 6)
                return@setOnClickListener
            count++
            initSlider(count)
            if (sliding_info_layout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                sliding_info_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            }
        }
        // Next only advances from the intro page 0 to page 1; on any other page it only collapses
        // the panel, and setUI hides it outside page 0.
        activity_instructions_button_next.setOnClickListener {
            if (count == 0) {
                count++
                initSlider(count)
            }
            if (sliding_info_layout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                sliding_info_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            }
        }
        activity_launch_button_play.setOnClickListener {
            slideUP()
        }

    }


    /**
     * Opens the sliding info panel from its collapsed state; states other than EXPANDED or
     * COLLAPSED are left unchanged.
     */
    private fun slideUP() {
        if (sliding_info_layout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            sliding_info_layout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
        if (sliding_info_layout.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            sliding_info_layout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        }
    }

    /**
     * Maps a page index to its title, top and bottom subtitles and screenshot, then hands them to
     * setUI; an index outside 0 to 6 matches no branch and leaves the screen as it was. The scroll
     * view is moved to the top first, so a new page is not shown partly scrolled.
     */
    private fun initSlider(count: Int) {
        sliding_info_scroll.fullScroll(ScrollView.FOCUS_UP)
        when (count) {
            0 -> {
                val name = getString(R.string.info_title_zero)
                val subtitleTop = getString(R.string.info_subtitle_top_zero)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_zero)
                // Page 0 passes a null image, which makes setUI remove the screenshot view.
                setUI(0, name, subtitleTop, subtitleBottom, null)
            }
            1 -> {
                val name = getString(R.string.info_title_one)
                val subtitleTop = getString(R.string.info_subtitle_top_one)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_one)
                setUI(1, name, subtitleTop, subtitleBottom, getDrawable(R.drawable.info1))
            }
            2 -> {
                val name = getString(R.string.info_title_two)
                val subtitleTop = getString(R.string.info_subtitle_top_two)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_two)
                setUI(2, name, subtitleTop, subtitleBottom, getDrawable(R.drawable.info2))
            }
            3 -> {
                val name = getString(R.string.info_title_three)
                val subtitleTop = getString(R.string.info_subtitle_top_three)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_three)
                setUI(3, name, subtitleTop, subtitleBottom, getDrawable(R.drawable.info3))
            }
            4 -> {
                val name = getString(R.string.info_title_four)
                val subtitleTop = getString(R.string.info_subtitle_top_four)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_four)
                setUI(4, name, subtitleTop, subtitleBottom, getDrawable(R.drawable.info4))
            }
            5 -> {
                val name = getString(R.string.info_title_five)
                val subtitleTop = getString(R.string.info_subtitle_top_five)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_five)
                setUI(5, name, subtitleTop, subtitleBottom, getDrawable(R.drawable.info5))
            }
            6 -> {
                val name = getString(R.string.info_title_six)
                val subtitleTop = getString(R.string.info_subtitle_top_six)
                val subtitleBottom = getString(R.string.info_subtitle_bottom_six)
                setUI(6, name, subtitleTop, subtitleBottom, getDrawable(R.drawable.info6))
            }
        }
    }

    /**
     * Fills the page views and decides which navigation controls show: position 0 shows the start
     * title and next button and hides both arrows; position 3 hides the start controls and shows
     * both arrows; position 6 shows only the left arrow. The play and start listeners are set
     * again on every call, replacing the earlier ones.
     */
    private fun setUI(position: Int, name: String, subtitleTop: String, subtitleBottom: String, image: Drawable?) {
        activity_launch_button_play.setOnClickListener { slideUP() }
        activity_launch_name.text = name
        activity_launch_subtitle_top.text = subtitleTop
        if (image != null) {
            activity_launch_screenshot.visibility = View.VISIBLE
            activity_launch_screenshot.setImageDrawable(image)
        } else {
            // GONE rather than INVISIBLE, so a page without a screenshot leaves no empty space for
            // it.
            activity_launch_screenshot.visibility = View.GONE
        }
        activity_launch_subtitle_bottom.text = subtitleBottom
        if (position == 0) {
            activity_instructions_button_start_title.visibility = View.VISIBLE
            activity_instructions_button_next.visibility = View.VISIBLE
            activity_instructions_button_left.visibility = View.INVISIBLE
            activity_instructions_button_right.visibility = View.INVISIBLE
            activity_instructions_button_next.visibility = View.VISIBLE
            activity_instructions_button_next_wrap.visibility = View.VISIBLE

        } else {
            activity_instructions_button_start_title.visibility = View.GONE
            activity_instructions_button_next.visibility = View.GONE
            activity_instructions_button_left.visibility = View.VISIBLE
            if (position == 6) {
                activity_instructions_button_right.visibility = View.GONE
            } else {
                activity_instructions_button_right.visibility = View.VISIBLE
            }
            activity_instructions_button_next.visibility = View.GONE
            activity_instructions_button_next_wrap.visibility = View.GONE
        }
        activity_instructions_button_start.setOnClickListener {
            // Turning off clicks stops a second tap from starting LaunchActivity twice before this
            // activity finishes.
            it.isClickable = false
            startLaunchActivity()
        }
    }

    /**
     * Back returns to LaunchActivity instead of only closing, the same as the start button.
     */
    override fun onBackPressed() {
        startLaunchActivity()
    }

    private fun startLaunchActivity() {
        startActivity(Intent(this, LaunchActivity::class.java))
        finish()
    }

    private fun openAuthenticationActivity() {
        val intent = Intent(this, AuthenticationActivity::class.java)
        intent.putExtra("page", 1)
        startActivity(intent)
    }
}
