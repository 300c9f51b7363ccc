/*
 * Takes a board link typed or picked from examples, starts WebCrawler on the web view and, once
 * loading ends, saves each found image into a new folder under the public Downloads directory. The
 * activity and the rest of the program share state only through Repo: the observers react as
 * exampleurl, msg, title, listFull, endedLoading and endDl change. Repo.shouldDownload gates the
 * download so a download begins only after a GO tap made since the screen last became visible.
 * Repo.stopEverything lets the stop icon skip the remaining images. Saving needs the storage
 * permission, which is asked for on the first tap; once it is granted, the tap is replayed.
 */
package io.norlero.pinterestbulkdownloader

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.transition.TransitionManager
import android.view.WindowManager
import android.view.animation.AnticipateOvershootInterpolator
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jsoup.Jsoup

class MainActivity: AppCompatActivity() {
    private var permissionGranted = false
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST = 8979

    /**
     * Shared IO scope on which startDl runs its network and file work, off the UI thread.
     */
    val cor1 = CoroutineScope(Dispatchers.IO)

    /**
     * Resolved on first use, which is in startDl, so nothing touches storage before a download
     * starts.
     */
    val dlPath: String by lazy{
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        consol(requestCode,"requestCode=")
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // Only one permission is requested, so index 0 holds its result. On grant, the GO tap
            // is replayed after 600 ms so the pending link goes on without a second tap.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                runAfter(600){
                    try {
                        btn_s.performClick()
                    }catch(e:Exception){}
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }catch(e:Exception){}

        tvdownloadq1.setOnClickListener {
            Repo.exampleurl.value = "https://www.pinterest.com/exampleuser/wallpapers/"
        }
        tvdownloadq2.setOnClickListener {
            Repo.exampleurl.value = "https://www.pinterest.com/sampleuser/art/"
        }

        // Fills the text box with the picked example, then shows a hint half a second later
        // through the msg popup.
        Repo.exampleurl.observe(this, androidx.lifecycle.Observer {
            et_s.setText(it)
            runAfter(500){
                Repo.msg.value = "now tap GO"
            }
        })

        Repo.msg.observe(this, androidx.lifecycle.Observer {
            showPopUp(it)
        })

        et_s.setOnClickListener {
            try {
                et_s.selectAll()
            }catch(e:Exception){}
        }

        tvRate.setOnClickListener {
            colorClick(it,"#D81B60")
            // A market link opens a store app. If no app handles it, startActivity throws and the
            // catch opens the same page in a web browser.
            val uri: Uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                startActivity(goToMarket)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }

