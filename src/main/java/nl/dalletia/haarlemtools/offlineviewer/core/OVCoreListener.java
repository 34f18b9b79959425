/*
 * Callbacks through which the core notifies its front end of startup, plugin loading, language and
 * trusted-fingerprint changes, file open and close, errors and password requests, viewer refresh,
 * rendering, settings, saving, print preview, printing and shutdown. Progress callbacks pass a
 * count together with its total.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

import java.io.File;

import javax.swing.JPanel;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;

public interface OVCoreListener {

	public void coreStart();

	public void corePluginsLoaded();

	public void coreLanguageChanged();

	public void coreTrustedFingerprintsUpdated();

	public void coreFileOpen(int handle, boolean isSignedDocument);

	public void coreError(int errno, GSMDTextInfo errSubject, GSMDTextInfo errText);

	public void coreNeedsPassword(int errno);

	/**
	 * Two overloads: this one refreshes the view of an open handle with layout options, and the
	 * String one passes error text to show in the viewer instead.
	 */
	public void coreUpdateViewer(int handle, boolean autoFormat, int autoZoom, boolean xyFit, int rotation);

	public void coreUpdateViewer(String errTitle, String errSubject, String errMessage);

	public void coreRenderStart();

	public void coreRenderUpdate();

	public void coreRenderReady();

	public void coreFileClose(boolean ok, boolean error);

	public void coreSettingUpdated(String setting);

	public void coreSettingsWarning();

	public void coreSettingsSaved();

	public void coreSettingsCancelled();

	public void coreSaveStart();

	public void coreSaveProgress(int value, int maximum);

	public void coreSaveReady(File savedFile);

	public void corePrintPreviewInput(JPanel page);

	public void corePrintPreviewStart();

	public void corePrintPreviewProgress(int done, int total);

	public void corePrintPreviewReady(File printPreview, int pages);

	public void corePrintStart();

	public void corePrintReady();

	public void coreEnd();

}//interface OVCoreListener
