/*
 * Top-level functions for a scanning module. scanCode first awaits
 * BarcodeScannerUtil.checkPermissions(); only a true result calls launchQRCodeScanner, which
 * stores mode flags and the options in module-level vars and posts a ScannerLauncher to the UI
 * thread. scanImage instead resolves a file path and decodes it through BarcodeScannerUtil. The
 * remaining helpers map image or crop coordinates onto a PreviewView, build a looping scan-line
 * animation, and repack camera YUV planes into one byte array. The ByJs variants copy JSON option
 * objects into typed options before delegating.
 */
package uts.sdk.modules.limeScancode

import android.graphics.Matrix
import android.media.Image
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.times

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidParameterException

import uts.sdk.modules.limeScanCode.R

 /**
  * These five vars are overwritten by launchQRCodeScanner on every launch, so they reflect only
  * the most recent call.
  */
 var isCameraOnlyMode: Boolean = false// 是否仅从相机扫码
 var isContinuousMode: Boolean = false// 是否为连续扫码模式
 var continuousInterval: Number = 1000// 连续扫码间隔（毫秒）
 var rootContainerView: RelativeLayout? = null
 var scanCodeOptions: LimeScanCodeOptions? = null
val scanImage: (options: LimeScanImageOptions?) -> Unit = fun(
	options: LimeScanImageOptions?
): Unit {

	// ifEmpty turns "" into null, so both a null and an empty path fail. When options itself is
	// null, no callback exists and the function just returns Unit.
	options?.path?.ifEmpty { null } ?: return options?.fail?.invoke(LimeScanCodeFail(
		"路径不能为空"
	)) ?: Unit
	// The fail branch runs only when getResourcePath returns null, because the let block yields a
	// non-null Unit whenever a path is resolved.
	BarcodeScannerUtil.getResourcePath(options.path)?.let(fun(imgFile: String){
		BarcodeScannerUtil.decodeFromFilePath(
			imgFile, fun(res){
			// Only the first entry of res.text and res.scanType is reported.
			options.success?.invoke(LimeScanCodeSuccess(res.text[0], res.scanType[0]))
		} 
		)
	})
	 ?: return options.fail?.invoke(LimeScanCodeFail(
		"路径无法识别"
	)) ?: Unit
}

fun launchQRCodeScanner(
	options: LimeScanCodeOptions?
): Boolean {
	isCameraOnlyMode = options?.onlyFromCamera == true
	isContinuousMode = options?.continuous == true
	// A missing interval falls back to 1000 ms.
	continuousInterval = options?.continuousInterval ?: 1000

	scanCodeOptions = options

    // The !! throws if no uni activity is available. The method returns true as soon as the
    // launcher is posted, before any scan happens.
    UTSAndroid.getUniActivity()!!.runOnUiThread(ScannerLauncher())

    return true
}

/**
 * Builds a perspective matrix that maps the drawable's intrinsic corners onto the preview's
 * corners. The target corner list is rotated by rotationDegrees/90 corners, so 90 gives an offset
 * of 2 floats. Source top-left (0,0) then maps to preview top-right (width,0).
 */
fun getCorrectionMatrixByimgUri(
	imgView: ImageView,
	previewView: PreviewView,
	rotationDegrees: Number
): Matrix {
	try {
		val srcMatrix = Matrix()
		val sourceCorners = floatArrayOf(
			0f, 0f,
			imgView.drawable!!.intrinsicWidth.toFloat(), 0f,
			imgView.drawable!!.intrinsicWidth.toFloat(), imgView.drawable!!.intrinsicHeight.toFloat(),
			0f, imgView.drawable!!.intrinsicHeight.toFloat()

		)

		val targetCorners = floatArrayOf(
			0f, 0f,
			previewView.width.toFloat(), 0f,
			previewView.width.toFloat(), previewView.height.toFloat(),
			0f, previewView.height.toFloat()
		)

		// 应用旋转补偿
		val rotationOffset = rotationDegrees / 90 * 2
		val rotatedTargetCorners = targetCorners.clone()
		for (i in sourceCorners.indices) {
			// Wrapping modulo 8 keeps the index within the four x,y pairs. At 270 the offset is 6,
			// so index 4 reads rotated[2].
			val newIndex = (i + rotationOffset) % 8
			targetCorners[i] = rotatedTargetCorners[newIndex.toInt()]
		}
		// 设置变换矩阵
		srcMatrix.setPolyToPoly(
			sourceCorners, 0,
			targetCorners, 0,
			4
		)
		return srcMatrix
	}
	 catch (e: InvalidParameterException) {
		throw (e)
	}
}
/**
 * Same corner rotation as getCorrectionMatrixByimgUri, but the source quad is the ImageProxy crop
 * rect. The rotation comes from the frame's ImageInfo, so offsets are whole multiples of 2.
 */
