import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Plays the host's part for the tests, as HostExample does for the start. */
object TestHost {
    lateinit var application: Application
    lateinit var activity: Activity

    fun start(vararg permissions: String) {
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setHost(application, activity)
    }

    fun stop() {
        System.clearProperty("camera.picture")
        System.clearProperty("oaid")
    }

    /** Moves the clock in frames until done, while the decoder and the camera work in real time. */
    fun runUntil(millis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            idle(16)
            Thread.sleep(5)
        }
        return done()
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A picture of the given codes side by side, made with ZXing's encoder. */
    fun picture(vararg texts: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): File {
        val image = BufferedImage(texts.size * 240, 240, BufferedImage.TYPE_INT_RGB)
        texts.forEachIndexed { i, text ->
            val matrix = MultiFormatWriter().encode(text, format, 240, 240)
            for (y in 0 until 240) for (x in 0 until 240) {
                image.setRGB(i * 240 + x, y, if (matrix[x, y]) 0 else 0xffffff)
            }
        }
        return File.createTempFile("code", ".png").apply {
            deleteOnExit()
            ImageIO.write(image, "png", this)
        }
    }

    fun callback(results: MutableList<Any?>) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = results.add(args.single())
    }

    fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /** A press long enough to count as a click. */
    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        Thread.sleep(60)
        touch(view, MotionEvent.ACTION_UP)
    }
}
