/*
 * Maps camera models between raw numeric IDs, display names, capability flags, protocol codes and
 * iOS model IDs. Each constant holds a primary ID and an optional secondary ID, a display name
 * joined with "/", PTZ and two-way flags, stream and command codes set in the constructor, and a
 * string of iOS IDs. The static ID lookups scan values() in declaration order and return the first
 * match. They treat 0x2F and 0x30 as Polestar 2M and 0x28 as Value 268. getSortList fills a shared
 * static list sorted by display name, and the two getSortListPosition methods read that list, so
 * getSortList must run before them.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each constant takes its arguments in this order: primary ID, secondary ID, display name, stream
 * type name, command type name, PTZ, two-way, iOS IDs. No primary ID repeats, and no nonzero
 * secondary ID equals any primary ID, so an ID lookup can match at most one row.
 */
public enum CameraModelList {
    /**
     * A secondary ID of 0 means the row has none; the lookups compare ID_2 only when it is greater
     * than 0, so an input of 0 matches no row.
     */
    EAN800A_AW(0x1,0,"EAN800A_AW/850A","NEVIO","PSIA",false,false,"0/1"),
    /**
     * The secondary ID 0x3 resolves to this row just as the primary ID 0x2 does.
     */
    EDN800(0x2,0x3,"EDN800/850H","NEVIO","PSIA",false,true,"2/3"),
    EPN3100(0x4,0x5,"EPN3100/3600","NEVIO","PSIA",true,false,"4/5"),

    EVS200A_AW(0x6,0,"EVS200A_AW","NEVIO","PSIA",false,false,"6"),
    EZN850(0x7,0,"EZN850","NEVIO","PSIA",false,false,"7"),
    EAN900(0x8,0,"EAN900","NEVIO","PSIA",false,false,"8"),
    EQN2200(0x9,0,"EQN2200/2201","NEVIO","PSIA",false,false,"9/9/90/91"),
    EAN3200(0xA,0,"EAN3200","EFRTSP","RTSP",false,false,"10"),
    EHN3240(0xB,0,"EHN3240","EFRTSP","RTSP",false,false,"11"),
    EZN3240(0xC,0,"EZN3240","EFRTSP","RTSP",false,false,"12"),
    EDN3240(0xD,0,"EDN3240","EFRTSP","RTSP",false,true,"13"),
    EVS410(0xE,0,"EVS410","EFRTSP","RTSP",false,false,"14"),
    EAN3120(0xF,0,"EAN3120/3220/3300","EFRTSP","RTSP",false,true,"15/16/17/18"),

    EZN3160(0x10,0,"EZN3160/3260/3340","EFRTSP","RTSPPSIA",true,true,"19/20/21/22"),
    EDN3160(0x11,0,"EDN3160/3260/3340","EFRTSP","RTSP",false,true,"23/24/25/26"),
    EHN3160(0x12,0,"EHN3160/3260/3340","EFRTSP","RTSPPSIA",true,true,"27/28/29/30"),
    EPN4122(0x13,0x14,"EPN4122/4220(i)/4220d","EFRTSP","RTSP",true,true,"31/31/32"),


    EAN2150(0x15,0x17,"EAN2150/2350","DYNA","RTSPDYNA",false,false,"80/82"),

    EAN2218(0x16,0,"EAN2218","DYNA","RTSPDYNA",false,false,"81"),

    EDN2245(0x18,0,"EDN2245","DYNA","RTSPDYNA",false,false,"83"),
    EPN2218(0x19,0,"EPN2218","DYNA","RTSPDYNA",true,false,"84"),
    EDN2210(0x1A,0,"EDN2210","DYNA","RTSPDYNA",false,false,"38"),

    EDN1120(0x1B,0,"EDN1120/1220/1320","EFRTSP","RTSP",false,false,"34"),
    EMN2120(0x1C,0,"EMN2120/2220/2320","EFRTSP","RTSP",false,false,"33"),
    ETN2160(0x1D,0,"ETN2160/2260/2560","PT","RTSPPT",true,false,"100"),
    EDN2160(0x1E,0,"EDN2160/2260/2560","PT","RTSPPT",false,false,"101"),

    EHN1120(0x1F,0,"EHN1120/1220/1320","EFRTSP","RTSP",false,false,"39"),
    EZN1160(0x20,0,"EZN1160/1260/1360","EFRTSP","RTSP",false,false,"35"),
    EHN3261(0x21,0,"EHN3261/3361","EFRTSP","RTSPPSIA",true,true,"37"),
    EZN3261(0x22,0,"EZN3261/3361","EFRTSP","RTSPPSIA",true,true,"36"),
    EFN3320(0x23,0,"EFN3320/3321","EFRTSP","RTSP",false,true,"41"),


