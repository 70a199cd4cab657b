/*
 * Shows the points from the stored articles that are tagged with the current user's id, or, when
 * no user id is set, hides the list and offers login and registration buttons that hand off to the
 * main activity. onViewCreated first stops any playing audio, then starts a 50 ms poll of the
 * global UPDATE flag that rebuilds the list, and then picks which of the two panels to show.
 * initAdapter filters the points, links item selection to a detail fragment and navigation to an
 * external route call, and installs a fresh adapter on the RecyclerView.
 */
package pl.renbelio.lublinlrot.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_list.view.*
import pl.renbelio.lublinlrot.CURRENTUSERID
import pl.renbelio.lublinlrot.MainActivity
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.UPDATE
import pl.renbelio.lublinlrot.base.BaseFragment
import pl.renbelio.lublinlrot.models.Articles
import pl.renbelio.lublinlrot.models.PointArray
import pl.renbelio.lublinlrot.utils.Events
import pl.renbelio.lublinlrot.utils.PlayAudioManager

class ListFragment : BaseFragment() {
    override val layout = R.layout.fragment_list

    /**
     * Only logs the position; it has no effect on the list.
     */
    override fun onShown(position: Int, point: PointArray) {
        Log.e(TAG, position.toString())
    }

    private lateinit var adapter : ListAdapter

    companion object {
        private val TAG = ListFragment::class.java.simpleName
    }

    // ------------------------------------- LIFECYCLE METHODS ----------------------------------
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any audio left playing is stopped when the list screen appears.
        if (PlayAudioManager.isPlay()) PlayAudioManager.killMediaPlayer()

        // Polls the update flag and rebuilds the list when it is set
        disposable.add(Observable.interval(
            0,
            50,
            TimeUnit.MILLISECONDS,
            AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (view == null) return@subscribe
                    // Ticks are emitted on the main thread, so rebuilding the views here is
                    // allowed; the flag is cleared after the rebuild, so each time it is set
                    // produces one rebuild.
                    if (UPDATE){
                        initAdapter(preferences.getArticlesArray())
                        UPDATE = false
                    }
                },
                {})
        )

        // A null user id means an anonymous session, so the login panel is shown instead of the
        // list.
        if(CURRENTUSERID!=null) {
            requireView().fragment_list_rv.visibility = View.VISIBLE
            requireView().fragment_list_autentefication.visibility = View.GONE
            initAdapter(preferences.getArticlesArray())
        }else{
            requireView().fragment_list_rv.visibility = View.GONE
            requireView().fragment_list_autentefication.visibility = View.VISIBLE

            requireView().fragment_list_button_login.setOnClickListener {
                mainActivity!!.openLoginScreen()
            }

            requireView().fragment_list_button_registration.setOnClickListener {
                mainActivity!!.openRegistrationScreen()
            }
        }

    }

    // -------------------------------------- FUNCTION -----------------------------------------
    private fun initAdapter(array: ArrayList<Articles>) {
        val listPoint = arrayListOf<PointArray>()
        for(i in 0 until array.size) {
            // Every article must have a non-null pointArray, otherwise the !! throws.
            for (point in array[i].pointArray!!) {
                if (point.user != null) {
                    // The user field holds semicolon-separated ids, and distinct makes a repeated
                    // id count once: "5;7;5" with current id 5 gives [5, 7], so the point is added
                    // once.
                    for (userId in point.user!!.split(';').distinct()) {
                        if(userId == CURRENTUSERID.toString()) {
                            listPoint.add(point)
                        }
                    }
                }
            }
        }

        val listener = object : ListAdapter.Listener {

            override fun onSelect(index: Int, point: PointArray) {
                // The index is the item's position in the filtered list, not in the articles.
                addFragment(DetailFragment(), index, point)
            }

            override fun onNavClick(index: Int, location: String) {
                Events.openGoogleNav(context!!, location)
            }
        }
        // Each call builds a new adapter and replaces the one this fragment keeps.
        adapter = ListAdapter(listener,listPoint, requireContext())
        // The layout manager and fixed size are set again on each rebuild, together with the new
        // adapter.
        val layoutManagerVertical = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().fragment_list_rv.layoutManager = layoutManagerVertical
        requireView().fragment_list_rv.setHasFixedSize(true)
        requireView().fragment_list_rv.adapter = adapter
    }


}
