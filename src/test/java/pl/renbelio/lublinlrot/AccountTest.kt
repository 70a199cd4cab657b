/*
 * Drives the registration and login screens against the stub server. It checks the message each
 * input produces, the screen that opens next, the stored user id and the remembered e-mail. It
 * then checks the e-mail and password rules directly.
 */
package pl.renbelio.lublinlrot

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import pl.renbelio.lublinlrot.landings.AuthenticationActivity
import pl.renbelio.lublinlrot.landings.LoginActivity
import pl.renbelio.lublinlrot.landings.RegistrationActivity
import pl.renbelio.lublinlrot.utils.Preferences
import pl.renbelio.lublinlrot.utils.isValidEmail
import pl.renbelio.lublinlrot.utils.isValidPassword

class AccountTest : AppTest() {
    private val weak = "Co najmniej osiem znaków, co najmniej jedna wielka litera, jedna mała i znak specjalny"

    /** Types into the form of [activity] and taps its button; returns the message shown. */
    private fun submit(activity: android.app.Activity, prefix: String, email: String, password: String, until: (String) -> Boolean = { true }): String {
        val ids = activity.resources
        // Views are found by name, e.g. the prefix activity_login gives activity_login_email, so
        // one helper serves both forms.
        fun id(name: String) = ids.getIdentifier("${prefix}_$name", "id", activity.packageName)
        activity.findViewById<EditText>(id("email")).setText(email)
        activity.findViewById<EditText>(id("password")).setText(password)
        activity.findViewById<TextView>(id("button")).performClick()
        val error = activity.findViewById<TextView>(id("error"))
        // until lets a server answer replace the previous message; the default accepts whatever is
        // shown right after the click, which suits the checks made on the device alone.
        waitFor { until(error.text.toString()) }
        return error.text.toString()
    }

    @Test
    fun registrationChecksFieldsCreatesAccountAndRefusesTakenEmail() {
        val activity = Robolectric.setupActivity(RegistrationActivity::class.java)
        val form = "activity_registration"
        // An empty field, a bad address and a weak password each get their own message right after
        // the click, as the default until shows.
        assertEquals("Wpisz dane", submit(activity, form, "", "Haslo#123"))
        assertEquals("Nieprawidłowy email", submit(activity, form, "jan@", "Haslo#123"))
        assertEquals(weak, submit(activity, form, "jan@example.pl", "haslo123"))
        assertEquals("Konto zostało utworzone",
            submit(activity, form, "jan@example.pl", "Haslo#123") { it != weak })
        waitFor { activity.isFinishing }
        assertEquals(AuthenticationActivity::class.java.name, nextStarted()!!.component!!.className)

        // A fresh screen with the same e-mail gets the taken-address answer and stays open.
        val again = Robolectric.setupActivity(RegistrationActivity::class.java)
        assertEquals("Konto z tym adresem email już istnieje",
            submit(again, form, "jan@example.pl", "Inne#haslo1") { it != weak })
        assertFalse(again.isFinishing)
    }

    @Test
    fun loginChecksPasswordSetsUserAndRemembersIt() {
        val registration = Robolectric.setupActivity(RegistrationActivity::class.java)
        // The account must exist on the stub server before the login below can succeed.
        submit(registration, "activity_registration", "ola@example.pl", "Haslo#123") { it == "Konto zostało utworzone" }

        val form = "activity_login"
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        assertEquals("Wpisz dane", submit(activity, form, "ola@example.pl", ""))
        assertEquals("Nieprawidłowy email lub hasło",
            submit(activity, form, "ola@example.pl", "Zle#haslo1") { it.isNotEmpty() && it != "Wpisz dane" })
        // A refused login leaves no current user.
        assertEquals(null, CURRENTUSERID)
        assertEquals("Jesteś zalogowany",
            submit(activity, form, "ola@example.pl", "Haslo#123") { it.startsWith("Jesteś") })
        waitFor { activity.isFinishing }
        // The test expects the stub server to give this account id 1.
        assertEquals(1, CURRENTUSERID)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals("ola@example.pl", Preferences(app).getString("lastEmail"))

        // A new login screen fills both fields from what the successful login stored.
        val next = Robolectric.setupActivity(LoginActivity::class.java)
        assertEquals("ola@example.pl", next.findViewById<EditText>(R.id.activity_login_email).text.toString())
        assertEquals("Haslo#123", next.findViewById<EditText>(R.id.activity_login_password).text.toString())
        server.stop()
        // With the server stopped the request fails and gives the no-connection message, and the
        // button stays clickable for another try.
        assertEquals("Brak połączenia z serwerem", submit(next, form, "ola@example.pl", "Haslo#123") { it.isNotEmpty() })
        assertTrue(next.findViewById<TextView>(R.id.activity_login_button).isClickable)
    }

    @Test
    fun validatorsRules() {
        assertTrue(isValidEmail("jan.kowalski@example.pl"))
        assertFalse(isValidEmail("jan.kowalski@example"))
        assertFalse(isValidEmail("jan kowalski@example.pl"))
        assertTrue(isValidPassword("Haslo#123"))
        assertFalse(isValidPassword("Ha#1234"))
        assertFalse(isValidPassword("haslo#123"))
        assertFalse(isValidPassword("HASLO#123"))
        assertFalse(isValidPassword("Haslo1234"))
    }
}
