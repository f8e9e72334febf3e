/*
 * Runs every exported function of the device-identifier and scanner plug-ins once under
 * Robolectric and prints each answer, so a person can read what the plug-ins return. Host.start
 * must come first: it grants the permissions and hands the application and activity to UTSAndroid
 * before any plug-in call. Asynchronous answers arrive through UTSCallback objects built by
 * callback. Waits on them go through Host.runUntil, which advances the paused main looper while
 * the decoder works on its own threads.
 */
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.dallarel.mingshangfu.wxapi.WXEntryActivity
import com.dallarel.mingshangfu.wxapi.WXPayEntryActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.CZDeviceId.generateUUIDByJs
import uts.sdk.modules.CZDeviceId.getDeviceIdByJs
import uts.sdk.modules.CZDeviceId.getDeviceInfoByJs
import uts.sdk.modules.CZDeviceId.getImeiOrMeidByJs
import uts.sdk.modules.CZDeviceId.getMacAddressByJs
import uts.sdk.modules.CZDeviceId.getOAIDByJs
import uts.sdk.modules.CZDeviceId.getOAIDSyncByJs
import uts.sdk.modules.CZDeviceId.getSerialByJs
import uts.sdk.modules.CZDeviceId.getUniqueDeviceIdByJs
import uts.sdk.modules.CZDeviceId.initSDKByJs
import uts.sdk.modules.limeScancode.LimeScanCodeOptionsJSONObject
import uts.sdk.modules.limeScancode.LimeScanImageOptionsJSONObject
import uts.sdk.modules.limeScancode.scanCodeByJs
import uts.sdk.modules.limeScancode.scanImageByJs
import kotlin.random.Random

/**
 * The start: plays the host's part (the app's script runtime) under Robolectric and prints what
 * the plug-ins give back. Run: mvn -q test -Dtest=HostExample -Dpicture=PATH
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Several arguments are joined with ", ". Strings print as they are and anything else as its
     * JSON text. When a list is given, the same text is added to it, so a wait loop can see that
     * the callback fired.
     */
    private fun callback(name: String, results: MutableList<String>? = null) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            val text = args.joinToString { if (it is String) it else JSON.stringify(it)!! }
            println("$name -> $text")
            results?.add(text)
            return null
        }
    }

    @Test
    fun run() {
        // The picture must be a file path. Without the property, error throws and the run stops
        // before the host is set up.
        val picture = System.getProperty("picture") ?: error("give the picture: -Dpicture=PATH")
        Host.start(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_PHONE_STATE)
        // A device gets its ANDROID_ID at first boot: 16 random hex digits.
        Settings.Secure.putString(Host.application.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))

        println("== device-identifier module")
        // Called before the other identifier functions, the same order the tests use when they
        // check what it prints.
        initSDKByJs()
        println("getUniqueDeviceIdByJs -> " + getUniqueDeviceIdByJs())
        println("getDeviceIdByJs -> " + getDeviceIdByJs())
        getOAIDByJs(callback("getOAIDByJs"))
        println("getOAIDSyncByJs -> " + getOAIDSyncByJs())
        getImeiOrMeidByJs(true, callback("getImeiOrMeidByJs(IMEI)"))
        getImeiOrMeidByJs(false, callback("getImeiOrMeidByJs(MEID)"))
        println("getMacAddressByJs -> " + getMacAddressByJs())
        println("getSerialByJs -> " + getSerialByJs())
        println("getDeviceInfoByJs -> " + getDeviceInfoByJs())
        println("generateUUIDByJs -> " + generateUUIDByJs())

        println("== scanner module")
        val imageResults = mutableListOf<String>()
        // Success and failure both go into imageResults, so the wait below ends on either outcome.
        // If neither fires within runUntil's 15 seconds, the example carries on regardless.
        scanImageByJs(LimeScanImageOptionsJSONObject().apply {
            path = picture
            success = callback("scanImageByJs success", imageResults)
            fail = callback("scanImageByJs fail", imageResults)
        })
        Host.runUntil { imageResults.isNotEmpty() }

        // Set before the scanner screen is created; the scanner tests rely on this property to put
        // a picture in front of the camera.
        System.setProperty("camera.picture", picture)
        val codeResults = mutableListOf<String>()
        scanCodeByJs(LimeScanCodeOptionsJSONObject().apply {
            success = callback("scanCodeByJs success", codeResults)
            fail = callback("scanCodeByJs fail", codeResults)
        })
        // Robolectric only records the activity that scanCodeByJs asked to start, so the example
        // builds it itself. If nothing was started, this line throws.
        val scannerIntent = shadowOf(Host.activity).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(scannerIntent.component!!.className) as Class<Activity>
        // setup runs create, start and resume, so the screen begins scanning at once.
        val scanner = Robolectric.buildActivity(screen, scannerIntent).setup()
        Host.runUntil { codeResults.isNotEmpty() }
        println("scanner screen closed -> " + scanner.get().isFinishing)
        // Tears the screen down so its camera and threads stop before the WeChat part runs.
        scanner.pause().stop().destroy()

        println("== WeChat callback screens")
        // Each WeChat screen gets a VIEW intent carrying a made-up code. Printing isFinishing
        // shows whether the screen closed itself after handling the intent.
        val signIn = Robolectric.buildActivity(
            WXEntryActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("wx://oauth?code=demo"))
        ).setup().get()
        println("WXEntryActivity handled it and closed -> " + signIn.isFinishing)
        val pay = Robolectric.buildActivity(
            WXPayEntryActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("wx://pay?prepayid=demo"))
        ).setup().get()
        println("WXPayEntryActivity handled it and closed -> " + pay.isFinishing)
    }
}
