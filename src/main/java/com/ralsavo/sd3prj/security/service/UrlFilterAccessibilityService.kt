/*
 * Watches accessibility events for web views and edit fields whose whole text is a web address,
 * and passes each such URL, lowercased, with its app package to urlCheckCoroutine on the IO
 * dispatcher. Clicks and progress-bar changes do not check at once: they post one scan of the
 * whole active window a second later, and any newer event replaces or cancels that scan.
 * getUrlCategory, reached through getCategoryId, maps a URL to a blocked category group using a
 * per-URL cache and two APIService lookups, and the setting read from Analytics decides which
 * groups count.
 */
package com.ralsavo.sd3prj.security.service

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.text.TextUtils
import android.util.Patterns
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import util.Analytics
import com.ralsavo.sd3prj.security.api.APIService
import com.google.gson.internal.LinkedTreeMap
import antivirus.background.urlCheckCoroutine
import app.dialog.DeviceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

class UrlFilterAccessibilityService : AccessibilityService() {
    /**
     * Launched checks start on the main thread, and checkUrl moves the work to IO.
     */
    val scope = CoroutineScope(Dispatchers.Main + Job())
    private var handler = Handler()
    /**
     * The one delayed scan waiting to run, or null; every path that posts or cancels a scan
     * removes the old one first, so at most one is queued.
     */
    private var pendingRunnable: Runnable? = null
    var lastUrl: String? = null
    /**
     * Keyed by the exact URL string passed in; each get and put is locked on its own, and entries
     * are only replaced, never removed here.
     */
    private var categoryCache = Collections.synchronizedMap(LinkedTreeMap<String, UrlCategory>())

