/*
 * Drives printing from three flows: the collection receipt in PlasiyerTahsilatRaporu, invoice
 * preview and printing in Fatura, and the cash and card receipts shown before an invoice. setUp
 * fills the local database through BtQuery and turns on the shadow Bluetooth adapter. yazici()
 * bonds a single device whose RFCOMM socket writes into a ByteArrayOutputStream, so the printed
 * bytes can be compared with the preview text read from edtYazici in the latest dialog. yazdir()
 * presses Yazdır, picks the first printer in the list dialog and waits until that dialog closes or
 * another dialog replaces it.
 */
package com.obvatia.atikerp10

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.LocalParamsInit
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.getChildsForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID

// yazdırma: tahsilat makbuzu (yazıcı, PDF), faturanın önizlemesi ve yazıcıya gönderilişi; yazıcı Bluetooth gölgelerinden
@RunWith(RobolectricTestRunner::class)
class YazdirTest {
    /**
     * Gives each test a new temporary directory, which the PDF test uses as external storage.
     */
    @get:Rule val klasor = TemporaryFolder()
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Runs each text in order as its own ExecSQL on a new BtQuery, so a CREATE TABLE always runs
     * before the INSERTs listed after it.
     */
    private fun sql(vararg metinler: String) = metinler.forEach { BtQuery().also { q -> q.SQL.setText(it); q.ExecSQL() } }

    @Before
    fun setUp() {
        appContext = RuntimeEnvironment.getApplication()
        LocalParamsInit()
        // The firm title and phone rows in ATBLPROGPRMS feed the receipt header. The KS0042
        // collection of 125.5 is what the receipt shows as Belge Numarası KS0042 and spells out as
        // YüzYirmiBeş TL Elli Kr.
        sql("CREATE TABLE ATBLPROGPRMS (PROGRAM_KODU REAL, SUBE_KODU REAL, MODUL TEXT, PARAM TEXT, VALUE_STR TEXT, VALUE_TEXT TEXT, VALUE_FLT REAL)",
                "INSERT INTO ATBLPROGPRMS VALUES (1, 0, 'FIRMA', 'FIRMA_TICARI_UNVAN', 'Atik Gıda', NULL, NULL), (1, 0, 'FIRMA', 'FIRMA_TELEFON', '0212 555', NULL, NULL)",
                "CREATE TABLE TBLKASAHR (BELGE_NO TEXT, CARI_KODU TEXT, TUTAR REAL)", "INSERT INTO TBLKASAHR VALUES ('KS0042', 'C01', 125.5)")
        // Bluetooth is on in every test, but only yazici() bonds a device, so a test that skips
        // yazici() sees no paired printer.
        shadowOf(adapter).setEnabled(true)
    }

