import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.dallarel.mingshangfu.wxapi.WXEntryActivity
import com.dallarel.mingshangfu.wxapi.WXPayEntryActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import java.time.Duration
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
    private fun callback(name: String, results: MutableList<String>? = null) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            val text = args.joinToString { if (it is String) it else JSON.stringify(it)!! }
            println("$name -> $text")
            results?.add(text)
            return null
        }
    }

    private fun runMainLooperUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val picture = System.getProperty("picture") ?: error("give the picture: -Dpicture=PATH")
        val application = RuntimeEnvironment.getApplication()
        // The scanner screen animates without end: frames are drawn only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // Robolectric's media player plays any sound it is told the length of.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(150, 0) }
        shadowOf(application).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_PHONE_STATE
        )
        // A device gets its ANDROID_ID at first boot: 16 random hex digits.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
        val hostActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setHost(application, hostActivity)

        println("== device-identifier module")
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
        scanImageByJs(LimeScanImageOptionsJSONObject().apply {
            path = picture
            success = callback("scanImageByJs success", imageResults)
            fail = callback("scanImageByJs fail", imageResults)
        })
        runMainLooperUntil { imageResults.isNotEmpty() }

        System.setProperty("camera.picture", picture)
        val codeResults = mutableListOf<String>()
        scanCodeByJs(LimeScanCodeOptionsJSONObject().apply {
            success = callback("scanCodeByJs success", codeResults)
            fail = callback("scanCodeByJs fail", codeResults)
        })
        shadowOf(Looper.getMainLooper()).idle()
        val scannerIntent = shadowOf(hostActivity).nextStartedActivityForResult.intent
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(scannerIntent.component!!.className) as Class<Activity>
        val scanner = Robolectric.buildActivity(screen, scannerIntent).setup()
        runMainLooperUntil { codeResults.isNotEmpty() }
        println("scanner screen closed -> " + scanner.get().isFinishing)
        scanner.pause().stop().destroy()

        println("== WeChat callback screens")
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
