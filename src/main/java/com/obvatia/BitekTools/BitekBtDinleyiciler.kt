/*
 * Four listener classes connect a BitekBt's dialogs and location updates to what they change. The
 * record menu listener routes a tapped item by its text. The image menu listener either clears the
 * linked BtImage or starts the camera and installs a result handler on the form. The location
 * listener publishes each fix, and the cancel listener stops updates and closes the map dialog.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.lastKnownLocation
import kotlin.jvm.internal.Ref

// kayıt menüsü (rfDelAndPos): sabit seçenekler kendi olayına, diğerleri BtAfterMenuItemClick'e gider
class ClickItemsListener(private val bt: BitekBt, private val items: Array<CharSequence>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // With no event listener set, the click is dropped. Items are matched by their displayed
        // text against the localized strings, so a custom item whose text equals one of these
        // three goes to that fixed event and not to BtAfterMenuItemClick.
        val l = bt.getBitekBtEventListener() ?: return
        when (val item = items[which].toString()) {
            bt.context.getString(R.string.Kayit_Tamamla_Ve_Sakla) -> l.BtBeforePost()
            bt.context.getString(R.string.Yeni_Kayit_Girisi) -> l.BtBeforeNewRec()
            bt.context.getString(R.string.Secili_Kaydi_Sil) -> l.BtBeforeDelete()
            else -> l.BtAfterMenuItemClick(item)
        }
    }
}

// resim menüsü (rfImage): kamerayla çekilen resim bağlı BtImage'e konur ya da resim silinir
class ClickImageListener(private val bt: BitekBt, private val items: Array<CharSequence>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val form = bt.context as BtAltForm
        val resim = bt.getLookUpEdit() as BtImage
        if (items[which] == form.getString(R.string.Resmi_sil)) {
            resim.bitmap = null
            return
        }
        val dosya = FileProvider.getUriForFile(form, form.packageName + ".my.package.name.provider", bt.createImageFile())
        // This replaces whatever listener the form held, so only this camera request gets the next
        // result. A cancelled capture or another request code leaves the bitmap unchanged.
        form.btAltFormEventListener = object : BtAltFormEventListener {
            override fun ActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == bt.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) resim.bitmap = bt.setScaledBitmap()
            }
        }
        // The write grant lets the camera app store the photo at the FileProvider URI.
        form.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, dosya)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), bt.CAMERA_REQUEST_CODE)
    }
}

// GPS düğmesinin konum dinleyicisi: her konum ortak tutucuya ve lastKnownLocation'a yazılır
class ClickLocationListener(private val konum: Ref.ObjectRef<Location>) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // The Ref.ObjectRef is shared with whoever created this listener, and that code reads the
        // latest fix from it.
        konum.element = location
        lastKnownLocation = location
    }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}

// harita penceresinin İptal'i: konum dinlemesi biter, pencere kapanır
class ClickCancelListener(private val locationManager: LocationManager, private val locationListener: LocationListener,
                          private val dialog: android.app.AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Updates are removed before the dialog is dismissed, so no fix arrives after the window
        // is gone.
        locationManager.removeUpdates(locationListener)
        dialog.dismiss()
    }
}
