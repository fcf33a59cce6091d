/*
 * Sends locally written records to the web service, and also reads bank parameters and resolves
 * string resources. tablolariGonder drives every send: inside runBlocking it checks the service
 * tables, sends each local table, relinks movement rows to the new document numbers and finally
 * completes the documents, each phase a coroutineScope that must finish before the next begins.
 * The phases share Ref counters for transferred size and service time, collect errors in errorMsg
 * plus the module-level hataEx and dbEsitleErrorKontrol, and report progress only while
 * withProgress is true. ServisSendTableRecs, belgeAktar, BelgeleriAktar and the two payment
 * functions all reach it and set "AnlıkAktarım" to true afterwards.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.ParamGenelAyar
import com.obvatia.bitekmobil.StrToChar
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Banka parametreleri: BankaParamOku "BANKA" genel ayarlarından doldurur
class TBankaParam {
    /**
     * All flags stay false and the due-date text stays empty until BankaParamOku fills them.
     */
    var rec_POS_BANKA_TAKSIT_KADAR = false
    var rec_FIRMA_KK_BANKA_TAKSIT_KADAR = false
    var rec_POS_CARI_TAKSIT_KADAR = false
    var rec_FIRMA_KK_HAREKET_VADE = ""
}

fun BankaParamOku(xBankaPrm: TBankaParam) {
    val q = ParamGenelAyar(BtQuery(), "BANKA")
    // Only a value whose StrToChar result is 'E' sets a flag; anything else, including the 'H'
    // fallback, leaves it false.
    xBankaPrm.rec_POS_BANKA_TAKSIT_KADAR = StrToChar(q.ValueByParam("POS_BANKA_TAKSIT_KADAR").AsString(), 'H') == 'E'
    xBankaPrm.rec_FIRMA_KK_BANKA_TAKSIT_KADAR = StrToChar(q.ValueByParam("FIRMA_KK_BANKA_TAKSIT_KADAR").AsString(), 'H') == 'E'
    xBankaPrm.rec_POS_CARI_TAKSIT_KADAR = StrToChar(q.ValueByParam("POS_CARI_TAKSIT_KADAR").AsString(), 'H') == 'E'
    // The due-date setting is stored as raw text, without conversion.
    xBankaPrm.rec_FIRMA_KK_HAREKET_VADE = q.ValueByParam("FIRMA_KK_HAREKET_VADE").AsString()
}

// ilerleme penceresindeki mesaj
var dlgMsg: String = ""
    set(deger) {
        // The value is always stored; the progress text changes only when appContext is a
        // BtAltForm.
        field = deger
        (appContext as? BtAltForm)?.ProgressTextChange(deger)
    }

// uygulamanın metinleri, kaynak adıyla; olmayan için null
object appIntNullLib {
    /**
     * getIdentifier yields 0 for an unknown name, which takeIf turns into null; a null appContext
     * also gives null.
     */
    operator fun get(ad: String): String? = appContext?.let { c ->
        c.resources.getIdentifier(ad, "string", c.packageName).takeIf { it != 0 }?.let { c.getString(it) }
    }
}

// belgesi tamamlanınca (AKTAR_KONTROL = 1) gönderilen tablolar; satır tabloları başlıklarına bakar (AnlikKayitAktar)
private val aktarKontrolList = arrayListOf("TBLFATSB", "TBLSIPARSB", "TBLTEKLIFSB", "TBLKASAHR", "TBLBANKHR", "TBLBANKAKKHR")

private fun arayuz(r: Runnable) {
    // When withProgress is false the runnable is dropped, not run later, so progress steps must
    // hold no transfer work.
    if (withProgress) (appContext as Activity).runOnUiThread(r)
}

