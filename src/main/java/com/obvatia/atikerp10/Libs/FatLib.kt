/*
 * Supports invoice and document handling for the mobile ERP. It holds a coroutine that links
 * transferred cash rows to their counterpart tables through the web service, and lookups that map
 * document types to their tables, numbering series and exchange rates. It also totals a document's
 * lines into its header and shows per-rate tax buckets on panels, converts a currency line to
 * local amounts, and sets edit precision from document parameters. Some helpers keep results in
 * shared state rather than returning them: the Ref arguments of the coroutine, the global ASFatPrm
 * read by one precision overload, and the values EvrakNumarasiOlustur and AnlikKayitGonder store
 * with VeriKaydetString. All database access goes through BtQuery, opened after its SQL text is
 * set and closed in most paths.
 */
package com.obvatia.atikerp10.Libs

import android.app.Activity
import android.util.Log
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.toArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import com.obvatia.BitekTools.BtPanel
import com.obvatia.bitekmobil.BtFloatToDecimal
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.DateAddDay
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.Trnk
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.DecimalType
import com.obvatia.bitekmobil.getBtChildsForm
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.SondanNumerikKisim
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Ref parameters are accumulators the caller shares across coroutines. muhBelgeNoStr gathers
 * the handled document numbers, totalMB and webServiceSure sum each update's transfer size and
 * service time, and hareketDuzenleIndex counts finished runs. The scope adds itself to corList at
 * the end so the caller can see which coroutines have completed.
 */
suspend fun CoroutineScope.hareketKayitlariniDuzenle(muhBelgeNoStr: Ref.ObjectRef<String>, totalMB: Ref.DoubleRef, webServiceSure : Ref.LongRef, hareketDuzenleIndex : Ref.IntRef, corList: ArrayList<CoroutineScope>) {
    val dbKasaHr = BtQuery()

    try {
        // Only cash rows of module ks that are mobile-made, not yet saved, and both checked and
        // flagged as transferred are picked. The subquery takes each row's target module code from
        // TBLKASAISLEM by matching the row's document type.
        dbKasaHr.sql.text =
            "SELECT BELGE_NO, EVRAK_NO, (SELECT ISLEM_MODUL_KODU FROM TBLKASAISLEM WHERE ISLEM_BELGE_TIPI = TBLKASAHR.BELGE_TIPI) AS ISLEM_MODUL_KODU FROM TBLKASAHR WHERE MODUL_KOD IN ('ks', 'KS') AND MOBIL_FLAG = 1 AND ATIKSE_KAYIT = 0 AND AKTAR_KONTROL = 1 AND IFNULL(AKTARILDI, 0) = 1"
        dbKasaHr.Open()

        if (dbKasaHr.Found()) {
            for (i in 0 until dbKasaHr.RecordCount()) {
                // The list keeps a comma after every number, so the check strips the last
                // character before splitting. Each number is then added once even when several
                // rows share it, for example "A1,B2," followed by a second A1 row stays "A1,B2,".
                if (muhBelgeNoStr.element.isNotEmpty()) {
                    if (!toArrayList(GetString(muhBelgeNoStr.element, 0, muhBelgeNoStr.element.length - 1), ',').contains(
                            dbKasaHr.FieldByName("BELGE_NO").AsString())) {
                        muhBelgeNoStr.element += dbKasaHr.FieldByName("BELGE_NO").AsString() + ","
                    }
                } else muhBelgeNoStr.element += dbKasaHr.FieldByName("BELGE_NO").AsString() + ","

                var strTableName = ""
                var strSQLKasaHr = ""
                // A new query for each row, so the serviceCheck flag, transfer counters and error
                // code read below belong to this row's update only.
                val dbDuzenle = BtQuery()
                dbDuzenle.Edit()
                dbDuzenle.btUseWebServis = true

                // K links the VR cash row to the ks row's REC_NO. C and B take the newest ks row
                // whose BT_STRING_1 matches, through TOP 1 with ORDER BY REC_NO DESC, and C only
                // touches rows with MODUL_RECNO below 20. M and F share one update of TBLMUHHR,
                // whose filter uses the column BELGENO. Any other code leaves the SQL empty.
                when (dbKasaHr.FieldByName("ISLEM_MODUL_KODU").AsString()) {
                    "K" -> {
                        strTableName = "TBLKASAHR"
                        strSQLKasaHr =
                            "UPDATE TBLKASAHR SET MODUL_RECNO = (SELECT REC_NO FROM TBLKASAHR WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks') " + "WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'VR'"
                    }
                    "C" -> {
                        strTableName = "TBLCARIHR"
                        strSQLKasaHr =
                            "UPDATE TBLCARIHR SET " + " BELGE_NO = (SELECT TOP 1 BELGE_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC) ,MODUL_RECNO = " + "(SELECT TOP 1 REC_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC ) WHERE " + "BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' AND MODUL_RECNO < 20"
                    }
                    "B" -> {
                        strTableName = "TBLBANKHR"
                        strSQLKasaHr =
                            "UPDATE TBLBANKHR SET BELGE_NO = (SELECT TOP 1 BELGE_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC ) ," + "MODUL_RECNO = (SELECT TOP 1 REC_NO FROM TBLKASAHR WHERE BT_STRING_1 = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks' ORDER BY REC_NO DESC) WHERE " + "BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks'"
                    }
                    "M", "F" -> {
                        strTableName = "TBLMUHHR"
                        strSQLKasaHr =
                            "UPDATE TBLMUHHR SET MODUL_RECNO = (SELECT REC_NO FROM TBLKASAHR WHERE BELGE_NO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks') " + "WHERE BELGENO = '" + dbKasaHr.FieldByName(
                                "BELGE_NO").AsString() + "' AND EVRAK_NO = '" + dbKasaHr.FieldByName(
                                "EVRAK_NO").AsString() + "' AND MODUL_KOD = 'ks'"
                    }
                }

                // An empty statement means the module code matched no branch, so nothing is sent
                // for this row and no totals change.
                if (strSQLKasaHr.isNotEmpty()) {
                    dbDuzenle.sql.text = strSQLKasaHr
                    dbDuzenle.Open()

                    // Open through the web service returns before the reply, so the loop polls
                    // serviceCheck every 50 ms. delay suspends the coroutine rather than blocking
                    // its thread, and the size and time below are read only after the reply has
                    // set them.
                    while (!dbDuzenle.serviceCheck) {
                        delay(50)
                    }

                    // Web servis çalışma süresini topla
                    totalMB.element += dbDuzenle.totalMB
                    webServiceSure.element += dbDuzenle.webServiceTime

                    // A non-"0" error code only sets the global dbEsitleErrorKontrol flag. The
                    // loop then goes on to the next cash row, so one failed update does not stop
                    // the rest.
                    if (dbDuzenle.errorCode != "0") {
                        println("hata 8")
                        dbEsitleErrorKontrol = true
                    }
                }
                // The loop runs RecordCount times and moves the cursor itself, so every pass must
                // reach this Next.
                dbKasaHr.Next()
            }
        }
    } catch (e: Exception) {
        // Any exception ends the pass over the remaining rows and is only logged. Totals already
        // added to the Ref arguments stay.
        Log.d("DBAktar", "Hareket Kayıtları Düzenleme Hata -> TBLKASAHR")
    } finally {
        dbKasaHr.Close()
        // Runs in finally, so the completion counter goes up even when the loop failed part way. A
        // caller waiting for the counter still sees this run as done.
        hareketDuzenleIndex.element++
    }
    // The progress bar belongs to the form, so it is updated on the UI thread through
    // runOnUiThread.
    if (withProgress) {
        (appContext as Activity).runOnUiThread {
            (appContext as BtAltForm).PercentProgressUpdate()
        }
    }
    corList.add(this)
}

/**
 * Document type codes compared elsewhere. spAlis and tkAlis share the value 0, so a comparison
 * against that value cannot tell them apart.
 */
const val spAlis = 0
const val spSatis = 21
const val ftAlis = 2
const val ftSatis = 1
const val irAlis = 4
const val irSatis = 3
const val tkAlis = 0
const val tkSatis = 31
const val FATHR = "TBLSTOKHR"         // Stok Hareket Tablosu
const val YUKLEMEHR = "TBLYUKLEMEHR"

