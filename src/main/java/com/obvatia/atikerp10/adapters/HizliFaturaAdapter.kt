/*
 * Data holders and three BaseAdapters for a quick-invoice screen: a grid of groups, a grid of
 * stocks and a list of document items. The stock and item adapters report a tap as the tapped list
 * position through their listener interfaces. With no listener set, a tap does nothing. A position
 * always refers to the list given to the adapter when it was created.
 */
package com.obvatia.atikerp10.adapters

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.obvatia.atikerp10.R
import com.obvatia.bitekmobil.BtFloatToStrOnd

// HizliFatura'nın stok grubu (referans tablosunun KOD / ACIKLAMA satırı); kopyası indexOf ile bulunur
data class HizliFaturaGrup(var kod: String = "", var aciklama: String = "", var kodSiraNo: Int = 0)

// grupta listelenen stok: seçilen fiyat ve varsa ATBLBELGE'deki resmi
class HizliFaturaStok {
    var stokKodu = ""
    var stokAdi = ""
    var barkod = ""
    var stokKisaAdi = ""
    var stokAciklama = ""
    var recNo = 0
    /**
     * The price is a number; it is formatted only when the cell is drawn.
     */
    var fiyat = 0.0
    var bitmap: Bitmap? = null
        /**
         * The setter gets a different JVM name because its default name, setBitmap(Bitmap?), would
         * clash with the explicit setBitmap function below.
         */
        @JvmName("bitmapSet") set
    fun setBitmap(resim: Bitmap?) { bitmap = resim }
}

// belgenin bir kalemi, listede gösterildiği biçimiyle
class HizliFaturaKalem {
    var stokKodu = ""
    var stokAdi = ""
    /**
     * stokbf and tutar are formatted with BtFloatToStrOnd when a row is drawn, while gcmik is
     * shown exactly as stored.
     */
    var stokbf = ""
    var gcmik = ""
    var tutar = ""
    var recNo = ""
    var iskTip1 = ""
    var iskTip2 = ""
    var iskTip3 = ""
    var iskTip4 = ""
    var isk1 = ""
    var isk2 = ""
    var isk3 = ""
    var isk4 = ""
    var stokKisaAdi = ""
    var bitmap: Bitmap? = null
}

/**
 * Gets the position of the tapped stock cell in the adapter's list.
 */
interface HizliFaturaEventListener {
    fun StokClick(index: Int)
}

/**
 * Gets the position of the tapped item row in the adapter's list.
 */
interface HizliFaturaKalemAdapterEventListener {
    fun HizliFaturaKalemClick(index: Int)
}

// grup hücreleri; dokunma GridView'in kendi dinleyicisine gider
class HizliFaturaGrupAdapter(private val activity: Activity, private val liste: ArrayList<HizliFaturaGrup>) : BaseAdapter() {
    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val hucre = convertView ?: activity.layoutInflater.inflate(R.layout.hizli_fatura_grup_satir, parent, false)
        hucre.findViewById<TextView>(R.id.tvGrupAdi).text = liste[position].aciklama
        return hucre
    }
}

// stok hücreleri: resim, ad, fiyat; dokunulan hücrenin sırası StokClick'e gider
class HizliFaturaAdapter(private val activity: Activity, private val liste: ArrayList<HizliFaturaStok>) : BaseAdapter() {
    private var mListener: HizliFaturaEventListener? = null

    fun setHizliFaturaEventListener(listener: HizliFaturaEventListener) { mListener = listener }

    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val hucre = convertView ?: activity.layoutInflater.inflate(R.layout.hizli_fatura_stok_satir, parent, false)
        val stok = liste[position]
        hucre.findViewById<ImageView>(R.id.ivStokResim).setImageBitmap(stok.bitmap)
        // The short name is shown whenever it is not empty; the full name is used only when the
        // short name is empty.
        hucre.findViewById<TextView>(R.id.tvStokAdi).text = stok.stokKisaAdi.ifEmpty { stok.stokAdi }
        // Going through BigDecimal hands the formatter plain digits instead of exponent notation.
        // For example, 1.0E7 becomes 10000000.
        hucre.findViewById<TextView>(R.id.tvStokFiyat).text = BtFloatToStrOnd(stok.fiyat.toBigDecimal().toPlainString())
        // The click handler is set again on every bind, so a reused cell reports its current
        // position. The listener is read only at tap time, so a listener set later still receives
        // taps.
        hucre.setOnClickListener { mListener?.StokClick(position) }
        return hucre
    }
}

// kalem satırları: stok, miktar x fiyat, tutar; dokunulan satırın sırası HizliFaturaKalemClick'e gider
class HizliFaturaKalemAdapter(private val activity: Activity, private val liste: ArrayList<HizliFaturaKalem>) : BaseAdapter() {
    private var mListener: HizliFaturaKalemAdapterEventListener? = null

    fun setHizliFaturaKalemAdapterEventListener(listener: HizliFaturaKalemAdapterEventListener) { mListener = listener }

    override fun getCount() = liste.size
    override fun getItem(position: Int) = liste[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val satir = convertView ?: activity.layoutInflater.inflate(R.layout.hizli_fatura_kalem_satir, parent, false)
        val kalem = liste[position]
        satir.findViewById<ImageView>(R.id.ivKalemResim).setImageBitmap(kalem.bitmap)
        satir.findViewById<TextView>(R.id.tvKalemStokAdi).text = kalem.stokKodu + " - " + kalem.stokAdi
        // For example, gcmik "2" with stokbf "5.5" shows as 2 x followed by the formatted price.
        satir.findViewById<TextView>(R.id.tvKalemMiktarFiyat).text = kalem.gcmik + " x " + BtFloatToStrOnd(kalem.stokbf)
        satir.findViewById<TextView>(R.id.tvKalemTutar).text = BtFloatToStrOnd(kalem.tutar)
        // As with the stock cells, each bind sets the handler again so that a recycled row reports
        // its new position.
        satir.setOnClickListener { mListener?.HizliFaturaKalemClick(position) }
        return satir
    }
}
