package com.valratro.alansdk.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.R;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import org.greenrobot.eventbus.EventBus;

/**
 * An activity that scans a QR code with the camera.
 * Once a code is recognized, its text is returned to the caller activity as the activity result
 * in the "BARCODE" extra, and a BarcodeEvent is posted when the event bus is enabled.
 */
public class QRScanActivity extends AppCompatActivity {

    private CodeScanner mCodeScanner;

    private static final int PERMISSION_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        TextView versionText = findViewById(R.id.version_text);
        versionText.setText(Alan.getInstance(this).getVersion());

        // The scanner is created only once camera permission is granted. Otherwise it is
        // requested, and the scanner starts from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(QRScanActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(QRScanActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE);
        } else {
            initCodeScanner();
        }
    }

    private void initCodeScanner() {
        final CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // setResult and finish run on the UI thread, regardless of which thread delivers
                // the decode.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBarcodeRecognized(result.getText());
                    }
                });
            }
        });
        mCodeScanner.startPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This is the only permission request the activity makes, so requestCode is not checked.
        // On denial the activity stays open without a scanner.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCodeScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview that onPause released.
        if (mCodeScanner != null) {
            mCodeScanner.startPreview();
        }
    }

    @Override
    protected void onPause() {
        // mCodeScanner is null when permission was never granted, since it is created only in
        // initCodeScanner.
        if (mCodeScanner != null) {
            mCodeScanner.releaseResources();
        }
        super.onPause();
    }

    /**
     * Passes result back to old activity, which could listen for it as activityForResult or via the EventBus interface
     * @param text data output in QRCode
     */
    private void onBarcodeRecognized(String text) {
        Intent intent = new Intent();
        intent.putExtra("BARCODE", text);
        // The event is posted in addition to the result intent, before the activity finishes, so
        // listeners of either kind receive the text.
        if (Alan.QR_EVENT_BUS_ENABLED) {
            EventBus.getDefault().post(new BarcodeEvent(text));
        }
        // Callers read the scanned text from the "BARCODE" extra.
        setResult(RESULT_OK, intent);
        finish();
    }
}
