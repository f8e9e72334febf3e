/*
 * Stand-in for ML Kit's barcode scanning: ML Kit's decoder is native Android code that does not load
 * on a JVM, so the decoding is handed on to ZXing. process() decodes off the main thread and gives
 * a Task of every code found in the picture (an empty list when there is none).
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BarcodeScanning {
    private static final Executor DECODER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "barcode-decoder");
        thread.setDaemon(true);
        return thread;
    });

    private BarcodeScanning() {
    }

    /** Every format ZXing knows. */
    public static BarcodeScanner getClient() {
        // With no options, ZXing also reads formats that ML Kit does not, such as RSS-14, and
        // those codes come back with format -1.
        return image -> Tasks.call(DECODER, () -> decode(image, null));
    }

    /** Only the formats given to the options. */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            for (int wanted : options.formats) {
                if (wanted == format(format)) {
                    formats.add(format);
                }
            }
        }
        return image -> Tasks.call(DECODER, () -> decode(image, formats));
    }

    private static List<Barcode> decode(InputImage image, List<BarcodeFormat> formats) {
        ByteBuffer buffer = image.getByteBuffer();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.get(luminance);
        int width = image.getWidth();
        int height = image.getHeight();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        List<Barcode> barcodes = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (NotFoundException none) {
            return barcodes;
        }
        for (Result result : results) {
            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (ResultPoint point : result.getResultPoints()) {
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            // The box spans only ZXing's result points, which for a QR code are the centres of its
            // finder patterns, so it falls inside the code. The corners are this box's, whereas ML
            // Kit gives the code's own four corners, tilted with the code.
            Rect box = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            Point[] corners = {
                new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom),
            };
            barcodes.add(new Barcode(result.getText(), format(result.getBarcodeFormat()), box, corners));
        }
        return barcodes;
    }

    /** ML Kit's FORMAT_* value of a ZXing format; -1 (unknown) where ML Kit has none. */
    private static int format(BarcodeFormat format) {
        switch (format) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            default: return -1;
        }
    }
}
