/*
 * Starts the viewer: it builds an OVCore, picks a look and feel, then on the Swing event thread
 * reads command-line arguments, builds and saves GSMDSettings, and connects core events to
 * OVGUIControl calls. The core reference is shared by the GUI, the listener and the window
 * handlers, and is null when construction failed; in that case the GUI starts without a core and
 * only shows page 18. With a core, the window is shown first, the core then runs on its own
 * thread, and a startup file is opened last. Closing the window saves GUI state and waits for the
 * core to stop.
 */
package nl.dalletia.haarlemtools.offlineviewer.offlineviewer;

import java.awt.EventQueue;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreHelper;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreListener;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVGUI;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVGUIControl;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVGUIHelper;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.ComponentResizedListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.WindowClosingListener;

public class OfflineViewer
{
	public static void main(final String[] args)
	{
		final String[] cmdArgs = args;
		// Assigned in several branches, so it is not effectively final; the final copy below is
		// the one the anonymous classes capture.
		OVCore candidateCore;
		try
		{
			// Only Exception and UnsatisfiedLinkError are caught; either leaves the core null and
			// the program carries on with a GUI, while other Errors end main here.
			candidateCore = new OVCore();
		}
		catch (final Exception ex)
		{
			candidateCore = null;
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.toString());
		}
		catch (final UnsatisfiedLinkError err)
		{
			// Native library failure shows only a dialog, with no stack trace.
			candidateCore = null;
			// problem with native libs
			JOptionPane.showMessageDialog(null, err.toString());
		}

		final OVCore core = candidateCore;

