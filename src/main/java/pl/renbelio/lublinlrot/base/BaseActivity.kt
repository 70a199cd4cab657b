/*
 * Gives subclass activities a Preferences object, built in onCreate; subclasses can use it only
 * after calling super.onCreate.
 */
package pl.renbelio.lublinlrot.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import pl.renbelio.lublinlrot.utils.Preferences

open class BaseActivity : AppCompatActivity() {
    protected lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = Preferences(this)
    }
}
