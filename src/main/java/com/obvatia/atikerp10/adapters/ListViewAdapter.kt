/*
 * A minimal adapter that shows each ListViewData's text in the platform's one-line list row,
 * reusing recycled rows.
 */
package com.obvatia.atikerp10.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

// seçim listesinin bir satırı ("kod=ad")
class ListViewData(var text: String)

// seçim listesi: her satırda ListViewData'nın metni
class ListViewAdapter(private val activity: Activity, private val liste: ArrayList<ListViewData>) : BaseAdapter() {
    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // simple_list_item_1 is a platform layout with a TextView whose id is text1, and that
        // TextView is filled on the next line.
        val satir = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        satir.findViewById<TextView>(android.R.id.text1).text = liste[position].text
        return satir
    }
}