    EPN4230(0x24,0,"EPN4230/4230p/4230d","EFRTSP","RTSP",true,true,"40/40/43"),

    EAN7220(0x25,0,"EAN7220","DYNA","RTSPDYNA",false,false,"85"),

    /**
     * No row lists ID 0x28, but every ID lookup sends it to this row.
     */
    ExN268(0x26,0,"Value 268 Series","EFRTSP","RTSPPSIA",true,false,"44(EBN)/45(EZN)"),
    EDN228(0x27,0,"EDN228","EFRTSP","RTSP",false,false,"46"),

    /**
     * The J60 rows reuse iOS IDs such as 23, 24 and 25 from the earlier non-J60 rows;
     * getAndroidModelID_By_iOS_ID returns the first row in declaration order, so those IDs map
     * back to the non-J60 rows.
     */
    EDN3160_J60(0x29,0,"EDN3160_J60/3260_J60","EFRTSP","RTSP",true,true,"23/24/25"),
    EHN3160_J60(0x2A,0,"EHN3160_J60/3260_J60","EFRTSP","RTSP",true,true,"27/28/29"),
    EZN3160_J60(0x2B,0,"EZN3160_J60/3260_J60","EFRTSP","RTSP",true,true,"19/20/21"),

    EQN100(0x2C,0,"EQN100","ONVIF","RTSP",false,false,"105"),

    EFN3320C(0x2D,0,"EFN3320c/3321c","EFRTSP","RTSP",false,true,"42"),


    /**
     * Every ID lookup sends IDs 0x2F and 0x30 to this row.
     */
    POLESTAR_2M(0x2E,0,"Polestar 2M Series","EFRTSP","RTSP",true,true,"47(EAN7200)/48(EAN7221)/49(EHN)/50(EZN)"),

    EPN5210(0x31,0x32,"EPN5210/5230","ONVIF","ONVIF",true,true,"106/107"),

    ExN368(0x33,0,"Value 368 Series","ONVIF","ONVIF",true,true,"110(EBN)/111(EZN)/112(EDN)"),
    POLESTAR_3M(0x34,0,"Polestar 3M Series","ONVIF","ONVIF",true,true,"113(EAN7360_J72)/114(EZN7360_J72)/115(EHN7360_J72)"),

    ExN288(0x35,0,"Value 288 Series","ONVIF","ONVIF",true,true,"116(EBN)/117(EDN)/118(EZN)"),
    EZF219(0x36,0,"EZF Series","ONVIF","ONVIF",true,true,"119(EZF)"),

    ExN468(0x37,0,"Value 468 Series","ONVIF","ONVIF",true,true,"120(EBN)/123(EZN)/121(EDN)/122(EMN)"),

    /**
     * ONVIF and RTSP are generic rows whose IDs 1000 and 1001 lie outside the hex range of the
     * other rows; getModel_ID1 starts from ONVIF's ID when no name rule fits.
     */
    ONVIF(1000,0,"ONVIF","ONVIF","ONVIF",false,false,"108"),
    RTSP(1001,0,"RTSP","RTSP","RTSP",false,false,"109");

    /**
     * This field stays null until getSortList or getcameraList runs; the position lookups read it
     * as the last getSortList call left it.
     */
    private static List<CameraModelList> cameraList;

    /**
     * The primary model ID; getModel_ID1 and getAndroidModelID_By_iOS_ID return this value.
     */
    private int ID_1;
    /**
     * The secondary model ID, or 0 when the row has none.
     */
    private int ID_2;
    /**
     * The display name, with variants joined by "/", e.g. "EAN2150/2350"; toString, ByName and the
     * sort all use it.
     */
    private String Name;
    private Boolean PTZ;
    private Boolean TwoWay;

    /**
     * The numeric protocol codes, derived in the constructor from the type names passed in.
     */
    private int CommandType;
    private int StreamType;

    /**
     * A list of iOS IDs joined by "/", where each ID may carry a "(hint)" that is matched against
     * device names, e.g. "44(EBN)/45(EZN)".
     */
    private String IOS_IDs_Names;

