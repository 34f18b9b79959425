/*
 * Collects string, int and byte constants in one class: action names, dialog kinds, setting keys,
 * two sets of result codes, marker styles, and the choices for the XML view and trigger lines. The
 * class has no methods or state, so nothing here runs. Every field is a static final primitive or
 * String set from a literal, so Java treats each as a compile-time constant and copies its value
 * into every class that reads it. After changing a value, recompile those classes as well, or they
 * keep the old one.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.common;

public class OVSettings {

	/**
	 * Every action value is distinct, and Java string comparison is case-sensitive, so the
	 * lowercase "reopen" of ACTION_REOPEN does not equal "Reopen". A value need not echo its
	 * constant's name, as ACTION_SHOWKEYBOARD and ACTION_HIDEKEYBOARD show, so search for the
	 * constant rather than the text.
	 */
	public final static String ACTION_OPEN = "Open";
	public final static String ACTION_TONEMAP = "Tonemap";
	public final static String ACTION_FIT = "ZoomFit";
	public final static String ACTION_ZOOM = "Zoom";
	public final static String ACTION_ZOOMIN = "ZoomIn";
	public final static String ACTION_ZOOMOUT = "ZoomOut";
	public final static String ACTION_BRIGHTNESS = "Brightness";
	public final static String ACTION_BRIGHTER = "Brighter";
	public final static String ACTION_DARKER = "Darker";
	public final static String ACTION_PASSWORDOK = "PasswordOK";
	public final static String ACTION_PASSWORDCANCEL = "PasswordCancel";
	public final static String ACTION_FILENEXT = "FileNext";
	public final static String ACTION_FILEPREVIOUS = "FilePrevious";
	public final static String ACTION_SETSAVEPLUGIN = "SettingsSetSavePlugin";
	public final static String ACTION_SETPRINTPLUGIN = "SettingsSetPrintPlugin";
	public final static String ACTION_SETINFOPLUGIN = "SettingsSetInfoPlugin";
	public final static String ACTION_SAVE = "Save";
	public final static String ACTION_DISCARD = "Discard";
	public final static String ACTION_CANCEL = "Cancel";
	public final static String ACTION_ANIMOVERLAY = "AnimOverlay";
	public final static String ACTION_ANIMVIOLATORMARKEROVERLAY = "AnimViolatorMarkerOverlay";
	public final static String ACTION_ANIMTRIGGERLINESOVERLAY = "AnimTriggerlinesOverlay";
	public final static String ACTION_ANIMLANESOVERLAY = "AnimLanesOverlay";
	public final static String ACTION_ANIMANPROVERLAY = "AnimANPROverlay";
	public final static String ACTION_SELECTDEFAULTLOADFOLDER = "SelectDefaultLoadFolder";
	public final static String ACTION_SELECTDEFAULTSAVEFOLDER = "SelectDefaultSaveFolder";
	public final static String ACTION_SELECTKEYFOLDER = "SelectKeyFolder";
	public final static String ACTION_SELECTFINGERPRINTS = "SelectFingerprintsFile";
	public final static String ACTION_SETLANGUAGE = "SetLanguage";
	public final static String ACTION_UNDO = "Undo";
	public final static String ACTION_SAVEFRAME = "SaveFrame";
	public final static String ACTION_SAVEVIDEO = "SaveVideo";
	public final static String ACTION_REQUESTVIDEO = "RequestVideo";
	public final static String ACTION_PRINT = "Print";
	public final static String ACTION_PRINTPREVIEW = "PrintPreview";
	public final static String ACTION_PRINTPREVIEWPAGE = "PrintPreviewPage";
	public final static String ACTION_LOADTRUSTEDFINGERPRINTS = "LoadTrustedFingerprints";
	public final static String ACTION_SHOWKEYBOARD = "GimmeSomeKeys";
	public final static String ACTION_HIDEKEYBOARD = "KeyboardGTFO";
	public final static String ACTION_SETVIDEODISCARDLIMIT = "SetVideoDiscardLimit";
	public final static String ACTION_SETINSTANTVIDEOBUFFERING = "SetInstantVideoBuffering";
	public final static String ACTION_SETDATABARPOSITION = "SetDatabarPosition";
	public final static String ACTION_SETSTARTATFIRSTIMAGE = "StartAtFirstImage";
	public final static String ACTION_SETOVERLAY = "Overlay";
	public final static String ACTION_SETFLIPOVERLAY = "FlipOverlay";
	public final static String ACTION_REOPEN = "reopen";
	public final static String ACTION_SETVIOLATORMARKERTYPE = "SetViolatorMarkerType";
	public final static String ACTION_SETXMLVIEWTYPE = "SetXMLViewType";
	public final static String ACTION_SETTRIGGERLINETYPE = "SetTriggerlineType";
	public final static String ACTION_CLOSE = "Close";
	public final static String ACTION_SETHISTORYFILESFOLDERS = "SetHistoryFilesFolders";
	public final static String ACTION_SETHISTORYPOPULARRECENT = "SetHistoryPopularRecent";
	public final static String ACTION_CLEARHISTORY = "HistoryClear";

	/**
	 * Dialog kinds are the consecutive ints 0 to 5 with no gaps and no repeats, so the next free
	 * kind is 6.
	 */
	public final static int DIALOG_OPEN = 0;
	public final static int DIALOG_SAVEIMAGE = 1;
	public final static int DIALOG_SAVEVIDEO = 2;
	public final static int DIALOG_FOLDER = 3;
	public final static int DIALOG_SAVEXML = 4;
	public final static int DIALOG_OPENTXT = 5;
	
	/**
	 * Each setting key is unique among the SETTING_ constants here. Several keys differ from an
	 * action value only in case, such as "startAtFirstImage" versus "StartAtFirstImage" and
	 * "overlay" versus "Overlay", so a case-insensitive match would confuse them. The stored text
	 * is the value, not the name: SETTING_BUFFERVIDEOONOPEN holds "bufferVideoOnLoad".
	 */
	public final static String SETTING_DEFAULTLOADFOLDER = "defaultLoadFolder";
	public final static String SETTING_DEFAULTSAVEFOLDER = "defaultSaveFolder";
	public final static String SETTING_KEYFOLDER = "keyFolder";
	public final static String SETTING_FINGERPRINTS = "trustedfingerprints";
	public final static String SETTING_LANGUAGE = "language";
	public final static String SETTING_SAVEPLUGIN = "savePlugin";
	public final static String SETTING_PRINTPLUGIN = "printPlugin";
	public final static String SETTING_INFOPLUGIN = "infoPlugin";
	public final static String SETTING_WINDOWSTATE = "windowState";
	public final static String SETTING_COMPACTUI = "compactUI";
	public final static String SETTING_DEFAULTIMAGESHIFT = "defaultImageShift";
	public final static String SETTING_DEFAULTVIDEOSHIFT = "defaultVideoShift";
	public final static String SETTING_DEFAULTIMAGEDISCARD = "defaultImageDiscard";
	public final static String SETTING_DEFAULTVIDEODISCARD = "defaultVideoDiscard";
	public final static String SETTING_DEFAULTIMAGEFIT = "defaultImageFit";
	public final static String SETTING_DEFAULTVIDEOFIT = "defaultVideoFit";
	public final static String SETTING_DEFAULTIMAGETONEMAP = "defaultImageTonemap";
	public final static String SETTING_DEFAULTVIDEOTONEMAP = "defaultVideoTonemap";
	public final static String SETTING_VIDEODISCARDLIMIT = "videoDiscardLimit";
	public final static String SETTING_OLDPADLOCKICON = "useoldpadlockicon";
	public final static String SETTING_DATABARSEPARATE201402 = "databarseparate201402";
	public final static String SETTING_DATABARPOSITION = "databarPosition";
	public final static String SETTING_VIRTUALKEYBOARD = "virtualKeyboard";
	public final static String SETTING_BUFFERVIDEOONOPEN = "bufferVideoOnLoad";
	public final static String SETTING_STARTATFIRSTIMAGE = "startAtFirstImage";
	public final static String SETTING_OVERLAY = "overlay";
	public final static String SETTING_FLIPOVERLAY = "flipOverlay";
	public final static String SETTING_OVERLAYBUTTONFUNC = "overlayButtonFunc";
	public final static String SETTING_VIOLATORMARKEROVERLAYBUTTONFUNC = "violatorMarkerOverlayButtonFunc";
	public final static String SETTING_TRIGGERLINESOVERLAYBUTTONFUNC = "triggerlinesOverlayButtonFunc";
	public final static String SETTING_FONTSIZE = "fontsize";
	public final static String SETTING_VIOLATORMARKERTYPE = "violatorMarkerType";
	public final static String SETTING_VIOLATORMARKERHALF = "violatorMarkerHalf";
	public final static String SETTING_HISTORYFILESFOLDERS = "historyFilesFolders";
	public final static String SETTING_HISTORYPOPULARRECENT = "historyPopularRecent";
	public final static String SETTING_TRIGGERLINETYPE = "triggerlineType";
	public final static String SETTING_OVERLAYS = "overlays";
	public final static String SETTING_PRINTOVERLAYS = "printOverlays";
	public final static String SETTING_XMLVIEWTYPE = "xmlViewType";
	public final static String SETTING_NORMALIZATION_LOWPCT = "normalizationLowPct";
	public final static String SETTING_NORMALIZATION_HIGHPCT = "normalizationHighPct";
	
	/**
	 * Support codes use 0 for not yet known, 1 for yes, and negative values for the two "no"
	 * outcomes, so a sign test separates yes (> 0) from unknown (0) and from either refusal (< 0).
	 */
	public final static byte SUPPORT_UNKNOWN = 0;
	public final static byte SUPPORT_YES = 1;
	public final static byte SUPPORT_NO = -1;
	public final static byte SUPPORT_NOTALLOWED = -2;
	
	/**
	 * Execute codes reuse exactly the numbers of the support codes (0, 1, -1, -2), so a bare byte
	 * cannot show which of the two sets it belongs to.
	 */
	public final static byte EXECUTE_UNKNOWN = 0;
	public final static byte EXECUTE_OK = 1;
	public final static byte EXECUTE_FAIL = -1;
	public final static byte EXECUTE_NOTALLOWED = -2;
	
	/**
	 * Marker styles are strings. MARKER_CROSSTANGLE joins the cross and rectangle values with a
	 * plus sign, and MARKER_HALF is the digit string "100" rather than a word, so it is text, not
	 * a number, until parsed.
	 */
	public final static String MARKER_RECTANGLE = "rectangle";
	public final static String MARKER_HALF = "100";
	public final static String MARKER_PLUS = "plus";
	public final static String MARKER_CROSS = "cross";
	public final static String MARKER_CROSSTANGLE = "cross+rectangle";
	public final static String MARKER_DISABLED = "disabled";

	/**
	 * Another setting key, kept apart from the block above but in the same camel-case form, and
	 * distinct from every other key.
	 */
	public final static String SETTING_ADDITIONALWAIT = "additionalWait";
	
	/**
	 * XML view choices are display phrases with spaces and capitals, unlike the keys above, and
	 * each value is the whole phrase including its space.
	 */
	public final static String SETTING_XMLVIEW_RAW = "Raw XML";
	public final static String SETTING_XMLVIEW_EVIDENCEDATA = "Evidence data";
	
	/**
	 * Trigger-line choices are phrases as well. Two of them contain a literal percent sign, which
	 * is plain text here but would be read as a format specifier if used as the pattern of
	 * String.format.
	 */
	public final static String SETTING_TRIGGERLINE_NONE = "None";
	public final static String SETTING_TRIGGERLINE_DEFAULT = "Only triggerline";
	public final static String SETTING_TRIGGERLINE_10PERCENT = "Add 10% markings";
	public final static String SETTING_TRIGGERLINE_ONLY10PERCENT = "Only 10% markings";
}
