/*
 * Scans images for barcodes with ML Kit and converts the detections into LimeScanCodePhotoResult
 * objects, and checks or requests the camera or image-reading permission. Images come from a file
 * path, a content Uri or a raw NV21 frame, and each is scanned by a scanner from createScanner.
 * Every result then goes through processBarcodeResults and mapBarcodeType. The path and Uri
 * variants report through a callback, while the byte-array variant and checkPermissions return
 * promises that resolve and never reject. targetSdkVersion is a lazily filled cache shared by the
 * permission check.
 */
package uts.sdk.modules.limeScancode

import android.net.Uri
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import java.io.File

open class BarcodeScannerUtil {
    companion object {

        /**
         * Wraps the path in a FileProvider Uri before ML Kit reads it. The callback runs only on
         * success, with imageUrl left empty.
         */
        public fun decodeFromFilePath(filePath : String, callback: (LimeScanCodePhotoResult) -> Unit){
            try {
                var uri = UTSAndroid.getFileProviderUri(File(filePath))
                var image = InputImage.fromFilePath(UTSAndroid.getAppContext()!!, uri!!)
                // Passing false builds a scanner with no options, so it can detect formats beyond
                // the four in createDefaultOptions.
                var scanner = createScanner(false)
                // The complete listener closes the scanner after success or failure. A failed scan
                // never invokes the callback.
                scanner.process(image).addOnSuccessListener{
                    barcodes ->
                    callback(BarcodeScannerUtil.processBarcodeResults(barcodes))
                }.addOnCompleteListener { scanner.close() }
            }catch(e: Throwable){
                // Errors thrown while building the Uri or image are only logged, so the caller's
                // callback is never called.
                console.error(e)
            }
        }

      
        /**
         * Unlike decodeFromFilePath, this variant restricts detection to the four default formats.
         */
        fun decodeFromUri(uri: Uri, callback: (LimeScanCodePhotoResult) -> Unit){
            try {
            
                val image = InputImage.fromFilePath(UTSAndroid.getAppContext()!!, uri)
                val scanner = createScanner(true)
                scanner.process(image).addOnSuccessListener{
                    barcodes ->
                    callback(BarcodeScannerUtil.processBarcodeResults(barcodes))
                }.addOnCompleteListener { scanner.close() }
            } catch (e: Throwable){
                console.error(e)
            }
        }
        /**
         * Returns null for remote URLs, inline SVG markup and data URIs, which have no local file
         * to read.
         */
        public fun getResourcePath( path: String): String? {
            if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/")) {
                return null
            }

            if (path.startsWith("file://")) {
                return path.substring(7)
            }

            // This branch and the fallback below make the same call.
            if (path.startsWith("unifile://")) {
                return UTSAndroid.convert2AbsFullPath(path)
            }

            return UTSAndroid.convert2AbsFullPath(path)
        }
        /**
         * rotation is passed to InputImage.fromByteArray as the rotation in degrees. The bytes must
         * be an NV21 frame of width by height.
         */
        public fun decodeFromByteArray(
            nv21: ByteArray,
            width: Number,
            height: Number,
            rotation: Number,
        ): UTSPromise<LimeScanCodePhotoResult>{
            // reject is never used. A failed scan resolves with null, so callers must handle a
            // null result.
            return  UTSPromise<LimeScanCodePhotoResult> { resolve, _ ->
                val image = InputImage.fromByteArray(
                    nv21,
                    width.toInt(),
                    height.toInt(),
                    rotation.toInt(),
                    InputImage.IMAGE_FORMAT_NV21
                )

                val scanner = createScanner(true)
                scanner.process(image)
                    .addOnSuccessListener {
                            barcodes -> 
                            // 处理扫描结果
                            val scanResult = BarcodeScannerUtil.processBarcodeResults(barcodes)
                            resolve(scanResult)
                    }
                    .addOnFailureListener { e ->
                        // 处理扫描失败
                        resolve(null)
                    }
                    .addOnCompleteListener { scanner.close() }
            }

        }

      

