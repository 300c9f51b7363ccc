/*
 * Shared app-wide state: two plain flags and LiveData holders that any thread can post to, as cor
 * does with endDl once all batches finish.
 */
package io.norlero.pinterestbulkdownloader

import androidx.lifecycle.MutableLiveData

object Repo {
    var shouldDownload = false
    var stopEverything = false
    val title = MutableLiveData<String>()
    val listFull = MutableLiveData<List<String>>()
    val msg = MutableLiveData<String>()
    val exampleurl = MutableLiveData<String>()
    val endedLoading = MutableLiveData<Boolean>()
    val endDl = MutableLiveData<Boolean>()
    val donePreloading = MutableLiveData<Boolean>()
}