    CameraModelList(int value1,int value2,String name,String streamtype,String commandtype,Boolean ptz,Boolean twoway,String iOS_IDs_Names)//构造函数
    {
        ID_1=value1;
        ID_2=value2;
        Name=name;
        TwoWay=twoway;

        // Stream names map as NEVIO 1, EFRTSP 2, PT 3, DYNA 4, ONVIF 5 and RTSP 6; any other name
        // falls back to 5.
        if (streamtype =="NEVIO")
            StreamType=1;
        else if (streamtype =="EFRTSP")
            StreamType=2;
        else if (streamtype =="PT")
            StreamType=3;
        else if (streamtype =="DYNA")
            StreamType=4;
        else if (streamtype =="ONVIF")
            StreamType=5;
        else if (streamtype =="RTSP")
            StreamType=6;
        else
            StreamType=5;


        PTZ=ptz;

        // Command names map as PSIA 1, RTSP 2, RTSPPSIA 3, RTSPPT 4, RTSPDYNA 5 and ONVIF 6, and
        // any other name also gives 6; e.g. EZN3160 passes "RTSPPSIA" and gets 3.
        if (commandtype =="PSIA")
            CommandType=1;
        else if (commandtype =="RTSP")
            CommandType=2;
        else if (commandtype =="RTSPPSIA")
            CommandType=3;
        else if (commandtype =="RTSPPT")
            CommandType=4;
        else if(commandtype =="RTSPDYNA")
            CommandType=5;
        else if(commandtype =="ONVIF")
            CommandType=6;
        else
            CommandType=6;//onvif is 6
        IOS_IDs_Names = iOS_IDs_Names;
    }

    public int Getid_1(){  return (ID_1);   }

    public int Getid_2() {return(ID_2);}


    /**
     * toString returns the display name, so the sort and getSortListPositionByName compare display
     * names rather than constant names.
     */
    @Override
    public String toString() {
        return Name;
    }


    public String GetModelName(){return Name;}

    /**
     * Returns the two-way flag of the row that matches a raw camera ID, or false when none
     * matches; e.g. HasTwoWay(0x30) redirects to POLESTAR_2M and returns true.
     */
    public static Boolean HasTwoWay(int CamModID)//CamModID 来自摄像机的真实modelID值
    {
        for (CameraModelList mEnum:CameraModelList.values() )
        {
            // The alias test runs against every row; since no row's ID_1 or ID_2 equals 0x2F, 0x30
            // or 0x28, those inputs can match only through these branches.
            if ((CamModID == 0x2F)||(CamModID == 0x30))  //0x2F and 0x30 map to Polestar 2M (0x2E)
            {
                if (mEnum.ID_1 == 0x2E)
                {
                    return mEnum.TwoWay; //support TwoWay
                }

            }
            else if (CamModID == 0x28)  //0x28 maps to ExN268 (0x26)
            {
                if (mEnum.ID_1 == 0x26)
                {
                    return mEnum.TwoWay;  //support TwoWay
                }
            }

            // Within a row the primary ID is tested before the secondary one; since IDs never
            // collide across rows, this order only decides which of the two tests hits.
            if (mEnum.ID_1 == CamModID)//最优先用ID_1来对比
            {
                return mEnum.TwoWay;  //support TwoWay
            }

            //========================= 次优先用ID_2来对比
            if (mEnum.ID_2>0) //有效数值才有比较的必要
            {
                if ( mEnum.ID_2==CamModID)
                {
                    return mEnum.TwoWay;  //support TwoWay
                }
            }
        }

        // An unknown ID, including 0 or any negative value, reports no two-way support.
        return false;
    }

    //通过名字查找对应的枚举，例如：EAN900
    public static CameraModelList ByName(String ModelName)
    {
        CameraModelList mEnum=null;

        for (CameraModelList mEnums: values())
        {
            if (mEnums.Name.equalsIgnoreCase(ModelName))
            {
                mEnum=mEnums;
                break;
            }
        }

        return mEnum;
    }


    //是否为ExN368或ExN288
    public static Boolean isExN368(int CamModID)
    {
        boolean returnvalue =false;
        if ((CamModID == ExN368.Getid_1())||(CamModID == ExN288.Getid_1()))
        {
            returnvalue =true;
        }

        return returnvalue;
    }

    /**
     * Returns true only for EVS200A_AW's primary ID 0x6.
     */
    public static Boolean isEVS200(int CamModID)
    {
        boolean returnvalue =false;
        if (CamModID == EVS200A_AW.Getid_1())
        {
            returnvalue =true;
        }

        return returnvalue;
    }

