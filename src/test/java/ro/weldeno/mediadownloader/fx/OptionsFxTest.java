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

/** Job 11: every option loads and saves; sub-options follow their boxes. */
class OptionsFxTest {

    @AfterEach
    void close() throws Exception {
        Part2.closeAll();
    }

    @Test
    void optionsSaveLoadAndSubOptionsFollowTheirBoxes() throws Exception {
        DownloaderController c = Part2.open();
        FxTestSupport.onFx(() -> c.onMenuOptions(null));
        Stage w = Part2.window("Program options");
        CheckBox notifications = Part2.node(w, "checkBoxShowNotifications");
        CheckBox notifyError = Part2.node(w, "checkBoxNotifyError");
        CheckBox sounds = Part2.node(w, "checkBoxSoundNotifications");
        CheckBox overrideMp3 = Part2.node(w, "checkBoxOverrideMp3");
        ComboBox<?> cbr = Part2.node(w, "comboCBR");
        ComboBox<?> vbr = Part2.node(w, "comboVBR");
        assertFalse(notifyError.isDisabled());
        assertTrue(((CheckBox) Part2.node(w, "checkBoxPlayError")).isDisabled()); // sounds are off in Part2's settings
        assertTrue(cbr.isDisabled());
        FxTestSupport.onFx(() -> {
            ((ChoiceBox<Integer>) Part2.node(w, "spinnerSimDownloads")).setValue(2);
            ((CheckBox) Part2.node(w, "checkBoxKeepSource")).setSelected(true);
            ((CheckBox) Part2.node(w, "checkBoxPreventPlaylist")).setSelected(true);
            notifications.fire();
            sounds.fire();
            overrideMp3.fire();
        });
        assertTrue(notifyError.isDisabled());
        assertFalse(((CheckBox) Part2.node(w, "checkBoxPlayError")).isDisabled());
        assertFalse(cbr.isDisabled());
        FxTestSupport.onFx(() -> ((RadioButton) Part2.node(w, "radioVBR")).fire());
        assertTrue(cbr.isDisabled());
        assertFalse(vbr.isDisabled());
        FxTestSupport.onFx(() -> ((Button) Part2.node(w, "buttonSave")).fire());
        assertFalse(w.isShowing());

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
        Stage again = Part2.window("Program options");
        assertEquals(2, ((ChoiceBox<Integer>) Part2.node(again, "spinnerSimDownloads")).getValue());
        assertTrue(((CheckBox) Part2.node(again, "checkBoxKeepSource")).isSelected());
        assertTrue(((CheckBox) Part2.node(again, "checkBoxNotifyError")).isDisabled());
        assertTrue(((RadioButton) Part2.node(again, "radioVBR")).isSelected());
        FxTestSupport.onFx(() -> ((Button) Part2.node(again, "buttonCancel")).fire());
        assertEquals(2, new Settings().getSimultaneousDownloadsCount());
    }
}
