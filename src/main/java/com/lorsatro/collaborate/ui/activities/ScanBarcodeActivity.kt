package com.lorsatro.collaborate.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.vision.barcode.Barcode
import com.lorsatro.collaborate.utilities.UtilMethods
import stubs.camera.CameraStandIn

private const val TAG = "ScanBarcodeActivity"

/**
 * Reads a barcode with the camera and hands it back to the tracking screen. The camera and its
 * barcode detector are a device; CameraStandIn stands in for them.
 */
class ScanBarcodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val code = CameraStandIn.detect()
        UtilMethods.printLogInfo(TAG, "Detected: $code")

        // TrackNowFragment reads the barcode only from a RESULT_CANCELED result. With nothing in
        // front of the camera no barcode goes back, and the fragment shows its invalid-barcode
        // dialog.
        val data = Intent()
        if (code != null) {
            val barcode = Barcode().apply {
                displayValue = code
                rawValue = code
            }
            data.putExtra("intent_barcode_number", barcode)
        }
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, ScanBarcodeActivity::class.java)
        }
    }
}
