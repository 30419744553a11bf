/*
 * Hosts a WebView that loads the address passed in its arguments, and sends document links through
 * a viewer address when one is configured. onCreateView sets up the WebView and its client.
 * onViewCreated reads the Uri and loads it through pageUrl. The client routes every later link
 * through pageUrl as well, so the first load and each tapped link follow the same rule, and the
 * progress bar shows from page start to page finish.
 */
package com.lorsatro.collaborate.ui.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.ui.activities.BaseActivity
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import java.net.URLEncoder

private const val TAG = "BrowserFragment"

/**
 * Shows a web page inside the app. Document links (pdf, doc, …) open through the document viewer
 * that the app setup names, when it names one.
 */
class BrowserFragment : Fragment() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * JavaScript is enabled on the WebView below, and this annotation silences the lint warning
     * about it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_browser, container, false)
        progressBar = view.findViewById(R.id.progress)
        webView = view.findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val viewerUrl = pageUrl(url)
                // pageUrl returns the link unchanged when it is not a browsable document or no
                // viewer is set, and returning false lets the WebView load it itself. Otherwise
                // the viewer address is loaded instead, and returning true cancels the original
                // load.
                if (viewerUrl == url) return false
                view.loadUrl(viewerUrl)
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Every load shows the bar, including one started by loadUrl from this client, and
                // onPageFinished hides it again.
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val baseActivity = requireActivity() as BaseActivity
        baseActivity.drawer.showBackButton(true)
        // A missing argument falls back to Uri.EMPTY, whose host is null, so the action bar title
        // becomes an empty string.
        val uri = requireArguments().getParcelable<Uri>(ARG_URI) ?: Uri.EMPTY
        baseActivity.supportActionBar?.title = uri.host ?: ""
        baseActivity.setCurrentScreenEventForAnalytics(uri.toString())

        UtilMethods.printLogInfo(TAG, "Loading: ", uri)
        webView.loadUrl(pageUrl(uri.toString()))
    }

    /**
     * The address to load for a link: a browsable document goes through the document viewer.
     */
    private fun pageUrl(url: String): String {
        // The setting is read on every call, so a changed viewer applies from the next link on.
        // Example: with viewer V and link "a/b.pdf", if that counts as a browsable document, the
        // result is V followed by "a%2Fb.pdf". The encoding keeps the link's own "/", "?" and "&"
        // from mixing with the viewer's address.
        val viewer = UserPreferences.getPreference("document_viewer_url_key")
        return if (viewer.isNotEmpty() && UtilMethods.isBrowsableDocument(url))
            viewer + URLEncoder.encode(url, "UTF-8")
        else url
    }

    companion object {
        private const val ARG_URI = "intent_uri"

        /**
         * The Uri travels in the arguments bundle, so it is still there when the fragment is
         * recreated, and onViewCreated reads it back under ARG_URI.
         */
        fun newInstance(uri: Uri) = BrowserFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_URI, uri) }
        }
    }
}
