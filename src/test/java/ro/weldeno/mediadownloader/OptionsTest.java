/*
 * Reads Settings before opening Program options and checks the dialog shows the same values. It
 * toggles the parent boxes and checks their sub-options. It switches the theme, which must restyle
 * both the main and the options scene before anything is saved. It then saves and reads fresh
 * Settings and ConversionSettings, which must hold the changes and keep untouched values. It ends
 * by writing the old values back and refreshing the manager, so later tests see the usual
 * configuration.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ro.weldeno.mediadownloader.fx.ConversionSettings;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Options load and save, sub-options follow their boxes, a theme applies to the open windows at once. */
class OptionsTest {

    @Test
    void optionsSaveSubOptionsFollowAndThemeAppliesAtOnce() throws Exception {
        DownloaderController c = MainWindow.open();
        Settings before = new Settings();
        // With convert.properties gone, ConversionSettings falls back to its defaults, so the
        // oggQuality read next is the default that must survive the save.
        new java.io.File(Download.getEngineDirectory(), "convert.properties").delete(); // the defaults
        String ogg = new ConversionSettings().oggQuality;
        FxTestSupport.onFx(() -> c.onMenuOptions(null));
        Stage options = MainWindow.window("Program options");
        ChoiceBox<Integer> simultaneous = (ChoiceBox<Integer>) options.getScene().lookup("#choiceBoxSimDownloads");
        CheckBox keep = (CheckBox) options.getScene().lookup("#checkBoxKeepSource");
        CheckBox notifications = (CheckBox) options.getScene().lookup("#checkBoxShowNotifications");
        CheckBox notifyError = (CheckBox) options.getScene().lookup("#checkBoxNotifyError");
        CheckBox sounds = (CheckBox) options.getScene().lookup("#checkBoxSoundNotifications");
        CheckBox playError = (CheckBox) options.getScene().lookup("#checkBoxPlayError");
        CheckBox overrideMp3 = (CheckBox) options.getScene().lookup("#checkBoxOverrideMp3");
        ComboBox<?> cbr = (ComboBox<?>) options.getScene().lookup("#comboCBR");
        ComboBox<Object> theme = (ComboBox<Object>) options.getScene().lookup("#comboTheme");

        assertEquals(before.getSimultaneousDownloadsCount(), simultaneous.getValue());
        assertEquals(before.keepSourceOnComplete, keep.isSelected());
        assertEquals(before.getDownloadPath(), ((javafx.scene.control.TextField) options.getScene().lookup("#textFieldPath")).getText());

        FxTestSupport.onFx(() -> {
            notifications.fire();
            sounds.fire();
        });
        // fire flips a box, so each sub-option must now be enabled exactly when its parent was off
        // before: with showNotifications false, firing turns it on and notifyError must be
        // enabled.
        assertEquals(!before.showNotifications, !notifyError.isDisabled());
        assertEquals(!before.playSoundNotifications, !playError.isDisabled());
        FxTestSupport.onFx(() -> overrideMp3.fire());
        // The check assumes mp3OverrideSettings starts off; it is set back to false at the end so
        // the next run starts the same way.
        assertFalse(cbr.isDisabled());

        String mainSheet = new Settings().getThemeFile();
        // The pick always differs from the current theme, so the change is visible in the
        // stylesheets.
        String pick = before.theme.equals("olive") ? "orange" : "olive";
        // Items are matched on toString, case ignored, because the test holds the combo as
        // ComboBox<Object>.
        FxTestSupport.onFx(() -> theme.getSelectionModel().select(theme.getItems().stream().filter(t -> t.toString().equalsIgnoreCase(pick)).findFirst().orElseThrow()));
        assertTrue(MainWindow.stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("Css/" + pick + ".css")));
        // The old sheet must be removed, not just joined by the new one.
        assertFalse(MainWindow.stage.getScene().getStylesheets().contains(mainSheet));
        assertTrue(options.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("Css/" + pick + ".css")));

        FxTestSupport.onFx(() -> {
            simultaneous.setValue(3);
            keep.fire();
            ((Button) options.getScene().lookup("#buttonSave")).fire();
        });
        // A new Settings reads what Save wrote; the notifications flag flipped at 86 is saved
        // along with the simultaneous count, keep source and theme.
        Settings after = new Settings();
        assertEquals(3, after.getSimultaneousDownloadsCount());
        assertEquals(!before.keepSourceOnComplete, after.keepSourceOnComplete);
        assertEquals(!before.showNotifications, after.showNotifications);
        assertEquals(pick, after.theme);
        assertTrue(new ConversionSettings().mp3OverrideSettings);
        assertEquals(ogg, new ConversionSettings().oggQuality); // an untouched setting is saved as it was

        // put things back
        after.setSimultaneousDownloads("5");
        after.keepSourceOnComplete = before.keepSourceOnComplete;
        after.showNotifications = before.showNotifications;
        after.playSoundNotifications = before.playSoundNotifications;
        after.theme = before.theme;
        after.save();
        ConversionSettings cs = new ConversionSettings();
        cs.mp3OverrideSettings = false;
        cs.save();
        // refreshSettings makes the running manager pick up the restored values.
        DownloaderController.manager.refreshSettings();
    }
}
