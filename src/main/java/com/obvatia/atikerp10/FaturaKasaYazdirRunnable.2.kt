package com.obvatia.atikerp10

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.firmaBilgiQuery
import com.obvatia.atikerp10.Libs.offlineCiktiTarih
import com.obvatia.atikerp10.Libs.SayiyiYaziyaCevir
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.SonunaEkle
import com.obvatia.bitekmobil.appInfo

import java.math.BigDecimal

/**
 * Builds the cash collection receipt as plain text with 42-character print lines, then hands it to
 * FaturaKasaYazdirUiRunnable2 on the UI thread.
 */
class FaturaKasaYazdirRunnable(private val fatura: Fatura, private val evrakVeBelgeNo:ArrayList<String>) : Runnable {
    override fun run() {
        fatura.runOnUiThread(FaturaKasaYazdirUiRunnable1(this))

        val bilgileri = firmaBilgiQuery()
        val tarih = offlineCiktiTarih()
        val cariBakiye = fatura.pesinSatisCariBakiye()
        var devam = " -----------KASA TAHSILAT MAKBUZU------------\n"
        devam+= "  "+SonunaEkle(bilgileri.unvan,42,' ')+"\n"
        if (bilgileri.adres.length < 42) {
            devam+= bilgileri.adres.substring(0, bilgileri.adres.length)+"\n"
        }
        else {
            devam+= "  "+bilgileri.adres.substring(0,42)+"\n"
            if (bilgileri.adres.length > 42) {
                // Remaining address text is printed in 42-character lines
                for (p in 0..bilgileri.adres.length / 42 - 1) {
                    devam+= "  "+bilgileri.adres.substring((p+1)*42,minOf((p+2)*42,bilgileri.adres.length))+"\n"
                }
            }
        }
        devam+= "  "+SonunaEkle(bilgileri.webSite,21,' ')+"TEL: "+BasinaEkle(bilgileri.telefon,16,' ')+"\n"
        devam+= " -------------- BELGE BİLGİLERİ -------------- \n"

        // evrakVeBelgeNo must hold at least three entries; index 2 is the document number.
        devam+="  Belge Numarası : "+evrakVeBelgeNo[2]+"\n"
        devam+="  Çıktı Tarihi   : "+tarih+"\n"
        devam+= " ------------- Müşteri BİLGİLERİ ------------- \n"

        // The customer block is repeated once per entry in kalemVeriler; with no entries only the
        // header and signature lines are printed.
        for (i in 0..fatura.kalemVeriler.size-1) {
             devam+="   Müşteri Adı      : "+BasinaEkle(fatura.findViewById<BtEdit>(R.id.CARI_ADI).BtDataText(),21,' ')+"\n"
             devam+="   Belge Tipi       : "+ BasinaEkle("Cari Tahsilat",21,' ')+"\n"
             // Rounding mode 4 is BigDecimal half-up; for example 12.345 prints as "12,35" with a
             // comma decimal separator.
             devam+="   Tutar            : "+BasinaEkle(BigDecimal(fatura.findViewById<BtEdit>(R.id.GENEL_TOPLAM).BtDataText()).setScale(2,4).toString().replace(".",",",false),18,' ')+" TL\n"
             devam+=" ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯\n"

             devam+="  Ödenmemiş Bakiye : "+BasinaEkle(cariBakiye,19,' ')+" TL\n"
             // Padding to 66 characters keeps both substring calls below within range when the
             // amount in words is short.
             val yazi = SonunaEkle(SayiyiYaziyaCevir(cariBakiye),66,' ')
             devam+="  Yalnız:"+yazi.substring(0,33)+"\n"
             devam+="          "+yazi.substring(34,66)
             devam+="\n ¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯\n"
        }
        devam+="  TESLIM EDEN                TESLIM ALAN  \n"
        devam+="                             "+fatura.findViewById<BtEdit>(R.id.BELGE_PLASIYER_ADI).BtDataText()+"\n\n"
        devam+="                             "+appInfo.appUserName+"\n"
        devam+="      IMZA                       IMZA\n\n\n\n"
        fatura.runOnUiThread(FaturaKasaYazdirUiRunnable2(this,devam))

    }
}
