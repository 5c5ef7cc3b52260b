/*
 * Subclasses the barcode scanner's CaptureActivity without adding or overriding anything.
 */
package com.talsato.smsgateway

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
