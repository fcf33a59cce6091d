package com.obvatia.bitekmobil

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.obvatia.BitekTools.BtCheck
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtEdit
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtImage
import com.obvatia.BitekTools.BtLabel
import com.obvatia.BitekTools.BtListBox
import com.obvatia.BitekTools.BtPanel
import com.obvatia.BitekTools.BtRadioGroup

// ekranların üstündeki bilgi satırı: kullanıcı, şirket, şube, sürüm
fun GirisBilgi(): String =
        listOf(appInfo.appUserName, appInfo.appSirket, appInfo.appSube_Kodu.toString(), appInfo.versiyon).filter { it.isNotEmpty() }.joinToString(" / ")

// görünümün altındaki bütün görünümler
fun getChildsForm(kok: View?): ArrayList<View> {
    val liste = ArrayList<View>()
    if (kok is ViewGroup) for (i in 0 until kok.childCount) {
        liste.add(kok.getChildAt(i))
        liste.addAll(getChildsForm(kok.getChildAt(i)))
    }
    return liste
}

// görünümün altındaki kit kontrolleri
fun getBtChildsForm(kok: View?): ArrayList<View> = ArrayList(getChildsForm(kok).filter {
    it is BtEdit || it is BtComboBox || it is BtCheck || it is BtRadioGroup || it is BtListBox || it is BtImage || it is BtLabel || it is BtGrid || it is BtPanel
})

// bir kontrolün bağlı olduğu alanın adı: btName, yoksa kimliğinin adı
fun BtAlanAdi(v: View): String {
    val ad = (v as? BtEdit)?.btName ?: (v as? BtComboBox)?.btName ?: ""
    return if (ad.isNotEmpty() || v.id == View.NO_ID) ad else v.resources.getResourceEntryName(v.id)
}

// adı verilen alana bağlı kontrol (BtEdit, BtComboBox, BtCheck)
fun BtAlanBul(kok: View?, alan: String): View? = getChildsForm(kok).firstOrNull {
    (it is BtEdit || it is BtComboBox || it is BtCheck) && BtAlanAdi(it).equals(alan, ignoreCase = true)
}

// kontrolün değeri sorgu alanı biçiminde; BtCheck "E" / "H"; boş sayı ve tarih kutusu, seçimsiz liste NULL
private fun KontrolDegeri(v: View): String? = when (v) {
    is BtEdit -> v.BtDataText().takeUnless { it.isBlank() && (v.sayiKutusu || v.tarihKutusu) }
    is BtComboBox -> v.BtDataText().ifEmpty { null }
    else -> if ((v as BtCheck).isChecked) "E" else "H"
}

// kökün altındaki kontrollerin değerleri sorgunun aynı adlı alanlarına yazılır (sorguda olmayanlar atlanır)
private fun KontrollerdenAlanlara(kok: View?, q: BtQuery) {
    for (v in getChildsForm(kok).filter { it is BtEdit || it is BtComboBox || it is BtCheck }) {
        val ad = BtAlanAdi(v)
        if (ad.isNotEmpty()) q.FieldByName(ad).setAsString(KontrolDegeri(v))
    }
}

fun BtFormToFields(form: Activity, q: BtQuery) = KontrollerdenAlanlara(form.findViewById(android.R.id.content), q)

fun BtPanelToFields(panel: BtPanel, q: BtQuery) = KontrollerdenAlanlara(panel, q)

// sorgunun geçerli satırı panelin aynı adlı kontrollerine yazılır
fun BtFieldsToPanel(panel: BtPanel, q: BtQuery) {
    for (v in getChildsForm(panel)) {
        val ad = BtAlanAdi(v)
        if (ad.isEmpty() || q.kolonListe.none { it.equals(ad, ignoreCase = true) }) continue
        val deger = q.FieldByName(ad).AsString()
        when (v) {
            is BtEdit -> v.SetData(deger)
            is BtComboBox -> v.BtComboData(deger)
            is BtCheck -> v.isChecked = deger == "E"
        }
    }
}
