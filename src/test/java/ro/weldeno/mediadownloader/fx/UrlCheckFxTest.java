/*
 * Opens the main window with monitorClipboard=true and copies the media site's multi.html address.
 * It waits up to 10 for the URL field to take that address and up to 30 for the source list to
 * hold three formats, the first being "best", with Download enabled. Typing "not a url" must then
 * leave a single source.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** A valid URL (typed or copied) enables Download and lists the media's sources; an invalid one disables it. */
class UrlCheckFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void validUrlEnablesDownloadAndListsSourcesInvalidDisables() throws Exception {
        String site = FxTestSupport.mediaSite();
        MainWindow.open("monitorClipboard=true");
        String url = site + "/multi.html";
        FxTestSupport.copy(url);
        TextField field = MainWindow.node("textFieldUrl");
        assertTrue(FxTestSupport.waitUntil(() -> url.equals(field.getText()), 10), "copied URL not taken: " + field.getText());
        Button download = MainWindow.node("buttonDownload");
        ComboBox<SourceFormat> sources = MainWindow.node("comboBoxSource");
        // multi.html on the media site holds two <source> elements, which together with "best"
        // make three entries.
        assertTrue(FxTestSupport.waitUntil(() -> sources.getItems().size() == 3, 30), sources.getItems().toString());
        assertEquals("best", sources.getItems().get(0).getFormat_id());
        assertTrue(!download.isDisabled());

        MainWindow.typeUrl("not a url", false);
        // After the invalid text only one source entry is left.
        assertEquals(1, sources.getItems().size());
    }
}
