/*
 * Models one media download from queue to finish. buildCommands assembles the engine command line,
 * and startDownload runs processDownload on a worker thread that reads the engine's stdout line by
 * line. extractPercent turns each of those lines into stage, percent, speed, size, ETA and the
 * downloaded file. When overrideAudioConversion holds for the target, processDownload hands off to
 * a second thread that runs ffmpeg through buildEncoderCommands and processConversion, and
 * extractConversionProgress parses ffmpeg's stderr. The properties, log list and stage are written
 * by the worker threads and read by the table, so state changes are followed by refreshInterface,
 * and each ending path calls DownloaderController.manager.advanceDownloads so the queue can move
 * on.
 */
package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.Sounds;
import ro.weldeno.mediadownloader.OsCheck;
import ro.weldeno.mediadownloader.TargetFormat;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class Download
{
    /**
     * Lifecycle values kept in stage and turned into labels by getStatus; stage starts at 0, which
     * matches none of them, until a constructor or setStage sets one.
     */
    public static final int STAGE_QUEUED            = 1;
    public static final int STAGE_STARTING          = 2;
    public static final int STAGE_DOWNLOADING       = 3;
    public static final int STAGE_ENCODING          = 4;
    public static final int STAGE_FINISHED          = 5;
    public static final int STAGE_IDLE              = 6;
    public static final int STAGE_CANCELED          = 7;
    public static final int STAGE_ERROR             = 8;
    
    private int             id;
    private int             listIndex               = -1;
    private String          url;
    /**
     * Format selector passed to the engine after -f; "best" unless changed, and the third
     * constructor picks "bestaudio" for audio targets.
     */
    private String          sourceFormat            = "best";
    /**
     * Requested output format, such as mp3 or a video container, or "auto" to skip recoding; it
     * decides between audio extraction, recoding and the ffmpeg override.
     */
    private String          targetFormat;
    private SimpleStringProperty
                            target                  = new SimpleStringProperty();
    private SimpleStringProperty
                            title                   = new SimpleStringProperty();
    /**
     * Progress from 0 to 100, stored as a whole number while downloading and as a fraction while
     * converting; getPercent scales it to 0–1.
     */
    private SimpleDoubleProperty
                            percent                 = new SimpleDoubleProperty(0);
    /**
     * Last raw line read from a child process; getStatus shows it only when stage holds none of
     * the constants, and error notifications pass it on as the message.
     */
    private SimpleStringProperty
                            status                  = new SimpleStringProperty();
    private SimpleStringProperty
                            speed                   = new SimpleStringProperty();
    private SimpleStringProperty
                            size                    = new SimpleStringProperty();
    private SimpleStringProperty
                            eta                     = new SimpleStringProperty();
    
    /**
     * The child currently running, first the engine and then ffmpeg; stopDownloading destroys
     * whichever it is.
     */
    private Process         process;
    /**
     * Worker running processDownload, later replaced by the conversion worker; isRunning looks
     * only at this thread.
     */
    private Thread          thread;
    /**
     * Every output line of both children in order; the log viewer shows this list directly, and
     * getLogString and setLogString turn it into and back from one newline-joined string.
     */
    public ObservableList<String> log               = FXCollections.observableArrayList();
    private SimpleIntegerProperty
                            stage                   = new SimpleIntegerProperty();
    /**
     * Downloaded file as reported by the engine's Destination lines; null until such a line is
     * seen.
     */
    private File            file;
    /**
     * Output path chosen by buildEncoderCommands; processConversion checks and deletes it, so that
     * method must have run first.
     */
    private File            fileConverted;
    Settings                settings;
    ConversionSettings      cs                      = new ConversionSettings();
    /**
     * Folder the engine writes into through the --output template.
     */
    private String          tempFolder              = "";
    private DbUtil          dbUtil                  = new DbUtil();
    /**
     * Length from ffmpeg's Duration line, used as the denominator of the conversion percent.
     */
    private int             duration                = 0;

    /**
     * Leaves url, targetFormat and stage unset; buildCommands and isAudio need url and
     * targetFormat before a start.
     */
    public Download()
    {
        settings = new Settings();
        tempFolder = settings.getDownloadPath();
    }
    
    public Download(String url, String sourceFormat, String targetFormat)
    {
        this.url = url;
        settings = new Settings();
        this.sourceFormat = sourceFormat;
        this.targetFormat = targetFormat;
        settings.setConversionFormat(targetFormat);
        stage.set(STAGE_QUEUED);
        tempFolder = settings.getDownloadPath();
    }

    public Download(String url, TargetFormat targetFormat, String tempFolder)
    {
        this.url = url;
        settings = new Settings();
        this.tempFolder = settings.getDownloadPath();
        this.targetFormat = targetFormat.getFormat();
        settings.setConversionFormat(targetFormat.getFormat());
       
        // isAudio reads this.targetFormat, so the field has to be assigned above first.
        if(isAudio())
        {
            sourceFormat = "bestaudio";
        }
        else
        {
            sourceFormat = "best";
        }

		stage.set(STAGE_QUEUED);

		// Here tempFolder is a subfolder name: a download path Media and "batch1" give
		// Media/batch1, created with any missing parents, and the field's earlier value is
		// replaced by its absolute path.
		File downloadFolder = new File(settings.getDownloadPath());
		File tempFolderFile = new File(downloadFolder, tempFolder);
		tempFolderFile.mkdirs();
		this.tempFolder = tempFolderFile.getAbsolutePath();
    }
    
    /**
     * Finds the folder the application runs from via the location of Main's code. For a .jar or
     * .exe the file name is cut off and %20 turned back into spaces, so C:/App/app.jar gives
     * C:/App/; any other location, such as a classes folder, is returned as it is.
     */
    public static File getAppDirectory()
    {
        File currentJavaJarFile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        String currentJavaJarFilePath = currentJavaJarFile.getAbsolutePath();
        String currentRootDirectoryPath = currentJavaJarFilePath.replace(currentJavaJarFile.getName(), "");
        if (currentJavaJarFilePath.toLowerCase().endsWith(".jar") || currentJavaJarFilePath.toLowerCase().endsWith(".exe")){
            return new File(currentRootDirectoryPath.replace("%20", " "));
        }
        else {
            return new File(currentJavaJarFilePath);
        }
		
    }
    
    /**
     * Engine subfolder of the app directory, which holds the engine, ffmpeg and the database file;
     * setWritable runs only when mkdirs has just created it.
     */
    public static String getEngineDirectory()
    {
        File file = new File(getAppDirectory(), "Engine");
        
        if (file.mkdirs())
        {
            file.setWritable(true);
        }
        
        return file.getAbsolutePath();
    }

    /**
     * A missing binary is only logged here, so the failure shows up when exec throws in
     * processDownload and the worker moves the download to STAGE_ERROR.
     */
    public static String getEnginePath()
    {
        String fileName = "youtube-dl";
        
        if (OsCheck.getOperatingSystemType().equals(OsCheck.OSType.Windows))
        {
            fileName = "youtube-dl.exe";
        }
        
        File engine = new File(getEngineDirectory(), fileName);
        
        if (!engine.exists())
        {
            System.err.println("File does not exist: " + engine.getAbsolutePath());
        }

        return engine.getAbsolutePath();
    }

    /**
     * Parses one stdout line of the engine; a canceled download keeps its stage even if progress
     * lines still arrive.
     */
    private void extractPercent(String status)
    {
        if (stage.get() != Download.STAGE_CANCELED && status.contains("[download]") && status.contains("% of ") && status.contains(" at "))
        {
            stage.set(Download.STAGE_DOWNLOADING);
            Platform.runLater(() -> DownloaderController.table.refresh());
            // The text between the tag and the first %, e.g. " 45.3" from "[download]  45.3% of
            // 10.00MiB at 1.20MiB/s ETA 00:05", becomes 45, so download progress moves in whole
            // steps.
            percent.set(new Double(status.substring(status.indexOf("[download]") + 10, status.indexOf("%")).trim()).intValue());
            speed.set(status.substring(status.indexOf(" at ") + 4, status.indexOf("ETA")).trim());
            // Taken between " of " and the next "at", giving 10.00MiB in that example; an empty
            // result keeps the previous size.
            String sz = status.substring(status.indexOf(" of ") + 4, status.indexOf("at")).trim();
            if (sz != null && sz.length() > 0)
                size.set(sz);          
            eta.set(status.substring(status.indexOf(" ETA ") + 5).trim());
        }
        
        // The stage test makes the manager refresh only on the first [ffmpeg] line, not on each
        // one.
        if (status.contains("[ffmpeg]") && stage.get() != STAGE_ENCODING)
        {
            stage.set(Download.STAGE_ENCODING);

			DownloaderController.manager.refreshStatus();
        }

		// 12 is the length of "Destination:", so "[download] Destination: /tmp/Song.webm" sets
		// file to /tmp/Song.webm.
		if (status.contains("[download] Destination:"))
		{
			file = new File(status.substring(status.indexOf("Destination:") + 12).trim());
		}

		// When our own conversion runs later, ffmpeg's destination is ignored so that file stays
		// the downloaded source to feed into it. A recode reports it as "[ffmpeg] Converting video
		// from webm to mkv, Destination: ...".
		if (!overrideAudioConversion() && status.contains("[ffmpeg]") && status.contains("Destination:"))
        {
            file = new File(status.substring(status.indexOf("Destination:") + 12).trim());
        }

        refreshInterface();
    }

    

    /**
     * The work runs on its own thread so the caller, typically the FX thread, is not blocked. An
     * IOException, such as a missing engine, ends the download in STAGE_ERROR.
     */
    public void startDownload()
    {
        if (settings.playSoundNotifications && settings.playDownloadStart)
        {
            Sounds.play("Added");
        }

        stage.set(Download.STAGE_STARTING);
        refreshInterface();
        
        percent.set(0d);
        
        thread = new Thread(() ->
        {
            try
            {
                processDownload();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                stage.set(STAGE_ERROR);
                refreshInterface();
                DownloaderController.manager.advanceDownloads();
                DownloaderController.manager.notifyError(e1.getMessage());
            }
        });
        
        thread.start();
    }


    /**
     * Same lookup as getEnginePath; the encoder command starts with this path, while the engine
     * only gets the folder through --ffmpeg-location.
     */
    public static String getFfmpegPath()
    {
        String fileName = "ffmpeg";
        
        if (OsCheck.getOperatingSystemType().equals(OsCheck.OSType.Windows))
        {
            fileName = "ffmpeg.exe";
        }
        
        File ffmpeg = new File(getEngineDirectory(), fileName);
        
        if (!ffmpeg.exists())
        {
            System.err.println("File does not exist: " + ffmpeg.getAbsolutePath());
        }

        return ffmpeg.getAbsolutePath();
    }

    /**
     * Builds a JDBC URL for the SQLite file in the engine folder. A call that finds no file
     * reports an install and creates an empty one; a creation failure is only printed and the URL
     * is still returned.
     */
    public static String getDbPath()
    {
        File db = new File(getEngineDirectory(), "downloader.db");
        
        if (!db.exists())
        {
			Utils.reportInstall();
            try
            {
                db.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return "jdbc:sqlite:" + db.getAbsolutePath();
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Fraction for progress display: a stored 45 becomes 0.45.
     */
    public Double getPercent()
    {
        return percent.get() / 100;
    }

    public Double getPercentBig()
    {
        return percent.get();
    }

    public void setPercent(Double percent)
    {
        this.percent.set(percent);
    }

    /**
     * Stage 0, as left by the no-arg constructor, falls through to the last raw output line.
     */
    public String getStatus()
    {
        switch(stage.get())
        {
            case STAGE_QUEUED: { return "Waiting..."; }
            case STAGE_STARTING: { return "Starting..."; }
            case STAGE_DOWNLOADING: { return "Downloading"; }
            case STAGE_ENCODING: { return "Encoding..."; }
            case STAGE_FINISHED: { return "Complete!"; }
			case STAGE_IDLE: { return "Finished!"; }
            case STAGE_CANCELED: { return "Canceled!"; }
            case STAGE_ERROR: {return "Error!"; }
            default: return status.get();
        }
    }

    /**
     * Parses one ffmpeg stderr line; a line starting with Error marks the conversion failed, which
     * processConversion acts on once the stream ends.
     */
    private void extractConversionProgress(String status)
    {
        if (status.contains("Duration:"))
        {
            // "Duration: 00:03:25.40, start: 0.000" gives 00:03:25 after the fractional part is
            // cut, and percent restarts at 0.
            String time = status.substring(status.indexOf("Duration:") + 9, status.indexOf(", start")).trim();

            if (time.contains("."))
            {
                time = time.substring(0, time.indexOf("."));
            }

            duration = Utils.durationToSeconds(time);

            stage.set(Download.STAGE_ENCODING);
            percent.set(0d);
            refreshInterface();
        }

        if (status.startsWith("size="))
        {
            // With "time=00:01:30.12 bitrate=" and a duration of 205 from durationToSeconds,
            // percent becomes 90*100/205, about 43.9.
            String time = status.substring(status.indexOf("time=") + 5, status.indexOf("bitrate=")).trim();
        
            if (time.contains("."))
            {
                time = time.substring(0, time.indexOf("."));
            }

            percent.set(Utils.durationToSeconds(time) * 100.0 / this.duration);
        
            refreshInterface();
        }

		if (status.startsWith("Error"))
		{
			this.setStage(STAGE_ERROR);
			this.setStatus(status);
		}
    }

    /**
     * Persists this download through dbUtil on the calling thread, usually a worker, and defers
     * the table refresh to the FX thread, the only thread allowed to touch the scene graph.
     */
    private void refreshInterface()
    {	
    	dbUtil.update(this);

        Platform.runLater(() -> DownloaderController.table.refresh());
    }

    /**
     * Joined with \n, the same separator setLogString splits on.
     */
    public String getLogString()
    {
        return String.join("\n", log);
    }

    public void setStatus(String status)
    {
        this.status.set(status);
    }

    public String getTargetFormat()
    {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat)
    {
        this.targetFormat = targetFormat;
    }

    public int getStage()
    {
        return stage.get();
    }

    public void setStage(int stage)
    {
        this.stage.set(stage);
    }

    public String getSpeed()
    {
        return speed.get();
    }

    public String getEta()
    {
        return eta.get();
    }

    public String getSize()
    {
        return size.get();
    }

    public File getFile()
    {
        return file;
    }

    public void setSourceFormat(String sourceFormat)
    {
        this.sourceFormat = sourceFormat;
    }

    public String getSourceFormat()
    {
        return sourceFormat;
    }

    /**
     * This is a substring test of this download's target against the pipe-joined list, so "m4a"
     * and "opus" match.
     */
    boolean isAudio()
    {
        String audioFormats = "mp3|aac|flac|wav|opus|vorbis|m4a";
        return audioFormats.contains(targetFormat);
    }
    
    public boolean isRunning()
    {
        return thread != null && thread.isAlive();
    }
    
    /**
     * Closes the pipes and kills the child, then stops the worker thread. The stage becomes
     * canceled before the queue is advanced, so the freed slot can start a waiting download.
     */
    public void stopDownloading()
    {
        if (isRunning())
        {
            try
            {
                process.getOutputStream().close();
                process.getErrorStream().close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            process.destroy();
            thread.stop();
            
            setStage(STAGE_CANCELED);

            DownloaderController.manager.advanceDownloads();

            refreshInterface();
        }
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setSpeed(String speed)
    {
        this.speed.set(speed);
    }

    public void setSize(String size)
    {
        this.size.set(size);
    }

    public void setFile(File file)
    {
        this.file = file;
    }

	/**
	 * Copies targetFormat into the property on each call, so a reader of the property sees the
	 * current field.
	 */
	public String getTarget()
	{
		target.set(targetFormat);
		return target.get();
	}

	/**
	 * The table title is the file name once a Destination line has been seen, and the URL before
	 * that.
	 */
	public String getTitle()
	{
		if(file != null)
		{
			title.set(file.getName());
		}
		else
		{
			title.set(url);
		}

		return title.get();
	}

    @Override
    public String toString()
    {
        return getStatus() + " " + getUrl();
    }

    /**
     * Builds the engine argument array; for mp3 without override it reads engine, -f sourceFormat,
     * -x, --audio-format mp3, --ffmpeg-location Engine, --ignore-errors, --output
     * temp/%(title)s.%(ext)s, --, url, and with the override the -x part is left out so that
     * ffmpeg converts afterwards.
     */
    private String[] buildCommands()
    {
        // A short value starting with "-" is taken as a bare video ID, so "-abc123XYZ" becomes a
        // full watch URL; the result is written back to url.
        if(url.length() < 15 && url.startsWith("-"))
        {
            url = "http://www.youtube.com/watch?v=" + url;
        }


        List<String> commands = new ArrayList<String>();
        commands.add(getEnginePath());
        commands.add("-f");commands.add(sourceFormat);

        if(isAudio()) {
            if (!overrideAudioConversion()) {
                commands.add("-x");
                commands.add("--audio-format");
                commands.add(targetFormat);
            }
        }
        else
		{
			// Video targets are recoded unless "auto", which keeps whatever format the engine
			// fetched.
			if(!targetFormat.equals("auto"))
			{
				commands.add("--recode-video"); commands.add(targetFormat);
			}
		}

        // Lets the engine use the ffmpeg stored in the Engine folder.
        commands.add("--ffmpeg-location"); commands.add(getEngineDirectory());
        
        if (settings.keepSourceOnComplete)
        {
            commands.add("--keep-video");
        }
        commands.add("--ignore-errors");
        if (settings.restrictFileNames)
        {
            commands.add("--restrict-filenames");
        }
        // The engine fills %(title)s and %(ext)s for each video, and reports the resulting path in
        // a Destination line that sets file.
        commands.add("--output"); commands.add(tempFolder + "/%(title)s.%(ext)s");
        // "--" ends the options, so the URL is never read as one.
        commands.add("--");
        commands.add(url);

        return commands.toArray(new String[commands.size()]);
    }

    /**
     * Runs on the worker thread. stderr is drained while stdout is read, so a full error pipe
     * cannot stall the engine; any stderr line at all marks the download as failed.
     */
    private void processDownload() throws IOException
    {
        boolean error = false;

        String[] commands = buildCommands();

        // The array form of exec passes each argument as is, so a URL with spaces or shell
        // characters stays a single argument.
        process = Runtime.getRuntime().exec(commands, null, null);
        
        // Kills the child if the JVM exits while it is still running; removed once it has ended.
        Thread destroyOnExit = new Thread(process::destroy);
        Runtime.getRuntime().addShutdownHook(destroyOnExit);
        
        // Get input streams
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        // stderr is collected on its own thread while this one reads stdout; the join below waits
        // for it after stdout ends.
        CompletableFuture<List<String>> errorLines = CompletableFuture.supplyAsync(() -> stdError.lines().collect(Collectors.toList()), task -> new Thread(task).start());
        
        String s = null;
        // Each line updates status, is parsed for progress and file name, then logged; the loop
        // ends when the engine closes stdout.
        while ((s = stdInput.readLine()) != null)
        {
            status.set(s);
            extractPercent(s);
            log.add(s);
        }
        
        // read any errors
        for (String errorLine : errorLines.join())
        {
            System.out.println(errorLine);
            log.add(errorLine);
            error = true;
        }

        process.destroy();
        Runtime.getRuntime().removeShutdownHook(destroyOnExit);

		// A failed download returns here, before it is reported and before any conversion.
		if(error)
		{
			stage.set(STAGE_ERROR);
			this.refreshInterface();
			DownloaderController.manager.advanceDownloads();
			DownloaderController.manager.notify(this);
			return;
		}

		// Reached only when the engine wrote nothing to stderr.
		Utils.reportDownload(Utils.LOG_SINGLE);
        refreshInterface();
        
        // With an override, conversion gets a new thread, and thread now points to it so that
        // isRunning and stopDownloading apply to the conversion. If no downloaded file exists,
        // for instance when no Destination line was printed, the download ends in STAGE_ERROR.
        if (overrideAudioConversion())
        {
            if (file == null || !file.exists())
            {
                stage.set(STAGE_ERROR);
                DownloaderController.manager.notifyError(status.get());
            } 
			else
			{
				stage.set(Download.STAGE_ENCODING);
				refreshInterface();

				thread = new Thread(() ->
				{
					try
					{
						processConversion();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
						stage.set(STAGE_ERROR);
						refreshInterface();
						DownloaderController.manager.advanceDownloads();
						DownloaderController.manager.notifyError(e1.getMessage());
					}
				});
				
				thread.start();
			}
        }
		else
		{

            // Without an override the engine has already done any extraction or recoding, so the
            // download is complete.
            stage.set(STAGE_FINISHED);
            DownloaderController.manager.notify(this);
        }

        // Runs for both branches, including when conversion has just been started on its own
        // thread.
        DownloaderController.manager.advanceDownloads();
		refreshInterface();
    }

    /**
     * True only for mp3, vorbis, flac, m4a and wav with the matching override flag set; opus and
     * aac always give false, so the engine converts those itself.
     */
    boolean overrideAudioConversion()
    {
        return (targetFormat.equals("mp3") && cs.mp3OverrideSettings) || //for MP3
                (targetFormat.equals("vorbis") && cs.oggOverrideSettings) || // for OGG Vorbis
                (targetFormat.equals("flac") && cs.flacOverrideSettings) || // for FLAC
                (targetFormat.equals("m4a") && cs.aacOverrideSettings ) ||
                (targetFormat.equals("wav") && cs.wavOverrideSettings );
    }

    /**
     * Runs on the conversion thread. buildEncoderCommands comes first because it sets
     * fileConverted, and a leftover file of that name is deleted so the existence test afterwards
     * reflects this run only.
     */
    private void processConversion() throws IOException
    {
        boolean error = false;

        String[] commands = buildEncoderCommands();
        
        if (fileConverted.exists())
        {
            fileConverted.delete();
        }
        
        process = Runtime.getRuntime().exec(commands, null, null);
        
        Thread destroyOnExit = new Thread(process::destroy);
        Runtime.getRuntime().addShutdownHook(destroyOnExit);
        
        // Get input streams
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        
        String s = null;
        while ((s = stdError.readLine()) != null)
        {
            status.set(s);
            extractConversionProgress(s);
            log.add(s);
        }

        process.destroy();
        Runtime.getRuntime().removeShutdownHook(destroyOnExit);
        
        // A missing output counts as failure even when no Error line appeared.
        if (!fileConverted.exists())
        {
            stage.set(Download.STAGE_ERROR);
        }
        
        if (stage.get() != Download.STAGE_ERROR)
        {
            // The source is removed unless settings keep it; file moves to the converted output
            // only if that deletion succeeded, otherwise it still names the source.
            if (!settings.keepSourceOnComplete)
            {
                if (file.delete())
                {
                    file = fileConverted;
                }
            }

            stage.set(Download.STAGE_FINISHED);
            DownloaderController.manager.notify(this);

        } 
        else
        {
            // status still holds the last ffmpeg line, which becomes the error message, and any
            // partial output is removed.
            DownloaderController.manager.notifyError(status.get());
            fileConverted.delete();
        }

        DownloaderController.manager.advanceDownloads();
		refreshInterface();
    }

    /**
     * Reloads conversion settings, builds the ffmpeg argument array and sets fileConverted. The
     * -ar and -ac values come from the mp3 settings but are added for every target; with frequency
     * change and mono off and a cbr mp3convCBR of 192k the result is ffmpeg -i song.webm -vn -ac 2
     * -b:a 192k -f mp3 song.mp3.
     */
    private String[] buildEncoderCommands()
    {
        cs.load();

        List<String> commands = new ArrayList<String>();

        commands.add(getFfmpegPath());
        commands.add("-i");
        commands.add(getFile().getAbsolutePath());
        commands.add("-vn"); // no video
        if (cs.mp3ChangeFrequency)
        {
            commands.add("-ar");
            commands.add(cs.mp3convFrequency);
        }
        commands.add("-ac");
        if (cs.mp3UseMono)
        {
            commands.add("1");
        }
        else
        {
            commands.add("2");
        }

        // build command for MP3
        if (targetFormat.equals("mp3") && cs.mp3OverrideSettings)
        {
            if (cs.mp3convBitRate.equals("cbr"))
            {
                commands.add("-b:a");
                commands.add(cs.mp3convCBR);
            }
            if (cs.mp3convBitRate.equals("vbr"))
            {
                commands.add("-q:a");
                commands.add(cs.mp3convVBR);
            }
        }
        // build command for OGG Vorbis
        if (targetFormat.equals("vorbis") && cs.oggOverrideSettings)
        {
            commands.add("-acodec");
            commands.add("libvorbis");
            commands.add("-q:a");
            commands.add(cs.oggQuality);
            
            // Vorbis picks .oga or .ogg here because the generic extension step below skips it.
            if (cs.oggUseOgaExtension)
            {
                fileConverted = Utils.changeExtension(getFile(), "oga");
            }
            else
            {
                fileConverted = Utils.changeExtension(getFile(), "ogg");
            }
        }
        // build command for M4A
        if (targetFormat.equals("m4a") && cs.aacOverrideSettings)
        {
            commands.add("-c:a");commands.add("aac");
            if (cs.aacUseVbr)
            {
                commands.add("-q:a");commands.add(cs.aacVBR);
            }
            else
            {
                commands.add("-b:a");commands.add(cs.aacCBR);
            }
        }
        // build command for FLAC
        if (targetFormat.equals("flac") && cs.flacOverrideSettings)
        {
            // example of flac encoding
            //ffmpeg -i input.wav -c:a flac -compression_level 12 output.flac
            commands.add("-c:a");
            commands.add("flac");
            commands.add("-compression_level");
            commands.add(cs.flacCompressionPreset);
        }
        // build command for WAV
        if (targetFormat.equals("wav") && cs.wavOverrideSettings)
        {
            //ffmpeg -i input.flac -c:a adpcm_ms output.wav
            commands.add("-c:a");
            commands.add(cs.wavCompressionPreset);
        }
        
        
        // add output format except for WAV
        if (!targetFormat.equals("wav"))
        {
            commands.add("-f");
            if (targetFormat.equals("vorbis"))
            {
                commands.add("ogg");
            }
            else if (targetFormat.equals("m4a"))
            {
                commands.add("ipod");
            }
            else
            {
                commands.add(targetFormat);
            }
        }

        // Other targets use the target name as extension, e.g. song.webm to song.mp3.
        if (!targetFormat.equals("vorbis"))
        {
            fileConverted = Utils.changeExtension(getFile(), targetFormat);
        }
        // A source that already has the target extension, such as m4a to m4a, would be deleted
        // as the old output, so the output gets another name.
        if (fileConverted.equals(getFile()))
        {
            fileConverted = new File(getFile().getParent(), "converted " + getFile().getName());
        }
        
        commands.add(fileConverted.getAbsolutePath());

        return commands.toArray(new String[commands.size()]);
    }

    
    /**
     * A null string leaves the current lines untouched; otherwise the list is replaced, which also
     * updates a log viewer showing it.
     */
    void setLogString(String logString)
    {
        if (logString == null)
        {
            return;
        }
        
        log.clear();
        log.addAll(Arrays.asList(logString.split("\n")));
    }

	public String getTempFolder()
	{
		return tempFolder;
	}

	public void setTempFolder(String tempFolder)
	{
		this.tempFolder = tempFolder;
	}

	public void setListIndex(int listIndex)
	{
		this.listIndex = listIndex;
	}
}
