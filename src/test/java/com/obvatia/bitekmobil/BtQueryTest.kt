/*
 * Tests BtQuery in two ways. On the phone's local database, a table is created, two rows are
 * inserted through Open, Insert and Post, one row is edited, the other is deleted and the rest is
 * read back. With btUseWebServis, the SQL runs on LokalServisStub's H2 database in MSSQLServer
 * mode. setUp sets appContext and saves a newly started service's URL as LocalServiceURL, and
 * tearDown stops the service.
 */
package com.obvatia.bitekmobil

import com.obvatia.stubs.LokalServisStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BtQueryTest {
    private val servis = LokalServisStub()

    @Before
    fun setUp() {
        appContext = RuntimeEnvironment.getApplication()
        VeriKaydetString(servis.baslat(), "LocalServiceURL")
    }

    @After
    fun tearDown() = servis.durdur()

    private fun ekle(kod: String, fiyat: Double): BtQuery {
        val q = BtQuery()
        // WHERE 1=2 opens the table's fields with no rows, so Insert starts from an empty dataset.
        q.SQL.text = "SELECT * FROM TBLSTOKSB WHERE 1=2"
        q.Open()
        q.Insert()
        q.FieldByName("STOK_KODU").setAsString(kod)
        q.FieldByName("FIYAT").setAsFloat(fiyat)
        q.Post()
        return q
    }

    @Test
    fun yerelSorguEklerDuzenlerSilerVeOkur() {
        val tablo = BtQuery()
        tablo.SQL.text = "CREATE TABLE TBLSTOKSB (REC_NO REAL, STOK_KODU TEXT, STOK_ADI TEXT, FIYAT REAL)"
        tablo.ExecSQL()
        // btTableIdentity gives 1 and then 2 for successive inserts. S2 is later read back with
        // REC_NO 2, so the insert also fills REC_NO.
        assertEquals(1, ekle("S1", 12.5).btTableIdentity)
        val ikinci = ekle("S2", 3.0)
        assertEquals(2, ikinci.btTableIdentity)
        // mode is still 1 on the inserting query after Post, whereas the edit below is expected to
        // return mode to 0.
        assertEquals(1, ikinci.mode)

        val duzenle = SQLQuery("SELECT * FROM TBLSTOKSB WHERE STOK_KODU = 'S2'")
        duzenle.Edit()
        duzenle.FieldByName("STOK_ADI").AsString = "Kalem"
        duzenle.Post()
        assertEquals(0, duzenle.mode)

        // Delete removes the current row of the opened query, which is S1, so only S2 remains.
        SQLQuery("SELECT * FROM TBLSTOKSB WHERE STOK_KODU = 'S1'").Delete()

        val oku = SQLQuery("SELECT * FROM TBLSTOKSB ORDER BY REC_NO")
        assertEquals(1, oku.RecordCount())
        assertEquals("Kalem", oku.FieldByName("STOK_ADI").AsString())
        assertEquals(2, oku.FieldByName("REC_NO").AsInteger())
        assertEquals(3.0, oku.FieldByName("FIYAT").AsFloat(), 0.0)
    }

    @Test
    fun webServisSorgusuSatirlariOkur() {
        servis.sema("").createStatement().use {
            it.execute("INSERT INTO TBLSTOKSB (STOK_KODU, STOK_ADI, SATIS_FIYAT1) VALUES ('A1', 'Defter', 7.25), ('B2', 'Silgi', 1)")
        }
        val q = BtQuery()
        q.btUseWebServis = true
        // TOP and ISNULL are SQL Server syntax that H2's MSSQLServer mode accepts. DESC puts B2
        // first, and its price 1 is read back as 1.0.
        q.SQL.text = "SELECT TOP 1 STOK_KODU, ISNULL(SATIS_FIYAT1, 0) AS FIYAT FROM TBLSTOKSB ORDER BY STOK_KODU DESC"
        q.Open()
        assertTrue(q.serviceCheck)
        assertEquals("0", q.errorCode)
        assertEquals(1, q.RecordCount())
        assertEquals("B2", q.FieldByName("STOK_KODU").AsString())
        assertEquals(1.0, q.FieldByName("FIYAT").AsFloat(), 0.0)
        assertEquals(0, DetayKelimeKontrol("FIYAT", q.KolonTipList()))
    }

    @Test
    fun hataliSqlHataKoduylaBiter() {
        val q = BtQuery()
        q.btUseWebServis = true
        // TBLYOK does not exist in the service's schema, so the call still reaches the service
        // (serviceCheck true) but returns a non-zero errorCode and no rows.
        q.SQL.text = "SELECT * FROM TBLYOK"
        q.Open()
        assertTrue(q.getServiceCheck())
        assertNotEquals("0", q.getErrorCode())
        assertEquals(0, q.RecordCount())
    }
}
