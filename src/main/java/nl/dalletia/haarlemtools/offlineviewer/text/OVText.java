/*
 * Stores the viewer's user-facing English texts, each as a plain default String paired with a
 * GSMDTextInfo built from it, grouped as basic dialogs, settings, printing, common choices,
 * plugins, errors, history, find, validation and tooltips. All but one text object are built by
 * field initializers; the about-details text needs the application and library versions, so the
 * constructors build it. getTexts walks the text objects in a fixed order, hands one shared list
 * to addToDefaults on each, and returns that list as an array. The getters return either the
 * default string or the shared text object, and a set of RoundRectButton fields is declared for
 * menu, password and settings buttons.
 */
package nl.dalletia.haarlemtools.offlineviewer.text;

import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextID;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;

/**
 * Nothing here is static. Each OVText builds its own GSMDTextInfo objects through field
 * initializers, which Java runs in textual order before the constructor body, so two instances
 * never share text objects. The about-details field is assigned after every other text, in the
 * constructor body.
 */
public class OVText {
    //<editor-fold defaultstate="collapsed" desc="Variables">
    //basic texts
    private final String gTextDashStr = "---";
    /**
     * The same string is passed as the GSMDTextID input and again as the second GSMDTextInfo
     * argument, so the English wording also serves as the ID input. Rewording this literal changes
     * both at once. The same construction repeats for the fields that follow, apart from the
     * tooltips and the about details.
     */
    private final GSMDTextInfo gTextDash = new GSMDTextInfo(new GSMDTextID(gTextDashStr), gTextDashStr);
    /**
     * Prompt asking the user to click or drag a file. It carries no %s slot, so no values are
     * needed to complete it.
     */
    private final String gTextDropStr = "Click or drag a file here to open";
    private final GSMDTextInfo gTextDrop = new GSMDTextInfo(new GSMDTextID(gTextDropStr), gTextDropStr);
    /**
     * The loading title and its detail line are two separate texts with separate ID inputs, so
     * either wording can change without touching the other.
     */
    private final String gTextWaitTitleStr = "Loading, please wait...";
    private final GSMDTextInfo gTextWaitTitle = new GSMDTextInfo(new GSMDTextID(gTextWaitTitleStr), gTextWaitTitleStr);
    private final String gTextWaitDetailsStr = "This should only take a moment";
    private final GSMDTextInfo gTextWaitDetails = new GSMDTextInfo(new GSMDTextID(gTextWaitDetailsStr), gTextWaitDetailsStr);
    /**
     * Fixed application title for the about texts. Unlike the about details, it takes no version
     * values and is built at field initialization.
     */
    private final String gTextAboutTitleStr = "Offline Viewer (OfflineViewer)";
    private final GSMDTextInfo gTextAboutTitle = new GSMDTextInfo(new GSMDTextID(gTextAboutTitleStr), gTextAboutTitleStr);
    /**
     * Pattern with two %s slots. Both constructors supply two values in the order application
     * version, then library version. If a caller fills it with String.format using those values,
     * app version 2.0 with the one-argument constructor reads 'Version 2.0, library version none'.
     */
    private final String gTextAboutDetailsStr = "Version %s, library version %s";
    /**
     * Left unassigned here because it needs the constructor's version strings. Java requires a
     * blank final field like this to be assigned exactly once on every constructor path, and both
     * constructors below do so.
     */
    private final GSMDTextInfo gTextAboutDetails;
    /**
     * Title and details asking whether changed settings should be saved or discarded. Neither
     * carries a %s slot.
     */
    private final String gTextSettingsWarningTitleStr = "Save changes?";
    private final GSMDTextInfo gTextSettingsWarningTitle = new GSMDTextInfo(new GSMDTextID(gTextSettingsWarningTitleStr), gTextSettingsWarningTitleStr);
    private final String gTextSettingsWarningDetailsStr = "You have made changes to the settings. Do you want to save or discard these changes?";
    private final GSMDTextInfo gTextSettingsWarningDetails = new GSMDTextInfo(new GSMDTextID(gTextSettingsWarningDetailsStr), gTextSettingsWarningDetailsStr);
    private final String gTextPasswordTitleStr = "Password needed";
    private final GSMDTextInfo gTextPasswordTitle = new GSMDTextInfo(new GSMDTextID(gTextPasswordTitleStr), gTextPasswordTitleStr);
    /**
     * One %s slot, placed after 'decrypt'. For example, formatted with 'case1.dat' it reads
     * 'Please provide the key needed to decrypt case1.dat'. The repeat texts below have no slot,
     * so they cannot name the item.
     */
    private final String gTextPasswordDetailsStr = "Please provide the key needed to decrypt %s";
    private final GSMDTextInfo gTextPasswordDetails = new GSMDTextInfo(new GSMDTextID(gTextPasswordDetailsStr), gTextPasswordDetailsStr);
    /**
     * Texts for a further attempt, kept apart from the first password prompt. The title names both
     * an incorrect key and an incorrect password, and the details ask for either a new password or
     * a check that the key is present.
     */
    private final String gTextPasswordRepeatTitleStr = "Incorrect key and/or password";
    private final GSMDTextInfo gTextPasswordRepeatTitle = new GSMDTextInfo(new GSMDTextID(gTextPasswordRepeatTitleStr), gTextPasswordRepeatTitleStr);
    private final String gTextPasswordRepeatDetailsStr = "Please enter another password and/or verify the correct key is available";
    private final GSMDTextInfo gTextPasswordRepeatDetails = new GSMDTextInfo(new GSMDTextID(gTextPasswordRepeatDetailsStr), gTextPasswordRepeatDetailsStr);

    //settings dialog texts
    private final String gTextSettingsDefaultLoadFolderStr = "Start in this folder when opening files";
    private final GSMDTextInfo gTextSettingsDefaultLoadFolder = new GSMDTextInfo(new GSMDTextID(gTextSettingsDefaultLoadFolderStr), gTextSettingsDefaultLoadFolderStr);
    private final String gTextSettingsDefaultSaveFolderStr = "Start in this folder when saving files";
    private final GSMDTextInfo gTextSettingsDefaultSaveFolder = new GSMDTextInfo(new GSMDTextID(gTextSettingsDefaultSaveFolderStr), gTextSettingsDefaultSaveFolderStr);
    private final String gTextSettingsKeyFolderStr = "Use the decryption keys in this folder";
    private final GSMDTextInfo gTextSettingsKeyFolder = new GSMDTextInfo(new GSMDTextID(gTextSettingsKeyFolderStr), gTextSettingsKeyFolderStr);
    /**
     * Label for choosing a fingerprint collection for verification. Like the folder labels above,
     * it is a whole sentence rather than a short caption.
     */
    private final String gTextSettingsFingerprintsStr = "Use this fingerprint collection for verification";
    private final GSMDTextInfo gTextSettingsFingerprints = new GSMDTextInfo(new GSMDTextID(gTextSettingsFingerprintsStr), gTextSettingsFingerprintsStr);
    /**
     * Language label. It is itself a translatable text like the rest, with its own ID input built
     * from the English sentence.
     */
    private final String gTextSettingsLanguageStr = "Display all texts in this language";
    private final GSMDTextInfo gTextSettingsLanguage = new GSMDTextInfo(new GSMDTextID(gTextSettingsLanguageStr), gTextSettingsLanguageStr);
    /**
     * From here to the violator marker, the captions are short phrases rather than full sentences.
     * The choice words shown next to them, such as the five video quality levels, are declared in
     * the common section below.
     */
    private final String gTextSettingsKeyboardStr = "Use on-screen keyboard";
    private final GSMDTextInfo gTextSettingsKeyboard = new GSMDTextInfo(new GSMDTextID(gTextSettingsKeyboardStr), gTextSettingsKeyboardStr);
    private final String gTextSettingsVideoQualityStr = "Video quality";
    private final GSMDTextInfo gTextSettingsVideoQuality = new GSMDTextInfo(new GSMDTextID(gTextSettingsVideoQualityStr), gTextSettingsVideoQualityStr);
    private final String gTextSettingsVideoBufferingStr = "Instant video buffering";
    private final GSMDTextInfo gTextSettingsVideoBuffering = new GSMDTextInfo(new GSMDTextID(gTextSettingsVideoBufferingStr), gTextSettingsVideoBufferingStr);
    private final String gTextSettingsDatabarPositionStr = "Databar position";
    private final GSMDTextInfo gTextSettingsDatabarPosition = new GSMDTextInfo(new GSMDTextID(gTextSettingsDatabarPositionStr), gTextSettingsDatabarPositionStr);
    /**
     * Caption for where an opened file starts. The two choice texts 'Last selection' and 'First
     * image' are declared further down in the common section.
     */
    private final String gTextSettingsOpenFileAtStr = "Open file at";
    private final GSMDTextInfo gTextSettingsOpenFileAt = new GSMDTextInfo(new GSMDTextID(gTextSettingsOpenFileAtStr), gTextSettingsOpenFileAtStr);
    private final String gTextSettingsOverlayStr = "Vehicle indication overlay";
    private final GSMDTextInfo gTextSettingsOverlay = new GSMDTextInfo(new GSMDTextID(gTextSettingsOverlayStr), gTextSettingsOverlayStr);
    private final String gTextSettingsFlipOverlayStr = "Flip overlay vertically";
    private final GSMDTextInfo gTextSettingsFlipOverlay = new GSMDTextInfo(new GSMDTextID(gTextSettingsFlipOverlayStr), gTextSettingsFlipOverlayStr);
    private final String gTextSettingsViolatorMarkerStr = "Violator marker";
    private final GSMDTextInfo gTextSettingsViolatorMarker = new GSMDTextInfo(new GSMDTextID(gTextSettingsViolatorMarkerStr), gTextSettingsViolatorMarkerStr);
    /**
     * Save, print and info each have a plugin label followed by an 'Options' label. The three
     * Options fields hold identical text, so their GSMDTextID objects are built from equal strings
     * even though they are separate objects.
     */
    private final String gTextSettingsSavePluginStr = "Save still images and video frames as";
    private final GSMDTextInfo gTextSettingsSavePlugin = new GSMDTextInfo(new GSMDTextID(gTextSettingsSavePluginStr), gTextSettingsSavePluginStr);
    private final String gTextSettingsSaveOptionsStr = "Options";
    private final GSMDTextInfo gTextSettingsSaveOptions = new GSMDTextInfo(new GSMDTextID(gTextSettingsSaveOptionsStr), gTextSettingsSaveOptionsStr);
    /**
     * Text for the case with no options. It has no placeholder and is a separate object from the
     * three Options labels.
     */
    private final String gTextSettingsNoOptionsStr = "No options available";
    private final GSMDTextInfo gTextSettingsNoOptions = new GSMDTextInfo(new GSMDTextID(gTextSettingsNoOptionsStr), gTextSettingsNoOptionsStr);
    private final String gTextSettingsPrintPluginStr = "Print still images and video frames as";
    private final GSMDTextInfo gTextSettingsPrintPlugin = new GSMDTextInfo(new GSMDTextID(gTextSettingsPrintPluginStr), gTextSettingsPrintPluginStr);
    /**
     * Same wording as the save options label. Editing one does not change the others, because each
     * field has its own literal.
     */
    private final String gTextSettingsPrintOptionsStr = "Options";
    private final GSMDTextInfo gTextSettingsPrintOptions = new GSMDTextInfo(new GSMDTextID(gTextSettingsPrintOptionsStr), gTextSettingsPrintOptionsStr);
    private final String gTextSettingsInfoPluginStr = "Display offence info as";
    private final GSMDTextInfo gTextSettingsInfoPlugin = new GSMDTextInfo(new GSMDTextID(gTextSettingsInfoPluginStr), gTextSettingsInfoPluginStr);
    /**
     * Third 'Options' label, this one for the info plugin. It is identical in text to the save and
     * print options labels.
     */
    private final String gTextSettingsInfoOptionsStr = "Options";
    private final GSMDTextInfo gTextSettingsInfoOptions = new GSMDTextInfo(new GSMDTextID(gTextSettingsInfoOptionsStr), gTextSettingsInfoOptionsStr);
    /**
     * Shortcut editor captions: an action label, a modifiers heading and a key heading, followed
     * by the three modifier key names.
     */
    private final String gTextSettingsShortcutActionStr = "Shortcut for";
    private final GSMDTextInfo gTextSettingsShortcutAction = new GSMDTextInfo(new GSMDTextID(gTextSettingsShortcutActionStr), gTextSettingsShortcutActionStr);
    private final String gTextSettingsShortcutModifiersStr = "Modifiers";
    private final GSMDTextInfo gTextSettingsShortcutModifiers = new GSMDTextInfo(new GSMDTextID(gTextSettingsShortcutModifiersStr), gTextSettingsShortcutModifiersStr);
    private final String gTextSettingsShortcutKeyStr = "Key";
    private final GSMDTextInfo gTextSettingsShortcutKey = new GSMDTextInfo(new GSMDTextID(gTextSettingsShortcutKeyStr), gTextSettingsShortcutKeyStr);
    /**
     * Modifier key names stored as plain words. They are ordinary texts here, with ID inputs and a
     * place in getTexts like any other caption.
     */
    private final String gTextSettingsShortcutALTStr = "Alt";
    private final GSMDTextInfo gTextSettingsShortcutALT = new GSMDTextInfo(new GSMDTextID(gTextSettingsShortcutALTStr), gTextSettingsShortcutALTStr);
    private final String gTextSettingsShortcutCTRLStr = "Ctrl";
    private final GSMDTextInfo gTextSettingsShortcutCTRL = new GSMDTextInfo(new GSMDTextID(gTextSettingsShortcutCTRLStr), gTextSettingsShortcutCTRLStr);
    private final String gTextSettingsShortcutSHIFTStr = "Shift";
    private final GSMDTextInfo gTextSettingsShortcutSHIFT = new GSMDTextInfo(new GSMDTextID(gTextSettingsShortcutSHIFTStr), gTextSettingsShortcutSHIFTStr);

