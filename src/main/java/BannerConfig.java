/*
 * BannerConfig reads the player's applet parameters and an optional license file, then decides
 * license state and banner settings. The constructor puts the player in a static field, and
 * setHTMLParameters then reads everything through player.getParameter. License failures set a flag
 * and return early, so the banner fields after that point keep their initial values. Colors come
 * from parseColor and pickColor, on/off switches come from readBoolean, and every literal first
 * goes through unscramble.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class holds banner related values.
 */

class BannerConfig {
    static final boolean DEBUG = false;
    
    /**
     * Static, so every instance shares one player; each constructor call replaces it, and all
     * later parameter reads go through the newest player.
     */
    static VPlayer player;
    static LicenseInfo license;
    static boolean usingDefaults;
    /**
     * Copied into timeLimit only when usingDefaults is set; otherwise the limit comes from the
     * license.
     */
    static int defaultLimit = 20;
    static boolean hidden;
    
    boolean urlBlocked;      // URL is blocked
    boolean noSource;    // no source parameters were given
    boolean ioFailed; // failed to read licensing file
    boolean dateExpired; // license date has expired
    boolean reserved;
    /**
     * Stays true until a base color parameter parses; while true, pickColor falls back to the
     * default color instead of the derived one.
     */
    private boolean defaultColors = true;
    
    /**
     * The string form of the codebase URL with the license file name appended directly, with no
     * separator added.
     */
    static String fullUrl;
    static String licenseFile; // license file named in the HTML parameters
    
    private static final String EMPTY = "";
    /**
     * Stays 0 when license checking returns early.
     */
    int timeLimit;
    int bannerAllow;
    // all this is for banner
    Color baseColor = new ThemeColor(Color.lightGray);
    Color borderColor = new ThemeColor(90, 90, 90);
    Color textColor = new ThemeColor(Color.lightGray);
    static String sourceBase;
    static String sourceName;    
    static String sourceUrl;
    static int count;
    static double ratio;
    
    boolean showBanner = true;
    boolean showStatus = true;
    boolean showPlayButton = true;
    boolean showPauseButton = true;
    boolean showStopButton = true;
    static final int ALIGN_LEFT = 1;
    static final int ALIGN_CENTER = 2;
    static final int ALIGN_RIGHT = 3;
    /**
     * Holds one of the ALIGN_ codes; if the parameter is present but matches neither value, the
     * field keeps its previous value (0 on a new instance).
     */
    int alignment;    
    boolean useShadow = false;
    boolean autoPlay;

    String openingText = unscramble("");
    String resumedText = unscramble("");
    String bufferingText = unscramble("");
    String pausedText = unscramble("");
    String stoppedText = unscramble("");
    String playingText = unscramble("");
    
    String emptyText = EMPTY;
    
    // style for banner
    static String fontName = unscramble("");
    static String fontStyle = unscramble("");
    
    static String logoUrl = unscramble("");
    static String homeUrl = unscramble("");
    static String buyUrl = unscramble("");
    static String contactUrl = unscramble("");

    static String copyright = unscramble("");
    static String versionText = unscramble("");
    
    static String adText = unscramble("");
    static boolean enabled = true;
    static boolean forced = false;
    
    /**
     * @param vp the player whose parameters are read
     */
    BannerConfig(VPlayer vp) {
        // Must run before setHTMLParameters, which reads every parameter through this static
        // field.
        player = vp;
    }
    