    /**
     * Clicks and progress-bar changes both reset a one-second timer; for example, clicks at 0 ms
     * and 400 ms leave only the second scan, which runs at 1400 ms.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        event.source ?: return

        val eventType = event.eventType
        when (eventType) {
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                val source = event.source ?: return
                val packageName = source.packageName
                val text = source.text
                val className = source.className
                // A content change on a ProgressBar only schedules a whole-window scan, without
                // checking this node.
                if (className == ProgressBar::class.java.name) {
                    pendingRunnable?.let { handler.removeCallbacks(it); pendingRunnable = null }
                    pendingRunnable = Runnable { checkNode(rootInActiveWindow) }
                    handler.postDelayed(pendingRunnable!!, 1000L)
                } else if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(className) &&
                        (className == WebView::class.java.name || className == EditText::class.java.name) && Patterns.WEB_URL.matcher(text).matches()) {
                    pendingRunnable?.let { handler.removeCallbacks(it); pendingRunnable = null }

                    // Lowercasing with the root locale makes cache keys independent of letter case
                    // and device language, e.g. Example.COM becomes example.com.
                    scope.launch { checkUrl(packageName.toString(), text.toString().lowercase(Locale.ROOT)) }
                }
            }
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                pendingRunnable?.let { handler.removeCallbacks(it); pendingRunnable = null }
                pendingRunnable = Runnable { checkNode(rootInActiveWindow) }
                handler.postDelayed(pendingRunnable!!, 1000L)
            }
            // Typing drops a queued scan without posting a new one, so a click followed by text
            // changes within the second leads to no scan.
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                pendingRunnable?.let { handler.removeCallbacks(it); pendingRunnable = null }
            }
        }
    }

    /**
     * Depth-first walk that stops descending at a matching node but keeps visiting that node's
     * siblings, so one scan can launch several checks.
     */
    fun checkNode(node: AccessibilityNodeInfo?) {
        node ?: return

        val packageName = node.packageName
        val text = node.text
        val className = node.className
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(className) &&
                (className == WebView::class.java.name || className == EditText::class.java.name) && Patterns.WEB_URL.matcher(text).matches()) {
            pendingRunnable?.let { handler.removeCallbacks(it); pendingRunnable = null }

            scope.launch { checkUrl(packageName.toString(), text.toString().lowercase(Locale.ROOT)) }
        } else {
            for (i in 0 until node.childCount) {
                checkNode(node.getChild(i))
            }
        }
    }

    // The category lookup runs on the IO dispatcher
    private suspend fun checkUrl(packageName: String, url: String) {
        // The launched coroutine suspends here until urlCheckCoroutine returns, leaving the main
        // thread free meanwhile.
        withContext(Dispatchers.IO) {
            urlCheckCoroutine(this@UrlFilterAccessibilityService, url, packageName)
        }
    }

    /** The category group that blocks [url] (1 to 8), 0 when none does. */
    suspend fun getCategoryId(url: String): Int = getUrlCategory(url)

    /** The looked-up categories, by URL. */
    val urlCategories: Map<String, UrlCategory> get() = categoryCache

    override fun onInterrupt() {

    }

    /**
     * The group arrays share no values, so each category id belongs to at most one group; ids in
     * no array are ignored.
     */
    companion object {
        /**
         * Group order matches setting positions 1 to 8 in getUrlCategory: alcohol 1, gambling 2,
         * game 3, violence 4, malicious 5, porn 6, social network 7, video stream 8.
         */
        val alcoholIds = arrayOf(13000, 14000)
        val gamblingIds = arrayOf(12000)
        val gameIds = arrayOf(20000)
        val violenceIds = arrayOf(18000, 19000)
        val maliciousIds = arrayOf(
            10, 11, 20, 30, 40, 60, 70, 71, 72,
            90
        )
        val pornIds = arrayOf(10000, 11000)
        val socialNetworkIds = arrayOf(21000, 22000, 23000, 24000)
        val videoStreamIds = arrayOf(26000, 29000)

        // Each position of the setting holds "1" when that category group is blocked;
        // cached categories are reused for three days before asking the online services again
        private suspend fun UrlFilterAccessibilityService.getUrlCategory(urlString: String): Int {
            // Position 0 is never read, and a setting with fewer than nine entries fails with an
            // index error once a later group is checked. The default switches on position 5 only.
            val list = (Analytics.get(
                "0,0,0,0,0,1,0,0,0",
                "SafeBrowsingUrlFilterBlock",
                "SafeBrowsingCategory"
            ) as String).split(",")
            // A fresh cached entry ends the lookup only when one of its categories is switched on;
            // otherwise the code goes on to the network steps below as if nothing were cached.
            categoryCache.get(urlString)?.let {
                if (System.currentTimeMillis() - it.time < TimeUnit.DAYS.toMillis(3)) {
                    Logger.log(it.toString())
                    // A category outside every group is passed over. With positions
                    // 1 and 5 on, [14000] gives 1, and so does [5, 14000], because 5 is in no
                    // group. Once a cached entry is three days old, this block is skipped and the
                    // services are asked again.
                    for (category in it.categoryList) {
                        if (alcoholIds.contains(category)) {
                            if (list[1] == "1") {
                                return 1
                            }
                        } else if (gamblingIds.contains(category)) {
                            if (list[2] == "1") {
                                return 2
                            }
                        } else if (gameIds.contains(category)) {
                            if (list[3] == "1") {
                                return 3
                            }
                        } else if (violenceIds.contains(category)) {
                            if (list[4] == "1") {
                                return 4
                            }
                        } else if (maliciousIds.contains(category)) {
                            if (list[5] == "1") {
                                return 5
                            }
                        } else if (pornIds.contains(category)) {
                            if (list[6] == "1") {
                                return 6
                            }
                        } else if (socialNetworkIds.contains(category)) {
                            if (list[7] == "1") {
                                return 7
                            }
                        } else if (videoStreamIds.contains(category)) {
                            if (list[8] == "1") {
                                return 8
                            }
                        } else {
                            continue
                        }
                    }
                }
            }

            // When offline, the lookup returns 0 and caches nothing, so the next online call asks
            // the services.
            if (!DeviceUtils.isNetworkConnected(false)) {
                return 0
            }

            // A positive CWG result counts as group 5: it is cached as a one-item list and
            // returned only when position 5 is on. Otherwise, including a result of 0 or less, the
            // WCF lookup runs.
            var category = APIService.getCWGResult(urlString)
            if (category > 0) {
                if (list[5] == "1") {
                    categoryCache.put(urlString, UrlCategory(urlString, mutableListOf(category), System.currentTimeMillis()))
                    return 5
                }
            }

            // The WCF list is cached with the current time whether or not any group matches,
            // replacing any earlier entry for this URL.
            val categoryList = APIService.getWCFResult(urlString).toList()
            categoryCache.put(urlString, UrlCategory(urlString, categoryList, System.currentTimeMillis()))

            // Categories are checked in list order, and the first switched-on group wins: with
            // positions 3 and 6 on, [20000, 10000] gives 3; with only 6 on, 20000 is passed over
            // and the result is 6.
            for (categoryInternal in categoryList) {
                if (alcoholIds.contains(categoryInternal)) {
                    if (list[1] == "1") {
                        return 1
                    }
                } else if (gamblingIds.contains(categoryInternal)) {
                    if (list[2] == "1") {
                        return 2
                    }
                } else if (gameIds.contains(categoryInternal)) {
                    if (list[3] == "1") {
                        return 3
                    }
                } else if (violenceIds.contains(categoryInternal)) {
                    if (list[4] == "1") {
                        return 4
                    }
                } else if (maliciousIds.contains(categoryInternal)) {
                    if (list[5] == "1") {
                        return 5
                    }
                } else if (pornIds.contains(categoryInternal)) {
                    if (list[6] == "1") {
                        return 6
                    }
                } else if (socialNetworkIds.contains(categoryInternal)) {
                    if (list[7] == "1") {
                        return 7
                    }
                } else if (videoStreamIds.contains(categoryInternal)) {
                    if (list[8] == "1") {
                        return 8
                    }
                } else {
                    continue
                }
            }
            // An empty list also ends here.
            return 0
        }
    }

    /**
     * One cached lookup: the URL, the category ids returned, and the currentTimeMillis stamp that
     * the three-day check compares against. Equality and hashing use all three fields, so two
     * lookups of one URL made at different times are unequal.
     */
    class UrlCategory(val url: String, val categoryList: List<Int>, val time: Long) {
        override fun toString(): String {
            return "UrlCategory(" +
                    "url=$url, " +
                    "categoryList=$categoryList, " +
                    "time=$time" +
                    ")"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UrlCategory) return false

            if (url != other.url) return false
            if (categoryList != other.categoryList) return false
            if (time != other.time) return false

            return true
        }

        override fun hashCode(): Int {
            var result = url.hashCode()
            result = 31 * result + categoryList.hashCode()
            result = 31 * result + time.hashCode()
            return result
        }
    }
}
