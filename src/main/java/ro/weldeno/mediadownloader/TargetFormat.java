package ro.weldeno.mediadownloader;

/**
 * A conversion target offered in the target combos: the engine's format name and the description
 * that the combo shows.
 */
public class TargetFormat {
    private final String format;
    private final String description;
    private final boolean video;

    public TargetFormat(String format, String description, boolean video) {
        this.format = format;
        this.description = description;
        this.video = video;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return description;
    }
}
