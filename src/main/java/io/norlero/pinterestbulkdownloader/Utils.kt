/*
 * Top-level helpers used across the app. cor runs an action over item indices in fixed-size
 * batches on the IO dispatcher, waiting for each batch and reporting progress after it. colorClick
 * flashes a view's tint to a colour and back. The rest pull jpg paths out of text, swallow
 * exceptions, log and set view visibility.
 */
package io.norlero.pinterestbulkdownloader

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun cor(itemCount: Int, corCount: Int, intercept: (Int) -> Unit, action: (Int) -> Unit) {
    // The batch count is itemCount/corCount in integer division, so 10 items with corCount 3 give
    // 3 batches over indices 0..8.
    repeat(itemCount/corCount) { up ->
        val m= up+1
        // runBlocking waits for every child launched in the batch, so batches run one after
        // another and intercept sees a finished batch.
        runBlocking(Dispatchers.IO) {
        ((m-1)*corCount until (m-1)*corCount + corCount).toList()
                .forEach {
                    launch(Dispatchers.IO) {
                        try {
                            action(it)
                        } catch (e: Exception) {
                            // a failing item must not stop the batch
                        }
                    }
                }
    }
        // Receives the number of indices handled so far, e.g. 6 after the second batch of 3.
        intercept(m*corCount)
    }
    Repo.endDl.postValue(true)
}

fun colorClick(view: View, tocolor: String = "#1A1AB9", image: Boolean = false) {
    // The current tint is masked to its RGB bits and reformatted as #RRGGBB, so parseColor returns
    // it fully opaque.
    val fromColor: Int
    if (image) {
        fromColor = Color.parseColor(
            String.format(
                "#%06X",
                0xFFFFFF and (view as ImageView).imageTintList.defaultColor
            )
        )
    } else {
        fromColor = Color.parseColor(
            String.format(
                "#%06X",
                0xFFFFFF and view.backgroundTintList.defaultColor
            )
        )
    }
    val toColor = Color.parseColor(tocolor)

    // This animator returns from toColor to the original colour over 400 ms and is started only
    // when animColor1 ends.
    val animColor2 = ObjectAnimator.ofArgb(
        toColor,
        fromColor
    )
    animColor2.apply {
        addUpdateListener {
            if (image) {
                (view as ImageView).drawable.setTint(it.animatedValue as Int)
            } else {
                view.background.setTint(it.animatedValue as Int)
            }

        }
        duration = 400
    }
    val animColor1 = ObjectAnimator.ofArgb(
        fromColor,
        toColor
    )
    animColor1.apply {
        duration = 200
        addUpdateListener {
            if (image) {
                (view as ImageView).drawable.setTint(it.animatedValue as Int)
            } else {
                view.background.setTint(it.animatedValue as Int)
            }
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            // Chaining here makes the flash go out in 200 ms and come back in 400 ms.
            override fun onAnimationEnd(p0: Animator?) {
                animColor2.start()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }

        })
        start()
    }
}

fun consol(value: Any?, pre: String = "") {
    println("mine== $pre$value")
}

fun getListOfImages(str: String): List<String>? {
    // Each match runs from a slash to the first "jpg" without crossing a double quote and is then
    // prefixed with "https:".
    val regex = "/[^\"]+jpg".toRegex()
    return regex.findAll(str).map { "https:".plus(it.value) }.toList()
}

fun noexc(str: String = "", lam: () -> Unit) {
    // Only Exception subclasses are caught; an Error still propagates.
    try {
        lam()
    } catch (e: Exception) {
        // exceptions are deliberately ignored
    }
}

fun toVisible(view: View){
    view.visibility=View.VISIBLE
}
/**
 * INVISIBLE keeps the view's layout space, while GONE below releases it.
 */
fun toInvisible(view: View){
    view.visibility=View.INVISIBLE
}
fun toGONE(view: View){
    view.visibility=View.GONE
}
