/*
 * Handles a tap on a printer name. It finds the bonded device with that name, opens an RFCOMM
 * socket to it, sends yaziciStr as uppercase windows-1254 lines and closes the socket. The device,
 * socket and streams are stored in the Ref holders created by FaturaPosYaziciCihazSecim. The
 * dialog is dismissed only after a successful send.
 */
package com.obvatia.atikerp10

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.view.View
import android.widget.AdapterView
import com.obvatia.BitekTools.BtAltForm
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.BtDelimitter
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

class FaturaPosYaziciCihazSecimDinleyici(
    val cihazSecim: FaturaPosYaziciCihazSecim,
    val pairedDevices: MutableSet<BluetoothDevice>,
    val deviceList: ArrayList<String?>,
    val mmDevice: Ref.ObjectRef<BluetoothDevice?>,
    val mmSocket: Ref.ObjectRef<BluetoothSocket?>,
    val mmOutputStream: Ref.ObjectRef<OutputStream?>,
    val mmInputStream: Ref.ObjectRef<InputStream?>,
    val dialog: AlertDialog
): AdapterView.OnItemClickListener {
    /**
     * Progress starts before the device lookup and is stopped on every path by the finally block.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        (appContext as BtAltForm).ProgressStart(appContext!!.getString(R.string.Lutfen_Bekleyiniz))
        // Matching is by name. If no name matches, mmDevice stays null and the !! below throws
        // inside the try, which shows the connection error message.
        for (device in pairedDevices)
            if (deviceList[position] ==  device.name)
            {
                mmDevice.element = device
                break
            }
        //****************************YAZDIRMA BAĞLANTISI*********************************
        try
        {
            val uuid =
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb") //Standard SerialPortService ID
            mmSocket.element = mmDevice.element!!.createRfcommSocketToServiceRecord(uuid)
            mmSocket.element!!.connect()
            mmOutputStream.element = mmSocket.element!!.outputStream
            mmInputStream.element = mmSocket.element!!.inputStream

            val tmp = cihazSecim.yaziciStr.replace("ş","s").replace("Ş","s").replace("ü","u").replace("ö","o")
                .replace("ğ","g").replace("ç","c").replace("Ü","u").replace("Ö","o").replace("Ğ","g").replace("Ç","c")
                .replace("i","ı").replace("İ","ı")
            // Each piece split on newline is sent followed by byte 13 and a newline, so every
            // printed line ends in CR LF.
            for(text in BtDelimitter(tmp.uppercase(Locale.getDefault()),'\n')){
                mmOutputStream.element?.write(text.toByteArray(Charset.forName("windows-1254")))
                mmOutputStream.element?.write(13)
                mmOutputStream.element?.write("\n".toByteArray(Charset.forName("windows-1254")))
            }
            // The socket is closed right after the last line; the streams are not used after this
            // point.
            mmSocket.element!!.close()
            (appContext as BtAltForm).ProgressStop()
            dialog.dismiss()
        }
        catch (e:Exception)
        {
            // A failed connect or write closes the socket and its streams before another pick.
            mmSocket.element?.close()
            BtMes(appContext!!.getString(R.string.Hata),appContext!!.getString(R.string.Bluetooth_Baglanti_Hata))
        }
        finally { (appContext as BtAltForm).ProgressStop() }
    }

}
