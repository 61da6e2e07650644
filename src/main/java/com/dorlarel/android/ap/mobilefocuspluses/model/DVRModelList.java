/*
 * Catalogs the recorder models the app supports and translates between three identifiers for each:
 * a numeric model id with an optional second id, a display name, and a slash-separated list of iOS
 * model ids. The id, name and iOS lookups scan values() in declaration order, so when two
 * constants match the same input the earlier one wins. A free-text device name is mapped to a
 * model id through an ordered chain of substring tests. The shared static dvrList holds the copy
 * that the position lookups index, so getSortList or getDVRList must run before them.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each constant takes (first id, second id or 0 for none, display name, iOS ids); the iOS field is
 * split on "/" and each part may carry a bracketed suffix, e.g. "12(4H4)/13(2H4)" gives ids 12 and
 * 13 with suffixes 4H4 and 2H4.
 */
public enum DVRModelList
{
    ECOR264_4D1(0,0,                                "ECOR264-4D1/4F1",      "0"),
    ECOR264_4D2(1,0,                                "ECOR264-4D2/4F2",      "1"),
    ECOR264_8D1(2,0,                                "ECOR264-8D1/8F1",      "2"),
    ECOR264_8D2(3,0,                                "ECOR264-8D2/8F2",      "3"),
    ECOR264_4X1(4,0,                                "ECOR264-4X1",          "4"),
    ECOR264_9X1(5,0,                                "ECOR264-9X1",          "5"),
    ECOR264_16X1(6,0,                               "ECOR264-16X1",         "6"),
    EDR_16D1(7,0,                                   "EDR-16D1/16F1",        "7"),
    /**
     * Only EDR_HD_4H4 and ENDEAVOR264X4 have a second id; 9 and 15 are used by no constant as a
     * first id, so ById and getSortListPositionById resolve them to these two constants.
     */
    EDR_HD_4H4(8,9,                                 "EDR HD-4H4/2H14",      "12(4H4)/13(2H4)"),
    EMV200(10,0,                                    "EMV200",               "14"),
    EMV200s(11,0,                                   "EMV200s",              "23"),
    EMV400(12,0,                                    "EMV400/800/1200",      "15"),
    EMV401(13,0,                                    "EMV401/801/1601",      "56"),
    ENDEAVOR264X4(14,15,                            "ENDEAVOR264X4/L4",     "16(X4)/17(L4)"),
    EPHD04(16,0,                                    "EPHD04+",              "24"),
    EPHD08(17,0,                                    "EPHD08",               "18"),
    ELR_4D(18,0,                                    "ELR-4D/4F",            "8"),
    ELR_8D(19,0,                                    "ELR-8D/8F",            "9"),
    ERS_4(20,0,                                     "ERS-4",                "10"),
    PARAGON2(21,0,                                  "PARAGON2",             "11"),
    PARAGON264X1(22,0,                              "PARAGON264X1/X2/X4",   "20(X1)/21(X2)/22(X4)"),
    /**
     * The iOS id "23" is also listed for EMV200s, which is declared earlier, so
     * getAndroidModelID_By_iOS_ID("23") returns 11 rather than 23.
     */
    PARAGON32X4(23,0,                               "PARAGON32X4",          "23"),
    ECOR960_16X1(24,0,                              "ECOR960-16X1",         "25"),
    PARAGON960_16X4(25,0,                           "PARAGON960-16X4",      "50"),
    PARAGON960_16X1(26,0,                           "PARAGON960-16X1",      "26"),
    NVR8004X(27,0,                                  "NVR8004X",             "51"),
    ENVR8304D(28,0,                                 "ENVR8304D/E/X",        "52"),
    ECOR960_4F2(29,0,                               "ECOR960-4F2/8F2/16F2", "53"),
    TUTIS_4F3(30,0,                                 "TUTIS+4F3/8F3/16F3",   "54"),
    PARAGON960_32X4(31,0,                           "PARAGON960-32X4",      "19"),
    EPHD16_U(32,0,                                  "EPHD16+U",             "101"),
    XMS(33,0,                                       "XMS/Commander2/Elite2","151"),
    ECORHD_16X(34,0,                                "ECOR HD-16X1",         "59"),
    ECORHD_4F(35,0,                                 "ECOR HD-4/8/16F",      "60"),
    EMX32(36,0,                                     "EMX32",                "61"),
    ENVR8316E(37,0,                                 "ENVR8316E",            "62"),
    EMV400HD(38,0,                                  "EMV HD Series",        "57"),
    EPHD08_PLUS(39,0,                               "EPHD08+",              "55"),
    ECORFHD(40,0,                                   "ECOR FHD Series",      "63"),
    PARAGONFHD(41,0,                                "PARAGON FHD Series",   "65"),
    ELUX(42,0,                                      "ELUX Series",          "64"),
    EMV1201(43,0,                                   "EMV1201",              "27"),
    EMVFHD(44,0,                                    "EMV FHD Series",       "58"),
    EMV400S(45,0,                                   "EMV400S Series",       "68(FHD)/69(SSD)"),
    ESNFHD(46,0,                                    "ESN FHD Series",       "66"),
    EVSFHD(47,0,                                    "EVS FHD Series",       "67"),
    EPRONVR(48,0,                                   "EPRO Series", "111"),
    VANGUARDS(49,0,                                 "VANGUARD Series", "112"),
    EMVSSD(50,0,                                    "EMV SSD Series",       "70"),
    EMVSFHD(51,0,                                    "EMV SFHD Series",     "71"),
    IRONGUARD(52,0,                                 "IRONGUARD Series",     "113");