// yerel veritabanının bütün tabloları (TBLINFO), tırnaklı ve virgüllü; gönderilen yalnız uygulamanın yazdığı kayıtlardır (MOBIL_FLAG = 1)
fun yerelTablolar(): String {
    val q = BtQuery()
    q.SQL.text = "SELECT TABLE_NAME FROM TBLINFO"
    q.Open()
    val liste = ArrayList<String>()
    while (!q.EOF()) {
        // Each name is quoted with inner quotes doubled, so the joined text drops straight into an
        // IN (...) list.
        liste.add("'" + q.FieldByName("TABLE_NAME").AsString().replace("'", "''") + "'")
        q.Next()
    }
    // With no rows the result is '' rather than empty, which keeps IN (...) syntactically valid.
    return liste.joinToString(",").ifEmpty { "''" }
}

/**
 * Yerelde yazılan kayıtları servise gönderir: tablo kontrolü, her tablonun yeni ve düzenlenen kayıtları, satır, kasa,
 * banka ve kredi kartı hareketlerinin yeni belge numaralarına bağlanması, belge tamamlama; her adım kendi coroutine'inde.
 * kolonlar: gönderilecek yerel tablolar (TBLINFO), tablolar: servisteki TBLMOBTABLENAME tabloları; ikisi de tırnaklı ve
 * virgüllü. Hata metnini döner (hepsi gönderildiyse ""); bitince, hatada da, "AnlıkAktarım" true olur.
 */
fun ServisSendTableRecs(kolonlar: String, tablolar: String): String {
    try {
        // The finally sets the flag even when tablolariGonder throws.
        return tablolariGonder(kolonlar, tablolar, true)
    } finally {
        VeriKaydetBool(true, "AnlıkAktarım")
    }
}