    /**
     * Load config values out of HTML. Checks the license file to ensure the
     * host of the HTML document is allowed.
     */
    public void setHTMLParameters( ) {
        String param = player.getParameter(unscramble(""));
        // no license key specified, or the default key: use defaults
        boolean defaultKey = CircularBuffer.testMode == 0 && param == null
                || param.equalsIgnoreCase(unscramble(""));
        // usingDefaults is static and only ever set to true here, so it stays true for instances
        // created later.
        if (defaultKey) {
            usingDefaults = true;
        }
        // The license file is read only for a non-default key or in test mode.
        if (CircularBuffer.testMode != 0 || !defaultKey) {
            licenseFile = param;
            fullUrl = player.getCodeBase() + licenseFile;
        
            // check domain setting
            try {
                String URL = player.getDocumentBase().getHost();
                System.out.println(unscramble("") + licenseFile + unscramble("") + URL);

                URL uploadURL = new URL(fullUrl);
                DataInputStream in = new DataInputStream(uploadURL.openStream());
                try {
                    try {
                        // Any failure while parsing marks the URL as blocked and returns; the
                        // finally block still closes the stream.
                        license = new LicenseInfo(unscramble(""), in, false);
                    }
                    catch (Exception e) {
                        urlBlocked = true;
                        System.out.println(unscramble(""));
                        return;
                    }
                }
                finally {
                    // close no matter what
                    in.close();
                }
                // no exception so far
                if (!license.checkURL(URL)) {
                    urlBlocked = true;
                    System.out.println(unscramble(""));
                    return;
                } 
                if (!license.checkDate()) {
                    dateExpired = true;
                    System.out.println(unscramble(""));
                    return;
                }
                
                timeLimit = license.getTimeLimit(); 
                bannerAllow = license.checkBannerAllow();
            } 
            catch (MalformedURLException x) {
                // MalformedURLException must be caught before IOException because it is a
                // subclass; the general Exception handler returns without setting any flag.
                System.out.println(unscramble("") + x);
                ioFailed = true;
                return;
            } catch (IOException e) {
                System.out.println(unscramble("") + e);
                ioFailed = true;
                return;
            }
            catch (Exception e) {
                System.out.println(unscramble("") + e);
                return;
            }
        }
        
        // Reached only when no license check returned early, so defaults apply just to the
        // default-key path.
        if (usingDefaults) {
            timeLimit = defaultLimit;
        }
        
        sourceBase = player.getParameter(unscramble(""));
        sourceName = player.getParameter(unscramble(""));
        sourceUrl = player.getParameter(unscramble(""));
        // Only a missing base and a missing URL together count as no source; a source name alone
        // does not prevent it.
        if (CircularBuffer.testMode == 0 && sourceBase == null && sourceUrl == null) {
            // no banner defined, so blank it out
            noSource = true;
        }
        
        // In test mode the source base is reused as the shadow value.
        param = CircularBuffer.testMode != 0 ? sourceBase : player.getParameter(unscramble(""));
        if (CircularBuffer.testMode == 0 && param == null) {
        	useShadow = false;
        } else if (param.equalsIgnoreCase(unscramble("")) && CircularBuffer.testMode == 0) {
        	useShadow = true;
        } else {
        	useShadow = false;
        }
        
        // decide positioning for banner box text
        param = player.getParameter(unscramble(""));
        // A missing parameter centers the text. If it matches the first value, alignment is set to
        // left and the border to RGB 98,121,157, and matched is then tested against the second
        // value, which selects center. That border survives only if pickColor later falls back to
        // the default.
        if (CircularBuffer.testMode == 0 && param == null) {
        	alignment = ALIGN_CENTER;
        } else {
            boolean matched = param.equalsIgnoreCase(unscramble(""));
            if (CircularBuffer.testMode == 0) {
                if (matched) {
                    alignment = ALIGN_LEFT;
                    borderColor = new ThemeColor(98, 121, 157);
                }
                matched = param.equalsIgnoreCase(unscramble(""));
            }
            if (matched) {
                alignment = ALIGN_CENTER;
            }
        }
        
        param = player.getParameter(unscramble(""));        
        if (CircularBuffer.testMode != 0 || param != null) {
            // A value that fails to parse leaves baseColor and defaultColors unchanged.
            Color color = parseColor(param);
            // only use colors that parse
            if (color != null) {
                baseColor = color;
                defaultColors = false;
            }
        }
        // border contrasts with the base color
        borderColor = pickColor(unscramble(""), 
                CircularBuffer.testMode != 0 ? baseColor.darker()
                        : ((ThemeColor)baseColor).isDark() ? baseColor.brighter() : baseColor.darker().darker(), 
                borderColor);
        // on a white base keep the default text color
        textColor = pickColor(unscramble(""), 
                CircularBuffer.testMode == 0 && ((ThemeColor)baseColor).isWhite() ? 
                		textColor : baseColor, textColor);
        // The debug switch defaults to the player's current value, so a missing parameter changes
        // nothing.
        player.debug = readBoolean(unscramble(""), player.debug);
        autoPlay = readBoolean(unscramble(""), false);
        showBanner = readBoolean(unscramble(""), true);
        showStatus = readBoolean(unscramble(""), true);
        showPlayButton = readBoolean(unscramble(""), true);
        showPauseButton = readBoolean(unscramble(""), true);
        showStopButton = readBoolean(unscramble(""), true);
    }
    
    /**
     * Read a color parameter. If it is missing or invalid, use the default
     * color while the default colors are in effect, else the derived color.
     */
    private Color pickColor(String keyName, Color derivedColor, Color defaultColor) {
        // Example: with a parsed base color, a missing border parameter and a dark base, the
        // border becomes the brighter base; a light base gets a color two steps darker.
        Color result;
        String value = player.getParameter(keyName);
        // result is assigned inside the condition, so it is set only when the value exists and
        // parses.
        if (value == null || (result = parseColor(value)) == null) {
            if (defaultColors) {
                result = defaultColor;
            }
            else {
                result = derivedColor;
            }
        }
        return result;
    }
    
    /**
     * Read a boolean, defaulting to a default boolean
     */
    private boolean readBoolean(String keyName, boolean defaultBoolean) {
        boolean result;
        String value = player.getParameter(keyName);
        // Missing or unrecognized text gives the default, so a typo never flips a switch.
        if (value == null) {
            result = defaultBoolean;
        }
        else if (value.equalsIgnoreCase(unscramble(""))) {
            result = true;
        }
        else if (value.equalsIgnoreCase(unscramble(""))) {
            result = false;
        }        
        else {
            result = defaultBoolean;
        }
        return result;
    }
    
    /**
     * Helper method to convert hex colors to ThemeColor objects.
     */
    private static Color parseColor(String hexValue) {
        // Returns null on NumberFormatException, which callers treat as "keep the current color".
        Color result = null;
        try {
            if (hexValue.startsWith("")) {
                hexValue = hexValue.substring(1);
            }
            // The remaining text is read as base 16, for example FF8000 gives 16744448, which is
            // then wrapped in a ThemeColor.
            result = new ThemeColor(Integer.valueOf(hexValue, 16).intValue());
        } catch (NumberFormatException e) {
        }
        return result;
    }
    
    /**
     * XOR is its own inverse, so running the same key over the output restores the input.
     */
    private static String unscramble(String input ) {        
        char[] toks = input.toCharArray();
        int i = 0;
        // XOR each character with a repeating five-value key
        while (i < toks.length) {
        	int key;
        	// The key cycles with position: index 7 gives 7 % 5 = 2 and uses 127.
        	switch (i%5) {
        	case 0:
        		key = 79;
        		break;
        	case 1:
        		key = 114;
        		break;
        	case 2:
        		key = 127;
        		break;
        	case 3:
        		key = 70;
        		break;
        	default:
        		key = 109;
        		break;
        	}
        	// The key is below 128, so only the low seven bits of each char can change.
        	toks[i] = (char)(toks[i] ^ key);
        	i++;
        }
        return new String(toks);
    }
}
