/*
 * Builds the print text of one document as a single string. It writes centred section headers and
 * the firm block, then item lines read from the local document tables by MOB_UID, then the total,
 * the total in words and the balance that was passed in. Values are padded to fixed widths. The
 * Activity passed in must show a GENEL_TOPLAM BtEdit when CiktiDizaynOlustur runs.
 */
package com.obvatia.atikerp10

import android.app.Activity
import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.SayiyiYaziyaCevir
import com.obvatia.atikerp10.Libs.firmaBilgiQuery
import com.obvatia.atikerp10.Libs.offlineCiktiTarih
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.BtFloatToStrOnd
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.StringKisalt
import com.obvatia.bitekmobil.StringOrtala

// belgenin (mobUID) yazıcı tasarımı, 42 karakterlik satırlarla: firma, belge ve cari bilgileri, kalemler, toplam ve
// carinin bakiyesi; {ALAN} yerlerini YaziciDizayn ekrandan doldurur. Peşin satışta evrak ve belge numarası
// aktarımdan döner (evrakVeBelgeNo[0], [1]).
class YaziciCiktiDizayn(private val act: Activity, private val cariBakiye: String, private val mobUID: String,
                        private val pesin: Boolean = false, private val evrakVeBelgeNo: ArrayList<String> = ArrayList()) {
    fun CiktiDizaynOlustur(): String {
        val firma = firmaBilgiQuery()
        // Real numbers are printed only for a cash sale that got at least two entries back. For
        // example, pesin true with a single entry still prints {EVRAK_NO} and {BELGE_NO}.
        val numaraVar = pesin && evrakVeBelgeNo.size > 1
        var s = StringOrtala(" " + ASFatPrm.Rec_BELGEADI + " ", 44, '-') + "\n"
        s += "  " + firma.unvan + "\n"
        // The address is split into 42-character chunks starting at p * 42. (length + 41) / 42
        // rounds up, so an 85-character address gives 3 lines and an empty address gives none.
        for (p in 0 until (firma.adres.length + 41) / 42) s += "  " + GetString(firma.adres, p * 42, 42) + "\n"
        s += "  " + SonunaEkle(firma.webSite, 21, ' ') + "TEL: " + BasinaEkle(firma.telefon, 16, ' ') + "\n"
        s += StringOrtala(" BELGE BİLGİLERİ ", 44, '-') + "\n"
        s += "  Evrak No       : " + (if (numaraVar) evrakVeBelgeNo[0] else "{EVRAK_NO}") + "\n"
        s += "  Belge No       : " + (if (numaraVar) evrakVeBelgeNo[1] else "{BELGE_NO}") + "\n"
        s += "  Tarih          : {TARIH}\n"
        s += "  Çıktı Tarihi   : " + offlineCiktiTarih() + "\n"
        s += "  Cari           : {CARI_KODU} {CARI_ADI}\n"
        s += StringOrtala(" KALEMLER ", 44, '-') + "\n"
        val q = BtQuery()
        // The subquery finds the document numbers of the header rows with this MOB_UID. The LEFT
        // JOIN keeps items whose stock row is missing; their name then reads as an empty string.
        // ORDER BY REC_NO prints the items in the order they were entered.
        q.SQL.setText("SELECT S.STOK_ADI, H.GCMIK, H.STOK_NF FROM ${ASFatPrm.Rec_BelgeHR} H LEFT JOIN TBLSTOKSB S ON S.REC_NO = H.STOK_KODU_RECID " +
                "WHERE H.BELGE_NO IN (SELECT BELGE_NO FROM ${ASFatPrm.Rec_BelgeSB} WHERE MOB_UID = ?) ORDER BY H.REC_NO")
        q.Open(mobUID)
        while (!q.EOF()) {
            // The line amount is quantity times STOK_NF, worked out here rather than read. A value
            // that is empty or not numeric counts as 0 through AsFloat, which makes the amount 0.
            val tutar = q.FieldByName("GCMIK").AsFloat() * q.FieldByName("STOK_NF").AsFloat()
            // Column widths are 2 + 18 + 8 + 16 = 44 characters. Names longer than 18 characters
            // are shortened before they are padded.
            s += "  " + SonunaEkle(StringKisalt(q.FieldByName("STOK_ADI").AsString(), 18), 18, ' ') +
                    BasinaEkle(q.FieldByName("GCMIK").AsString(), 8, ' ') + BasinaEkle(BtFloatToStrOnd(tutar.toString()), 16, ' ') + "\n"
            q.Next()
        }
        // The total comes from the on-screen field, not from summing the item lines. The same text
        // feeds both the number and the words line.
        val toplam = act.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText()
        s += "  " + SonunaEkle("Genel Toplam", 20, ' ') + BasinaEkle(BtFloatToStrOnd(toplam), 19, ' ') + " TL\n"
        s += "  Yalnız: " + SayiyiYaziyaCevir(toplam) + "\n"
        s += "  " + SonunaEkle("Cari Bakiye", 20, ' ') + BasinaEkle(cariBakiye, 19, ' ') + " TL\n"
        return s + "\n\n\n"
    }
}
