package app.lockscreen.letter;

public class LetterLock_Const {

    public static final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    /**
     * Not final, unlike the AdMob IDs, so it can be reassigned at runtime.
     */
    public static String StartApp_id = "YOUR_STARTAPP_APP_ID";

    public static String SHARE_APP = "https://play.google.com/store/apps/developer?id=Example+Developer";
    /**
     * Holds HTML anchor markup, not a bare URL. Keep its target matching PRIVACY_POLICY2.
     */
    public static String PRIVACY_POLICY ="<a href='http://privacy.example/privacy-policy.html'> ( User Protocol )</a>";
    public static String PRIVACY_POLICY2 ="http://privacy.example/privacy-policy.html";


    public static boolean isActive_adMob = true;//Set true $true de bat AdMob trong app / $false de tat AdMob trong app



}