internal fun tablolariGonder(kolonlar: String, tablolar: String, ilerleme: Boolean): String {
    // Module-level error state is reset because it would otherwise leak from the previous
    // transfer; progress needs a BtAltForm because the progress calls cast appContext to it.
    dbEsitleErrorKontrol = false
    hataEx = ""
    withProgress = ilerleme && appContext is BtAltForm
    val totalMB = Ref.DoubleRef()
    val webServiceSure = Ref.LongRef()
    val errorMsg = Ref.ObjectRef<String>().apply { element = "" }
    val corList = ArrayList<CoroutineScope>()
    try {
        // adımlar tek iş parçacığında sırayla çalışır: paylaşılan sayaçlar ve listeler korunur
        runBlocking {
            arayuz(AnlikKayitBaslatProgress(4))
            val tabloQ = BtQuery()
            tabloQ.btUseWebServis = true
            tabloQ.SQL.text = "SELECT TABLO_ADI AS VALUE_STR, DBO.PrgFn_MobGetTableColumn(TBLMOBTABLENAME.TABLO_ADI) AS VALUE_TEXT, " +
                    "TABLO_SART AS PARAM_ITEMS, AKTARIM AS VALUE_FLT, SIL_KONTROL AS PARAM_INPUT_TYPE FROM TBLMOBTABLENAME WHERE TABLO_ADI IN ($tablolar)"
            tabloQ.Open()
            // Polls every 50 ms until serviceCheck is set before reading sizes, time or row count
            // from the query.
            while (!tabloQ.serviceCheck) delay(50)
            totalMB.element += tabloQ.totalMB
            webServiceSure.element += tabloQ.webServiceTime
            arayuz(TabloKontrolRunnable(Ref.IntRef().apply { element = tabloQ.RecordCount() }))
            val degisTabloStr = Ref.ObjectRef<String>().apply { element = "" }
            val tabloKontrolIndex = Ref.IntRef()
            coroutineScope {
                // Field values are read into locals before launch: on runBlocking's single thread
                // the launched bodies start only after this loop ends, when the cursor is already
                // at EOF.
                while (!tabloQ.EOF()) {
                    val ad = tabloQ.FieldByName("VALUE_STR").AsString()
                    val alanlar = tabloQ.FieldByName("VALUE_TEXT").AsString()
                    val silTable = tabloQ.FieldByName("VALUE_FLT").AsFloat()
                    val intField = tabloQ.FieldByName("PARAM_INPUT_TYPE").AsFloat()
                    val items = tabloQ.FieldByName("PARAM_ITEMS").AsString()
                    launch { anlikTabloKontrol(ad, alanlar, silTable, intField, items, tabloQ, totalMB, webServiceSure, degisTabloStr, tabloKontrolIndex, corList) }
                    tabloQ.Next()
                }
            }

            val infoQ = BtQuery()
            // belge numaratörü her aktarımda önce gider: servisin serisi telefonun son numarasından sürer
            infoQ.SQL.text = "SELECT TABLE_NAME, PRIMARY_LIST, FIELD_LIST FROM TBLINFO WHERE TABLE_NAME IN ($kolonlar, 'TBLNUMMAS') ORDER BY TABLE_NAME <> 'TBLNUMMAS'"
            infoQ.Open()
            arayuz(AnlikKayitAktarimProgress(infoQ.RecordCount()))
            val aktarIndex = Ref.IntRef()
            coroutineScope {
                while (!infoQ.EOF()) {
                    val tablo = infoQ.FieldByName("TABLE_NAME").AsString()
                    val fields = infoQ.FieldByName("FIELD_LIST").AsString().toArrayList(';')
                    val primaryList = infoQ.FieldByName("PRIMARY_LIST").AsString().toArrayList(';')
                    // Each table gets its own document-number holder.
                    val fatBelge = Ref.ObjectRef<String>().apply { element = "" }
                    launch {
                        AnlikKayitAktar(this, tablo, ArrayList(), fields, primaryList, fatBelge, aktarKontrolList, totalMB, webServiceSure,
                                errorMsg, aktarIndex, corList).run()
                    }
                    infoQ.Next()
                }
            }
            // gönderilen numaratör satırı artık serviste, serisiyle bulunur: sonraki değişikliği güncelleme olarak gider
            BtQuery().apply { SQL.text = "UPDATE TBLNUMMAS SET ATIKSE_KAYIT = 1 WHERE AKTARILDI = 1" }.ExecSQL2()

            val fatBelgeNoStr = Ref.ObjectRef<String>().apply { element = "" }
            val muhBelgeNoStr = Ref.ObjectRef<String>().apply { element = "" }
            val hareketDuzenleIndex = Ref.IntRef()
            // The progress total of 6 matches the six movement steps launched below, which all
            // count into hareketDuzenleIndex.
            arayuz(AnlikKayitHareketProgress(6))
            coroutineScope {
                launch { anlikKayitHareketDuzenle(fatBelgeNoStr, totalMB, webServiceSure, hareketDuzenleIndex, corList) }
                launch { anlikKayitSiparisHareketDuzenle(fatBelgeNoStr, totalMB, webServiceSure, hareketDuzenleIndex, corList) }
                launch { anlikKayitTeklifHareketDuzenle(fatBelgeNoStr, totalMB, webServiceSure, hareketDuzenleIndex, corList) }
                launch { hareketKayitlariniDuzenle(muhBelgeNoStr, totalMB, webServiceSure, hareketDuzenleIndex, corList) }
                launch { anlikKayitGonderHareket(this, muhBelgeNoStr, totalMB, webServiceSure, hareketDuzenleIndex, corList) }
                launch { AnlikKayitKrediKartiHareketDuzenle(muhBelgeNoStr, totalMB, webServiceSure, hareketDuzenleIndex, corList).execute(this) }
            }
            // Documents are completed only once all six movement steps have finished.
            belgeTamamla(fatBelgeNoStr, totalMB, webServiceSure, corList)
        }
    } catch (e: Exception) {
        // Any exception stops the remaining steps; its message is appended to whatever earlier
        // steps already reported.
        Log.d("DBAktar", "Aktarım Hata", e)
        errorMsg.element += "Aktarım Tamamlanamadı...\n"
    } finally {
        dbServiceCheck = true
    }
    // A raised dbEsitleErrorKontrol produces a message only when no other error text exists.
    if (dbEsitleErrorKontrol && errorMsg.element.isEmpty()) errorMsg.element = "Hareket Kayıtları Düzenlenemedi...\n"
    val sonuc = errorMsg.element + hataEx
    if (withProgress) {
        (appContext as BtAltForm).PercentProgressStop()
        // A toast is shown only when there is error text.
        if (sonuc.isNotEmpty()) (appContext as BtAltForm).ToastMessage(sonuc)
    }
    return sonuc
}