    /**
     * Returns true only for EPN2218's primary ID 0x19.
     */
    public static Boolean isEPN2218(int CamModID)
    {
        boolean returnvalue =false;
        if (CamModID == EPN2218.Getid_1())
        {
            returnvalue =true;
        }

        return returnvalue;
    }

    /**
     * Returns true only for the generic RTSP row's ID 1001.
     */
    public static Boolean isRTSP(int CamModID)
    {
        boolean returnvalue =false;
        if (CamModID == RTSP.Getid_1())
        {
            returnvalue =true;
        }

        return returnvalue;
    }

    /**
     * Returns true only for the generic ONVIF row's ID 1000.
     */
    public static  Boolean isONVIF(int CamModID)
    {
        boolean returnvalue =false;
        if (CamModID == ONVIF.Getid_1())
        {
            returnvalue =true;
        }

        return returnvalue;
    }


    /**
     * Scans the same way as HasTwoWay but returns the PTZ flag; e.g. 0x14 matches EPN4122 through
     * its secondary ID and returns true, and an unknown ID returns false.
     */
    public static Boolean hasPTZ(int CamModID)//CamModID 来自摄像机的真实modelID值
    {
        for (CameraModelList mEnum:CameraModelList.values() )
        {
            if ((CamModID == 0x2F)||(CamModID == 0x30))  //0x2F and 0x30 map to Polestar 2M (0x2E)
            {
                if (mEnum.ID_1 == 0x2E)
                {
                    return mEnum.PTZ;
                }

            }
            else if (CamModID == 0x28)  //0x28 maps to ExN268 (0x26)
            {
                if (mEnum.ID_1 == 0x26)
                {
                    return mEnum.PTZ;
                }
            }

            if (mEnum.ID_1 == CamModID)//最优先用ID_1来对比
            {
                return mEnum.PTZ;
            }

            //========================= 次优先用ID_2来对比
            if (mEnum.ID_2>0) //有效数值才有比较的必要
            {
                if ( mEnum.ID_2==CamModID)
                {
                    return mEnum.PTZ;
                }
            }
        }

        return false;
    }

    /**
     * Returns the stream code of the matching row; e.g. 0x17 matches EAN2150 through ID_2, whose
     * type DYNA gives 4, and 0x28 redirects to ExN268, whose type EFRTSP gives 2.
     */
    public static int getStreamType(int CamModID)//从相机的ID来获取相机的stream type
    {
        for (CameraModelList mEnum:CameraModelList.values() )
        {
            if ((CamModID == 0x2F)||(CamModID == 0x30))  //0x2F and 0x30 map to Polestar 2M (0x2E)
            {
                if (mEnum.ID_1 == 0x2E)
                {
                    return mEnum.StreamType;
                }

            }
            else if (CamModID == 0x28)  //0x28 maps to ExN268 (0x26)
            {
                if (mEnum.ID_1 == 0x26)
                {
                    return mEnum.StreamType;
                }
            }

            if (mEnum.ID_1 == CamModID)//最优先用ID_1来对比
            {
                return mEnum.StreamType;
            }

            //========================= 次优先用ID_2来对比
            if (mEnum.ID_2>0) //有效数值才有比较的必要
            {
                if ( mEnum.ID_2==CamModID)
                {
                    return mEnum.StreamType;
                }
            }
        }

        // An unknown ID gets stream code 1, not the constructor's fallback of 5 for unknown names.
        return 1;//默认用NEVIO
    }


    /**
     * Returns the command code of the matching row; e.g. 0x2F redirects to POLESTAR_2M, whose type
     * "RTSP" gives 2.
     */
    public static int getCommandType(int CamModID)//从相机的ID来获取相机的command type
    {
        for (CameraModelList mEnum:CameraModelList.values() )
        {
            if ((CamModID == 0x2F)||(CamModID == 0x30))  //0x2F and 0x30 map to Polestar 2M (0x2E)
            {
                if (mEnum.ID_1 == 0x2E)
                {
                    return mEnum.CommandType;
                }

            }
            else if (CamModID == 0x28)  //0x28 maps to ExN268 (0x26)
            {
                if (mEnum.ID_1 == 0x26)
                {
                    return mEnum.CommandType;
                }
            }

            if (mEnum.ID_1 == CamModID)//最优先用ID_1来对比
            {
                return mEnum.CommandType;
            }

            //========================= 次优先用ID_2来对比
            if (mEnum.ID_2>0) //有效数值才有比较的必要
            {
                if ( mEnum.ID_2==CamModID)
                {
                    return mEnum.CommandType;
                }
            }
        }

        // An unknown ID falls back to command code 1.
        return 1;//默认用PSIA
    }

