/*
 * Acts as a landing screen with three choices: log in, register, or continue without an account.
 * Each choice starts its activity and finishes this one. The optional "page" extra is stored in
 * the companion field back, and it decides where the back button leads.
 */
package pl.renbelio.lublinlrot.landings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.android.synthetic.main.activity_autentefication.*
import pl.renbelio.lublinlrot.CURRENTUSERID
import pl.renbelio.lublinlrot.MainActivity
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseActivity

class AuthenticationActivity : BaseActivity() {

    companion object {
        /**
         * Because it lives in the companion, the value outlives this instance and is only
         * overwritten when extras are present.
         */
        var back : Int =0

        private val TAG = AuthenticationActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autentefication)
        Log.i(TAG, "AuthenticationActivity")
        val extras = intent.extras
        if (extras != null) {
            // If the "page" key is missing, getInt returns 0, which sends back presses to the
            // launch screen.
            back = extras.getInt("page")
        }

        activity_autentefication_button_login.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        activity_autentefication_button_registration.setOnClickListener {
            startActivity(Intent(this,RegistrationActivity::class.java))
            finish()
        }

        activity_autentefication_button_start.setOnClickListener {
            // Clearing the id makes ListFragment show its login panel instead of the list.
            CURRENTUSERID = null
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
    }


    override fun onBackPressed() {
       // A value of 1 returns to the instructions screen, and any other value returns to the
       // launch screen.
       if(back == 1) startInstructionsActivity()
        else startLaunchActivity()
    }

    private fun startLaunchActivity(){
        startActivity(Intent(this,LaunchActivity::class.java))
        finish()
    }

    private fun startInstructionsActivity(){
        startActivity(Intent(this,InstructionActivity::class.java))
        finish()
    }

}