/**
 * Belgenin başlık ve satır tablolarını arka planda gönderir. Dönen liste, "AnlıkAktarım" true olmadan önce, belgenin
 * (mobUID) servisteki yeni evrak ve belge numarasıyla, ödeme belge numarası verildiyse onunla da dolar.
 */
fun belgeAktar(sbTablo: String, hrTablo: String, ilerleme: Boolean, mobUID: String = "", odemeBelgeNo: String = ""): ArrayList<String> {
    val numaralar = ArrayList<String>()
    Thread {
        try {
            val tablolar = "'$sbTablo','$hrTablo'"
            tablolariGonder(tablolar, tablolar, ilerleme)
            if (mobUID.isNotEmpty()) {
                val q = BtQuery()
                q.btUseWebServis = true
                // TOP 1 with REC_NO DESC takes the newest service row carrying this MOB_UID.
                q.SQL.text = "SELECT TOP 1 EVRAK_NO, BELGE_NO FROM $sbTablo WHERE MOB_UID = '${mobUID.replace("'", "''")}' ORDER BY REC_NO DESC"
                q.Open()
                if (q.Found()) {
                    // Evrak number comes before belge number; with no match the list starts with
                    // odemeBelgeNo alone, so positions depend on whether the document was found.
                    numaralar.add(q.FieldByName("EVRAK_NO").AsString())
                    numaralar.add(q.FieldByName("BELGE_NO").AsString())
                }
            }
            if (odemeBelgeNo.isNotEmpty()) numaralar.add(odemeBelgeNo)
        } finally {
            VeriKaydetBool(true, "AnlıkAktarım")
        }
    }.start()
    return numaralar
}

// tamamlanmış bütün belgeleri arka planda gönderir
fun BelgeleriAktar() {
    // The same list serves as both the local tables to send and the service tables to check.
    val tablolar = yerelTablolar()
    Thread { ServisSendTableRecs(tablolar, tablolar) }.start()
}

// son kasa tahsilatını bağlı hareketleriyle gönderir; servisteki belge numarasını döner
fun KasaOnlineAktarim(): String = odemeAktar("TBLKASAHR", "BT_STRING_1", "'TBLKASAHR','TBLCARIHR','TBLMUHHR','TBLBANKHR'")

// son kredi kartı tahsilatını bağlı hareketleriyle gönderir; servisteki belge numarasını döner
fun KrediKartiOnlineAktarim(): String = odemeAktar("TBLBANKAKKHR", "KAYIT_ACIKLAMA", "'TBLBANKAKKHR','TBLBANKHR','TBLCARIHR','TBLMUHHR'")

// gönderilmemiş son ödeme kaydının yerel numarası, servise gittiği satırda baglantiKolonu'na yazılır (AnlikKayitAktar)
private fun odemeAktar(tablo: String, baglantiKolonu: String, tablolar: String): String {
    try {
        val q = BtQuery()
        // Takes the newest app-written, not yet sent payment row by rowid; its local number is
        // needed to find the row after sending.
        q.SQL.text = "SELECT BELGE_NO FROM $tablo WHERE IFNULL(MOBIL_FLAG, 0) = 1 AND IFNULL(AKTARILDI, 0) = 0 ORDER BY rowid DESC LIMIT 1"
        q.Open()
        val eskiBelgeNo = q.FieldByName("BELGE_NO").AsString()
        tablolariGonder(tablolar, tablolar, true)
        val s = BtQuery()
        s.btUseWebServis = true
        // The service row is found by the old local number stored in the link column; REC_NO DESC
        // picks the newest when several match.
        s.SQL.text = "SELECT TOP 1 BELGE_NO FROM $tablo WHERE $baglantiKolonu = '${eskiBelgeNo.replace("'", "''")}' ORDER BY REC_NO DESC"
        s.Open()
        return s.FieldByName("BELGE_NO").AsString()
    } finally {
        VeriKaydetBool(true, "AnlıkAktarım")
    }
}
