/*
 * Reads applet parameters from the parent player and turns them into licensing state, a time
 * limit, a prefetch choice, a style, colours and display flags. setHTMLParameters does the work,
 * with the parameter lookups and color parsing done by pickColor, readBoolean and parseColor. The
 * order of its steps matters. License loading comes first and may return early, which leaves every
 * later setting at its field default. Trial mode then sets the time limit. The background colour
 * is read before accent and highlight, because pickColor depends on the defaultColors flag that
 * the background step clears. Many fields are static, so every instance shares the player, the
 * license and the source parameters.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/***
 * Handles all configuration information,
 * combining HTML params, defaults, etc.
 */
class PlayerConfig {
    //
    static final boolean ENABLED=true;
    //
    static VPlayer player;		// parent
    static LicenseInfo license;	// license info
    static boolean trialMode;		// true if no license file is used
    static int trialTimeLimit=20;	// time limit used in trial mode
    static boolean timestampChecked;
    //
    boolean licenseInvalid;
    boolean noSource;
    boolean licenseLoadFailed;
    boolean licenseExpired;
    boolean licenseAbsent;
    /**
     * pickColor reads this flag, so it is cleared only when a background parameter parses as a
     * colour.
     */
    private boolean defaultColors=true;	// true until a background colour is given
    static String licenseUrl;
    static String licenseFile;
    //
    private static final String COLOR_PREFIX="";
    //
    int timeLimit;
    int bannerAllow;
    /**
     * ThemeColor is used because setHTMLParameters casts backgroundColor to ThemeColor. Both this
     * default and parseColor's result satisfy that cast.
     */
    Color backgroundColor=new ThemeColor(Color.lightGray);
    Color accentColor=new ThemeColor(90,90,90);
    Color highlightColor=new ThemeColor(Color.lightGray);
    static String altSource;
    static String source;
    static String extraParam;
    static int reservedCount;
    static double reservedRatio;
    boolean showControls=true;
    boolean showBottomBar=true;
    boolean showControlRow=true;
    boolean showDivider=true;
    boolean showLogo=true;
    //
    static final int STYLE_ALTERNATE=1;
    static final int STYLE_DEFAULT=2;
    static final int STYLE_THIRD=3;
    int style;
    boolean prefetch=false;
    boolean compactMode;
    //
    String appliedMessage=decodeText("");
    String creditMessage=decodeText("");
    String expiredMessage=decodeText("");
    String subscribeMessage=decodeText("");
    String timeoutMessage=decodeText("");
    String timeoutPageMessage=decodeText("");
    String notConnectedMessage="";
    //
    static String noAddressMessage=decodeText("");
    static String errorMessage=decodeText("");
    static String invalidPortMessage=decodeText("");
    static String addressLockedMessage=decodeText("");
    static String chainInvalidMessage=decodeText("");
    static String chainExpiredMessage=decodeText("");
    static String creditsLeftMessage=decodeText("");
    static String incompleteMessage=decodeText("");
    static String notSupportedMessage=decodeText("");
    //
    static boolean defaultOn=true;
    static boolean defaultOff=false;
    
