/*
 * Describes one downloadable source format and renders it as a single line for a combo or list. It
 * can be built from an id and note, from a text row split on runs of two or more whitespace
 * characters, or from a JSON format entry. Fields that are not supplied stay empty strings, and
 * toString skips each empty one, so a partly filled object prints only what it has.
 */
package ro.weldeno.mediadownloader;

import org.json.JSONObject;

public class SourceFormat {



    private String format_id = "";
    private String format = "";
    private String extension = "";
    private String resolution = "";
    private String note = "";
    private String fileSize = "";

    /**
     * Extension, resolution, format and size stay empty, so toString shows only the note.
     */
    public SourceFormat(String format_id, String note) {
        this.format_id = format_id;
        this.note = note;
    }

    public SourceFormat(String rawText) {
        extractPieces(rawText);
    }


    public SourceFormat(JSONObject jsonObject) {
        parseJson(jsonObject);
    }

    /**
     * The exponent is the largest power of the unit not above the value. With si true, 1500 gives
     * exp 1 and "1.5 kB"; with si false, 2048 gives "2.0 KiB". Values below the unit, negatives
     * included, return as plain bytes, such as "999 B". The decimal mark follows the default
     * locale.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    /**
     * format_id is read with getString, which throws when the key is absent. Every other key is
     * optional and keeps its empty default. A null filesize is skipped, and the size is kept as
     * digit text that toString parses back.
     */
    void parseJson(JSONObject jsonObject){

        format_id = jsonObject.getString("format_id");
        if(jsonObject.has("ext"))
            extension = jsonObject.getString("ext");
        if(jsonObject.has("resolution"))
            resolution = jsonObject.optString("resolution", "");
        if(jsonObject.has("format"))
            format = jsonObject.optString("format","");
        if(jsonObject.has("format_note"))
            note = jsonObject.optString("format_note","");
        if( jsonObject.has("filesize") && !jsonObject.isNull("filesize"))
            fileSize = ""+jsonObject.getLong("filesize");
    }

    private void extractPieces(String rawText) {
        // Single spaces inside a column survive the split. The cases fall through, so five pieces
        // give note = pieces[3] + two spaces + pieces[4], and then set resolution, extension and
        // id. Fewer than two or more than five pieces leave every field empty.
        String []pieces =  rawText.split("\\s{2,}");
        switch (pieces.length) {
            case 5:
                note = "  " + pieces[4];
            case 4:
                note = pieces[3] + note;
            case 3:
                resolution = pieces[2];
            case 2:
                extension = pieces[1];
                format_id = pieces[0];
                break;
            default:
                break;
        }
    }

    public String getFormat_id() {
        return format_id;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension =  extension;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note =  note;
    }

    public void setFormat_id(String format_id) {
        this.format_id = format_id;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        // With extension mp4, resolution 1920x1080, note 1080p and size 1500000, the result is
        // "mp4 1920x1080 1080p (1.5 MB)".
        StringBuilder stringBuilder =new StringBuilder();

        if(!extension.isEmpty())
            stringBuilder.append(extension).append(" ");

        if(!resolution.isEmpty())
            stringBuilder.append(resolution).append(" ");
        if(!format.isEmpty())
            stringBuilder.append(format).append(" ");

        if(!note.isEmpty())
            stringBuilder.append(note);

        if(!fileSize.isEmpty())
            stringBuilder.append(" ").append("(").append(humanReadableByteCount(Long.parseLong(fileSize),true)).append(")");

        return stringBuilder.toString();
    }
}
