/*
 * Static helpers used by the interface. They convert durations and file names, open URLs in the
 * system browser, send background HTTP requests to a statistics address, and show the about
 * dialog. Each report method starts a new thread, so the caller never waits on the network. Errors
 * in the report and browser helpers are printed, and the caller never sees them.
 */
package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.OsCheck;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

public class Utils
{
	static final int LOG_SINGLE = 0, LOG_MULTIPLE = 1;

	/**
	 * Only the three-part hh:mm:ss form is handled: "1:02:03" gives 3 + 120 + 3600 = 3723. Any
	 * other number of colon-separated parts, such as "02:03", returns 0. A part that isn't a
	 * number throws NumberFormatException.
	 */
	public static int durationToSeconds(String duration)
	{
		String[] parts = duration.split(":");
		if (parts.length == 3)
		{
			int sec = Integer.parseInt(parts[2]);
			int min = Integer.parseInt(parts[1]);
			int hr = Integer.parseInt(parts[0]);
			return sec + (min * 60) + (hr * 3600);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Only the text after the last dot is replaced: "clip.part.webm" with "mp3" becomes
	 * "clip.part.mp3", and "clip" becomes "clip.mp3".
	 */
	public static File changeExtension(File f, String newExtension)
	{
		int i = f.getName().lastIndexOf('.');
		// a name without extension is kept whole
		String name = i < 0 ? f.getName() : f.getName().substring(0, i);
		return new File(f.getParent() + "/" + name + "." + newExtension);
	}

	/**
	 * The given score is added to the query string as the score parameter.
	 */
	static void reportDownload(int score)
	{
		new Thread(() ->
		{
			String                reportUrl    = "http://www.stats.example/ro/divertisment/games/soft_counts.php?pid=11&score=" + score;
			try
			{
				URL           myURL           = new URL(reportUrl);
				URLConnection myURLConnection = myURL.openConnection();
				// openConnection alone sends nothing. Asking for the content length makes the
				// request happen and reads the response headers, and the body is never read.
				myURLConnection.getContentLength();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * This works the same way as reportDownload, but it uses a fixed query and catches any
	 * Exception.
	 */
	static void reportInstall()
	{
		new Thread(() ->
		{
			try
			{
				String                reportUrl    = "http://www.stats.example/ro/divertisment/games/postinstal.php?ap=Pontes%20Media%20Downloader&av=3.1&al=EN";
				URL           myURL           = new URL(reportUrl);
				URLConnection myURLConnection = myURL.openConnection();
				myURLConnection.getContentLength();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
	}

	public static void openWebpage(String urlString)
	{
		// On Linux the URL is handed to xdg-open as its own argument, and the process is not
		// waited for.
		if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Linux)
		{
			String[] command = {"xdg-open", urlString};
			try
			{
				Runtime.getRuntime().exec(command);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			// This return keeps the Desktop path from also running on Linux.
			return;
		}
		try
		{
			// Desktop.browse needs a URI, so a string that can't be parsed as a URL fails here and
			// is only printed.
			Desktop.getDesktop().browse(new URL(urlString).toURI());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void showAboutDialogue()
	{
		final String aboutText = "About Pontes Media Downloader\n\n" +
				"Version: 3.1.2-200501\n" +
				"Created by Alex Marin\n" +
				"This program uses the following free components:\n" +
				" - Youtube-dl from https://rg3.github.io/youtube-dl/\n" +
				" - FFmpeg from https://www.ffmpeg.org/\n\n" +
				"Interface built using JavaFX 8\n         Have fun downloading media!!!";

		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle("About");
		dialog.setHeaderText("Pontes Media downloader");
		// A plain string in the ImageView constructor is read as a URL, and a name without a
		// scheme is looked up on the classpath.
		ImageView imageView = new ImageView("media.png");
		imageView.setFitHeight(100);
		imageView.setFitWidth(100);
		dialog.setGraphic(imageView);
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

		BorderPane pane = new BorderPane();
		pane.setPadding(new Insets(20, 20, 20, 20));

		final TextArea textArea = new TextArea();
		textArea.setEditable(false);
		textArea.setPrefWidth(400);

		textArea.setText(aboutText);

		pane.setCenter(textArea);
		dialog.getDialogPane().setContent(pane);
		// Focus is requested later, once showAndWait has put the dialog on screen, because the
		// text area is not in a window before then.
		Platform.runLater(textArea::requestFocus);
		// This blocks until the dialog is closed, so it must be called on the JavaFX application
		// thread.
		dialog.showAndWait();
	}

}