fun getCorrectionMatrix(
	imageProxy: ImageProxy,
	previewView: PreviewView
): Matrix {
	try {
		val cropRect = imageProxy.getCropRect()
		val rotationDegrees = imageProxy.getImageInfo().getRotationDegrees()
		val srcMatrix = Matrix()
		val sourceCorners = floatArrayOf(
			cropRect.left.toFloat(), cropRect.top.toFloat(),
			cropRect.right.toFloat(), cropRect.top.toFloat(),
			cropRect.right.toFloat(), cropRect.bottom.toFloat(),
			cropRect.left.toFloat(), cropRect.bottom.toFloat()

		)
		val targetCorners = floatArrayOf(
			0f, 0f,
			previewView.width.toFloat(), 0f,
			previewView.width.toFloat(), previewView.height.toFloat(),
			0f, previewView.height.toFloat()
		)

		// 应用旋转补偿
		val rotationOffset = rotationDegrees / 90 * 2
		val rotatedTargetCorners = targetCorners.clone()
		for (i in sourceCorners.indices) {
			val newIndex = (i + rotationOffset) % 8
			targetCorners[i] = rotatedTargetCorners[newIndex]
		}
		// 设置变换矩阵
		srcMatrix.setPolyToPoly(
			sourceCorners, 0,
			targetCorners, 0,
			4
		)
		return srcMatrix
	}
	 catch (e: InvalidParameterException) {
		throw (e)
	}
}
/**
 * Contain-fits the drawable into the preview and maps the point. Any nonzero rotation mirrors x
 * against the preview width. Example: preview 1080x1920 with image 1080x1440 gives scale 1 and
 * offsetY 240, so point (100,100) becomes (100,340), or (980,340) when rotated. The min/max fields
 * are always 0.
 */
fun calcPoint(
	imgView: ImageView,
	previewView: PreviewView,
	image_point_x: Number,
	image_point_y: Number,
	rotationDegrees: Number
): CoordinateBounds {
	val contentSize = ContainSize(imgView.drawable!!.intrinsicWidth, imgView.drawable!!.intrinsicHeight)
	val containerSize = ContainSize(previewView.width, previewView.height)
	val fit = scaleAndCenterContent(containerSize, contentSize)
	val mapped = mapContentCoordinatesToContainer(image_point_x, image_point_y, fit)
	val newCorrectionCenter = CoordinateBounds(x = previewView.width - mapped.x, y = mapped.y, minx = 0, maxx = 0, miny = 0, maxy = 0)
	if (numberEquals(rotationDegrees, 0)) {
		return CoordinateBounds(x = mapped.x, y = mapped.y, minx = 0, maxx = 0, miny = 0, maxy = 0)
	}
	return newCorrectionCenter
}
/**
 * 将内容坐标映射到容器坐标
 * 
 * @param contentX 内容坐标X
 * @param contentY 内容坐标Y
 * @param fit 缩放和居中计算结果
 * @returns 容器坐标（相对于容器左上角）
 */
fun mapContentCoordinatesToContainer(contentX: Number, contentY: Number, fit: ContainScale): ContainPoint {
	val containerX = contentX * fit.scale + fit.offsetX
	val containerY = contentY * fit.scale + fit.offsetY
	return ContainPoint(containerX, containerY)
}
/**
 * 将内容尺寸适配到容器中适合该内容的缩放比例和居中偏移
 * 
 * @param container 容器的尺寸（宽度和高度）
 * @param content 内容的尺寸（宽度和高度）
 * @returns 缩放比例和居中偏移量
 */
