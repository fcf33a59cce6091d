package com.obvatia.bitekmobil

import android.database.sqlite.SQLiteDatabase

// SQL'i yerel veritabanında, ? yerine verilen değerlerle açar
fun SQLQuery(sql: String, vararg degerler: Any?): BtQuery {
    val q = BtQuery()
    q.SQL.text = sql
    q.Open(*degerler)
    return q
}

// komutları tek işlemde çalıştırır; biri hata verirse hiçbiri kalmaz
fun TransactionSQL(komutlar: ArrayList<String>) {
    val db = VeriTabani()
    db.beginTransaction()
    try {
        for (komut in komutlar) db.execSQL(komut)
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}

fun TabloLokalKontrol(tablo: String): Boolean =
        VeriTabani().rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE", arrayOf(tablo)).use { it.moveToFirst() }

internal fun tabloKolonlari(db: SQLiteDatabase, tablo: String): List<String> {
    val liste = ArrayList<String>()
    db.rawQuery("PRAGMA table_info(\"" + tablo.replace("\"", "") + "\")", null).use { while (it.moveToNext()) liste.add(it.getString(1)) }
    return liste
}

// yerel tablonun kolonları, ayraçla
fun getTableColumnsStr(tablo: String, ayrac: Char): String = tabloKolonlari(VeriTabani(), tablo).joinToString(ayrac.toString())

// yerel veritabanındaki bütün tabloların kayıt sayısı
fun GetDBRecordCount(): Int {
    val db = VeriTabani()
    val tablolar = ArrayList<String>()
    db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'", null)
            .use { while (it.moveToNext()) tablolar.add(it.getString(0)) }
    return tablolar.sumOf { t -> db.rawQuery("SELECT COUNT(*) FROM \"$t\"", null).use { it.moveToFirst(); it.getInt(0) } }
}

// sunucudaki tablo şartında oturum değerleri: @KULLANICI_NO, @SUBE_KODU, @PLASIYER_KODU
fun SorguDuzenle(sart: String): String = sart
        .replace("@KULLANICI_NO", appInfo.appUserID.toString(), ignoreCase = true)
        .replace("@SUBE_KODU", appInfo.appSube_Kodu.toString(), ignoreCase = true)
        .replace("@PLASIYER_KODU", Trnk(appInfo.userSettings.rec_PLASIYER_KODU), ignoreCase = true)

// kaynağın geçerli kaydını eklenmekte olan hedef kayda kopyalar (REC_NO hedef tabloda yeniden verilir)
fun BtXCopyRecord(kaynak: BtQuery, hedef: BtQuery): BtQuery {
    for (alan in kaynak.Fields())
        if (!alan.equals("REC_NO", ignoreCase = true)) hedef.FieldByName(alan).setAsString(kaynak.FieldByName(alan).AsVariant() as String?)
    return hedef
}

// ATBLPROGPRMS'ten modülün genel ayarları; ValueByParam ile okunur
fun ParamGenelAyar(query: BtQuery, modul: String): BtQuery {
    query.Close()
    query.btUseWebServis = false
    query.SQL.setText("SELECT * FROM ATBLPROGPRMS WHERE MODUL = ?")
    query.Open(modul)
    return query
}

// menü adının numarası ve menü numarasının adı (yerel TBLMENUSB); bulunamazsa boş
fun GetMenuNo(menuAdi: String): String = MenuAlani("MENU_NO", "MENU_ADI", menuAdi)

fun GetFormAdi(menuNo: String): String = MenuAlani("MENU_ADI", "MENU_NO", menuNo)

private fun MenuAlani(alan: String, sart: String, deger: String): String {
    if (!TabloLokalKontrol("TBLMENUSB")) return ""
    val q = BtQuery()
    q.SQL.text = "SELECT $alan FROM TBLMENUSB WHERE $sart = ?"
    q.Open(deger)
    return q.FieldByName(alan).AsString()
}