    //
    PlayerConfig(VPlayer b3){
	//
	player=b3;
    }
    //
    public void setHTMLParameters() {
	// di is read once here, and each branch below tests it.
	int di=PlaybackThread.scramble;
	//
	String filename=decodeText("");
	//
	filename=player.getParameter(filename);
	//
	if(di==0 && filename==null) {
	    trialMode=true;
	}
	else {
	    // A filename matching the configured name turns on trial mode. When di is zero, that match
	    // also skips the license load.
	    boolean unlicensed=filename.equalsIgnoreCase(decodeText(""));
	    if(unlicensed) {
		trialMode=true;
	    }
	    if(!unlicensed || di!=0) {
		licenseFile=filename;
		//
		licenseUrl=player.getCodeBase()+licenseFile;
		//
		try {
		    String host=player.getDocumentBase().getHost();
		    //
		    System.out.println(decodeText("")+licenseFile+
			decodeText("")+host);
		    //
		    // open license file (this is applet's codebase)
		    //
		    URL url=new URL(licenseUrl);
		    // The stream is closed in the finally block whether or not LicenseInfo construction
		    // succeeds.
		    DataInputStream dis=new DataInputStream(url.openStream());
		    try {
			license=new LicenseInfo(decodeText(""),dis,false);
		    }					
		    catch(Exception e2) {
			licenseInvalid=true;
			System.out.println(decodeText(""));
			// Each early return in this block leaves source, style, colours and flags at their
			// field initializers.
			return;
		    }
		    finally {
			dis.close();
		    }
		    //
		    if(!license.checkURL(host)) {
			// The host is checked before the date, so a license that fails both checks reports
			// licenseInvalid, not licenseExpired.
			licenseInvalid=true;
			System.out.println(decodeText(""));
			return;
		    }
		    else if(!license.checkDate()) {
			licenseExpired=true;
			System.out.println(decodeText(""));
			return;
		    }
		    else {
			//
			timeLimit=license.getTimeLimit();
			bannerAllow=license.checkBannerAllow();
		    }
		}
		catch(MalformedURLException e)
		{
		    System.out.println(decodeText("")+e);
		    licenseLoadFailed=true;
		    return;
		}
		catch (IOException e)
		{
		    System.out.println(decodeText("")+e);
		    licenseLoadFailed=true;
		    return;
		}
		catch(Exception e)
		{
		    // Unlike the I/O failures above, this catch-all sets no flag.
		    System.out.println(decodeText("")+e);
		    return;
		}
	    }
	}
	//
	// this should be before reading in screen colors
	//
	if(trialMode) {
	    // In trial mode, trialTimeLimit replaces any limit the license supplied.
	    timeLimit=trialTimeLimit;
	}
	//
	source=player.getParameter(decodeText(""));
	extraParam=player.getParameter(decodeText(""));
	altSource=player.getParameter(decodeText(""));
	// value starts as source. When di is zero, value is replaced by one of two other parameters,
	// chosen by whether source was given.
	String value=source;
	if(di==0) {
	    if(source==null) {
		if(altSource==null) {
		    noSource=true;
		}
		value=player.getParameter(decodeText(""));
	    }
	    else {
		value=player.getParameter(decodeText(""));
	    }
	}
	if(di==0 && value==null) {
	    prefetch=false;
	}
	else if(value.equalsIgnoreCase(decodeText("")) && di==0) {
	    // prefetch is true only when di is zero and value matches the configured word. Every other
	    // case sets it false.
	    prefetch=true;
	}
	else {
	    prefetch=false;
	}
	//
	filename=player.getParameter(decodeText(""));
	if(di==0 && filename==null) {
	    style=STYLE_DEFAULT;
	}
	else {
	    // A first-name match sets the alternate style and its own accent colour. matched is then
	    // recomputed against a second name, and a second match forces the default style. That
	    // alternate accent survives only while no background or accent parameter overrides it.
	    boolean matched=filename.equalsIgnoreCase(decodeText(""));
	    if(di==0) {
		if(matched) {
		    style=STYLE_ALTERNATE;
		    //
		    accentColor=new ThemeColor(98,121,157);
		}
		matched=filename.equalsIgnoreCase(decodeText(""));
	    }
	    if(matched) {
		style=STYLE_DEFAULT;
	    }
	}
	//
	filename=player.getParameter(decodeText(""));
	if(di!=0 || filename!=null) {
	    Color color=PlayerConfig.parseColor(filename);
	    if(color!=null) {
		backgroundColor=color;
		// From here on, pickColor derives colours instead of using defaults. A dark background
		// gets a brighter accent, and a light one gets an accent darkened twice.
		defaultColors=false;
	    }
	}
	//
	// derive the accent and highlight colours unless given
	//
	accentColor=pickColor(decodeText(""),(di!=0)?backgroundColor.darker():
	    (((ThemeColor)backgroundColor).isDark())?
	    backgroundColor.brighter():backgroundColor.darker().darker(),accentColor);
	// When di is zero and the background is white, the derived highlight is simply the current
	// highlight.
	highlightColor=pickColor(decodeText(""),
	    (di==0 && ((ThemeColor)backgroundColor).isWhite())?
	    highlightColor:backgroundColor,highlightColor);
	//
	player.debug=readBoolean(decodeText(""),player.debug);

	compactMode=readBoolean(decodeText(""),false);
	//
	showControls=readBoolean(decodeText(""),true);
	showBottomBar=readBoolean(decodeText(""),true);
	showControlRow=readBoolean(decodeText(""),true);
	showDivider=readBoolean(decodeText(""),true);
	showLogo=readBoolean(decodeText(""),true);
    }
    //
    // colour parameter, else the derived colour once a background
    // colour was given, else the default
    private Color pickColor(String args,Color derived,Color filtDefault) {
	// Order of choice: a parsable parameter wins. Otherwise filtDefault is used while no
	// background was given, and the derived colour after one was.
	Color color=null;
	//
	String str=player.getParameter(args);
	if(str!=null) {
	    color=PlayerConfig.parseColor(str);
	    if(color!=null) {
		return color;
	    }
	}
	//
	if(defaultColors) {
	    return filtDefault;
	}
	else {
	    return derived;
	}
    }      
    //
    private boolean readBoolean(String args,boolean bool) {
	String filename=player.getParameter(args);
	if(filename!=null) {
	    // Values other than the two recognised words fall through to the default.
	    if(filename.equalsIgnoreCase(decodeText(""))) {
		return true;
	    }
	    else if(filename.equalsIgnoreCase(decodeText(""))) {
		return false;
	    }
	}
	//
	return bool;
    }
    //
    private static Color parseColor(String s)
    {
	int i;
	try
	{
	    // remove leading character if present
	    if (s.startsWith(COLOR_PREFIX))
		s = s.substring(1);
	    // Parses as hexadecimal. "336699" becomes 0x336699. "FFFFFFFF" exceeds Integer.MAX_VALUE,
	    // throws NumberFormatException, and so yields null.
	    i = Integer.valueOf(s, 16).intValue();
	}
	catch(NumberFormatException nf)
	{
	    return null;
	}
	return new ThemeColor(i);
    }
    //
    // expects a non-empty string
    private static String decodeText(String args) {
	char [] chars=args.toCharArray();
	int i=0;
	do {
	    // Each char is XORed with one of five keys, chosen by i%5. Applying the same routine again
	    // restores the input.
	    chars[i]=(char)(chars[i]^
		((i%5==4)?(int)'\002':
		    ((i%5==3)?(int)'#':
		((i%5==2)?(int)':':
		    ((i%5==1)?(int)'\177':
			(int)'S'))))		
		);
	    i++;
	} while(i<chars.length);
	return new String(chars);
    }    
    
} // class PlayerConfig
