package com.jalnenix.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnenix.android.cast.CastService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

/** The start, not a test: MainActivity under Robolectric, its screen printed whenever it changes (README). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "20").toLong() * 1000
        var cast = System.getProperty("launch.cast") == "true"
        var service: ServiceController<CastService>? = null
        var last = ""
        val looper = shadowOf(Looper.getMainLooper())
        // One task at a time, so that every state of the screen is printed.
        val show = { screen(activity).let { if (it != last) println(it.also { last = it }) } }
        val run = {
            while (!looper.isIdle) {
                looper.runOneTask()
                show()
            }
        }
        show()
        while (System.currentTimeMillis() < end) {
            run()
            val rows = activity.requireViewById<LinearLayout>(R.id.deviceList)
            if (cast && rows.childCount > 0) {
                cast = false
                rows.getChildAt(0).performClick()
                ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
                run()
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
                service = Robolectric.buildService(CastService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            }
            Thread.sleep(50)
        }
        if (service != null) {
            activity.requireViewById<View>(R.id.stopButton).performClick()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            Thread.sleep(500)
            run()
        }
    }

    private fun screen(activity: Activity): String {
        fun text(id: Int) = activity.requireViewById<TextView>(id).takeIf { it.isShown }?.text
        val rows = activity.requireViewById<LinearLayout>(R.id.deviceList)
        return listOfNotNull(
            "---",
            text(R.id.statusText)?.let { "status: $it" },
            text(R.id.emptyTitle)?.let { "empty: $it / ${text(R.id.emptyHint)}" },
            "searching".takeIf { activity.requireViewById<View>(R.id.searchProgress).isShown },
            "stop button".takeIf { activity.requireViewById<View>(R.id.stopButton).isShown },
        ).plus((0 until rows.childCount).map { "row: " + (rows.getChildAt(it) as TextView).text.toString().replace("\n", " / ") })
            .joinToString("\n")
    }
}
