/*
 * Small string helpers: padding and centring, clamped substrings, digit and hex tests, case
 * changes, fixes for column captions, date reshaping, SQL quoting, Turkish number formatting,
 * column-type classing and conversion between ';'-joined text and lists. The extension forms only
 * delegate to the top-level functions of the same name.
 */
package com.obvatia.bitekmobil

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Used for upper-casing and for the number separators, so "i" becomes "İ" and decimals are written
 * with a comma.
 */
private val turkce = Locale("tr", "TR")

// soldan c ile uzunluğa tamamlar
fun BasinaEkle(s: String, uzunluk: Int, c: Char): String = s.padStart(uzunluk, c)
@JvmName("BasinaEkleExt")
fun String.BasinaEkle(uzunluk: Int, c: Char): String = BasinaEkle(this, uzunluk, c)
fun BtDoldur_Chr(s: String, uzunluk: Int, c: Char): String = s.padStart(uzunluk, c)

// sağdan c ile uzunluğa tamamlar
fun SonunaEkle(s: String, uzunluk: Int, c: Char): String = s.padEnd(uzunluk, c)

// metni genişliğin ortasına koyar, iki yanını c ile doldurur
fun StringOrtala(s: String, genislik: Int, c: Char): String {
    // With "ab", 7 and '*': sol is 2, giving "**ab" and then "**ab***", so an odd remainder goes
    // to the right. Text longer than the width is left as is, not cut.
    val sol = ((genislik - s.length) / 2).coerceAtLeast(0)
    return SonunaEkle(BasinaEkle(s, s.length + sol, c), genislik, c)
}

/**
 * Returns the default for empty text and otherwise the first character.
 */
fun StrToChar(s: String, varsayilan: Char = ' '): Char = if (s.isEmpty()) varsayilan else s[0]

// bas konumundan (0'dan) adet karakter
fun GetString(s: String, bas: Int, adet: Int): String {
    // The start is clamped into the text and the end capped at its length, so it never throws:
    // ("abcdef", 4, 5) gives "ef", and a negative count gives "".
    val b = bas.coerceIn(0, s.length)
    return s.substring(b, (b + adet.coerceAtLeast(0)).coerceAtMost(s.length))
}
@JvmName("GetStringExt")
fun String.GetString(bas: Int, adet: Int): String = GetString(this, bas, adet)

// alt metnin 1'den başlayan konumu, yoksa 0
fun StringPos(alt: String, s: String): Int = if (alt.isEmpty()) 0 else s.indexOf(alt) + 1

// s içinde x'ten sonraki kısım
fun XdenSonra(s: String, x: String): String = if (x.isEmpty() || !s.contains(x)) s else s.substring(s.indexOf(x) + x.length)

/**
 * The trailing run of digits: "AB123" gives "123", and text ending in a letter gives "".
 */
fun SondanNumerikKisim(s: String): String = s.takeLastWhile { it.isDigit() }
fun StringNumerikMi(s: String): Boolean = s.isNotEmpty() && s.all { it.isDigit() }
/**
 * Requires an even length and only digits or A–F in either case, so hexStringToByteArray can read
 * it in pairs.
 */
fun StrHexMi(s: String): Boolean = s.isNotEmpty() && s.length % 2 == 0 && s.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }
/**
 * Each pair of characters becomes one byte: "0AFF" gives 10 and -1. An odd trailing character is
 * ignored.
 */
fun hexStringToByteArray(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

fun BtUpCase(s: String): String = s.uppercase(turkce)
fun KarakterDegistir(s: String, eski: Char, yeni: Char): String = s.replace(eski, yeni)
/**
 * Text shorter than the length is returned whole.
 */
fun StringKisalt(s: String, uzunluk: Int): String = s.take(uzunluk)

// kelimelerin ilk harfi büyük, kalanı küçük; TurkceYap'ın kelimeleri gibi ASCII harflerle ("ACIKLAMA" -> "Aciklama")
fun BtFirstUp(s: String): String =
        s.lowercase(Locale.ROOT).split(' ').joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(Locale.ROOT) } }

