// Stand-in for the app's script runtime (the host), which loads the plug-ins on a phone and is
// not served by any registry: only the members that the plug-ins call.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

object UTSAndroid {
    private var application: Application? = null
    private var uniActivity: Activity? = null

    /** The host's side: hands in the application and its current activity. */
    fun setHost(application: Application?, activity: Activity?) {
        this.application = application
        this.uniActivity = activity
    }

    fun getAppContext(): Context? = application

    fun getUniActivity(): Activity? = uniActivity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean {
        return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /** Answers from the device's permission state: granted when all are held, else the missing ones. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (Boolean, UTSArray<String>) -> Unit,
        denied: (Boolean, UTSArray<String>) -> Unit,
        showTip: Boolean = false
    ) {
        val missing = UTSArray(permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })
        if (missing.isEmpty()) granted(true, permissions) else denied(false, missing)
    }

    /** The host's own OAID lookup reads the same device setting as the OAID library. */
    fun getOAID(): String = System.getProperty("oaid", "")

    fun getFileProviderUri(file: File): Uri = Uri.fromFile(file)

    fun convert2AbsFullPath(path: String): String {
        return if (File(path).isAbsolute) path else File(application!!.filesDir, path).path
    }

    fun getDispatcher(name: String?): Dispatcher = Dispatcher

    /** Runs tasks on the main thread. */
    object Dispatcher {
        fun async(action: (Any?) -> Unit, param: Any?) {
            Handler(Looper.getMainLooper()).post { action(param) }
        }
    }
}