fun scaleAndCenterContent(container: ContainSize, content: ContainSize): ContainScale {
	// Taking the smaller ratio keeps the whole content inside the container. Example: container
	// 1080x1920 with content 540x540 gives ratios 2 and 3.56, so scale is 2, offsetX is 0 and
	// offsetY is (1920-1080)/2 = 420.
	val scaleWidth = container.width / content.width
	val scaleHeight = container.height / content.height
	val scale = Math.min(scaleWidth, scaleHeight)
	val centeredOffsetX = (container.width - content.width * scale) / 2
	val centeredOffsetY = (container.height - content.height * scale) / 2
	return ContainScale(scale = scale, offsetX = centeredOffsetX, offsetY = centeredOffsetY)
}
fun createScanLineLayoutListener(
	scanLine: ImageView,
	boxWrap: RelativeLayout
): View.OnLayoutChangeListener {
	scanLine.setImageResource(R.drawable.icon_scan_line)
	// Sizes and margins pass through px2dp, which multiplies by display density. The negative top
	// margin starts the line above the box.
	val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px2dp(10).toInt())
	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
	layoutParams.topMargin = px2dp(-32).toInt()
	layoutParams.leftMargin = px2dp(16).toInt()
	layoutParams.rightMargin = px2dp(16).toInt()
	scanLine.setLayoutParams(layoutParams)
	scanLine.setScaleType(ImageView.ScaleType.CENTER_CROP)
	val scanLineLayoutListener = object : View.OnLayoutChangeListener{
		override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
			// The height comes from the view the listener is attached to. Layouts with zero height
			// are ignored until a real size arrives.
			val boxHeight = bottom - top
			if (boxHeight > 0) {
				// The line slides from 20% to 80% of the height, so a 500 px box animates from 100
				// to 400.
				val translateAnimation = TranslateAnimation(0f, 0f, (boxHeight * 0.2).toInt().toFloat(), (boxHeight * 0.8).toInt().toFloat())
				translateAnimation.setDuration(1800)
				translateAnimation.setRepeatCount(0)
				val alphaAnimation = AlphaAnimation(1f, 0f)
				alphaAnimation.setDuration(360)
				// The fade starts at 1440 ms and lasts 360 ms, so it ends together with the 1800
				// ms slide.
				alphaAnimation.setStartOffset(1440)
				val animationSet = AnimationSet(false)
				animationSet.addAnimation(translateAnimation)
				animationSet.addAnimation(alphaAnimation)
				animationSet.setFillAfter(false)
				animationSet.setAnimationListener(object : Animation.AnimationListener{
					override fun onAnimationStart(anim: Animation) {
					}
					override fun onAnimationEnd(anim: Animation) {
						scanLine.clearAnimation()
						// Restarting the same set from onAnimationEnd loops the animation forever
						// even though repeatCount is 0.
						scanLine.startAnimation(animationSet)
					}
					override fun onAnimationRepeat(anim: Animation) {
					}
				})
				scanLine.startAnimation(animationSet)
				// Removal targets boxWrap, so the animation starts only once when the listener is
				// registered on boxWrap.
				boxWrap.removeOnLayoutChangeListener(this)
			}
		}
	}
	return scanLineLayoutListener
}
/**
 * 调用二维码扫描器
 * @param	options 扫码选项
 */
fun scanCodeByJs(
	options: LimeScanCodeOptionsJSONObject?
) {
	// Each callback is wrapped in a lambda that forwards to the JSON object's optional callback. A
	// null options object passes through as null.
	return scanCode(
		if (options != null) {
			LimeScanCodeOptions(
				onlyFromCamera = options.onlyFromCamera,
				scanType = options.scanType,
				continuous = options.continuous,
				continuousInterval = options.continuousInterval,
				success = (fun(success){
					options.success?.invoke(success)
				}
				),
				fail = (fun(fail){
					options.fail?.invoke(fail)
				}
				),
				complete = (fun(data){
					options.complete?.invoke(data)
				}
				)
			)
		}
		 else {
			null
		}
	)
}
/**
 * 调用二维码扫描器
 * @param	options 扫码选项
 */
val scanCode: (options: LimeScanCodeOptions?) -> Unit = fun(
	options: LimeScanCodeOptions?
): Unit {
	BarcodeScannerUtil.checkPermissions().then(fun(res: Boolean): Unit {
		// A false permission result ends the call silently, with no fail or complete callback.
		if (res) {
			launchQRCodeScanner(options)
		}
	}
)
}
/**
 * 图像扫码
 * @param	options 识别选项
 */
fun scanImageByJs(
	options: LimeScanImageOptionsJSONObject?
) {
	// Mirrors scanCodeByJs, forwarding path, scanType and the three callbacks.
	return scanImage(
		if (options != null) {
			LimeScanImageOptions(
				path = options.path,
				scanType = options.scanType,
				success = (fun(success){
					options.success?.invoke(success)
				}
				),
				fail = (fun(fail){
					options.fail?.invoke(fail)
				}
				),
				complete = (fun(data){
					options.complete?.invoke(data)
				}
				)
			)
		}
		 else {
			null
		}
	)
}
/**
 * Packs three planes into one array of width*height*3/2 bytes: all Y bytes first, then U and V
 * bytes alternating. yRowStride and uvRowStride are row strides and uvPixelStride is the pixel
 * stride; each row's padding is skipped. For example, 640x480 gives 460800 bytes, with chroma
 * starting at 307200.
 */
