/*
 * Backs the options dialog: it copies stored general and conversion settings into the dialog's
 * controls, keeps dependent controls enabled or disabled to match their master check boxes and
 * radio buttons, and writes the control values back when the user saves. Two settings objects are
 * shared by all handlers: `settings` is loaded in refreshGui and `cs` in loadConversionSettings.
 * Several ComboValue lists map each stored key to a display title. initialize must fill each list
 * before anything looks up a value in it. The caller must set `stage` and `parentScene` before the
 * close, folder and theme handlers run.
 */
package ro.weldeno.mediadownloader;

import ro.weldeno.mediadownloader.fx.ConversionSettings;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class OptionsController
{
    /**
     * General settings shared by all handlers. The folder chooser and the theme combo change this
     * object before Save is pressed, and the theme handler also saves it at once.
     */
    private Settings settings = new Settings();
    /**
     * Each list holds title/value pairs for one combo. The same ComboValue instances are added to
     * the combo's items, so the item found by getComboItemByValue is selectable with setValue.
     */
    ObservableList<ComboValue> mp3BitRates = FXCollections.observableArrayList();
    ObservableList<ComboValue> mp3VbrRanges = FXCollections.observableArrayList();
    ObservableList<ComboValue> oggBitRates = FXCollections.observableArrayList ();
    ObservableList<ComboValue> oggQualities = FXCollections.observableArrayList ();
    ObservableList<ComboValue> wavQualities = FXCollections.observableArrayList ();
    ObservableList<ComboValue> sampleRates = FXCollections.observableArrayList();
    ObservableList<ComboValue> aacConstBitRates = FXCollections.observableArrayList();
    ObservableList<ComboValue> aacVbrPresets = FXCollections.observableArrayList();
    ObservableList<ComboValue> flacCompressions = FXCollections.observableArrayList();
    /**
     * Filled by fillThemesCombo, which initialize runs before refreshGui looks up the stored theme
     * in this list.
     */
    ObservableList<ComboValue> themes = FXCollections.observableArrayList();
    /**
     * Conversion settings, read into the controls by loadConversionSettings and written back by
     * saveConversionSettings.
     */
    private ConversionSettings cs = new ConversionSettings();
    /**
     * Window holding this dialog. It is used to close the dialog, to own the folder chooser and to
     * reach this dialog's scene for theme changes.
     */
    protected Stage stage;
    /**
     * Scene of another window whose stylesheet list follows the chosen theme, as well as this
     * dialog's.
     */
    public Scene parentScene;

    @FXML
    void onButtonCancel(ActionEvent event) {
        stage.close();
    }

    @FXML
    void onButtonSave(ActionEvent event) {
        saveSettings();
        saveConversionSettings();
        stage.close();
    }

    @FXML
    void onButtonSelect(ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose download directory");
        // `new File` does not check that the path exists, so the check below is needed.
        directoryChooser.setInitialDirectory(new File(settings.getDownloadPath()));
        // A stored folder that no longer exists would make the chooser throw.
        if (!directoryChooser.getInitialDirectory().isDirectory()) directoryChooser.setInitialDirectory(null);
        File selectedDirectory = directoryChooser.showDialog(stage);
        // A null result means the dialog was dismissed, which leaves the path unchanged.
        if (selectedDirectory != null) {
            // The text field is updated as well, because saveSettings reads the path back from the
            // text field rather than from `settings`.
            settings.setDownloadPath(selectedDirectory.getAbsolutePath());
            textFieldPath.setText(settings.getDownloadPath());
        }
    }

    @FXML
    void onCheckNotifications(ActionEvent event) {
        checkBoxNotifyDownloadComplete.setDisable(!checkBoxShowNotifications.isSelected());
        checkBoxNotifyAllCompleted.setDisable(!checkBoxShowNotifications.isSelected());
        checkBoxNotifyError.setDisable(!checkBoxShowNotifications.isSelected());
    }

    @FXML
    void onSoundNotifications(ActionEvent event) {
        checkBoxSoundOnDownloadStart.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayMultipleSources.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayAllComplete.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayComplete.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayError.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxSoundOnProgramAlerts.setDisable(!checkBoxSoundNotifications.isSelected());
    }

    @FXML
    void initialize() {
        // The loaded simultaneous-download count is shown by selecting one of these values, from 1
        // to 12.
        choiceBoxSimDownloads.getItems().addAll(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);

        // The themes list must be filled before refreshGui, because the theme lookup falls back to
        // items.get(0).
        fillThemesCombo();
        refreshGui();

        // These run with a null event to match the enabled states to the check boxes refreshGui
        // just loaded. The handlers never read the event.
        onCheckNotifications(null);
        onSoundNotifications(null);

        // Runs last: it fills the conversion lists, loads `cs` and sets the enabled states of the
        // conversion panes.
        prepareConversionSettings();
    }

    /**
     * Loads the settings from storage and mirrors every field into its control. The sound
     * listeners are attached only after the check boxes are set, so loading checked values plays
     * nothing.
     */
    void refreshGui() {
        settings.load();

        // A stored theme key that matches no entry selects the first theme, "default".
        comboTheme.setValue(getComboItemByValue(themes, settings.theme));
        textFieldPath.setText(settings.getDownloadPath());
        choiceBoxSimDownloads.setValue(settings.getSimultaneousDownloadsCount());
        checkBoxMonitorClipboard.setSelected(settings.monitorClipboard);
        checkBoxExpandOnMultipleSource.setSelected(settings.expandMultipleSources);
        checkBoxRestrictFileNames.setSelected(settings.restrictFileNames);
        checkBoxPreventPlaylist.setSelected(settings.preventPlaylistDownload);
        checkBoxKeepSource.setSelected(settings.keepSourceOnComplete);
        checkBoxOpenFromMainWindow.setSelected(settings.openFolderOnHyperlink);
        checkBoxDeletePartialOnExit.setSelected(settings.deleteIncompleteDownloads);
        checkBoxEmptyListOnExit.setSelected(settings.emptyDownloadsTableOnExit);

        checkBoxShowNotifications.setSelected(settings.showNotifications);
        checkBoxNotifyDownloadComplete.setSelected(settings.notifyDownloadComplete);
        checkBoxNotifyAllCompleted.setSelected(settings.notifyAllCompleted);
        checkBoxNotifyError.setSelected(settings.notifyError);

        checkBoxSoundNotifications.setSelected(settings.playSoundNotifications);
        checkBoxSoundOnDownloadStart.setSelected(settings.playDownloadStart);
        checkBoxPlayMultipleSources.setSelected(settings.playMultipleSources);
        checkBoxPlayError.setSelected(settings.playError);
        checkBoxPlayAllComplete.setSelected(settings.playAllComplete);
        checkBoxPlayComplete.setSelected(settings.playComplete);
        checkBoxSoundOnProgramAlerts.setSelected(settings.playSoundOnProgramAlerts);

        // Each listener plays a preview sound only on a change to checked. Unchecking is silent.
        checkBoxSoundOnProgramAlerts.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Sounds.play("Notifications/info");
            }
        });
        checkBoxSoundOnDownloadStart.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Sounds.play("Added");
            }
        });
        checkBoxPlayMultipleSources.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Sounds.play("Multiple");
            }
        });
        checkBoxPlayAllComplete.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Sounds.play("Success");
            }
        });
        checkBoxPlayComplete.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Sounds.play("Complete");
            }
        });
        checkBoxPlayError.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Sounds.play("Error");
            }
        });
    }

    /**
     * Copies every control back into `settings` and persists it. The choice box and theme combo
     * must hold values, which refreshGui sets from the loaded settings, or getValue() returns null
     * and the dereference throws.
     */
    void saveSettings() {
        settings.setDownloadPath(textFieldPath.getText());
        // The Integer choice is passed as text, so 4 becomes "4".
        settings.setSimultaneousDownloads(choiceBoxSimDownloads.getValue().toString());
        settings.monitorClipboard = checkBoxMonitorClipboard.isSelected();
        settings.expandMultipleSources = checkBoxExpandOnMultipleSource.isSelected();
        settings.restrictFileNames = checkBoxRestrictFileNames.isSelected();
        settings.preventPlaylistDownload = checkBoxPreventPlaylist.isSelected();
        settings.keepSourceOnComplete = checkBoxKeepSource.isSelected();
        settings.deleteIncompleteDownloads = checkBoxDeletePartialOnExit.isSelected();
        settings.emptyDownloadsTableOnExit = checkBoxEmptyListOnExit.isSelected();
        settings.openFolderOnHyperlink = checkBoxOpenFromMainWindow.isSelected();

        settings.showNotifications = checkBoxShowNotifications.isSelected();
        settings.notifyDownloadComplete = checkBoxNotifyDownloadComplete.isSelected();
        settings.notifyAllCompleted = checkBoxNotifyAllCompleted.isSelected();
        settings.notifyError = checkBoxNotifyError.isSelected();

        settings.playSoundNotifications = checkBoxSoundNotifications.isSelected();
        settings.playDownloadStart = checkBoxSoundOnDownloadStart.isSelected();
        settings.playMultipleSources = checkBoxPlayMultipleSources.isSelected();
        settings.playError = checkBoxPlayError.isSelected();
        settings.playAllComplete = checkBoxPlayAllComplete.isSelected();
        settings.playComplete = checkBoxPlayComplete.isSelected();
        settings.playSoundOnProgramAlerts = checkBoxSoundOnProgramAlerts.isSelected();

        // The stored theme is the key, such as "dark-blue", not the title shown in the combo.
        settings.theme = comboTheme.getValue().getValue();

        settings.save();
    }

    @FXML
    void onComboThemeChanged(ActionEvent event) {
        stage.getScene().getStylesheets().remove(settings.getThemeFile());
        //noinspection ConstantConditions
        parentScene.getStylesheets().remove(settings.getThemeFile());

        settings.theme = comboTheme.getValue().getValue();

        // The new file is added only after settings.theme holds the new key.
        stage.getScene().getStylesheets().add(settings.getThemeFile());
        //noinspection ConstantConditions
        parentScene.getStylesheets().add(settings.getThemeFile());

        // Saved immediately, so the new theme persists even if the dialog is then cancelled.
        settings.save();
    }

    @FXML
    void onOverrideOggToggle(ActionEvent event) {
        oggCheckBoxUseOga.setDisable(!checkBoxOverrideOgg.isSelected());
        labelOggQuality.setDisable(!checkBoxOverrideOgg.isSelected());
        comboOggQuality.setDisable(!checkBoxOverrideOgg.isSelected());
    }

    @FXML
    void onOverrideMp3Toggle(ActionEvent event) {
        comboCBR.setDisable(!checkBoxOverrideMp3.isSelected());
        comboVBR.setDisable(!checkBoxOverrideMp3.isSelected());
        radioCBR.setDisable(!checkBoxOverrideMp3.isSelected());
        radioVBR.setDisable(!checkBoxOverrideMp3.isSelected());
        // The radio then enables only its own combo.
        if (checkBoxOverrideMp3.isSelected()) onRadioChecked(null);
    }

    @FXML
    void onOverrideFlacToggle(ActionEvent event) {
        // The FLAC compression label and combo follow the FLAC override check box.
        comboFlacCompression.setDisable(!checkBoxOverrideFlac.isSelected());
        labelFlacCompression.setDisable(!checkBoxOverrideFlac.isSelected());
    }

    @FXML
    void onOverrideAacToggle(ActionEvent event) {
        comboCBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        comboVBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        radioCBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        radioVBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        if (checkBoxOverrideAac.isSelected()) onRadioCheckedAac(null);
    }

    /**
     * Enables the WAV quality controls from checkBoxOverrideWav.
     */
    @FXML
    void onOverrideWavToggle(ActionEvent event) {
        labelWavQuality.setDisable(!checkBoxOverrideWav.isSelected());
        comboWavQuality.setDisable(!checkBoxOverrideWav.isSelected());
    }

    @FXML
    void onRadioCheckedAac(ActionEvent event) {
        if (radioVBRAac.isSelected()) {
            comboVBRAac.setDisable(false);
            comboCBRAac.setDisable(true);
        }
        if (radioCBRAac.isSelected()) {
            comboCBRAac.setDisable(false);
            comboVBRAac.setDisable(true);
        }
    }

    @FXML
    void onRadioKeyPressedAac(KeyEvent event) {
        onRadioCheckedAac(null);
    }

    @FXML
    void onRadioKeyPressed(KeyEvent event) {
        onRadioChecked(null);
    }

    @FXML
    void onRadioChecked(ActionEvent event) {
        if (radioVBR.isSelected()) {
            comboVBR.setDisable(false);
            comboCBR.setDisable(true);
        }

        if (radioCBR.isSelected()) {
            comboCBR.setDisable(false);
            comboVBR.setDisable(true);
        }

        comboFrequency.setDisable(!checkBoxResample.isSelected());
    }

    @FXML private ResourceBundle resources;
    @FXML private URL location;

    /**
     * Injected by FXMLLoader by matching fx:id to the field name. They are null until loading
     * finishes and usable from initialize on.
     */
    @FXML private ChoiceBox<Integer> choiceBoxSimDownloads;
    @FXML private TextField textFieldPath;
    @FXML private Button buttonSelect;
    @FXML private CheckBox checkBoxMonitorClipboard;
    @FXML private CheckBox checkBoxExpandOnMultipleSource;
    @FXML private CheckBox checkBoxRestrictFileNames;
    @FXML private CheckBox checkBoxPreventPlaylist;
    @FXML private CheckBox checkBoxKeepSource;
    @FXML private CheckBox checkBoxDeletePartialOnExit;
    @FXML private CheckBox checkBoxEmptyListOnExit;
    @FXML private CheckBox checkBoxOpenFromMainWindow;
    @FXML private ComboBox<OptionsController.ComboValue> comboTheme;

    @FXML private CheckBox checkBoxShowNotifications;
    @FXML private CheckBox checkBoxNotifyDownloadComplete;
    @FXML private CheckBox checkBoxNotifyAllCompleted;
    @FXML private CheckBox checkBoxNotifyError;

    @FXML private CheckBox checkBoxSoundOnDownloadStart;
    @FXML private CheckBox checkBoxPlayMultipleSources;
    @FXML private CheckBox checkBoxPlayComplete;
    @FXML private CheckBox checkBoxPlayAllComplete;
    @FXML private CheckBox checkBoxPlayError;
    @FXML private CheckBox checkBoxSoundNotifications;
    @FXML private CheckBox checkBoxSoundOnProgramAlerts;

    @FXML private Button buttonSave;
    @FXML private Button buttonCancel;

    @FXML private TitledPane paneMp3;
    @FXML private CheckBox checkBoxOverrideMp3;
    @FXML private RadioButton radioCBR;
    /**
     * Groups that make each radio pair, and the mono/stereo pair, mutually exclusive.
     */
    @FXML private ToggleGroup bitRate;
    @FXML private ComboBox<OptionsController.ComboValue> comboCBR;
    @FXML private ComboBox<OptionsController.ComboValue> comboVBR;

    @FXML private RadioButton radioVBR;
    @FXML private TitledPane paneOgg;
    @FXML private CheckBox checkBoxOverrideOgg;
    @FXML private CheckBox oggCheckBoxUseOga;
    @FXML private Label labelOggQuality;
    @FXML private ComboBox<OptionsController.ComboValue> comboOggQuality;
    @FXML private TitledPane paneAac;
    @FXML private CheckBox checkBoxOverrideAac;
    @FXML private RadioButton radioCBRAac;
    @FXML private ToggleGroup bitRateAac;
    @FXML private ComboBox<OptionsController.ComboValue> comboCBRAac;
    @FXML private RadioButton radioVBRAac;
    @FXML private ComboBox<OptionsController.ComboValue> comboVBRAac;
    @FXML private CheckBox checkBoxOverrideFlac;
    @FXML private ComboBox<OptionsController.ComboValue> comboFlacCompression;
    @FXML private Label labelFlacCompression;
    @FXML private TitledPane paneWav;
    @FXML private CheckBox checkBoxOverrideWav;
    @FXML private Label labelWavQuality;
    @FXML private ComboBox<OptionsController.ComboValue> comboWavQuality;
    @FXML private RadioButton radioMono;
    @FXML private ToggleGroup channels;
    @FXML private RadioButton radioStereo;
    @FXML private CheckBox checkBoxResample;
    @FXML private ComboBox<OptionsController.ComboValue> comboFrequency;
    @FXML private Accordion accordionConversions;


    /**
     * A display title paired with the stored value. The combo shows the title through toString,
     * and only the value is written to settings.
     */
    private class ComboValue
    {
        SimpleStringProperty title = new SimpleStringProperty();
        SimpleStringProperty value = new SimpleStringProperty();

        public ComboValue(String title, String value) {
            this.title.set(title);
            this.value.set(value);
        }

        public String getTitle() {
            return title.get();
        }

        public void setTitle(String title) {
            this.title.set(title);
        }

        @SuppressWarnings("unused")
        public SimpleStringProperty titleProperty() {
            return title;
        }

        public String getValue() {
            return value.get();
        }

        public void setValue(String value) {
            this.value.set(value);
        }

        @SuppressWarnings({"unused", "WeakerAccess"})
        public SimpleStringProperty valueProperty() {
            return value;
        }

        @Override
        public String toString() {
            return title.get();
        }
    }

    /**
     * The order here is the display order. The first entry is the fallback for an unknown stored
     * theme.
     */
    void fillThemesCombo() {
        themes.add(new ComboValue("Default (light)", "default"));
        themes.add(new ComboValue("Dark green", "dark-green"));
        themes.add(new ComboValue("Dark blue", "dark-blue"));
        themes.add(new ComboValue("Dark red", "dark-red"));
        themes.add(new ComboValue("Cherry tones", "cherry"));
        themes.add(new ComboValue("Black yellow", "black-yellow"));
        themes.add(new ComboValue("Olive", "olive"));
        themes.add(new ComboValue("Orange", "orange"));

        comboTheme.getItems().addAll(themes);
    }

    /**
     * MP3 bit rates are stored as strings such as "192k" and listed from highest to lowest.
     */
    void fillBitrateCombo() {
        mp3BitRates.add(new ComboValue("320 Kbit/s","320k"));
        mp3BitRates.add(new ComboValue("256 Kbit/s","256k"));
        mp3BitRates.add(new ComboValue("224 Kbit/s","224k"));
        mp3BitRates.add(new ComboValue("192 Kbit/s","192k"));
        mp3BitRates.add(new ComboValue("160 Kbit/s","160k"));
        mp3BitRates.add(new ComboValue("128 Kbit/s","128k"));
        mp3BitRates.add(new ComboValue("112 Kbit/s","112k"));
        mp3BitRates.add(new ComboValue("96 Kbit/s","96k"));
        mp3BitRates.add(new ComboValue("80 Kbit/s","80k"));
        mp3BitRates.add(new ComboValue("64 Kbit/s","64k"));
        mp3BitRates.add(new ComboValue("32 Kbit/s","32k"));

        comboCBR.getItems().addAll(mp3BitRates);

        // AAC constant bit rates are the MP3 ones without the four highest
        aacConstBitRates.addAll(mp3BitRates);
        // Each remove(0) shifts the list, so four removes drop 320k, 256k, 224k and 192k and leave
        // seven entries, 160k down to 32k. This depends on mp3BitRates being in descending order.
        // Both lists share the same ComboValue instances.
        for (int i = 0; i < 4; i++) {
            aacConstBitRates.remove(0);
        }
        comboCBRAac.getItems().addAll(aacConstBitRates);
    }

    /**
     * MP3 VBR entries store the index "0" to "9", with "0" on the widest high range. AAC VBR
     * presets store decimal strings such as "1.6".
     */
    void fillVbrCombo() {
        mp3VbrRanges.add(new ComboValue("220 - 260 Kbit/s","0"));
        mp3VbrRanges.add(new ComboValue("190 - 250 Kbit/s","1"));
        mp3VbrRanges.add(new ComboValue("170 - 210 Kbit/s","2"));
        mp3VbrRanges.add(new ComboValue("150 - 195 Kbit/s","3"));
        mp3VbrRanges.add(new ComboValue("140 - 185 Kbit/s","4"));
        mp3VbrRanges.add(new ComboValue("120 - 150 Kbit/s","5"));
        mp3VbrRanges.add(new ComboValue("100 - 130 Kbit/s","6"));
        mp3VbrRanges.add(new ComboValue("80 - 120 Kbit/s", "7"));
        mp3VbrRanges.add(new ComboValue("70 - 105 Kbit/s", "8"));
        mp3VbrRanges.add(new ComboValue("45 - 85 Kbit/s", "9"));

        comboVBR.getItems().addAll(mp3VbrRanges);

        aacVbrPresets.add(new ComboValue("Highest", "2"));
        aacVbrPresets.add(new ComboValue("High", "1.6"));
        aacVbrPresets.add(new ComboValue("Medium", "1"));
        aacVbrPresets.add(new ComboValue("Low", "0.6"));
        aacVbrPresets.add(new ComboValue("Lowest", "0.2"));

        comboVBRAac.getItems().addAll(aacVbrPresets);
    }

    /**
     * Sample rates are stored as plain Hz strings, for example "44100" for the 44.1 KHz entry.
     */
    void fillSampleRates() {
        sampleRates.add(new ComboValue("48 KHz","48000"));
        sampleRates.add(new ComboValue("46.1 KHz","46100"));
        sampleRates.add(new ComboValue("44.1 KHz","44100"));
        sampleRates.add(new ComboValue("32 KHz","32000"));
        sampleRates.add(new ComboValue("24 KHz","24000"));
        sampleRates.add(new ComboValue("22.05 KHz","22050"));
        sampleRates.add(new ComboValue("16 KHz","16000"));
        sampleRates.add(new ComboValue("12 KHz","12000"));
        sampleRates.add(new ComboValue("8 KHz","8000"));

        comboFrequency.getItems().addAll(sampleRates);


        // FLAC levels store the same number shown in the title, from "0" to "12".
        flacCompressions.add(new ComboValue("0 (fastest)", "0"));
        flacCompressions.add(new ComboValue("1", "1"));
        flacCompressions.add(new ComboValue("2", "2"));
        flacCompressions.add(new ComboValue("3", "3"));
        flacCompressions.add(new ComboValue("4", "4"));
        flacCompressions.add(new ComboValue("5 (default)", "5"));
        flacCompressions.add(new ComboValue("6", "6"));
        flacCompressions.add(new ComboValue("7", "7"));
        flacCompressions.add(new ComboValue("8", "8"));
        flacCompressions.add(new ComboValue("9", "9"));
        flacCompressions.add(new ComboValue("10", "10"));
        flacCompressions.add(new ComboValue("11", "11"));
        flacCompressions.add(new ComboValue("12 (slowest)", "12"));

        comboFlacCompression.getItems().addAll(flacCompressions);
    }

    /**
     * OGG qualities store numeric strings from "10" down to "0". The WAV entries that follow store
     * a codec name verbatim.
     */
    void fillOggQualities() {
        oggQualities.add(new ComboValue("Best", "10"));
        oggQualities.add(new ComboValue("Very good", "8"));
        oggQualities.add(new ComboValue("Good", "6"));
        oggQualities.add(new ComboValue("Normal", "5"));
        oggQualities.add(new ComboValue("Average", "4"));
        oggQualities.add(new ComboValue("Worse", "2"));
        oggQualities.add(new ComboValue("Worst", "0"));

        comboOggQuality.getItems().addAll(oggQualities);

        wavQualities.add(new ComboValue("PCM signed 32-bit", "pcm_s32le"));
        wavQualities.add(new ComboValue("PCM signed 24-bit", "pcm_s24le"));
        wavQualities.add(new ComboValue("PCM signed 16-bit", "pcm_s16le"));

        comboWavQuality.getItems().addAll(wavQualities);
    }

    /**
     * Fills every conversion list before loadConversionSettings, whose lookups need non-empty
     * lists. onRadioChecked runs before the override toggles so that an unchecked override can
     * then disable the combos it enabled. The MP3 pane is expanded at the end.
     */
    void prepareConversionSettings() {
        fillBitrateCombo();
        fillVbrCombo();
        fillSampleRates();
        fillOggQualities();
        loadConversionSettings();
        onRadioChecked(null);
        onOverrideMp3Toggle(null);
        onOverrideOggToggle(null);
        onOverrideFlacToggle(null);
        onOverrideAacToggle(null);
        onOverrideWavToggle(null);
        accordionConversions.setExpandedPane(paneMp3);
    }

    void loadConversionSettings() {
        // Reads the stored conversion settings, then mirrors each field into its control.
        cs.load();
        checkBoxOverrideMp3.setSelected(cs.mp3OverrideSettings);
        checkBoxResample.setSelected(cs.mp3ChangeFrequency);

        // A stored mode that is neither "cbr" nor "vbr" selects neither radio. onRadioChecked then
        // changes neither combo, and saving keeps the old mode.
        if (cs.mp3convBitRate.equals("cbr")) radioCBR.setSelected(true);
        if (cs.mp3convBitRate.equals("vbr")) radioVBR.setSelected(true);
        if (cs.mp3UseMono) radioMono.setSelected(true); else radioStereo.setSelected(true);

        // Unknown stored values fall back to the list's first entry. A stored "999k" would show
        // "320 Kbit/s".
        comboVBR.setValue(getComboItemByValue(mp3VbrRanges, cs.mp3convVBR));
        comboCBR.setValue(getComboItemByValue(mp3BitRates, cs.mp3convCBR));
        comboFrequency.setValue(getComboItemByValue(sampleRates, cs.mp3convFrequency));
        comboOggQuality.setValue(getComboItemByValue(oggQualities, cs.oggQuality));

        checkBoxOverrideOgg.setSelected(cs.oggOverrideSettings);
        oggCheckBoxUseOga.setSelected(cs.oggUseOgaExtension);

        checkBoxOverrideFlac.setSelected(cs.flacOverrideSettings);
        comboFlacCompression.setValue(getComboItemByValue(flacCompressions, cs.flacCompressionPreset));

        checkBoxOverrideAac.setSelected(cs.aacOverrideSettings);
        if (cs.aacUseVbr) radioVBRAac.setSelected(true); else radioCBRAac.setSelected(true);
        comboVBRAac.setValue(getComboItemByValue(aacVbrPresets, cs.aacVBR));
        // The AAC bit rate is looked up in the shortened list, so a stored "320k" is not found and
        // "160 Kbit/s" is shown instead.
        comboCBRAac.setValue(getComboItemByValue(aacConstBitRates, cs.aacCBR));

        checkBoxOverrideWav.setSelected(cs.wavOverrideSettings);
        comboWavQuality.setValue(getComboItemByValue(wavQualities, cs.wavCompressionPreset));
    }

    /**
     * Copies values even from disabled controls, so the choices under an unchecked override are
     * kept for next time.
     */
    void saveConversionSettings() {
        cs.mp3OverrideSettings = checkBoxOverrideMp3.isSelected();
        cs.mp3ChangeFrequency = checkBoxResample.isSelected();

        // If neither radio is selected, the previous mode in `cs` stays.
        if (radioCBR.isSelected()) cs.mp3convBitRate = "cbr";
        if (radioVBR.isSelected()) cs.mp3convBitRate = "vbr";
        cs.mp3UseMono = radioMono.isSelected();

        // These combos always hold a value after loading, because the lookup never returns null
        // for a non-empty list.
        cs.mp3convCBR = comboCBR.getValue().value.get();
        cs.mp3convVBR = comboVBR.getValue().value.get();
        cs.mp3convFrequency = comboFrequency.getValue().value.get();
        cs.oggOverrideSettings = checkBoxOverrideOgg.isSelected();
        cs.oggUseOgaExtension = oggCheckBoxUseOga.isSelected();
        cs.oggQuality = comboOggQuality.getValue().value.get();

        cs.flacOverrideSettings = checkBoxOverrideFlac.isSelected();
        cs.flacCompressionPreset = comboFlacCompression.getValue().value.get();

        cs.aacOverrideSettings = checkBoxOverrideAac.isSelected();
        // AAC mode is stored as a boolean from the VBR radio. The CBR radio's state follows from
        // it.
        cs.aacUseVbr = radioVBRAac.isSelected();
        cs.aacCBR = comboCBRAac.getValue().value.get();
        cs.aacVBR = comboVBRAac.getValue().value.get();

        cs.wavOverrideSettings = checkBoxOverrideWav.isSelected();
        cs.wavCompressionPreset = comboWavQuality.getValue().value.get();

        cs.save();
    }

    // Falls back to the first item when no item has the given value
    private ComboValue getComboItemByValue(ObservableList<ComboValue> items, String itemValue) {
        // equals is called on the item's value, so a null itemValue matches nothing and reaches
        // the fallback. If two items share a value, the first one wins.
        for (ComboValue item : items) {
            if (item.getValue().equals(itemValue)) {
                return item;
            }
        }
        // An empty list makes get(0) throw IndexOutOfBoundsException, which is why every list is
        // filled before any lookup.
        return items.get(0);
    }
}
