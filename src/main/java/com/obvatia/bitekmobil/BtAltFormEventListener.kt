package com.obvatia.bitekmobil

import android.content.Intent
import com.google.android.gms.maps.GoogleMap

// BtAltForm'un etkinlik sonucu ve harita hazır olaylarını dinler
interface BtAltFormEventListener {
    fun MapReady(googleMap: GoogleMap?) {}
    fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