// kolon adlarındaki ASCII yazılmış Türkçe kelimeleri düzeltir
private val turkceKelimeler = mapOf(
        "Adi" to "Adı", "Sube" to "Şube", "Aciklama" to "Açıklama", "Doviz" to "Döviz", "Iskonto" to "İskonto",
        "Miktari" to "Miktarı", "Fiyati" to "Fiyatı", "Tutari" to "Tutarı", "Toplami" to "Toplamı", "Sayisi" to "Sayısı",
        "Kisa" to "Kısa", "Islem" to "İşlem", "Odeme" to "Ödeme", "Gunu" to "Günü", "Ulke" to "Ülke", "Ilce" to "İlçe",
        "Il" to "İl", "Urun" to "Ürün", "Orani" to "Oranı")
/**
 * Matches only whole words in exact case, so it fits BtFirstUp output: "Birim Fiyati" becomes
 * "Birim Fiyatı", while "FIYATI" stays unchanged.
 */
fun TurkceYap(s: String): String = s.split(' ').joinToString(" ") { turkceKelimeler[it] ?: it }

// "yyyy-MM-dd" -> "dd.MM.yyyy"
fun TarihDuzenle(s: String): String {
    // Any text with exactly three '-' parts is reordered, so a time after the day stays attached
    // to the day part.
    val p = s.split('-')
    return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else s
}

/**
 * Doubles inner quotes and wraps the text: a'b becomes 'a''b'.
 */
fun Trnk(s: String): String = "'" + s.replace("'", "''") + "'"

/**
 * Going through toString keeps the decimal text the value prints as, so 2.675 rounds to 2.68 and
 * not 2.67.
 */
fun BtFloatToDecimal(deger: Double, basamak: Int): Double =
        BigDecimal(deger.toString()).setScale(basamak, RoundingMode.HALF_UP).toDouble()

// sayıyı Türkçe biçimde iki basamakla yazar: 1234.5 -> "1.234,50"
fun BtFloatToStrOnd(s: String): String =
        DecimalFormat("#,##0.00", DecimalFormatSymbols(turkce)).format(BigDecimal(s.trim().ifEmpty { "0" }))

// sayı önce basamağa yuvarlanır: 34.199999999999996 -> "34,20"
fun BtFloatToStrOnd(deger: Double, basamak: Int): String = BtFloatToStrOnd(BtFloatToDecimal(deger, basamak).toString())

// kolon tipine göre: 0 sayı, 1 tarih, -1 diğer
fun DetayKelimeKontrol(alan: String, tipler: TKolonTipList): Int {
    // The column is looked up ignoring case, and a missing column gives -1. Date and time are
    // tested first, so "datetime" gives 1.
    val tip = tipler.veriler.entries.firstOrNull { it.key.equals(alan, ignoreCase = true) }?.value?.lowercase() ?: return -1
    return when {
        tip.contains("date") || tip.contains("time") -> 1
        listOf("int", "float", "decimal", "numeric", "money", "real", "double").any { tip.contains(it) } -> 0
        else -> -1
    }
}

fun Collection<String>.toStr(ayrac: Char = ';'): String = joinToString(ayrac.toString())
@JvmName("toStrListe")
fun toStr(liste: Collection<String>, ayrac: Char = ';'): String = liste.toStr(ayrac)

/**
 * Empty text gives an empty list, not [""]; "a;;b" gives three items, the middle one empty.
 */
fun toList(s: String, ayrac: Char = ';'): List<String> = if (s.isEmpty()) emptyList() else s.split(ayrac)
@JvmName("toListExt")
fun String.toList(ayrac: Char = ';'): List<String> = toList(this, ayrac)
fun toArrayList(s: String, ayrac: Char): ArrayList<String> = ArrayList(toList(s, ayrac))
@JvmName("toArrayListExt")
fun String.toArrayList(ayrac: Char): ArrayList<String> = toArrayList(this, ayrac)

/**
 * Exact, case-sensitive comparison.
 */
fun inList(deger: String, vararg liste: String): Boolean = liste.contains(deger)
@JvmName("inListDizi")
fun inList(deger: String, liste: Array<String>): Boolean = liste.contains(deger)
@JvmName("inListExt")
fun String.inList(liste: Array<String>): Boolean = liste.contains(this)
fun notInList(deger: String, vararg liste: String): Boolean = !liste.contains(deger)
@JvmName("notInListDizi")
fun notInList(deger: String, liste: Array<String>): Boolean = !liste.contains(deger)
