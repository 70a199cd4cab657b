/*
 * Hosts the bottom-navigation screens and offers helpers that hand off to the login or
 * registration activity.
 */
package pl.renbelio.lublinlrot

import android.content.Intent
import android.os.Bundle
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import pl.renbelio.lublinlrot.base.BaseActivity
import pl.renbelio.lublinlrot.landings.LoginActivity
import pl.renbelio.lublinlrot.landings.RegistrationActivity

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // Binds the bottom bar to the NavController of nav_host_fragment, so tapping an item
        // navigates to the matching destination.
        navView.setupWithNavController(findNavController(R.id.nav_host_fragment))

    }
    /**
     * Calling finish() after startActivity removes this activity from the task, so pressing back
     * on the login screen does not return here.
     */
    fun openLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
    /**
     * Also finishes this activity, for the same reason as openLoginScreen.
     */
    fun openRegistrationScreen() {
        val intent = Intent(this, RegistrationActivity::class.java)
        startActivity(intent)
        finish()
    }
    override fun onBackPressed() {
        super.onBackPressed()
    }
}
