/*
 * Shows the details of one map point held in the shared companion `item`, which `onShown` must set
 * before the view is built, because `onViewCreated` dereferences it with `!!`. `onViewCreated`
 * fills the title, banner, description web view and contact rows, hiding each row whose field is
 * null, then builds the like toggle and the audio player. The like toggle goes through
 * `DataManager`, and on success `saveLike` writes the returned user list into the cached articles
 * and redraws the toggle by calling `getLike` again. Playback runs through `PlayAudioManager` and
 * the sliding panel, while a millisecond ticker kept in the shared `dis` refreshes the seek bar,
 * times and icons. `onStop`, `onDestroyView`, `onDestroy` and the back handlers all stop the
 * player.
 */
package pl.renbelio.lublinlrot.fragments

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import pl.renbelio.lublinlrot.CURRENTUSERID
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.UPDATE
import pl.renbelio.lublinlrot.htmlEnd
import pl.renbelio.lublinlrot.htmlStart
import pl.renbelio.lublinlrot.base.BaseFragment
import pl.renbelio.lublinlrot.models.PointArray
import pl.renbelio.lublinlrot.utils.AvailableNetwork
import pl.renbelio.lublinlrot.utils.DataManager
import pl.renbelio.lublinlrot.utils.Events
import pl.renbelio.lublinlrot.utils.LikeCallback
import pl.renbelio.lublinlrot.utils.PlayAudioManager

class DetailFragment : BaseFragment() {
    override val layout: Int = R.layout.fragment_detail

    /**
     * Holds the most recent call dialog so its close and cancel buttons can dismiss it; each
     * `showCallDialog` call replaces it.
     */
    var dialogCall: AlertDialog? = null

