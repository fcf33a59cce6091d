/*
 * A plain holder for one account or salesperson row, and a BaseAdapter that shows each holder's
 * name and description in the cari_liste_satir layout.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

// CariRehberList'in plasiyer, denetim, depo ve market listelerindeki bir cari ya da plasiyer
class DenetciCariBilgileri {
    var cariRec = ""
    var cariAdi = ""
    var cariKodu = ""
    var cariAciklama = ""
}

// satırda ad ve açıklama
class DenetciCariAdapter(private val activity: Activity, private val liste: ArrayList<DenetciCariBilgileri>) : BaseAdapter() {
    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    /**
     * Item ids are list positions, so an item's id changes if the list is reordered.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused; both of its text views are overwritten for every
        // position, so no text from an earlier row remains.
        val satir = convertView ?: activity.layoutInflater.inflate(R.layout.cari_liste_satir, parent, false)
        satir.findViewById<TextView>(R.id.tvSatirAdi).text = liste[position].cariAdi
        satir.findViewById<TextView>(R.id.tvSatirBilgi).text = liste[position].cariAciklama
        return satir
    }
}
