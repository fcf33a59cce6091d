/*
 * Builds text for printed slips: the branch's company header from ATBLPROGPRMS, the device's
 * current time, and an amount written out in Turkish words. The number-to-words path runs
 * SayiyiYaziyaCevir, which parses the text and splits lira from kuruş, then TamSayiYazi, which
 * walks three-digit groups and adds scale words, then UcBasamak for each group.
 */
package com.obvatia.atikerp10.Libs

import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.appInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// fiş başlığındaki firma bilgileri
class TFirmaBilgi(val unvan: String, val adres: String, val webSite: String, val telefon: String)

// şubenin firma bilgileri ATBLPROGPRMS'ten (adres VALUE_TEXT'te)
fun firmaBilgiQuery(): TFirmaBilgi {
    val query = BtQuery()
    query.SQL.setText("SELECT * FROM ATBLPROGPRMS WHERE PARAM IN ('FIRMA_TICARI_UNVAN', 'FIRMA_ADRES', 'FIRMA_WEB_SITESI', 'FIRMA_TELEFON') AND SUBE_KODU = ?")
    /**
     * The branch code from appInfo is the only parameter; each ValueByParam call then picks one
     * PARAM row out of the same result set.
     */
    query.Open(appInfo.appSube_Kodu)
    val bilgi = TFirmaBilgi(query.ValueByParam("FIRMA_TICARI_UNVAN").AsString(), query.ValueByParam("FIRMA_ADRES").AsText(),
            query.ValueByParam("FIRMA_WEB_SITESI").AsString(), query.ValueByParam("FIRMA_TELEFON").AsString())
    query.Close()
    return bilgi
}

// fişe basılan çıktı tarihi (cihazın saati)
fun offlineCiktiTarih(): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("tr")).format(Date())

/**
 * The index is the digit value; index 0 is empty, so a zero digit adds nothing to the text.
 */
private val birler = arrayOf("", "Bir", "İki", "Üç", "Dört", "Beş", "Altı", "Yedi", "Sekiz", "Dokuz")
private val onlar = arrayOf("", "On", "Yirmi", "Otuz", "Kırk", "Elli", "Altmış", "Yetmiş", "Seksen", "Doksan")
/**
 * The index is the three-digit group's position counted from the right: 0 for units, 1 for
 * thousands, and so on.
 */
private val binler = arrayOf("", "Bin", "Milyon", "Milyar", "Trilyon", "Katrilyon")

// 0..999 yazıyla ("Yüz", "İkiYüzOn")
private fun UcBasamak(n: Int): String =
        (if (n / 100 == 0) "" else (if (n / 100 == 1) "" else birler[n / 100]) + "Yüz") + onlar[n / 10 % 10] + birler[n % 10]

private fun TamSayiYazi(sayi: Long): String {
    if (sayi == 0L) return "Sıfır"
    var s = ""
    var kalan = sayi
    var k = 0
    while (kalan > 0) {
        // Trace for 1234: group 234 at k = 0 gives "İkiYüzOtuzDört"; group 1 at k = 1 gives "Bin".
        // Each group is prepended, so the result is "BinİkiYüzOtuzDört".
        val grup = (kalan % 1000).toInt()
        // "Bin" tek başına söylenir, "BirBin" denmez
        if (grup > 0) s = (if (k == 1 && grup == 1) "" else UcBasamak(grup)) + binler[k] + s
        kalan /= 1000
        k++
    }
    return s
}

// tutarı yazıyla: "1234,5" -> "BinİkiYüzOtuzDört TL Elli Kr"; virgül varsa ondalık ayıracıdır
fun SayiyiYaziyaCevir(tutar: String): String {
    var t = tutar.filter { it.isDigit() || it == ',' || it == '.' || it == '-' }
    // When a comma is present, dots are treated as thousands separators: "1.234,5" becomes
    // "1234.5". Without a comma, the dot stays as the decimal point.
    if (t.contains(',')) t = t.replace(".", "").replace(',', '.')
    // Unparsable input becomes zero, which prints as "Sıfır TL". Rounding is half-up to two
    // places, so "0,125" becomes 0.13.
    val deger = (t.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
    val mutlak = deger.abs()
    // Trace for 1234.50: the remainder is 0.50, and shifting it two places gives 50 kuruş.
    val kurus = mutlak.remainder(BigDecimal.ONE).movePointRight(2).toInt()
    // The sign is written once as "Eksi" and the words use the absolute value. A zero kuruş part
    // leaves the "Kr" segment out.
    return (if (deger.signum() < 0) "Eksi " else "") + TamSayiYazi(mutlak.toLong()) + " TL" +
            (if (kurus > 0) " " + TamSayiYazi(kurus.toLong()) + " Kr" else "")
}
