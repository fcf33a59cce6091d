/*
 * A ListView that carries the caption, focus label and lookup button the form code reads, with
 * btVisible switching between VISIBLE and GONE.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

class BtListBox : ListView {
    @JvmField var btCaption = ""
    @JvmField var focusLabel: BtLabel? = null
    @JvmField var lookupBt: BitekBt? = null

    var btVisible = true
        set(deger) {
            field = deger
            // GONE also frees the list's layout space.
            visibility = if (deger) View.VISIBLE else View.GONE
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setBtCaption(caption: String) { btCaption = caption }
    fun setFocusLabel(label: BtLabel?) { focusLabel = label }
}
