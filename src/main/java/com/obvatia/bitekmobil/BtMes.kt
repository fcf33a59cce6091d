package com.obvatia.bitekmobil

import android.content.Context
import androidx.appcompat.app.AlertDialog

interface BtMesEventListener {
    fun BtMesTamamClick() {}
    fun BtMesEvetClick() {}
}

// başlıklı bilgi mesajı; Tamam'a basılınca listener.BtMesTamamClick çağrılır
fun BtMes(baslik: String?, mesaj: String, context: Context? = appContext, listener: BtMesEventListener? = null) {
    AlertDialog.Builder(context!!)
            .setTitle(baslik)
            .setMessage(mesaj)
            .setCancelable(false)
            .setPositiveButton("Tamam") { _, _ -> listener?.BtMesTamamClick() }
            .show()
}
