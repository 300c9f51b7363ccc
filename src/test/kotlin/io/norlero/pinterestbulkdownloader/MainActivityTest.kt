/*
 * Robolectric tests that drive MainActivity through its views, against BoardSite (a local HTTPS
 * board host) and StandInBrowser (a WebView shadow that answers querySelector scripts). Each test
 * calls start to build the activity, then sets text and clicks views, then advances the main
 * looper with runUntil. The crawl and downloads run on IO threads in real time, while their
 * results reach the views through the main looper. Saved files land in the public Downloads
 * folder. Repo outlives each test, so some tests reset a Repo value before checking it.
 */
package io.norlero.pinterestbulkdownloader

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.BoardSite
import stubs.StandInBrowser

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInBrowser::class])
class MainActivityTest {
    /**
     * Each subfolder is one board, served by BoardSite.
     */
    private val boards = File("src/test/resources/boards")
    private val site = BoardSite(boards)
    /**
     * The server takes a free port when it is built, so a board URL is only known at run time.
     */
    private val autumn = site.boardUrl("pinner", "autumn")
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    // Repo outlives a test: an activity left open would go on observing it.
    @After
    fun closeScreenAndSite() {
        // Only a test that reached start has an activity to close.
        if (::activity.isInitialized) controller.pause().stop().destroy()
        site.stop()
    }

