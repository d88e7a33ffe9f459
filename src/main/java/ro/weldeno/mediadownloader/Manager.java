/*
 * Keeps the download queue moving and reports on it. advanceDownloads counts active downloads and
 * starts queued ones in list order up to the configured limit. It then selects the last row it
 * started and refreshes the status label from each download's stage. The notify methods play a
 * sound and show a tray balloon, each gated by a pair of settings flags. The table, label and list
 * come from the caller. dbUtil is a public field the constructor leaves unset, so it must be
 * assigned before batchAddDownloads. UI changes are posted with Platform.runLater.
 */
package ro.weldeno.mediadownloader;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class Manager {
	/**
	 * While true, advanceDownloads starts nothing and leaves the status label as it is.
	 */
	public boolean 						stopRunning = false;
	public  TableView tableView;
	public  Label statusLabel;
	public  DbUtil dbUtil;
	public  ObservableList<Download>    downloads;
	private Settings 					settings;

	SystemTray tray;
	private TrayIcon trayIcon;

	public Manager(TableView tableView, Label statusLabel, ObservableList<Download> downloads) {
		this.tableView = tableView;
		this.statusLabel = statusLabel;
		this.downloads = downloads;
		settings = new Settings();
	}

	/**
	 * Replaces one entry with one new download per URL. The old entry is removed from the list and
	 * the database first. Each new download is then added, the queue is advanced at once so it may
	 * start, and only then is it stored to get its id. With destFolder set, the temp folder gains
	 * a subfolder: temp "/tmp/x" and destFolder "album" give "/tmp/x/album".
	 */
	void batchAddDownloads(Download replaceDownload, String destFolder, List<String> urls, String sourceFormat, String targetFormat) {
		downloads.remove(replaceDownload);
		dbUtil.delete(replaceDownload);
		for(String url : urls) {
			Download download = new Download(url, sourceFormat, targetFormat);
			if(destFolder != null)
				download.setTempFolder(new File(download.getTempFolder(), destFolder).getAbsolutePath());
			downloads.add(download);
			advanceDownloads();
			download.setId(dbUtil.insert(download));
			download.refreshInterface();
		}
		// The replaced download is stopped only after all new entries are in place.
		replaceDownload.stopDownloading();
	}

	void refreshSettings() {
		// After a reload, the next advance uses the new simultaneous limit and notification flags.
		settings.load();
	}

	void selectLastDownload() {
		if(downloads.size()>0)
			tableView.getSelectionModel().select(downloads.size() - 1);
	}

	void advanceDownloads() {
		if(stopRunning)
			return;
		int lastStarted = -1;
		int simultaneous = settings.getSimultaneousDownloadsCount();
		int running = 0;
		// Only the starting, downloading and encoding stages count toward the limit.
		for(Download d: downloads) {
			if(d.getStage()==Download.STAGE_STARTING || d.getStage()==Download.STAGE_DOWNLOADING || d.getStage()==Download.STAGE_ENCODING) {
				running++;
			}
		}
		// Example: limit 3, one running, rows 2, 5 and 7 queued. Rows 2 and 5 start, lastStarted
		// becomes 5, and row 7 waits.
		for (int i = 0; i < downloads.size(); i++) {
			if(downloads.get(i).getStage() == Download.STAGE_QUEUED && running < simultaneous) {
				downloads.get(i).startDownload();
				lastStarted = i;
				running++;
			}
		}
		// Only the last row started is scrolled to and selected.
		if(lastStarted > -1) {
			final int finalLastStarted = lastStarted;
			Platform.runLater(() ->{
				tableView.scrollTo(finalLastStarted);
				tableView.getSelectionModel().select(finalLastStarted);
			});
		}
		refreshStatus();
	}

	void refreshStatus() {
		int downloading = 0;
		int converting = 0;
		for(Download d: downloads) {
			if(d.getStage()==Download.STAGE_STARTING || d.getStage()==Download.STAGE_FETCHING || d.getStage()==Download.STAGE_DOWNLOADING) {
				downloading++;
			}
			if(d.getStage()==Download.STAGE_ENCODING) {
				converting++;
			}
		}
		// Example: 2 downloading and 1 converting give "Status: Downloading 2 files, converting 1
		// file(s)".
		String status = switch(downloading) {
			case 0 -> "Status: Idle";
			default -> String.format("Status: Downloading %d file(s)", downloading);
		};
		if(converting>0) {
			if(downloading>0)
				status = String.format("Status: Downloading %d files, converting %d file(s)", downloading, converting);
			else
				if(converting == 1) {
					status = String.format("Status: Converting %d file", converting);
				}
				else status = String.format("Status: Converting %d files", converting);
		}
		final String finalStatus = status;
		Platform.runLater(()-> statusLabel.setText(finalStatus));
	}

	/**
	 * For an error, the second-to-last log line becomes the message, so the log must hold at least
	 * two lines. Otherwise a per-file notice is shown if another download still runs, else the
	 * all-completed notice.
	 */
	void notify(Download download) {
		if(download.getStage() == Download.STAGE_ERROR)
			notifyError(download.log.get(download.log.size() - 2));
		else
			if (areOtherDownloadsRunning(download))
				notifyComplete(download);
			else
				notifyAllCompleted();
	}

	void notifyError(String errorString) {
		if(settings.playSoundNotifications&&settings.playError)
			Sounds.play("Error");
		if(settings.showNotifications&&settings.notifyError)
			Platform.runLater(()->showTrayMessage("ERROR! ", errorString));
	}

	void notifyComplete(Download download) {
		if(settings.playSoundNotifications&&settings.playComplete)
			Sounds.play("Complete");
		if(settings.showNotifications&&settings.notifyDownloadComplete)
			Platform.runLater(()->showTrayMessage("Download complete!", download.getFile().getName()));
	}

	void notifyAllCompleted() {
		if(settings.playSoundNotifications&&settings.playAllComplete)
			Sounds.play("Success");
		if(settings.showNotifications&&settings.notifyAllCompleted)
			Platform.runLater(()->showTrayMessage("Pontes Media Downloader!", "All downloads completed!"));
	}

	/**
	 * Downloads are told apart by id, not by object identity.
	 */
	boolean areOtherDownloadsRunning(Download download) {
		boolean isRunning = false;
		for(Download d: downloads) {
			if(d.isRunning() && d.getId() != download.getId())
				isRunning = true;
		}
		return isRunning;
	}

	/**
	 * Reuses a tray icon whose tooltip matches, or builds one from /Icons/media.png with handlers
	 * that bring the main window forward. If the image cannot be read, no message is shown.
	 */
	private void showTrayMessage(String title, String message) {
		if(tray == null)
			tray = SystemTray.getSystemTray();
		TrayIcon[] icons = tray.getTrayIcons();
		for(TrayIcon icon : icons) {
			if(icon.getToolTip().equals("Pontes Media Downloader"))
				trayIcon = icon;
		}
		if(trayIcon == null) {
			Image image = null;
			URL url = getClass().getResource("/Icons/media.png");
			try {
				image = ImageIO.read(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(image==null)
				return;
			trayIcon = new TrayIcon(image, "Pontes Media Downloader");
			trayIcon.setImageAutoSize(true);
			trayIcon.setToolTip("Pontes Media Downloader");
			// Tray listeners run on the AWT thread, so window work is posted to the FX thread.
			trayIcon.addActionListener(e -> {
				Platform.runLater(()->{
				Stage stage = (Stage)tableView.getScene().getWindow();
				stage.toFront();});
				});
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					if(e.getClickCount() == 2 && e.getButton()== MouseEvent.BUTTON1) {
						Platform.runLater(()->{
							Stage stage = (Stage)tableView.getScene().getWindow();
							stage.toFront();});
					}
				}
			});
			// A failed add is only printed, and the message is still sent to the icon.
			try {
				tray.add(trayIcon);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
	}
}