const val TALEPHR = "TBLTALEPHR"         // Talep Hareket
const val TALEPSB = "TBLTALEPSB"         // Talep Sabit
const val SEVKHR = "TBLSEVKHR"         // Sevk
const val SEVKSB = "TBLSEVKSB"         // Sevk
const val YUKLEMESB = "TBLYUKLEMESB"         // Yükləmə Sevk
const val SIPARHAREKET = "TBLSIPARHR"      // Sipariş
const val SIPARSABIT = "TBLSIPARSB"        // Sipariş
const val TEKLIFHR = "TBLTEKLIFHR"           // Teklif Hareket
const val TEKLIFSB = "TBLTEKLIFSB"           // Teklif Sabit
const val FATSABIT = "TBLFATSB"        // Fatura Sabit

/**
 * Has the same value as spSatis.
 */
const val MUSTERI_SIPARIS = 21
const val TBLSTOKSERIHR = "TBLSTOKSERIHAR"

//Fatura Belge Tipi Parametreleri
var ASFatPrm = TFatParam()

// Builds the table and view names for a document class and looks up a document class
// from a document type.
fun BelgeTabloInfo(gelenBelgeSinifKod: Int, belgeTipi: Int): TBelgeTablo {

    // The fields not set below keep whatever TBelgeTablo() starts with. A class that matches no
    // branch therefore returns an object with its default names.
    val res = TBelgeTablo()

    var belgeSinifKod: Int

    // A class code of 0 means the caller doesn't know the class, so it is read from the document
    // type's settings. When that lookup finds no row it also returns 0, no branch matches, and the
    // defaults are returned.
    if (gelenBelgeSinifKod == 0)
        belgeSinifKod = GetBelgeSinifByBelgeTipi(belgeTipi)
    else
        belgeSinifKod = gelenBelgeSinifKod

    when(belgeSinifKod)
    {
        // Classes 1, 5, 7, 8, 9 and 10 share the invoice tables and views. Types 45 and 46 then
        // swap only their table names and keep the invoice view names.
        1, 5, 7, 8, 9, 10 ->
        {
            res.rec_USTBILGI_TABLO = "TBLFATSB"
            res.rec_KALEMBILGI_TABLO = "TBLSTOKHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_FATSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_STOKHAREKET"

            // Document types 45 and 46 keep their header and line data in their own tables
            if (belgeTipi == 45)
            {
                res.rec_USTBILGI_TABLO = "TBLSEVKSB"
                res.rec_KALEMBILGI_TABLO = "TBLSEVKHR"
            }
            else if (belgeTipi == 46)
            {
                res.rec_USTBILGI_TABLO = "TBLYUKLEMESB"
                res.rec_KALEMBILGI_TABLO = "TBLYUKLEMEHR"
            }
        }
        2 ->
        {
            res.rec_USTBILGI_TABLO = "TBLSIPARSB"
            res.rec_KALEMBILGI_TABLO = "TBLSIPARHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_SIPARSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_SIPARHAREKET"
        }
        3 ->
        {
            res.rec_USTBILGI_TABLO = "TBLTEKLIFSB"
            res.rec_KALEMBILGI_TABLO = "TBLTEKLIFHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_TEKLIFSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_TEKLIFHAREKET"
        }
        4 ->
        {
            res.rec_USTBILGI_TABLO = "TBLTALEPSB"
            res.rec_KALEMBILGI_TABLO = "TBLTALEPHR"
            res.rec_USTBILGI_VIEW = "PRG_VIEW_TALEPSB"
            res.rec_KALEMBILGI_VIEW = "PRG_VIEW_TALEPHAREKET"
        }
    }

    return res
}

/**
 * Reads the class of a document type from TBLSTOKBELGETIPSB and returns 0 when the type has no
 * row.
 */
