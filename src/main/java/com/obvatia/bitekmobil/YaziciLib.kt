/*
 * Builds printer output and PDF files. YaziciDizayn fills a text template in two passes. First,
 * each grid block is expanded by re-running that grid's SQL and writing one line per record. Then
 * the remaining {NAME} tags are replaced with the text of matching controls. PDFOlustur turns
 * lines of text into a minimal PDF written byte by byte: it assembles numbered objects, records
 * their offsets for the cross-reference table and saves the result to external storage.
 */
package com.obvatia.bitekmobil

import android.os.Environment
import android.view.View
import android.widget.TextView
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtPanel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset

// yazıcı tasarımını doldurur: {ALAN} ya da {ALAN-10L} ekrandaki (ve panellerdeki) aynı adlı kontrolün değeri;
// <GRID...> arasındaki satır, GRID adlı BtGrid'in btSQL'inin her kaydı için {GRID.ALAN-6R} değerleriyle tekrarlanır.
// -genişlik ve L (sola) / R (sağa) yaslar, uzun değeri genişlikte keser; ızgara satırında sayı belgenin ondalığıyla ("140,10"), sağa yaslı.
fun YaziciDizayn(dizayn: String, kontroller: ArrayList<View>, pnlList: ArrayList<BtPanel>): String {
    // Panel descendants are appended after the given views, and the first name match wins.
    val hepsi = ArrayList(kontroller)
    for (panel in pnlList) hepsi.addAll(getChildsForm(panel))
    // Views whose name lookup throws are treated as unnamed.
    fun Ad(v: View) = try { BtAlanAdi(v) } catch (e: Exception) { "" }
    // "{TUTAR-10R}" gives name TUTAR, width 10 and right alignment; a plain "{TUTAR}" has no
    // width.
    val alanKalibi = Regex("\\{([\\w.]+?)(?:-(\\d+)([LR]))?}")
    fun Yasla(deger: String, m: MatchResult, sayi: Boolean = false): String {
        val genislik = m.groupValues[2].toIntOrNull() ?: return deger
        val kesik = deger.take(genislik)
        // "ABCDEFG" at 4L gives "ABCD", and "12" at 5R gives "   12"; numbers are always
        // right-aligned.
        return if (sayi || m.groupValues[3] == "R") kesik.padStart(genislik) else kesik.padEnd(genislik)
    }
    // Grid names are matched case-sensitively, unlike field tags, and a block with no matching
    // grid is removed. The row template runs from the first "{" to the first "}>".
    val gridler = Regex("<(\\w+)(\\{.*?})>", RegexOption.DOT_MATCHES_ALL).replace(dizayn) { g ->
        val grid = hepsi.firstOrNull { it is BtGrid && Ad(it) == g.groupValues[1] } as BtGrid?
                ?: return@replace ""
        val q = BtQuery()
        // Re-runs the grid's own SQL from the same source, instead of reading the rows the grid
        // shows.
        q.btUseWebServis = grid.btUseWebServis
        q.SQL.text = grid.btSQL.text
        q.Open()
        val satirlar = StringBuilder()
        q.First()
        while (!q.EOF()) {
            satirlar.append(alanKalibi.replace(g.groupValues[2]) {
                // Only the part after the dot is used, so "{KALEM.TUTAR}" reads field TUTAR.
                val alan = it.groupValues[1].substringAfter('.')
                // Field types 1 and 2 are formatted as numbers with the amount digits and
                // right-aligned.
                val sayi = q.GetFieldType(alan) in 1..2
                Yasla(if (sayi) BtFloatToStrOnd(q.FieldByName(alan).AsFloat(), appInfo.localSettings.uTutar_Digit)
                        else q.getFieldByName(alan), it, sayi)
            }).append('\n')
            q.Next()
        }
        satirlar.toString()
    }
    // Runs over the expanded text. A tag with no matching control keeps its literal text, still
    // cut to width, so "{YOK-6L}" prints as "{YOK-6".
    return alanKalibi.replace(gridler) { m ->
        val kontrol = hepsi.firstOrNull { it !is BtGrid && (it is TextView || it is BtComboBox) && Ad(it).equals(m.groupValues[1], ignoreCase = true) }
        val deger = when (kontrol) {
            is BtComboBox -> kontrol.BtDataText()
            is TextView -> kontrol.text.toString()
            else -> m.value
        }
        Yasla(deger, m)
    }
}