    // eşleştirilmiş tek yazıcı; gönderilenler soketinin çıkışından okunur
    private fun yazici(): ByteArrayOutputStream {
        val cihaz = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(cihaz).setName("Yazici")
        shadowOf(adapter).setBondedDevices(setOf(cihaz))
        val giden = ByteArrayOutputStream()
        // 00001101-0000-1000-8000-00805f9b34fb is the Bluetooth Serial Port Profile UUID.
        val soket = cihaz.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        // Both write overloads go to giden instead of a pipe, so the stream never needs a
        // connected PipedInputStream and the bytes can be read after yazdir().
        shadowOf(soket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = giden.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = giden.write(b, off, len)
        })
        return giden
    }

    private fun sonPencere() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * If the latest dialog has no edtYazici, the safe call yields null and toString() gives
     * "null", so a contains check against it fails rather than throwing.
     */
    private fun onizleme() = sonPencere().findViewById<BtEdit?>(R.id.edtYazici)?.text.toString()

    // önizlemede Yazdır, listeden ilk yazıcı; gönderim bitince liste kapanır ya da hata mesajı gelir
    private fun yazdir() {
        sonPencere().findViewById<Button>(R.id.BtnYazdir).performClick()
        val liste = sonPencere()
        val lv = liste.findViewById<ListView>(R.id.lvYaziciListe)
        // The click is made through the adapter's row 0 view, so the first listed device is
        // chosen, which is the only one after yazici().
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        // Finishes when the printer list is dismissed or another dialog, such as an error message,
        // has become the latest. Otherwise bekle fails after its default 15 seconds.
        bekle { !liste.isShowing || ShadowDialog.getLatestDialog() !== liste }
    }

    /**
     * Builds the text the printer should receive: every line, the last one included, ends with CR
     * LF, so "a\nb" becomes "a\r\nb\r\n".
     */
    private fun satirlar(metin: String) = metin.split('\n').joinToString("") { "$it\r\n" }

    /**
     * Reads the text of the latest dialog's standard message view, where the Bluetooth error
     * messages are checked.
     */
    private fun mesaj() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    // raporda belgeye uzun basılır, Yazdır seçilir
    private fun tahsilatMakbuzu(ekran: PlasiyerTahsilatRaporu = Robolectric.buildActivity(PlasiyerTahsilatRaporu::class.java).setup().get()): PlasiyerTahsilatRaporu {
        // The report's ListView is taken as the first child of the content view. A long press on
        // row 0 opens the dialog that holds btnTahsilatYazdir.
        val liste = ekran.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        liste.onItemLongClickListener.onItemLongClick(liste, liste, 0, 0)
        sonPencere().findViewById<Button>(R.id.btnTahsilatYazdir).performClick()
        return ekran
    }

    @Test
    fun tahsilatMakbuzuYazdirilirVePdfOlarakPaylasilir() {
        val giden = yazici()
        // Write permission and a temporary external storage root let the PDF button create the
        // AtikERPPDF folder inside klasor.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageDirectory(klasor.root.toPath())
        val ekran = tahsilatMakbuzu()
        val yazi = onizleme()
        assertTrue(yazi, yazi.contains("  Belge Numarası : KS0042\n") && yazi.contains("Yalnız: YüzYirmiBeş TL Elli Kr"))

        sonPencere().findViewById<Button>(R.id.BtnPDF).performClick()
        // The directory is listed only after an activity start has been seen, and exactly one file
        // is then expected there.
        bekle { shadowOf(ekran).peekNextStartedActivity() != null }
        val pdf = klasor.root.resolve("AtikERPPDF").listFiles()!!.single()
        assertTrue(pdf.name.startsWith("KS0042_") && String(pdf.readBytes(), Charsets.ISO_8859_1).run { startsWith("%PDF") && contains("(  Belge Numaras\u00fd : KS0042)") })
        // The started activity carries the share intent in EXTRA_INTENT. Its content URI must name
        // the app's provider authority and end with the PDF's file name.
        val paylas = shadowOf(ekran).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("com.obvatia.atikerp10.my.package.name.provider", pdf.name), listOf(paylas.data!!.authority, paylas.data!!.lastPathSegment))
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION, paylas.flags)

        // Türkçe harfler olduğu gibi, windows-1254 ile, her satır CR LF ile (sonda kağıt boşlukları)
        yazdir()
        // Only the trailing end is trimmed on both sides, so the leading spaces and every inner
        // line must match exactly.
        assertEquals(satirlar(yazi).trimEnd(), String(giden.toByteArray(), charset("windows-1254")).trimEnd())
    }

    @Test
    fun yaziciYoksaYaDaBaglanmazsaMesajVerilir() {
        val ekran = tahsilatMakbuzu()
        // yazici() has not run yet, so no bonded device exists and Yazdır shows a message instead
        // of a printer list.
        sonPencere().findViewById<Button>(R.id.BtnYazdir).performClick()
        assertEquals("Eşleştirilmiş Bluetooth cihazı bulunamadı", mesaj())

        // Reopens the receipt on the same screen so that the second case starts from a new preview
        // dialog.
        tahsilatMakbuzu(ekran)
        yazici()
        // kapalı soket bağlanamaz
        adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close()
        yazdir()
        assertEquals("Yazıcıya bağlanılamadı", mesaj())
    }

    // satış faturası (tip 1) iki kalemle, carinin yereldeki bakiyesi verilir
    private fun faturaEkrani(bakiye: String): Fatura {
        // bakiye is pasted into the SQL text unquoted, so it must be a numeric literal such as 500
        // or 1234567.89. It is the customer's balance that the preview prints as Cari Bakiye.
        sql("CREATE TABLE TBLSTOKBELGETIPSB (BELGE_TIPI INTEGER, GCKOD TEXT, BELGE_ADI TEXT, BELGE_SINIF_KODU REAL, NUMARA_BOY REAL, KDV_HESAPLANSIN TEXT)",
                "INSERT INTO TBLSTOKBELGETIPSB VALUES (1, 'C', 'Satış Faturası', 1, 8, 'E')",
                "CREATE TABLE TBLCARISB (REC_NO INTEGER, CARI_KODU TEXT, CARI_ADI TEXT)", "INSERT INTO TBLCARISB VALUES (7, 'C01', 'Demir Ticaret')",
                "CREATE TABLE ZZ_MOBCARIBAKIYE (CARI_KODU TEXT, BAKIYE REAL)", "INSERT INTO ZZ_MOBCARIBAKIYE VALUES ('C01', $bakiye)",
                "CREATE TABLE TBLSTOKSB (REC_NO INTEGER, STOK_KODU TEXT, STOK_ADI TEXT, KDV_ORANI REAL)", "INSERT INTO TBLSTOKSB VALUES (1, 'S01', 'Vida', 18), (2, 'S02', 'Somun', 18)",
                "CREATE TABLE TBLFATSB (REC_NO INTEGER, BELGE_NO TEXT, EVRAK_NO TEXT, BELGE_TIPI INTEGER, TARIH TEXT, CARI_KODU TEXT, CARI_ADI TEXT, " +
                        "CARI_KODU_RECID INTEGER, SUBE_KODU INTEGER, GENEL_TOPLAM REAL, MOB_UID TEXT)",
                "CREATE TABLE TBLSTOKHR (REC_NO INTEGER, BELGE_NO TEXT, STOK_KODU_RECID INTEGER, GCMIK REAL, STOK_BF REAL, STOK_NF REAL, KDV_ORANI REAL, BELGE_TIPI INTEGER)",
                "CREATE TABLE TBLFATBELGENUMSB (REC_NO INTEGER, FATIRSIP INTEGER, SUBE_KODU INTEGER, FATIRS_SERI TEXT, FATIRS_SONNO TEXT, FATIRSIP_NO TEXT, SERI_KILIT TEXT)",
                "CREATE TABLE TBLNUMMAS (MAS_MODUL TEXT, MAS_SERI TEXT, MAS_SONNO TEXT)")
        // MenuAc is expected to start an activity, and Fatura is built from the Intent the shadow
        // application recorded for it.
        MenuAc("61813612021181191209196120")
        val ekran = Robolectric.buildActivity(Fatura::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        ekran.findViewById<BtEdit>(R.id.CARI_KODU).setText("C01")
        ekran.findViewById<BtEdit>(R.id.CARI_ADI).setText("Demir Ticaret")
        ekran.findViewById<Button>(R.id.BtnKalemBilgileri).performClick()
        // Both placeholders get the screen's BELGE_NO through Array(2). The two lines are 2 × 10
        // and 1 × 5 at 18%, so 25 becomes 29.50 with VAT, which the preview spells out as
        // YirmiDokuz TL Elli Kr.
        BtQuery().also { it.SQL.setText("INSERT INTO TBLSTOKHR VALUES (1, ?, 1, 2, 10, 10, 18, 1), (2, ?, 2, 1, 5, 5, 18, 1)"); it.ExecSQL(*Array(2) { ekran.findViewById<BtEdit>(R.id.BELGE_NO).text }) }
        // The lines were written straight into the table, so the list is reloaded and the totals
        // recomputed before any test prints.
        ekran.KalemListeYenile()
        ekran.SatirToplam()
        return ekran
    }

    // fatura önizlemesi: doldurulmuş tasarım; yazıcıya Türkçe harfler sadeleşip büyük harfle gider
    @Test
    fun faturaOnizlenirVeYaziciyaGonderilir() {
        val ekran = faturaEkrani("500")
        val giden = yazici()
        ekran.findViewById<Button>(R.id.BtnFaturaYazdir).performClick()
        // The preview dialog is waited for after the click rather than expected at once.
        bekle { sonPencere()?.isShowing == true }
        val yazi = onizleme()
        // Wrapping the text in newlines makes each expected line match only as a whole line. The
        // 500 from faturaEkrani appears as 500,00 TL.
        for (satir in listOf("  Cari           : C01 Demir Ticaret", "  Yalnız: YirmiDokuz TL Elli Kr", "  Cari Bakiye                      500,00 TL"))
            assertTrue(yazi, "$yazi\n".contains("\n$satir\n"))
        // Any run of spaces may separate name, quantity and line total: Vida 2 × 10 = 20,00 and
        // Somun 1 × 5 = 5,00.
        assertTrue(yazi, Regex("\n  Vida +2 +20,00\n  Somun +1 +5,00\n").containsMatchIn(yazi))

        yazdir()
        val satirlar = String(giden.toByteArray(), charset("windows-1254")).split("\r\n")
        assertEquals(yazi.trimEnd().split('\n').size, satirlar.dropLastWhile { it.isBlank() }.size)
        assertTrue(satirlar.toString(), satirlar.containsAll(listOf("  CARI           : C01 DEMIR TICARET", "  YALNIZ: YIRMIDOKUZ TL ELLI KR")))
    }

    // kalemsiz faturada Yazdır uyarır; düğme ve bekleme göstergesi geri gelir
    @Test
    fun kalemsizFaturaYazdirilmaz() {
        val ekran = faturaEkrani("500")
        // The lines are deleted after the screen has loaded them, and KalemListeYenile reloads the
        // now empty list before Yazdır is pressed.
        sql("DELETE FROM TBLSTOKHR")
        ekran.KalemListeYenile()
        ekran.findViewById<Button>(R.id.BtnFaturaYazdir).performClick()
        // All three conditions must hold in the same check: the warning toast, the print button
        // enabled again, and no ProgressBar anywhere under the decor view.
        bekle { ShadowToast.getTextOfLatestToast() == "LÜTFEN STOK GİRİNİZ!" && ekran.findViewById<Button>(R.id.BtnFaturaYazdir).isEnabled &&
                getChildsForm(ekran.window.decorView).none { it is ProgressBar } }
    }

    /**
     * Presses Kapat on the given receipt dialog, the latest one by default, then presses the
     * positive button of the appcompat confirmation that follows.
     */
    private fun kapat(pencere: AlertDialog = sonPencere()) {
        pencere.findViewById<Button>(R.id.BtnKapat).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    // kasa satışının makbuzu: müşteri bloğu bir kez, tutar yazıyla iki satırda eksiksiz; kapatılınca aktarılan numaralarla fatura
    @Test
    fun kasaMakbuzundanSonraFaturaGelir() {
        val ekran = faturaEkrani("1234567.89")
        // The three values are traced below: KS0042 is expected as the receipt's Belge Numarası,
        // and E0007 and F0007 as Evrak No and Belge No in the invoice preview that follows.
        ekran.FaturaKasaYazdir(arrayListOf<Any>("E0007", "F0007", "KS0042"))
        bekle { sonPencere()?.isShowing == true }
        val makbuz = onizleme().split('\n')
        assertEquals(listOf("  Belge Numarası : KS0042"), makbuz.filter { it.startsWith("  Belge Numarası") })
        assertEquals(1, makbuz.count { it.contains("Müşteri Adı") })
        val yalniz = makbuz.indexOfFirst { it.startsWith("  Yalnız:") }
        // 1234567.89 is spelled out across two lines. The rest of the first line and the trimmed
        // second line are joined, so the whole wording is checked but not where the line breaks.
        assertEquals("BirMilyonİkiYüzOtuzDörtBinBeşYüzAltmışYedi TL SeksenDokuz Kr",
                makbuz[yalniz].removePrefix("  Yalnız:") + makbuz[yalniz + 1].trim())

        // yazıcıya yazılamazsa hata verilir, soket kapanır
        val pencere = sonPencere()
        yazici()
        val soket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
        // A socket is created again for the same device and UUID, and its shadow gets a stream
        // whose bulk write throws, replacing the stream yazici() set.
        shadowOf(soket).setOutputStream(object : PipedOutputStream() { override fun write(b: ByteArray, off: Int, len: Int) = throw java.io.IOException() })
        yazdir()
        assertEquals("Yazıcıya bağlanılamadı", mesaj())
        // The failed write must also leave the socket disconnected.
        assertFalse(soket.isConnected)
        kapat(pencere)
        // After the receipt is closed, the invoice preview must show the E0007 and F0007 that were
        // passed to FaturaKasaYazdir.
        bekle { onizleme().contains("Evrak No       : E0007\n  Belge No       : F0007") }
    }

    // kredi kartı makbuzu (müşteri bloğu bir kez, tutar yazıyla eksiksiz) yazdırılır, kapatılınca fatura önizlenir
    @Test
    fun posMakbuzuYazdirilirArdindanFatura() {
        val ekran = faturaEkrani("1234567.89")
        // The TBLBANKAKKHR row for C01 with bank ZIRAAT is what the preview prints as Banka İsim.
        sql("CREATE TABLE TBLBANKAKKHR (CARI_KODU TEXT, KK_BANKA_KODU TEXT)", "INSERT INTO TBLBANKAKKHR VALUES ('C01', 'ZIRAAT')")
        val giden = yazici()
        ekran.FaturaPosYazdir(arrayListOf<Any>("E0008", "F0008", "KK0009"))
        bekle { sonPencere()?.isShowing == true }
        assertTrue(onizleme().contains("  Banka İsim     : ZIRAAT\n"))
        val yazi = onizleme().split('\n')
        assertEquals(1, yazi.count { it.startsWith("  Cari Kodu") })
        val yalniz = yazi.indexOfFirst { it.startsWith("  Yalnız:") }
        assertEquals("BirMilyonİkiYüzOtuzDörtBinBeşYüzAltmışYedi TL SeksenDokuz Kr", yazi[yalniz].removePrefix("  Yalnız:") + yazi[yalniz + 1].trim())
        val makbuz = sonPencere()
        yazdir()
        val satirlar = String(giden.toByteArray(), charset("windows-1254")).split("\r\n")
        // The printer receives upper-case text with Turkish letters made plain (KREDI KARTI,
        // NUMARASI), while the preview keeps them.
        assertTrue(satirlar.toString(), satirlar.containsAll(listOf(" ---------KREDI KARTI TAHSILAT MAKBUZU--------", "  BELGE NUMARASI : KK0009")))

        // makbuz was captured before yazdir(), so kapat closes the card receipt rather than the
        // printer list.
        kapat(makbuz)
        bekle { onizleme().contains("Evrak No       : E0008") }
    }
}
