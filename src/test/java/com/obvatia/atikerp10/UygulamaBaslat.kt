/*
 * Starts LokalServisStub and MerkezServisStub and hands the value each baslat() returns to
 * VeriKaydetString under CenterServiceURL and LocalServiceURL before LisansGiris is built. It then
 * waits up to 5 seconds for btnKayitOl to become visible and prints the visible view tree of the
 * content view. The finally block stops both services even when the wait fails its assertion, in
 * which case nothing is printed.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.stubs.LokalServisStub
import com.obvatia.stubs.MerkezServisStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Uygulamanın başlangıcı: stubs/ içindeki servisler loopback'te çalışırken Android'in yaptığı gibi
// başlatıcı ekranı (LisansGiris) açar ve ekranda görünenleri yazar (README'deki başlatma komutu).
@RunWith(RobolectricTestRunner::class)
class UygulamaBaslat {
    @Test
    fun baslat() {
        val merkez = MerkezServisStub()
        val lokal = LokalServisStub()
        VeriKaydetString(merkez.baslat(), "CenterServiceURL", RuntimeEnvironment.getApplication())
        VeriKaydetString(lokal.baslat(), "LocalServiceURL", RuntimeEnvironment.getApplication())
        try {
            val ekran = Robolectric.buildActivity(LisansGiris::class.java).setup().get()
            bekle(5000) { ekran.findViewById<android.view.View>(R.id.btnKayitOl).visibility == android.view.View.VISIBLE }
            println("=== " + ekran.javaClass.simpleName + " ===")
            print(gorunenler(ekran.window.decorView.findViewById(android.R.id.content)))
        } finally {
            merkez.durdur()
            lokal.durdur()
        }
    }
}
