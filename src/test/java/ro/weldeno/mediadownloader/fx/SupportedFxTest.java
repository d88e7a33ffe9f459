/*
 * Opens the supported services window and checks that the list holds more than 100 entries and
 * that the label states that same count. It then types VIMEO into the filter and checks that the
 * list narrows case-insensitively to at least two entries. With the first filtered entry selected,
 * Enter must make an xdg-open call that ends in a web search for that entry, and Escape must hide
 * the window. The key helper builds the bare key presses that ShortcutsFxTest uses as well.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** The engine's list of services with its count and a filter; Enter opens a web search. */
class SupportedFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    /**
     * Builds a KEY_PRESSED event with empty character and text and no modifier keys; the test
     * fires it straight at a node, so focus does not matter.
     */
    static KeyEvent key(KeyCode code) {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false);
    }

    @Test
    void listsCountsAndFiltersServices() throws Exception {
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuSupported(null));
        Stage w = MainWindow.window("Supported services");
        ListView<String> list = MainWindow.node(w, "listViewServices");
        int all = list.getItems().size();
        assertTrue(all > 100, "" + all);
        // The label embeds the fixed engine version 2020.03.24 and the unfiltered count read just
        // above.
        assertEquals("Youtube-dl version 2020.03.24 supports " + all + " channels:", ((Label) MainWindow.node(w, "labelSupported")).getText());
        FxTestSupport.onFx(() -> ((TextField) MainWindow.node(w, "editText")).setText("VIMEO"));
        // The upper-case filter text must still match lower-case names. More than one match and
        // fewer than all shows that the list really narrowed.
        assertTrue(list.getItems().size() > 1 && list.getItems().size() < all);
        assertTrue(list.getItems().stream().allMatch(s -> s.toLowerCase().contains("vimeo")));

        FxTestSupport.onFx(() -> list.getSelectionModel().select(0));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> Event.fireEvent(list, key(KeyCode.ENTER))).stream()
                .anyMatch(a -> a.endsWith("search?q=" + list.getItems().get(0))));
        FxTestSupport.onFx(() -> Event.fireEvent(list, key(KeyCode.ESCAPE)));
        assertFalse(w.isShowing());
    }
}
