package com.ru.autoins.profile

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The capture screen that IntentIntegrator opens for the policy's QR code.
 */
class QrScannerActivity : CaptureActivity()
