package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtAltForm
import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.DecimalType
import com.obvatia.bitekmobil.appInfo
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.getBtChildsForm
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetString
import com.obvatia.bitekmobil.BasinaEkle
import com.obvatia.bitekmobil.SondanNumerikKisim

/**
 * Price decimals below foreign-price decimals fail at once. Otherwise every field above 8 gets its
 * own message before the result turns false.
 */
fun BelgeBazliDigitKontrol(param: TFatParam): Boolean {
    println("geliyorum 3")
    var sonuc = true
    if (param.rec_FIYAT_ONDALIK < param.rec_DOV_FIYAT_ONDALIK) {
        BtMes("Belge Bazlı Fiyat Ondalık Değeri, Döviz Fiyat Ondalık Değerinden Küçük Olamaz")
        sonuc = false
    } else {
        if (param.rec_MIKTAR_ONDALIK > 8)
            BtMes("Miktar Ondalık En Çok 8 Olabilir")

        if (param.rec_FIYAT_ONDALIK > 8)
            BtMes("Fiyat Ondalık En Çok 8 Olabilir")

        if (param.rec_DOV_KUR_ONDALIK > 8)
            BtMes("Döv.Kur Ondalık En Çok 8 Olabilir")

        if (param.rec_DOV_FIYAT_ONDALIK > 8)
            BtMes("Döv.Fiyat Ondalık En Çok 8 Olabilir")

        if (param.rec_ISKONTO_ONDALIK > 8)
            BtMes("İskonto Ondalık En Çok 8 Olabilir")

        if (param.rec_ORAN_ONDALIK > 8)
            BtMes("Oran Ondalık En Çok 8 Olabilir")

        // This repeats the six limits so all messages are shown first and any single breach still
        // fails.
        if (param.rec_MIKTAR_ONDALIK > 8 || param.rec_FIYAT_ONDALIK > 8
                || param.rec_DOV_KUR_ONDALIK > 8 || param.rec_DOV_FIYAT_ONDALIK > 8
                || param.rec_ISKONTO_ONDALIK > 8 || param.rec_ORAN_ONDALIK > 8)
            sonuc = false
    }
    return sonuc
}

/**
 * Decimals are applied only when the digit check passes. Each BtEdit is matched by reference (===)
 * against a DecimalType's fieldType, and controls that match none keep their current decimal.
 */
fun BelgeBazliOndalikAyarlari(gelForm: BtAltForm, param: TFatParam) {
    println("geliyorum 3")
    if (BelgeBazliDigitKontrol(param)) {
        if (gelForm.cl != null) {
            println("geliyorum 4")
            val allControls = getBtChildsForm(gelForm.cl)
            for (allControl in allControls) {
                if (allControl is BtEdit) {
                    println("geliyorum 5 " + param.rec_MIKTAR_ONDALIK + " " + param.rec_FIYAT_ONDALIK + " "
                            + (allControl as BtEdit).btName)

                    if ((allControl as BtEdit).btDecimalType === DecimalType.dftMiktar.fieldType) {
                        println("xyz1")
                        (allControl as BtEdit).decimal = param.rec_MIKTAR_ONDALIK
                    } else if ((allControl as BtEdit).btDecimalType === DecimalType.dftFiyat.fieldType) {
                        println("xyz2")
                        (allControl as BtEdit).decimal = param.rec_FIYAT_ONDALIK
                    } else if ((allControl as BtEdit).btDecimalType === DecimalType.dftOran.fieldType) {
                        println("xyz3")
                        (allControl as BtEdit).decimal = param.rec_ORAN_ONDALIK
                    } else if ((allControl as BtEdit).btDecimalType === DecimalType.dftIskonto.fieldType) {
                        println("xyz4")
                        (allControl as BtEdit).decimal = param.rec_ISKONTO_ONDALIK
                    } else if ((allControl as BtEdit).btDecimalType === DecimalType.dftDovKur.fieldType) {
                        println("xyz5")
                        (allControl as BtEdit).decimal = param.rec_DOV_KUR_ONDALIK
                    } else if ((allControl as BtEdit).btDecimalType === DecimalType.dftDovFiyat.fieldType) {
                        println("xyz6")
                        (allControl as BtEdit).decimal = param.rec_DOV_FIYAT_ONDALIK
                    }
                }
            }
        }
    }
}

/**
 * This overload matches controls by btName and takes values from ASFatPrm without running the
 * digit check. All three SATRISK fields use the rate decimals.
 */
