/*
 * An ImageView that carries the caption, focus label and lookup button the form code reads, set
 * through Java-style setters.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

// resim kutusu; resim düğmesi (BitekBt rfImage) kameradan doldurur ya da siler
class BtImage : ImageView {
    @JvmField var btCaption = ""
    @JvmField var focusLabel: BtLabel? = null
    @JvmField var lookupBt: BitekBt? = null

    var bitmap: Bitmap? = null
        set(deger) {
            // Assigning bitmap also pushes it into the view, so assigning null clears the shown
            // image as well as the field.
            field = deger
            setImageBitmap(deger)
        }

    var btVisible = true
        set(deger) {
            field = deger
            // GONE rather than INVISIBLE, so a hidden image gives up its layout space.
            visibility = if (deger) View.VISIBLE else View.GONE
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun getLookupBt() = lookupBt
    fun setBtCaption(caption: String) { btCaption = caption }
    fun setFocusLabel(label: BtLabel?) { focusLabel = label }
}