        btn_s.setOnClickListener {
            // Clears any earlier stop and marks this session as wanting a download, so the
            // endedLoading observer may call startDl.
            Repo.stopEverything = false
            Repo.shouldDownload = true
            val s =  et_s.text.toString()
            try {
                tv_title.text = ""
                tv_foundcount.text = "0"
                tv_dlcount.text = "0"
                toInvisible(lottie_tick1)
                toInvisible(lottie_tick2)
            }catch(e:Exception){}


            try {
                //check runtime permission
                if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST)
                } else
                if (s.contains("pin")) {
                    colorClick(it,"#D81B60")
                    WebCrawler(this,s,webview)

                    toVisible(lottie_curr_loading_continue)
                    lottie_curr_loading_continue.playAnimation()

                    // GO stays disabled until the endDl observer turns it back on.
                    btn_s.isEnabled = false
                    tv_dlcount.text = "waiting.."
                    toGONE(lottie_tick1)
                    toGONE(lottie_tick2)
                    toInvisible(tv_rr)
                    toInvisible(tv_path)
                } else {
                    Repo.msg.value = " incorrect link ! "
                }
            }catch(e:Exception){}

        }

        Repo.title.observe(this@MainActivity, androidx.lifecycle.Observer {
            tv_title.text = "board name: $it"
            toVisible(iv_stopall)
            // The listener is attached again on each new title. Setting stopEverything makes every
            // later loop step skip its image, and the end message then reads "stopped".
            iv_stopall.setOnClickListener {
                Repo.stopEverything = true
                toGONE(iv_stopall)
            }
        })

        Repo.listFull.observe(this@MainActivity, androidx.lifecycle.Observer {list->
            try {
                tv_foundcount.text = list!!.size.toString()
            }catch(e:Exception){}
        })
        Repo.endedLoading.observe(this@MainActivity, androidx.lifecycle.Observer {
            // LiveData hands the last value to observers again when the screen comes back.
            // shouldDownload, cleared in onResume and onStop, keeps that replay from starting a
            // second download.
            if(it && Repo.shouldDownload) {
                try {
                    consol("loading complete")
                    tv_foundcount.text = Repo.listFull.value!!.size.toString()
                    toVisible(lottie_tick1)
                    lottie_tick1.playAnimation()
                    startDl()
                }catch(e:Exception){}
            }
        })
        Repo.endDl.observe(this@MainActivity, androidx.lifecycle.Observer {
            if(it) {
                // Cleared once shown, so a new screen does not show the same end again.
                Repo.endDl.value = false
                try {
                    consol("downloading complete")
                    toVisible(lottie_tick2)
                    lottie_tick2.playAnimation()
                    Repo.msg.value = if(Repo.stopEverything) "stopped" else "Download complete"
                    btn_s.isEnabled = true
                    toGONE(iv_stopall)

                    lottie_curr_loading_continue.cancelAnimation()
                    toGONE(lottie_curr_loading_continue)
                }catch (e:Exception){}
            }
        })

    }//end of onCreate

    //download actual
    @SuppressLint("SetTextI18n")
    private fun startDl(){
        consol("dl started")
        val downloaded = AtomicInteger()
        // The folder name is the first 15 characters of the title plus a random number from 1 to
        // 1000. For example, the title "wallpapers" gives a name like "wallpapers_board_42". title
        // must already hold a value, or the !! throws and the observer's catch drops the download.
        val s = Repo.title.value!!.take(15) + "_board_" + (1..1000).shuffled().first()
        consol(dlPath,"dlPath=")
        val path = dlPath + File.separator + s
        // mkdirs creates any missing parent folders and does nothing if the folder already exists.
        File(path).mkdirs()
        runOnUiThread{
            TransitionManager.beginDelayedTransition(root_layout)
            toVisible(tv_rr)
            toVisible(tv_path)
            tv_path.text = path
        }
        cor1.launch {
            // toSet drops duplicate image URLs and keeps the order in which they were first
            // seen. The loop reads this list, as the posted value lands later.
            val list = Repo.listFull.value!!.toSet().toMutableList()
            try {
                Repo.listFull.postValue(list)
                consol(list.size, "size of listfullset=")
            } catch (e: Exception) {
            }
            //download loop
            cor(list.size+20, 10, intercept = {
                runOnUiThread {
                    tv_dlcount.text = downloaded.toString()
                }
            }) {
                try {
                    if (!Repo.stopEverything) {
                        val s = list[it]
                        // Swaps the first run of three or more digits followed by x for
                        // "originals". For example, ".../736x/ab/c.jpg" becomes
                        // ".../originals/ab/c.jpg".
                        val pattern = Regex("""\d{3,}x""")
                        val s1 = s.replaceFirst(pattern, "originals")
                        val res = Jsoup.connect(s1).ignoreContentType(true).ignoreHttpErrors(true).execute()
                        // If the enlarged address answers "Access Denied", the original address
                        // from the list is fetched instead.
                        val bytes = if (res.body().contains("Access Denied")) {
                            Jsoup.connect(s).ignoreContentType(true).ignoreHttpErrors(true).execute().bodyAsBytes()
                        } else res.bodyAsBytes()
                        // Files are numbered from 1, so list index 0 is saved as img1.jpg.
                        val file = File(path + File.separator + "img" + (it + 1) + ".jpg")
                        file.createNewFile()
                        file.writeBytes(bytes)
                        // The counter is atomic because steps run on IO threads while intercept
                        // reads it for the UI.
                        downloaded.incrementAndGet()
                    }
                } catch (e: Exception) {
                }
            }
            // Shows the final count once cor returns, in case the last update from intercept came
            // before the last file was saved.
            runOnUiThread {
                tv_dlcount.text = downloaded.toString()
            }
        }
    }

    /**
     * Safe to call from any thread, since all view work is posted to the UI thread. The text fades
     * in and rises 150 px over 700 ms, then after mduration (3000 ms by default) falls back and
     * fades out over 400 ms.
     */
    fun showPopUp(s:String,mduration:Int=3000){
        runOnUiThread {
            consol("inn")
            tv_popup.text = "    $s    "
            tv_popup.alpha = 0f
            tv_popup.animate().alpha(1f).setDuration(700).start()
            tv_popup.animate().translationY(-150f).setDuration(700).setInterpolator(
                AnticipateOvershootInterpolator(3f)).start()
            runAfter(mduration){
                tv_popup.animate().alpha(0f).setDuration(400).start()
                tv_popup.animate().translationY(0f).setDuration(400).setInterpolator(
                    AnticipateOvershootInterpolator(2f)).start()
            }
        }
    }


    /**
     * Waits delay milliseconds on an IO coroutine, then runs lam on the UI thread. lam runs only
     * when ui is true.
     */
    fun runAfter(delay:Int=0,ui:Boolean=true,lam:()->Unit){
        CoroutineScope(Dispatchers.IO).launch {
            delay(delay.toLong())
            if (ui) {
                runOnUiThread {
                    lam()
                }
            }
        }
    }
    /**
     * checkSelfPermission exists only from API 23, hence the annotation here and on onCreate.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun hasPermissions(permissions: String): Boolean {
        return if (checkSelfPermission(permissions) ==
                PackageManager.PERMISSION_GRANTED) true
                else run{
                    consol("noper")
                    false
                }
    }


    override fun onResume() {
        // Clears the flag each time the screen returns and hides the results from the last run, so
        // a new GO tap is needed before another download.
        Repo.shouldDownload = false
        toGONE(lottie_tick1)
        toGONE(lottie_tick2)
        toInvisible(tv_rr)
        toInvisible(tv_path)
        super.onResume()
    }


    override fun onStop() {
        // Clears the flag before the screen is hidden, so values replayed on restart cannot start
        // a download.
        Repo.shouldDownload = false
        super.onStop()
    }

}
