/*
 * Turns each MenuButonData into a Button made in code. The button's icon is looked up by drawable
 * name, and a tap calls MenuAc with the menu number.
 */
package com.obvatia.atikerp10.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import com.obvatia.atikerp10.MenuAc

// ana menünün düğmeleri: üstte MenuIcon'un resmi, altta başlık; dokununca menü açılır
class MenuAdapter(private val context: Context, private val liste: ArrayList<MenuButonData>) : BaseAdapter() {
    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val menu = liste[position]
        // A recycled view is reused only if it is a Button; any other view is replaced with a new
        // Button.
        val buton = convertView as? Button ?: Button(context)
        buton.text = menu.baslik
        // getIdentifier returns 0 for an unknown drawable name, and a 0 id leaves that side
        // without an image. So a wrong name shows a button without an icon instead of failing.
        buton.setCompoundDrawablesWithIntrinsicBounds(0, context.resources.getIdentifier(menu.icon, "drawable", context.packageName), 0, 0)
        buton.setOnClickListener { MenuAc(menu.menuNo) }
        return buton
    }
}
