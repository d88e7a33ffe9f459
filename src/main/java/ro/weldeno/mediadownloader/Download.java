/*
 * Models one media download from queue to finished file and keeps the table row, the database
 * record and the queue manager in step with it. startDownload runs the yt-dlp engine on a worker
 * thread, and processDownload reads its output line by line. extractPercent turns each line into a
 * stage, a percent, speed, size, ETA and the current output file, and refreshInterface stores the
 * download and repaints the table after those changes. When an audio target has its own conversion
 * settings, a second worker thread runs ffmpeg through processConversion, which follows progress
 * with extractConversionProgress. The process and thread fields always hold the current step, so
 * isRunning and stopDownloading act on whichever step is active.
 */
package ro.weldeno.mediadownloader;

import ro.weldeno.mediadownloader.fx.ConversionSettings;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Download {
    /**
     * Stage codes are stored in the stage property and mapped to text by getStatus. The controller
     * groups them into start, stop and open actions.
     */
    public static final int STAGE_QUEUED = 1;
    public static final int STAGE_STARTING = 2;
    public static final int STAGE_DOWNLOADING = 3;
    public static final int STAGE_ENCODING = 4;
    public static final int STAGE_FINISHED = 5;
    public static final int STAGE_IDLE = 6;
    public static final int STAGE_CANCELED = 7;
    public static final int STAGE_ERROR = 8;
    public static final int STAGE_FETCHING = 9;

    private int id;
    /**
     * This holds the position in the downloads list when the download was added. Nothing in this
     * class reads it back.
     */
    private int listIndex = -1;
    private String url;
    private String sourceFormat = "best";
    private String targetFormat;
    private SimpleStringProperty target = new SimpleStringProperty();
    private SimpleStringProperty title = new SimpleStringProperty();
    /**
     * Percent runs from 0 to 100 here. getPercent scales it to 0 to 1 for the progress bar.
     */
    private SimpleDoubleProperty percent = new SimpleDoubleProperty(0.00);
    /**
     * This holds the last raw line read from a process. getStatus returns it only for a stage code
     * it does not name.
     */
    private SimpleStringProperty status = new SimpleStringProperty();
    private SimpleStringProperty speed = new SimpleStringProperty();
    private SimpleStringProperty size = new SimpleStringProperty();
    private SimpleStringProperty eta = new SimpleStringProperty();

    /**
     * Process and thread are replaced when the ffmpeg step starts, so stopping always reaches the
     * step that is running.
     */
    private Process process;

    private Thread thread;

    public ObservableList<String> log = FXCollections.observableArrayList();

    private SimpleIntegerProperty stage = new SimpleIntegerProperty();
    private File file;
    private File fileConverted;
    Settings settings;
    ConversionSettings cs = new ConversionSettings();
    /**
     * Despite its name, this is the folder passed to the engine as its "home:" output folder. The
     * real temporary folder comes from getTempFolderPath.
     */
    private String tempFolder = "";
    private DbUtil dbUtil = new DbUtil();
    /**
     * This is the media length from ffmpeg's "Duration:" line, which turns "time=" progress into a
     * percent. It stays 0 until that line is read.
     */
    private int duration = 0;

    public Download() {
        settings = new Settings();
        tempFolder = settings.getDownloadPath();
    }

    /**
     * This is used for single URLs from the main field. The source format is taken as given.
     */
    public Download(String url, String sourceFormat, String targetFormat) {
        this.url = url;
        this.settings = new Settings();
        this.sourceFormat = sourceFormat;
        this.targetFormat = targetFormat;
        settings.setConversionFormat(targetFormat);
        this.stage.set(STAGE_QUEUED);
        tempFolder = settings.getDownloadPath();
    }

    /**
     * This is used for playlist entries. The tempFolder parameter is a subfolder name resolved
     * under the download folder, and it shadows the field, which is first set to the download
     * path.
     */
    public Download(String url, String title, TargetFormat targetFormat, String tempFolder) {
        this.url = url;
        this.title.set(title);
        this.settings = new Settings();
        this.tempFolder = settings.getDownloadPath();
        this.targetFormat = targetFormat.getFormat();
        settings.setConversionFormat(targetFormat.getFormat());
        // Audio targets ask the engine for the best audio-only source. All others ask for the best
        // combined source.
        if (isAudio()) this.sourceFormat = "bestaudio";
        else this.sourceFormat = "best";
        this.stage.set(STAGE_QUEUED);

        File downloadFolder = new File(settings.getDownloadPath());
        File tempFolderFile = new File(downloadFolder, tempFolder);
        // A name that leaves the download folder, such as "../x", normalizes outside it, so the
        // download folder itself is used instead.
        if (!isInside(downloadFolder, tempFolderFile)) {
            tempFolderFile = downloadFolder;
        }
        // The folder is created up front because the engine writes there as its home path.
        tempFolderFile.mkdirs();
        this.tempFolder = tempFolderFile.getAbsolutePath();
    }

    /**
     * Both paths are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so "/dl2" is not inside "/dl", but "/dl/a" is.
     */
    private static boolean isInside(File base, File candidate) {
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path candidatePath = candidate.toPath().toAbsolutePath().normalize();
        return candidatePath.startsWith(basePath);
    }

    /**
     * Paths that end in .jar or .exe have the file name stripped, which leaves the containing
     * folder, and "%20" is turned back into spaces. Other paths, such as a classes folder, are
     * returned unchanged.
     */
    public static File getAppDirectory() {
        File currentJavaJarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        String currentJavaJarFilePath = currentJavaJarFile.getAbsolutePath();
        String currentRootDirectoryPath = currentJavaJarFilePath.replace(currentJavaJarFile.getName(), "");

        if (currentJavaJarFilePath.toLowerCase().endsWith(".jar") ||
                currentJavaJarFilePath.toLowerCase().endsWith(".exe")) {
            return new File(currentRootDirectoryPath.replace("%20", " "));
        }
        return new File(currentJavaJarFilePath);

    }

    public static String getEngineDirectory() {
        File file = new File(Download.getAppDirectory(), "Engine");

        // mkdirs returns true only when it created the folder, so write permission is set only on
        // a new folder.
        if (file.mkdirs()) {
            file.setWritable(true);
        }
        return file.getAbsolutePath();
    }

    public static String getConfigPath() {
        String fileName = "yt-dlp.conf";
        File configFile = new File(Download.getEngineDirectory(), fileName);

        // A missing file is only reported on stderr. The path is returned anyway, so callers can
        // create or open it.
        if (!configFile.exists()) {
            System.err.println("File does not exist: " + configFile.getAbsolutePath());
        }
        return configFile.getAbsolutePath();
    }

    public static String getManualPath() {
        String fileName = "yt-dlp_help.txt";
        File manualFile = new File(Download.getEngineDirectory(), fileName);

        if (!manualFile.exists()) {
            System.err.println("File does not exist: " + manualFile.getAbsolutePath());
        }
        return manualFile.getAbsolutePath();
    }

    public static String getEnginePath() {
        String fileName = "yt-dlp";

        // On Windows the engine file carries the .exe extension.
        if (OsCheck.getOperatingSystemType().equals(OsCheck.OSType.Windows))
            fileName = "yt-dlp.exe";

        File engine = new File(Download.getEngineDirectory(), fileName);

        if (!engine.exists()) {
            System.err.println("File does not exist: " + engine.getAbsolutePath());
        }
        return engine.getAbsolutePath();
    }

    /**
     * This returns entry URLs only for a titled JSON object with more than one entry, so a single
     * video or a one-entry playlist gives an empty list. A parse error is printed and the URLs
     * gathered so far are returned.
     */
    List<String> extractJsonUrls(String jsonData) {
        List<String> urls = new ArrayList<>();
        if (!jsonData.startsWith("{")) return urls;
        try {
            JSONObject object = new JSONObject(jsonData);
            if (object.has("title")) {
                if (object.has("entries")) {
                    if (object.getJSONArray("entries").length() > 1) {
                        String title = "";
                        JSONArray items = object.getJSONArray("entries");

                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item.has("title")) {
                                title = item.getString("title");
                                // Entries whose title contains "[private video]" or "[deleted
                                // video]" in any case are skipped. Entries without a "url" key add
                                // nothing.
                                if (title.toLowerCase().contains("[private video]") ||
                                        title.toLowerCase().contains("[deleted video]")) {
                                    continue;
                                }
                            }
                            if (item.has("url")) {
                                urls.add(item.getString("url"));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return urls;
    }

    private void extractPercent(String status) {
        // When the engine announces a playlist, the JSON is fetched on a separate thread so this
        // reader keeps draining output. The entries are handed to the manager on the FX thread
        // only when there are two or more.
        if (!settings.preventPlaylistDownload) {
            if (status.contains("[download] Downloading playlist:")) {
                this.stage.set(STAGE_FETCHING);
                new Thread(() -> {
                    try {
                        String destFolder = null;
                        String jsonData = DownloaderController.fetchJson(getUrl());
                        System.out.println(jsonData);
                        List<String> urls = extractJsonUrls(jsonData);
                        if (urls.size() > 1) {
                            JSONObject object = new JSONObject(jsonData);
                            if (object.has("title")) {
                                destFolder = object.getString("title");
                            }
                            // This is copied into a final local because the lambda cannot capture
                            // the reassigned destFolder. It is null when the JSON has no title.
                            String folder = destFolder;
                            Platform.runLater(() -> DownloaderController.manager.batchAddDownloads(this, folder, urls, this.sourceFormat, this.targetFormat));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }
        // A canceled download ignores any late progress lines, so the stage stays canceled.
        if (this.stage.get() != STAGE_CANCELED)
            if (status.contains("[download]") && status.contains("% of ") && status.contains(" at ") && status.contains("ETA ")) {
                this.stage.set(STAGE_DOWNLOADING);

                Platform.runLater(DownloaderController.table::refresh);
                // For "[download]  45.3% of 10.00MiB at 1.00MiB/s ETA 00:05", the text between the
                // 10-character "[download]" tag and "%" is "45.3", and it is stored as 45.
                String pct = status.substring(status.indexOf("[download]") + 10, status.indexOf("%")).trim();
                // A percent that reads "Unknown" leaves the previous value in place.
                if (!pct.contains("Unknown")) this.percent.set(new Double(pct).intValue());

                // In the same example the speed is "1.00MiB/s", the size is "10.00MiB", and the
                // ETA is the first word after " ETA ", "00:05".
                this.speed.set(status.substring(status.indexOf(" at ") + 4, status.indexOf("ETA")).trim());
                String sz = status.substring(status.indexOf(" of ") + 4, status.indexOf("at")).trim();
                if (sz != null && sz.length() > 0) this.size.set(sz);
                this.eta.set(status.substring(status.indexOf(" ETA ") + 5).split(" ")[0]);
            }

        // The stage is switched and the manager refreshed only once, on the first ffmpeg line.
        if (status.contains("[ffmpeg]"))
            if (this.stage.get() != Download.STAGE_ENCODING) {
                this.stage.set(Download.STAGE_ENCODING);
                DownloaderController.manager.refreshStatus();
            }

        if (status.contains("[download] Destination:")) {
            // The path follows the 12-character "Destination:" tag.
            this.file = new File(status.substring(status.indexOf("Destination:") + 12).trim());
            // The title is kept when it already appears in the file name, ignoring case. Otherwise
            // the file name becomes the title.
            if (this.title.get() == null || !this.file.getName().toLowerCase().contains(this.title.get().toLowerCase())) {
                this.title.set(this.file.getName());
            }
            refreshInterface();
        }

        if (status.contains("has already been downloaded")) {
            this.file = new File(status.substring(status.indexOf("[Download]") + 11, status.indexOf("has already been downloaded")).trim());
            // A file that already exists counts as fully downloaded.
            this.percent.set(100.00);
        }

        if (status.contains("[MoveFiles] Moving file \"")) {
            // The target path runs from after the last quoted " to " up to, but not including, the
            // closing quote. For example, a line ending in "a.tmp" to "b.mp4" gives b.mp4.
            this.file = new File(status.substring(status.lastIndexOf("\" to \"") + 6, status.length() - 1).trim());
            this.title.set(file.getName());
            this.stage.set(STAGE_FINISHED);
            this.refreshInterface();
            DownloaderController.manager.refreshStatus();
        }

        // These lines mark the engine's own audio or video conversion, so the stage becomes
        // encoding.
        if (status.contains("[ExtractAudio] Destination:")) {
            this.file = new File(status.substring(status.indexOf("Destination:") + 12).trim());
            this.stage.set(STAGE_ENCODING);
            this.refreshInterface();
            DownloaderController.manager.refreshStatus();
        }

        if (status.contains("[VideoConvertor] Converting")) {
            this.file = new File(status.substring(status.indexOf("Destination:") + 12).trim());
            this.stage.set(STAGE_ENCODING);
            this.refreshInterface();
            DownloaderController.manager.refreshStatus();
        }
        // Every output line ends with a database update and a table refresh.
        this.refreshInterface();
    }

    public void startDownload() {
        if (settings.playSoundNotifications)
            if (settings.playDownloadStart) Sounds.play("Added");

        // The stage and percent are reset before the thread starts, so a restarted canceled or
        // failed download shows from zero.
        this.stage.set(STAGE_STARTING);
        refreshInterface();
        this.percent.set(0.00);
        thread = new Thread(() -> {
            try {
                processDownload();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }


    public static String getFfmpegPath() {
        String fileName = "ffmpeg";

        if (OsCheck.getOperatingSystemType().equals(OsCheck.OSType.Windows))
            fileName = "ffmpeg.exe";

        File ffmpeg = new File(Download.getEngineDirectory(), fileName);

        if (!ffmpeg.exists()) {
            System.err.println("File does not exist: " + ffmpeg.getAbsolutePath());
        }
        return ffmpeg.getAbsolutePath();

    }

    /**
     * The SQLite file is created empty when missing, and a JDBC URL for it is returned.
     */
    public static String getDbPath() {
        File db = new File(Utils.getUserDataDir(), "downloader.db");
        if (!db.exists()) {
            try {
                db.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "jdbc:sqlite:" + db.getAbsolutePath();
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Double getPercent() {
        // This is the 0 to 1 value the progress bar cell expects. For example, 45 gives 0.45.
        return this.percent.get() / 100;
    }

    public Double getPercentBig() {
        return this.percent.get();
    }

    public void setPercent(Double percent) {
        this.percent.set(percent);
    }

    /**
     * Stage 0, the default of a download made with the no-argument constructor before a stage is
     * set, falls to the default branch and shows the last raw status line.
     */
    public String getStatus() {
        switch (this.stage.get()) {
            case Download.STAGE_QUEUED:
                return "Waiting...";
            case Download.STAGE_STARTING:
                return "Starting...";
            case Download.STAGE_DOWNLOADING:
                return "Downloading";
            case Download.STAGE_ENCODING:
                return "Encoding...";
            case Download.STAGE_FINISHED:
                return "Complete!";
            case Download.STAGE_IDLE:
                return "Finished!";
            case Download.STAGE_CANCELED:
                return "Canceled!";
            case Download.STAGE_ERROR:
                return "Error!";
            case Download.STAGE_FETCHING:
                return "Getting info...";
            default:
                return status.get();
        }
    }

    /**
     * This reads ffmpeg's stderr lines. The "Duration:" line sets the total length and resets
     * progress, and each "size=" line sets progress from its "time=" value.
     */
    private void extractConversionProgress(String status) {
        // get duration
        if (status.contains("Duration:")) {
            String time = status.substring(status.indexOf("Duration:") + 9, status.indexOf(", start")).trim();
            // Fractions of a second are dropped, so "00:03:20.50" becomes "00:03:20".
            if (time.contains(".")) time = time.substring(0, time.indexOf("."));
            this.duration = Utils.durationToSeconds(time);
            this.stage.set(STAGE_ENCODING);
            this.percent.set(0.00);
            refreshInterface();
        }
        if (status.startsWith("size=")) {
            String time = status.substring(status.indexOf("time=") + 5, status.indexOf("bitrate=")).trim();
            if (time.contains(".")) time = time.substring(0, time.indexOf("."));
            // If the time and duration give 100 and 200 seconds, the percent is 100 * 100.00 / 200
            // = 50.
            this.percent.set(Utils.durationToSeconds(time) * 100.00 / this.duration);
            refreshInterface();
        }

        // A line that starts with "error", in any case, marks the conversion as failed and keeps
        // that line as the status.
        if (status.toLowerCase().startsWith("error")) {
            setStage(STAGE_ERROR);
            setStatus(status);
        }
    }

    /**
     * The database write runs on the calling thread, which is often a worker. Only the table
     * refresh is posted to the FX thread.
     */
    public void refreshInterface() {
        dbUtil.update(this);
        Platform.runLater(() -> {
            DownloaderController.table.refresh();
        });
    }

    public String getLogString() {
        return String.join("\n", log);
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    public int getStage() {
        return this.stage.get();
    }

    public void setStage(int stage) {
        this.stage.set(stage);
    }

    public String getSpeed() {
        return speed.get();
    }

    public String getEta() {
        return eta.get();
    }

    public String getSize() {
        return size.get();
    }

    public File getFile() {
        return file;
    }

    public void setSourceFormat(String sourceFormat) {
        this.sourceFormat = sourceFormat;
    }

    public String getSourceFormat() {
        return sourceFormat;
    }

    /**
     * This is a substring test against the pipe-separated list, so "mp3" and "m4a" count as audio
     * while video names such as "mp4" do not.
     */
    boolean isAudio() {
        String audioFormats = "mp3|aac|flac|wav|opus|vorbis|m4a";
        return audioFormats.contains(targetFormat);
    }

    public boolean isRunning() {
        // The encoding stage counts as running regardless of the thread, so a download in encoding
        // can still be stopped.
        if (this.stage.get() == Download.STAGE_ENCODING) return true;
        return thread != null && thread.isAlive();
    }

    public void stopDownloading() {
        if (isRunning()) {
            try {
                // The process streams are closed before destroy, so the reader loops end on their
                // next read.
                process.getOutputStream().close();
                process.getErrorStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            process.destroy();
            thread.stop();
            // The stage is set after the process and thread are stopped, and then the queue
            // advances so the next download can take the slot.
            setStage(Download.STAGE_CANCELED);
            DownloaderController.manager.advanceDownloads();
            refreshInterface();
            DownloaderController.manager.refreshStatus();
        }
    }

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setSpeed(String speed) {
        this.speed.set(speed);
    }

    public void setSize(String size) {
        this.size.set(size);
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getTarget() {
        // The property is synced from targetFormat on each read, so the table column always shows
        // the current target.
        target.set(targetFormat);
        return target.get();
    }

    public String getTitle() {
        // A failed download shows its last log error in place of a title.
        if (this.stage.get() == Download.STAGE_ERROR) return getLastLogError();
        if (this.title.get() != null) return this.title.get();
        // With no title, the file name and then the URL are used, and the choice is cached in the
        // title property.
        if (this.file != null)
            title.set(this.file.getName());
        else title.set(this.url);
        return this.title.get();
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    private String getLastLogError() {
        // For "ERROR: [youtube] abc: Video unavailable", splitting on ":" gives three parts, and
        // the third, "Video unavailable", is returned. Lines with fewer than three parts are
        // returned whole.
        String[] s = this.log.get(log.size() - 1).split(":");
        if (s.length > 2) {
            return s[2].trim();
        } else return this.log.get(log.size() - 1);

    }

    @Override
    public String toString() {
        return this.getStatus() + " " + getUrl();
    }

    private String[] buildCommands() {
        // A short value that starts with "-" is prefixed with a YouTube watch URL.
        if (this.url.length() < 15 && this.url.startsWith("-")) this.url = "http://www.youtube.com/watch?v=" + url;
        List<String> commands = new ArrayList<String>();
        commands.add(getEnginePath());

        // "best" is the engine's default choice, so no -f is passed for it.
        if (!this.sourceFormat.equals("best")) {
            commands.add("-f");
            commands.add(this.sourceFormat);
        }
        if (isAudio()) {
            // When the conversion settings override this audio format, no engine extraction is
            // asked for, because processConversion runs ffmpeg afterwards.
            if (!overrideAudioConversion()) {
                commands.add("-x");
                commands.add("--audio-format");
                commands.add(this.targetFormat);
            }
        } else {
            // "auto" keeps the downloaded video as it is.
            if (!this.targetFormat.equals("auto")) {
                commands.add("--recode-video");
                commands.add(this.targetFormat);
            }
        }

        commands.add("--ffmpeg-location");
        commands.add(getEngineDirectory());
        if (settings.keepSourceOnComplete)
            commands.add("--keep-video");

        commands.add("--ignore-errors");
        if (settings.restrictFileNames)
            commands.add("--restrict-filenames");

        // Each run gets a new temporary folder for partial files, and finished files go to the
        // home folder.
        commands.add("-P");
        commands.add("temp:" + getTempFolderPath());
        commands.add("-P");
        commands.add("home:" + this.tempFolder);
        // "--" ends the options, so the URL is never read as one.
        commands.add("--");
        commands.add(this.url);

        return commands.toArray(new String[commands.size()]);
    }

    private void processDownload() throws IOException {
        boolean error = false;
        String[] commands = buildCommands();
        // The engine path, options and URL go in as separate arguments, so no shell parses them.
        process = Runtime.getRuntime().exec(commands, null, null);
        Thread hook = new Thread(process::destroy);
        // The hook kills the engine if the JVM exits mid-download. It is removed after the process
        // ends so hooks do not pile up.
        Runtime.getRuntime().addShutdownHook(hook);

        BufferedReader stdInput = new BufferedReader(new
                InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new
                InputStreamReader(process.getErrorStream()));
        // stderr is drained while stdout is read, so a full error pipe cannot stall the engine.
        CompletableFuture<List<String>> errorLines = CompletableFuture.supplyAsync(() -> stdError.lines().collect(Collectors.toList()), task -> new Thread(task).start());

        String s = null;
        // Stdout drives progress. Each line is parsed and logged as it arrives.
        while ((s = stdInput.readLine()) != null) {
            this.status.set(s);
            this.extractPercent(s);
            this.log.add(s);
        }

        // Stderr is joined only after stdout ends. Any line that starts with "error" in any case
        // marks the download as failed.
        for (String errorLine : errorLines.join()) {
            System.out.println(errorLine);
            this.log.add(errorLine);
            if (errorLine.toLowerCase().startsWith("error")) {
                error = true;
            }
        }
        process.destroy();
        Runtime.getRuntime().removeShutdownHook(hook);

        // A failed download still advances the queue so the next one can start.
        if (error) {
            this.stage.set(Download.STAGE_ERROR);
            refreshInterface();
            DownloaderController.manager.refreshStatus();
            DownloaderController.manager.advanceDownloads();
            DownloaderController.manager.notify(this);
            return;
        } else Utils.reportDownload(Utils.LOG_SINGLE);

        refreshInterface();

        // Conversion starts only when the engine left an existing file. The thread field now holds
        // the conversion thread, so stopping reaches ffmpeg.
        if (overrideAudioConversion()) {
            if (file != null) {
                if (file.exists()) {
                    this.stage.set(Download.STAGE_ENCODING);
                    refreshInterface();
                    thread = new Thread(() -> {
                        try {
                            processConversion();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                    thread.start();
                }
            }
        } else {
            this.stage.set(Download.STAGE_FINISHED);
            DownloaderController.manager.notify(this);
        }
        DownloaderController.manager.advanceDownloads();
        refreshInterface();
    }

    /**
     * This is true only for mp3, vorbis, flac, m4a and wav, each with its override flag set. m4a
     * uses the aac flag, and "aac" and "opus" targets never qualify.
     */
    boolean overrideAudioConversion() {
        return (this.targetFormat.equals("mp3") && cs.mp3OverrideSettings) ||
                        (this.targetFormat.equals("vorbis") && cs.oggOverrideSettings) ||
                        (this.targetFormat.equals("flac") && cs.flacOverrideSettings) ||
                        (this.targetFormat.equals("m4a") && cs.aacOverrideSettings) ||
                        (this.targetFormat.equals("wav") && cs.wavOverrideSettings);
    }

    private void processConversion() throws IOException {
        boolean error = false;
        // The commands are built first because building them sets fileConverted. Any earlier
        // output with that name is then deleted.
        String[] commands = buildEncoderCommands();
        if (fileConverted.exists()) fileConverted.delete();
        process = Runtime.getRuntime().exec(commands, null, null);
        Thread hook = new Thread(process::destroy);
        Runtime.getRuntime().addShutdownHook(hook);

        BufferedReader stdError = new BufferedReader(new
                InputStreamReader(process.getErrorStream()));

        String s = null;
        // ffmpeg writes its progress to stderr, so only stderr is read here.
        while ((s = stdError.readLine()) != null) {
            this.status.set(s);
            this.extractConversionProgress(s);
            this.log.add(s);
        }
        process.destroy();
        Runtime.getRuntime().removeShutdownHook(hook);
        // A missing output file counts as failure even if no error line was seen.
        if (!fileConverted.exists()) setStage(Download.STAGE_ERROR);
        if (stage.get() != Download.STAGE_ERROR) {
            if (!settings.keepSourceOnComplete) {
                // The source is replaced only when it was actually deleted. Otherwise the download
                // keeps pointing at the source file.
                if (file.delete()) {
                    this.title.set(fileConverted.getName());
                    file = fileConverted;
                }
            }
            this.stage.set(Download.STAGE_FINISHED);
            DownloaderController.manager.notify(this);
        } else {
            // On failure the last status line is reported, and any partial output is removed.
            DownloaderController.manager.notifyError(this.status.get());
            fileConverted.delete();
        }
        DownloaderController.manager.advanceDownloads();
        refreshInterface();
    }


    private String[] buildEncoderCommands() {
        // Conversion settings are reloaded so the latest saved options apply.
        cs.load();
        List<String> commands = new ArrayList<>();
        commands.add(getFfmpegPath());
        commands.add("-i");
        commands.add(this.getFile().getAbsolutePath());
        commands.add("-vn");

        //frequency
        if (cs.mp3ChangeFrequency) {
            commands.add("-ar");
            commands.add(cs.mp3convFrequency);
        }

        //channels
        commands.add("-ac");
        if (cs.mp3UseMono)
            commands.add("1");
        else commands.add("2");


        //options for mp3
        if (this.targetFormat.equals("mp3") && cs.mp3OverrideSettings) {
            if (cs.mp3convBitRate.equals("cbr")) {
                commands.add("-b:a");
                commands.add(cs.mp3convCBR);
            }
            if (cs.mp3convBitRate.equals("vbr")) {
                commands.add("-q:a");
                commands.add(cs.mp3convVBR);
            }
        }

        //options for ogg
        if (this.targetFormat.equals("vorbis") && cs.oggOverrideSettings) {
            commands.add("-acodec");
            commands.add("libvorbis");
            commands.add("-q:a");
            commands.add(cs.oggQuality);
            // Vorbis output names its file here, as .oga or .ogg. Every other format is named
            // later from the target.
            if (cs.oggUseOgaExtension) {
                fileConverted = Utils.changeExtension(this.getFile(), "oga");
            } else fileConverted = Utils.changeExtension(this.getFile(), "ogg");
        }

        //options for m4a
        if (this.targetFormat.equals("m4a") && cs.aacOverrideSettings) {
            commands.add("-c:a");
            commands.add("aac");
            if (cs.aacUseVbr) {
                commands.add("-q:a");
                commands.add(cs.aacVBR);
            } else {
                commands.add("-b:a");
                commands.add(cs.aacCBR);
            }
        }

        //options for flac
        if (this.targetFormat.equals("flac") && cs.flacOverrideSettings) {
            commands.add("-c:a");
            commands.add("flac");
            commands.add("-compression_level");
            commands.add(cs.flacCompressionPreset);
        }

        //options for wav
        if (this.targetFormat.equals("wav") && cs.wavOverrideSettings) {
            commands.add("-c:a");
            commands.add(cs.wavCompressionPreset);
        }

        // WAV gets no -f. Vorbis uses the ogg container and m4a the ipod muxer, and other targets
        // use their own name.
        if (!this.targetFormat.equals("wav")) {
            commands.add("-f");
            if (this.targetFormat.equals("vorbis")) {
                commands.add("ogg");
            } else if (this.targetFormat.equals("m4a")) {
                commands.add("ipod");
            } else commands.add(this.targetFormat);
        }
        // For example, song.webm converted to mp3 gives song.mp3 in the same folder.
        if (!this.targetFormat.equals("vorbis")) fileConverted = Utils.changeExtension(this.getFile(), this.targetFormat);
        // A source that already has the target extension, such as m4a to m4a, would be deleted
        // as the old output, so the output gets another name.
        if (fileConverted.equals(this.getFile())) fileConverted = new File(this.getFile().getParent(), "converted " + this.getFile().getName());
        commands.add(this.fileConverted.getAbsolutePath());
        return commands.toArray(new String[commands.size()]);
    }

    void setLogString(String logString) {
        // A null log leaves the current log as it is. Otherwise the log is replaced by the text
        // split on "\n".
        if (logString == null) return;
        this.log.clear();
        this.log.addAll(Arrays.asList(logString.split("\n")));
    }

    public String getTempFolder() {
        return tempFolder;
    }

    /**
     * Each call creates a new "PMD_" folder in the system temporary directory. deleteOnExit
     * removes it at JVM exit only if it is empty by then.
     */
    public String getTempFolderPath() {
        File tmpdir = new File("temp");
        try {
            tmpdir = Files.createTempDirectory("PMD_").toFile();
            if (settings.deleteIncompleteDownloads) tmpdir.deleteOnExit();
        } catch (IOException e) {
            // Failing to create the folder is rethrown unchecked, which ends the download thread
            // before the engine starts.
            throw new RuntimeException(e);
        }
        return tmpdir.getAbsolutePath();
    }

    public void setTempFolder(String tempFolder) {
        this.tempFolder = tempFolder;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }
}
