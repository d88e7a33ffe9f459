/*
 * Gathers static helpers used across the program: time and file-name conversion, background
 * requests to a counter URL, opening links, the about box and alert dialogs, reading bundled
 * resources, and locating the per-user data folder. Several helpers build a new Settings to read
 * the theme, versions or sound preference, so each call sees the saved configuration. The dialog
 * helpers block on showAndWait, so they must be called on the JavaFX thread.
 */
package ro.weldeno.mediadownloader;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import net.harawata.appdirs.AppDirs;
import net.harawata.appdirs.AppDirsFactory;

public class Utils {
    static final int LOG_SINGLE = 0;
    static final int LOG_MULTIPLE = 1;

    /**
     * Only h:m:s text is converted: "01:02:03" gives 3 + 2*60 + 1*3600 = 3723. Any other part
     * count, such as "02:03", returns 0, and a non-numeric part throws NumberFormatException.
     */
    public static int durationToSeconds(String duration) {
        String[] parts = duration.split(":");
        if (parts.length == 3) {
            int sec = Integer.parseInt(parts[2]);
            int min = Integer.parseInt(parts[1]);
            int hr = Integer.parseInt(parts[0]);
            return sec + min * 60 + hr * 3600;
        }
        return 0;
    }

    /**
     * Replaces the text after the last dot, so "/a/clip.webm" with "mp4" gives "/a/clip.mp4". The
     * name must contain a dot, because lastIndexOf returns -1 otherwise and substring then throws.
     */
    public static File changeExtension(File f, String newExtension) {
        int i = f.getName().lastIndexOf('.');
        String name = f.getName().substring(0, i);
        return new File(f.getParent() + "/" + name + "." + newExtension);
    }

