package com.obvatia.atikerp10.Libs

import com.obvatia.BitekTools.BtEdit
import com.obvatia.bitekmobil.BtDoldur_Chr
import com.obvatia.bitekmobil.BtMes
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.BtQuery
import com.obvatia.bitekmobil.BtUpCase
import com.obvatia.bitekmobil.GetString
import com.obvatia.bitekmobil.SQLQuery
import com.obvatia.bitekmobil.StringNumerikMi
import com.obvatia.bitekmobil.StringPos
import com.obvatia.bitekmobil.XdenSonra
import com.obvatia.bitekmobil.appInfo

// Document numbering: auto-numbering of document numbers, series lookup, and next-number generation.

fun OtomEvrakNoDuzenle(EvrakNo : BtEdit, EvrakNoSeri : BtEdit, kayit : Boolean, ASFatParam : TFatParam)
{
    var SeriNo : String= "";
    var NumaraNo : String= "";
    var AtlananSeri : String = "";

    SeriNo = GetSeriInNumara(EvrakNo.GetAsString(),ASFatParam.rec_BELGE_TIPI);
    if(SeriNo.length > 0)
    {
        NumaraNo = XdenSonra(EvrakNo.GetAsString(),SeriNo);

        if(!StringNumerikMi(NumaraNo))
        {
            // Characters are dropped from the front one at a time until the rest is numeric or
            // empty.
            while (NumaraNo.length > 0 && !StringNumerikMi(NumaraNo))
                NumaraNo = GetString(NumaraNo, 1, NumaraNo.length - 1);

            EvrakNo.SetText(SeriNo + NumaraNo);
        }
    }

    // The series box only fills in the series when none was recognised from the number itself.
    if (!kayit && ASFatParam.rec_OTONUM_ESKI_NO_GIRILIR_MI && EvrakNoSeri.NotIsNull() && (SeriNo.length == 0))
        SeriNo = EvrakNoSeri.GetAsString();

    if (!ASFatParam.rec_OTOMATIK_NUMARA && (SeriNo.length == 0) && EvrakNoSeri.NotIsNull())
        SeriNo = EvrakNoSeri.GetAsString();

    EvrakNoSeri.SetText(SeriNo);

    if (SeriNo.length > 0)
        AtlananSeri = XdenSonra(EvrakNo.GetAsString(),SeriNo);
    else
        AtlananSeri = EvrakNo.GetAsString();

    if (ASFatParam.rec_OTOMATIK_NUMARA)
    {

        val EskiNo : String
        // An empty EskiNo means no "number changed" notice is raised for this case.
        if(ASFatParam.rec_OTONUM_ESKI_NO_GIRILIR_MI)
            EskiNo = ""
        else
            EskiNo = EvrakNo.GetAsString();

        if(ASFatParam.rec_OTONUM_ESKI_NO_GIRILIR_MI)
        {
            NumaraNo = BtSonSeriNo_Getir(appInfo.appSube_Kodu,
                    SeriNo,
                    ASFatParam.rec_BELGE_TIPI,
                    "",
                    false);

            if (SeriNo.length > 0)
                NumaraNo = XdenSonra(NumaraNo,SeriNo);

            if (AtlananSeri.length > 0 && (NumaraNo.length > 0) && StringNumerikMi(AtlananSeri) && StringNumerikMi(NumaraNo))
            {

                // A typed number below the last issued one is kept as is and the counter is left
                // alone. A number above it becomes the new counter value, but only on save. For
                // example, with series "A", NUMARA_BOY 8, typed "A55" and last "A0000100", 55 <
                // 100, so the result is "A" plus "55" padded with '0' to 7 characters.
                if (AtlananSeri.toDouble() < NumaraNo.toDouble())
                {
                    EvrakNo.SetText(SeriNo + BtDoldur_Chr(AtlananSeri,ASFatParam.rec_NUMARA_BOY - SeriNo.length,'0'));
                    return;
                }
                else if (AtlananSeri.toDouble() > NumaraNo.toDouble())
                {
                    EvrakNo.SetText(SeriNo + BtDoldur_Chr(AtlananSeri, ASFatParam.rec_NUMARA_BOY - SeriNo.length,'0'));

                    if (kayit)
                    {
                        OtomEvrakNoGuncelle(ASFatParam.rec_BELGE_TIPI,SeriNo,EvrakNo.GetAsString());
                        BtMes("Otomatik Numaratör Numara Atladı: \n " + NumaraNo + " --> " + EvrakNo.GetAsString());  //'User Notify...
                    }
                    return;
                }
            }
        }

        // Only a save writes the advanced counter back.
        if(kayit)
            EvrakNo.SetText(BtSonSeriNo_Getir(appInfo.appSube_Kodu, SeriNo, ASFatParam.rec_BELGE_TIPI, EskiNo, kayit))
        else
            EvrakNo.SetText(BtSonSeriNo_Getir(appInfo.appSube_Kodu, SeriNo, ASFatParam.rec_BELGE_TIPI, "", kayit))
    }
}

