/*
 * Checks the VeriTabaniSecimliSenkron screen against LokalServisStub. The first test seeds the
 * service's TBLMOBTABLENAME and two tables, opens the screen and waits for the completion toast.
 * It then reads the phone's local database through getTableColumnsStr and SQLQuery. The second
 * test stops the service before the screen opens and expects the failure toast. JUnit builds a new
 * instance for each test, so servis opens a new H2 in-memory database each time (its URL carries
 * System.nanoTime()), and tearDown stops it.
 */
package com.obvatia.atikerp10

import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.getTableColumnsStr
import com.obvatia.stubs.LokalServisStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VeriTabaniSecimliSenkronTest {
    private val servis = LokalServisStub()

    @After
    fun tearDown() = servis.durdur()

    @Test
    fun listelenenTablolarYerelVeritabaninaKopyalanir() {
        VeriKaydetString(servis.baslat(), "LocalServiceURL", RuntimeEnvironment.getApplication())
        servis.sema("").createStatement().use {
            // The second value comes back as TBLINFO.STR_2, where NULL reads as an empty string.
            // The third value comes back as SIL_TABLE and the fourth as INT_3, which the TBLINFO
            // assertions at the end check: TBLSTOKSB gives 1|0 and TBLCARISB gives 0|1.
            it.execute("INSERT INTO TBLMOBTABLENAME VALUES ('TBLSTOKSB', NULL, 1, 0), ('TBLCARISB', 'REC_NO > 1', 0, 1)")
            // 'O''Neil' checks that an escaped quote survives the trip to the phone as O'Neil. The
            // NULL price checks that FieldIsNull still holds after the copy.
            it.execute("INSERT INTO TBLSTOKSB (STOK_KODU, STOK_ADI, SATIS_FIYAT1) VALUES ('A1', 'Defter', 7.25), ('B2', 'O''Neil', NULL)")
            it.execute("INSERT INTO TBLCARISB (CARI_KODU, CARI_ADI) VALUES ('C1', 'Bir'), ('C2', 'Iki'), ('C3', 'Uc')")
        }
        val ekran = Robolectric.buildActivity(VeriTabaniSecimliSenkron::class.java).setup().get()
        bekle(30000) { ShadowToast.getTextOfLatestToast()?.startsWith("DB Kurulumu Tamamlandı") == true }

        // servisin kolonları, ardından telefonun beş kolonu bir kez
        assertEquals(LokalServisStub.mobGetTableColumn(servis.sema(""), "TBLSTOKSB") + ";MOBIL_FLAG;ATIKSE_KAYIT;AKTAR_KONTROL;AKTARILDI;MOB_UID",
                getTableColumnsStr("TBLSTOKSB", ';'))
        val stok = SQLQuery("SELECT STOK_KODU, STOK_ADI, SATIS_FIYAT1 FROM TBLSTOKSB ORDER BY STOK_KODU")
        assertEquals(2, stok.RecordCount())
        assertEquals(7.25, stok.FieldByName("SATIS_FIYAT1").AsFloat(), 0.0)
        stok.Next()
        assertEquals("O'Neil", stok.FieldByName("STOK_ADI").AsString())
        assertEquals(true, stok.FieldIsNull("SATIS_FIYAT1"))
        val cari = SQLQuery("SELECT CARI_KODU FROM TBLCARISB ORDER BY CARI_KODU")
        // Three customers are seeded but only two arrive, starting with C2, because the filter
        // REC_NO > 1 stored for TBLCARISB drops C1 during the copy.
        assertEquals(2, cari.RecordCount())
        assertEquals("C2", cari.FieldByName("CARI_KODU").AsString())

        val info = SQLQuery("SELECT TABLE_NAME, PRIMARY_LIST, SIL_TABLE, INT_3, STR_2 FROM TBLINFO ORDER BY TABLE_NAME")
        assertEquals(2, info.RecordCount())
        assertEquals("TBLCARISB|REC_NO|0|1|REC_NO > 1", info.Fields().joinToString("|") { info.FieldByName(it).AsString() })
        info.Next()
        assertEquals("TBLSTOKSB|REC_NO|1|0|", info.Fields().joinToString("|") { info.FieldByName(it).AsString() })
        ekran.finish()
    }

    @Test
    fun servisYoksaKurulumTamamlanamadiDerGostergeKapanir() {
        VeriKaydetString(servis.baslat(), "LocalServiceURL", RuntimeEnvironment.getApplication())
        // The URL is saved while the service runs, and the service is stopped before the screen
        // opens, so the screen is given the address of a service that no longer answers.
        servis.durdur()
        val ekran = Robolectric.buildActivity(VeriTabaniSecimliSenkron::class.java).setup().get()
        bekle(30000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("DB Kurulumu Tamamlanamadı...", ShadowToast.getTextOfLatestToast().lines()[0])
        // The progress indicator must be gone from the cl tree. gorunenler lists only visible
        // views, so a ProgressBar that is merely hidden also passes.
        assertFalse(gorunenler(ekran.cl).contains("ProgressBar"))
        ekran.finish()
    }
}
