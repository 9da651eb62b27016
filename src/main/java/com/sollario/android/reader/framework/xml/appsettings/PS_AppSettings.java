/*
 * Holds the app-wide settings as public fields that callers read and assign directly; no method
 * here fills or checks them. Apart from isDynamic and the publications list, every value is a
 * String, including yes/no switches, colours, counts and URLs. Fields with an initializer start at
 * that default, and the rest stay null until assigned, so readers must handle null for those.
 */
package com.sollario.android.reader.framework.xml.appsettings;

import java.util.ArrayList;

public class PS_AppSettings {

	public PS_AppSettings(){

	}

	/**
	 * A boxed Boolean starting at true; unlike the string switches below it is a real boolean
	 * value, but it can still be set to null.
	 */
	public Boolean isDynamic = true;
	
	/**
	 * Starts as an empty list, so code can add or iterate publication settings without a null
	 * check unless the field is reassigned.
	 */
	public ArrayList<PS_PublicationSettings> publications = new ArrayList<PS_PublicationSettings>();

	//Products
    public String AppShutdownSecs;
    public String GAIphoneCode;
    public String GAIpadCode;
    public String IPadWebEnabled;
    public String IPadLinksEnabled;
    public String IPhoneWebEnabled;
    public String IPhoneLinksEnabled;
    public String SHKTwitterConsumerKey;
    public String SHKTwitterSecret;
    public String SHKTwitterCallbackUrl;
    public String facebookApiKey;
    public String facebookApiSecret;
    /**
     * Switches are stored as the text "yes" or "no" rather than booleans, so callers compare
     * strings; a null value counts as neither.
     */
    public String usesPayments = "no";
    public String euromoneyID;
    public String euromoneyPass;
    public String autodownload;

    //Custom Login Screen
    public String placeholderimage;
    public String customLoginImage;
    public String customLoginDescription;
    public String customLoginFirstPlaceholder;
    public String customLoginSecondPlaceholder;
    public String showCustomLogin = "no";

    //Look & Feel
    public String bgColour = "000000";
    public String backgroundTileImage;
    public String useGradientBackground = "no";
    public String useBackgroundImage = "no";
    public String selectedColour = "ffffff";
    public String bannerColour;
    public String gradientTopColour;
    public String gradientBottomColour;
    /**
     * Kept as the text "30"; a caller needing a number must parse it.
     */
    public String selectedFont = "30";
    public String alternativeSkin;
    public String purchaseButtonText;
    public String restoreButtonText;
    public String adwhirlid;
    public String adwhirlidiphone;
    public String iadid;
    /**
     * Stored as text like the other numeric settings, so it stays null until assigned and must be
     * parsed before use.
     */
    public String numberofpagespreloading;
    public String showSelectedTitle = "no";
    
    //Home Tabbar/Grid
    public String showHeader = "no";
    public String showlogo = "no";
    public String MainTabbarBGColor;
    public String TabbarBGColor;
    public String TabbarTextColor;
    public String brandlogo;

    public String useRedLinks = "yes";
    public String hastiling;
    public String hastilingpad;
    
    //Issue Viewer
    public String rememberlastpage;
    public String reverseReader = "no";

    //Issue Toolbar/Button
    public String showDownloadButton = "yes";
    public String btnDownloadBGColour = "ffffff";
    public String btnDownloadTextColour = "000000";
    public String showReadButton = "yes";
    public String btnReadBGColour = "ffffff";
    public String btnReadTextColour = "000000";
    public String showListViewButton = "yes";
    public String btnListViewBGColour = "ffffff";
    public String btnListViewTextColour = "000000";
    public String showRefreshButton = "yes";
    public String refreshButtonBackgroundColour = "ffffff";
    public String refreshButtonTextColour = "000000";

    //About Screen
    public String aboutlocation = "http://www.publisher.example/terms.aspx";
    public String faqlocation = "http://www.publisher.example/FAQ.aspx";

    //Base Config
    public String SHKAppName;
    
    public String SHKMyAppURL = "";

  //Menu Names
    public String namereader = "Reader";
    public String namearchive = "Archive";
    public String namedownloads = "Downloads";
    public String namesettings = "Settings";
    public String nametitles = "Titles";
    public String namesubs = "Subscriptions";    

    //Support
    public String ContactDeveloperEmail = "support@publisher.example";
    public String privacylocation = "http://www.publisher.example/privacy.aspx";
    
    //Complimentary Registration
    public String showregistration = "no";

    //Subscriber Services
    public String usesHomeTab = "no";
    
    //Internal Webviews
    public String IPhoneWebTrends;
    public String IPhoneOmniture;
    public String IPhoneYahoo;
    public String IPadWebTrends;
    public String IPadOmniture;
    public String IPadYahoo;

    //Internal Video Player
    public String IPhoneVideoEnabled;
    public String IPadVideoEnabled;

    //Push Notifications
    public String LoadFirstTitle;
    public String usePush = "no";

    //Mobclix
    public String Mobclix;
    public String IPhoneMobclixEnabled;
    public String IPadMobclixEnabled;
    public String InitGoogleInLibrary;

    //Login & Registration
    public String usePassword = "yes";

    //Title Sub Info Box
    public String showsubinfobox = "no";
    public String subinfoboxtext;
    public String subinfoboximage;

    //Position Adverts
    public String IPhonePositionAdvertInReader;
    public String IPadPositionAdvertInReader;

    //Custom Advert for iPhone / Splash / Loading
    public String usesAdvertsOtherScreens;
    public String CustomAdvertSplash;
    public String CustomAdvertURLOtherScreens;
    public String CustomAdvertURLReader;

    //Custom Advert for iPad / Splash / Loading
    public String usesiPadAdvertsOtherScreens;
    public String IPadCustomAdvertSplash;
    public String IPadCustomAdvertURLInReader;
    public String IPadCustomAdvertURLOnOtherScreens;

    //Splash Logo Image
    public String LogoLandPhone;
    public String LogoLandPhoneRet;
    public String LogoLandTablet;
    public String LogoLandTabletRet;    
    public String LogoPortPhone;
    public String LogoPortPhoneRet;
    public String LogoPortTablet;
    public String LogoPortTabletRet;

    //iPad Splash Time
    public String IPadSplashTime;

    //Cross Promotion
    public String crossappimageurl;
    public String crossappurl;
    public String crossappalturl;
    public String crossapptext;

    public String crossappimageurlipad;
    public String crossappurlipad;
    public String crossappalturlipad;
    public String crossapptextipad;

    public String crossappposition;
    public String crossapppositionipad;

    public String ChangeAdvertOnSwipe;
    
    public String lastModified;
    
    public String splashtime;
    
    //Disable Single Page Reader
    public String disableSinglePage;
    
    public String appid;
    public String appdetails;
    
    public String openingscreenurlIPhone;
    public String openingscreenurlIPhoneLand;
    public String openingscreenurlIPad;
    public String openingscreenurlIPadLand;
    
    public String showIntro;	
	
}
