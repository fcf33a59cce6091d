package com.obvatia.bitekmobil

import android.view.View
import android.widget.TextView
import com.obvatia.BitekTools.BtComboBox
import com.obvatia.BitekTools.BtGrid
import com.obvatia.BitekTools.BtPanel

// yazıcı tasarımını doldurur: {ALAN} ya da {ALAN-10L} ekrandaki (ve panellerdeki) aynı adlı kontrolün değeri;
// <GRID...> arasındaki satır, GRID adlı BtGrid'in btSQL'inin her kaydı için {GRID.ALAN-6R} değerleriyle tekrarlanır.
// -genişlik ve L (sola) / R (sağa) yaslar, uzun değeri genişlikte keser.
fun YaziciDizayn(dizayn: String, kontroller: ArrayList<View>, pnlList: ArrayList<BtPanel>): String {
    val hepsi = ArrayList(kontroller)
    for (panel in pnlList) hepsi.addAll(getChildsForm(panel))
    fun Ad(v: View) = try { BtAlanAdi(v) } catch (e: Exception) { "" }
    val alanKalibi = Regex("\\{([\\w.]+?)(?:-(\\d+)([LR]))?}")
    fun Yasla(deger: String, m: MatchResult): String {
        val genislik = m.groupValues[2].toIntOrNull() ?: return deger
        val kesik = deger.take(genislik)
        return if (m.groupValues[3] == "R") kesik.padStart(genislik) else kesik.padEnd(genislik)
    }
    val gridler = Regex("<(\\w+)(\\{.*?})>", RegexOption.DOT_MATCHES_ALL).replace(dizayn) { g ->
        val grid = hepsi.firstOrNull { it is BtGrid && Ad(it) == g.groupValues[1] } as BtGrid?
                ?: return@replace ""
        val q = BtQuery()
        q.btUseWebServis = grid.btUseWebServis
        q.SQL.text = grid.btSQL.text
        q.Open()
        val satirlar = StringBuilder()
        q.First()
        while (!q.EOF()) {
            satirlar.append(alanKalibi.replace(g.groupValues[2]) { Yasla(q.getFieldByName(it.groupValues[1].substringAfter('.')), it) }).append('\n')
            q.Next()
        }
        satirlar.toString()
    }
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
