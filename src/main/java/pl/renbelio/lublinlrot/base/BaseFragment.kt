/*
 * Base for fragments shown inside MainActivity. Each subclass supplies a layout to inflate and an
 * onShown hook. A fragment locates its host by walking its context chain; preferences, addFragment
 * and removeFragment all rely on that lookup and fail with a null-pointer error outside
 * MainActivity. addFragment calls the new fragment's onShown with a position and point, then adds
 * it over nav_host_fragment on the back stack. initWebView configures a WebView, loads an HTML
 * string into it, blocks link navigation and injects a web font once the page finishes.
 */
package pl.renbelio.lublinlrot.base

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import pl.renbelio.lublinlrot.MainActivity
import pl.renbelio.lublinlrot.R
import pl.renbelio.lublinlrot.models.PointArray
import pl.renbelio.lublinlrot.utils.Preferences

abstract class BaseFragment : Fragment() {
    /**
     * Assigned in onCreate, so any access before onCreate throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var preferences: Preferences
    protected val disposable = CompositeDisposable()

    /**
     * Layout resource id that onCreateView inflates.
     */
    abstract val layout: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application context, so it does not hold the activity; the !! throws if
        // the host is not a MainActivity.
        preferences = Preferences(mainActivity!!.applicationContext)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Passing false leaves attaching the view to the FragmentManager.
        val view = inflater.inflate(layout, container, false)

        return view
    }

    /**
     * addFragment calls this before the transaction commits, so the target's view does not exist
     * yet when it runs.
     */
    abstract fun onShown(position: Int = -1, point: PointArray)

    /**
     * Uses the view's window token, so the view must be attached for the keyboard to close.
     */
    fun Context.hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Walks up the context wrappers to find the hosting MainActivity
    val mainActivity: MainActivity? get() {
        // The local `context` shadows the Fragment property; it is null before attach, which makes
        // the getter return null.
        var context = context
        while (context is ContextWrapper) {
            if (context is MainActivity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * A null point or a missing host throws, and the catch swallows it, so the fragment is simply
     * not shown and no error is reported.
     */
    fun addFragment(fragment: BaseFragment, position: Int = -1, point: PointArray?) {
        try {

            fragment.onShown(position, point!!)

            val transaction = mainActivity!!.supportFragmentManager.beginTransaction()
            // Recording the transaction lets the back button pop this fragment and reveal the one
            // below.
            transaction.addToBackStack(null)
            // add rather than replace keeps the current fragment underneath.
            transaction.add(R.id.nav_host_fragment, fragment)
            transaction.commit()
        } catch (e: Throwable) {

        }
    }

    /**
     * Not added to the back stack, so back cannot bring the removed fragment back.
     */
    fun removeFragment(fragment: BaseFragment) {

        mainActivity!!.supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
    }

    fun initWebView(webView: WebView, ctx: Context, data: String) {
            webView.apply {
                settings.javaScriptEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                isScrollbarFadingEnabled = false
            }

            // The content type names UTF-8 so non-ASCII text in the HTML string is decoded
            // correctly.
            webView.loadData(data, "text/html; charset=utf-8", "UTF-8")
        with(webView.settings) {
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            setAppCachePath(ctx.cacheDir.path)
            blockNetworkImage = false
            setLoadsImagesAutomatically(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            // All file access is turned off, so the page cannot read local files.
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            allowFileAccess = false

        }
        webView.fitsSystemWindows = true
        webView.webViewClient = object : WebViewClient() {
            // Returning true for every URL keeps the WebView on the loaded HTML, so tapped links
            // do nothing.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return true //Indicates WebView to NOT load the url;
            }

            // Makes the WebView visible, then adds a style element that imports the font; if this
            // throws, the method returns early and super is skipped.
            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    webView.visibility = View.VISIBLE

                    // Injects the Montserrat web font into the loaded page
                    val jsCode = "var style = document.createElement('style'); style.innerHTML = '" +
                            "@import url(\"https://fonts.googleapis.com/css2?family=Montserrat&display=swap\");" +
                            "'; document.head.appendChild(style);"
                    webView.evaluateJavascript(jsCode, null)

                } catch (e: Throwable) {
                    return
                }

                super.onPageFinished(view, url)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
