package com.obvatia.atikerp10

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import com.obvatia.stubs.LokalServisStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// ana iş parçacığının kuyruğunu işleterek koşul sağlanana kadar bekler (en çok süre ms)
fun bekle(sure: Long = 15000, kosul: () -> Boolean) {
    val son = System.currentTimeMillis() + sure
    while (System.currentTimeMillis() < son) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kosul()) return
        Thread.sleep(20)
    }
    assertTrue("koşul zamanında sağlanmadı", kosul())
}

// ekranda görünen her görünüm ve metni, girintili
fun gorunenler(view: View, girinti: String = ""): String {
    if (view.visibility != View.VISIBLE) return ""
    val ad = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
    val sb = StringBuilder(girinti + view.javaClass.simpleName + (if (ad.isEmpty()) "" else " #$ad"))
    if (view is TextView) sb.append(" \"").append(view.text).append(if (view.text.isEmpty() && view.hint != null) "\" (${view.hint})" else "\"")
    sb.append('\n')
    if (view is ViewGroup) for (i in 0 until view.childCount) sb.append(gorunenler(view.getChildAt(i), "$girinti  "))
    return sb.toString()
}

// servisin (şirket şeması) tabloları TBLMOBTABLENAME'de listelenir: her Güncelle'de yeniden alınırlar (AKTARIM 1)
fun LokalServisStub.listele(vararg tablolar: String) = sema("").prepareStatement("INSERT INTO TBLMOBTABLENAME (TABLO_ADI, AKTARIM, SIL_KONTROL) VALUES (?, 1, 0)").use { st ->
    for (t in tablolar) { st.setString(1, t); st.executeUpdate() }
}

// Güncelle: Veri İşlemleri ekranı (menüden açıldığı niyetle) listelenen tabloları servisten alır, bitince kapanır
fun guncelle(niyet: Intent? = null) {
    ShadowToast.reset()
    val ekran = Robolectric.buildActivity(VeriTabaniSecimliSenkron::class.java, niyet).setup().get()
    bekle(30000) { ShadowToast.getTextOfLatestToast()?.startsWith("DB Kurulumu Tamamlandı") == true }
    ekran.finish()
}
