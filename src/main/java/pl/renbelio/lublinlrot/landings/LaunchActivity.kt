/*
 * Runs the start screen. On first launch, a dialog that cannot be cancelled must be accepted;
 * after that, article and gallery data are fetched through DataManager. The button wrap appears
 * only when both fetches have reported back. Accepting stores the "rodo" flag, so later launches
 * skip the dialog and fetch at once. The start button opens AuthenticationActivity with page 0 and
 * the instructions button opens InstructionActivity; both finish this screen.
 */
package pl.renbelio.lublinlrot.landings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import kotlinx.android.synthetic.main.activity_launch.*
import kotlinx.android.synthetic.main.dialog_rodo.view.*

import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseActivity
import pl.renbelio.lublinlrot.utils.DataManager
import pl.renbelio.lublinlrot.utils.DataManagerCallback

class LaunchActivity : BaseActivity() {

    companion object {
        private val TAG = LaunchActivity::class.java.simpleName
    }

    /**
     * Kept so the dialog's button listeners can dismiss it; it is assigned before show, so it is
     * set before any button can be tapped.
     */
    private var dialogRodo: AlertDialog? = null

    /**
     * Activity lifecycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        Log.i(TAG, "LaunchActivity")

        if (!preferences.has("rodo")) {
            showRodoDialog()
        } else {
            getData()
        }

        activity_launch_button_start.setOnClickListener {
            it.isClickable = false
            val intent = Intent(this, AuthenticationActivity::class.java)
            intent.putExtra("page", 0)
            startActivity(intent)
            finish()
        }
        activity_launch_button_instructions.setOnClickListener {
            it.isClickable = false
            startActivity(Intent(this, InstructionActivity::class.java))
            finish()
        }
    }

    private fun getData() {
        val manager = DataManager(this)
        // Counter shared by both callbacks, which may finish in either order; finishDownload shows
        // the buttons only once it reaches 2.
        var count = 0
        manager.getArticlesData(object : DataManagerCallback {
            override fun onFinish() {
                count++
                finishDownload(count)
            }
        })
        manager.getGalleryData(object : DataManagerCallback {
            override fun onFinish() {
                count++
                finishDownload(count)
            }
        })
    }

    private fun finishDownload(count: Int) {
        if (count == 2) {
            activity_launch_button_wrap.visibility = View.VISIBLE
        }
    }
    /**
     * Helper methods
     */

    private fun showRodoDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_rodo, null)
        builder.setView(view)
        // Not cancellable, so neither back nor an outside tap closes it; the user must choose
        // close, the regulation screen or accept.
        builder.setCancelable(false)
        view.dialog_rodo_button_close.setOnClickListener {
            // Close finishes without storing the flag, so the dialog appears again on the next
            // launch.
            dialogRodo!!.dismiss()
            finish()
        }
        view.dialog_rodo_button_rodo.setOnClickListener {
            dialogRodo!!.dismiss()
            startActivity(Intent(this, RegulationActivity::class.java))
            finish()
        }
        view.dialog_rodo_button_accept.setOnClickListener {
            preferences.putBoolean("rodo", true)
            dialogRodo!!.dismiss()
            getData()
        }
        dialogRodo = builder.create()
        dialogRodo!!.show()
    }

    override fun onBackPressed() {
        finish()
    }
}