    private fun start(granted: Boolean = true) {
        // With granted false the permission stays absent, so GO has to request it.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = controller.setup().get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()
    private val webview get() = shadowOf(view<WebView>(R.id.webview))

    // Runs the main looper, moving its clock on by stepMs a turn, while IO threads work in real time.
    private fun runUntil(stepMs: Long = 250, done: () -> Boolean) {
        // Each of the 600 turns sleeps 20 ms, so at least 12 s of real time pass before the test
        // fails. With the default 250 ms step, the looper clock moves on by up to 150 s.
        repeat(600) {
            looper.idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    // GO, then the board's title is read before the crawl's clock moves on.
    private fun go(url: String) {
        view<EditText>(R.id.et_s).setText(url)
        click(R.id.btn_s)
        // A step of 0 runs only tasks already due, so the title is seen before any delayed crawl
        // step runs.
        runUntil(0) { text(R.id.tv_title).isNotEmpty() }
    }

    private fun download(url: String) {
        go(url)
        // These tests treat btn_s becoming enabled again as the end of a run.
        runUntil { view<View>(R.id.btn_s).isEnabled }
    }

    @Test
    fun screenOpensWithAllItsViews() {
        start()
        listOf(R.id.root_layout, R.id.tvdownloadq1, R.id.tvdownloadq2, R.id.tvRate, R.id.tv_title, R.id.tv_foundcount,
            R.id.tv_dlcount, R.id.tv_rr, R.id.tv_path, R.id.tv_popup, R.id.et_s, R.id.btn_s, R.id.iv_stopall, R.id.webview,
            R.id.lottie_tick1, R.id.lottie_tick2, R.id.lottie_curr_loading_continue).forEach { assertNotNull(view(it)) }
    }

    @Test
    fun exampleLinksFillTheBoxThenHintGo() {
        start()
        for ((id, link) in listOf(R.id.tvdownloadq1 to "https://www.pinterest.com/exampleuser/wallpapers/",
                R.id.tvdownloadq2 to "https://www.pinterest.com/sampleuser/art/")) {
            // Each pass starts from the same known value of Repo.msg.
            Repo.msg.value = "-"
            val tapped = System.currentTimeMillis()
            click(id)
            assertEquals(link, text(R.id.et_s))
            // runUntil(0) never moves the looper clock, so only real time can make the hint due;
            // the next line checks that at least 500 ms of wall time passed.
            runUntil(0) { text(R.id.tv_popup).contains("now tap GO") }
            assertTrue(System.currentTimeMillis() - tapped >= 500)
        }
    }

    @Test
    fun tappingTheBoxSelectsItsText() {
        start()
        val box = view<EditText>(R.id.et_s)
        box.setText("a board link")
        box.setSelection(3)
        click(R.id.et_s)
        // "a board link" is 12 characters long, so selecting all of it gives 0 to 12.
        assertEquals(0, box.selectionStart)
        assertEquals(12, box.selectionEnd)
    }

    @Test
    fun rateOpensTheStorePage() {
        start()
        click(R.id.tvRate)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=io.norlero.pinterestbulkdownloader", intent.dataString)
        // With no store app, only a browser takes the link: the store's web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val browser = ComponentName("a.browser", "a.browser.Main")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        click(R.id.tvRate)
        assertEquals("https://play.google.com/store/apps/details?id=io.norlero.pinterestbulkdownloader",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun goRefusesALinkWithoutPin() {
        start()
        view<EditText>(R.id.et_s).setText("https://example.com/board/")
        click(R.id.btn_s)
        // The popup is set during the click itself, before the looper runs.
        assertTrue(text(R.id.tv_popup).contains(" incorrect link ! "))
        looper.idle()
        // Idling the looper shows that no page load was queued.
        assertNull(webview.lastLoadedUrl)
        assertTrue(view<View>(R.id.btn_s).isEnabled)
    }

    @Test
    fun goSavesEachPinOnceInItsBestSize() {
        start()
        download(autumn)
        assertEquals("board name: Autumn Wallpapers HD", text(R.id.tv_title))
        assertEquals("5", text(R.id.tv_foundcount))
        assertEquals("5", text(R.id.tv_dlcount))
        assertTrue(text(R.id.tv_popup).contains("Download complete"))
        val folder = File(text(R.id.tv_path))
        assertEquals(downloads.absolutePath, folder.parent)
        // The name keeps the first 15 characters of "Autumn Wallpapers HD", which is "Autumn
        // Wallpape", then "_board_" and digits.
        assertTrue(folder.name, folder.name.matches(Regex("Autumn Wallpape_board_\\d+")))
        assertEquals((1..5).map { "img$it.jpg" }, folder.list()!!.sorted())
        listOf("a", "b", "c", "d", "e").forEachIndexed { i, pin ->
            val best = File(boards, "autumn/originals/$pin.jpg").takeIf { it.isFile } ?: File(boards, "autumn/236x/$pin.jpg")
            // img1 to img5 follow the sorted pin order a to e.
            assertArrayEquals(best.readBytes(), File(folder, "img${i + 1}.jpg").readBytes())
        }
    }

    @Test
    fun aBoardWithoutTitleIsSavedAsUnnamed() {
        start()
        download(site.boardUrl("pinner", "plain"))
        assertEquals("board name: unnamed", text(R.id.tv_title))
        val folder = File(text(R.id.tv_path))
        assertTrue(folder.name, folder.name.matches(Regex("unnamed_board_\\d+")))
        assertEquals(2, folder.list()!!.size)
        // A refused title fetch names a board "unnamed", and the crawl goes on.
        site.refusedPageFetches = 1
        download(autumn)
        assertEquals("board name: unnamed", text(R.id.tv_title))
        assertEquals(5, File(text(R.id.tv_path)).list()!!.size)
    }

    @Test
    fun stopEndsTheRunAndGoStartsAgain() {
        start()
        go(autumn)
        click(R.id.iv_stopall)
        runUntil { view<View>(R.id.btn_s).isEnabled }
        assertTrue(text(R.id.tv_popup).contains("stopped"))
        // Stop comes right after the title is read and before the clock moves, so no image has
        // been saved yet.
        assertEquals(0, File(text(R.id.tv_path)).list()!!.size)
        download(autumn)
        assertEquals("5", text(R.id.tv_dlcount))
        assertEquals(5, File(text(R.id.tv_path)).list()!!.size)
    }

    @Test
    fun goAsksForStorageAndTheGrantStartsTheRun() {
        start(granted = false)
        view<EditText>(R.id.et_s).setText(autumn)
        click(R.id.btn_s)
        // The activity asks for the permission with request code 8979, and the grant below must
        // use the same code.
        assertEquals(8979, shadowOf(activity).lastRequestedPermission.requestCode)
        looper.idle()
        // No page loads while the permission request is open.
        assertNull(webview.lastLoadedUrl)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(8979, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        runUntil(0) { text(R.id.tv_title) == "board name: Autumn Wallpapers HD" }
        // The grant alone starts the run; GO is not tapped again.
        assertEquals(autumn, webview.lastLoadedUrl)
    }

    @Test
    fun comingBackStartsNoSecondDownload() {
        start()
        download(autumn)
        assertEquals(View.VISIBLE, view<View>(R.id.lottie_tick2).visibility)
        controller.pause().resume()
        // Pausing and resuming hides the finished tick and the path.
        assertEquals(View.GONE, view<View>(R.id.lottie_tick2).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.tv_path).visibility)
        val folders = downloads.list()!!.size
        activity = controller.recreate().get()
        looper.idle()
        // Recreating the activity adds no folder, so no second download started.
        assertEquals(folders, downloads.list()!!.size)
    }

    @Test
    fun preloadOnlyReportsDonePreloadingAndDesktopSetsItsAgent() {
        start()
        Repo.donePreloading.value = false
        // With preload, the crawler loads google.com and only reports donePreloading; desktop sets
        // the Linux user agent.
        WebCrawler(activity, autumn, view(R.id.webview), preload = true, desktop = true)
        runUntil { Repo.donePreloading.value == true }
        assertEquals("https://google.com", webview.lastLoadedUrl)
        assertTrue(view<WebView>(R.id.webview).settings.userAgentString.contains("X11; Linux x86_64"))
        looper.idleFor(Duration.ofSeconds(5))
        // Five seconds of looper time pass with no script evaluated, so preload never reads the
        // board.
        assertNull(webview.lastEvaluatedJavascript)
    }
}
