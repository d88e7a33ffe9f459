/*
 * Opens Program options on fresh settings and first checks which dependent controls start enabled.
 * It then changes several options and saves. New Settings and ConversionSettings objects must
 * report the saved values. Reopening the window must show them loaded back, and Cancel must leave
 * the saved count unchanged.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** Every option loads and saves; sub-options follow their boxes. */
class OptionsFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void optionsSaveLoadAndSubOptionsFollowTheirBoxes() throws Exception {
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuOptions(null));
        Stage w = MainWindow.window("Program options");
        CheckBox notifications = MainWindow.node(w, "checkBoxShowNotifications");
        CheckBox notifyError = MainWindow.node(w, "checkBoxNotifyError");
        CheckBox sounds = MainWindow.node(w, "checkBoxSoundNotifications");
        CheckBox overrideMp3 = MainWindow.node(w, "checkBoxOverrideMp3");
        ComboBox<?> cbr = MainWindow.node(w, "comboCBR");
        ComboBox<?> vbr = MainWindow.node(w, "comboVBR");
        // MainWindow.open does not write showNotifications, and it evidently starts on here:
        // notifyError is enabled now and turns disabled once the box is toggled.
        assertFalse(notifyError.isDisabled());
        assertTrue(((CheckBox) MainWindow.node(w, "checkBoxPlayError")).isDisabled()); // sounds are off in the settings MainWindow.open writes
        // The CBR combo depends on the mp3 override box, which starts unchecked.
        assertTrue(cbr.isDisabled());
        FxTestSupport.onFx(() -> {
            ((ChoiceBox<Integer>) MainWindow.node(w, "choiceBoxSimDownloads")).setValue(2);
            ((CheckBox) MainWindow.node(w, "checkBoxKeepSource")).setSelected(true);
            ((CheckBox) MainWindow.node(w, "checkBoxPreventPlaylist")).setSelected(true);
            // fire toggles each box and raises its action event, so the dependent controls react.
            // setSelected above only changes the value.
            notifications.fire();
            sounds.fire();
            overrideMp3.fire();
        });
        assertTrue(notifyError.isDisabled());
        assertFalse(((CheckBox) MainWindow.node(w, "checkBoxPlayError")).isDisabled());
        assertFalse(cbr.isDisabled());
        // Choosing VBR moves the enabled state from the CBR combo to the VBR one.
        FxTestSupport.onFx(() -> ((RadioButton) MainWindow.node(w, "radioVBR")).fire());
        assertTrue(cbr.isDisabled());
        assertFalse(vbr.isDisabled());
        FxTestSupport.onFx(() -> ((Button) MainWindow.node(w, "buttonSave")).fire());
        assertFalse(w.isShowing());

        // The new instances are expected to reflect what Save stored, not the window's in-memory
        // state.
        Settings s = new Settings();
        assertEquals(2, s.getSimultaneousDownloadsCount());
        assertTrue(s.keepSourceOnComplete);
        assertTrue(s.preventPlaylistDownload);
        assertFalse(s.showNotifications);
        assertTrue(s.playSoundNotifications);
        ConversionSettings cs = new ConversionSettings();
        assertTrue(cs.mp3OverrideSettings);
        assertEquals(ConversionSettings.MP3_VBR, cs.mp3convBitRate);

        FxTestSupport.onFx(() -> c.onMenuOptions(null));
        Stage again = MainWindow.window("Program options");
        assertEquals(2, ((ChoiceBox<Integer>) MainWindow.node(again, "choiceBoxSimDownloads")).getValue());
        assertTrue(((CheckBox) MainWindow.node(again, "checkBoxKeepSource")).isSelected());
        // The disabled state must be restored from the saved showNotifications value when the
        // window loads, not only set by clicking.
        assertTrue(((CheckBox) MainWindow.node(again, "checkBoxNotifyError")).isDisabled());
        assertTrue(((RadioButton) MainWindow.node(again, "radioVBR")).isSelected());
        FxTestSupport.onFx(() -> ((Button) MainWindow.node(again, "buttonCancel")).fire());
        // Cancel must not store anything, so the count read back stays 2.
        assertEquals(2, new Settings().getSimultaneousDownloadsCount());
    }
}
