package zxing.library;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/**
 * Stand-in for the zxing-lib scanner's callback (a camera scanner library not served here): told
 * on the main thread about each decoded code.
 */
public interface DecodeCallback {
    void handleBarcode(Result result, Bitmap barcode, float scaleFactor);
}