/**
 * This only updates an existing row and never inserts one.
 */
fun OtomEvrakNoGuncelle(belgeTipi : Int,sonSeri : String,sonEvrakNo : String)
{
    var Q : BtQuery = BtQuery();

    Q.SQL.setText("SELECT * FROM TBLFATBELGENUMSB");
    Q.SQL.Add("WHERE FATIRSIP = " + belgeTipi);
    Q.SQL.Add("AND SUBE_KODU = " + appInfo.appSube_Kodu);
    // Single quotes are doubled so the series stays one SQL string literal.
    Q.SQL.Add("AND FATIRS_SERI = '" + sonSeri.replace("'", "''") + "'");

    Q.Open();

    if(Q.Found())
    {
            Q.Edit();

            Q.FieldByName("FATIRSIP_NO").setAsString(sonEvrakNo);
            if (sonSeri.length > 0)
                Q.FieldByName("FATIRS_SONNO").setAsString(XdenSonra(sonEvrakNo, sonSeri));
            else
                Q.FieldByName("FATIRS_SONNO").setAsString(sonEvrakNo);

            Q.Post();
    }

    Q.Close();
}

fun GetSeriInNumara(gelNumara: String,gelTip : Int) : String
{
    var Sonuc: String = "";
    var Pos: Int = 0;

    // Longer series are tried first, so a number starting "AB" matches series "AB" before "A".
    val Qeri: BtQuery = SQLQuery("SELECT * FROM TBLFATBELGENUMSB WHERE LENGTH(FATIRS_SERI) > 0 AND FATIRSIP = " + gelTip + " AND SUBE_KODU = " + appInfo.appSube_Kodu + " ORDER BY LENGTH(FATIRS_SERI) DESC");

    // Any exception ends the search and returns Sonuc as it stood, possibly empty.
    try
    {
        for (i in 0..Qeri.RecordCount() - 1)
        {
            if (StringPos(Qeri.FieldByName("FATIRS_SERI").AsString(), GetString(gelNumara, 0, Qeri.FieldByName("FATIRS_SERI").AsString().length)) > 0)
            {
                return Qeri.FieldByName("FATIRS_SERI").AsString(); //DireKt Dnen
            }
            else
                Qeri.Next();
        }
        // This is reached only when no series matched, since a match returns inside the loop.
        Qeri.Close();

        //Uzunluu 1 Karakter ve Numerik Olmayanlar yeterli
        if ((gelNumara.length == 1) && (!StringNumerikMi(gelNumara)))
            return BtUpCase(gelNumara);

        if ((gelNumara.length < 10) && (!StringNumerikMi(gelNumara)))
            Sonuc = gelNumara;

        // The position of the last matching digit (0..9) is kept
        for (k in 0..9)
        {
            if ((StringPos(k.toString(), gelNumara) > 0) && (StringPos(k.toString(), gelNumara) < 10))
            {
                Pos = StringPos(k.toString(), gelNumara);
            }
        }

        // Pos 2–4 gives a prefix of Pos-1 characters, and any larger Pos is capped at 3
        // characters.
        if((Pos > 1) && (Pos< 10))
            Sonuc = GetString(gelNumara, 0, (if (Pos > 4) 4 else Pos) - 1);

        Sonuc = BtUpCase(Sonuc);
    }
    catch (e: Exception)
    { }

    return Sonuc;
}