    private int ID_1=0;
    /**
     * Zero means no second id; every lookup tests ID_2>0 first, so a zero never matches through
     * this field.
     */
    private int ID_2=0;
    /**
     * Display name, also returned by toString; ByName, the sort and getSortListPositionByName all
     * compare against it, and slashes separate the names of variants.
     */
    private String Name;
    /**
     * Slash-separated iOS ids, each optionally followed by a bracketed suffix that
     * getIOSModelID_By_AndroidModelID_And_DeviceName matches against a device name.
     */
    private String IOS_IDs_Names;

    private DVRModelList(int id1, int id2, String Name, String ios_ids_names)
    {
        this.ID_1=id1;
        this.ID_2=id2;
        this.Name=Name;
        this.IOS_IDs_Names=ios_ids_names;
    }

    public int Getid_1() {
        return ID_1;
    }

    public int Getid_2() {
        return ID_2;
    }

    @Override
    public String toString()
    {
        return this.Name;
    }

    public String GetModelName()
    {
        return this.Name;
    }

    //=========================================================
    /**
     * Get an enum value based on its string name.
     *
     * @param d The string name of the enum to return.
     * @return An enum value, or null if an invalid string is specified.
     */
    public static DVRModelList ByName(String d)
    {
        for ( DVRModelList curr : DVRModelList.values())
        {
            // Case-insensitive, so "epro series" finds EPRONVR; a null argument makes
            // equalsIgnoreCase false for every entry and null is returned.
            if (curr.Name.equalsIgnoreCase(d)) return curr;
        }

        return null;
    }
    //=========================================================
    /**
     * Get an enum value based on its id.
     *
     * @param d The id of the enum to return.
     * @return An enum value, or null if an invalid id is specified.
     */
    public static DVRModelList ById(int d)
    {
        for ( DVRModelList curr : DVRModelList.values())
        {
            // The first id is tested before the second on each constant, constant by constant;
            // ById(9) matches no first id and returns EDR_HD_4H4 through its second id.
            if (curr.ID_1==d)
            {
                return curr;
            }
            else if (curr.ID_2>0 && curr.ID_2==d)
            {
                return curr;
            }

        }

        return null;
    }

    public static Boolean isXMS(int d)
    {
        return d == XMS.Getid_1();
    }

    public static Boolean isEPHD16PluseU(int d)
    {
        return d == EPHD16_U.Getid_1();
    }

