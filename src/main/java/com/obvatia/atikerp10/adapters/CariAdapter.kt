/*
 * Holds one customer account's display values as strings and shows a list of them using the
 * cari_liste_satir layout. The adapter reads only the name, the code, the three amounts and their
 * captions; the other fields are carried for the code that fills and uses the list.
 */
package com.obvatia.atikerp10.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.obvatia.atikerp10.R

// CariRehberList'in bir carisi; tv1..tv3 üç değerin (cariAlacak, cariBorc, cariBakiye) başlıkları
class CariBilgileri {
    var cariRec = ""
    var cariAdi = ""
    var cariKodu = ""
    var cariAlacak = ""
    var cariBorc = ""
    var cariBakiye = ""
    var tv1 = ""
    var tv2 = ""
    var tv3 = ""
    var cariKisaAdi = ""
    var cariTip = ""
    var cariAdres = ""
    var cariUlke = ""
    var cariIl = ""
    var cariIlce = ""
    var cariTelefon = ""
}

// cari listesi: satırda ad, kod ve başlıklarıyla üç değer
class CariAdapter(private val activity: Activity, private val liste: ArrayList<CariBilgileri>) : BaseAdapter() {
    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as it is. Both of its texts are overwritten below, so nothing
        // from the earlier item stays visible.
        val satir = convertView ?: activity.layoutInflater.inflate(R.layout.cari_liste_satir, parent, false)
        val cari = liste[position]
        satir.findViewById<TextView>(R.id.tvSatirAdi).text = cari.cariAdi + " - " + cari.cariKodu
        // Each amount follows its caption. For example, tv1 "A:" with cariAlacak "100" starts the
        // line "A: 100", and three spaces separate it from the next pair.
        satir.findViewById<TextView>(R.id.tvSatirBilgi).text =
                cari.tv1 + " " + cari.cariAlacak + "   " + cari.tv2 + " " + cari.cariBorc + "   " + cari.tv3 + " " + cari.cariBakiye
        return satir
    }
}
