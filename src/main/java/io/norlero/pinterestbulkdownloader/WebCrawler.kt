/*
 * Drives a WebView to scroll a Pinterest page and gather image entries from its markup, publishing
 * progress through Repo. The constructor configures the supplied WebView, installs a client, and
 * then starts a load on the main thread. When a page finishes loading in normal mode, a Main
 * coroutine fetches the page title on IO. It then scrolls repeatedly, reading the listing markup
 * after each pause and merging new entries into listAll, until the count stops growing or
 * Repo.stopEverything is set. In preload mode a finished page only clears the flag and signals
 * donePreloading.
 */
package io.norlero.pinterestbulkdownloader

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Although view defaults to null, init dereferences it with !!, so constructing without a WebView
 * throws.
 */
class WebCrawler(ctx: Context, url: String, view: WebView? = null, preload: Boolean = false, desktop: Boolean=false) {

    var web: WebView? = null
    /**
     * While true, the next finished page is treated as a warm-up rather than crawled, and
     * onPageFinished resets it to false afterwards.
     */
    var preload=preload
    private var doc: Document? = null
    private var first = true
    /**
     * Main dispatcher, because WebView calls such as loadUrl and evaluateJavascript are made from
     * coroutines launched here.
     */
    val cor1= CoroutineScope(Dispatchers.Main)

    /**
     * Grows across scroll passes and is deduplicated after each merge, so it holds every distinct
     * entry seen so far.
     */
    var listAll = mutableListOf<String>()

    init {
        web = view.apply {
            toInvisible(this!!)
            val webSettings: WebSettings = this.settings


            // The user agent picks which layout the site serves, desktop or mobile, and therefore
            // which markup the selector below reads.
            if(desktop)
            webSettings.userAgentString =
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36"
                else
                webSettings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36"



            webSettings.javaScriptEnabled = true
            // Only the markup is read, so image files are not downloaded while scrolling.
            webSettings.loadsImagesAutomatically = false



            this.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    consol("============done ")
                    if (!this@WebCrawler.preload) {
                        cor1.launch {

                            // Fetches the same URL again, separately, to read the title. A failed
                            // fetch leaves the board unnamed, and scrolling goes on.
                            CoroutineScope(Dispatchers.IO).launch {
                               try {
                                   doc = Jsoup.connect(url).get()
                               }catch (e:Exception){
                                   e.printStackTrace()
                                   consol(e.localizedMessage)
                               }

                                try {

                                    // first throws if no head meta has property twitter:title, and
                                    // doc!! throws if the fetch failed; both land in the catch
                                    // below.
                                    Repo.title.postValue(doc!!.select("head > meta").first {
                                        it.attr("property")=="twitter:title"
                                    }.attr("content"))


                                }catch (e:Exception){
                                    Repo.title.postValue("unnamed")

                                }

                            }




                            var lastItem = ""
                            var loadMore = true
                            var oldrecords = 0
                            // Clears any list from a previous crawl before counting starts.
                            Repo.listFull.value = null


                            // keep scrolling until the number of collected images stops growing
                            while (loadMore && !Repo.stopEverything){

                                // The scroll result is not needed, so the callback is empty.
                                web!!.evaluateJavascript("window.scrollBy(0, 1000);",
                                    object : ValueCallback<String> {
                                        override fun onReceiveValue(jsonString: String) {


                                        }
                                    })
                                var newRecords = 1
                                // Waits 2000 to 2500 ms, chosen at random each pass, so lazily
                                // loaded items can appear before the markup is read.
                                delay((2000..2500).random().toLong())

                                // The callback runs later on the main thread, and this coroutine
                                // only yields at the next delay. So the list posted below holds
                                // entries from earlier passes, not from this read.
                                web!!.evaluateJavascript(
                                    "document.querySelector('.vbI.XiG').innerHTML",
                                    object : ValueCallback<String> {
                                        override fun onReceiveValue(jsonString: String) {
                                            consol(jsonString.length, "vbi===")



                                            // The result arrives JSON-encoded, so an empty string
                                            // comes back as two quote characters and is skipped.
                                            if (jsonString.length > 3) {
                                                val tempNew =
                                                    getListOfImages(jsonString)

                                                var last = ""
                                                noexc {
                                                    last = tempNew!!.last()
                                                }
                                                lastItem = last



                                                try {


                                                    listAll.addAll(tempNew!!)
                                                    // toSet keeps first-seen order, so merging [a, b]
                                                    // with [b, c] gives [a, b, c].
                                                    listAll = listAll.toSet().toMutableList()

                                                } catch (e: Exception) {
                                                }
                                                // Flips once and stays false from the first time the
                                                // list exceeds three entries, for example on
                                                // reaching four.
                                                if (first) {
                                                    if (listAll.size > 3)
                                                        first = false

                                                }
                                            }

                                        }
                                    })
                                // Posts a copy, so later merges into listAll do not change what
                                // observers already hold.
                                Repo.listFull.postValue(listAll.toList())

                                try {
                                    newRecords = Repo.listFull.value!!.size
                                } catch (e: Exception) {
                                }



                                // Scrolling stops after a pass in which the observed count did not
                                // grow. On the first pass oldrecords is 0 and listFull, cleared
                                // above, has no value yet, so the count is 1 and the first pass
                                // never stops the loop.
                                if (oldrecords == newRecords) {
                                    try {
                                        consol(
                                            Repo.listFull.value!!.last(),
                                            "last=="
                                        )
                                    } catch (e: Exception) {
                                    }
                                    loadMore = false
                                }

                                try {
                                    consol(
                                        Repo.listFull.value!!.size,
                                        "listall="
                                    )
                                } catch (e: Exception) {
                                }
                                // Stores this pass's count for the stall comparison on the next
                                // pass.
                                oldrecords = newRecords


                            }
                            consol("end alll", "==========")

                            // Posted whether the loop ended by stalling or through
                            // Repo.stopEverything.
                            Repo.endedLoading.postValue(true)


                        }


                    }else{
                        consol("preload done")
                        // Clearing the flag makes the next finished page go through the crawl
                        // branch.
                        this@WebCrawler.preload=false
                        Repo.donePreloading.postValue(true)
                    }
                }
            }
        }

        // Loading starts only after the client is installed, so onPageFinished is in place for the
        // first page.
        cor1.launch {

            if (!this@WebCrawler.preload)
                web!!.loadUrl(url)
            else
                web!!.loadUrl("https://google.com")
        }


    }


}
