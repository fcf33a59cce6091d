package com.obvatia.bitekmobil

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import java.util.UUID

// uygulamanın o an öndeki ekranı (BtAltForm onCreate / onResume içinde atanır)
@SuppressLint("StaticFieldLeak")
var appContext: Context? = null

private const val AYAR_DOSYASI = "BitekMobil"

private fun ayarlar(context: Context?) =
        (context ?: appContext)!!.getSharedPreferences(AYAR_DOSYASI, Context.MODE_PRIVATE)

fun VeriKaydetString(deger: String, anahtar: String, context: Context? = appContext) {
    ayarlar(context).edit().putString(anahtar, deger).commit()
}

fun VeriKaydetBool(deger: Boolean, anahtar: String, context: Context? = appContext) {
    ayarlar(context).edit().putBoolean(anahtar, deger).commit()
}

fun VeriKaydetInt(deger: Int, anahtar: String, context: Context? = appContext) {
    ayarlar(context).edit().putInt(anahtar, deger).commit()
}

fun KayitliVeriString(anahtar: String, context: Context? = appContext): String =
        ayarlar(context).getString(anahtar, "") ?: ""

fun KayitliVeriBool(anahtar: String, context: Context? = appContext): Boolean =
        ayarlar(context).getBoolean(anahtar, false)

fun KayitliVeriInt(anahtar: String, context: Context? = appContext): Int =
        ayarlar(context).getInt(anahtar, 0)

// metni verilen ayıraçtan böler
fun BtDelimitter(metin: String, ayrac: Char = ';'): ArrayList<String> = ArrayList(metin.split(ayrac))
@JvmName("BtDelimitterExt")
fun String.BtDelimitter(ayrac: Char = ';'): ArrayList<String> = BtDelimitter(this, ayrac)

// yakalanmayan hataları ekran adıyla kaydeder, sonra önceki işleyiciye bırakır
class ExceptYakala(val context: Context? = null, val FormAdi: String) : Thread.UncaughtExceptionHandler {
    private val onceki: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler().let {
        if (it is ExceptYakala) it.onceki else it
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.e("ExceptYakala", FormAdi, e)
        onceki?.uncaughtException(t, e)
    }
}

// cihaz kimliği: ilk seferde üretilip "ImeiNo" olarak saklanır, sonraki açılışlar aynısını okur
fun ImeiNumber(): String {
    var imei = KayitliVeriString("ImeiNo")
    if (imei.isEmpty()) {
        imei = Settings.Secure.getString(appContext!!.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        if (imei.isEmpty()) imei = UUID.randomUUID().toString()
        VeriKaydetString(imei, "ImeiNo")
    }
    return imei
}

fun EPostaKontrol(eposta: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(eposta).matches()
