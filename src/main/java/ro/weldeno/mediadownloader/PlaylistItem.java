/*
 * Holds one playlist or search entry: a URL, an optional title and an enabled flag kept in a
 * JavaFX property, so table checkboxes can bind to it.
 */
package ro.weldeno.mediadownloader;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class PlaylistItem {
    private SimpleBooleanProperty enabled = new SimpleBooleanProperty();
    private SimpleStringProperty value = new SimpleStringProperty();
    private String url;
    private String title;

    public PlaylistItem(String url, String title, boolean checked) {
        this.url = url;
        this.title = title;
        this.enabled.set(checked);
    }

    public Boolean getEnabled() {
        return this.enabled.get();
    }

    public BooleanProperty getEnabledProp() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled.set(enabled);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Read by the playlist table's "value" column; a missing title falls back to the URL.
     */
    public String getValue() {
        if (this.title != null) {
            return this.title;
        }

        return this.url;
    }

    /**
     * List views display items through toString, so this shows the title, else the URL, and the
     * full field dump only when both are null.
     */
    @Override
    public String toString() {
        if (title != null) {
            return title;
        } else if (url != null) {
            return url;
        }
        return "PlaylistItem{" +
                "enabled=" + enabled +
                ", value=" + value +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    public void setValue(String value) {
        this.value.set(value);
    }

    /**
     * A primitive argument such as setEnabled(true) picks this overload over the Boolean one.
     */
    public void setEnabled(boolean b) {
        this.enabled.set(b);
    }
}
