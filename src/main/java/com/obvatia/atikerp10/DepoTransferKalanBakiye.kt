package com.obvatia.atikerp10

import android.app.Dialog
import android.os.Bundle
import android.view.View
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery

// depo transferinde carinin (cariKodu) kalan bakiye fişi: açılınca DepoTransferKalanBakiyeYazdirRunnable fişi hazırlayıp gösterir
class DepoTransferKalanBakiye : BtAltForm() {
    var cariKodu = ""
    var carininBakiyesi = ""
    // fiş satırının genişliği, başlıklar bu genişlikte ortalanır
    val FisKarakterSayisi = 44
    lateinit var fisDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cariKodu = intent.getStringExtra("cariKodu") ?: ""
        Thread(DepoTransferKalanBakiyeYazdirRunnable(this)).start()
    }

    // tasarım satırının sorgusu serviste çalışır, değeri valueText kolonundadır
    fun FisQry(qryText: String, valueText: String): String {
        val q = BtQuery()
        q.btUseWebServis = true
        q.SQL.setText(qryText)
        q.Open()
        return q.FieldByName(valueText).AsString()
    }

    // tasarımdaki alan adının değeri; bilinmeyen ad olduğu gibi yazılır
    fun FisDegerAl(valueText: String): String = when (valueText) {
        "CARI_KODU" -> cariKodu
        "BAKIYE" -> carininBakiyesi
        else -> valueText
    }

    fun yazdir(text: String) = PrintButtonClickListener(this, fisDialog, text).onClick(null)
}

// fiş hazırlanırken bekleme göstergesi
class DepoTransferKalanBakiyeProgressRunnable(private val yazdirRunnable: DepoTransferKalanBakiyeYazdirRunnable) : Runnable {
    override fun run() = yazdirRunnable.bakiye.ProgressStart("Lütfen Bekleyiniz..")
}

// fiş kapatılınca ekran da kapanır
class DepoTransferKalanBakiyeKapatListener(private val yazdirRunnable: DepoTransferKalanBakiyeYazdirRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        yazdirRunnable.bakiye.fisDialog.dismiss()
        yazdirRunnable.bakiye.finish()
    }
}