    public static Boolean isECOR264_8D1(int d)
    {
        return d == ECOR264_8D1.Getid_1();
    }

    public static Boolean isECOR264_16X1(int d)
    {
        return d == ECOR264_16X1.Getid_1();
    }

    public static Boolean isELR_8D(int d)
    {
        return d == ELR_8D.Getid_1();
    }

    public static Boolean isPARAGON32X4(int d)
    {
        return d == PARAGON32X4.Getid_1();
    }

    public static Boolean isEMX32(int d)
    {
        return d == EMX32.Getid_1();
    }

    public static Boolean isEPRONVR(int d)
    {
        return d == EPRONVR.Getid_1();
    }

    public static Boolean isVANGUARDS(int d)
    {
        // True for the ids of both VANGUARDS (49) and IRONGUARD (52).
        return d == VANGUARDS.Getid_1() || d == IRONGUARD.Getid_1();
    }

    public static boolean isTitleUnicode(int productid)
    {
        // Matches both ids of the two-id models EDR_HD_4H4 (8, 9) and ENDEAVOR264X4 (14, 15), plus
        // EPHD04, PARAGON32X4, PARAGON960_16X1 and ECOR960_16X1.
        return (productid== EDR_HD_4H4.Getid_1() || productid==EDR_HD_4H4.Getid_2()
                || productid== EPHD04.Getid_1()
                || productid== ENDEAVOR264X4.Getid_1() || productid== ENDEAVOR264X4.Getid_2()
                || productid== PARAGON32X4.Getid_1()
                || productid== PARAGON960_16X1.Getid_1()
                || productid== ECOR960_16X1.Getid_1());
    }