    /**
     * Returns the matching row itself, or null; because of the else-if chain an aliased input
     * checks only its alias, which matches the scans above since no row holds those IDs.
     */
    public static CameraModelList ById(int CamModID)
    {
        CameraModelList mEnum=null;

        for (CameraModelList mEnums: values())
        {
            if ((CamModID == 0x2F)||(CamModID == 0x30))  //0x2F and 0x30 map to Polestar 2M (0x2E)
            {
                if (mEnums.ID_1 == 0x2E)
                {
                    mEnum = mEnums;
                    break;
                }
            }
            else if (CamModID == 0x28)  //0x28 maps to ExN268 (0x26)
            {
                if (mEnums.ID_1 == 0x26)
                {
                    mEnum = mEnums;
                    break;
                }
            }
            else if (mEnums.ID_1 == CamModID)
            {
                mEnum = mEnums;
                break;
            }
            else if (mEnums.ID_2 > 0)
            {
                if (mEnums.ID_2 == CamModID)
                {
                    mEnum = mEnums;
                    break;
                }
            }
        }

        return mEnum;
    }

    /**
     * Returns the index in the shared sorted list of the entry whose display name equals modelName
     * exactly, with case counting; cameraList is null until getSortList runs. A name that isn't
     * found also gives 0, the same as the first entry.
     */
    public static int getSortListPositionByName(String modelName)
    {
        int position = 0;
        for (int i=0;i<cameraList.size();i++) {
            String tmpvalue = cameraList.get(i).toString();
            if (tmpvalue.equals(modelName)) {
                position = i;
                break;
            }
        }

        return position;
    }

