/*
 * Shows the regulations with accept and close buttons. Accepting stores the "rodo" flag as true
 * and returns to LaunchActivity. Closing only finishes this screen, and back returns to
 * LaunchActivity without storing the flag.
 */
package pl.renbelio.lublinlrot.landings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseActivity

class RegulationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regulation)
        Log.i(TAG, "RegulationActivity")
        findViewById<Button>(R.id.activity_regulation_button_accept).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                v.isClickable = false
                // The flag is written before LaunchActivity starts, so the flag is already stored
                // when LaunchActivity opens.
                preferences.putBoolean("rodo", true)
                startLaunchActivity()
            }

        })
        findViewById<Button>(R.id.activity_regulation_button_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Closing stores nothing and does not start LaunchActivity.
                v.isClickable = false
                finish()
            }

        })
    }

    override fun onBackPressed() {
        startLaunchActivity()
    }

    /**
     * Calling finish removes this screen, so back from LaunchActivity does not reopen it.
     */
    private fun startLaunchActivity(){
        startActivity(Intent(this, LaunchActivity::class.java))
        finish()
    }

    companion object{
        private val TAG = RegulationActivity::class.java.simpleName
    }

}
