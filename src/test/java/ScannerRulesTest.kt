/*
 * Checks the scanner plug-in's pure rules and small helpers without opening the scanner screen.
 * Covered are the path checks and outcome of scanImageByJs, how local paths are resolved, how ML
 * Kit barcodes become result lists, which permission each source needs at a given target SDK, the
 * YUV-to-NV21 copy, and the geometry that fits a picture into the preview. Each test starts the
 * host with no permissions. Anything a test grants or caches, it sets up itself.
 */
import android.Manifest
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.widget.ImageView
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.common.Barcode
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.limeScancode.BarcodeScannerUtil
import uts.sdk.modules.limeScancode.LimeScanCodeFail
import uts.sdk.modules.limeScancode.LimeScanCodeSuccess
import uts.sdk.modules.limeScancode.LimeScanImageOptionsJSONObject
import uts.sdk.modules.limeScancode.YUV420888ToNV21Copy
import uts.sdk.modules.limeScancode.calcPoint
import uts.sdk.modules.limeScancode.ContainSize
import uts.sdk.modules.limeScancode.mapContentCoordinatesToContainer
import uts.sdk.modules.limeScancode.scaleAndCenterContent
import uts.sdk.modules.limeScancode.scanImageByJs
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ScannerRulesTest {
    @Before
    fun start() = Host.start()

    @After
    fun stop() = TestHost.stop()

    /**
     * Success and failure share one list. single then fails the test if neither callback fired
     * within runUntil's wait, or if both did.
     */
    private fun scanImage(path: String): Any? {
        val results = mutableListOf<Any?>()
        scanImageByJs(LimeScanImageOptionsJSONObject().apply {
            this.path = path
            success = TestHost.callback(results)
            fail = TestHost.callback(results)
        })
        Host.runUntil { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun scanImageDeliversTheFirstCodeOrFailsOnPathsWithNoFile() {
        // One QR code in the picture gives its text with scanType "qrCode". An empty path gets its
        // own message. http and data: paths share the message for paths that name no local file.
        val success = scanImage(TestHost.picture("hello").path) as LimeScanCodeSuccess
        assertEquals("hello" to "qrCode", success.result to success.scanType)
        assertEquals("路径不能为空", (scanImage("") as LimeScanCodeFail).errMsg)
        assertEquals("路径无法识别", (scanImage("http://example.com/a.png") as LimeScanCodeFail).errMsg)
        assertEquals("路径无法识别", (scanImage("data:image/png;base64,AAAA") as LimeScanCodeFail).errMsg)
    }

    @Test
    fun resourcePathTakesLocalFilesOnly() {
        assertNull(BarcodeScannerUtil.getResourcePath("https://example.com/a.png"))
        assertNull(BarcodeScannerUtil.getResourcePath("<svg></svg>"))
        assertNull(BarcodeScannerUtil.getResourcePath("data:image/png;base64,AAAA"))
        assertEquals("/sdcard/a.png", BarcodeScannerUtil.getResourcePath("file:///sdcard/a.png"))
        assertEquals("/data/a.png", BarcodeScannerUtil.getResourcePath("/data/a.png"))
        assertEquals(
            File(Host.application.filesDir, "static/a.png").path, BarcodeScannerUtil.getResourcePath("static/a.png")
        )
    }

    @Test
    fun barcodeResultsStayIndexAlignedAndTypesAreMapped() {
        // Builds a barcode whose four corner points go clockwise from the box's top-left corner.
        fun code(value: String?, format: Int, box: Rect) = Barcode(value, format, box, arrayOf(
            Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom)
        ))
        // The barcode with no value is dropped, so five of six remain. Its bounds and position are
        // dropped with it: index 1 of every list is the "e" code.
        val result = BarcodeScannerUtil.processBarcodeResults(listOf(
            code("q", Barcode.FORMAT_QR_CODE, Rect(0, 0, 10, 20)),
            code(null, Barcode.FORMAT_EAN_13, Rect(0, 0, 5, 5)),
            code("e", Barcode.FORMAT_EAN_13, Rect(10, 10, 30, 14)),
            code("p", Barcode.FORMAT_PDF417, Rect(0, 0, 4, 4)),
            code("d", Barcode.FORMAT_DATA_MATRIX, Rect(0, 0, 4, 4)),
            code("a", Barcode.FORMAT_AZTEC, Rect(0, 0, 4, 4)),
        ), "pic.png")
        assertEquals("pic.png", result.url)
        assertEquals(listOf("q", "e", "p", "d", "a"), result.text)
        // QR maps to qrCode, PDF417 to pdf417 and Data Matrix to datamatrix. EAN-13 and Aztec both
        // map to barCode.
        assertEquals(listOf("qrCode", "barCode", "pdf417", "datamatrix", "barCode"), result.scanType)
        val bound = result.bounds[1]
        // For the "e" code's box Rect(10, 10, 30, 14): width is 30 − 10 = 20, height is 14 − 10 =
        // 4, centreX is (10 + 30) / 2 = 20 and centreY is (10 + 14) / 2 = 12.
        assertEquals(listOf<Number>(20, 4, 20, 12), listOf(bound.width, bound.height, bound.centerX, bound.centerY))
        assertEquals(listOf(listOf(10, 10), listOf(30, 10), listOf(30, 14), listOf(10, 14)), result.position[1])
        assertEquals(5, result.position.size)
    }

    @Test
    fun permissionsAreCameraOrPhotosByTargetSdk() {
        fun granted(type: String): Boolean {
            var answer: Boolean? = null
            // The answer is read right after then, so this helper works only while the promise
            // settles synchronously. If it does not, answer!! throws.
            BarcodeScannerUtil.checkPermissions(type).then { answer = it }
            return answer!!
        }
        val app = shadowOf(Host.application)
        assertEquals(false, granted("camera"))
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        assertEquals(true, granted("camera"))
        // Target SDK 34 (the manifest's) asks for READ_MEDIA_IMAGES.
        assertEquals(false, granted("photo"))
        // The target SDK is read once and cached: forget it, before and after (other tests share the cache).
        val cache = BarcodeScannerUtil::class.java.getDeclaredField("targetSdkVersion").apply { isAccessible = true }
        cache.set(null, null)
        shadowOf(Host.application.packageManager)
            .getInternalMutablePackageInfo(Host.application.packageName).applicationInfo!!.targetSdkVersion = 32
        assertEquals(true, granted("photo"))
        cache.set(null, null)
    }

    @Test
    fun nv21CopySkipsRowPaddingAndThePixelStride() {
        // 4x4 frame, Y rows of stride 6; U and V rows of stride 6 with pixel stride 2.
        val y = ByteBuffer.wrap(ByteArray(22) { i -> if (i % 6 < 4) (i / 6 * 4 + i % 6 + 1).toByte() else 99 })
        val u = ByteBuffer.wrap(byteArrayOf(10, 0, 11, 0, 99, 99, 12, 0, 13))
        val v = ByteBuffer.wrap(byteArrayOf(20, 0, 21, 0, 99, 99, 22, 0, 23))
        // The numbers after the buffers are the 4×4 size, the row strides of 6 and the pixel
        // stride of 2, as described above.
        val nv21 = YUV420888ToNV21Copy(y, u, v, 4, 4, 6, 6, 2)
        // Y comes out packed as 1 to 16. The chroma follows interleaved, one byte from the first
        // buffer then one from the second: 10, 20, 11, 21 and so on. The padding and the skipped
        // bytes of pixel stride 2 never appear.
        val expected = ByteArray(16) { (it + 1).toByte() } + byteArrayOf(10, 20, 11, 21, 12, 22, 13, 23)
        assertArrayEquals(expected, nv21)
    }

    @Test
    fun contentIsFittedCentredAndMappedIntoThePreview() {
        // The scale is min(1080 / 1000, 1920 / 1000) = 1.08, so the content becomes 1080 × 1080.
        // That leaves offsetX = 0 and offsetY = (1920 − 1080) / 2 = 420.
        val fit = scaleAndCenterContent(ContainSize(1080, 1920), ContainSize(1000, 1000))
        assertEquals(listOf(1.08, 0.0, 420.0), listOf(fit.scale, fit.offsetX, fit.offsetY).map { it.toDouble() })
        val point = mapContentCoordinatesToContainer(500, 500, fit)
        // The point maps as 500 × 1.08 + 0 = 540 and 500 × 1.08 + 420 = 960.
        assertEquals(listOf(540.0, 960.0), listOf(point.x, point.y).map { it.toDouble() })

        val image = ImageView(Host.application).apply {
            setImageDrawable(ShapeDrawable().apply { intrinsicWidth = 1000; intrinsicHeight = 1000 })
        }
        // layout gives the preview its size without attaching it to a window. The image's size
        // comes from the drawable's intrinsic 1000 × 1000.
        val preview = PreviewView(Host.application).apply { layout(0, 0, 1080, 1920) }
        val upright = calcPoint(image, preview, 250, 500, 0)
        // Upright, x maps to 250 × 1.08 = 270 and y to 500 × 1.08 + 420 = 960.
        assertEquals(listOf(270.0, 960.0), listOf(upright.x, upright.y).map { it.toDouble() })
        val rotated = calcPoint(image, preview, 250, 500, 90)
        // At 90 degrees, y is still 960, but x becomes 810. That is 1080 − 270, or (1000 − 250) ×
        // 1.08.
        assertEquals(listOf(810.0, 960.0), listOf(rotated.x, rotated.y).map { it.toDouble() })
    }
}
