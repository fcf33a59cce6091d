/*
 * Both buttons start an activity through the form's single result slot. On success, one bitmap is
 * decoded and ResimEkle appends it to imageList and to the thumbnail strip at the same index.
 * Camera photos go to a fresh temp file exposed through FileProvider and are decoded downscaled.
 * Gallery picks are decoded from the returned content URI, and Clear empties both the list and the
 * strip.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.util.AttributeSet
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.DpToPx
import com.obvatia.bitekmobil.R
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Belge kutusu: Kamera ya da Galeri düğmesiyle eklenen resimler imageList'te sırayla tutulur ve yan yana
 * küçük gösterilir. SQLText(i) i. resmi JPEG olarak, SQL'in 0x... ikili değeri için onaltılık metin verir.
 */
class BtDocument : LinearLayout {
    val imageList = ArrayList<Bitmap>()
    private val resimler = LinearLayout(context)
    /**
     * The file of the latest camera request, read back when its result arrives.
     */
    private var kameraDosyasi: File? = null

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }

    private fun init() {
        orientation = VERTICAL
        val dugmeler = LinearLayout(context)
        dugmeler.addView(dugme(R.string.Kamera) {
            val dosya = File.createTempFile("BELGE_", ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            kameraDosyasi = dosya
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.packageName + ".my.package.name.provider", dosya))
        })
        dugmeler.addView(dugme(R.string.Galeri) { Intent(Intent.ACTION_GET_CONTENT).setType("image/*") })
        addView(dugmeler)
        val serit = HorizontalScrollView(context)
        serit.addView(resimler)
        addView(serit)
    }

    // düğmeye basılınca istenen ekran açılır; dönen resim listeye eklenir
    private fun dugme(yazi: Int, istek: () -> Intent) = Button(context).also {
        it.setText(yazi)
        it.setOnClickListener {
            val form = context as BtAltForm
            val kamera = yazi == R.string.Kamera
            // This replaces the form's current listener, so only this control's latest request is
            // handled. Cancelled results and other request codes are ignored.
            form.btAltFormEventListener = object : BtAltFormEventListener {
                override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    if (requestCode != ISTEK_KODU || resultCode != Activity.RESULT_OK) return
                    val resim = if (kamera) kameraDosyasi?.let { d -> KameraResmi(d.path) }
                    else data?.data?.let { uri -> context.contentResolver.openInputStream(uri)?.use { s -> BitmapFactory.decodeStream(s) } }
                    if (resim != null) ResimEkle(resim)
                }
            }
            form.startActivityForResult(istek(), ISTEK_KODU)
        }
    }

    // kamera resmi en çok 600x900'e yakın küçültülerek okunur
    private fun KameraResmi(yol: String): Bitmap? {
        val secenek = BitmapFactory.Options()
        secenek.inJustDecodeBounds = true
        BitmapFactory.decodeFile(yol, secenek)
        // The sample size is the smaller of the two ratios, and at least 1. A 3000x4000 photo
        // gives min(5, 4) = 4 and decodes at 750x1000; a 500x800 photo, or a failed bounds read,
        // gives 1.
        secenek.inSampleSize = maxOf(1, minOf(secenek.outWidth / 600, secenek.outHeight / 900))
        secenek.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(yol, secenek)
    }

    private fun ResimEkle(resim: Bitmap) {
        imageList.add(resim)
        val kucuk = ImageView(context)
        kucuk.setImageBitmap(resim)
        kucuk.scaleType = ImageView.ScaleType.CENTER_CROP
        // Thumbnails are 96 dp squares with a 4 dp gap, cropped to fill.
        val boyut = DpToPx(96f, context)
        resimler.addView(kucuk, LayoutParams(boyut, boyut).also { it.rightMargin = DpToPx(4f, context) })
    }

    fun SQLText(index: Int): String {
        val akis = ByteArrayOutputStream()
        imageList[index].compress(Bitmap.CompressFormat.JPEG, 90, akis)
        val sb = StringBuilder()
        // Each byte becomes two uppercase hex digits, with negatives shown as unsigned (-1 gives
        // FF), so the text is twice the JPEG length. An index outside imageList throws.
        for (b in akis.toByteArray()) sb.append(String.format("%02X", b))
        return sb.toString()
    }

    fun Clear() {
        imageList.clear()
        resimler.removeAllViews()
    }

    companion object {
        /**
         * Both buttons share this code, and the result handler uses it to recognize its own
         * request.
         */
        const val ISTEK_KODU = 7
    }
}
