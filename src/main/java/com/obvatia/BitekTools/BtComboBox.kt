/*
 * items and exItems are parallel lists: the adapter shows items, while exItems holds the matching
 * data. Open fills both from btSQL, and the split-string setters fill them from text. sonSecim
 * records the position already accounted for, so selections made by code stay silent and only a
 * real user change reaches BtAfterChange.
 */
package com.obvatia.BitekTools

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.obvatia.bitekmobil.BtComboBoxEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.Trnk
import com.obvatia.bitekmobil.TypeOfData

/**
 * Seçim kutusu: her satırın görünen metni (items) ve ek verisi (exItems) vardır. btTypeOfData
 * tdExItemData ise BtDataText ek veriyi verir. Kullanıcı seçimi değişince BtAfterChange çağrılır.
 */
class BtComboBox : Spinner {
    @JvmField var btName = ""
    @JvmField var btCaption = ""
    @JvmField var btSQL = ""
    @JvmField var btTypeOfData = TypeOfData.tdItemData
    @JvmField var focusLabel: BtLabel? = null
    @JvmField var lookupBt: BitekBt? = null
    private var mListener: BtComboBoxEventListener? = null
    private val items = ArrayList<String>()
    private val exItems = ArrayList<String>()
    /**
     * The adapter wraps the items list itself, so every change to items needs
     * notifyDataSetChanged.
     */
    private val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
    private var sonSecim = AdapterView.INVALID_POSITION

    var btVisible = true
        @JvmName("btVisibleGet") get
        @JvmName("btVisibleSet") set(deger) {
            field = deger
            visibility = if (deger) View.VISIBLE else View.GONE
        }
    @get:JvmName("BtVisibleGet") val BtVisible: Boolean get() = btVisible

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }

    private fun init() {
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        setAdapter(adapter)
        onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = Degisti()
            override fun onNothingSelected(parent: AdapterView<*>?) = Degisti()
        }
    }

    private fun Degisti() {
        // Spinner also reports selections made by setSelection. Doldur and Sec set sonSecim first,
        // so those calls end here without an event.
        if (selectedItemPosition == sonSecim) return
        sonSecim = selectedItemPosition
        mListener?.BtAfterChange()
    }

    fun setBtComboBoxEventListener(listener: BtComboBoxEventListener?) { mListener = listener }
    fun getLookupBt() = lookupBt
    fun setFocusLabel(label: BtLabel?) { focusLabel = label }
    fun setBtCaption(caption: String) { btCaption = caption }

    private fun Doldur(metinler: List<String>, veriler: List<String>) {
        items.clear(); items.addAll(metinler)
        exItems.clear(); exItems.addAll(veriler)
        adapter.notifyDataSetChanged()
        sonSecim = if (items.isEmpty()) AdapterView.INVALID_POSITION else 0
        if (items.isNotEmpty()) setSelection(0)
    }

    // '|' ile ayrılmış metinler ve ek veriler
    fun setItems(liste: String) = Doldur(liste.split('|'), ArrayList(exItems))
    fun setExItems(liste: String) { exItems.clear(); exItems.addAll(liste.split('|')) }

    fun InsertItem(item: String) {
        // The new row's data equals its text.
        items.add(item); exItems.add(item)
        adapter.notifyDataSetChanged()
    }

    // btSQL'in satırları: ilk kolon metin, varsa ikinci kolon ek veri; en başta boş satır (seçim yok)
    fun Open() {
        val q = BtQuery()
        q.SQL.text = btSQL
        q.Open()
        // Doldur preselects this leading empty row, so a freshly opened list reads as IsNull.
        val metinler = arrayListOf("")
        val veriler = arrayListOf("")
        q.First()
        while (!q.EOF()) {
            metinler.add(q.getFieldByName(q.kolonListe[0]))
            // A one-column query uses that column for both the text and the data.
            veriler.add(q.getFieldByName(q.kolonListe[if (q.kolonListe.size > 1) 1 else 0]))
            q.Next()
        }
        Doldur(metinler, veriler)
    }

    fun BtDataText(): String {
        val i = selectedItemPosition
        val liste = if (btTypeOfData == TypeOfData.tdExItemData) exItems else items
        // INVALID_POSITION, or a data list shorter than the items, yields an empty string.
        return if (i in liste.indices) liste[i] else ""
    }

    fun GetAsString(): String = BtDataText()
    fun GetAsInteger(): Int = BtDataText().trim().toIntOrNull() ?: 0
    fun IsNull(): Boolean = BtDataText().isEmpty()
    fun SQLText(): String = Trnk(BtDataText())

    // görünen metni (SetSelection) ya da ek verisi (BtComboData) verilen satırı seçer; BtAfterChange çağrılmaz
    fun SetSelection(metin: String) = Sec(items.indexOf(metin))
    fun BtComboData(veri: String) = Sec(exItems.indexOf(veri))

    private fun Sec(i: Int) {
        // Text or data that is not found (-1) leaves the selection as it was.
        if (i < 0) return
        sonSecim = i
        setSelection(i)
    }
}
