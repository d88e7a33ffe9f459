package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Job 2: a valid URL enables Download and fills the sources of a several-format media; an invalid one disables it. */
class UrlCheckTest {

    @Test
    void validUrlEnablesDownloadAndListsSourcesInvalidDisables() throws Exception {
        String site = MainWindow.site();
        MainWindow.open();
        TextField field = MainWindow.node("textFieldUrl");
        Button download = MainWindow.node("buttonDownload");
        ComboBox<?> sources = MainWindow.node("comboBoxSource");

        FxTestSupport.onFx(() -> field.setText(site + "/multi.html"));
        assertTrue(FxTestSupport.waitUntil(() -> !download.isDisabled() && sources.getItems().size() == 3, 30));

        FxTestSupport.onFx(() -> field.setText("not a url"));
        assertTrue(FxTestSupport.waitUntil(download::isDisabled, 10));
        assertTrue(FxTestSupport.waitUntil(() -> sources.getItems().size() == 1, 10));

        // copied with clipboard watching on
        FxTestSupport.copy(site + "/night%20song.mp3");
        assertTrue(FxTestSupport.waitUntil(() -> field.getText().endsWith("night%20song.mp3") && !download.isDisabled(), 30));
        FxTestSupport.onFx(() -> field.setText(""));
    }
}
