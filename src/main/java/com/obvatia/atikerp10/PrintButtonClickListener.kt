/*
 * Starts Bluetooth printing from the preview: it checks that an adapter exists and is on, closes
 * the preview dialog and shows a list of bonded device names. A tap on a name is handled by
 * DeviceItemClickListener. That listener receives this listener for yaziciStr, the bonded set, the
 * name list, empty holders for the device, socket and streams, and the list dialog to dismiss.
 */
package com.obvatia.atikerp10

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appContext
import java.io.InputStream
import java.io.OutputStream
import kotlin.jvm.internal.Ref

class PrintButtonClickListener(
    private val form: BtAltForm,
    private val onizlemeDialog: Dialog,
    val yaziciStr: String,
) : View.OnClickListener
{
    override fun onClick(view: View?) {
        // New empty holders are made on every click, so a device or socket from an earlier tap is
        // not reused; the worker thread in DeviceItemClickListener fills them.
        val mmSocket = Ref.ObjectRef<BluetoothSocket?>()
        val mmDevice = Ref.ObjectRef<BluetoothDevice?>()
        mmDevice.element = null
        val mmOutputStream = Ref.ObjectRef<OutputStream?>()
        val mmInputStream = Ref.ObjectRef<InputStream?>()
        try {
            val btAdapter = BluetoothAdapter.getDefaultAdapter()
            if (btAdapter == null) {
                BtMes("${appContext!!.getString(R.string.Bilgi)}", "${appContext!!.getString(R.string.Bluetooth_Adapter_Bulunamadi)}")
                return
            }
            if (!btAdapter.isEnabled) {
                (appContext as BtAltForm).startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0)
                return
            } else {
                onizlemeDialog.dismiss()
                val pairedDevices = btAdapter.bondedDevices
                if (pairedDevices.size > 0) {
                    val deviceList = ArrayList<String?>()
                    for (bt in pairedDevices) {
                        // Names are added in the set's iteration order, so list positions follow
                        // this order, and the item listener maps a position back to a device by
                        // name.
                        deviceList.add(bt.name)
                    }
                    val dialogBuilder = AlertDialog.Builder(appContext)
                    val dialogView = form.layoutInflater.inflate(R.layout.yazici_liste, null)
                    val dialog = dialogBuilder.create()
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setView(dialogView)
                    val adapter =
                        ArrayAdapter(
                            appContext as Activity,
                            android.R.layout.simple_expandable_list_item_1,
                            deviceList
                        )
                    dialogView.findViewById<ListView>(R.id.lvYaziciListe).adapter = adapter
                    dialogView.findViewById<ListView>(R.id.lvYaziciListe).onItemClickListener = DeviceItemClickListener(this, pairedDevices, deviceList,mmDevice,mmSocket,mmOutputStream,mmInputStream,dialog)
                    dialog.show()
                    return
                }
                BtMes("${appContext!!.getString(R.string.Bilgi)}", "${appContext!!.getString(R.string.Eslestirilmis_Bluetooth_Cihazi_Bulunamadi)}")
                return
            }
        } catch (e: Exception) {
            println(">>" + e.message)
        }
    }
}