// metni PDF'e yazar: ayrac'la ayrılan her parça bir satır (Courier 9, A4, sayfada 70 satır, Türkçe harfler windows-1254);
// dosya harici belleğin AtikERPPDF klasörüne <dosyaAdi>.pdf olarak, baslik belgenin başlığı olur
fun PDFOlustur(metin: String, dosyaAdi: String, baslik: String, ayrac: Char) {
    // Title and page text use this single-byte encoding so the Turkish letters line up with the
    // font's Differences table.
    val tr = Charset.forName("windows-1254")
    // Backslashes are escaped first so the escapes added for parentheses are not doubled; an
    // unescaped ")" would end the PDF string.
    fun Kacis(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val sayfalar = BtDelimitter(metin, ayrac).chunked(70)
    // 1 katalog, 2 sayfalar, 3 yazı tipi, 4 bilgi; sonra her sayfa ve içeriği
    val nesneler = arrayListOf("<< /Type /Catalog /Pages 2 0 R >>".toByteArray(),
            "<< /Type /Pages /Kids [${sayfalar.indices.joinToString(" ") { "${5 + it * 2} 0 R" }}] /Count ${sayfalar.size} >>".toByteArray(),
            ("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding << /Type /Encoding /BaseEncoding /WinAnsiEncoding " +
                    "/Differences [208 /Gbreve 221 /Idotaccent /Scedilla 240 /gbreve 253 /dotlessi /scedilla] >> >>").toByteArray(),
            "<< /Title (${Kacis(baslik)}) >>".toByteArray(tr))
    // Page i is object 5+2i and its content is 6+2i, so two pages use objects 5 to 8, matching the
    // Kids list.
    for ((i, sayfa) in sayfalar.withIndex()) {
        nesneler.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${6 + i * 2} 0 R >>".toByteArray())
        // The ' operator moves down one 11-point leading before each line, so every piece prints
        // on its own line.
        val icerik = ("BT /F1 9 Tf 11 TL 30 815 Td\n" + sayfa.joinToString("") { "(${Kacis(it)}) '\n" } + "ET").toByteArray(tr)
        // Length is the byte count of the already-encoded content.
        nesneler.add("<< /Length ${icerik.size} >>\nstream\n".toByteArray() + icerik + "\nendstream".toByteArray())
    }
    val pdf = ByteArrayOutputStream()
    pdf.write("%PDF-1.4\n".toByteArray())
    // Each object's byte offset is taken before it is written, in the same order as its object
    // number, for the xref table.
    val yerler = nesneler.mapIndexed { i, n ->
        pdf.size().also { pdf.write("${i + 1} 0 obj\n".toByteArray() + n + "\nendobj\n".toByteArray()) }
    }
    val xref = pdf.size()
    // Every xref entry is a fixed 20 bytes: a 10-digit offset, generation, 'n', then space and
    // newline. Object 0 is the free-list head, so Size is one more than the object count.
    pdf.write(("xref\n0 ${nesneler.size + 1}\n0000000000 65535 f \n" + yerler.joinToString("") { String.format("%010d 00000 n \n", it) } +
            "trailer\n<< /Size ${nesneler.size + 1} /Root 1 0 R /Info 4 0 R >>\nstartxref\n$xref\n%EOF\n").toByteArray())
    val klasor = File(Environment.getExternalStorageDirectory(), "AtikERPPDF")
    klasor.mkdirs()
    // Any existing file with the same name is overwritten.
    File(klasor, "$dosyaAdi.pdf").writeBytes(pdf.toByteArray())
}
