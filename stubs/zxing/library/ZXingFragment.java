package zxing.library;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the zxing-lib camera scanner fragment (a camera: a device). It shows an empty
 * preview; onFrame stands for a camera frame: the image is decoded with ZXing core in the format
 * set by setQRCodeFormat ("qrcode" QR, "qrcode39" CODE_39, "qrcode128" CODE_128) and a decoded
 * code goes to the callback on the main thread. Scanning then pauses until restartScanningIn.
 */
public class ZXingFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mFormat = "qrcode";
    private DecodeCallback mCallback;
    private boolean mScanning = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public void setQRCodeFormat(String format) {
        mFormat = format;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        mCallback = callback;
    }

    public void restartScanningIn(int millis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanning = true;
            }
        }, millis);
    }

    /**
     * A camera frame. @return whether a code was decoded and handed to the callback; frames are
     * ignored while scanning is paused.
     */
    public boolean onFrame(final Bitmap frame) {
        if (!mScanning || mCallback == null) {
            return false;
        }
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(toBarcodeFormat(mFormat)));
        final Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels))), hints);
        } catch (NotFoundException e) {
            return false;
        }
        mScanning = false;
        final DecodeCallback callback = mCallback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.handleBarcode(result, frame, 1f);
            }
        });
        return true;
    }

    private static BarcodeFormat toBarcodeFormat(String format) {
        if ("qrcode39".equals(format)) {
            return BarcodeFormat.CODE_39;
        }
        if ("qrcode128".equals(format)) {
            return BarcodeFormat.CODE_128;
        }
        return BarcodeFormat.QR_CODE;
    }
}
