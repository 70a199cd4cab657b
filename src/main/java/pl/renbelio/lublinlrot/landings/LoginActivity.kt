/*
 * Shows the sign-in form, prefilled with the last stored email and password, and checks the input
 * locally before passing it to DataManager.login. Each tap makes the button unclickable, and every
 * local rejection and both failure callbacks make it clickable again, so a repeated tap cannot
 * send a second request while one is pending. On success the returned id goes into CURRENTUSERID,
 * MainActivity replaces this screen, and the credentials are saved for the next visit. Back leads
 * to AuthenticationActivity.
 */
package pl.renbelio.lublinlrot.landings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import pl.renbelio.lublinlrot.CURRENTUSERID
import pl.renbelio.lublinlrot.MainActivity
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseActivity
import pl.renbelio.lublinlrot.utils.DataManager
import pl.renbelio.lublinlrot.utils.LoginCallback
import pl.renbelio.lublinlrot.utils.isValidEmail
import pl.renbelio.lublinlrot.utils.isValidPassword

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Log.i(TAG, "LoginActivity")
        val error = findViewById<TextView>(R.id.activity_login_error)
        error.text = ""
        // The password is restored only when an email is stored, because its check sits inside the
        // email branch.
        if (preferences.has("lastEmail")) {
            findViewById<EditText>(R.id.activity_login_email).setText(preferences.getString("lastEmail"))
            if (preferences.has("lastPassword")) {
                findViewById<EditText>(R.id.activity_login_password).setText(preferences.getString("lastPassword"))
            }
        }
        findViewById<Button>(R.id.activity_login_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // disabled first so that check() can re-enable it on a validation error
                v.isClickable = false
                check()
            }
        })
    }

    private fun check(){
        val login = findViewById<EditText>(R.id.activity_login_email).text.toString()
        val password = findViewById<EditText>(R.id.activity_login_password).text.toString()
        // The checks run in order, so the first failing one sets the message. For example, an
        // invalid email with an empty password shows the empty-fields text, not the email error.
        when{
            login.isEmpty() || password.isEmpty() -> {
                findViewById<TextView>(R.id.activity_login_error).text = "Wpisz dane"; findViewById<Button>(R.id.activity_login_button).isClickable = true
            }
            !isValidEmail(login) ->{
                findViewById<TextView>(R.id.activity_login_error).text = "Nieprawny email"; findViewById<Button>(R.id.activity_login_button).isClickable = true
            }
            !isValidPassword(password) ->{
                findViewById<TextView>(R.id.activity_login_error).text = "Co najmniej osiem znaków, co najmniej jedna wielka litera, jedna mała i znak specjalny"; findViewById<Button>(R.id.activity_login_button).isClickable = true
            }
            else -> {
                DataManager(this).login(object : LoginCallback{
                    override fun onSuccess(id: Int) {
                        findViewById<TextView>(R.id.activity_login_error).text = "Jesteś zalogowany"
                        // The success text stays on screen for 200 ms before the id is stored and
                        // MainActivity starts, so CURRENTUSERID is set just before the new screen
                        // opens.
                        Handler().postDelayed({
                            CURRENTUSERID = id
                            openMainActivity()
                            // These writes still run after openMainActivity, because that method
                            // only starts the activity and calls finish.
                            preferences.putString("lastEmail", login)
                            preferences.putString("lastPassword", password)
                        }, 200)
                    }

                    // A rejected login shows the callback's message and makes the button clickable
                    // again, just like onError below.
                    override fun incorrect(message: String) {
                        findViewById<TextView>(R.id.activity_login_error).text = message
                        findViewById<Button>(R.id.activity_login_button).isClickable = true
                    }

                    override fun onError(message: String) {
                        findViewById<TextView>(R.id.activity_login_error).text = message
                        findViewById<Button>(R.id.activity_login_button).isClickable = true
                    }

                }, login, password)
            }
        }
    }

    /**
     * Back does not use the default behaviour. It opens AuthenticationActivity and closes this
     * screen.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, AuthenticationActivity::class.java))
        finish()
    }

    /**
     * Calling finish removes the login screen from the back stack, so back from MainActivity does
     * not return here.
     */
    fun openMainActivity(){
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object{
        private val TAG = LoginActivity::class.java.simpleName
    }

}
