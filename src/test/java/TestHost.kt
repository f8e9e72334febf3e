/*
 * Offers test-only helpers beside Host. They clear the system properties tests set, draw pictures
 * of barcodes with ZXing, collect callback arguments into lists, and send synthetic touch events
 * to views.
 */
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dcloud.uts.UTSCallback
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** What the tests need beside the host's part (Host). */
object TestHost {
    /**
     * These are the only two properties the tests set, and each test class calls this after every
     * test.
     */
    fun stop() {
        System.clearProperty("camera.picture")
        System.clearProperty("oaid")
    }

    /** A picture of the given codes side by side, made with ZXing's encoder. */
    fun picture(vararg texts: String, format: BarcodeFormat = BarcodeFormat.QR_CODE): File {
        // Each code is 240 × 240 and placed side by side, so a picture of two codes is 480 × 240.
        // Set modules are black and others white. With no texts, the width is 0 and BufferedImage
        // throws.
        val image = BufferedImage(texts.size * 240, 240, BufferedImage.TYPE_INT_RGB)
        texts.forEachIndexed { i, text ->
            val matrix = MultiFormatWriter().encode(text, format, 240, 240)
            for (y in 0 until 240) for (x in 0 until 240) {
                image.setRGB(i * 240 + x, y, if (matrix[x, y]) 0 else 0xffffff)
            }
        }
        // The file is a temp PNG, deleted when the JVM exits.
        return File.createTempFile("code", ".png").apply {
            deleteOnExit()
            ImageIO.write(image, "png", this)
        }
    }

    fun callback(results: MutableList<Any?>) = object : UTSCallback() {
        // Expects exactly one argument per call, since single throws otherwise. It returns add's
        // Boolean to the caller.
        override fun invoke(vararg args: Any?): Any? = results.add(args.single())
    }

    /**
     * Down time and event time are the same. The coordinates are view-local and default to the
     * top-left corner.
     */
    fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /** A press long enough to count as a click. */
    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        // The wait is in real time. Each event takes its time from SystemClock.uptimeMillis when
        // it is dispatched.
        Thread.sleep(60)
        touch(view, MotionEvent.ACTION_UP)
    }
}