		// set look&feel
		boolean themeSuccess = false;
		try
		{
			// The first installed look and feel named Nimbus is applied; themeSuccess is set only
			// after setLookAndFeel returns, so an exception leaves it false and the system
			// fallback below runs.
			for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					themeSuccess = true;
					break;
				}
			}

		}
		catch (final ClassNotFoundException ex)
		{
			// Look-and-feel errors are recorded in the core only when one exists; without a core
			// they are dropped.
			if (core != null)
			{
				core.addError(ex);
			}
		}
		catch (final InstantiationException ex)
		{
			if (core != null)
			{
				core.addError(ex);
			}
		}
		catch (final IllegalAccessException ex)
		{
			if (core != null)
			{
				core.addError(ex);
			}
		}
		catch (final UnsupportedLookAndFeelException ex)
		{
			if (core != null)
			{
				core.addError(ex);
			}
		}

		if (!themeSuccess)
		{
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch (final ClassNotFoundException ex)
			{
				if (core != null)
				{
					core.addError(ex);
				}
			}
			catch (final InstantiationException ex)
			{
				if (core != null)
				{
					core.addError(ex);
				}
			}
			catch (final IllegalAccessException ex)
			{
				if (core != null)
				{
					core.addError(ex);
				}
			}
			catch (final UnsupportedLookAndFeelException ex)
			{
				if (core != null)
				{
					core.addError(ex);
				}
			}
		}

		if (core != null)
		{
			// Runs on the main thread before any GUI object is created.
			core.createControls();
		}

		final OVGUI gui = new OVGUI();
		final OVGUIControl guiCtrl = new OVGUIControl(gui);

		java.awt.EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				File fileToOpen = null;
				String appDir = null;
				String trustedFingerprints = null;

				// Flags are matched case-insensitively and take the next argument; only the first
				// non-flag argument becomes the file. Example: {"-AppDir", "dir", "a.gsm",
				// "b.gsm"} gives appDir "dir" and fileToOpen a.gsm, and b.gsm is ignored. A flag
				// as the last argument yields an empty string.
				int index = 0;
				while (index < cmdArgs.length)
				{
					if (cmdArgs[index].equalsIgnoreCase("-chk"))
					{
						trustedFingerprints = cmdArgs.length <= index + 1 ? "" : cmdArgs[index + 1];
						index += 2;
						continue;
					}
					else if (cmdArgs[index].equalsIgnoreCase("-appdir"))
					{
						appDir = cmdArgs.length <= index + 1 ? "" : cmdArgs[index + 1];
						index += 2;
						continue;
					}

					if (fileToOpen == null)
					{
						fileToOpen = new File(cmdArgs[index]);
					}

					index++;
				}

				// Without a core, a fixed application name and the current directory are used.
				final String appname = core == null ? "OfflineViewer3" : core.getApplicationName();

				// The extra appDir argument is passed only when -appdir was given.
				final GSMDSettings settings =
					appDir == null ? new GSMDSettings(appname, core == null ? new File(".") : core.getApplicationFolder(),
						"Offline Viewer 3") : new GSMDSettings(appname, core == null ? new File(".") : core
						.getApplicationFolder(), "Offline Viewer 3", appDir);
				if (trustedFingerprints != null)
				{
					// The -chk value is stored as a setting and persisted by saveAll below, before
					// the GUI starts.
					settings.setSetting("trustedfingerprints", trustedFingerprints);
				}

				settings.saveAll();

				final File openFile = fileToOpen;

				if (core == null)
				{
					// something is seriously wrong
					guiCtrl.setWindowState(settings.getSetting("windowState", ""));
					// The saved window state is restored before the page is shown, because
					// restoreState below is reached with a null core as well.
					guiCtrl.showPage(18);
				}
				else
				{
					// add a listener to this core
					core.addCoreListener(new OVCoreListener()
					{
						@Override
						public void coreFileOpen(final int page, final boolean bufferVideo)
						{
							// Page 0 from the core is shown as page 4; the password error is
							// cleared on every open.
							guiCtrl.showPage(page == 0 ? 4 : page);
							guiCtrl.clearPasswordError();

							// When buffering is requested and another page is shown, page 5 is
							// still refreshed with the core's current view values. Example: page 3
							// with bufferVideo true updates page 5 with buffering on.
							if (bufferVideo && page != 5)
							{
								final int vidPage = 5;
								guiCtrl.updateViewer(5, core.isFit(5), core
									.getDiscard(5), core.isTonemapped(5), core
									.getBrightness(5), bufferVideo);
							}
						}

						@Override
						public void coreFileClose(final boolean closeForOpen, final boolean wasReallyOpen)
						{
							guiCtrl.clearErrors();
							if (!closeForOpen)
							{
								guiCtrl.clearPasswordError();
								guiCtrl.removeHighlights();
							}

							// A close that is part of opening another file keeps the password
							// error and highlights and shows page 1; a plain close shows page 0.
							guiCtrl.showPage(closeForOpen ? 1 : 0);
						}

						@Override
						public void coreStart()
						{
							// Both branches show page 0; with a startup file there is a 500 ms
							// wait first.
							if (openFile == null)
							{
								guiCtrl.showPage(0);
							}
							else
							{
								// short pause before showing the page when a file is opened at startup
								OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(500);

								guiCtrl.showPage(0);
							}
						}

						@Override
						public void coreEnd()
						{
							guiCtrl.showPage(-1);
							// The GUI drops its core reference once the core has ended.
							guiCtrl.setCore(null);
						}

						@Override
						public void coreLanguageChanged()
						{
							guiCtrl.updateTexts();
						}

						@Override
						public void coreUpdateViewer(final int page, final boolean fit, final int discard, final boolean tonemap,
							final int brightness)
						{
							guiCtrl.updateViewer(page, fit, discard, tonemap, brightness, false);
						}

						@Override
						public void coreUpdateViewer(final String XML, final String preview, final String contentType)
						{
							guiCtrl.updateViewer(XML, preview, contentType);
						}

						@Override
						public void coreNeedsPassword(final int retry)
						{
							guiCtrl.requestPassword(retry);
						}

						@Override
						public void coreError(final int page, final GSMDTextInfo error, final GSMDTextInfo details)
						{
							guiCtrl.showError(page, error, details);
						}

						@Override
						public void coreSettingsWarning()
						{
							guiCtrl.showPage(3);
						}

						@Override
						public void coreSettingsSaved()
						{
							guiCtrl.updateSettings();
							// After saving, the GUI settings are refreshed and the XML reloaded
							// before going back; cancelling skips the reload.
							core.reloadXML();
							guiCtrl.showPreviousPage();
						}

						@Override
						public void coreSettingsCancelled()
						{
							guiCtrl.updateSettings();
							guiCtrl.showPreviousPage();
						}

						@Override
						public void coreSettingUpdated(final String setting)
						{
							guiCtrl.updateSetting(setting);
						}

						@Override
						public void coreRenderStart()
						{
							guiCtrl.updateRender(true);
						}

						@Override
						public void coreRenderUpdate()
						{
							guiCtrl.updateRender(true);
						}

						@Override
						public void coreRenderReady()
						{
							guiCtrl.updateRender(false);
						}

						@Override
						public void corePrintPreviewStart()
						{
							guiCtrl.showPage(1);
							guiCtrl.hideProgress();
						}

						@Override
						public void corePrintPreviewProgress(final int pos, final int max)
						{
							guiCtrl.showProgress(pos, max);
						}

						@Override
						public void corePrintPreviewReady(final File JPEG, final int orientation)
						{
							guiCtrl.updatePreview(JPEG, orientation);
							guiCtrl.showPrintPreview();
						}

						@Override
						public void corePrintStart()
						{
							guiCtrl.showPage(1);
							guiCtrl.hideProgress();
						}

						@Override
						public void corePrintReady()
						{
							guiCtrl.showDesiredPage();
						}

						@Override
						public void corePluginsLoaded()
						{
							guiCtrl.updateSettings();
						}

						@Override
						public void coreSaveStart()
						{
							guiCtrl.showPage(1);
							guiCtrl.hideProgress();
						}

						@Override
						public void coreSaveProgress(final int pos, final int max)
						{
							guiCtrl.showProgress(pos, max);
						}

						@Override
						public void coreSaveReady(final File file)
						{
							guiCtrl.showDesiredPage();
						}

						@Override
						public void corePrintPreviewInput(final JPanel input)
						{
							guiCtrl.setPrintPreviewInput(input);
							// A null panel only clears the input; page 11 is shown only for a
							// non-null panel.
							if (input != null)
							{
								guiCtrl.showPage(11);
							}
						}

						@Override
						public void coreTrustedFingerprintsUpdated()
						{
							guiCtrl.checkFingerprint();
						}
					});

					// pass along application settings to the core
					core.setSettings(settings);
				}

				// setup GUI and divert to core
				guiCtrl.initListeners();
				// The core passed here may be null.
				guiCtrl.setCore(core);
				guiCtrl.restoreState();
				guiCtrl.show();

				// A 600 ms pause after showing the window, before the core thread starts.
				OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(600);

				if (core != null)
				{
					// start core in a seperate thread
					final Thread coreThread = new Thread(core);
					// The core runs on its own thread; the listener methods above are called from
					// the core.
					coreThread.start();

					// update the viewer when the window is resized
					guiCtrl.addComponentListener(new ComponentResizedListener()
					{
						@Override
						public void componentResized(final ComponentEvent ce)
						{
							final int page = guiCtrl.getCurrentPage();
							// Video buffering is on only when the bufferVideoOnLoad setting is
							// "yes", in any case; it defaults to "no".
							final boolean updateVideo = core.getSetting("bufferVideoOnLoad", "no").equalsIgnoreCase("yes");
							guiCtrl.updateViewer(page, core.isFit(page), core.getDiscard(page), core.isTonemapped(page), core
								.getBrightness(page), updateVideo);
						}
					});

					// listen to window close events
					guiCtrl.addWindowListener(new WindowClosingListener()
					{
						@Override
						public void windowClosing(final WindowEvent we)
						{
							// save all window positions and sizes
							guiCtrl.saveState();

							// tell the core to terminate
							core.terminate();

							// wait for the core to terminate
							while (!core.isStopped())
							{
								// Runs on the event thread, polling every 100 ms until the core
								// reports it has stopped.
								OVGUIHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
							}
						}
					});

					if (fileToOpen != null)
					{
						try
						{
							// Opened as the "Open" action with 0 and the canonical path; if
							// resolving the path throws, the error is only printed and no file is
							// opened.
							core.doAction("Open", 0, fileToOpen.getCanonicalPath());
						}
						catch (final IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		});
	}
}