    /**
     * Only stores the point into the shared `item` for the next view build; `position` is just
     * logged.
     */
    override fun onShown(position: Int, point: PointArray) {
        Log.e(TAG, "$position")
        item = point
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle and created enabled, so while the
        // fragment is active a back press stops audio and removes the fragment instead of running
        // the activity's default back handling.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                PlayAudioManager.killMediaPlayer()
                removeFragment(this@DetailFragment)
            }
        })
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // An empty listener still makes the wrapper clickable, so taps on its blank areas are
        // consumed here instead of reaching views underneath.
        requireView().findViewById<FrameLayout>(R.id.fragment_detail_wrap)
            .setOnClickListener {
            }
        // `initPlayer` runs first and, like the rest of this method, assumes `item` is already
        // set.
        initPlayer()
        // Names longer than 45 characters are cut to 40 plus "...": a 50-character name shows its
        // first 40 characters and "...", while a 43-character name is shown whole; the second name
        // field always gets the full text.
        if (item?.name!!.length > 45)
            requireView().findViewById<TextView>(R.id.fragment_detail_title).text =
                "${item?.name!!.take(40)}..."
        else
            requireView().findViewById<TextView>(R.id.fragment_detail_title).text = item?.name
        requireView().findViewById<TextView>(R.id.fragment_detail_name).text = item?.name
        requireView().findViewById<ImageView>(R.id.fragment_detail_back)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    PlayAudioManager.killMediaPlayer()
                    removeFragment(this@DetailFragment)
                }
            })
        requireView().findViewById<ImageView>(R.id.fragment_detail_nav)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Navigation gets the point as a single "latitude,longitude" string; the
                    // address row below builds the same string.
                    Events.openGoogleNav(
                        requireContext(),
                        "${item!!.latitude},${item!!.longitude}"
                    )
                }
            })
        if (item!!.banner != null) {
            // With no network the banner is hidden rather than left as an empty image.
            if (!AvailableNetwork().verifyAvailableNetwork(mainActivity!!)) {
                requireView().findViewById<ImageView>(R.id.fragment_detail_photo).visibility =
                    View.GONE
            } else {
                // Only exceptions thrown while starting the Glide request are caught here; on any
                // of them the photo view is hidden.
                try {
                    Glide.with(requireContext()).load(item!!.banner).into(
                        requireView().findViewById<ImageView>(R.id.fragment_detail_photo)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    requireView().findViewById<ImageView>(R.id.fragment_detail_photo).visibility =
                        View.GONE
                }
            }
        } else
            requireView().findViewById<ImageView>(R.id.fragment_detail_photo).visibility =
                View.GONE
        if (item!!.gallery != null) {
            requireView().findViewById<ImageView>(R.id.fragment_detail_gallery).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.fragment_detail_gallery)
                .setOnClickListener {
                }
        } else
            requireView().findViewById<ImageView>(R.id.fragment_detail_gallery).visibility =
                View.GONE
        // The description is HTML that gets wrapped between `htmlStart` and `htmlEnd` before being
        // handed to `initWebView`; with no description the web view is hidden.
        if (item!!.desc != null) {
            initWebView(
                requireView().findViewById<WebView>(R.id.fragment_detail_webview),
                requireContext(),
                "$htmlStart${item!!.desc!!}$htmlEnd"
            )
        } else
            requireView().findViewById<WebView>(R.id.fragment_detail_webview).visibility = View.GONE
        // Each contact row below follows one rule: when its field is set, the row shows the value
        // and gets a tap action, and otherwise the whole row is hidden.
        if (item!!.linkAddress != null) {
            requireView().findViewById<TextView>(R.id.fragment_detail_address).text =
                item!!.linkAddress
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_address_wrap)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        Events.openGoogleNav(
                            requireContext(),
                            "${item!!.latitude},${item!!.longitude}"
                        )
                    }
                })
        } else
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_address_wrap).visibility =
                View.GONE
        if (item!!.linkWww != null) {
            requireView().findViewById<TextView>(R.id.fragment_detail_www).text = item!!.linkWww
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_www_wrap)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        Events.openURL(item!!.linkWww!!, requireContext())
                    }
                })
        } else
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_www_wrap).visibility =
                View.GONE
        if (item!!.linkEmail != null) {
            requireView().findViewById<TextView>(R.id.fragment_detail_email).text = item!!.linkEmail
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_email_wrap)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The tap opens `Events.shareContent` with a fixed title; `linkEmail`
                        // itself is only displayed.
                        Events.shareContent(requireContext(), "Podziel się")
                    }
                })
        } else
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_email_wrap).visibility =
                View.GONE
        if (item!!.linkPhone != null) {
            requireView().findViewById<TextView>(R.id.fragment_detail_phone).text = item!!.linkPhone
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_phone_wrap)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Tapping the phone row opens a confirmation dialog rather than dialling
                        // at once.
                        showCallDialog(item!!.linkPhone!!)
                    }
                })
        } else
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_phone_wrap).visibility =
                View.GONE
        // The like row is built last, and `saveLike` rebuilds it after each successful toggle.
        getLike()
    }

    /**
     * Draws the like toggle from the current `item.user` list and wires its click; with no
     * logged-in user (`CURRENTUSERID` null) the row is hidden.
     */
    private fun getLike() {
        if (CURRENTUSERID != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_like_wrap).visibility =
                View.VISIBLE
            var isLiked = false
            if (item!!.user != null) {
                // `user` is a semicolon-separated list of ids compared as strings: "4;7;7" with
                // `CURRENTUSERID` 7 gives the ids "4" and "7", so the point counts as liked.
                for (userId in item!!.user!!.split(';').distinct()) {
                    if (userId == CURRENTUSERID.toString())
                        isLiked = true
                }
            }
            if (isLiked) {
                requireView().findViewById<ImageView>(R.id.fragment_detail_like_image)
                    .setImageResource(R.drawable.ic_unlike)
                requireView().findViewById<TextView>(R.id.fragment_detail_like_text).text =
                    "Usuń z ulubionych"
            } else {
                requireView().findViewById<ImageView>(R.id.fragment_detail_like_image)
                    .setImageResource(R.drawable.ic_like)
                requireView().findViewById<TextView>(R.id.fragment_detail_like_text).text =
                    "Dodaj do ulubionych"
            }
            // The listener captures `isLiked` from this render; after a successful toggle
            // `getLike` runs again and replaces it, so the next tap sends the opposite request.
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_like_wrap)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Sends the category id and point id as strings, plus the wanted new
                        // state; `!isLiked` asks to add the like when absent and to remove it when
                        // present.
                        DataManager(mainActivity!!).like(object : LikeCallback {
                            override fun onSuccess(like: String) {
                                Log.e("like:$like", "onSuccess")
                                // The server's returned user list replaces the local one before it
                                // is cached, so the redraw reflects the server state.
                                item!!.user = like
                                saveLike()
                            }

                            // On error nothing is updated, so the row keeps showing its previous
                            // state.
                            override fun onError(message: String) {
                                Log.e("like:${!isLiked}", "like")
                            }
                        }, "${item!!.idCategory}", "${item!!.id}", !isLiked)
                    }
                })
        } else
            requireView().findViewById<LinearLayout>(R.id.fragment_detail_like_wrap).visibility =
                View.GONE
    }

    /**
     * Copies `item.user` onto every cached point with the same id across all article groups, saves
     * the cache back, raises the global `UPDATE` flag and redraws the like row.
     */
    fun saveLike() {
        val cacheArray = preferences.getArticlesArray()
        for (articles in cacheArray) {
            // `pointArray` is dereferenced with `!!`, so every cached article group must carry a
            // point list.
            for (point in articles.pointArray!!) {
                if (point.id == item!!.id) {
                    point.user = item!!.user
                }
            }
        }
        // The modified cache is only persisted by writing the whole array back through
        // `preferences`.
        preferences.putArticlesArray(cacheArray)
        UPDATE = true
        getLike()
    }

    /**
     * Shows a non-cancelable dialog with the number, so it closes only through its close or cancel
     * buttons, and dials after a `CALL_PHONE` permission check.
     */
    private fun showCallDialog(number:String) {
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_call, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        dialogView.findViewById<TextView>(R.id.dialog_call_phone_number).text = number
        dialogView.findViewById<ImageView>(R.id.dialog_call_button_close)
            .setOnClickListener {
                // dialogCall is assigned before show(), so it is already set by the time either
                // button can be tapped.
                dialogCall!!.dismiss()
            }
        dialogView.findViewById<Button>(R.id.dialog_call_button_call)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Dexter asks for `CALL_PHONE`; both the granted and the denied callbacks go
                    // on to `Events.makeCall` with the same number.
                    Dexter.withContext(context).withPermission(Manifest.permission.CALL_PHONE)
                        .withListener(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                                Log.e("Permission", "Granted")
                                Events.makeCall(requireContext(), number)
                            }

                            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                                Log.e("Permission", "Denied")
                                Events.makeCall(requireContext(), number)
                            }

                            override fun onPermissionRationaleShouldBeShown(
                                permission: PermissionRequest?,
                                token: PermissionToken?
                            ) {
                                Log.e("Permission", "RationaleShouldBeShown")
                                // Continuing the token lets the system permission prompt appear
                                // again instead of leaving the request pending.
                                token?.continuePermissionRequest()
                            }
                        }).check()
                }
            })
        dialogView.findViewById<Button>(R.id.dialog_call_button_cancel)
            .setOnClickListener {
                dialogCall!!.dismiss()
            }
        // Assigned before `show()`, which the close and cancel listeners rely on.
        dialogCall = builder.create()
        dialogCall!!.show()
    }

    /**
     * Sets up the play button in the header, the sliding panel that acts as the play/pause switch,
     * and the player controls inside it.
     */
    private fun initPlayer() {
        // The header play button is shown only for points with an audio file; the panel listener
        // and controls below are wired regardless.
        if (item!!.audioFile != null) {
            requireView().findViewById<ImageView>(R.id.fragment_detail_top_play).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.fragment_detail_top_play)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_detail_layout).panelState ==
                            SlidingUpPanelLayout.PanelState.EXPANDED
                        )
                            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_detail_layout).panelState =
                                SlidingUpPanelLayout.PanelState.COLLAPSED
                        if (requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_detail_layout).panelState ==
                            SlidingUpPanelLayout.PanelState.COLLAPSED
                        )
                            requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_detail_layout).panelState =
                                SlidingUpPanelLayout.PanelState.EXPANDED
                    }
                })
        }
        // Panel state drives playback: expanding switches the header icon to pause and starts the
        // file if nothing is playing, and collapsing switches it back and pauses.
        requireView().findViewById<SlidingUpPanelLayout>(R.id.sliding_detail_layout)
            .addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(view: View, slideOffset: Float) {
                }

                override fun onPanelStateChanged(
                    panel: View?,
                    previousState: SlidingUpPanelLayout.PanelState?,
                    newState: SlidingUpPanelLayout.PanelState?
                ) {
                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        requireView().findViewById<ImageView>(R.id.fragment_detail_top_play)
                            .setImageResource(R.drawable.ic_pause_icon_white)
                        if (!PlayAudioManager.isPlay())
                            // The id passed to the player is the point id plus the category id,
                            // e.g. id 12 in category 3 gives 15; both values must be set or this
                            // throws.
                            playAudioFile(
                                item!!.audioFile!!,
                                item!!.id!! + item!!.idCategory!!
                            )
                    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        requireView().findViewById<ImageView>(R.id.fragment_detail_top_play)
                            .setImageResource(R.drawable.ic_play_icon_white)
                        if (PlayAudioManager.isPlay())
                            PlayAudioManager.pause()
                    }
                }
            })
        // This listener only logs, but it makes the player area clickable, so taps on it stay
        // inside it.
        requireView().findViewById<LinearLayout>(R.id.player_wrap).setOnClickListener {
            Log.e(TAG, "player_wrap")
        }
        requireView().findViewById<ImageView>(R.id.forward).setOnClickListener {
            PlayAudioManager.fastForward()
        }
        requireView().findViewById<ImageView>(R.id.rewind).setOnClickListener {
            PlayAudioManager.fastRewind()
        }
        // The inner button toggles playback: it starts the file through `playAudioFile` when idle
        // and pauses otherwise; the ticker then updates its icon.
        requireView().findViewById<ImageView>(R.id.pause)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (!PlayAudioManager.isPlay())
                        playAudioFile(
                            item!!.audioFile!!,
                            item!!.id!! + item!!.idCategory!!
                        )
                    else
                        PlayAudioManager.pause()
                }
            })
    }

    /**
     * Starts playback, then replaces any running ticker with a new one that mirrors the player
     * state into the seek bar, time labels and both play icons.
     */
    private fun playAudioFile(url: String, id: Int) {
        PlayAudioManager.play(requireContext(), url, id)
        // Clearing first leaves only one ticker in the shared `dis`, so repeated plays do not
        // stack update loops.
        dis.clear()
        var seekBar = requireView().findViewById<SeekBar>(R.id.seekBar)
        initSeekBar(seekBar)
        // The ticker has no initial delay and emits every millisecond on the main thread, so each
        // `accept` may touch views directly.
        dis.add(
            Observable.interval(
                0, 1L, TimeUnit.MILLISECONDS,
                AndroidSchedulers.mainThread()
            )
                .subscribeOn(Schedulers.io()).subscribe(object : Consumer<Long> {
                    override fun accept(number: Long) {
                        // When the player raises `resetAll`, the controls are set back to zero and
                        // play icons, and the flag is cleared so this reset runs once per raise;
                        // the normal refresh below still runs on the same tick.
                        if (PlayAudioManager.resetAll) {
                            requireView().findViewById<SeekBar>(R.id.seekBar).progress = 0
                            requireView().findViewById<TextView>(R.id.startTime).text = "0:00"
                            requireView().findViewById<TextView>(R.id.endTime).text = "0:00"
                            requireView().findViewById<ImageView>(R.id.pause)
                                .setImageDrawable(requireContext().resources.getDrawable(R.drawable.ic_play_icon))
                            requireView().findViewById<ImageView>(R.id.fragment_detail_top_play)
                                .setImageResource(R.drawable.ic_play_icon_white)
                            PlayAudioManager.resetAll = false
                        }
                        // The seek bar range is the track length and its progress is the current
                        // position, the same values the labels format as milliseconds.
                        seekBar = requireView().findViewById<SeekBar>(R.id.seekBar)
                        seekBar.max = PlayAudioManager.getTrackLength()
                        seekBar.progress = PlayAudioManager.getPosition()
                        if (PlayAudioManager.isPlay()) {
                            requireView().findViewById<ImageView>(R.id.pause)
                                .setImageDrawable(requireContext().resources.getDrawable(R.drawable.ic_pause_icon))
                            requireView().findViewById<ImageView>(R.id.fragment_detail_top_play)
                                .setImageResource(R.drawable.ic_pause_icon_white)
                        } else {
                            requireView().findViewById<ImageView>(R.id.pause)
                                .setImageDrawable(requireContext().resources.getDrawable(R.drawable.ic_play_icon))
                            requireView().findViewById<ImageView>(R.id.fragment_detail_top_play)
                                .setImageResource(R.drawable.ic_play_icon_white)
                        }
                        // Positions are formatted as milliseconds, for example 75000 becomes
                        // "1:15".
                        requireView().findViewById<TextView>(R.id.startTime).text =
                            timeFormatter.format(PlayAudioManager.getPosition())
                        requireView().findViewById<TextView>(R.id.endTime).text =
                            timeFormatter.format(PlayAudioManager.getTrackLength())
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(e: Throwable) {

                    }
                })
        )
    }

    /**
     * Only the release of a drag is handled, so playback seeks once to the final position instead
     * of on every intermediate change.
     */
    private fun initSeekBar(seekBar: SeekBar) {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seek: SeekBar) {

            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                PlayAudioManager.seekTo(seek.progress)
            }
        })
    }

    /**
     * Audio stops whenever the fragment is no longer visible, not only when it is destroyed.
     */
    override fun onStop() {
        super.onStop()
        Log.e(TAG, "onStop")
        PlayAudioManager.killMediaPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
        PlayAudioManager.killMediaPlayer()
    }

    /**
     * Clearing `dis` here stops the ticker, which would otherwise keep calling `requireView()`
     * after the view is gone and throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.e(TAG, "onDestroyView")
        PlayAudioManager.killMediaPlayer()
        dis.clear()
    }

    companion object {
        val TAG: String = DetailFragment::class.java.simpleName
        /**
         * Formatting in UTC keeps a duration such as 75000 ms from being shifted by the device's
         * time-zone offset when it is treated as an instant.
         */
        private val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * Held in the companion object, so one set of tickers is shared by every DetailFragment;
         * clearing it in playAudioFile or onDestroyView stops whichever ticker was running before.
         */
        private val dis = CompositeDisposable()

        /**
         * A single point shared by all `DetailFragment` instances; `onShown` sets it and every
         * view-building and callback method reads it with `!!`.
         */
        var item: PointArray? = null
    }

}
