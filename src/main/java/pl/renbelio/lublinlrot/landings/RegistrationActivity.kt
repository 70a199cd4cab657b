/*
 * Takes an email and password, checks them locally with the same rules as the login screen, and
 * passes them to DataManager.register. The button is made unclickable on each tap and clickable
 * again on every rejection or error. After a successful registration the screen shows a
 * confirmation and, 700 ms later, returns to AuthenticationActivity. Back takes the same route
 * without registering.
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
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.base.BaseActivity
import pl.renbelio.lublinlrot.utils.DataManager
import pl.renbelio.lublinlrot.utils.RegisterCallback
import pl.renbelio.lublinlrot.utils.isValidEmail
import pl.renbelio.lublinlrot.utils.isValidPassword

class RegistrationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        Log.i(TAG, "RegistrationActivity")
        // The error view starts out holding the password-rule text as a hint, the same text shown
        // later for an invalid password.
        findViewById<TextView>(R.id.activity_registration_error).text = "Co najmniej osiem znaków, co najmniej jedna wielka litera, jedna mała i znak specjalny"
        findViewById<Button>(R.id.activity_registration_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // disabled first so that check() can re-enable it on a validation error
                v.isClickable = false
                check()
            }

        })
    }

    private fun check(){
        val login = findViewById<EditText>(R.id.activity_registration_email).text.toString()
        val password = findViewById<EditText>(R.id.activity_registration_password).text.toString()
        when{
            // `or` evaluates both sides, unlike `||`, but the result for two empty checks is the
            // same.
            login.isEmpty() or password.isEmpty() -> {
                findViewById<TextView>(R.id.activity_registration_error).text = "Wpisz dane"; findViewById<Button>(R.id.activity_registration_button).isClickable = true
            }
            !isValidEmail(login) ->{
                findViewById<TextView>(R.id.activity_registration_error).text = "Nieprawidłowy email"; findViewById<Button>(R.id.activity_registration_button).isClickable = true
            }
            !isValidPassword(password) ->{
                findViewById<TextView>(R.id.activity_registration_error).text = "Co najmniej osiem znaków, co najmniej jedna wielka litera, jedna mała i znak specjalny"; findViewById<Button>(R.id.activity_registration_button).isClickable = true
            }
            else -> {
                DataManager(this).register(object :RegisterCallback{
                    override fun onSuccess() {
                        findViewById<TextView>(R.id.activity_registration_error).text = "Konto zostało utworzone"
                        // The confirmation stays visible for 700 ms before the screen is replaced.
                        Handler().postDelayed({
                            openAuthenticationActivity()
                        }, 700)
                    }
                    // This is the only failure path. It shows the message and makes the button
                    // clickable again so the user can retry.
                    override fun onError(message: String) {
                        findViewById<TextView>(R.id.activity_registration_error).text = message
                        findViewById<Button>(R.id.activity_registration_button).isClickable = true
                    }

                }, login, password)
            }
        }
    }

    /**
     * Back goes to the same place as a successful registration, closing this screen.
     */
    override fun onBackPressed() {
        openAuthenticationActivity()
    }

    fun openAuthenticationActivity(){
        startActivity(Intent(this, AuthenticationActivity::class.java))
        finish()
    }

    companion object{
        private val TAG = RegistrationActivity::class.java.simpleName
    }
}