fun GetBelgeSinifByBelgeTipi(belgeTipi: Int): Int {

    val query = BtQuery()
    // Runs against the device's own database, not the web service.
    query.btUseWebServis = false
    query.SQL.text =
        "SELECT BELGE_SINIF_KODU FROM TBLSTOKBELGETIPSB " +
            "WHERE BELGE_TIPI = '${belgeTipi}'"
    query.Open()

    if (query.Found())
        return query.FieldByName("BELGE_SINIF_KODU").AsInteger()
    else
        return 0
}

  //************************************************************************/
  // Faturadaki kalemleri dolaşarak toplamları toplar ve Tb.Ft.Sb alanarına yazar
  //************************************************************************/
  fun FatSip_KumuleHesap(xStrhar_Row:ArrayList<TStokHr_Blok>, xFatSb_Row: TFatSb_Blok, xKdvPanel:BtPanel? = null, xOIVPanel:BtPanel? = null) {
    // Holds each distinct stock RECID as text, so rec_Stok_Adet counts different stocks rather
    // than lines. Two lines of the same stock count once.
    val vStokList = mutableListOf<String>()
    var vVadeGunTop = 0.0   //Vade günü için toplam değeri (iç kullanım)
    try {
      xFatSb_Row.KDV_DIZ.clear()
      // KDV_DIZ is rebuilt as 101 buckets, one per whole percentage from 0 to 100. A line's
      // rec_KDV_ORANI, and its rec_OIV_ORANI for ÖİV, is used directly as the index, so a rate
      // outside 0..100 throws. The catch below then leaves the totals partly summed.
      for (x in 0..100) xFatSb_Row.KDV_DIZ.add(TFatKdv_Blok(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))

      // Every header total is zeroed before summing, so calling this again after a line changes
      // rebuilds the figures instead of adding to the old ones.
      xFatSb_Row.rec_SATIRISK_TUTAR    = 0.0
      xFatSb_Row.rec_MALFISK_TUTAR     = 0.0
      xFatSb_Row.rec_TOPLAM_MIKTAR     = 0.0
      xFatSb_Row.rec_BELGE_KDV_TUTARI  = 0.0
      xFatSb_Row.rec_BELGE_OIV_TUTARI  = 0.0
      xFatSb_Row.rec_BELGE_OTV_TUTARI  = 0.0
      xFatSb_Row.rec_BELGE_STOPAJ_TUTARI = 0.0
      xFatSb_Row.rec_ARA_TOPLAM        = 0.0
      xFatSb_Row.rec_GENEL_TOPLAM      = 0.0
      xFatSb_Row.rec_DOVIZ_ARA_TOPLAM  = 0.0
      xFatSb_Row.rec_DOVIZ_GENEL_TOPLAM = 0.0
      xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI = 0.0
      xFatSb_Row.rec_BRUT_TOPLAM =0.0
      xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM = 0.0
      xFatSb_Row.rec_MALFISK_MIK = 0.0
      xFatSb_Row.rec_Stok_Adet   = 0
      xFatSb_Row.rec_VADE_GUNU = 0.0
      xFatSb_Row.rec_T_FATISK1   = 0.0
      xFatSb_Row.rec_T_FATISK2   = 0.0
      xFatSb_Row.rec_T_FATISK3   = 0.0
      xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV     = 0.0
      xFatSb_Row.rec_BELGE_TAHSIL_EDILEN_KDV     = 0.0
      xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV = 0.0
      xFatSb_Row.rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV = 0.0

      xFatSb_Row.REC_SATIR_ISK_TOPLAM1 = 0.0
      xFatSb_Row.REC_SATIR_ISK_TOPLAM2 = 0.0
      xFatSb_Row.REC_SATIR_ISK_TOPLAM3 = 0.0
      xFatSb_Row.REC_SATIR_ISK_TOPLAM4 = 0.0


      var vRowBrutTutar = 0.0
      var vTop = 0.0

      var I:Int
      //Tüm satırları dolaş
      I = 0
      // Runs rec_KalemAdet times and does not use the list's size, so the header count must not be
      // more than the lines held in xStrhar_Row.
      while (I < xFatSb_Row.rec_KalemAdet) {
        // Satır içerisindeki farklı stok sayısı hesaplanıyor
        if (vStokList.contains("${xStrhar_Row[I].rec_Stok_Kodu_RECID}") == false) vStokList.add("${xStrhar_Row[I].rec_Stok_Kodu_RECID}")
        xFatSb_Row.rec_Stok_Adet = vStokList.size

        xFatSb_Row.rec_SATIRISK_TUTAR += xStrhar_Row[I].rec_STOK_SATISK_TUT

        xFatSb_Row.REC_SATIR_ISK_TOPLAM1 += xStrhar_Row[I].rec_SATRISK1_Tutar
        xFatSb_Row.REC_SATIR_ISK_TOPLAM2 += xStrhar_Row[I].rec_SATRISK2_Tutar
        xFatSb_Row.REC_SATIR_ISK_TOPLAM3 += xStrhar_Row[I].rec_SATRISK3_Tutar
        xFatSb_Row.REC_SATIR_ISK_TOPLAM4 += xStrhar_Row[I].rec_SATRISK4_Tutar

        xFatSb_Row.rec_MALFISK_TUTAR  += xStrhar_Row[I].rec_STOK_MF_TUTAR
        xFatSb_Row.rec_TOPLAM_MIKTAR  += xStrhar_Row[I].rec_SATIR_MIKTAR


        //Genel brüt toplama satırdaki brüt tutarı koy (Belge KDV Hariç yada dahil + isk.matrahtan tikli)
        vRowBrutTutar = 0.0
        // vTop collects the gross of every line whatever the KDV mode. For a KDV-included document
        // it becomes rec_BRUT_TOPLAM after the loop, because that field is only summed directly
        // for KDV-excluded documents.
        if ((xFatSb_Row.rec_KDV_DAHILMI == "E") && (xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN))
          //Fiyatlar KDV Dahil ise saırdaki KDV Sız brüt tutarı aş
          vRowBrutTutar = xStrhar_Row[I].rec_Satir_BrutTutar
        else
          // KDV Hariç belge yada dahilde İskonto Matrahtan tikli değilse satırdaki Tutar alanını al
          vRowBrutTutar = xStrhar_Row[I].rec_Tutar

        vTop += vRowBrutTutar


        //Belge satış özellikleri kdv dahilmi ise fiyatlar kdvsiz kısmını toplama yaz
        if (xFatSb_Row.rec_KDV_DAHILMI == "E") {
          //Belge döviz alanları doldur
          if (xFatSb_Row.rec_KUR_DEGERI > 0) {
            // The currency gross of a KDV-included document uses the KDV-free gross divided by the
            // rate, and only when a rate is set. This sum is overwritten after the loop when the
            // rate is positive.
            xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM += xStrhar_Row[I].rec_KDVsizBrutTutar / xFatSb_Row.rec_KUR_DEGERI
          }
        } else {
          xFatSb_Row.rec_BRUT_TOPLAM += xStrhar_Row[I].rec_Tutar
          //Belge döviz alanları doldur
          xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM += xStrhar_Row[I].rec_Dov_Tutar
        }
        var vSatirNF = xFatSb_Row.rec_BRUT_TOPLAM - xStrhar_Row[I].rec_Tutar

        xFatSb_Row.rec_MALFISK_MIK += xStrhar_Row[I].rec_MALFISK


        //Döviz alanlarınıda doldur
        var vSatirDovTutar = BtFloatToDecimal(xStrhar_Row[I].rec_Dov_STOK_NF * xStrhar_Row[I].rec_SATIR_MIKTAR, appInfo.getLocalSettings().UDov_Tutar_Digit)
        xFatSb_Row.rec_DOVIZ_ARA_TOPLAM += vSatirDovTutar
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_DOV_MATRAH += vSatirDovTutar
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_DOV_TUTAR += vSatirDovTutar * (xStrhar_Row[I].rec_KDV_ORANI.toDouble() / 100.0)

        //Vade gün için hesapla
        var vGun = xStrhar_Row[I].rec_VADE_GUN
        // Sums net amount times due days for a weighted average that is divided by the subtotal in
        // finally. With lines of 100 at 30 days and 300 at 60 days, the sum is 3000 + 18000 =
        // 21000, and a subtotal of 400 gives 52.5 days.
        vVadeGunTop += xStrhar_Row[I].rec_Tutar_NF * xStrhar_Row[I].rec_VADE_GUN.toDouble()

        //Satır ızerindeki stok fiyat ıskontolarını dikkate alarak alanları yaz
        var vRec_STOK_NF = BtFloatToDecimal(xStrhar_Row[I].rec_STOK_NF * xStrhar_Row[I].rec_SATIR_MIKTAR, appInfo.getLocalSettings().UTutar_Digit)

        if (xFatSb_Row.rec_OTV_HESAPLA) xFatSb_Row.rec_BELGE_OTV_TUTARI  += xStrhar_Row[I].rec_OTV_SATIR_TUTAR
        if (xFatSb_Row.rec_GV_STOPAJ_HESAPLA) xFatSb_Row.rec_BELGE_STOPAJ_TUTARI += xStrhar_Row[I].rec_STOK_GV_STOPAJ_TUTAR

        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_MATRAH += vRec_STOK_NF
        // ÖTV is added to the KDV base, so when KDV is recomputed from the base for KDV-excluded
        // documents it is charged on the ÖTV too.
        if (xFatSb_Row.rec_OTV_HESAPLA) xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_MATRAH += xStrhar_Row[I].rec_OTV_SATIR_TUTAR

        // The lines' own KDV is summed here. It is kept as the bucket total for KDV-included
        // documents and replaced by base × rate when rec_KDV_DAHILMI is "H".
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_KDV_TUTAR    += xStrhar_Row[I].rec_SATIR_KDV_TUTAR
        // An unrounded KDV figure from the net price, used only to decide which buckets appear on
        // the KDV panel.
        xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_KDV_ORANI].rec_Kdv_Detay_Tutar += (xStrhar_Row[I].rec_STOK_NF * xStrhar_Row[I].rec_KDV_ORANI.toDouble()/100.0) * xStrhar_Row[I].rec_SATIR_MIKTAR
        if (xFatSb_Row.rec_OIV_HESAPLA) {
          // ÖİV uses the same bucket array, indexed by the ÖİV rate rather than the KDV rate. A
          // line's ÖİV and KDV can therefore land in different buckets.
          xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_OIV_ORANI].rec_OIV_MATRAH += vRec_STOK_NF
          xFatSb_Row.KDV_DIZ[xStrhar_Row[I].rec_OIV_ORANI].rec_OIV_TUTAR += xStrhar_Row[I].rec_SATIR_OIV_TUTAR
        }
        if (xFatSb_Row.rec_BELGE_TEVKIFATLIMI) {
          xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV += xStrhar_Row[I].rec_STOK_TEVKIF_EDILEN_KDV
          xFatSb_Row.rec_BELGE_TAHSIL_EDILEN_KDV += xStrhar_Row[I].rec_STOK_TAHSIL_EDILEN_KDV
        }

        //Dipten ıskontoları doldur
        xFatSb_Row.rec_T_FATISK1  += xStrhar_Row[I].rec_STOK_ALT_ISK1_TUTAR
        xFatSb_Row.rec_T_FATISK2  += xStrhar_Row[I].rec_STOK_ALT_ISK2_TUTAR
        xFatSb_Row.rec_T_FATISK3  += xStrhar_Row[I].rec_STOK_ALT_ISK3_TUTAR

        ++I
      }

      //Tüm kalemler için genel matrahı dolaş ve kdvleri hesla
      xFatSb_Row.rec_BELGE_KDV_TUTARI = 0.0
      // Cleared again because the bucket loop below rebuilds both document totals from the
      // buckets.
      xFatSb_Row.rec_BELGE_OIV_TUTARI = 0.0

      //Along with the KDV addition (Use or not--> xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI)
      if (xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI) {
        // With the KDV addition option, the document KDV starts from the five added amounts, and
        // the bucket totals below are added on top of them rather than replacing them.
        xFatSb_Row.rec_BELGE_KDV_TUTARI = xFatSb_Row.rec_KDV_ILAVE1 + xFatSb_Row.rec_KDV_ILAVE2 + xFatSb_Row.rec_KDV_ILAVE3 + xFatSb_Row.rec_KDV_ILAVE4 + xFatSb_Row.rec_KDV_ILAVE5
      }
      //KDV Hesapla
      for (I in 0..100) {
        // Only buckets with a positive base count, so a bucket whose lines sum to zero or less
        // adds nothing. For "H" the tax is base / 100 × index, for example a base of 250.0 in
        // bucket 18 gives 45.0. Each bucket is rounded before it is summed into the document
        // total.
        if (xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH > 0) {
          if (xFatSb_Row.rec_KDV_DAHILMI =="H") {
            xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR =  (xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH / 100.0) * I
            xFatSb_Row.KDV_DIZ[I].rec_KDV_DOV_TUTAR =  (xFatSb_Row.KDV_DIZ[I].rec_KDV_DOV_MATRAH / 100.0) * I
          }
          xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR = BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
          xFatSb_Row.rec_BELGE_KDV_TUTARI += BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
          xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI += BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_KDV_DOV_TUTAR, appInfo.getLocalSettings().UDov_Tutar_Digit)
        }
        // ÖİV follows the same steps as KDV, but only when ÖİV is switched on for the document.
        if ( (xFatSb_Row.rec_OIV_HESAPLA == true) && (xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH > 0.0) ) {
          if ( xFatSb_Row.rec_KDV_DAHILMI =="H")
             xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR = xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH / 100.0 * I
          xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR = BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
          xFatSb_Row.rec_BELGE_OIV_TUTARI += BtFloatToDecimal(xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR, appInfo.getLocalSettings().UTutar_Digit)
        }
      }


      // For KDV-included documents the gross comes from vTop. When discounts are applied on the
      // base, vTop already holds the KDV-free line gross and is used as is. Otherwise the KDV is
      // taken out, for example 1180 − 180 = 1000.
      if (xFatSb_Row.rec_KDV_DAHILMI == "E") {
        xFatSb_Row.rec_BELGE_KDV_TUTARI = BtFloatToDecimal(xFatSb_Row.rec_BELGE_KDV_TUTARI, appInfo.getLocalSettings().UTutar_Digit)

        if (xFatSb_Row.REC_KDVDAHILDE_ISKONTO_MATRAHTAN) {
          //KDV Dahil belgede İskonto Matrahtan tikli ise Toplam Brüt Toplam KDV Dahil tutarlardan toplanmış olduğu için bir şey yapma
          xFatSb_Row.rec_BRUT_TOPLAM = vTop
        } else {
          //KDV Dahil toplamdan belge KDV tutarını düş
          xFatSb_Row.rec_BRUT_TOPLAM = vTop - xFatSb_Row.rec_BELGE_KDV_TUTARI
        }
      }

      //SOn toplamları hesapla
      xFatSb_Row.rec_T_FATISK1 = BtFloatToDecimal(xFatSb_Row.rec_T_FATISK1, appInfo.getLocalSettings().UTutar_Digit)
      // The bottom discounts are rounded before they are used in the subtotal.
      xFatSb_Row.rec_T_FATISK2 = BtFloatToDecimal(xFatSb_Row.rec_T_FATISK2, appInfo.getLocalSettings().UTutar_Digit)
      xFatSb_Row.rec_T_FATISK3 = BtFloatToDecimal(xFatSb_Row.rec_T_FATISK3, appInfo.getLocalSettings().UTutar_Digit)

      // All discounts together: line discounts, free-goods value and the three bottom discounts.
      // For a gross of 1000 with 50 line discount and 20 bottom discount, the subtotal is 930, and
      // with 167.4 KDV the grand total is 1097.4, before ÖİV, ÖTV and withholding tax are applied.
      var vTFatIsk = xFatSb_Row.rec_SATIRISK_TUTAR + xFatSb_Row.rec_MALFISK_TUTAR + (xFatSb_Row.rec_T_FATISK1 + xFatSb_Row.rec_T_FATISK2 + xFatSb_Row.rec_T_FATISK3)
      xFatSb_Row.rec_ARA_TOPLAM   = xFatSb_Row.rec_BRUT_TOPLAM - vTFatIsk
      xFatSb_Row.rec_GENEL_TOPLAM = xFatSb_Row.rec_BELGE_KDV_TUTARI + xFatSb_Row.rec_ARA_TOPLAM

      if (xFatSb_Row.rec_OIV_HESAPLA) xFatSb_Row.rec_GENEL_TOPLAM += xFatSb_Row.rec_BELGE_OIV_TUTARI
      if (xFatSb_Row.rec_OTV_HESAPLA) xFatSb_Row.rec_GENEL_TOPLAM += xFatSb_Row.rec_BELGE_OTV_TUTARI
      if ((xFatSb_Row.rec_BELGE_STOPAJ_TUTARI >  0.0) && (xFatSb_Row.rec_GV_STOPAJ_HESAPLA)) xFatSb_Row.rec_GENEL_TOPLAM -= xFatSb_Row.rec_BELGE_STOPAJ_TUTARI

      // Currency totals are recomputed only when a rate is set, and the currency gross becomes the
      // local gross divided by the rate. With no rate, the sums from the loop remain.
      if (xFatSb_Row.rec_KUR_DEGERI > 0) {
        xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM = BtFloatToDecimal(xFatSb_Row.rec_BRUT_TOPLAM / xFatSb_Row.rec_KUR_DEGERI, appInfo.getLocalSettings().UDov_Tutar_Digit)

        //Fiyat döviz değerleri variyse toplam dövizi döviz arata toplama at
        if ((xFatSb_Row.rec_Iskonto_DovizFiyattan == false) && (vTFatIsk == 0.0)) {
          xFatSb_Row.rec_DOVIZ_ARA_TOPLAM = xFatSb_Row.rec_DOVIZ_BRUT_TOPLAM
        }

        xFatSb_Row.rec_DOVIZ_GENEL_TOPLAM = xFatSb_Row.rec_DOVIZ_ARA_TOPLAM + xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI
      }
    } catch (ex: Exception) {
      // Errors are only printed. The header keeps whatever was summed before the failure, and
      // finally still sets the due date.
      println(">>>"+ex.message)
    } finally {
      // The average due days are set only when the subtotal is positive; otherwise the value
      // zeroed above stays. toLong cuts off the fraction, so 52.5 days moves the due date by 52
      // days.
      if (xFatSb_Row.rec_ARA_TOPLAM > 0) xFatSb_Row.rec_VADE_GUNU = (vVadeGunTop / xFatSb_Row.rec_ARA_TOPLAM)
      xFatSb_Row.rec_VADE_TARIHI = DateAddDay(xFatSb_Row.rec_TARIH, xFatSb_Row.rec_VADE_GUNU.toLong())

      vStokList.clear()
    }

    //Tevkifat uygulanmışsa
    if (xFatSb_Row.rec_BELGE_TEVKIFATLIMI){
      // Withheld KDV is taken off the grand total. The currency share is PAY × currency KDV /
      // PAYDA, for example 5 × 100 / 10 = 50 withheld and 50 collected. The currency grand total
      // then falls by 50, and only when all three values are positive.
      if (xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV > 0.0) {
        xFatSb_Row.rec_GENEL_TOPLAM -= xFatSb_Row.rec_BELGE_TEVKIF_EDILEN_KDV
        if ((xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI > 0) && (xFatSb_Row.rec_BELGE_TEVKIFAT_PAY > 0) && (xFatSb_Row.rec_BELGE_TEVKIFAT_PAYDA > 0))  {
          xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV = xFatSb_Row.rec_BELGE_TEVKIFAT_PAY * (xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI / xFatSb_Row.rec_BELGE_TEVKIFAT_PAYDA)
          xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV = BtFloatToDecimal(xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV, appInfo.getLocalSettings().UDov_Tutar_Digit)
          xFatSb_Row.rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV = xFatSb_Row.rec_DOVIZ_BELGE_KDV_TUTARI - xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV
          xFatSb_Row.rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV = BtFloatToDecimal(xFatSb_Row.rec_DOVIZ_BELGE_TAHSIL_EDILEN_KDV, appInfo.getLocalSettings().UDov_Tutar_Digit)
          xFatSb_Row.rec_DOVIZ_GENEL_TOPLAM -= xFatSb_Row.rec_DOVIZ_BELGE_TEVKIF_EDILEN_KDV
        }
      }
    }

    //Panelleri doldur eğer panel gelmiş ise doldur
    if (xKdvPanel!= null) {
      // The first five slots are hidden first, so slots from an earlier call with more rates do
      // not stay visible. Slots are then filled in rising rate order.
      try {
        for (I in 1..5) {
          var vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV$I")
          vCntTxt_Oran?.setBtVisible( false )
          vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV_TUT${I}")
          vCntTxt_Oran?.setBtVisible( false )
          vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV_MATRAH${I}")
          vCntTxt_Oran?.setBtVisible( false )
          vCntTxt_Oran = xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")
          vCntTxt_Oran?.setBtVisible( false )
        }

        //KDV Açılır Panelini Doldur
        var vVisibleCount = 0
        for (I in 0..100) {
          // A bucket shows when either its detail tax or its base is positive. The slot number
          // counts only shown buckets, so rates 1 and 18 fill slots 1 and 2. From a sixth rate on,
          // the names point past the five slots hidden above; a lookup returning null makes the
          // safe calls do nothing.
          if (xFatSb_Row.KDV_DIZ[I].rec_Kdv_Detay_Tutar > 0 || xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH > 0) {
            ++vVisibleCount
            // The rate field shows the bucket index itself as text, for example "18".
            xKdvPanel.GetBtControlByName("KDV$vVisibleCount")?.SetText(I.toString())
            xKdvPanel.GetBtControlByName("KDV_TUT${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_KDV_TUTAR.toString())
            xKdvPanel.GetBtControlByName("KDV_MATRAH${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_KDV_MATRAH.toString())

            xKdvPanel.GetBtControlByName("KDV$vVisibleCount")?.setBtVisible( true )
            xKdvPanel.GetBtControlByName("KDV_TUT${vVisibleCount}")?.setBtVisible( true )
            xKdvPanel.GetBtControlByName("KDV_MATRAH${vVisibleCount}")?.setBtVisible( true )
            xKdvPanel.GetBtControlByName("KDV_ILAVE${vVisibleCount}")?.setBtVisible( xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI )
          }
        }

        //Eklenen KDV'nin sonu boşsa ve orana karşı gelmiyorsa Ekle alanını Enable Yapma
        if ( xFatSb_Row.rec_KDV_ILAVE_UYGULAMASI ) {
          // For each of the five slots, an addition field that exists but is hidden, or whose rate
          // field is empty, is cleared. It is enabled only when its rate field holds a value, so
          // an addition cannot be typed against a slot with no rate.
          for (I in 1..5) {
            val vTxt = xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")
            if (((vTxt != null) && (!xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")!!.getBtVisible()))
              || (xKdvPanel.GetBtControlByName("KDV${I}")?.IsNull() == true)
            ) {
              xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")?.Clear()
              xKdvPanel.GetBtControlByName("KDV_ILAVE${I}")?.setBtEnable((xKdvPanel.GetBtControlByName("KDV${I}")?.NotIsNull() == true))
            }
          }
        }

      } catch (e: Exception) {
        // Panel errors are shown to the user and do not affect the totals, which are already set.
        BtMes("KDV Oluşturmada Hata: " + (e.message))
      }
    }
    //OIV olanlar için
    if (xFatSb_Row.rec_OIV_HESAPLA) {
      // The ÖİV panel has four slots, and it is refreshed only when ÖİV is switched on and a panel
      // is passed.
      if (xOIVPanel!= null) {
        try {
          for (I in 1..4) {
            var vCntTxt_Oran = xOIVPanel.GetBtControlByName("OIV$I")
            vCntTxt_Oran?.setBtVisible( false )
            vCntTxt_Oran = xOIVPanel.GetBtControlByName("OIV_TUT${I}")
            vCntTxt_Oran?.setBtVisible( false )
            vCntTxt_Oran = xOIVPanel.GetBtControlByName("OIV_MATRAH${I}")
            vCntTxt_Oran?.setBtVisible( false )
          }
          //OIV Açılır Panelini Doldur
          var vVisibleCount = 0
          for (I in 0..100) {
            if (xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH > 0) {
              ++vVisibleCount
              xOIVPanel.GetBtControlByName("OIV$vVisibleCount")?.SetText(I.toString())
              xOIVPanel.GetBtControlByName("OIV_TUT${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_OIV_TUTAR.toString())
              xOIVPanel.GetBtControlByName("OIV_MATRAH${vVisibleCount}")?.SetText(xFatSb_Row.KDV_DIZ[I].rec_OIV_MATRAH.toString())

              xOIVPanel.GetBtControlByName("OIV${vVisibleCount}")?.setBtVisible( true )
              xOIVPanel.GetBtControlByName("OIV_TUT${vVisibleCount}")?.setBtVisible( true )
              xOIVPanel.GetBtControlByName("OIV_MATRAH${vVisibleCount}")?.setBtVisible( true )
            }
          }
        } catch (ex: Exception) {
          BtMes("OIV Oluşturmada Hata")
        }
      }
    }
  }

/**
 * Finds which document type's and branch's numbering series a type uses, and how long its numbers
 * are. Settings on the type can send numbering to another type or branch. In branch-based mode the
 * program parameters of the caller's branch decide instead.
 */
fun GetBelgeNumaratorInfo(belgeTipi: Int, subeKodu: Int): TBelgeNumarator {
    // Belge tipleri
    val numarator = TBelgeNumarator()
    val query = BtQuery()
    numarator.rec_NUMARATOR_BELGE_TIPI = belgeTipi
    numarator.rec_NUMARATOR_SUBE_KODU = subeKodu

    query.SQL.setText("SELECT * FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = ${belgeTipi}")
    query.Open()
    // A length that is not positive falls back to 10 digits.
    numarator.rec_NUMARA_BOY = if (query.FieldByName("NUMARA_BOY").AsInteger() > 0) query.FieldByName("NUMARA_BOY").AsInteger() else 10 //Default numaratör boyu
    // A branch redirect needs a value above −1, so branch 0 is a valid target. A value equal to
    // the caller's own branch changes nothing.
    if (query.FieldByName("NUMARATOR_SUBE_KODU").AsInteger() > - 1
            && query.FieldByName("NUMARATOR_SUBE_KODU").AsInteger() != subeKodu) {
            numarator.rec_NUMARATOR_SUBE_KODU = query.FieldByName("NUMARATOR_SUBE_KODU").AsInteger()
    }

    // When numbering goes to another type, the length is taken from that type's row, with the same
    // 10-digit fallback.
    if (query.FieldByName("NUMARATOR_BELGE_TIPI").AsInteger() > 0
            && query.FieldByName("NUMARATOR_BELGE_TIPI").AsInteger() != belgeTipi) {
            numarator.rec_NUMARATOR_BELGE_TIPI = query.FieldByName("NUMARATOR_BELGE_TIPI").AsInteger()

            //Varsa aktarılan belge tipinin numara boyunu kullan
            query.Close()
            query.SQL.setText("SELECT * FROM TBLSTOKBELGETIPSB WHERE BELGE_TIPI = ${numarator.rec_NUMARATOR_BELGE_TIPI}")
            query.Open()

            numarator.rec_NUMARA_BOY = if (query.FieldByName("NUMARA_BOY").AsInteger() > 0) query.FieldByName("NUMARA_BOY").AsInteger() else 10 //Default numaratör boyu

            query.Close()
    }

    // Branch-based mode first resets to the caller's type and branch, dropping the redirects read
    // above. The module name is FAT followed by the type, for example FAT1 for type 1.
    if (SubeBazliBelgeTipAcikMi()) {
            // Şube bazlı belge tiplerinde şubenin program parametrelerini uygula
            numarator.rec_NUMARATOR_BELGE_TIPI = belgeTipi
            numarator.rec_NUMARATOR_SUBE_KODU = subeKodu
            query.Close()

            var fatModulu = "FAT${belgeTipi}"

            query.SQL.setText("SELECT * FROM ATBLPROGPRMS WHERE PROGRAM_KODU = 1 AND SUBE_KODU = ${subeKodu} AND MODUL = '${fatModulu}'")
            query.SQL.Add("AND PARAM IN ('NUMARA_BOY', 'NUMARATOR_BELGE_TIPI', 'NUMARATOR_SUBE_KODU')")
            query.Open()

            if (query.Found()) {
                // ValueByParam reads the row whose PARAM matches. Zero or negative length and type
                // values, and a branch of −1 or less, leave the current values in place.
                if (query.ValueByParam("NUMARA_BOY").AsInteger() > 0) {
                    numarator.rec_NUMARA_BOY = query.ValueByParam("NUMARA_BOY").AsInteger()
                }

                if (query.ValueByParam("NUMARATOR_BELGE_TIPI").AsInteger() > 0) {
                    numarator.rec_NUMARATOR_BELGE_TIPI = query.ValueByParam("NUMARATOR_BELGE_TIPI").AsInteger()
                }

                if (query.ValueByParam("NUMARATOR_SUBE_KODU").AsInteger() > -1) {
                    numarator.rec_NUMARATOR_SUBE_KODU = query.ValueByParam("NUMARATOR_SUBE_KODU").AsInteger()
                }

                // When the parameters send numbering elsewhere, the target's own settings are read
                // through a nested call, and only its number length is taken from the result.
                if ((numarator.rec_NUMARATOR_BELGE_TIPI != belgeTipi) || (numarator.rec_NUMARATOR_SUBE_KODU != subeKodu)) {
                    var nmr = GetBelgeNumaratorInfo(numarator.rec_NUMARATOR_BELGE_TIPI, numarator.rec_NUMARATOR_SUBE_KODU)
                    numarator.rec_NUMARA_BOY = nmr.rec_NUMARA_BOY
                }
            }
            query.Close()
    }

    query.Close()


    return numarator
}

/**
 * Turns a line's currency amounts into local amounts in place, by multiplying each by the line's
 * rate. Calling it twice on the same row multiplies twice, so each row must be converted once.
 */
fun DovizdenTLSthar_Row(xStharRow: TStokHr_Blok) {

    val rec_Dov_Kur = xStharRow.rec_Dov_Kur
    xStharRow.rec_Dov_STOK_BF = xStharRow.rec_STOK_BF
    xStharRow.rec_SATRISK1_Tutar = xStharRow.rec_SATRISK1_Tutar * rec_Dov_Kur
    xStharRow.rec_SATRISK2_Tutar = xStharRow.rec_SATRISK2_Tutar * rec_Dov_Kur
    xStharRow.rec_SATRISK3_Tutar = xStharRow.rec_SATRISK3_Tutar * rec_Dov_Kur
    xStharRow.rec_SATRISK4_Tutar = xStharRow.rec_SATRISK4_Tutar * rec_Dov_Kur
    xStharRow.rec_STOK_MF_TUTAR = xStharRow.rec_STOK_MF_TUTAR * rec_Dov_Kur
    xStharRow.rec_OTV_SATIR_TUTAR = xStharRow.rec_OTV_SATIR_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_NF = xStharRow.rec_STOK_NF * rec_Dov_Kur
    xStharRow.rec_STOK_BF = xStharRow.rec_STOK_BF * rec_Dov_Kur
    xStharRow.rec_STOK_SATISK_TUT = xStharRow.rec_STOK_SATISK_TUT * rec_Dov_Kur
    xStharRow.rec_STOK_UYGULANAN_ISKONTO = xStharRow.rec_STOK_UYGULANAN_ISKONTO * rec_Dov_Kur
    xStharRow.rec_STOK_SATISK_NET_TOPLAM = xStharRow.rec_STOK_SATISK_NET_TOPLAM * rec_Dov_Kur
    xStharRow.rec_Tutar = xStharRow.rec_Tutar * rec_Dov_Kur
    xStharRow.rec_Satir_BrutTutar = xStharRow.rec_Satir_BrutTutar * rec_Dov_Kur
    xStharRow.rec_STOK_TEVKIF_EDILEN_KDV = xStharRow.rec_STOK_TEVKIF_EDILEN_KDV * rec_Dov_Kur
    xStharRow.rec_STOK_TAHSIL_EDILEN_KDV = xStharRow.rec_STOK_TAHSIL_EDILEN_KDV * rec_Dov_Kur
    xStharRow.rec_SATIR_KDV_TUTAR = xStharRow.rec_SATIR_KDV_TUTAR * rec_Dov_Kur
    xStharRow.rec_KDVsizBrutTutar = xStharRow.rec_KDVsizBrutTutar * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK1_TUTAR = xStharRow.rec_STOK_ALT_ISK1_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK2_TUTAR = xStharRow.rec_STOK_ALT_ISK2_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK3_TUTAR = xStharRow.rec_STOK_ALT_ISK3_TUTAR * rec_Dov_Kur
    xStharRow.rec_STOK_ALT_ISK_TOPLAM_TUTAR = xStharRow.rec_STOK_ALT_ISK_TOPLAM_TUTAR * rec_Dov_Kur
    xStharRow.rec_SATIR_ARA_TUTAR = xStharRow.rec_SATIR_ARA_TUTAR * rec_Dov_Kur
    xStharRow.rec_SATIR_TOPLAM_TUTAR = xStharRow.rec_SATIR_TOPLAM_TUTAR * rec_Dov_Kur
    xStharRow.rec_OIVliTutar = xStharRow.rec_OIVliTutar * rec_Dov_Kur
    xStharRow.rec_SATIR_OIV_TUTAR = xStharRow.rec_SATIR_OIV_TUTAR * rec_Dov_Kur
}

fun SubeBazliBelgeTipAcikMi(): Boolean {
    // True only when the app runs with branches, the group company option is on, and there is more
    // than one branch. A single-branch setup is never branch-based.
    return appInfo.subeSettings.subeliSistem && genelPrm.rec_GRUP_SIRKET_UYGULAMASI && appInfo.subeSettings.appSubeSayisi > 1
}

/**
 * Returns the value of the first column read from the current account with code cKod. It returns
 * "" when there is no such account, and null when the query throws.
 */
fun BtCariBilgi(cKod: String, fldName: String): Any? {
    var xResult: Any? = null

    val query = BtQuery()

    try {
        // Single quotes in the code are doubled so they stay inside the SQL string literal.
        query.SQL.setText("SELECT ${fldName} FROM TBLCARISB WHERE CARI_KODU = '${cKod.replace("'", "''")}'")
        query.Open()
        if (query.Found())
            xResult = query.FieldByName(query.Fields()[0]).AsVariant()
        else
            xResult = ""
    }
    catch (_: Exception) {
    }
    finally {
        query.Close()
    }

    return xResult
}

/**
 * Returns the short name of a currency code, or "" when the code is not found or the query fails.
 */
fun GetDovAdi(dovKod: Int): String?{
    var xResult: String? = ""

    val query = BtQuery()

    try {
        query.SQL.setText("SELECT KISA_ADI FROM BTDOVIZ WHERE DOVIZ_KODU = ${dovKod}")
        query.Open()
        if (query.Found())
            xResult = query.FieldByName("KISA_ADI").AsString()
    }
    catch (_: Exception) {
    }
    finally {
        query.Close()
    }

    return xResult
}

/**
 * Turns a currency short name into its code and gets that currency's rate. When the name is not
 * found or the lookup throws, the code stays 0, and KurGetir returns 1.0 for it.
 */
fun KurGetirByKod(kod: String, tarih: String, c: Char, efektifMi: Boolean = false): Double {
    val query = BtQuery()
    var xDovKod = 0
    try {
        query.SQL.setText("SELECT DOVIZ_KODU FROM BTDOVIZ WHERE KISA_ADI = ${Trnk(kod)}")
        query.Open()
        if (query.Found())
            xDovKod = query.FieldByName("DOVIZ_KODU").AsInteger()
    }
    catch (_: Exception) {
    }
    finally {
        query.Close()
    }
    return KurGetir(xDovKod, tarih, c, efektifMi)
}

fun KurGetir(kod: Int, tarih: String, c: Char, efekMi: Boolean = false): Double {
    // Code 0 is treated as needing no conversion and gets a rate of 1.0 without any lookup.
    if (kod == 0)
        return 1.0

    var efek=efekMi
    var tip = 'A'.toInt()
    // E and F force the effective rate whatever efekMi says. Any character other than S and F
    // keeps the buy rate, so E means effective buy and F effective sell.
    if (c == 'E' || c == 'F')
        efek = true
    // 'S' ve 'F' satış kurunu, diğer tüm kodlar alış kurunu kullanır
    if (c == 'A' || c == 'O')
        tip = 'A'.toInt()
    else if (c == 'S' || c == 'F')
        tip = 'S'.toInt()
    val query = BtQuery()
    var xResult = 0.0
    try {
        query.SQL.setText("SELECT KISA_ADI FROM BTDOVIZ")
        query.SQL.Add(" WHERE DOVIZ_KODU = ${kod}")
        query.Open()
        if (query.Found())
            query.FieldByName("KISA_ADI").AsString()
        query.Close()
        // The rate must be stored for exactly this date; no nearest date is tried. When no row is
        // found the result is 0.0.
        query.SQL.setText("SELECT * FROM BTKURLAR")
        query.SQL.Add(" WHERE DOVIZ_KODU = ${kod}")
        query.SQL.Add(" AND TARIH = '${tarih.replace("'", "''")}'")
        query.Open()
        if (query.Found()) {
            if (tip == 'A'.toInt())
                xResult = if (efek) query.FieldByName("EFF_ALIS").AsFloat() else query.FieldByName("ALIS_FIYAT").AsFloat()
            else if (tip == 'S'.toInt())
                xResult = if (efek) query.FieldByName("EFF_SATIS").AsFloat() else query.FieldByName("SATIS_FIYAT").AsFloat()
            else xResult = 0.0
        }
        else xResult = 0.0
        val xAlisSatis = if (tip == 'A'.toInt()) "Alış" else if (tip == 'S'.toInt()) "Satış" else ""
        // A zero result shows the date, currency code and side to the user, also when the stored
        // rate itself is 0. An exception returns 0.0 with no message.
        if (xResult == 0.0)
            BtMes(
                "Kur Kaydı Bulunamadı...\n" +
                " Tarih      :${tarih}\n" +
                " Döv.Tip    :${kod}\n" +
                        "Alış-Satış :${xAlisSatis}"
            )
    }
    catch (_: Exception) {

    }
    finally {
        query.Close()
    }
    return xResult
}

/**
 * True when the order's lines have any delivered quantity. Because the sum is compared with "not
 * zero", a negative sum also counts as delivered.
 */
fun SiparisBelgeTeslimVarMi(belgeNo: String): Boolean {
    var xResult = false
    val query = BtQuery()
    query.SQL.setText(
        "SELECT SUM(IFNULL(TESLIM_MIKTAR, 0)) AS TESLIM_MIKTAR " +
        "FROM TBLSIPARHR " +
		"WHERE BELGE_NO = ${Trnk(belgeNo)}"
    )
    query.Open()

    if (query.Found() && query.FieldByName("TESLIM_MIKTAR").AsFloat() != 0.0)
        xResult = true

    query.Close()

    return xResult
}

fun BelgeBazliDigitKontrol(param: TFatParam): Boolean {
    println("geliyorum 3")
    var sonuc = true
    // The price digits must be at least the currency price digits. When they are smaller, only
    // this message is shown and the limit checks are skipped, for example price 4 with currency
    // price 6.
    if (param.Rec_FIYAT_ONDALIK < param.Rec_DOV_FIYAT_ONDALIK) {
        BtMes("Belge Bazlı Fiyat Ondalık Değeri, Döviz Fiyat Ondalık Değerinden Küçük Olamaz")
        sonuc = false
    } else {
        // Each value above 8 gets its own message, so several can appear together, and any one of
        // them makes the result false.
        if (param.Rec_MIKTAR_ONDALIK > 8)
            BtMes("Miktar Ondalık En Çok 8 Olabilir")

        if (param.Rec_FIYAT_ONDALIK > 8)
            BtMes("Fiyat Ondalık En Çok 8 Olabilir")

        if (param.Rec_DOV_KUR_ONDALIK > 8)
            BtMes("Döv.Kur Ondalık En Çok 8 Olabilir")

        if (param.Rec_DOV_FIYAT_ONDALIK > 8)
            BtMes("Döv.Fiyat Ondalık En Çok 8 Olabilir")

        if (param.Rec_ISKONTO_ONDALIK > 8)
            BtMes("İskonto Ondalık En Çok 8 Olabilir")

        if (param.Rec_ORAN_ONDALIK > 8)
            BtMes("Oran Ondalık En Çok 8 Olabilir")

        if (param.Rec_MIKTAR_ONDALIK > 8 || param.Rec_FIYAT_ONDALIK > 8
                || param.Rec_DOV_KUR_ONDALIK > 8 || param.Rec_DOV_FIYAT_ONDALIK > 8
                || param.Rec_ISKONTO_ONDALIK > 8 || param.Rec_ORAN_ONDALIK > 8)
            sonuc = false
    }
    return sonuc
}

fun BelgeBazliOndalikAyarlari(gelForm: BtAltForm, param: TFatParam) {
    println("geliyorum 3")
    // Precision is applied only when the parameters pass the check; otherwise no edit changes.
    if (BelgeBazliDigitKontrol(param)) {
        if (gelForm.cl != null) {
            println("geliyorum 4")
            val allControls = getBtChildsForm(gelForm.cl)
            for (allControl in allControls) {
                // Each edit is matched by its decimal type, and edits with any other type keep
                // their precision.
                if (allControl is BtEdit) {
                    println("geliyorum 5 " + param.Rec_MIKTAR_ONDALIK + " " + param.Rec_FIYAT_ONDALIK + " "
                            + allControl.btName)

                    if (allControl.btDecimalType === DecimalType.dftMiktar.fieldType) {
                        println("xyz1")
                        allControl.decimal = param.Rec_MIKTAR_ONDALIK
                    } else if (allControl.btDecimalType === DecimalType.dftFiyat.fieldType) {
                        println("xyz2")
                        allControl.decimal = param.Rec_FIYAT_ONDALIK
                    } else if (allControl.btDecimalType === DecimalType.dftOran.fieldType) {
                        println("xyz3")
                        allControl.decimal = param.Rec_ORAN_ONDALIK
                    } else if (allControl.btDecimalType === DecimalType.dftIskonto.fieldType) {
                        println("xyz4")
                        allControl.decimal = param.Rec_ISKONTO_ONDALIK
                    } else if (allControl.btDecimalType === DecimalType.dftDovKur.fieldType) {
                        println("xyz5")
                        allControl.decimal = param.Rec_DOV_KUR_ONDALIK
                    } else if (allControl.btDecimalType === DecimalType.dftDovFiyat.fieldType) {
                        println("xyz6")
                        allControl.decimal = param.Rec_DOV_FIYAT_ONDALIK
                    }
                }
            }
        }
    }
}

/**
 * Uses the global ASFatPrm instead of a parameter, matches edits by name, and does not run the
 * digit check. The three line discount edits all take the rate digits.
 */
fun BelgeBazliOndalikAyarlari(gelForm: BtAltForm) {
    println("geliyorum X")
    if (gelForm.cl != null) {
        println("geliyorum X")
        val allControls = getBtChildsForm(gelForm.cl)
        for (allControl in allControls) {
            if (allControl is BtEdit) {
                when (allControl.btName) {
                    "GCMIK" -> {
                        println("xyz1 " + ASFatPrm.Rec_MIKTAR_ONDALIK)
                        allControl.decimal = ASFatPrm.Rec_MIKTAR_ONDALIK
                    }
                    "STOK_BF" -> {
                        println("xyz2 " + ASFatPrm.Rec_FIYAT_ONDALIK)
                        allControl.decimal = ASFatPrm.Rec_FIYAT_ONDALIK
                    }
                    "SATRISK1" -> {
                        println("xyz3 " + ASFatPrm.Rec_ORAN_ONDALIK)
                        allControl.decimal = ASFatPrm.Rec_ORAN_ONDALIK
                    }
                    "SATRISK2" -> {
                        println("xyz4 " + ASFatPrm.Rec_ORAN_ONDALIK)
                        allControl.decimal = ASFatPrm.Rec_ORAN_ONDALIK
                    }
                    "SATRISK3" -> {
                        println("xyz5 " + ASFatPrm.Rec_ORAN_ONDALIK)
                        allControl.decimal = ASFatPrm.Rec_ORAN_ONDALIK
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Belge Tipine Göre Belge Numarası Oluşturur.
 */
fun EvrakNumarasiOlustur(belgeTip: Int, elektronik: Boolean, otomatikNum: Boolean, evrakBoy: Int, artir: Boolean = true) {
    // The result is stored with VeriKaydetString rather than returned. When a series is set for
    // this branch, user and type, it becomes the starting series and also filters the numbering
    // rows below.
    var sql: BtQuery
    var sql2: BtQuery?
    var evrakNum = ""
    var evrakSeri = ""
    var hasSeri = false
    var yil: String?
    sql = BtQuery()
    sql.SQL.text = "SELECT EVRAK_SERI FROM TBLKULLEVRAKSERI WHERE SUBE_KODU = ${appInfo.appSube_Kodu} AND KULLANICI_NO = ${appInfo.appUserID} AND BELGE_TIPI = $belgeTip"
    sql.Open()
    if (sql.Found()) {
        evrakSeri = sql.FieldByName("EVRAK_SERI").AsString()
        hasSeri = true
    }
    // Type 55 always takes the e-archive path, and type 1 takes it when the CARI_EARSIV_UYGULAMASI
    // parameter is "E". All other types take the automatic path only when otomatikNum is set;
    // otherwise the number stays empty.
    var isEArsiv = belgeTip == 55
    if (belgeTip == 1) {
        sql2 = BtQuery()
        sql2.SQL.text = "SELECT VALUE_STR FROM ATBLPROGPRMS WHERE PARAM LIKE '%CARI_EARSIV_UYGULAMASI%'"
        sql2.Open()
        if (sql2.Found()) {
            if (sql2.FieldByName("VALUE_STR").AsString() == "E") {
                isEArsiv = true
            }
        }
    }
    if (isEArsiv) {
        sql = BtQuery()
        // Only numbering rows whose last number starts with the current year are read, so the
        // counter restarts in a new year.
        sql.SQL.text = "SELECT FATIRS_SERI, SUBSTR(FATIRS_SONNO,1,4) AS YIL FROM TBLFATBELGENUMSB WHERE FATIRSIP = $belgeTip AND SUBE_KODU = ${appInfo.appSube_Kodu} AND SUBSTR(FATIRS_SONNO,1,4) = STRFTIME('%Y','now')"
        if (hasSeri) {
            sql.SQL.text = sql.SQL.text.toString() + " AND FATIRS_SERI = '$evrakSeri'"
        }
        sql.Open()
        if (sql.Found()) {
            evrakSeri = sql.getFieldByName("FATIRS_SERI").toString()
            yil = sql.getFieldByName("YIL").toString()
        } else {
            yil = ""
        }
        val sql3: BtQuery
        sql3 = SQLQuery("SELECT FATIRSIP_NO FROM TBLFATBELGENUMSB WHERE FATIRSIP = $belgeTip AND FATIRS_SERI = '$evrakSeri' AND SUBE_KODU = ${appInfo.appSube_Kodu} AND SUBSTR(FATIRS_SONNO,1,4) = STRFTIME('%Y','now')")
        // When rows are found, the loop takes FATIRSIP_NO from the first row after First.
        if (sql3.Found()) {
            sql3.First()
            var i = sql3.RecordCount() - 1
            while (0 <= i) {
                if (sql3.Found()) {
                    evrakNum = sql3.FieldByName("FATIRSIP_NO").AsString()
                    break
                } else {
                    sql3.Next()
                }
                i += -1
            }
        }
        /////////////// Evrak Seri Tanımlanmış E-Fatura/////////////////////////////////////////////////
        val ekler = if (artir) 1 else -1
        // The number is laid out as series, a 4-digit year, then a zero-padded counter, so the
        // tail starts after series length + 4. With series "AB", evrakBoy 12 and tail "000041",
        // the counter becomes 42 and is padded to 12 - 6 = 6 digits, giving "000042".
        // The year's first number: no row yet, so the counter starts from 0 in the current year.
        if (yil.isNullOrEmpty()) yil = SimpleDateFormat("yyyy", Locale.US).format(Date())
        // When the stored number is no longer than series plus year, the tail is "0", so the new
        // counter becomes 1, or −1 when stepping back.
        val ss = if (evrakNum.length > evrakSeri.length + 4) evrakNum.substring(evrakSeri.length + 4, evrakNum.length) else "0"
        evrakNum = evrakSeri + yil + BasinaEkle((SondanNumerikKisim(ss).toInt() + ekler).toString(), evrakBoy - (evrakSeri.length + 4), '0')
    } else if (otomatikNum) {
        sql2 = BtQuery()
        sql2.SQL.text = "SELECT * FROM TBLFATBELGENUMSB WHERE FATIRSIP = $belgeTip AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        if (hasSeri) {
            sql2.SQL.text = sql2.SQL.text.toString() + " AND FATIRS_SERI = '$evrakSeri'"
        }
        sql2.Open()
        // FATIRS_SONNO is read as four year characters followed by the counter, so it must be at
        // least four characters long. Without a series, the year is dropped and the counter is
        // padded to the full evrakBoy, for example 42 becomes "0000000042" with evrakBoy 10.
        if (sql2.Found()) {
            evrakSeri = sql2.FieldByName("FATIRS_SERI").AsString()
            yil = sql2.FieldByName("FATIRS_SONNO").AsString().substring(0, 4)
            val son = sql2.FieldByName("FATIRS_SONNO").AsString().substring(4, sql2.FieldByName("FATIRS_SONNO").AsString().length) //BELGENUM_SON
            val ekler = son.toInt() + if (artir) 1 else -1
            evrakNum = if (evrakSeri != "") {
                evrakSeri + yil + BasinaEkle(ekler.toString(), evrakBoy - evrakSeri.length - 4, '0')
            } else {
                BasinaEkle(ekler.toString(), evrakBoy, '0')
            }
        } else {
            // With no numbering row, the counter starts at 1 and is padded after any series, and
            // no year is added.
            evrakNum = if (hasSeri) {
                evrakSeri + BasinaEkle("1", evrakBoy - evrakSeri.length, '0')
            } else {
                BasinaEkle("1", evrakBoy, '0')
            }
        }
    }
    // Moving forward stores the number and its series. Stepping back stores the full number and,
    // separately, the part after the series, for example "000041" from "AB000041".
    if (artir) {
        VeriKaydetString(evrakNum, "EVRAK_NUMARASI")
        VeriKaydetString(evrakSeri, "EVRAK_SERI_NUMARASI")
    } else {
        VeriKaydetString(evrakNum, "afterFatirSipNo")
        VeriKaydetString(evrakNum.substring(evrakSeri.length, evrakNum.length), "afterFatirSonNo")
    }
}

/**
 * Anlık Aktarılmaya Uygun Tablolardan Kayıtları Sevis Ediyor.
 */
fun AnlikKayitGonder(kolonlar: String, tablolar: String) {
    (appContext!! as BtAltForm).ProgressStart("AKTARIM SIRASINDA BEKLEYİNİZ\n" +
            "TÜM KAYITLAR KONTROL EDİLİYOR") // Anlık Kayıt Gönder Yapılıyor

    // The global service flag is cleared before the send starts.
    dbServiceCheck = false

    var gun = ""
    // ServisSendTableRecs runs on a plain background thread, and the function returns right after
    // start. A non-empty reply marks gonderFlag "1" so records are scanned again; an empty reply
    // marks "0". Callers must read gonderFlag later instead of expecting a result here.
    val tblAsync = Thread(Runnable {
        gun = ServisSendTableRecs(kolonlar, tablolar)
        if (gun != "") {
            VeriKaydetString("1", "gonderFlag") //gönderilmeyen var tekrar tara
        } else {
            VeriKaydetString("0", "gonderFlag")
        }
    })

    tblAsync.start()
}

fun GetSonrakiBelgeTipi(belgeTipi: Int): Int {
    // Only 21, 22 and 41 have a following type; every other type returns 0.
    return when (belgeTipi) {
        21 -> 31
        22 -> 41
        41 -> 32
        else -> 0
    }
}
