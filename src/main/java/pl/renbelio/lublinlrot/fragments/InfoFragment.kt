/*
 * Builds the info screen. When the view is created it first stops any audio that PlayAudioManager
 * reports as playing. It then wires each contact row and social icon to an Events helper: one
 * opens a web page, one starts navigation to fixed coordinates, one shares content and one opens
 * the call dialog. The call dialog is built from dialog_call and kept in dialogCall so that its
 * close and cancel buttons can dismiss it. Its call button checks the CALL_PHONE permission
 * through Dexter before it dials.
 */
package pl.renbelio.lublinlrot.fragments

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseFragment
import pl.renbelio.lublinlrot.models.PointArray
import pl.renbelio.lublinlrot.utils.Events
import pl.renbelio.lublinlrot.utils.PlayAudioManager

/**
 * The layout override gives the fragment_info resource to BaseFragment.
 */
class InfoFragment : BaseFragment() {
    override val layout = R.layout.fragment_info

    companion object {
        /**
         * Log tag taken from the class's simple name.
         */
        private val TAG: String = InfoFragment::class.java.simpleName
    }

    /**
     * The call dialog; the close and cancel handlers dismiss whatever dialog it holds at click time.
     */
    private var dialogCall: AlertDialog? = null

    /**
     * Only logs the position it receives, and point is not read.
     */
    override fun onShown(position: Int, point: PointArray) {
        Log.e(TAG, position.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // killMediaPlayer is called only while isPlay reports playback, so audio started on
        // another screen stops once this view is built.
        if(PlayAudioManager.isPlay()){
            PlayAudioManager.killMediaPlayer()
        }


        // A missing id in fragment_info would throw here when the listener is attached, because
        // the result of findViewById is used without a null check.
        requireView().findViewById<LinearLayout>(R.id.fragment_info_www).setOnClickListener {
            Events.openURL("http://www.tourist-office.example/kontakt/", context = requireContext())
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_info_address).setOnClickListener {
            // The coordinates go in as one "lat, lng" string, the same format ListAdapter builds
            // for its navigation taps.
            Events.openGoogleNav(context = requireContext(), locations = "50.000000, 20.000000")
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_info_email).setOnClickListener {
            // The string is the title passed to the share helper.
            Events.shareContent(requireContext(), "Podziel się")
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_info_phone).setOnClickListener {
            // Each tap builds a new dialog and replaces the one held in dialogCall.
            showCallDialog()
        }

        requireView().findViewById<ImageView>(R.id.fragment_info_facebook).setOnClickListener {
            Events.openURL("https://pl-pl.facebook.com/", context = requireContext())
        }

        requireView().findViewById<ImageView>(R.id.fragment_info_twitter).setOnClickListener {
            Events.openURL("https://twitter.com/?lang=pl", context = requireContext())
        }

        requireView().findViewById<ImageView>(R.id.fragment_info_instagram).setOnClickListener {
            Events.openURL("https://www.instagram.com/", context = requireContext())
        }
    }




    /**
     * setCancelable(false) means back presses and outside taps do not close the dialog, so only
     * the close and cancel buttons can dismiss it.
     */
    private fun showCallDialog() {
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_call, null)

        builder.setView(dialogView)
        builder.setCancelable(false)

        // This literal is the same number that makeCall dials in the permission listener, so the
        // two must be changed together.
        dialogView.findViewById<TextView>(R.id.dialog_call_phone_number).text = "+48123456789"

        dialogView.findViewById<ImageView>(R.id.dialog_call_button_close).setOnClickListener {
            // dialogCall is assigned before show(), so it is already set by the time any button
            // can be clicked.
            dialogCall!!.dismiss()
        }

        dialogView.findViewById<Button>(R.id.dialog_call_button_call).setOnClickListener {
            // The permission check runs again on every tap, and its result arrives through the
            // listener callbacks.
            Dexter.withContext(context)
            .withPermission(Manifest.permission.CALL_PHONE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    Log.e("Permission", "Granted")
                    // requireContext throws if the fragment has detached by the time the callback
                    // runs.
                    Events.makeCall(requireContext(), "+48123456789")
                }
    
                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Log.e("Permission", "Denied")
                    Events.makeCall(requireContext(), "+48123456789")
               
                }
    
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    Log.e("Permission", "RationaleShouldBeShown")
                    // Lets the system permission prompt go ahead without showing any rationale UI
                    // first.
                    token?.continuePermissionRequest()
                }
    
            }).check()
        }

        dialogView.findViewById<Button>(R.id.dialog_call_button_cancel).setOnClickListener {
            dialogCall!!.dismiss()
        }

        // The dialog is stored before show() so that the click handlers above can reach it.
        dialogCall = builder.create()
        dialogCall!!.show()
    }
}
