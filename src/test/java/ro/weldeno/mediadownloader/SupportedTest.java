/*
 * Opens the supported services window and checks it lists more than 1000 engine extractors. Its
 * label must state the exact count of the list, and typing "vimeo" must narrow the list to fewer
 * than 50 entries, each containing that word in any case.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The supported services window lists the engine's extractors with their count and filters them. */
class SupportedTest {

    @Test
    void listsEngineServicesWithCountAndFilters() throws Exception {
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuSupported(null));
        Stage window = MainWindow.window("Supported services");
        ListView<String> list = (ListView<String>) window.getScene().lookup("#listViewServices");
        int all = list.getItems().size();
        assertTrue(all > 1000);
        // The label's number must equal the list size, with a space after it.
        assertTrue(((Label) window.getScene().lookup("#labelSupported")).getText().contains("supports " + all + " "));
        FxTestSupport.onFx(() -> ((TextField) window.getScene().lookup("#editText")).setText("vimeo"));
        // The filter applies as the text is set, so the list is read right away.
        assertTrue(list.getItems().size() > 0 && list.getItems().size() < 50);
        assertTrue(list.getItems().stream().allMatch(s -> s.toLowerCase().contains("vimeo")));
        MainWindow.closeOthers();
    }
}