fun YUV420888ToNV21Copy(
	yPlane: ByteBuffer,
	uPlane: ByteBuffer,
	vPlane: ByteBuffer,
	width: Number,
	height: Number,
	yRowStride: Number,
	uvRowStride: Number,
	uvPixelStride: Number
): ByteArray {
	// Rewinding lets the copy start at byte 0 even if the buffers were read before.
	yPlane.rewind()
	uPlane.rewind()
	vPlane.rewind()
	val size = (width * height * 3 / 2).toInt()
	val data = ByteArray(size)
	// Y 数据从 0 开始写入，UV 数据从 width * height 开始交错写入
	var yCurrentPosition: Number = 0
	var uvCurrentPosition: Number = width * height
	try {
		run {
			var i: Number = 0
			while(i < height){
				var j: Number = 0
				while(j < width){
					val yIndex = (yCurrentPosition++).toInt()
					// Running out of buffer or array ends only the current row, and the padding
					// skip below still runs.
					if (size <= yIndex || !yPlane.hasRemaining()) {
						break
					}
					data[yIndex] = yPlane.get()// y
					j++
				}
				// Example: a yRowStride of 704 with width 640 skips 64 bytes. Clamping to limit
				// keeps position() from throwing near the end.
				val rowPadding = yRowStride - width * 1
				if (rowPadding > 0) {
					if (yPlane.hasRemaining()) {
						yPlane.position(Math.min(yPlane.position() + rowPadding, yPlane.limit()).toInt())
					}
				}
				i++
			}
		}
		run {
			var i: Number = 0
			while(i < height / 2){
				run {
					var j: Number = 0
					while(j < width / 2){
						val uIndex = (uvCurrentPosition++).toInt()
						if (size <= uIndex || !uPlane.hasRemaining()) {
							break
						}
						data[uIndex] = uPlane.get()// u
						// With pixel stride 2 the planes are interleaved, so one byte is skipped
						// after each sample.
						if (numberEquals(uvPixelStride, 2) && uPlane.hasRemaining()) {
							uPlane.position(Math.min(uPlane.position() + 1, uPlane.limit()).toInt())
						}
						val vIndex = (uvCurrentPosition++).toInt()
						if (size <= vIndex || !vPlane.hasRemaining()) {
							break
						}
						data[vIndex] = vPlane.get()// v
						if (numberEquals(uvPixelStride, 2) && vPlane.hasRemaining()) {
							vPlane.position(Math.min(vPlane.position() + 1, vPlane.limit()).toInt())
						}
						j++
					}
				}
				// Chroma row padding equals the row stride minus the bytes consumed, which is
				// width/2 samples times the pixel stride.
				val rowPadding = uvRowStride - width / 2 * uvPixelStride
				if (rowPadding > 0) {
					if (uPlane.hasRemaining()) {
						uPlane.position(Math.min(uPlane.position() + rowPadding, uPlane.limit()).toInt())
					}
					if (vPlane.hasRemaining()) {
						vPlane.position(Math.min(vPlane.position() + rowPadding, vPlane.limit()).toInt())
					}
				}
				i++
			}
		}
	}
	 catch (e: Throwable) {
		// On an exception the partly filled array is still returned, with unwritten bytes left at
		// 0.
		console.error("YUV转换异常", e)
	}
	return data
}
fun copyImagePlane(plane: Image.Plane): ByteBuffer {
	// The copy has the source's capacity and is a direct buffer.
	val copyBuffer = ByteBuffer.allocateDirect(plane.getBuffer().capacity())
	copyBuffer.order(ByteOrder.nativeOrder())
	// Rewinding copies from byte 0 to the source limit. put leaves the source position at its
	// limit, and the copy is rewound so readers start at 0.
	plane.getBuffer().rewind()
	copyBuffer.put(plane.getBuffer())
	copyBuffer.rewind()
	return copyBuffer
}
fun px2dp(n: Number): Number {
	// The !! throws without an app context. Example: at density 3, an input of 10 returns 30.
	val scale = UTSAndroid.getAppContext()!!.getResources().getDisplayMetrics().density
	return scale * n
}
