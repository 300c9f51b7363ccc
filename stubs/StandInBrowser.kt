// Stand-in for the browser behind WebView, which Robolectric lacks: every load finishes (the
// client's onPageFinished runs), and a script reading `document.querySelector('SELECTOR').innerHTML`
// is answered from the page at the loaded url, as the JSON string literal a browser returns; other
// scripts answer "null". Answers are posted to the main looper, to run later, as a browser does.
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.jsoup.Jsoup
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class StandInBrowser : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val selector = Regex("""document\.querySelector\('(.+)'\)\.innerHTML""").matchEntire(script)?.groupValues?.get(1)
        val html = selector?.let { Jsoup.connect(lastLoadedUrl).get().selectFirst(it)?.html() }
        val answer = html?.let { jsonString(it) } ?: "null"
        Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(answer) }
    }

    // Quotes as JSON.stringify does: '/' stays as it is.
    private fun jsonString(text: String) = text.map {
        when {
            it == '"' || it == '\\' -> "\\$it"
            it < ' ' -> "\\u%04x".format(it.code)
            else -> "$it"
        }
    }.joinToString("", "\"", "\"")
}
