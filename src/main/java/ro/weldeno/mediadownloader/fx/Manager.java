package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.Sounds;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

/**
 * Holds the shared download list and uses stage numbers to drive it: 1 may be started, 2 and 3 are
 * downloading, 4 is converting, and 8 is an error.
 */
public class Manager {

	public boolean stopRunning = false;
	public TableView tableView;
	public Label statusLabel;
	public ObservableList<Download> downloads;
	private Settings settings;
	private TrayIcon trayIcon;


	public Manager(TableView tableView, Label statusLabel, ObservableList<Download> downloads) {
		this.tableView = tableView;
		this.statusLabel = statusLabel;
		this.downloads = downloads;
		this.settings = new Settings();

	}

	void refreshSettings(){
		settings.load();
	}

	void selectLastDownload(){
		if(downloads.size()>0){
			tableView.getSelectionModel().select(downloads.size()-1);
		}
	}

	/**
	 * Starts waiting downloads in list order until the running count reaches the simultaneous
	 * setting. For example, with a setting of 3, two running and four waiting, only the first
	 * waiting entry starts. Does nothing while stopRunning is set.
	 */
	void advanceDownloads(){
	if(stopRunning) {
			return;
		}
		int lastStarted = -1;
		int simultaneous = settings.getSimultaneousDownloadsCount();
		// how many downloads are currently running
		int running = 0;
		for(Download d:downloads) {
			// download or convert stage - are running
			if(d.getStage()==Download.STAGE_STARTING || d.getStage()==Download.STAGE_DOWNLOADING || d.getStage()==Download.STAGE_ENCODING) {
				running++;
			}
		}
		// start as many downloads as possible based on the simultaneous downloads setting
		for(int i = 0;i<downloads.size();i++){
			if(downloads.get(i).getStage()==Download.STAGE_QUEUED && running<simultaneous) {
				downloads.get(i).startDownload();
				lastStarted=i;
				// Counting each new start here makes later entries in the same pass see that slot
				// as taken.
				running++;
			}
		}
		// Only the last download started in this pass is scrolled to and selected.
		if(lastStarted>-1){
			int finalLastStarted = lastStarted;
			// Table changes are posted with runLater so they run on the FX application thread.
			Platform.runLater(()->{
				tableView.scrollTo(finalLastStarted);
				tableView.getSelectionModel().select(finalLastStarted);
			});
		}
		refreshStatus();
	}

	/**
	 * Builds the status text from the stage counts. For example, two downloading and one
	 * converting gives "Status: Downloading 2 files, converting 1 file(s)".
	 */
	void refreshStatus(){
		int downloading = 0;
		int converting = 0;
		// stages 2 and 3 count as downloading, stage 4 as converting
		for(Download d:downloads){
			if(d.getStage()==Download.STAGE_STARTING || d.getStage()==Download.STAGE_DOWNLOADING){
				downloading++;
			}
			if(d.getStage()==Download.STAGE_ENCODING){
				converting++;
			}
		}
		String status;
		switch (downloading) {
			case 0:
				status="Status: Idle";
				break;
			default:
				status=String.format("Status: Downloading %d file(s)",downloading);
				break;
		}
		if(converting>0){
			if(downloading>0){
				status=String.format("Status: Downloading %d files, converting %d file(s)",downloading,converting);
			}else{
				if(converting==1){
					status=String.format("Status: Converting %d file",converting);
				}else{
					status=String.format("Status: Converting %d files",converting);
				}
			}
		}
		String finalStatus = status;
		
		Platform.runLater(()->{
			statusLabel.setText(finalStatus);
		});
	}

	void notify( Download download){
		// On an error, the message shown is the second-to-last log entry.
		if(download.getStage()==Download.STAGE_ERROR){
			// there was an error
			notifyError(download.log.get(download.log.size()-2));
		}else{
			// there was no error
			// check if there are downloads in download or convert stages still running
			if(areOtherDownloadsRunning(download)){
				// if there are, this download is complete
				notifyComplete(download);
			}else{
				// if there are no other downloads running - this was the last one
				notifyAllCompleted();
			}
		}
	}


	void notifyError(String errorString){
		if (settings.playSoundNotifications){
			if(settings.playError){
				Sounds.play("Error");
			}
		}
		if (settings.showNotifications) {
			if (settings.notifyError) {
				showTrayMessage("ERROR! ",errorString);
			}
		}

	}

	void notifyComplete(Download download){
		// play sound notification if enabled
		if (settings.playSoundNotifications){
			if(settings.playComplete){
				Sounds.play("Complete");
			}
		}
		// show full bubble notification
		if (settings.showNotifications) {
			if (settings.notifyDownloadComplete) {
				showTrayMessage("Download complete!",download.getFile().getName());
			}
		}
	}
	
	void notifyAllCompleted(){
		// play completed sound if enabled
		if (settings.playSoundNotifications){
			if(settings.playAllComplete){
				Sounds.play("Success");
			}
		}
		// show full bubble notification
		if (settings.showNotifications) {
			if (settings.notifyAllCompleted) {
				showTrayMessage("Pontes Media Downloader!","All downloads completed!");
			}
		}
	}
	
	/**
	 * Compares by id, so the given download is ignored even when it still reports running.
	 */
	boolean areOtherDownloadsRunning(Download download){
		boolean isRunning = false;
		for (Download d : downloads) {
			if (d.isRunning()) {
				if (d.getId() != download.getId()) {
					isRunning = true;
				}
			}
		}
		return isRunning;
	}

	/**
	 * The tray icon is created on the first message and reused afterwards. Without a system tray
	 * no message is shown.
	 */
	private void showTrayMessage(String title, String message){
		if(!SystemTray.isSupported()){
			return;
		}
		SystemTray tray = SystemTray.getSystemTray();
		if(trayIcon==null){
			Image image = Toolkit.getDefaultToolkit().getImage(Main.class.getClassLoader().getResource("media.png"));
			// create a trayIcon from the Image
			trayIcon = new TrayIcon(image, "Pontes Media Downloader");
			//Let the image fill the panel
			trayIcon.setImageAutoSize(true);
			//add a tray icon tool tip
			trayIcon.setToolTip("Pontes Media Downloader");
			//Add a listener on the tray icon.
			trayIcon.addActionListener(e -> {
				//Show the stage from the application thread
				Platform.runLater(() -> {
					Stage stage=(Stage) tableView.getScene().getWindow();
					stage.toFront();
				});
			});
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					if(e.getClickCount()==2 && e.getButton() == MouseEvent.BUTTON1){
						Platform.runLater(() -> {
							Stage stage=(Stage) tableView.getScene().getWindow();
							stage.toFront();
						});
					}
				}
			});
			// runLater runs tasks in the order they were posted, so on the first call the icon is
			// added before displayMessage runs.
			Platform.runLater(()->{
				try{
					tray.add(trayIcon);
				}catch(Exception e){
					e.printStackTrace();
				}
			});
		}
		Platform.runLater(()->{
			trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
		});

	}
}
