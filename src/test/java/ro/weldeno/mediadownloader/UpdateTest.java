/*
 * Clears the ignored update version and runs the program update check from the menu. The New
 * version available window must show the change notes, and ticking Ignore then Close must store
 * version 12 in the settings.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The program update check shows the update window with the changes and remembers an ignored version. */
class UpdateTest {

    @Test
    void updateWindowShowsChangesAndIgnoredVersionIsKept() throws Exception {
        // Called only for what it sets up; its return value is not used.
        MainWindow.site();
        DownloaderController c = MainWindow.open();
        Settings settings = new Settings();
        // 0 makes the value before the check differ from the 12 asserted at the end.
        settings.ignoredUpdateVersion = 0;
        settings.save();
        FxTestSupport.onFx(() -> c.onMenuUpdateProgram(null));
        Stage window = MainWindow.window("New version available");
        assertTrue(((TextArea) window.getScene().lookup("#textAreaChanges")).getText().contains("Faster playlist reading"));
        FxTestSupport.onFx(() -> {
            ((CheckBox) window.getScene().lookup("#checkBoxIgnore")).setSelected(true);
            ((Button) window.getScene().lookup("#buttonClose")).fire();
        });
        // A new Settings reads the saved file, so this proves Close wrote the ignored version to
        // disk.
        assertEquals(12, new Settings().ignoredUpdateVersion);
    }

}
