/*
 * A CheckBox that only adds a caption string and an optional BtLabel, both public fields with
 * plain setters.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

// onay kutusu; alana "E" / "H" olarak yazılır
class BtCheck : CheckBox {
    @JvmField var btCaption = ""
    @JvmField var focusLabel: BtLabel? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setBtCaption(caption: String) { btCaption = caption }
    fun setFocusLabel(label: BtLabel?) { focusLabel = label }
}