    /**
     * Matches as ById does but over the sorted list and returns the index; e.g. 0x2F gives the
     * index of "Polestar 2M Series", and no match gives 0.
     */
    public static int getSortListPositionById(int modelId)
    {
        int position = 0;
        for (int i=0;i< cameraList.size();i++) {

            int tmpvalue = cameraList.get(i).Getid_1();
            if ((modelId == 0x2F)||(modelId == 0x30))  //0x2F and 0x30 map to Polestar 2M (0x2E)
            {
                if (tmpvalue == 0x2E)
                {
                    position = i;
                    break;
                }

            }
            else if (modelId == 0x28)  //0x28 maps to ExN268 (0x26)
            {
                if (tmpvalue == 0x26)
                {
                    position = i;
                    break;
                }
            }
            else if (tmpvalue == modelId)//最优先用ID_1来对比
            {
                position = i;
                break;
            }

            //========================= 次优先用ID_2来对比
            else if (cameraList.get(i).Getid_2()>0) //有效数值才有比较的必要
            {
                if ( cameraList.get(i).Getid_2()==modelId)
                {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }


    /**
     * Rebuilds the shared list from values() on every call, then sorts it by display name in upper
     * case, so case has no effect on order; e.g. "ONVIF" sorts before "POLESTAR 2M SERIES". The
     * return value is the shared list itself, so a caller that reorders it changes what the
     * position lookups report.
     */
    public static List<CameraModelList> getSortList() {
        cameraList = getcameraList();

        Collections.sort(cameraList, new Comparator<CameraModelList>() {
            @Override
            public int compare(CameraModelList arg0, CameraModelList arg1) {

                String model1 = arg0.toString().toUpperCase();
                String model2 = arg1.toString().toUpperCase();

                return model1.compareTo(model2);
            }
        });

        return cameraList;
    }

    /**
     * Adds the rows in declaration order and stores the new list in the static field as well as
     * returning it.
     */
    private static List<CameraModelList> getcameraList() {
        cameraList = new ArrayList<>();
        for (CameraModelList Camera : CameraModelList.values()) {
            cameraList.add(Camera);
        }

        return cameraList;
    }

    /**
     * Upper-cases the name, so a null name throws, then tests substrings in a fixed order:
     * specific markers such as "EBN288", "EAN73" or "EAN72" come before the general prefixes "EAN"
     * and "EZN" that they also contain. When no rule fits, the result stays at ONVIF's ID 1000.
     */
    public static int getModel_ID1(String modelname) {
        int iModel_ID1 = ONVIF.Getid_1();
        modelname = modelname.toUpperCase();

        if ( (modelname.indexOf("EBN288") != -1) || (modelname.indexOf("EZN288") != -1 || (modelname.indexOf("EDN288") != -1) ) ) {
            // ExN288
            iModel_ID1 = ExN288.Getid_1();
        } else if ( (modelname.indexOf("EAN73") != -1) || (modelname.indexOf("EHN73") != -1) || (modelname.indexOf("EZN73") != -1) || (modelname.indexOf("HW0100302") != -1) ) {
            // POLESTAR_3M
            iModel_ID1 = POLESTAR_3M.Getid_1();
        } else if ((modelname.indexOf("EAN72") != -1) || (modelname.indexOf("EHN72") != -1) || (modelname.indexOf("EZN72") != -1) ) {
            // POLESTAR_2M
            iModel_ID1 = POLESTAR_2M.Getid_1();
        } else if ( (modelname.indexOf("EBN368") != -1) || (modelname.indexOf("EZN368") != -1) || (modelname.indexOf("EDN368") != -1) ) {
            // ExN368
            iModel_ID1 = ExN368.Getid_1();
        } else if (modelname.indexOf("EAN") != -1) {
            // EAN series
            if ((modelname.indexOf("2150") != -1) || (modelname.indexOf("2350") != -1)) {
                // E.g. "ean2350" becomes "EAN2350", which contains no earlier marker, contains
                // "EAN" and "2350", and so gets EAN2150's ID 0x15.
                iModel_ID1 = EAN2150.Getid_1();
            } else if (modelname.indexOf("2218") != -1) {
                iModel_ID1 = EAN2218.Getid_1();
            } else if ((modelname.indexOf("3120") != -1) || (modelname.indexOf("3220") != -1) || (modelname.indexOf("3300") != -1)) {
                iModel_ID1 = EAN3120.Getid_1();
            } else if ((modelname.indexOf("800") != -1) || (modelname.indexOf("850") != -1)) {
                iModel_ID1 = EAN800A_AW.Getid_1();
            } else if (modelname.indexOf("900") != -1) {
                iModel_ID1 = EAN900.Getid_1();
            } else {
                // An EAN name that matches none of the numbers above, e.g. "EAN3200", gets
                // EAN3200's ID.
                iModel_ID1 = EAN3200.Getid_1();
            }
        } else if (modelname.indexOf("468") != -1) {
            // A name that contains "468" but none of these prefixes keeps the default ONVIF ID.
            if ( (modelname.indexOf("EBN") != -1) || (modelname.indexOf("EZN") != -1) || (modelname.indexOf("EDN") != -1) || (modelname.indexOf("EMN") != -1)) {
                // ExN468
                iModel_ID1 = ExN468.Getid_1();
            }
        } else if (modelname.indexOf("EDN") != -1) {
            // EDN series
            if ((modelname.indexOf("1120") != -1) || (modelname.indexOf("1220") != -1) || (modelname.indexOf("1320") != -1)) {
                iModel_ID1 = EDN1120.Getid_1();
            } else if ((modelname.indexOf("2160") != -1) || (modelname.indexOf("2260") != -1) || (modelname.indexOf("2560") != -1)) {
                iModel_ID1 = EDN2160.Getid_1();
            } else if (modelname.indexOf("2210") != -1) {
                iModel_ID1 = EDN2210.Getid_1();
            } else if ((modelname.indexOf("3160_J60") != -1) || (modelname.indexOf("3260_J60") != -1)) {
                // The J60 tests come before the plain 3160/3260 tests because a name such as
                // "EDN3160_J60" also contains "3160"; e.g. "EDN3260_J60" gives 0x29.
                iModel_ID1 = EDN3160_J60.Getid_1();
            } else if ((modelname.indexOf("3160") != -1) || (modelname.indexOf("3260") != -1) || (modelname.indexOf("3340") != -1)) {
                iModel_ID1 = EDN3160.Getid_1();
            } else if (modelname.indexOf("3240") != -1) {
                iModel_ID1 = EDN3240.Getid_1();
            } else if (modelname.indexOf("228") != -1) {
                iModel_ID1 = EDN228.Getid_1();
            } else {
                // Any other EDN name falls back to EDN800's ID 0x2.
                iModel_ID1 = EDN800.Getid_1();
            }
        } else if (modelname.indexOf("EFN") != -1) {
            // EFN series
            if ((modelname.indexOf("3320C") != -1) || (modelname.indexOf("3321C") != -1)) {
                // The "C" suffix is matched after upper-casing, so "efn3320c" gives EFN3320C's ID.
                iModel_ID1 = EFN3320C.Getid_1();
            } else {
                iModel_ID1 = EFN3320.Getid_1();
            }
        } else if (modelname.indexOf("EHN") != -1) {
            if ((modelname.indexOf("1120") != -1) || (modelname.indexOf("1220") != -1) || (modelname.indexOf("1320") != -1)) {
                iModel_ID1 = EHN1120.Getid_1();
            } else if ((modelname.indexOf("3160_J60") != -1) || (modelname.indexOf("3260_J60") != -1)) {
                iModel_ID1 = EHN3160_J60.Getid_1();
            } else if ((modelname.indexOf("3160") != -1) || (modelname.indexOf("3260") != -1) || (modelname.indexOf("3340") != -1)) {
                iModel_ID1 = EHN3160.Getid_1();
            } else if ( (modelname.indexOf("3261") != -1) || (modelname.indexOf("3361") != -1) ) {
                iModel_ID1 = EHN3261.Getid_1();
            } else {
                // Any other EHN name falls back to EHN3240.
                iModel_ID1 = EHN3240.Getid_1();
            }
        } else if (modelname.indexOf("EMN") != -1) {
                // Every EMN name maps to EMN2120, whatever its number.
                iModel_ID1 = EMN2120.Getid_1();
        } else if (modelname.indexOf("EPN") != -1) {
            if (modelname.indexOf("2218") != -1) {
                iModel_ID1 = EPN2218.Getid_1();
            } else if ((modelname.indexOf("3100") != -1) || (modelname.indexOf("3600") != -1)) {
                iModel_ID1 = EPN3100.Getid_1();
            } else if ((modelname.indexOf("4122") != -1) || (modelname.indexOf("4220") != -1)) {
                iModel_ID1 = EPN4122.Getid_1();
            } else if ((modelname.indexOf("5210") != -1) || (modelname.indexOf("5230") != -1)) {
                iModel_ID1 = EPN5210.Getid_1();
            } else {
                // Any other EPN name falls back to EPN4230.
                iModel_ID1 = EPN4230.Getid_1();
            }
        } else if (modelname.indexOf("EQN") != -1) {
            // EQN series
            if ((modelname.indexOf("2200") != -1)){
                iModel_ID1 = EQN2200.Getid_1();
            }
            // This is a separate if, not an else-if: the "100" test runs after the "2200" test, so
            // a name containing both gets EQN100's ID, and an EQN name containing neither keeps
            // 1000.
            if ((modelname.indexOf("100") != -1) ){
                iModel_ID1 = EQN100.Getid_1();
            }
        } else if (modelname.indexOf("ETN") != -1) {
            iModel_ID1 = ETN2160.Getid_1();
        } else if (modelname.indexOf("EVS") != -1) {
            // EVS series
            if (modelname.indexOf("200") != -1) {
                // An EVS name containing "200" gets EVS200A_AW's ID; any other EVS name gets
                // EVS410's.
                iModel_ID1 = EVS200A_AW.Getid_1();
            } else {
                iModel_ID1 = EVS410.Getid_1();
            }
        } else if ((modelname.indexOf("EBN268") != -1) || (modelname.indexOf("EZN268") != -1) ) {
            // ExN268
            iModel_ID1 = ExN268.Getid_1();
        } else if (modelname.indexOf("EZN") != -1) {
            // EZN series
            if ((modelname.indexOf("1160") != -1) || (modelname.indexOf("1260") != -1) || (modelname.indexOf("1360") != -1)) {
                // An EZN name that matches none of these numbers keeps the ONVIF default.
                iModel_ID1 = EZN1160.Getid_1();
            } else if ((modelname.indexOf("3160_J60") != -1) || (modelname.indexOf("3260_J60") != -1)) {
                iModel_ID1 = EZN3160_J60.Getid_1();
            } else if ((modelname.indexOf("3160") != -1) || (modelname.indexOf("3260") != -1) || (modelname.indexOf("3340") != -1)) {
                iModel_ID1 = EZN3160.Getid_1();
            }  else if (modelname.indexOf("3240") != -1) {
                iModel_ID1 = EZN3240.Getid_1();
            } else if ( (modelname.indexOf("3261") != -1) || (modelname.indexOf("3361") != -1) ) {
                iModel_ID1 = EZN3261.Getid_1();
            } else if (modelname.indexOf("850") != -1) {
                iModel_ID1 = EZN850.Getid_1();
            } else if (modelname.indexOf("468") != -1) {
                // ExN468
                iModel_ID1 = ExN468.Getid_1();
            }
        } else if (modelname.indexOf("EZF") != -1) {
            // EZF series
            if (modelname.indexOf("219") != -1) {
                // An EZF name without "219" keeps the ONVIF default.
                iModel_ID1 = EZF219.Getid_1();
            }
        }

        return iModel_ID1;
    }

    /**
     * Returns the primary ID of the first row whose iOS list contains the given ID, or -1; e.g.
     * "45" is found in ExN268's "44(EBN)/45(EZN)" after "45(EZN)" splits into "45" and "EZN",
     * which gives 0x26.
     */
    public static int getAndroidModelID_By_iOS_ID(String iOSModelID) {
        int iAndroidModelID = -1; // default:-1

        try {
            // stop at the first model whose iOS IDs contain the given ID
            search:
            for (CameraModelList mEnum:CameraModelList.values() ) {
                // splite iOS_IDs_Names
                String[] sIOS_IDs = mEnum.IOS_IDs_Names.split("\\/");

                for (int i=0; i < sIOS_IDs.length; i++) {
                    // splite iOS_ID and iOS_Name
                    String[] sIOS_ID_And_Name = sIOS_IDs[i].split("[()]");

                    // Only the part before "(" is compared, as an exact string, so "045" does not
                    // match "45"; a shared ID such as "23" resolves to EDN3160 (0x11), which comes
                    // before EDN3160_J60, and a null argument matches nothing.
                    if (sIOS_ID_And_Name[0].equals(iOSModelID)) {
                        iAndroidModelID = mEnum.ID_1;
                        break search;
                    }
                }
            }
        } catch (Exception e) {
            // On an exception the result stays at -1, since the ID is set only at the moment of a
            // match.
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        LogUtils.d("### iOSModelID(" + iOSModelID + ") => AndroidModelID(" + iAndroidModelID + ")");

        return iAndroidModelID;
    }

    /**
     * strAndroidModelID is compared with the decimal text of each primary ID, so Polestar 2M is
     * found as "46", not "0x2E"; no primary ID repeats, so at most one row is used.
     */
    public static int getIOSModelID_By_AndroidModelID_And_DeviceName(String strAndroidModelID, String deviceName) {
        int iIOSModelID = -1; // default:-1

        try {
            for (CameraModelList mEnum:CameraModelList.values() ) {
                if ( strAndroidModelID.equals(mEnum.ID_1 + "") ) {
                    // splite iOS_IDs_Names
                    String[] sIOS_IDs = mEnum.IOS_IDs_Names.split("\\/");
                    String[] sAndroidModelNames = mEnum.Name.split("\\/");

                    // A single iOS ID is used, without any "(name)" hint, whatever the device name.
                    if (sIOS_IDs.length == 1) {
                        // only one iOS ID for this model
                        iIOSModelID = Integer.parseInt(sIOS_IDs[0].split("[()]")[0]);
                    } else {
                        // The result starts at the first iOS ID, then takes the first entry whose
                        // hint, or else whose display-name part at the same index, is contained in
                        // deviceName, with case counting; e.g. Polestar 2M with device "EHN7220"
                        // starts at 47, finds neither EAN7200 nor EAN7221, finds EHN and returns
                        // 49.
                        for (int i=0; i<sIOS_IDs.length; i++) {
                            // splite iOS_ID and iOS_Name
                            String[] sIOS_ID_And_Name = sIOS_IDs[i].split("[()]");

                            if (i==0) {
                                iIOSModelID = Integer.parseInt(sIOS_ID_And_Name[0]);
                            }

                            if (sIOS_ID_And_Name.length > 1) {
                                // use device name to find iOSModelID
                                if ( deviceName.contains(sIOS_ID_And_Name[1]) ) {
                                    iIOSModelID = Integer.parseInt(sIOS_ID_And_Name[0]);
                                    break;
                                }
                            } else {
                                // An entry without a hint is matched against the display-name part
                                // at the same index; e.g. for EAN3120 and the device "EAN3220",
                                // "EAN3120" is not found but "3220" is, giving 16, while the
                                // fourth ID 18 has no name part and this test never picks it.
                                if (i < sAndroidModelNames.length) {
                                    // use device name to find iOSModelID
                                    if ( deviceName.contains(sAndroidModelNames[i]) ) {
                                        iIOSModelID = Integer.parseInt(sIOS_ID_And_Name[0]);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A null deviceName throws only after the first iOS ID has been set, so that ID is
            // returned; a null strAndroidModelID throws before anything is set and leaves -1.
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        LogUtils.d("### AndroidModelID(" + strAndroidModelID + ") => iIOSModelID(" + iIOSModelID + ")");

        return iIOSModelID;
    }

}