fun BtSonSeriNo_Getir(sb_Kodu: Int, seri: String, blgTipi: Int, ilkNumara: String, kayit: Boolean = false): String
{
    lateinit var Q: BtQuery;

    var SonNo: String = "";
    var Son: Int = 0;

    // May be replaced by the series stored in the numbering record
    var Seri: String = seri;

    var Mes: BtMesEventListener =
            object : BtMesEventListener {
                override fun BtMesTamamClick() {
                }
            }

    // The numbering record may point to another document type or branch, so the counter can be
    // shared.
    val Numaratorinfo = GetBelgeNumaratorInfo(blgTipi, sb_Kodu);

    var Boy : Int = Numaratorinfo.rec_NUMARA_BOY;
    var RecBelgeTipi : Int = Numaratorinfo.rec_NUMARATOR_BELGE_TIPI;
    var RecSubeKodu : Int = Numaratorinfo.rec_NUMARATOR_SUBE_KODU;

    Q = BtQuery();

    Q.SQL.setText("SELECT * FROM TBLFATBELGENUMSB");
    Q.SQL.Add("WHERE FATIRSIP = " + RecBelgeTipi);
    Q.SQL.Add("AND SUBE_KODU = " + RecSubeKodu);
    if(Seri.length > 0)
        Q.SQL.Add("AND FATIRS_SERI = '" + Seri.replace("'", "''") + "'");

    Q.Open();

    if (Boy <= Seri.length)
    {
        Q.Close();
        BtMes("Seri Boyu Numara Boyundan Uzun Olduğundan Evrak Numarası Verilemiyor", null, null, Mes);
    }

    if (Q.Found())
    {
        if(Q.FieldByName("SERI_KILIT").AsInteger() == 1)
            BtMes("Seri Kilitli Olduğundan Evrak Numarası Verilemiyor",null,null,Mes);

        var FatirsNo = Q.FieldByName("FATIRSIP_NO").AsString();

        if((FatirsNo.length > 0) && (Boy < FatirsNo.length))
        {
            Q.Close();
            BtMes("Son Oluşan Numara Boyu, Seçenekteki Numara Boyundan Uzun Olduğundan Evrak Numarası Verilemiyor. " + FatirsNo + " > " + Boy + " < " + FatirsNo.length + " ",null,null,Mes);
        }

        // A series stored on the record replaces the one passed in.
        if (Q.FieldByName("FATIRS_SERI").AsString().length > 0)
            Seri = Q.FieldByName("FATIRS_SERI").AsString();

        if (FatirsNo.length == 0)
            // An empty last number starts from series plus zeros, so the first issued value is 1.
            FatirsNo = Seri + BtDoldur_Chr("0", Boy - Seri.length,'0');

        if((Seri.length > 0) && (Boy > Seri.length))
        {
            //Seri Boyunu karakter Numara Boyundan Çıkarsın Kendinde
            Son = GetString(FatirsNo, Seri.length + 0, Boy - Seri.length).toInt() + 1;

            SonNo = Seri + BtDoldur_Chr(Son.toString(), Boy - Seri.length,'0');
        }
        else
        {
            Son = FatirsNo.toInt() + 1;

            SonNo = BtDoldur_Chr(Son.toString(), Boy, '0');
        }

        if (kayit && (ilkNumara.length > 0) && (SonNo != ilkNumara))
            BtMes("[ " + ilkNumara + " ] Evrak Numarası [ " + SonNo + " ] olarak Değişti...");

        if(kayit)
        {
            Q.Edit();

            // FATIRS_SONNO keeps only the zero-padded numeric part, while FATIRSIP_NO keeps the
            // full number.
            Q.FieldByName("FATIRS_SONNO").setAsString(BtDoldur_Chr(Son.toString(), Boy - Seri.length,'0'));
            Q.FieldByName("FATIRSIP_NO").setAsString(SonNo);

            Q.Post();
        }

    }
    else
    {
        // With no numbering row, numbering starts at 1.
        if ((Seri.length > 0) && (Boy > Seri.length))
            SonNo = Seri + BtDoldur_Chr("1",Boy - Seri.length,'0');
        else
            SonNo = Seri + BtDoldur_Chr("1",Boy,'0');

        if (kayit && (ilkNumara.length > 0) && (SonNo != ilkNumara))
            BtMes("[ " + ilkNumara + " ] Evrak Numarası [ " + SonNo + " ] olarak Değişti...");

        if(kayit)
        {
            // A row is created only when saving, so a preview never adds a series.
            Q.Insert();

            Q.FieldByName("FATIRSIP").setAsInteger(RecBelgeTipi);
            Q.FieldByName("SUBE_KODU").setAsInteger(RecSubeKodu);
            if (Seri.length > 0)
                Q.FieldByName("FATIRS_SERI").setAsString(Seri);
            else
                Q.FieldByName("FATIRS_SERI").setAsString("");
            Q.FieldByName("FATIRS_SONNO").setAsString(BtDoldur_Chr("1",Boy - Seri.length,'0'));
            Q.FieldByName("FATIRSIP_NO").setAsString(SonNo);

            Q.Post();

            BtMes("Girilen Evrak Numarasına Yeni Seri Açıldı");
        }
    }

    return SonNo;
}