        /**
         * Any type other than "camera" is treated as a request to read images.
         */
        public fun checkPermissions(type: String = "camera"): UTSPromise<Boolean> {

            val permission : UTSArray<String>
            if (type == "camera"){
                permission = _uA("android.permission.CAMERA");
            } else {
                // Targets of 33 and above ask for READ_MEDIA_IMAGES, and older targets ask for
                // READ_EXTERNAL_STORAGE.
                if (BarcodeScannerUtil.getTargetSdkVersion().toInt() >= 33) {
                    permission = _uA("android.permission.READ_MEDIA_IMAGES");
                } else {
                    permission = _uA("android.permission.READ_EXTERNAL_STORAGE");
                }
            }
            // Resolves true at once if the permission is already granted. Otherwise it resolves
            // with the grant outcome, or false on denial, and never rejects.
            return UTSPromise<Boolean> { resolve, reject ->
                    if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permission)) {
                        resolve(true);
                    } else {
                        UTSAndroid.requestSystemPermission( UTSAndroid.getUniActivity()!!,
                            permission,
                            { allRight: Boolean, _: UTSArray<String> ->
                                resolve(allRight);
                            },
                            { _, _ ->
                                resolve(false)
                            });

                    }
                }
        }

        // 获取targetSdkVersion
        private var targetSdkVersion : Number? = null;

        /**
         * Reads the app's targetSdkVersion once and caches it in the companion field.
         */
        private fun getTargetSdkVersion(): Number{
            if(targetSdkVersion == null){
                try{
                    val packageManager = UTSAndroid.getAppContext()!!.getPackageManager()
                    val packageInfo = packageManager.getPackageInfo(UTSAndroid.getAppContext()!!.getPackageName(), 0)
                    this.targetSdkVersion = packageInfo!!.applicationInfo?.targetSdkVersion ?: 0
                }catch (e: Throwable){
                    console.error("获取 targetSdkVersion 失败:",e.message)
                    // Caching 0 on failure means the lookup is not retried, and checkPermissions
                    // then falls back to READ_EXTERNAL_STORAGE.
                    this.targetSdkVersion = 0
                }
            }
            return this.targetSdkVersion ?: 0
        }

        /**
         * 创建默认的BarcodeScannerOptions对象
         *
         * @return BarcodeScannerOptions 默认配置的扫描器选项
         */
        public fun createDefaultOptions(): BarcodeScannerOptions {
            // These four formats are the only ones a scanner built with useDefaultOptions true can
            // report.
            return BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODABAR,
            ).build()
        }
    /**
     * 处理扫描到的条码结果并转换为LimeScanCodePhotoResult格式
     *
     * @param barcodes 扫描到的条码列表
     * @param imageUrl 图片路径
     * @return LimeScanCodePhotoResult 转换后的扫描结果
     */
        public fun processBarcodeResults(barcodes: List<Barcode>,imageUrl: String? = null): LimeScanCodePhotoResult {
            // The four arrays are parallel, so index i in each describes the same barcode.
            val scanCodeLocation : UTSArray<UTSArray<UTSArray<Number>>> = UTSArray()
            val scanResultBound : UTSArray<LimeScanCodePhotoResultBound> = UTSArray()
            val scanValues : UTSArray<String> = UTSArray()
            val scanTypes : UTSArray<String> = UTSArray()

            for (barcode in barcodes) {
                // 获取条码边界框
                val bounds = barcode.getBoundingBox()
                val cornerPoints = barcode.getCornerPoints()
                val rawValue = barcode.getRawValue() // 条码内容
                val barcodeFormat = barcode.getFormat() // 条码类型

                // A barcode missing its value, box or corners is dropped from all four arrays. For
                // example, two detections where one lacks a raw value give arrays of length 1.
                if (rawValue != null && bounds != null && cornerPoints != null) {
                    // 添加坐标信息
                    val points : UTSArray<UTSArray<Number>> = UTSArray()
                    for (point in cornerPoints) {
                        points.push(_uA<Number>(point.x, point.y))
                    }
                    scanCodeLocation.push(points)

                    // 添加边界信息
                    scanResultBound.push(
                        LimeScanCodePhotoResultBound(
                            bounds.width(),
                            bounds.height(),
                            bounds.centerX(),
                            bounds.centerY()
                        )
                    )
                    // 添加扫描结果和类型
                    scanValues.push(rawValue)
                    scanTypes.push(BarcodeScannerUtil.mapBarcodeType(barcodeFormat))
                }
            }

            // A null imageUrl is stored as an empty string.
            return LimeScanCodePhotoResult(imageUrl ?: "",scanCodeLocation, scanResultBound, scanValues, scanTypes)
        }
        /**
         * True restricts the scanner to createDefaultOptions. False uses the scanner without
         * options.
         */
        public fun createScanner(useDefaultOptions: Boolean = true): BarcodeScanner {
            if (useDefaultOptions) {
                return BarcodeScanning.getClient(BarcodeScannerUtil.createDefaultOptions())
            }
            return BarcodeScanning.getClient()
        }
        /**
         * Codabar, although enabled by default, has no case here and falls to the else branch as
         * "barCode".
         */
        private fun mapBarcodeType(format: Number): String {
            return when (format) {
                // 二维码类型
                Barcode.FORMAT_QR_CODE -> "qrCode"
                // 一维码类型
                Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E -> "barCode"

                // PDF417类型
                Barcode.FORMAT_PDF417 -> "pdf417"

                // Data Matrix类型
                Barcode.FORMAT_DATA_MATRIX -> "datamatrix"

                // 其他类型归为条形码
                else -> "barCode"
            }
        }

    }
}
