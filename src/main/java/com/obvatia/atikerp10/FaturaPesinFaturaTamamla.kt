/*
 * Completes an invoice for printing. On the UI thread it marks the header row whose BELGE_NO
 * matches the screen for transfer, recording the line count and mobUID. It then transfers the row
 * with belgeAktar. A background thread waits for the stored AnlıkAktarım flag to turn true, then
 * stops the progress display. It passes the returned ids plus odemeBelgeNo to FaturaKasaYazdir
 * when tip is "Kasa", otherwise to FaturaPosYazdir.
 */
package com.obvatia.atikerp10

import android.annotation.SuppressLint

import com.obvatia.BitekTools.BtEdit
import com.obvatia.atikerp10.Libs.ASFatPrm
import com.obvatia.atikerp10.Libs.FATURA_BELGE_TIPI
import com.obvatia.atikerp10.Libs.belgeAktar
import com.obvatia.bitekmobil.KayitliVeriBool
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.VeriKaydetBool

import kotlinx.coroutines.runBlocking

class FaturaPesinFaturaTamamla(private val fatura: Fatura,private val odemeBelgeNo:String, private val tip:String) : Runnable
{
    @SuppressLint("SuspiciousIndentation")
    override fun run()
    {
        fatura.runOnUiThread {

            fatura.ProgressStart("Fatura Aktarılıyor..");



            // Blocks the UI thread until the header update and belgeAktar have finished.
            runBlocking {

                var m = SQLQuery("SELECT * FROM " + ASFatPrm.Rec_BelgeSB + " WHERE BELGE_NO = " + fatura.findViewById<BtEdit>(R.id.BELGE_NO).SQLText());
                // Nothing is updated, transferred or printed when no header matches or
                // kalemVeriler is empty.
                if (m.Found() && fatura.kalemVeriler.size > 0)
                {

                    m.Edit()
                    m.FieldByName("BELGE_ISLEM").setAsString("1");
                    m.FieldByName("AKTAR_KONTROL").setAsInteger(1);
                    m.FieldByName("TOP_KALEM").setAsInteger(fatura.kalemVeriler.size);
                    m.FieldByName("MOB_UID").setAsString(fatura.mobUID);

                    if(fatura.ettnVarmi==true || FATURA_BELGE_TIPI==55)
                    {
                        m.FieldByName("EFATURA_GUID").setAsString(fatura.mobUID);
                    }

                    m.Post();

                    // Set to false before the transfer; the thread below polls every 50 ms until
                    // it reads true again.
                    VeriKaydetBool(false,"AnlıkAktarım");


                    fatura.ProgressStart(fatura.belgeMesajBul());

                    var ids = ArrayList<String>();


                    runBlocking {

                            // ids holds whatever belgeAktar returns; the printing thread below
                            // uses this list.
                            ids = belgeAktar(ASFatPrm.Rec_BelgeSB, ASFatPrm.Rec_BelgeHR, true, fatura.mobUID,odemeBelgeNo)

                    }






                    Thread {

                        runBlocking {


                            while (KayitliVeriBool("AnlıkAktarım") != true)
                            {
                                Thread.sleep(50);

                            }

                            fatura.ProgressStop()



                                // Appended after belgeAktar returns, so the payment document comes
                                // last in the list sent to the printer.
                                ids.add(odemeBelgeNo);


                            if (tip =="Kasa")
                            fatura.FaturaKasaYazdir(ids);
                            else
                            fatura.FaturaPosYazdir(ids);
























                        }

                    }.start()



                }


            }
        }
    }
}
