/*
 * Runs off the UI thread to record a card payment for the current Fatura and finish it as a
 * card-paid invoice. It reserves record, document and evrak numbers and inserts one TBLBANKAKKHR
 * row built from the screen fields. It then polls until the query service reports done, writes the
 * numbers back, starts KrediKartiOnlineAktarim and waits on the AnlıkAktarım flag before calling
 * PesinFaturaTamamla.
 */
package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.KrediKartiOnlineAktarim
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.VeriKaydetBool
import com.obvatia.bitekmobil.appInfo

class PosPesinAktarimTask(private val fatura: Fatura) : Runnable {

    override fun run() {

        fatura.runOnUiThread {
            fatura.ProgressStart("Pos İşlemi Oluşturuluyor.")
        }

        // The numbers are kept on fatura so the insert and the later number updates use the same
        // values.
        fatura.posKodurec = fatura.PosKoduRecNum()
        fatura.posBelgeNo = fatura.PosBelgeNum()
        fatura.posEvrakNo = fatura.PosEvrakNum()

        // Values follow the INSERT column list in order; single quotes in screen text are doubled
        // to stay inside SQL literals, e.g. O'NEIL becomes O''NEIL.
        val sorgu = "\n VALUES('krdk', '${fatura.posBelgeNo}', " +
                "'${fatura.findViewById<BtEdit>(R.id.TARIH).BtDataText().replace("'", "''")}', '${fatura.posKodurec}', " +
                "'1', 'C', '', '', 1, 0.0, 0.0, 0.0, 'G', '${fatura.posEvrakNo}', " +
                "'${fatura.findViewById<BtEdit>(R.id.CARI_KODU).BtDataText().replace("'", "''")}', " +
                "'1', '${fatura.findViewById<BtEdit>(R.id.CARI_ADI).BtDataText().replace("'", "''")}', " +
                "'${fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText().replace("'", "''")}', " +
                "'${fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_KODU).BtDataText().replace("'", "''")}', " +
                "'', 'C', '${fatura.posBelgeNo}', '0', 0.0, '0', '0', 0.0," +
                "'${appInfo.appSube_Kodu}', 1,1,0,0)"

        val query = BtQuery()
        query.sql.setText("  INSERT INTO TBLBANKAKKHR  (BELGE_TIPI, BELGE_NO, POSTARIH, KK_BANKA_KODU, ISLEM_YERI, KK_KAYIT_TIPI, TCMB_BANKA_KODU, FIRMA_KART_NO, KK_TAKSIT_SAYISI, KK_HAREKET_TUTAR, KK_ISKONTO_TUTAR, KK_KOM_TUTAR, GCKOD, EVRAK_NO, CARI_KODU, KK_KART_TIPI, KK_SAHIBI, KK_CEKILEN_TUTAR, PLASIYER_KODU, KAYIT_ACIKLAMA, TAKIP_EVRAK_YERI, MUHFISNUM, PESIN_BLOKE_GUN, PESIN_KOM_ORANI, TAKSIT_BLOKE_GUN, TAKSIT_SONRAKI_GUN, TAKSIT_KOM_ORANI, SUBE_KODU, MOBIL_FLAG,AKTAR_KONTROL,AKTARILDI, ATIKSE_KAYIT)\n" +
                sorgu)

        query.Open()
        // Polls every 50 ms, so the numbers are advanced only after the insert has been handled.
        while (!query.serviceCheck) {
            Thread.sleep(50)
        }

        fatura.PosEvrakNoGuncelle(fatura.posEvrakNo)
        fatura.PosBelgeNoGuncelle(fatura.posBelgeNo)

        VeriKaydetBool(false, "AnlıkAktarım")
        val odemeBelgeNo = KrediKartiOnlineAktarim()

        // Wait until the online transfer sets the flag
        while (!KayitliVeriBool("AnlıkAktarım")) {
            Thread.sleep(50)
        }

        VeriKaydetBool(false, "AnlıkAktarım")

        fatura.PesinFaturaTamamla("Pos", odemeBelgeNo)

        fatura.runOnUiThread {
            fatura.ProgressStop()
        }

    }
}