fun BelgeBazliOndalikAyarlari(gelForm: BtAltForm) {
    println("geliyorum X")
    if (gelForm.cl != null) {
        println("geliyorum X")
        val allControls = getBtChildsForm(gelForm.cl)
        for (allControl in allControls) {
            if (allControl is BtEdit) {
                when ((allControl as BtEdit).btName) {
                    "GCMIK" -> {
                        println("xyz1 " + ASFatPrm.rec_MIKTAR_ONDALIK)
                        (allControl as BtEdit).decimal = ASFatPrm.rec_MIKTAR_ONDALIK
                    }
                    "STOK_BF" -> {
                        println("xyz2 " + ASFatPrm.rec_FIYAT_ONDALIK)
                        (allControl as BtEdit).decimal = ASFatPrm.rec_FIYAT_ONDALIK
                    }
                    "SATRISK1" -> {
                        println("xyz3 " + ASFatPrm.rec_ORAN_ONDALIK)
                        (allControl as BtEdit).decimal = ASFatPrm.rec_ORAN_ONDALIK
                    }
                    "SATRISK2" -> {
                        println("xyz4 " + ASFatPrm.rec_ORAN_ONDALIK)
                        (allControl as BtEdit).decimal = ASFatPrm.rec_ORAN_ONDALIK
                    }
                    "SATRISK3" -> {
                        println("xyz5 " + ASFatPrm.rec_ORAN_ONDALIK)
                        (allControl as BtEdit).decimal = ASFatPrm.rec_ORAN_ONDALIK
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
    var sql: BtQuery
    var sql2: BtQuery?
    var evrakNum = ""
    var evrakSeri = ""
    var hasSeri = false
    var yil: String?
    sql = BtQuery()
    // A series assigned to this branch, user and document type, when present, narrows the later
    // counter lookups to that series.
    sql.SQL.text = "SELECT EVRAK_SERI FROM TBLKULLEVRAKSERI WHERE SUBE_KODU = ${appInfo.appSube_Kodu} AND KULLANICI_NO = ${appInfo.appUserID} AND BELGE_TIPI = $belgeTip"
    sql.Open()
    if (sql.Found()) {
        evrakSeri = sql.FieldByName("EVRAK_SERI").AsString()
        hasSeri = true
    }
    // Type 55 is always e-archive. Type 1 becomes e-archive only when the CARI_EARSIV_UYGULAMASI
    // parameter is "E".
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
        // Only rows whose FATIRS_SONNO begins with the current year (SQLite STRFTIME) count. When
        // none match, yil stays empty.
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
        // Found() was just true, so the loop's first pass reads FATIRSIP_NO from the first row and
        // breaks.
        if (sql3.Found()) {
            sql3.First()
            var i = sql3.RecordCount().toInt() - 1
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
        val ss = evrakNum.substring(evrakSeri.length + 4, evrakNum.length)
        evrakNum = evrakSeri + yil + BasinaEkle((SondanNumerikKisim(ss).toInt() + ekler).toString(), evrakBoy - (evrakSeri.length + 4), '0')
    } else if (otomatikNum) {
        sql2 = BtQuery()
        sql2.SQL.text = "SELECT * FROM TBLFATBELGENUMSB WHERE FATIRSIP = $belgeTip AND SUBE_KODU = ${appInfo.appSube_Kodu}"
        if (hasSeri) {
            sql2.SQL.text = sql2.SQL.text.toString() + " AND FATIRS_SERI = '$evrakSeri'"
        }
        sql2.Open()
        if (sql2.Found()) {
            evrakSeri = sql2.FieldByName("FATIRS_SERI").AsString()
            yil = sql2.FieldByName("FATIRS_SONNO").AsString().substring(0, 4)
            val son = sql2.FieldByName("FATIRS_SONNO").AsString().substring(4, sql2.FieldByName("FATIRS_SONNO").AsString().length) //BELGENUM_SON
            val ekler = son.toInt() + if (artir) 1 else -1
            // With no series there is no year prefix either, and the counter fills the whole
            // evrakBoy width.
            evrakNum = if (evrakSeri != "") {
                evrakSeri.toString() + yil + BasinaEkle(ekler.toString(), evrakBoy - evrakSeri.toString().length - 4, '0')
            } else {
                BasinaEkle(ekler.toString(), evrakBoy, '0')
            }
        } else {
            // With no counter row, numbering starts at 1, padded to evrakBoy minus the series
            // length.
            evrakNum = if (hasSeri) {
                evrakSeri + BasinaEkle("1", evrakBoy - evrakSeri.toString().length, '0')
            } else {
                BasinaEkle("1", evrakBoy, '0')
            }
        }
    }
    // Incrementing stores the new number and series. Decrementing stores the number as
    // afterFatirSipNo and the part after the series as afterFatirSonNo. Neither path blocks
    // storing an empty evrakNum.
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

    // This is cleared before the send thread starts.
    dbServiceCheck = false

    var gun = ""
    // The function returns without waiting for this thread. A non-empty result sets gonderFlag to
    // "1" so unsent records are scanned again.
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

/**
 * Types without a mapped follow-up document return 0.
 */
fun GetSonrakiBelgeTipi(belgeTipi: Int): Int {
    return when (belgeTipi) {
        21 -> 31
        22 -> 41
        41 -> 32
        else -> 0
    }
}
