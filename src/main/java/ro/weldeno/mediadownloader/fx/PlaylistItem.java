/*
 * Holds one playlist entry: its URL, an optional title and a tick flag kept in a JavaFX property
 * so a table checkbox can bind to it. getValue supplies the text shown for the entry: the title,
 * or the URL when the title is null.
 */
package ro.weldeno.mediadownloader.fx;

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
        enabled.set(checked);
    }

    // enabled
    public Boolean getEnabled() {
        return enabled.get();
    }
    /**
     * Returns the live property itself, so binding to it keeps the table checkbox and this item in
     * step.
     */
    public BooleanProperty getEnabledProp() {
        return enabled;
    }
    public void setEnabled(Boolean enabled) {
        this.enabled.set(enabled);
    }
    // url
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    // title
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    // value
    public String getValue() {
        // Only a null title falls back to the URL; an empty title is returned as it is.
        if(title!=null){
            return title;
        }else{
            return url;
        }
    }
    public void setValue(String value) {
        this.value.set(value);
    }

    /**
     * With both overloads present, a primitive argument such as !getEnabled() resolves to this
     * one, while a Boolean object resolves to the other.
     */
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }
}