    //print texts
    private final String gTextPrintErrorStr = "Printing error";
    private final GSMDTextInfo gTextPrintError = new GSMDTextInfo(new GSMDTextID(gTextPrintErrorStr), gTextPrintErrorStr);
    private final String gTextPrintErrorDetailsStr = "Cannot print. Reason: %s";
    private final GSMDTextInfo gTextPrintErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextPrintErrorDetailsStr), gTextPrintErrorDetailsStr);

    //common texts
    private final String gTextYesStr = "Yes";
    private final GSMDTextInfo gTextYes = new GSMDTextInfo(new GSMDTextID(gTextYesStr), gTextYesStr);
    private final String gTextNoStr = "No";
    private final GSMDTextInfo gTextNo = new GSMDTextInfo(new GSMDTextID(gTextNoStr), gTextNoStr);
    /**
     * Five quality levels ordered from 'Best (slowest)' to 'Minimal (fastest)'. The speed hints
     * appear only in the wording of the two end levels.
     */
    private final String gTextVideoQualityBestStr = "Best (slowest)";
    private final GSMDTextInfo gTextVideoQualityBest = new GSMDTextInfo(new GSMDTextID(gTextVideoQualityBestStr), gTextVideoQualityBestStr);
    private final String gTextVideoQualityGoodStr = "Good";
    private final GSMDTextInfo gTextVideoQualityGood = new GSMDTextInfo(new GSMDTextID(gTextVideoQualityGoodStr), gTextVideoQualityGoodStr);
    private final String gTextVideoQualityMediumStr = "Medium";
    private final GSMDTextInfo gTextVideoQualityMedium = new GSMDTextInfo(new GSMDTextID(gTextVideoQualityMediumStr), gTextVideoQualityMediumStr);
    private final String gTextVideoQualityLowStr = "Low";
    private final GSMDTextInfo gTextVideoQualityLow = new GSMDTextInfo(new GSMDTextID(gTextVideoQualityLowStr), gTextVideoQualityLowStr);
    private final String gTextVideoQualityMinimalStr = "Minimal (fastest)";
    private final GSMDTextInfo gTextVideoQualityMinimal = new GSMDTextInfo(new GSMDTextID(gTextVideoQualityMinimalStr), gTextVideoQualityMinimalStr);
    /**
     * Four databar placements: automatic, bottom, top and none.
     */
    private final String gTextDatabarAutoStr = "Automatic";
    private final GSMDTextInfo gTextDatabarAuto = new GSMDTextInfo(new GSMDTextID(gTextDatabarAutoStr), gTextDatabarAutoStr);
    private final String gTextDatabarBottomStr = "Bottom";
    private final GSMDTextInfo gTextDatabarBottom = new GSMDTextInfo(new GSMDTextID(gTextDatabarBottomStr), gTextDatabarBottomStr);
    private final String gTextDatabarTopStr = "Top";
    private final GSMDTextInfo gTextDatabarTop = new GSMDTextInfo(new GSMDTextID(gTextDatabarTopStr), gTextDatabarTopStr);
    /**
     * 'None' appears here and again for the overlay choice. The two fields are separate objects
     * built from equal strings, each with its own getter.
     */
    private final String gTextDatabarNoneStr = "None";
    private final GSMDTextInfo gTextDatabarNone = new GSMDTextInfo(new GSMDTextID(gTextDatabarNoneStr), gTextDatabarNoneStr);
    /**
     * The two starting points for an opened file: the last selection or the first image.
     */
    private final String gTextStartAtSelectionStr = "Last selection";
    private final GSMDTextInfo gTextStartAtSelection = new GSMDTextInfo(new GSMDTextID(gTextStartAtSelectionStr), gTextStartAtSelectionStr);
    private final String gTextStartAtStartStr = "First image";
    private final GSMDTextInfo gTextStartAtStart = new GSMDTextInfo(new GSMDTextID(gTextStartAtStartStr), gTextStartAtStartStr);
    /**
     * Five overlay choices, from static to none. 'Highlight moving' is its own text, not built
     * from 'Highlight' and 'Moving'.
     */
    private final String gTextOverlayStaticStr = "Static";
    private final GSMDTextInfo gTextOverlayStatic = new GSMDTextInfo(new GSMDTextID(gTextOverlayStaticStr), gTextOverlayStaticStr);
    private final String gTextOverlayMovingStr = "Moving";
    private final GSMDTextInfo gTextOverlayMoving = new GSMDTextInfo(new GSMDTextID(gTextOverlayMovingStr), gTextOverlayMovingStr);
    private final String gTextOverlayHighlightStr = "Highlight";
    private final GSMDTextInfo gTextOverlayHighlight = new GSMDTextInfo(new GSMDTextID(gTextOverlayHighlightStr), gTextOverlayHighlightStr);
    private final String gTextOverlayHighlightMovingStr = "Highlight moving";
    private final GSMDTextInfo gTextOverlayHighlightMoving = new GSMDTextInfo(new GSMDTextID(gTextOverlayHighlightMovingStr), gTextOverlayHighlightMovingStr);
    /**
     * Second 'None' text, equal in wording to the databar one. Changing this literal leaves the
     * databar text unchanged.
     */
    private final String gTextOverlayNoneStr = "None";
    private final GSMDTextInfo gTextOverlayNone = new GSMDTextInfo(new GSMDTextID(gTextOverlayNoneStr), gTextOverlayNoneStr);
    /**
     * Four violator marker shapes: rectangle, cross, plus, and cross combined with rectangle.
     */
    private final String gTextViolatorMarkerRectangleStr = "Rectangle";
    private final GSMDTextInfo gTextViolatorMarkerRectangle = new GSMDTextInfo(new GSMDTextID(gTextViolatorMarkerRectangleStr), gTextViolatorMarkerRectangleStr);
    private final String gTextViolatorMarkerCrossStr = "Cross";
    private final GSMDTextInfo gTextViolatorMarkerCross = new GSMDTextInfo(new GSMDTextID(gTextViolatorMarkerCrossStr), gTextViolatorMarkerCrossStr);
    private final String gTextViolatorMarkerPlusStr = "Plus";
    private final GSMDTextInfo gTextViolatorMarkerPlus = new GSMDTextInfo(new GSMDTextID(gTextViolatorMarkerPlusStr), gTextViolatorMarkerPlusStr);
    /**
     * The Crosstangle field holds 'Cross and rectangle'. Users see the wording; the field name
     * does not appear in it.
     */
    private final String gTextViolatorMarkerCrosstangleStr = "Cross and rectangle";
    private final GSMDTextInfo gTextViolatorMarkerCrosstangle = new GSMDTextInfo(new GSMDTextID(gTextViolatorMarkerCrosstangleStr), gTextViolatorMarkerCrosstangleStr);

    //plugin texts
    private final String gTextPluginNotFoundTitleStr = "Plugin not found";
    private final GSMDTextInfo gTextPluginNotFoundTitle = new GSMDTextInfo(new GSMDTextID(gTextPluginNotFoundTitleStr), gTextPluginNotFoundTitleStr);
    /**
     * Two %s slots: the plugin name first, then the reason. For example, 'pdf' and 'class missing'
     * formatted in that order give "Plugin 'pdf' could not be found. Reason: class missing".
     */
    private final String gTextPluginNotFoundDetailsStr = "Plugin '%s' could not be found. Reason: %s";
    private final GSMDTextInfo gTextPluginNotFoundDetails = new GSMDTextInfo(new GSMDTextID(gTextPluginNotFoundDetailsStr), gTextPluginNotFoundDetailsStr);
    private final String gTextPluginInvalidTitleStr = "Plugin not valid";
    private final GSMDTextInfo gTextPluginInvalidTitle = new GSMDTextInfo(new GSMDTextID(gTextPluginInvalidTitleStr), gTextPluginInvalidTitleStr);
    /**
     * The first slot takes a JAR file name rather than a plugin name, and the second takes the
     * reason. Supplying the values in the wrong order swaps them in the sentence.
     */
    private final String gTextPluginInvalidDetailsStr = "JAR file '%s' is not a valid OfflineViewer plugin. Reason: %s";
    private final GSMDTextInfo gTextPluginInvalidDetails = new GSMDTextInfo(new GSMDTextID(gTextPluginInvalidDetailsStr), gTextPluginInvalidDetailsStr);
    private final String gTextPluginFailedTitleStr = "Plugin cannot be loaded";
    private final GSMDTextInfo gTextPluginFailedTitle = new GSMDTextInfo(new GSMDTextID(gTextPluginFailedTitleStr), gTextPluginFailedTitleStr);
    /**
     * Same two-slot layout as the not-found details: plugin name, then reason.
     */
    private final String gTextPluginFailedDetailsStr = "Plugin '%s' could not be loaded. Reason: %s";
    private final GSMDTextInfo gTextPluginFailedDetails = new GSMDTextInfo(new GSMDTextID(gTextPluginFailedDetailsStr), gTextPluginFailedDetailsStr);
    /**
     * Names for the built-in save, print and info choices. They carry no placeholders and are
     * separate from the settings captions that introduce each choice.
     */
    private final String gTextDefaultSavePluginStr = "Single JPEG image";
    private final GSMDTextInfo gTextDefaultSavePlugin = new GSMDTextInfo(new GSMDTextID(gTextDefaultSavePluginStr), gTextDefaultSavePluginStr);
    private final String gTextDefaultPrintPluginStr = "All still images, one per page";
    private final GSMDTextInfo gTextDefaultPrintPlugin = new GSMDTextInfo(new GSMDTextID(gTextDefaultPrintPluginStr), gTextDefaultPrintPluginStr);
    private final String gTextDefaultInfoPluginStr = "XML only";
    private final GSMDTextInfo gTextDefaultInfoPlugin = new GSMDTextInfo(new GSMDTextID(gTextDefaultInfoPluginStr), gTextDefaultInfoPluginStr);

    //errors texts
    private final String gTextXMLParserErrorStr = "XML parsing error";
    private final GSMDTextInfo gTextXMLParserError = new GSMDTextInfo(new GSMDTextID(gTextXMLParserErrorStr), gTextXMLParserErrorStr);
    private final String gTextXMLParserErrorDetailsStr = "XML parsing error. Reason: %s";
    private final GSMDTextInfo gTextXMLParserErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextXMLParserErrorDetailsStr), gTextXMLParserErrorDetailsStr);
    /**
     * For example, 'Cannot open file. Reason: %s' filled with 'access denied' reads 'Cannot open
     * file. Reason: access denied'.
     */
    private final String gTextOpenErrorStr = "Cannot open file";
    private final GSMDTextInfo gTextOpenError = new GSMDTextInfo(new GSMDTextID(gTextOpenErrorStr), gTextOpenErrorStr);
    private final String gTextOpenErrorDetailsStr = "Cannot open file. Reason: %s";
    private final GSMDTextInfo gTextOpenErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextOpenErrorDetailsStr), gTextOpenErrorDetailsStr);
    private final String gTextImageErrorStr = "Error displaying image";
    private final GSMDTextInfo gTextImageError = new GSMDTextInfo(new GSMDTextID(gTextImageErrorStr), gTextImageErrorStr);
    private final String gTextImageErrorDetailsStr = "Error displaying image. Reason: %s";
    private final GSMDTextInfo gTextImageErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextImageErrorDetailsStr), gTextImageErrorDetailsStr);
    private final String gTextVideoErrorStr = "Error displaying video";
    private final GSMDTextInfo gTextVideoError = new GSMDTextInfo(new GSMDTextID(gTextVideoErrorStr), gTextVideoErrorStr);
    private final String gTextVideoErrorDetailsStr = "Error displaying video. Reason: %s";
    private final GSMDTextInfo gTextVideoErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextVideoErrorDetailsStr), gTextVideoErrorDetailsStr);
    /**
     * Startup error for the media library, in the same title and details layout as the other
     * errors, with one %s slot for the reason.
     */
    private final String gTextStartErrorStr = "Cannot load DALLETIA Media Library";
    private final GSMDTextInfo gTextStartError = new GSMDTextInfo(new GSMDTextID(gTextStartErrorStr), gTextStartErrorStr);
    private final String gTextStartErrorDetailsStr = "Cannot load DALLETIA Media Library. Reason: %s";
    private final GSMDTextInfo gTextStartErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextStartErrorDetailsStr), gTextStartErrorDetailsStr);
    private final String gTextSaveVideoErrorStr = "Cannot save video";
    private final GSMDTextInfo gTextSaveVideoError = new GSMDTextInfo(new GSMDTextID(gTextSaveVideoErrorStr), gTextSaveVideoErrorStr);
    private final String gTextSaveVideoErrorDetailsStr = "Cannot save video. Reason: %s";
    private final GSMDTextInfo gTextSaveVideoErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextSaveVideoErrorDetailsStr), gTextSaveVideoErrorDetailsStr);
    private final String gTextSaveImageErrorStr = "Cannot save image";
    private final GSMDTextInfo gTextSaveImageError = new GSMDTextInfo(new GSMDTextID(gTextSaveImageErrorStr), gTextSaveImageErrorStr);
    private final String gTextSaveImageErrorDetailsStr = "Cannot save image. Reason: %s";
    private final GSMDTextInfo gTextSaveImageErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextSaveImageErrorDetailsStr), gTextSaveImageErrorDetailsStr);
    private final String gTextSaveXMLErrorStr = "Cannot save XML";
    private final GSMDTextInfo gTextSaveXMLError = new GSMDTextInfo(new GSMDTextID(gTextSaveXMLErrorStr), gTextSaveXMLErrorStr);
    private final String gTextSaveXMLErrorDetailsStr = "Cannot save XML. Reason: %s";
    private final GSMDTextInfo gTextSaveXMLErrorDetails = new GSMDTextInfo(new GSMDTextID(gTextSaveXMLErrorDetailsStr), gTextSaveXMLErrorDetailsStr);
    /**
     * The empty-file warning breaks that layout: its details text has no %s slot and explains the
     * problem in full.
     */
    private final String gTextEmptyFileWarningStr = "No images, video or XML found";
    private final GSMDTextInfo gTextEmptyFileWarning = new GSMDTextInfo(new GSMDTextID(gTextEmptyFileWarningStr), gTextEmptyFileWarningStr);
    private final String gTextEmptyFileWarningDetailsStr = "This file does not contain any valid images, video or XML streams";
    private final GSMDTextInfo gTextEmptyFileWarningDetails = new GSMDTextInfo(new GSMDTextID(gTextEmptyFileWarningDetailsStr), gTextEmptyFileWarningDetailsStr);
    /**
     * Captions for choosing which XMLs to save and whether to save them as one file. They sit in
     * the error group but are not error messages.
     */
    private final String gTextSelectXMLsStr = "Select which XMLs to save";
    private final GSMDTextInfo gTextSelectXMLs = new GSMDTextInfo(new GSMDTextID(gTextSelectXMLsStr), gTextSelectXMLsStr);
    private final String gTextSaveAsSingleFileStr = "Save as single file";
    private final GSMDTextInfo gTextSaveAsSingleFile = new GSMDTextInfo(new GSMDTextID(gTextSaveAsSingleFileStr), gTextSaveAsSingleFileStr);

    //history dialog texts
    private final String gTextHistoryStr = "History";
    private final GSMDTextInfo gTextHistory = new GSMDTextInfo(new GSMDTextID(gTextHistoryStr), gTextHistoryStr);
    /**
     * Four list headings that combine recent or popular with files or folders.
     */
    private final String gTextHistoryRecentFilesStr = "Recent files";
    private final GSMDTextInfo gTextHistoryRecentFiles = new GSMDTextInfo(new GSMDTextID(gTextHistoryRecentFilesStr), gTextHistoryRecentFilesStr);
    private final String gTextHistoryPopularFilesStr = "Popular files";
    private final GSMDTextInfo gTextHistoryPopularFiles = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularFilesStr), gTextHistoryPopularFilesStr);
    private final String gTextHistoryRecentFoldersStr = "Recent folders";
    private final GSMDTextInfo gTextHistoryRecentFolders = new GSMDTextInfo(new GSMDTextID(gTextHistoryRecentFoldersStr), gTextHistoryRecentFoldersStr);
    private final String gTextHistoryPopularFoldersStr = "Popular folders";
    private final GSMDTextInfo gTextHistoryPopularFolders = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularFoldersStr), gTextHistoryPopularFoldersStr);
    /**
     * View choices: files, folders, both, and both inverted.
     */
    private final String gTextHistoryFilesStr = "Files";
    private final GSMDTextInfo gTextHistoryFiles = new GSMDTextInfo(new GSMDTextID(gTextHistoryFilesStr), gTextHistoryFilesStr);
    private final String gTextHistoryFoldersStr = "Folders";
    private final GSMDTextInfo gTextHistoryFolders = new GSMDTextInfo(new GSMDTextID(gTextHistoryFoldersStr), gTextHistoryFoldersStr);
    private final String gTextHistoryFilesAndFoldersStr = "Files and folders";
    private final GSMDTextInfo gTextHistoryFilesAndFolders = new GSMDTextInfo(new GSMDTextID(gTextHistoryFilesAndFoldersStr), gTextHistoryFilesAndFoldersStr);
    private final String gTextHistoryFilesAndFoldersInvertedStr = "Files and folders (inverted)";
    private final GSMDTextInfo gTextHistoryFilesAndFoldersInverted = new GSMDTextInfo(new GSMDTextID(gTextHistoryFilesAndFoldersInvertedStr), gTextHistoryFilesAndFoldersInvertedStr);
    /**
     * Ranking choices. The PopularAndRecent field holds 'Recent and popular', the reverse order of
     * its name.
     */
    private final String gTextHistoryRecentStr = "Recent";
    private final GSMDTextInfo gTextHistoryRecent = new GSMDTextInfo(new GSMDTextID(gTextHistoryRecentStr), gTextHistoryRecentStr);
    private final String gTextHistoryPopularStr = "Popular";
    private final GSMDTextInfo gTextHistoryPopular = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularStr), gTextHistoryPopularStr);
    private final String gTextHistoryPopularAndRecentStr = "Recent and popular";
    private final GSMDTextInfo gTextHistoryPopularAndRecent = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularAndRecentStr), gTextHistoryPopularAndRecentStr);
    /**
     * Five time ranges for popularity, from 'Today' to 'All time'.
     */
    private final String gTextHistoryPopularTodayStr = "Today";
    private final GSMDTextInfo gTextHistoryPopularToday = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularTodayStr), gTextHistoryPopularTodayStr);
    private final String gTextHistoryPopularThisWeekStr = "This week";
    private final GSMDTextInfo gTextHistoryPopularThisWeek = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularThisWeekStr), gTextHistoryPopularThisWeekStr);
    private final String gTextHistoryPopularThisMonthStr = "This month";
    private final GSMDTextInfo gTextHistoryPopularThisMonth = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularThisMonthStr), gTextHistoryPopularThisMonthStr);
    private final String gTextHistoryPopularThisYearStr = "This year";
    private final GSMDTextInfo gTextHistoryPopularThisYear = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularThisYearStr), gTextHistoryPopularThisYearStr);
    private final String gTextHistoryPopularAllTimeStr = "All time";
    private final GSMDTextInfo gTextHistoryPopularAllTime = new GSMDTextInfo(new GSMDTextID(gTextHistoryPopularAllTimeStr), gTextHistoryPopularAllTimeStr);

    //find text
    private final String gTextFindNoMatchesStr = "Not found";
    private final GSMDTextInfo gTextFindNoMatches = new GSMDTextInfo(new GSMDTextID(gTextFindNoMatchesStr), gTextFindNoMatchesStr);

    // Validation texts
    private final String gTextIncompleteFileStr = "Incomplete file or file not fully downloaded";
    private final GSMDTextInfo gTextIncompleteFile = new GSMDTextInfo(new GSMDTextID(gTextIncompleteFileStr), gTextIncompleteFileStr);
    private final String gTextIncompleteFileDetailsStr = "File is missing content at the end, likely due to incomplete download or interrupted transfer while copying/moving";
    private final GSMDTextInfo gTextIncompleteFileDetails = new GSMDTextInfo(new GSMDTextID(gTextIncompleteFileDetailsStr), gTextIncompleteFileDetailsStr);
    private final String gTextInvalidFileStr = "Missing or invalid content";
    private final GSMDTextInfo gTextInvalidFile = new GSMDTextInfo(new GSMDTextID(gTextInvalidFileStr), gTextInvalidFileStr);
    private final String gTextInvalidFileDetailsStr = "File contains invalid content, or some of its content is missing. Please see below for more details";
    private final GSMDTextInfo gTextInvalidFileDetails = new GSMDTextInfo(new GSMDTextID(gTextInvalidFileDetailsStr), gTextInvalidFileDetailsStr);

    //tooltips
    private final String gTextTooltipAboutStr = "About";
    private final GSMDTextInfo gTextTooltipAbout = new GSMDTextInfo(new GSMDTextID(gTextTooltipAboutStr));
    private final String gTextTooltipBrightenStr = "Brighten image";
    private final GSMDTextInfo gTextTooltipBrighten = new GSMDTextInfo(new GSMDTextID(gTextTooltipBrightenStr));
    private final String gTextTooltipOpenStr = "Open";
    private final GSMDTextInfo gTextTooltipOpen = new GSMDTextInfo(new GSMDTextID(gTextTooltipOpenStr));
    private final String gTextTooltipSaveStr = "Save";
    private final GSMDTextInfo gTextTooltipSave = new GSMDTextInfo(new GSMDTextID(gTextTooltipSaveStr));
    private final String gTextTooltipSettingsStr = "Settings";
    private final GSMDTextInfo gTextTooltipSettings = new GSMDTextInfo(new GSMDTextID(gTextTooltipSettingsStr));
    private final String gTextTooltipUndoStr = "Undo";
    private final GSMDTextInfo gTextTooltipUndo = new GSMDTextInfo(new GSMDTextID(gTextTooltipUndoStr));
    private final String gTextTooltipTonemapStr = "Tonemap";
    private final GSMDTextInfo gTextTooltipTonemap = new GSMDTextInfo(new GSMDTextID(gTextTooltipTonemapStr));
    private final String gTextTooltipDarkenStr = "Darken image";
    private final GSMDTextInfo gTextTooltipDarken = new GSMDTextInfo(new GSMDTextID(gTextTooltipDarkenStr));
    private final String gTextTooltipCloseStr = "Open recent file";
    private final GSMDTextInfo gTextTooltipClose = new GSMDTextInfo(new GSMDTextID(gTextTooltipCloseStr));
    private final String gTextTooltipDiscardStr = "Cancel";
    private final GSMDTextInfo gTextTooltipDiscard = new GSMDTextInfo(new GSMDTextID(gTextTooltipDiscardStr));
    /**
     * Same wording as the general Settings tooltip, but a separate object with its own field and
     * getter.
     */
    private final String gTextTooltipInfoSettingsStr = "Settings";
    private final GSMDTextInfo gTextTooltipInfoSettings = new GSMDTextInfo(new GSMDTextID(gTextTooltipInfoSettingsStr));
    private final String gTextTooltipFileNextStr = "Next file";
    private final GSMDTextInfo gTextTooltipFileNext = new GSMDTextInfo(new GSMDTextID(gTextTooltipFileNextStr));
    private final String gTextTooltipFilePreviousStr = "Previous file";
    private final GSMDTextInfo gTextTooltipFilePrevious = new GSMDTextInfo(new GSMDTextID(gTextTooltipFilePreviousStr));
    private final String gTextTooltipHistoryClearStr = "Clear history";
    private final GSMDTextInfo gTextTooltipHistoryClear = new GSMDTextInfo(new GSMDTextID(gTextTooltipHistoryClearStr));
    private final String gTextTooltipHistogramStr = "Histogram";
    private final GSMDTextInfo gTextTooltipHistogram = new GSMDTextInfo(new GSMDTextID(gTextTooltipHistogramStr));
    /**
     * Overlay tooltips: a general overlay switch, then lanes, ANPR, violator marker and
     * triggerline.
     */
    private final String gTextTooltipOverlayStr = "Enable showing of overlays";
    private final GSMDTextInfo gTextTooltipOverlay = new GSMDTextInfo(new GSMDTextID(gTextTooltipOverlayStr));
    private final String gTextTooltipOverlayLanesStr = "Enable lanes overlay";
    private final GSMDTextInfo gTextTooltipOverlayLanes = new GSMDTextInfo(new GSMDTextID(gTextTooltipOverlayLanesStr));
    private final String gTextTooltipOverlayANPRStr = "Enable ANPR overlay";
    private final GSMDTextInfo gTextTooltipOverlayANPR = new GSMDTextInfo(new GSMDTextID(gTextTooltipOverlayANPRStr));
    private final String gTextTooltipOverlayVMStr = "Enable violator marker overlay";
    private final GSMDTextInfo gTextTooltipOverlayVM = new GSMDTextInfo(new GSMDTextID(gTextTooltipOverlayVMStr));
    private final String gTextTooltipOverlayTriggerlineStr = "Enable triggerline overlay";
    private final GSMDTextInfo gTextTooltipOverlayTriggerline = new GSMDTextInfo(new GSMDTextID(gTextTooltipOverlayTriggerlineStr));
    private final String gTextTooltipPrintStr = "Print";
    private final GSMDTextInfo gTextTooltipPrint = new GSMDTextInfo(new GSMDTextID(gTextTooltipPrintStr));
    /**
     * Zoom tooltips for fit, in and out, built like the other tooltips from the ID alone.
     */
    private final String gTextTooltipZoomfitStr = "Zoom fit";
    private final GSMDTextInfo gTextTooltipZoomfit = new GSMDTextInfo(new GSMDTextID(gTextTooltipZoomfitStr));
    private final String gTextTooltipZoomInStr = "Zoom in";
    private final GSMDTextInfo gTextTooltipZoomIn = new GSMDTextInfo(new GSMDTextID(gTextTooltipZoomInStr));
    private final String gTextTooltipZoomOutStr = "Zoom out";
    private final GSMDTextInfo gTextTooltipZoomOut = new GSMDTextInfo(new GSMDTextID(gTextTooltipZoomOutStr));

    //menu buttons
    public RoundRectButton btnMenuPrint, btnMenuPrintPreviewLandscape, btnMenuPrintPreviewPortrait, btnMenuPrintSettings;
    /**
     * The menu buttons are public and non-final, so other code reads and assigns them directly. As
     * reference fields, they hold null until something assigns them.
     */
    public RoundRectButton btnMenuSave, btnMenuSaveFrame, btnMenuSaveSettings, btnMenuSaveVideo;
    public RoundRectButton btnMenuVideoNext, btnMenuVideoPrevious, btnMenuVideoPlayPause, btnMenuVideoRepeat;
    public RoundRectButton btnMenuSettings, btnMenuSettingsLo, btnMenuShortcuts;
    public RoundRectButton btnMenuXMLFind;
    public RoundRectButton btnMenuZoomFit, btnMenuZoomIn, btnMenuZoomOut;
    public RoundRectButton btnMenuTonemap, btnMenuUndo;

    //password and settings panel buttons
    private RoundRectButton btnPasswordCancel, btnPasswordOK;
    /**
     * Like the password buttons above, these are private and non-final and hold null until
     * assigned. Code outside OVText cannot reach them.
     */
    private RoundRectButton btnSettingsSelectDefaultLoadFolder, btnSettingsSelectDefaultSaveFolder, btnSettingsSelectFingerprintsFile, btnSettingsSelectKeyFolder, btnSettingsWarningCancel, btnSettingsWarningSave;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Constructors">
    public OVText(String aAppVersion) {
        // The one-argument form has no library version and passes the literal 'none' in its place.
        // Once formatted, the about details then end in 'library version none'.
        gTextAboutDetails = new GSMDTextInfo(new GSMDTextID(gTextAboutDetailsStr), gTextAboutDetailsStr, aAppVersion, "none");
    }

    public OVText(String aAppVersion, String aLibVersion) {
        // Passes both versions on unchanged. This constructor does not check them, so a null
        // aLibVersion reaches GSMDTextInfo as null.
        gTextAboutDetails = new GSMDTextInfo(new GSMDTextID(gTextAboutDetailsStr), gTextAboutDetailsStr, aAppVersion, aLibVersion);
    }
    //</editor-fold>

    /**
     * @return list of strings representing the default text strings for
     * translations
     */
    public String[] getTexts() {
        // One list is shared by all the addToDefaults calls below, so entries build up in call
        // order, and that order is what the returned array keeps.
        ArrayList<String> lTexts = new ArrayList<>();
        // The order here follows the groups but not the exact field order. In the basic group, for
        // example, the about and wait texts add their details before their titles.
        gTextDash.addToDefaults(lTexts);
        gTextDrop.addToDefaults(lTexts);

        // The about details are added with the versions the constructor already supplied, so the
        // result of getTexts depends on which constructor built this instance.
        gTextAboutDetails.addToDefaults(lTexts);
        gTextAboutTitle.addToDefaults(lTexts);
        gTextWaitDetails.addToDefaults(lTexts);
        gTextWaitTitle.addToDefaults(lTexts);
        gTextSettingsWarningDetails.addToDefaults(lTexts);
        gTextSettingsWarningTitle.addToDefaults(lTexts);
        gTextPasswordDetails.addToDefaults(lTexts);
        gTextPasswordRepeatDetails.addToDefaults(lTexts);
        gTextPasswordTitle.addToDefaults(lTexts);
        gTextPasswordRepeatTitle.addToDefaults(lTexts);

        // Settings labels start here. Each call passes the same list, so adding a new settings
        // text means adding a call in this run at the position it should take in the array.
        gTextSettingsDefaultLoadFolder.addToDefaults(lTexts);
        gTextSettingsDefaultSaveFolder.addToDefaults(lTexts);
        gTextSettingsKeyFolder.addToDefaults(lTexts);
        gTextSettingsFingerprints.addToDefaults(lTexts);
        gTextSettingsLanguage.addToDefaults(lTexts);
        gTextSettingsSavePlugin.addToDefaults(lTexts);
        // The three 'Options' texts are each passed in. getTexts does not remove equal strings
        // itself, so whether the list ends up with one or three 'Options' entries depends on
        // addToDefaults.
        gTextSettingsSaveOptions.addToDefaults(lTexts);
        gTextSettingsNoOptions.addToDefaults(lTexts);
        gTextSettingsPrintPlugin.addToDefaults(lTexts);
        gTextSettingsPrintOptions.addToDefaults(lTexts);
        gTextSettingsInfoPlugin.addToDefaults(lTexts);
        gTextSettingsInfoOptions.addToDefaults(lTexts);
        // Shortcut captions and the three modifier names, in the same order as their declarations.
        gTextSettingsShortcutAction.addToDefaults(lTexts);
        gTextSettingsShortcutModifiers.addToDefaults(lTexts);
        gTextSettingsShortcutKey.addToDefaults(lTexts);
        gTextSettingsShortcutALT.addToDefaults(lTexts);
        gTextSettingsShortcutCTRL.addToDefaults(lTexts);
        gTextSettingsShortcutSHIFT.addToDefaults(lTexts);
        // The print error texts sit inside the settings run, between the modifier names and the
        // remaining settings captions. Moving these calls changes their position in the returned
        // array.
        gTextPrintError.addToDefaults(lTexts);
        gTextPrintErrorDetails.addToDefaults(lTexts);

        // The remaining settings captions, from keyboard to violator marker, are added after the
        // print texts.
        gTextSettingsKeyboard.addToDefaults(lTexts);
        gTextSettingsVideoQuality.addToDefaults(lTexts);
        gTextSettingsVideoBuffering.addToDefaults(lTexts);
        gTextSettingsDatabarPosition.addToDefaults(lTexts);
        gTextSettingsOpenFileAt.addToDefaults(lTexts);
        gTextSettingsOverlay.addToDefaults(lTexts);
        gTextSettingsFlipOverlay.addToDefaults(lTexts);
        gTextSettingsViolatorMarker.addToDefaults(lTexts);

        // Common choice texts, in the same order as their declarations, including the second
        // 'None' for overlays.
        gTextYes.addToDefaults(lTexts);
        gTextNo.addToDefaults(lTexts);
        gTextVideoQualityBest.addToDefaults(lTexts);
        gTextVideoQualityGood.addToDefaults(lTexts);
        gTextVideoQualityMedium.addToDefaults(lTexts);
        gTextVideoQualityLow.addToDefaults(lTexts);
        gTextVideoQualityMinimal.addToDefaults(lTexts);
        gTextDatabarAuto.addToDefaults(lTexts);
        gTextDatabarBottom.addToDefaults(lTexts);
        gTextDatabarTop.addToDefaults(lTexts);
        gTextDatabarNone.addToDefaults(lTexts);
        gTextStartAtSelection.addToDefaults(lTexts);
        gTextStartAtStart.addToDefaults(lTexts);
        gTextOverlayStatic.addToDefaults(lTexts);
        gTextOverlayMoving.addToDefaults(lTexts);
        gTextOverlayHighlight.addToDefaults(lTexts);
        gTextOverlayHighlightMoving.addToDefaults(lTexts);
        gTextOverlayNone.addToDefaults(lTexts);
        gTextViolatorMarkerRectangle.addToDefaults(lTexts);
        gTextViolatorMarkerCross.addToDefaults(lTexts);
        gTextViolatorMarkerPlus.addToDefaults(lTexts);
        gTextViolatorMarkerCrosstangle.addToDefaults(lTexts);

        // Plugin texts: the three title and details pairs, then the three default plugin names.
        gTextPluginNotFoundTitle.addToDefaults(lTexts);
        gTextPluginNotFoundDetails.addToDefaults(lTexts);
        gTextPluginInvalidTitle.addToDefaults(lTexts);
        gTextPluginInvalidDetails.addToDefaults(lTexts);
        gTextPluginFailedTitle.addToDefaults(lTexts);
        gTextPluginFailedDetails.addToDefaults(lTexts);
        gTextDefaultSavePlugin.addToDefaults(lTexts);
        gTextDefaultPrintPlugin.addToDefaults(lTexts);
        gTextDefaultInfoPlugin.addToDefaults(lTexts);

        // Error pairs, title then details for each, ending with the empty-file warning.
        gTextXMLParserError.addToDefaults(lTexts);
        gTextXMLParserErrorDetails.addToDefaults(lTexts);
        gTextOpenError.addToDefaults(lTexts);
        gTextOpenErrorDetails.addToDefaults(lTexts);
        gTextImageError.addToDefaults(lTexts);
        gTextImageErrorDetails.addToDefaults(lTexts);
        gTextVideoError.addToDefaults(lTexts);
        gTextVideoErrorDetails.addToDefaults(lTexts);
        gTextStartError.addToDefaults(lTexts);
        gTextStartErrorDetails.addToDefaults(lTexts);
        gTextSaveVideoError.addToDefaults(lTexts);
        gTextSaveVideoErrorDetails.addToDefaults(lTexts);
        gTextSaveImageError.addToDefaults(lTexts);
        gTextSaveImageErrorDetails.addToDefaults(lTexts);
        gTextSaveXMLError.addToDefaults(lTexts);
        gTextSaveXMLErrorDetails.addToDefaults(lTexts);
        gTextEmptyFileWarning.addToDefaults(lTexts);
        gTextEmptyFileWarningDetails.addToDefaults(lTexts);

        // Save choice captions added right after the errors, matching where they are declared.
        gTextSelectXMLs.addToDefaults(lTexts);
        gTextSaveAsSingleFile.addToDefaults(lTexts);

        // History texts. They are added here in declaration order, although their getters further
        // down are arranged in a different order.
        gTextHistory.addToDefaults(lTexts);
        gTextHistoryRecentFiles.addToDefaults(lTexts);
        gTextHistoryPopularFiles.addToDefaults(lTexts);
        gTextHistoryRecentFolders.addToDefaults(lTexts);
        gTextHistoryPopularFolders.addToDefaults(lTexts);
        gTextHistoryFiles.addToDefaults(lTexts);
        gTextHistoryFolders.addToDefaults(lTexts);
        gTextHistoryFilesAndFolders.addToDefaults(lTexts);
        gTextHistoryFilesAndFoldersInverted.addToDefaults(lTexts);
        gTextHistoryRecent.addToDefaults(lTexts);
        gTextHistoryPopular.addToDefaults(lTexts);
        gTextHistoryPopularAndRecent.addToDefaults(lTexts);
        gTextHistoryPopularToday.addToDefaults(lTexts);
        gTextHistoryPopularThisWeek.addToDefaults(lTexts);
        gTextHistoryPopularThisMonth.addToDefaults(lTexts);
        gTextHistoryPopularThisYear.addToDefaults(lTexts);
        gTextHistoryPopularAllTime.addToDefaults(lTexts);

        // Find and validation texts are added next. The validation group adds incomplete-file
        // texts before invalid-file texts, matching their declarations.
        gTextFindNoMatches.addToDefaults(lTexts);

        // Validation texts
        gTextIncompleteFile.addToDefaults(lTexts);
        gTextIncompleteFileDetails.addToDefaults(lTexts);
        gTextInvalidFile.addToDefaults(lTexts);
        gTextInvalidFileDetails.addToDefaults(lTexts);

        // Tooltips are added in a different order from their declarations; for example, About
        // comes after Tonemap. Only the calls here decide the array order.
        gTextTooltipBrighten.addToDefaults(lTexts);
        gTextTooltipDarken.addToDefaults(lTexts);
        gTextTooltipDiscard.addToDefaults(lTexts);
        gTextTooltipOpen.addToDefaults(lTexts);
        gTextTooltipSave.addToDefaults(lTexts);
        gTextTooltipSettings.addToDefaults(lTexts);
        gTextTooltipUndo.addToDefaults(lTexts);
        gTextTooltipTonemap.addToDefaults(lTexts);
        gTextTooltipAbout.addToDefaults(lTexts);
        gTextTooltipClose.addToDefaults(lTexts);
        gTextTooltipFileNext.addToDefaults(lTexts);
        gTextTooltipFilePrevious.addToDefaults(lTexts);
        gTextTooltipOverlayLanes.addToDefaults(lTexts);
        gTextTooltipOverlayANPR.addToDefaults(lTexts);
        gTextTooltipOverlayVM.addToDefaults(lTexts);
        gTextTooltipOverlayTriggerline.addToDefaults(lTexts);
        gTextTooltipOverlay.addToDefaults(lTexts);
        gTextTooltipPrint.addToDefaults(lTexts);
        gTextTooltipZoomfit.addToDefaults(lTexts);
        gTextTooltipZoomIn.addToDefaults(lTexts);
        gTextTooltipZoomOut.addToDefaults(lTexts);

        // The array is sized exactly to the list. ArrayList.toArray fills an array that is large
        // enough in place, so sData is the array returned, with no trailing nulls. An empty list
        // would give a zero-length array.
        String sData[] = new String[lTexts.size()];
        lTexts.toArray(sData);
        return sData;
    }

    //<editor-fold defaultstate="collapsed" desc="Default and text getters">
    //basics
    public String getDefaultTextDash() {
        // Default getters return the raw English literal, with any %s slots unfilled. The matching
        // getText getter returns the GSMDTextInfo built from the same literal.
        return gTextDashStr;
    }

    public GSMDTextInfo getTextDash() {
        // Returns the same object on every call, because the field is final and set once per
        // instance, so all callers share it.
        return gTextDash;
    }

    public String getDefaultTextDrop() {
        // Returns the drop prompt as written, with no placeholder to fill.
        return gTextDropStr;
    }

    public GSMDTextInfo getTextDrop() {
        return gTextDrop;
    }

    public String getDefaultTextWaitTitle() {
        // Returns the loading title literal; the detail line has its own getter.
        return gTextWaitTitleStr;
    }

    public GSMDTextInfo getTextWaitTitle() {
        return gTextWaitTitle;
    }

    public String getDefaultTextWaitDetails() {
        return gTextWaitDetailsStr;
    }

    public GSMDTextInfo getTextWaitDetails() {
        return gTextWaitDetails;
    }

    public String getDefaultTextAboutTitle() {
        // Returns the fixed about title, which needs no version values.
        return gTextAboutTitleStr;
    }

    public GSMDTextInfo getTextAboutTitle() {
        return gTextAboutTitle;
    }

    public String getDefaultTextAboutDetails() {
        // Returns the pattern with both %s slots unfilled. The version values were passed to the
        // GSMDTextInfo and are not kept in any String field here.
        return gTextAboutDetailsStr;
    }

    public GSMDTextInfo getTextAboutDetails() {
        // Returns the object the constructor built from the versions. The field is final, so the
        // versions cannot be swapped on this instance; other versions need a new OVText.
        return gTextAboutDetails;
    }

    public String getDefaultTextSettingsWarningTitle() {
        return gTextSettingsWarningTitleStr;
    }

    public GSMDTextInfo getTextSettingsWarningTitle() {
        return gTextSettingsWarningTitle;
    }

    public String getDefaultTextSettingsWarningDetails() {
        // Returns the save-or-discard question as written.
        return gTextSettingsWarningDetailsStr;
    }

    public GSMDTextInfo getTextSettingsWarningDetails() {
        return gTextSettingsWarningDetails;
    }

    public String getDefaultTextPasswordTitle() {
        return gTextPasswordTitleStr;
    }

    public GSMDTextInfo getTextPasswordTitle() {
        return gTextPasswordTitle;
    }

    public String getDefaultTextPasswordDetails() {
        // Returned with its single %s slot unfilled, ready for the caller to supply the item after
        // 'decrypt'.
        return gTextPasswordDetailsStr;
    }

    public GSMDTextInfo getTextPasswordDetails() {
        return gTextPasswordDetails;
    }

    public String getDefaultTextPasswordRepeatTitle() {
        return gTextPasswordRepeatTitleStr;
    }

    public GSMDTextInfo getTextPasswordRepeatTitle() {
        return gTextPasswordRepeatTitle;
    }

    public String getDefaultTextPasswordRepeatDetails() {
        // Returns the repeat details, which have no slot to fill.
        return gTextPasswordRepeatDetailsStr;
    }

    public GSMDTextInfo getTextPasswordRepeatDetails() {
        return gTextPasswordRepeatDetails;
    }

    //settings dialog
    public String getDefaultTextSettingsDefaultLoadFolder() {
        // Settings getters follow the same pairing: the literal first, then the shared text
        // object.
        return gTextSettingsDefaultLoadFolderStr;
    }

    public GSMDTextInfo getTextSettingsDefaultLoadFolder() {
        return gTextSettingsDefaultLoadFolder;
    }

    public String getDefaultTextSettingsDefaultSaveFolder() {
        return gTextSettingsDefaultSaveFolderStr;
    }

    public GSMDTextInfo getTextSettingsDefaultSaveFolder() {
        return gTextSettingsDefaultSaveFolder;
    }

    public String getDefaultTextSettingsKeyFolder() {
        return gTextSettingsKeyFolderStr;
    }

    public GSMDTextInfo getTextSettingsKeyFolder() {
        return gTextSettingsKeyFolder;
    }

    public String getDefaultTextSettingsFingerprints() {
        // Returns the fingerprint collection label as written.
        return gTextSettingsFingerprintsStr;
    }

    public GSMDTextInfo getTextSettingsFingerprints() {
        return gTextSettingsFingerprints;
    }

    public String getDefaultTextSettingsLanguage() {
        return gTextSettingsLanguageStr;
    }

    public GSMDTextInfo getTextSettingsLanguage() {
        return gTextSettingsLanguage;
    }

    public String getDefaultTextSettingsKeyboard() {
        return gTextSettingsKeyboardStr;
    }

    public GSMDTextInfo getTextSettingsKeyboard() {
        return gTextSettingsKeyboard;
    }

    public String getDefaultTextSettingsVideoQuality() {
        // Returns 'Video quality'; the five level texts have their own getters in the common
        // group.
        return gTextSettingsVideoQualityStr;
    }

    public GSMDTextInfo getTextSettingsVideoQuality() {
        return gTextSettingsVideoQuality;
    }

    public String getDefaultTextSettingsVideoBuffering() {
        return gTextSettingsVideoBufferingStr;
    }

    public GSMDTextInfo getTextSettingsVideoBuffering() {
        return gTextSettingsVideoBuffering;
    }

    public String getDefaultTextSettingsDatabarPosition() {
        return gTextSettingsDatabarPositionStr;
    }

    public GSMDTextInfo getTextSettingsDatabarPosition() {
        return gTextSettingsDatabarPosition;
    }

    public String getDefaultTextSettingsOpenFileAt() {
        return gTextSettingsOpenFileAtStr;
    }

    public GSMDTextInfo getTextSettingsOpenFileAt() {
        return gTextSettingsOpenFileAt;
    }

    public String getDefaultTextSettingsOverlay() {
        // Returns 'Vehicle indication overlay'; the overlay choice texts are reached through their
        // own getters.
        return gTextSettingsOverlayStr;
    }

    public GSMDTextInfo getTextSettingsOverlay() {
        return gTextSettingsOverlay;
    }

    public String getDefaultTextSettingsFlipOverlay() {
        return gTextSettingsFlipOverlayStr;
    }

    public GSMDTextInfo getTextSettingsFlipOverlay() {
        return gTextSettingsFlipOverlay;
    }

    public String getDefaultTextSettingsViolatorMarker() {
        return gTextSettingsViolatorMarkerStr;
    }

    public GSMDTextInfo getTextSettingsViolatorMarker() {
        return gTextSettingsViolatorMarker;
    }

    public String getDefaultTextSettingsSavePlugin() {
        return gTextSettingsSavePluginStr;
    }

    public GSMDTextInfo getTextSettingsSavePlugin() {
        return gTextSettingsSavePlugin;
    }

    public String getDefaultTextSettingsSaveOptions() {
        // Returns 'Options', which is equal to the print and info option defaults.
        return gTextSettingsSaveOptionsStr;
    }

    public GSMDTextInfo getTextSettingsSaveOptions() {
        return gTextSettingsSaveOptions;
    }

    public String getDefaultTextSettingsNoOptions() {
        // Returns the no-options text, which is separate from the three Options labels.
        return gTextSettingsNoOptionsStr;
    }

    public GSMDTextInfo getTextSettingsNoOptions() {
        return gTextSettingsNoOptions;
    }

    public String getDefaultTextSettingsPrintPlugin() {
        return gTextSettingsPrintPluginStr;
    }

    public GSMDTextInfo getTextSettingsPrintPlugin() {
        return gTextSettingsPrintPlugin;
    }

    public String getDefaultTextSettingsPrintOptions() {
        // Returns 'Options', the same wording as the save and info option labels.
        return gTextSettingsPrintOptionsStr;
    }

    public GSMDTextInfo getTextSettingsPrintOptions() {
        return gTextSettingsPrintOptions;
    }

    public String getDefaultTextSettingsInfoPlugin() {
        return gTextSettingsInfoPluginStr;
    }

    public GSMDTextInfo getTextSettingsInfoPlugin() {
        return gTextSettingsInfoPlugin;
    }

    public String getDefaultTextSettingsInfoOptions() {
        // Third getter returning 'Options'. A caller comparing these strings cannot tell the three
        // labels apart by value.
        return gTextSettingsInfoOptionsStr;
    }

    public GSMDTextInfo getTextSettingsInfoOptions() {
        return gTextSettingsInfoOptions;
    }

    public String getDefaultTextSettingsShortcutAction() {
        return gTextSettingsShortcutActionStr;
    }

    public GSMDTextInfo getTextSettingsShortcutAction() {
        return gTextSettingsShortcutAction;
    }

    public String getDefaultTextSettingsShortcutModifiers() {
        return gTextSettingsShortcutModifiersStr;
    }

    public GSMDTextInfo getTextSettingsShortcutModifiers() {
        return gTextSettingsShortcutModifiers;
    }

    public String getDefaultTextSettingsShortcutKey() {
        return gTextSettingsShortcutKeyStr;
    }

    public GSMDTextInfo getTextSettingsShortcutKey() {
        return gTextSettingsShortcutKey;
    }

    public String getDefaultTextSettingsShortcutALT() {
        // Returns 'Alt'. The Ctrl and Shift getters below return the other two modifier names.
        return gTextSettingsShortcutALTStr;
    }

    public GSMDTextInfo getTextSettingsShortcutALT() {
        return gTextSettingsShortcutALT;
    }

    public String getDefaultTextSettingsShortcutCTRL() {
        return gTextSettingsShortcutCTRLStr;
    }

    public GSMDTextInfo getTextSettingsShortcutCTRL() {
        return gTextSettingsShortcutCTRL;
    }

    public String getDefaultTextSettingsShortcutSHIFT() {
        return gTextSettingsShortcutSHIFTStr;
    }

    public GSMDTextInfo getTextSettingsShortcutSHIFT() {
        return gTextSettingsShortcutSHIFT;
    }

    //print texts
    public String getDefaultTextPrintError() {
        // Returns the print error title; the details pattern with one %s slot has its own getter.
        return gTextPrintErrorStr;
    }

    public GSMDTextInfo getTextPrintError() {
        return gTextPrintError;
    }

    public String getDefaultTextPrintErrorDetails() {
        // Returned unformatted; the reason still needs to be filled into the %s after 'Reason:'.
        return gTextPrintErrorDetailsStr;
    }

    public GSMDTextInfo getTextPrintErrorDetails() {
        return gTextPrintErrorDetails;
    }

    //common
    public String getDefaultTextYes() {
        // Common choice getters start here.
        return gTextYesStr;
    }

    public GSMDTextInfo getTextYes() {
        return gTextYes;
    }

    public String getDefaultTextNo() {
        return gTextNoStr;
    }

    public GSMDTextInfo getTextNo() {
        return gTextNo;
    }

    public String getDefaultTextVideoQualityBest() {
        // Returns 'Best (slowest)', the first of the five quality levels.
        return gTextVideoQualityBestStr;
    }

    public GSMDTextInfo getTextVideoQualityBest() {
        return gTextVideoQualityBest;
    }

    public String getDefaultTextVideoQualityGood() {
        return gTextVideoQualityGoodStr;
    }

    public GSMDTextInfo getTextVideoQualityGood() {
        return gTextVideoQualityGood;
    }

    public String getDefaultTextVideoQualityMedium() {
        return gTextVideoQualityMediumStr;
    }

    public GSMDTextInfo getTextVideoQualityMedium() {
        return gTextVideoQualityMedium;
    }

    public String getDefaultTextVideoQualityLow() {
        return gTextVideoQualityLowStr;
    }

    public GSMDTextInfo getTextVideoQualityLow() {
        return gTextVideoQualityLow;
    }

    public String getDefaultTextVideoQualityMinimal() {
        // Returns 'Minimal (fastest)', the last of the five quality levels.
        return gTextVideoQualityMinimalStr;
    }

    public GSMDTextInfo getTextVideoQualityMinimal() {
        return gTextVideoQualityMinimal;
    }

    public String getDefaultTextDatabarAuto() {
        return gTextDatabarAutoStr;
    }

    public GSMDTextInfo getTextDatabarAuto() {
        return gTextDatabarAuto;
    }

    public String getDefaultTextDatabarBottom() {
        return gTextDatabarBottomStr;
    }

    public GSMDTextInfo getTextDatabarBottom() {
        return gTextDatabarBottom;
    }

    public String getDefaultTextDatabarTop() {
        return gTextDatabarTopStr;
    }

    public GSMDTextInfo getTextDatabarTop() {
        return gTextDatabarTop;
    }

    public String getDefaultTextDatabarNone() {
        // Returns 'None', equal to the overlay 'None' default but from a separate field.
        return gTextDatabarNoneStr;
    }

    public GSMDTextInfo getTextDatabarNone() {
        return gTextDatabarNone;
    }

    public String getDefaultTextStartAtSelection() {
        return gTextStartAtSelectionStr;
    }

    public GSMDTextInfo getTextStartAtSelection() {
        return gTextStartAtSelection;
    }

    public String getDefaultTextStartAtStart() {
        return gTextStartAtStartStr;
    }

    public GSMDTextInfo getTextStartAtStart() {
        return gTextStartAtStart;
    }

    public String getDefaultTextOverlayStatic() {
        return gTextOverlayStaticStr;
    }

    public GSMDTextInfo getTextOverlayStatic() {
        return gTextOverlayStatic;
    }

    public String getDefaultTextOverlayMoving() {
        return gTextOverlayMovingStr;
    }

    public GSMDTextInfo getTextOverlayMoving() {
        return gTextOverlayMoving;
    }

    public String getDefaultTextOverlayHighlight() {
        return gTextOverlayHighlightStr;
    }

    public GSMDTextInfo getTextOverlayHighlight() {
        return gTextOverlayHighlight;
    }

    public String getDefaultTextOverlayHighlightMoving() {
        return gTextOverlayHighlightMovingStr;
    }

    public GSMDTextInfo getTextOverlayHighlightMoving() {
        return gTextOverlayHighlightMoving;
    }

    public String getDefaultTextOverlayNone() {
        // Returns 'None' for the overlay choice. It compares equal to the databar 'None' string.
        return gTextOverlayNoneStr;
    }

    public GSMDTextInfo getTextOverlayNone() {
        return gTextOverlayNone;
    }

    public String getDefaultTextViolatorMarkerRectangle() {
        return gTextViolatorMarkerRectangleStr;
    }

    public GSMDTextInfo getTextViolatorMarkerRectangle() {
        return gTextViolatorMarkerRectangle;
    }

    public String getDefaultTextViolatorMarkerCross() {
        return gTextViolatorMarkerCrossStr;
    }

    public GSMDTextInfo getTextViolatorMarkerCross() {
        return gTextViolatorMarkerCross;
    }

    public GSMDTextInfo getTextViolatorMarkerPlus() {
        return gTextViolatorMarkerPlus;
    }

    public String getDefaultTextViolatorMarkerCrosstangle() {
        // Returns 'Cross and rectangle'.
        return gTextViolatorMarkerCrosstangleStr;
    }

    public GSMDTextInfo getTextViolatorMarkerCrosstangle() {
        return gTextViolatorMarkerCrosstangle;
    }

    //plugin texts
    public String getDefaultTextPluginNotFoundTitle() {
        return gTextPluginNotFoundTitleStr;
    }

    public GSMDTextInfo getTextPluginNotFoundTitle() {
        return gTextPluginNotFoundTitle;
    }

    public String getDefaultTextPluginNotFoundDetails() {
        // Returned unformatted with both %s slots. Values supplied as plugin name then reason
        // match the wording; the reverse order puts the reason where the name should be.
        return gTextPluginNotFoundDetailsStr;
    }

    public GSMDTextInfo getTextPluginNotFoundDetails() {
        return gTextPluginNotFoundDetails;
    }

    public String getDefaultTextPluginInvalidTitle() {
        return gTextPluginInvalidTitleStr;
    }

    public GSMDTextInfo getTextPluginInvalidTitle() {
        return gTextPluginInvalidTitle;
    }

    public String getDefaultTextPluginInvalidDetails() {
        // Returned with two slots: a JAR file name, then the reason.
        return gTextPluginInvalidDetailsStr;
    }

    public GSMDTextInfo getTextPluginInvalidDetails() {
        return gTextPluginInvalidDetails;
    }

    public String getDefaultTextPluginFailedTitle() {
        return gTextPluginFailedTitleStr;
    }

    public GSMDTextInfo getTextPluginFailedTitle() {
        return gTextPluginFailedTitle;
    }

    public String getDefaultTextPluginFailedDetails() {
        // Same two-slot layout as the not-found details.
        return gTextPluginFailedDetailsStr;
    }

    public GSMDTextInfo getTextPluginFailedDetails() {
        return gTextPluginFailedDetails;
    }

    public String getDefaultTextDefaultSavePlugin() {
        // Returns 'Single JPEG image', the built-in save choice name.
        return gTextDefaultSavePluginStr;
    }

    public GSMDTextInfo getTextDefaultSavePlugin() {
        return gTextDefaultSavePlugin;
    }

    public String getDefaultTextDefaultPrintPlugin() {
        // Returns the built-in print choice name, 'All still images, one per page'.
        return gTextDefaultPrintPluginStr;
    }

    public GSMDTextInfo getTextDefaultPrintPlugin() {
        return gTextDefaultPrintPlugin;
    }

    public String getDefaultTextDefaultInfoPlugin() {
        return gTextDefaultInfoPluginStr;
    }

    public GSMDTextInfo getTextDefaultInfoPlugin() {
        return gTextDefaultInfoPlugin;
    }

    //error texts
    public String getDefaultTextXMLParserError() {
        // Error getters start here, in title and details pairs.
        return gTextXMLParserErrorStr;
    }

    public GSMDTextInfo getTextXMLParserError() {
        return gTextXMLParserError;
    }

    public String getDefaultTextXMLParserErrorDetails() {
        // Returned with one %s slot after 'Reason:'.
        return gTextXMLParserErrorDetailsStr;
    }

    public GSMDTextInfo getTextXMLParserErrorDetails() {
        return gTextXMLParserErrorDetails;
    }

    public String getDefaultTextOpenError() {
        return gTextOpenErrorStr;
    }

    public GSMDTextInfo getTextOpenError() {
        return gTextOpenError;
    }

    public String getDefaultTextOpenErrorDetails() {
        return gTextOpenErrorDetailsStr;
    }

    public GSMDTextInfo getTextOpenErrorDetails() {
        return gTextOpenErrorDetails;
    }

    public String getDefaultTextImageError() {
        return gTextImageErrorStr;
    }

    public GSMDTextInfo getTextImageError() {
        return gTextImageError;
    }

    public String getDefaultTextImageErrorDetails() {
        return gTextImageErrorDetailsStr;
    }

    public GSMDTextInfo getTextImageErrorDetails() {
        return gTextImageErrorDetails;
    }

    public String getDefaultTextVideoError() {
        return gTextVideoErrorStr;
    }

    public GSMDTextInfo getTextVideoError() {
        return gTextVideoError;
    }

    public String getDefaultTextVideoErrorDetails() {
        return gTextVideoErrorDetailsStr;
    }

    public GSMDTextInfo getTextVideoErrorDetails() {
        return gTextVideoErrorDetails;
    }

    public String getDefaultTextStartError() {
        return gTextStartErrorStr;
    }

    public GSMDTextInfo getTextStartError() {
        return gTextStartError;
    }

    public String getDefaultTextStartErrorDetails() {
        // Returns the library startup details pattern, with one %s slot for the reason.
        return gTextStartErrorDetailsStr;
    }

    public GSMDTextInfo getTextStartErrorDetails() {
        return gTextStartErrorDetails;
    }

    public String getDefaultTextSaveVideoError() {
        return gTextSaveVideoErrorStr;
    }

    public GSMDTextInfo getTextSaveVideoError() {
        return gTextSaveVideoError;
    }

    public String getDefaultTextSaveVideoErrorDetails() {
        return gTextSaveVideoErrorDetailsStr;
    }

    public GSMDTextInfo getTextSaveVideoErrorDetails() {
        return gTextSaveVideoErrorDetails;
    }

    public String getDefaultTextSaveImageError() {
        return gTextSaveImageErrorStr;
    }

    public GSMDTextInfo getTextSaveImageError() {
        return gTextSaveImageError;
    }

    public String getDefaultTextSaveImageErrorDetails() {
        return gTextSaveImageErrorDetailsStr;
    }

    public GSMDTextInfo getTextSaveImageErrorDetails() {
        return gTextSaveImageErrorDetails;
    }

    public String getDefaultTextSaveXMLError() {
        return gTextSaveXMLErrorStr;
    }

    public GSMDTextInfo getTextSaveXMLError() {
        return gTextSaveXMLError;
    }

    public String getDefaultTextSaveXMLErrorDetails() {
        return gTextSaveXMLErrorDetailsStr;
    }

    public GSMDTextInfo getTextSaveXMLErrorDetails() {
        return gTextSaveXMLErrorDetails;
    }

    public String getDefaultTextEmptyFileWarning() {
        // Returns the empty-file title.
        return gTextEmptyFileWarningStr;
    }

    public GSMDTextInfo getTextEmptyFileWarning() {
        return gTextEmptyFileWarning;
    }

    public String getDefaultTextEmptyFileWarningDetails() {
        // Unlike the other error details, this text has no slot, so it can be shown as returned.
        return gTextEmptyFileWarningDetailsStr;
    }

    public GSMDTextInfo getTextEmptyFileWarningDetails() {
        return gTextEmptyFileWarningDetails;
    }

    public String getDefaultTextSelectXMLs() {
        // Returns the prompt for choosing XMLs to save.
        return gTextSelectXMLsStr;
    }

    public GSMDTextInfo getTextSelectXMLs() {
        return gTextSelectXMLs;
    }

    public String getDefaultTextSaveAsSingleFile() {
        return gTextSaveAsSingleFileStr;
    }

    public GSMDTextInfo getTextSaveAsSingleFile() {
        return gTextSaveAsSingleFile;
    }

    //history dialog texts
    public GSMDTextInfo getTextHistory() {
        // From here on, only GSMDTextInfo getters exist. Code that needs the plain English of
        // these texts has no String getter for it in this class.
        return gTextHistory;
    }

    public GSMDTextInfo getTextHistoryFiles() {
        return gTextHistoryFiles;
    }

    public GSMDTextInfo getTextHistoryFilesAndFolders() {
        return gTextHistoryFilesAndFolders;
    }

    public GSMDTextInfo getTextHistoryFilesAndFoldersInverted() {
        return gTextHistoryFilesAndFoldersInverted;
    }

    public GSMDTextInfo getTextHistoryFolders() {
        return gTextHistoryFolders;
    }

    public GSMDTextInfo getTextHistoryPopular() {
        return gTextHistoryPopular;
    }

    public GSMDTextInfo getTextHistoryPopularAllTime() {
        // Returns the 'All time' range text, the widest of the five popularity ranges.
        return gTextHistoryPopularAllTime;
    }

    public GSMDTextInfo getTextHistoryPopularAndRecent() {
        // Returns the text whose wording is 'Recent and popular'.
        return gTextHistoryPopularAndRecent;
    }

    public GSMDTextInfo getTextHistoryPopularFiles() {
        return gTextHistoryPopularFiles;
    }

    public GSMDTextInfo getTextHistoryPopularFolders() {
        return gTextHistoryPopularFolders;
    }

    public GSMDTextInfo getTextHistoryPopularThisMonth() {
        return gTextHistoryPopularThisMonth;
    }

    public GSMDTextInfo getTextHistoryPopularThisWeek() {
        return gTextHistoryPopularThisWeek;
    }

    public GSMDTextInfo getTextHistoryPopularThisYear() {
        return gTextHistoryPopularThisYear;
    }

    public GSMDTextInfo getTextHistoryPopularToday() {
        // Returns the 'Today' range text, the narrowest of the five popularity ranges.
        return gTextHistoryPopularToday;
    }

    public GSMDTextInfo getTextHistoryRecent() {
        return gTextHistoryRecent;
    }

    public GSMDTextInfo getTextHistoryRecentFiles() {
        return gTextHistoryRecentFiles;
    }

    public GSMDTextInfo getTextHistoryRecentFolders() {
        return gTextHistoryRecentFolders;
    }

    public GSMDTextInfo getTextFindNoMatches() {
        // Returns the not-found text for a search, which has no placeholder.
        return gTextFindNoMatches;
    }

    public GSMDTextInfo getTextInvalidFile() {
        // Validation getters list the invalid-file texts before the incomplete-file texts, the
        // reverse of their declaration order.
        return gTextInvalidFile;
    }

    public GSMDTextInfo getTextInvalidFileDetails() {
        return gTextInvalidFileDetails;
    }

    public GSMDTextInfo getTextIncompleteFile() {
        // Returns the incomplete-file title; its details text follows.
        return gTextIncompleteFile;
    }

    public GSMDTextInfo getTextIncompleteFileDetails() {
        return gTextIncompleteFileDetails;
    }

    //tooltips
    public GSMDTextInfo getTextTooltipAbout() {
        // Tooltip getters return objects built from the ID alone, without the second wording
        // argument.
        return gTextTooltipAbout;
    }

    public GSMDTextInfo getTextTooltipBrighten() {
        return gTextTooltipBrighten;
    }

    public GSMDTextInfo getTextTooltipDarken() {
        return gTextTooltipDarken;
    }

    public GSMDTextInfo getTextTooltipClose() {
        return gTextTooltipClose;
    }

    public GSMDTextInfo getTextTooltipDiscard() {
        // Returns the tooltip whose wording is 'Cancel'.
        return gTextTooltipDiscard;
    }

    public GSMDTextInfo getTextTooltipFileNext() {
        return gTextTooltipFileNext;
    }

    public GSMDTextInfo getTextTooltipFilePrevious() {
        return gTextTooltipFilePrevious;
    }

    public GSMDTextInfo getTextTooltipHistogram() {
        return gTextTooltipHistogram;
    }

    public GSMDTextInfo getTextTooltipHistoryClear() {
        return gTextTooltipHistoryClear;
    }

    public GSMDTextInfo getTextTooltipInfoSettings() {
        // Returns a separate object from getTextTooltipSettings, even though both were built from
        // 'Settings'.
        return gTextTooltipInfoSettings;
    }

    public GSMDTextInfo getTextTooltipOpen() {
        return gTextTooltipOpen;
    }

    public GSMDTextInfo getTextTooltipSave() {
        return gTextTooltipSave;
    }

    public GSMDTextInfo getTextTooltipSettings() {
        return gTextTooltipSettings;
    }

    public GSMDTextInfo getTextTooltipUndo() {
        return gTextTooltipUndo;
    }

    public GSMDTextInfo getTextTooltipTonemap() {
        return gTextTooltipTonemap;
    }

    public GSMDTextInfo getTextTooltipOverlayVM() {
        // Returns the violator marker overlay tooltip.
        return gTextTooltipOverlayVM;
    }

    public GSMDTextInfo getTextTooltipOverlayTriggerline() {
        return gTextTooltipOverlayTriggerline;
    }

    public GSMDTextInfo getTextTooltipOverlayLanes() {
        return gTextTooltipOverlayLanes;
    }

    public GSMDTextInfo getTextTooltipOverlayANPR() {
        return gTextTooltipOverlayANPR;
    }

    public GSMDTextInfo getTextTooltipOverlay() {
        // Returns the general overlay tooltip; the four overlay-specific tooltips have their own
        // getters above.
        return gTextTooltipOverlay;
    }

    public GSMDTextInfo getTextTooltipPrint() {
        return gTextTooltipPrint;
    }

    public GSMDTextInfo getTextTooltipZoomfit() {
        return gTextTooltipZoomfit;
    }

    public GSMDTextInfo getTextTooltipZoomIn() {
        return gTextTooltipZoomIn;
    }

    public GSMDTextInfo getTextTooltipZoomOut() {
        // Returns the zoom-out tooltip. Like every getter here, it hands back the shared final
        // field rather than a new object.
        return gTextTooltipZoomOut;
    }
    //</editor-fold>
}