    /**
     * Returns the index of the exact, case-sensitive display name in dvrList, or 0 when absent,
     * the same value as a match at index 0. dvrList is null until getDVRList or getSortList has
     * run, and the index follows whatever order the last of those calls left.
     */
    public static int getSortListPositionByName(String Name)
    {
        for (int i = 0; i < dvrList.size(); i++)
        {
            if (dvrList.get(i).toString().equals(Name))
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Same scan by id, first id before second: after getSortList, id 9 returns the position of
     * "EDR HD-4H4/2H14". Unknown ids give 0.
     */
    public static int getSortListPositionById(int id)
    {
        for (int i = 0; i < dvrList.size(); i++)
        {
            int id_1 = dvrList.get(i).Getid_1();
            int id_2 = dvrList.get(i).Getid_2();
            if (id_1==id){
                return i;
            }
            else if (id_2>0 && id_2==id){
                return i;
            }
        }

        return 0;
    }

    //===========================================
    /**
     * get sort dvrList
     * @return dvrList
     */
    public static List<DVRModelList> getSortList()
    {
        // Rebuilds dvrList in declaration order before sorting, so every call sorts a fresh list
        // of all constants.
        getDVRList();

        Collections.sort(dvrList, new Comparator<DVRModelList>()
        {
            public int compare(DVRModelList l1, DVRModelList l2) {
                // Compares upper-cased display names by character code, so "ECOR HD-16X1" sorts
                // before "ECOR264-4D1/4F1" because a space precedes the digit 2.
                return l1.toString().toUpperCase().compareTo(l2.toString().toUpperCase());
            }
        });

        // Returns the shared list itself, so a caller that reorders or edits it changes what the
        // position lookups see.
        return dvrList;
    }

    /**
     * Shared by getDVRList, getSortList and the two position lookups; it stays null until one of
     * the first two is called.
     */
    private static List<DVRModelList> dvrList = null;
    //===========================================
    /**
     * get dvrList
     * @return dvrList
     */
    public static List<DVRModelList> getDVRList()
    {
        // A new list replaces the old one on each call, which drops any order set by getSortList
        // and detaches lists handed out earlier from the position lookups.
        dvrList = new ArrayList<DVRModelList>();
        for ( DVRModelList curr : DVRModelList.values())
        {
            dvrList.add(curr);
        }

        return dvrList;
    }

    public static int getModel_ID1(String modelname)
    {
        // Stays ECOR264_16X1 (6) when no branch matches, including an ECOR264 name with none of
        // the listed suffixes.
        int model=ECOR264_16X1.Getid_1();
        // Upper-casing makes every test case-insensitive; a null modelname throws here.
        String name = modelname.toUpperCase();
        LogUtils.d("#### modelname="+modelname+", name="+name);
        // Branches are ordered so a longer pattern is tested before a shorter one it contains:
        // "EPRO NVR" and "ENVR" come before the bare "NVR" test, and "PARAGON FHD X32" comes
        // before the PARAGON branch, where "32" would pick PARAGON32X4.
        if (name.indexOf("EPRO NVR")!=-1 || name.indexOf("EPRO SERIES")!=-1)
        {
            model=EPRONVR.Getid_1();
        }
        else if (name.indexOf("PARAGON FHD X32")!=-1 || name.indexOf("VANGUARD SERIES")!=-1)
        {
            model=VANGUARDS.Getid_1();
        }
        else if (name.indexOf("IRONGUARD")!=-1)
        {
            model=IRONGUARD.Getid_1();
            LogUtils.d("#### IRONGUARD ID="+model);
        }
        else if (name.indexOf("EVS")!=-1 && name.indexOf("FHD")!=-1)
        {
            model=EVSFHD.Getid_1();
        }
        else if (name.indexOf("ESN")!=-1 && name.indexOf("HD")!=-1)
        {
            model=ESNFHD.Getid_1();
        }
        else if (name.indexOf("ECOR264")!=-1)
        {
            if (name.indexOf("4D1")!=-1 || name.indexOf("4F1")!=-1)
            {
                model=ECOR264_4D1.Getid_1();
            }
            else if (name.indexOf("4D2")!=-1 || name.indexOf("4F2")!=-1)
            {
                model=ECOR264_4D2.Getid_1();
            }
            else if (name.indexOf("8D1")!=-1 || name.indexOf("8F1")!=-1)
            {
                model=ECOR264_8D1.Getid_1();
            }
            else if (name.indexOf("8D2")!=-1 || name.indexOf("8F2")!=-1)
            {
                model=ECOR264_8D2.Getid_1();
            }
            else if (name.indexOf("4X1")!=-1)
            {
                model=ECOR264_4X1.Getid_1();
            }
            else if (name.indexOf("9X1")!=-1)
            {
                model=ECOR264_9X1.Getid_1();
            }
            else if (name.indexOf("16X1")!=-1)
            {
                model=ECOR264_16X1.Getid_1();
            }
        }
        else if (name.indexOf("ECOR960")!=-1)
        {
            if (name.indexOf("16X")!=-1)
            {
                model=ECOR960_16X1.Getid_1();
            }
            else
            {
                model=ECOR960_4F2.Getid_1();
            }
        }

        else if (name.indexOf("EDR")!=-1)
        {
            // Any "16" selects EDR_16D1; every other EDR name gets EDR_HD_4H4's first id, 8.
            if (name.indexOf("16")!=-1)
            {
                model=EDR_16D1.Getid_1();
            }
            else
            {
                model=EDR_HD_4H4.Getid_1();
            }
        }
        else if (name.indexOf("ELR")!=-1)
        {
            // Any digit 4 selects ELR_4D, e.g. "ELR-4F"; otherwise ELR_8D.
            if (name.indexOf("4")!=-1)
            {
                model=ELR_4D.Getid_1();
            }
            else
            {
                model=ELR_8D.Getid_1();
            }
        }
        else if (name.indexOf("EMV")!=-1)
        {
            // Within EMV, longer names are tested first: EMV400S before the generic FHD test,
            // EMV200S before EMV200, and EMV1201 before "01", since "EMV1201" also contains "01".
            if (name.indexOf("EMV400S")!=-1)
            {
                model=EMV400S.Getid_1();
            }
            // name is upper case, so the series names are matched in upper case
            else if (name.indexOf("EMV SFHD SERIES")!=-1)
            {
                model=EMVSFHD.Getid_1();
            }
            else if (name.indexOf("EMV SSD SERIES")!=-1)
            {
                model=EMVSSD.Getid_1();
            }
            else if (name.indexOf("FHD")!=-1)
            {
                model=EMVFHD.Getid_1();
            }
            else
            if (name.indexOf("EMV400HD")!=-1 || name.indexOf("EMV800HD")!=-1 || name.indexOf("EMV1200HD")!=-1)
            {
                model=EMV400HD.Getid_1();
            }
            else if (name.indexOf("EMV200S")!=-1)
            {
                model=EMV200s.Getid_1();
            }
            else if (name.indexOf("EMV200")!=-1)
            {
                model=EMV200.Getid_1();
            }
            else if (name.indexOf("EMV1201")!=-1)
            {
                model=EMV1201.Getid_1();
            }
            else
            if (name.indexOf("01")!=-1)
            {
                // Reached by names such as "EMV801" or "EMV1601", which give EMV401's id 13;
                // "EMV800" contains no "01" and gets EMV400's 12.
                model=EMV401.Getid_1();
            }
            else
            {
                model=EMV400.Getid_1();
            }
        }
        else if (name.indexOf("ENDEAVOR")!=-1)
        {
            model=ENDEAVOR264X4.Getid_1();
        }
        else if (name.indexOf("ENVR")!=-1)
        {
            if (name.indexOf("8316")!=-1)
            {
                model=ENVR8316E.Getid_1();
            }
            else
            {
                model=ENVR8304D.Getid_1();
            }
        }
        else if (name.indexOf("EPHD")!=-1)
        {
            // "08+" is tested before "08" so an EPHD08+ name is not taken as EPHD08; names with
            // neither "08" nor "16" fall to EPHD04.
            if (name.indexOf("08+")!=-1)
            {
                model=EPHD08_PLUS.Getid_1();
            }
            else if (name.indexOf("08")!=-1)
            {
                model=EPHD08.Getid_1();
            }
            else if (name.indexOf("16")!=-1)
            {
                model=EPHD16_U.Getid_1();
            }
            else
            {
                model=EPHD04.Getid_1();
            }
        }
        else if (name.indexOf("ERS")!=-1)
        {
            model=ERS_4.Getid_1();
        }
        else if (name.indexOf("NVR")!=-1)
        {
            model=NVR8004X.Getid_1();
        }
        else if (name.indexOf("PARAGON960")!=-1)
        {
            // PARAGON960 precedes the plain PARAGON branch because every PARAGON960 name also
            // contains "PARAGON"; inside it "X1" is tested before "32".
            if (name.indexOf("X1")!=-1)
            {
                model=PARAGON960_16X1.Getid_1();
            }
            else if (name.indexOf("32")!=-1)
            {
                model=PARAGON960_32X4.Getid_1();
            }
            else
            {
                model=PARAGON960_16X4.Getid_1();
            }
        }
        else if (name.indexOf("PARAGON")!=-1)
        {
            if (name.indexOf("32")!=-1)
            {
                model=PARAGON32X4.Getid_1();
            }
            else if (name.indexOf("264")!=-1)
            {
                model=PARAGON264X1.Getid_1();
            }
            else if (name.indexOf("FHD")!=-1)
            {
                model=PARAGONFHD.Getid_1();
            }
            else
            {
                model=PARAGON2.Getid_1();
            }
        }
        else if (name.indexOf("TUTIS")!=-1)
        {
            model=TUTIS_4F3.Getid_1();
        }
        else if (name.indexOf("EPARA264")!=-1)
        {
            model=PARAGON32X4.Getid_1();
        }
        else if (name.indexOf("XMS")!=-1 || name.indexOf("COMMANDER")!=-1 || name.indexOf("ELITE")!=-1)
        {
            model=XMS.Getid_1();
        }
        else if (name.indexOf("ECORHD")!=-1)
        {
            if (name.indexOf("16X1")!=-1)
            {
                model=ECORHD_16X.Getid_1();
            }
            else
            {
                model=ECORHD_4F.Getid_1();
            }
        }
        else if (name.indexOf("ECORFHD")!=-1)
        {
            model=ECORFHD.Getid_1();
        }
        else if (name.indexOf("EMX32")!=-1)
        {
            model=EMX32.Getid_1();
        }
        else if (name.indexOf("ELUX")!=-1)
        {
            model=ELUX.Getid_1();
        }

        return model;
    }

    /**
     * Returns the first id of the first constant whose iOS list holds iOSModelID as an exact
     * string, or -1; a match in a second slot still yields the first id, e.g. "13" gives
     * EDR_HD_4H4's 8, not 9.
     */
    public static int getAndroidModelID_By_iOS_ID(String iOSModelID)
    {
        int androidModelID=-1;
        try
        {
            DVRModelList[] list = values();

            // the first model listing the iOS id wins
            search:
            for (DVRModelList dvr : list) {
                String[] ArrayValues = dvr.IOS_IDs_Names.split("\\/");
                for (int i = 0; i < ArrayValues.length; i++) {
                    // Splitting on brackets keeps the id before the suffix: "20(X1)" becomes "20".
                    String iid = ArrayValues[i].split("[()]")[0];
                    if (iid.equals(iOSModelID)) {
                        androidModelID = dvr.ID_1;
                        break search;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LogUtils.e("#### Exception:"+ex.getMessage(), ex);
        }

        LogUtils.d("### iOSModelID("+iOSModelID+") => AndroidModelID("+androidModelID+")");

        return androidModelID;
    }

    /**
     * AndroidModelID is compared as text with the decimal first id, so it must be written without
     * padding, e.g. "22" for PARAGON264X1. Returns -1 when no constant matches or when an
     * exception occurs before any id is set.
     */
    public static int getIOSModelID_By_AndroidModelID_And_DeviceName(String AndroidModelID,String DeviceName)
    {
        int iOSModelID=-1;
        try
        {
            DVRModelList[] list = values();

            for (DVRModelList dvr : list)
            {
                // Every constant is scanned without stopping, but first ids are distinct, so at
                // most one constant sets the result.
                if (AndroidModelID.equals(""+dvr.ID_1))
                {
                    String[] ArrayValues = dvr.IOS_IDs_Names.split("\\/");
                    String[] ArrayNames = dvr.Name.split("\\/");
                    if (ArrayValues.length==1)
                    {
                        String iid = ArrayValues[0];
                        iOSModelID=Integer.parseInt(iid);
                    }
                    else
                    {
                        // pick the iOS id whose suffix or model name appears in the device name, else the first one
                        for (int i=0; i < ArrayValues.length; i++)
                        {
                            String[] arr = ArrayValues[i].split("[()]");
                            String iid = (arr.length>0?arr[0]:"");
                            // The first listed id is stored as the fallback before any device-name
                            // test, so if a later step throws, for example on a null DeviceName,
                            // the catch leaves that first id as the result.
                            if (i==0)
                            {
                                iOSModelID = Integer.parseInt(iid);
                            }
                            if (arr.length > 1)
                            {
                                // Case-sensitive containment: for PARAGON264X1, a DeviceName
                                // containing "X2" but not "X1" gives 21, and one containing none
                                // of X1, X2 or X4 keeps 20.
                                if (DeviceName.contains(arr[1]))
                                {
                                    iOSModelID = Integer.parseInt(iid);
                                    break;
                                }
                            }
                            else
                            {
                                // Parts without a suffix are matched against the slash-separated
                                // display-name part at the same index; ids with no name at that
                                // index are skipped.
                                if (i < ArrayNames.length)
                                {
                                    String ModelID = ArrayNames[i];
                                    if (DeviceName.contains(ModelID))
                                    {
                                        iOSModelID = Integer.parseInt(iid);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            LogUtils.e("#### Exception:"+ex.getMessage(), ex);
        }

        LogUtils.d("### AndroidModelID("+AndroidModelID+") => iIOSModelID("+iOSModelID+")");
        return iOSModelID;
    }
}
