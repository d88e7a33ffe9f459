package ro.weldeno.mediadownloader.fx;

import org.json.JSONObject;

/**
 * One downloadable format of a media source, read either from a JSON object or from a
 * whitespace-aligned text line. Unset fields stay "", never null, which toString relies on.
 */
public class SourceFormat
{
	private String format_id = "";
	private String format = "";
	private String extension = "";
	private String resolution = "";
	private String note = "";
	private String fileSize = "";

	public SourceFormat(String format_id, String note)
	{
		this.format_id = format_id;
		this.note = note;
	}

	public SourceFormat(String rawText)
	{
		extractPieces(rawText);
	}

	public SourceFormat(JSONObject jsonObject)
	{
		parseJson(jsonObject);
	}

	// Formats a byte count as text, using SI (1000) or binary (1024) units
	public static String humanReadableByteCount(long bytes, boolean si)
	{
		int unit = si ? 1000 : 1024;
		if(bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	void parseJson(JSONObject jsonObject)
	{
		// format_id is required; getString throws JSONException when it is missing.
		format_id = jsonObject.getString("format_id");
		if(jsonObject.has("ext"))
			extension = jsonObject.getString("ext");
		if(jsonObject.has("resolution"))
			resolution = jsonObject.getString("resolution");
		if(jsonObject.has("format"))
			format = jsonObject.getString("format");
		if(jsonObject.has("format_note"))
			note = jsonObject.getString("format_note");
		// isNull is needed because the key can be present with a JSON null value.
		if(jsonObject.has("filesize") && !jsonObject.isNull("filesize"))
			fileSize = jsonObject.getLong("filesize") + "";
	}

	private void extractPieces(String rawText)
	{
		//columns are separated by two or more whitespace characters, e.g.:
		//21          m4a        audio only DASH audio   77k , m4a_dash container, mp4a.40.5@ 48k (22050Hz), 3.95MiB
		//250         webm       audio only tiny   64k , opus @ 64k, 2.7MiB
		String[] pieces = rawText.split("\\s{2,}");
		//the cases fall through on purpose so that every lower column is filled as well; a fifth
		//column is kept after the fourth in the note
		switch(pieces.length)
		{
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
		}

	}

	public String getFormat_id()
	{
		return format_id;
	}

	public String getExtension()
	{
		return extension;
	}

	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	public String getResolution()
	{
		return resolution;
	}

	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setFormat_id(String format_id)
	{
		this.format_id = format_id;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		if(!extension.isEmpty())
			stringBuilder.append(extension).append(" ");
		if(!resolution.isEmpty())
			stringBuilder.append(resolution).append(" ");
		if(!format.isEmpty())
			stringBuilder.append(format).append(" ");
		if(!note.isEmpty())
			stringBuilder.append(note);
		if(!fileSize.isEmpty())
			stringBuilder.append(" (").append(humanReadableByteCount(Long.parseLong(fileSize), true)).append(")");
		return stringBuilder.toString();
	}
}