    // Pings the download counter in the background
    static void reportDownload(int score) {


        // The request runs on its own thread so the caller is not delayed. openConnection alone
        // does not connect, so getContentLength is the call that sends the request. Failures are
        // only printed.
        new Thread(() ->{
            String reportUrl =  "http://www.download-stats.example/ro/divertisment/games/soft_counts.php?pid=11&score="+score;
            try {
                URL myURL = new URL(reportUrl);
                URLConnection myURLConnection = myURL.openConnection();
                myURLConnection.getContentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();

    }

    static  void reportInstall(){
       // Follows the same pattern as reportDownload, except that any exception, not only
       // IOException, is printed and ignored.
       new Thread (()-> {

           try {
               String reportUrl = "http://www.download-stats.example/ro/divertisment/games/postinstal.php?ap=Pontes%20Media%20Downloader&av=3.5.2&al=EN";
               URL myURL = new URL(reportUrl);
               URLConnection myURLConnection = myURL.openConnection();
               myURLConnection.getContentLength();

           } catch (Exception e) {
               e.printStackTrace();
           }
       }).start();
    }

    public static void openWebpage(String urlString) {

        // On Linux the URL goes to xdg-open as a separate process that is not waited on. Elsewhere
        // the desktop browser is used. Errors from a malformed URL or an unsupported desktop are
        // printed, not thrown.
        if (OsCheck.getOperatingSystemType() == OsCheck.OSType.Linux) {
             String [] command = new String[] {"xdg-open", urlString};
            try {
                Runtime.getRuntime().exec(command);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return ;
        }
        try {

            Desktop.getDesktop().browse(new URL(urlString).toURI());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAboutDialogue() {
        Settings settings = new Settings();
        String htmlText ="";
        try {
            // getResourceFileAsString returns null when the page is absent. The assert below
            // catches that only when assertions are enabled; otherwise the replace calls throw
            // NullPointerException.
            htmlText = Utils.getResourceFileAsString("Css/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }

        assert htmlText != null;
        htmlText = htmlText.replace("@pmd-version", Settings.VERSION);
        htmlText = htmlText.replace("@yt-version", settings.getEngineVersion());
        htmlText = htmlText.replace("@ffmpeg-version", Settings.FFMPEG_VERSION);


        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("About");
        dialog.setHeaderText("About Pontes Media downloader");
        ImageView imageView = new ImageView("Icons/media.png");
        imageView.setFitHeight(65);
        imageView.setFitWidth(65);

        dialog.setGraphic(imageView);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().getScene().getStylesheets().add(settings.getThemeFile());
        BorderPane pane = new BorderPane();
        pane.setPadding(new Insets(20, 20, 20, 20));
        WebView webView = new WebView();
        webView.setPrefWidth(400);
        webView.setPrefHeight(300);
        webView.setMaxHeight(500);
        pane.setCenter(webView);

        webView.getEngine().getLoadWorker().stateProperty().addListener(new HyperLinkRedirectListener(webView));
        dialog.getDialogPane().setContent(pane);
        webView.getEngine().loadContent(htmlText);
        // runLater defers the focus request until showAndWait has the dialog on screen, so the
        // page gets keyboard focus.
        Platform.runLater(webView::requestFocus);
        dialog.showAndWait();
    }


    /**
     * Writes to error.txt in the working directory and replaces any earlier content.
     */
    public static void writeErrorToText(String message) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter("error.txt"));
            writer.append(message);
            writer.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the resource URI as text, in a file: or jar: form, and throws
     * IllegalArgumentException when the resource is absent.
     */
    public static String getFileFromResource(String fileName) throws URISyntaxException {

        ClassLoader classLoader = Utils.class.getClassLoader();
        URL resource = classLoader.getResource(fileName);
        if (resource == null) {
            throw new IllegalArgumentException("file not found! " + fileName);
        } else {
            return resource.toURI().toString();
        }
    }

    public static Image createImage(String url) throws IOException {
        final URLConnection conn = new URL(url).openConnection();
        // The header must be set before getInputStream, which sends the request.
        conn.setRequestProperty("User-Agent", "Wget/1.13.4 (linux-gnu)");

        try (InputStream stream = conn.getInputStream()) {
            return new Image(stream);
        }
    }
    /**
     * Lines are joined with the platform separator, so the trailing newline is dropped and Windows
     * gets CRLF. A missing resource returns null instead of throwing.
     */
    public static  String getResourceFileAsString(String fileName) throws IOException {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        try (InputStream is = classLoader.getResourceAsStream(fileName)) {
            if (is == null) return null;
            try (InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader reader = new BufferedReader(isr);
            ) {
                return reader.lines().collect(Collectors.joining(System.lineSeparator()));
            }
        }
    }

    /**
     * Overwrites the file at Download.getConfigPath with the bundled default text. Failures are
     * only printed.
     */
    public static void writeConfig(){


        try {

            String configText ="";

                configText =  Utils.getResourceFileAsString("Css/yt-dlp.conf");

            assert configText != null;
            BufferedWriter writer = new BufferedWriter(new FileWriter(Download.getConfigPath()));
                writer.write(configText);
                writer.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static String getOsUpdateString(){

        // Any OS type other than Linux or macOS maps to "windows".
        String os ="windows";
        if( OsCheck.getOperatingSystemType() == OsCheck.OSType.Linux)
            os= "linux";
        if( OsCheck.getOperatingSystemType() == OsCheck.OSType.MacOS)
            os= "mac";
        return os;
    }
    public static void showMessage(String title, String message, Alert.AlertType type){
        // ERROR and WARNING have their own sounds, and every other type, such as CONFIRMATION,
        // plays the info sound. The sound plays before the alert opens, and only when the setting
        // is on.
        String sound = "Notifications/info";
        if(type == Alert.AlertType.ERROR){
            sound ="Notifications/error";
        }
        if(type == Alert.AlertType.WARNING){
            sound ="Notifications/warning";
        }
        if(new Settings().playSoundOnProgramAlerts)
            Sounds.play(sound);
        Alert alert= new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().getScene().getStylesheets().add(new Settings().getThemeFile());
        alert.showAndWait();

    }
    public static String getUserDataDir(){
        // The folder is created on first use. If mkdirs fails, the path is still returned, so a
        // caller can receive a folder that does not exist.
        AppDirs appDirs = AppDirsFactory.getInstance();
        String dirPath = appDirs.getUserDataDir("MediaDownloader","3","Pontes");
        File appDir = new File(dirPath);
        if(!appDir.exists()) {
            if(appDir.mkdirs())
                appDir.setWritable(true);

        }
        return dirPath ;

    }

}
