/*
 * Keeps per-format audio conversion options for MP3, Ogg, FLAC, AAC and WAV as public mutable
 * fields and persists them in a convert.properties file in the engine directory. The constructor
 * makes sure the file exists and then calls load, which overwrites a field only when its key is
 * present, so missing keys keep the defaults below. Callers edit the fields directly and must call
 * save to persist them, which rewrites every key as a string.
 */
package ro.weldeno.mediadownloader.fx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConversionSettings {

    /**
     * The two values mp3convBitRate is set to by default and written back; load copies whatever
     * string is stored, so the field is not checked against these constants.
     */
    public static final String MP3_CBR = "cbr";
    public static final String MP3_VBR = "vbr";

    /**
     * The Boolean fields must stay non-null, because save calls toString on each of them.
     */
    public Boolean mp3OverrideSettings = false;
    public Boolean mp3UseMono = false;
    public Boolean mp3ChangeFrequency = false;
    public String mp3convBitRate = MP3_CBR;
    /**
     * Bitrate and quality values are kept as raw text such as "192k" and are saved and loaded
     * verbatim, with no parsing or range check.
     */
    public String mp3convCBR = "192k";
    public String mp3convVBR = "2";
    public String mp3convFrequency = "44100";

    public Boolean oggOverrideSettings = false;
    public Boolean oggUseOgaExtension = false;
    public String oggQuality = "5";

    public Boolean flacOverrideSettings = false;
    public String flacCompressionPreset = "5";

    public Boolean aacOverrideSettings = false;
    public Boolean aacUseVbr = false;
    public String aacCBR = "128k";
    public String aacVBR = "2";

    public Boolean wavOverrideSettings = false;
    public String wavCompressionPreset = "pcm_s24le";



    private File configFile;


    public ConversionSettings(){
        // createNewFile returns false and leaves an existing file untouched; if it fails, the
        // error is only printed and load then falls back to the defaults.
        configFile = new File(Download.getEngineDirectory(),"convert.properties");
        try {
            configFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        load();
    }


    /**
     * Builds a fresh Properties holding only the keys listed here, so any other key in the file is
     * dropped when the file is rewritten.
     */
    public void save(){

        Properties prop = new Properties();
        OutputStream output = null;

        try {
            // Opening the stream truncates the file before anything is written.
            output = new FileOutputStream(configFile);

            prop.setProperty("mp3OverrideSettings", mp3OverrideSettings.toString());
            prop.setProperty("mp3UseMono", mp3UseMono.toString());
            prop.setProperty("mp3ChangeFrequency", mp3ChangeFrequency.toString());
            prop.setProperty("mp3convCBR", mp3convCBR);
            prop.setProperty("mp3convVBR", mp3convVBR);
            prop.setProperty("mp3convFrequency", mp3convFrequency);
            prop.setProperty("mp3convBitRate", mp3convBitRate);

            prop.setProperty("oggOverrideSettings", oggOverrideSettings.toString());
            prop.setProperty("oggUseOgaExtension", oggUseOgaExtension.toString());
            prop.setProperty("oggQuality", oggQuality);


            prop.setProperty("flacOverrideSettings", flacOverrideSettings.toString());
            prop.setProperty("flacCompressionPreset", flacCompressionPreset);

            prop.setProperty("aacOverrideSettings", aacOverrideSettings.toString());
            prop.setProperty("aacUseVbr", aacUseVbr.toString());
            prop.setProperty("aacCBR", aacCBR);
            prop.setProperty("aacVBR", aacVBR);


            prop.setProperty("wavOverrideSettings", wavOverrideSettings.toString());
            prop.setProperty("wavCompressionPreset", wavCompressionPreset);

            // The null comment means only the timestamp line that Properties.store always writes
            // precedes the entries.
            prop.store(output, null);

        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            // output is still null when opening the file threw, so there is nothing to close.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the file into a fresh Properties and assigns each field whose key exists; calling it
     * again after in-memory edits keeps the edited values for keys the file lacks.
     */
    public void load(){

        Properties prop = new Properties();
        InputStream input = null;

        try {

            input = new FileInputStream(configFile);

            // load a properties file
            if(input==null){
                return;
            }

            prop.load(input);

            // Boolean.parseBoolean returns true only for "true", ignoring case, so any other
            // stored text such as "yes" or "1" loads as false.
            if(prop.containsKey("mp3OverrideSettings"))
                mp3OverrideSettings = Boolean.parseBoolean(prop.getProperty("mp3OverrideSettings"));

            if(prop.containsKey("mp3UseMono"))
                mp3UseMono = Boolean.parseBoolean(prop.getProperty("mp3UseMono"));

            if(prop.containsKey("mp3ChangeFrequency"))
                mp3ChangeFrequency = Boolean.parseBoolean(prop.getProperty("mp3ChangeFrequency"));

            // String values are copied as stored, so an empty entry like "mp3convCBR=" replaces
            // the default with an empty string.
            if(prop.containsKey("mp3convCBR"))
                mp3convCBR = prop.getProperty("mp3convCBR");

            if(prop.containsKey("mp3convVBR"))
                mp3convVBR = prop.getProperty("mp3convVBR");

            if(prop.containsKey("mp3convFrequency"))
                mp3convFrequency = prop.getProperty("mp3convFrequency");

            if(prop.containsKey("mp3convBitRate"))
                mp3convBitRate = prop.getProperty("mp3convBitRate");


            if(prop.containsKey("oggOverrideSettings"))
                oggOverrideSettings = Boolean.parseBoolean(prop.getProperty("oggOverrideSettings"));

            if(prop.containsKey("oggUseOgaExtension"))
                oggUseOgaExtension = Boolean.parseBoolean(prop.getProperty("oggUseOgaExtension"));

            if(prop.containsKey("oggQuality"))
                oggQuality = prop.getProperty("oggQuality");

            if(prop.containsKey("flacOverrideSettings"))
                flacOverrideSettings = Boolean.parseBoolean(prop.getProperty("flacOverrideSettings"));

            if(prop.containsKey("flacCompressionPreset"))
                flacCompressionPreset = prop.getProperty("flacCompressionPreset");

            if(prop.containsKey("aacOverrideSettings"))
                aacOverrideSettings = Boolean.parseBoolean(prop.getProperty("aacOverrideSettings"));

            if(prop.containsKey("aacUseVbr"))
                aacUseVbr = Boolean.parseBoolean(prop.getProperty("aacUseVbr"));

            if(prop.containsKey("aacCBR"))
                aacCBR = prop.getProperty("aacCBR");

            if(prop.containsKey("aacVBR"))
                aacVBR = prop.getProperty("aacVBR");

            if(prop.containsKey("wavOverrideSettings"))
                wavOverrideSettings = Boolean.parseBoolean(prop.getProperty("wavOverrideSettings"));

            if(prop.containsKey("wavCompressionPreset"))
                wavCompressionPreset = prop.getProperty("wavCompressionPreset");



        } catch (IOException ex) {
            // A read error is only printed; because prop.load runs before any assignment, a failed
            // load leaves every field at its previous value.
            ex.printStackTrace();
        } finally {
            // input is null only when opening the file threw, in which case there is nothing to
            // close.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
