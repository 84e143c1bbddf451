/*
 * Holds app-wide values in public static fields that other code reads and writes directly, without
 * synchronization. The list starts empty and is shared by every user of the class; the links and
 * appID are fixed strings and a fixed number.
 */
package dratera.deletedwatsappchatrecover;

import java.util.ArrayList;

public class Glob {

    public static String app_name = "Deleted Whatsapp Chat Recovery";
    public static ArrayList<String> IMAGEALLARY = new ArrayList<String>();

    public static String DEVICE_ID = "";
    public static String Edit_Folder_name = "App name";

    public static String app_link = "https://play.google.com/store/apps/details?id=dratera.deletedwatsappchatrecover&hl=en";
    public static String GSM_link = "http://appbank.example/appbank/service/storeGCM/sample_studio";
    public static String acc_link = "https://play.google.com/store/apps/developer?id=Sample+Studio";
    public static String privacy_link = "http://privacy.example/";


    public static int appID = 366;

}
