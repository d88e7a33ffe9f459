/*
 * Shows an options window that loads general and audio conversion settings into its controls, lets
 * the user edit them, and writes them back when saved. At load time, initialize fills the fixed
 * choice lists, copies the stored values into the controls, and then sets which controls are
 * enabled. Each checkbox or radio handler recomputes the disabled state of the controls that
 * depend on it, and the same handlers run once at startup with a null event. The Save button
 * copies every control back into the two settings objects, saves them, and closes the stage.
 * Cancel closes the stage without writing anything.
 */
package ro.weldeno.mediadownloader.fx;

import ro.weldeno.mediadownloader.Sounds;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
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

/**
 * The controller keeps one Settings instance and one ConversionSettings instance for its whole
 * life, and the GUI is loaded from them and saved back into them.
 */
public class OptionsController {
    /**
     * Holds the general options. refreshGui loads it, saveSettings writes it, and onButtonSelect
     * changes its download path as soon as a folder is picked.
     */
    private Settings settings = new Settings();
    
    /**
     * These lists hold the ComboValue objects shown in the combos. getComboItemByValue searches
     * the same lists, so the item it returns is an instance that is already among the combo's
     * items.
     */
    ObservableList<ComboValue> mp3BitRates = FXCollections.observableArrayList();
    ObservableList<ComboValue> mp3VbrRanges = FXCollections.observableArrayList();
    ObservableList<ComboValue> oggBitRates = FXCollections.observableArrayList();
    ObservableList<ComboValue> oggQualities = FXCollections.observableArrayList();
    ObservableList<ComboValue> wavQualities = FXCollections.observableArrayList();
    ObservableList<ComboValue> sampleRates = FXCollections.observableArrayList();
    /**
     * Filled from mp3BitRates minus its first four entries, so AAC lookups only match the lower
     * bitrates.
     */
    ObservableList<ComboValue> aacConstBitRates = FXCollections.observableArrayList();
    ObservableList<ComboValue> aacVbrPresets = FXCollections.observableArrayList();
    ObservableList<ComboValue> flacCompressions = FXCollections.observableArrayList();

    /**
     * Holds the per-format conversion options that loadConversionSettings and
     * saveConversionSettings move between the file and the controls.
     */
    private ConversionSettings cs = new ConversionSettings();
    
    /**
     * Save and Cancel close this stage, and Select uses it as the owner of the folder dialog. It
     * is not assigned in this class, so it must be set from outside before those buttons are used.
     */
    protected Stage stage;    

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;

    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;

    /**
     * After initialize runs, it offers the integers 1 to 12.
     */
    @FXML //  fx:id="choiceBoxSimDownloads"
    private ChoiceBox<Integer> choiceBoxSimDownloads; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxMonitorClipboard"
    private CheckBox checkBoxMonitorClipboard; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxExpandOnMultipleSource"
    private CheckBox checkBoxExpandOnMultipleSource; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxRestrictFileNames"
    private CheckBox checkBoxRestrictFileNames; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxPreventPlaylist"
    private CheckBox checkBoxPreventPlaylist; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxKeepSource"
    private CheckBox checkBoxKeepSource; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxDeletePartialOnExit"
    private CheckBox checkBoxDeletePartialOnExit; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxEmptyListOnExit"
    private CheckBox checkBoxEmptyListOnExit; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxOpenFromMainWindow"
    private CheckBox checkBoxOpenFromMainWindow; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxShowNotifications"
    private CheckBox checkBoxShowNotifications; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxNotifyDownloadComplete"
    private CheckBox checkBoxNotifyDownloadComplete; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxNotifyAllCompleted"
    private CheckBox checkBoxNotifyAllCompleted; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxNotifyError"
    private CheckBox checkBoxNotifyError; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxSoundOnDownloadStart"
    private CheckBox checkBoxSoundOnDownloadStart; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxPlayMultipleSources"
    private CheckBox checkBoxPlayMultipleSources; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxPlayComplete"
    private CheckBox checkBoxPlayComplete; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxPlayAllComplete"
    private CheckBox checkBoxPlayAllComplete; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxPlayError"
    private CheckBox checkBoxPlayError; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxSoundNotifications"
    private CheckBox checkBoxSoundNotifications; // Value injected by FXMLLoader

    @FXML //  fx:id="buttonSave"
    private Button buttonSave; // Value injected by FXMLLoader

    @FXML //  fx:id="buttonCancel"
    private Button buttonCancel; // Value injected by FXMLLoader

	@FXML //  fx:id="textFieldPath"
    private TextField textFieldPath; // Value injected by FXMLLoader

    @FXML //  fx:id="buttonSelect"
    private Button buttonSelect; // Value injected by FXMLLoader

    @FXML //  fx:id="paneMp3"
    private TitledPane paneMp3; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxOverrideMp3"
    private CheckBox checkBoxOverrideMp3; // Value injected by FXMLLoader

    @FXML //  fx:id="radioCBR"
    private RadioButton radioCBR; // Value injected by FXMLLoader

    @FXML //  fx:id="bitRate"
    private ToggleGroup bitRate; // Value injected by FXMLLoader

    @FXML //  fx:id="comboCBR"
    private ComboBox<ComboValue> comboCBR; // Value injected by FXMLLoader

    @FXML //  fx:id="comboVBR"
    private ComboBox<ComboValue> comboVBR; // Value injected by FXMLLoader

    @FXML //  fx:id="radioVBR"
    private RadioButton radioVBR; // Value injected by FXMLLoader

    @FXML //  fx:id="paneOgg"
    private TitledPane paneOgg; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxOverrideOgg"
    private CheckBox checkBoxOverrideOgg; // Value injected by FXMLLoader

    @FXML //  fx:id="oggCheckBoxUseOga"
    private CheckBox oggCheckBoxUseOga; // Value injected by FXMLLoader

    @FXML //  fx:id="labelOggQuality"
    private Label labelOggQuality; // Value injected by FXMLLoader

    @FXML //  fx:id="comboOggQuality"
    private ComboBox<ComboValue> comboOggQuality; // Value injected by FXMLLoader

    @FXML //  fx:id="paneAac"
    private TitledPane paneAac; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxOverrideAac"
    private CheckBox checkBoxOverrideAac; // Value injected by FXMLLoader

    @FXML //  fx:id="radioCBRAac"
    private RadioButton radioCBRAac; // Value injected by FXMLLoader

    @FXML //  fx:id="bitRateAac"
    private ToggleGroup bitRateAac; // Value injected by FXMLLoader

    @FXML //  fx:id="comboCBRAac"
    private ComboBox<ComboValue> comboCBRAac; // Value injected by FXMLLoader

    @FXML //  fx:id="radioVBRAac"
    private RadioButton radioVBRAac; // Value injected by FXMLLoader

    @FXML //  fx:id="comboVBRAac"
    private ComboBox<ComboValue> comboVBRAac; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxOverrideFlac"
    private CheckBox checkBoxOverrideFlac; // Value injected by FXMLLoader

    @FXML //  fx:id="comboFlacCompression"
    private ComboBox<ComboValue> comboFlacCompression; // Value injected by FXMLLoader

    @FXML //  fx:id="labelFlacCompression"
    private Label labelFlacCompression; // Value injected by FXMLLoader

    @FXML //  fx:id="paneWav"
    private TitledPane paneWav; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxOverrideWav"
    private CheckBox checkBoxOverrideWav; // Value injected by FXMLLoader

    @FXML //  fx:id="labelWavQuality"
    private Label labelWavQuality; // Value injected by FXMLLoader

    @FXML //  fx:id="comboWavQuality"
    private ComboBox<ComboValue> comboWavQuality; // Value injected by FXMLLoader

    @FXML //  fx:id="radioMono"
    private RadioButton radioMono; // Value injected by FXMLLoader

    @FXML //  fx:id="channels"
    private ToggleGroup channels; // Value injected by FXMLLoader

    @FXML //  fx:id="radioStereo"
    private RadioButton radioStereo; // Value injected by FXMLLoader

    @FXML //  fx:id="checkBoxResample"
    private CheckBox checkBoxResample; // Value injected by FXMLLoader

    @FXML //  fx:id="comboFrequency"
    private ComboBox<ComboValue> comboFrequency; // Value injected by FXMLLoader

    @FXML //  fx:id="accordionConversions"
    private Accordion accordionConversions; // Value injected by FXMLLoader

    /**
     * Closes the window without calling either save method, so the stored files are left
     * unchanged.
     */
    @FXML
    void onButtonCancel(ActionEvent event) {
    	stage.close();
    }

    /**
     * Both save methods run before close, so the values are read from the controls while the
     * window still exists.
     */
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
        // The chooser opens at the currently stored download path, or its default place when that
        // folder no longer exists.
        directoryChooser.setInitialDirectory(new File(settings.getDownloadPath()));
        // getInitialDirectory returns the File set just above. A stored path that is not an
        // existing folder is cleared, and the dialog then opens at the system default.
        if (!directoryChooser.getInitialDirectory().isDirectory()) directoryChooser.setInitialDirectory(null);
        // Blocks until the user picks a folder or cancels. A cancel returns null and leaves the
        // path untouched.
        File selectedDirectory = directoryChooser.showDialog(stage);
        if (selectedDirectory != null) {
        	settings.setDownloadPath(selectedDirectory.getAbsolutePath());
        	// saveSettings reads the path back from this text field, so whatever the field holds
        	// on Save is what gets stored, including a path the user typed by hand.
        	textFieldPath.setText(settings.getDownloadPath());
        }    	
    }
    
    /**
     * The three notification kinds can only be changed while notifications are enabled. Disabling
     * them does not clear their check marks, and saveSettings still stores those states.
     */
    @FXML
    void onCheckNotifications(ActionEvent event) {
    	checkBoxNotifyDownloadComplete.setDisable(!checkBoxShowNotifications.isSelected());
        checkBoxNotifyAllCompleted.setDisable(!checkBoxShowNotifications.isSelected());
        checkBoxNotifyError.setDisable(!checkBoxShowNotifications.isSelected());
    }
    
    /**
     * Does the same for the five sound checkboxes, which follow the master sound checkbox. Their
     * selected state is kept and saved even while they are disabled.
     */
    @FXML
    void onSoundNotifications(ActionEvent event){
    	checkBoxSoundOnDownloadStart.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayMultipleSources.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayAllComplete.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayComplete.setDisable(!checkBoxSoundNotifications.isSelected());
        checkBoxPlayError.setDisable(!checkBoxSoundNotifications.isSelected());
    	
    }

    /**
     * FXMLLoader calls this after all fields are injected. The items of choiceBoxSimDownloads are
     * added before refreshGui sets the stored count, and the two notification handlers run after
     * the values are loaded so that the enabled state matches them.
     */
    @FXML
    void initialize() {
    	//fill out the number of simultaneous downloads choiceBox
    	choiceBoxSimDownloads.getItems().addAll(1,2,3,4,5,6,7,8,9,10,11,12);

    	refreshGui();
    	
    	// The event is null because the handler only reads checkbox state and never uses its
    	// argument.
    	onCheckNotifications(null);
    	onSoundNotifications(null);
    	
    	// Fills the conversion combos, loads their values, and applies the override-dependent
    	// enabling.
    	prepareConversionSettings();

    	
    }
    
    /**
     * Loads the settings and copies each one into its control. The sound preview listeners are
     * attached only after the loaded values are set, so checking boxes during load plays nothing,
     * and later a sound plays only when a box changes to selected. Each call attaches another set
     * of listeners.
     */
    void refreshGui(){
    	//load settings from file and write to GUI
    	settings.load();
    	
    	textFieldPath.setText(settings.getDownloadPath());
    	// Sets the stored count as the choice value. An int outside 1 to 12 still becomes the
    	// value, but it is not one of the listed items.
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
    	
    	//play a sound when the user selects a notification
    	checkBoxSoundOnDownloadStart.selectedProperty().addListener((obs, oldV, newV) -> {if(newV) Sounds.play("Added");});
    	checkBoxPlayMultipleSources.selectedProperty().addListener((obs, oldV, newV) -> {if(newV) Sounds.play("Multiple");});
    	checkBoxPlayAllComplete.selectedProperty().addListener((obs, oldV, newV) -> {if(newV) Sounds.play("Success");});
    	checkBoxPlayComplete.selectedProperty().addListener((obs, oldV, newV) -> {if(newV) Sounds.play("Complete");});
    	checkBoxPlayError.selectedProperty().addListener((obs, oldV, newV) -> {if(newV) Sounds.play("Error");});

    	
    }
    
    /**
     * Copies every control into the Settings fields and then calls save once at the end, so
     * nothing is written until all fields are assigned.
     */
    void saveSettings(){
    	//saves the Gui to file.
    	settings.setDownloadPath(textFieldPath.getText());
    	// The selected Integer is stored as its string form; for example, a choice of 4 is passed
    	// as "4".
    	settings.setSimultaneousDownloads(choiceBoxSimDownloads.getValue().toString());
    	settings.monitorClipboard= checkBoxMonitorClipboard.isSelected();
    	settings.expandMultipleSources=checkBoxExpandOnMultipleSource.isSelected();
    	settings.restrictFileNames=checkBoxRestrictFileNames.isSelected();
    	settings.preventPlaylistDownload=checkBoxPreventPlaylist.isSelected();
    	settings.keepSourceOnComplete=checkBoxKeepSource.isSelected();
    	settings.deleteIncompleteDownloads=checkBoxDeletePartialOnExit.isSelected();
    	settings.emptyDownloadsTableOnExit=checkBoxEmptyListOnExit.isSelected();
    	settings.openFolderOnHyperlink=checkBoxOpenFromMainWindow.isSelected();

    	// The notification and sound checkboxes are stored with their selected state whether or
    	// not they are currently disabled.
    	settings.showNotifications=checkBoxShowNotifications.isSelected();
    	settings.notifyDownloadComplete=checkBoxNotifyDownloadComplete.isSelected();
    	settings.notifyAllCompleted=checkBoxNotifyAllCompleted.isSelected();
    	settings.notifyError=checkBoxNotifyError.isSelected();
    	settings.playSoundNotifications=checkBoxSoundNotifications.isSelected();

    	settings.playDownloadStart=checkBoxSoundOnDownloadStart.isSelected();
    	settings.playMultipleSources=checkBoxPlayMultipleSources.isSelected();
    	settings.playError=checkBoxPlayError.isSelected();
    	settings.playAllComplete=checkBoxPlayAllComplete.isSelected();
    	settings.playComplete=checkBoxPlayComplete.isSelected();
    	
    	
    	settings.save();
    }

    
    
    // conversion options
    @FXML
    void onOverrideOggToggle(ActionEvent event) {
    	// The OGG options are usable only while OGG override is checked. Unchecking the override
    	// does not clear the selections, and they are still saved.
    	oggCheckBoxUseOga.setDisable(!checkBoxOverrideOgg.isSelected());
    	labelOggQuality.setDisable(!checkBoxOverrideOgg.isSelected());
        comboOggQuality.setDisable(!checkBoxOverrideOgg.isSelected());

    }

	@FXML
    void onOverrideMp3Toggle(ActionEvent event) {
		// The radios and combos are disabled together. Re-enabling them leaves only the combo of
		// the selected radio enabled.
		comboCBR.setDisable(!checkBoxOverrideMp3.isSelected());
        comboVBR.setDisable(!checkBoxOverrideMp3.isSelected());
        radioCBR.setDisable(!checkBoxOverrideMp3.isSelected());
        radioVBR.setDisable(!checkBoxOverrideMp3.isSelected());
        // Passes a null event because onRadioChecked only reads control state. It reapplies the
        // CBR/VBR choice and the resample choice.
        if (checkBoxOverrideMp3.isSelected()) onRadioChecked(null);
    }
	
	/**
	 * The FLAC compression combo and its label are enabled together, only while FLAC override is
	 * checked.
	 */
	@FXML
    void onOverrideFlacToggle(ActionEvent event) {
		comboFlacCompression.setDisable(!checkBoxOverrideFlac.isSelected());
		labelFlacCompression.setDisable(!checkBoxOverrideFlac.isSelected());	
    }
	
	/**
	 * Mirrors the MP3 toggle for AAC. Everything is disabled when unchecked, and when checked only
	 * the combo matching the selected AAC radio ends up enabled.
	 */
	@FXML
    void onOverrideAacToggle(ActionEvent event) {
		comboCBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        comboVBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        radioCBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        radioVBRAac.setDisable(!checkBoxOverrideAac.isSelected());
        if (checkBoxOverrideAac.isSelected()) onRadioCheckedAac(null);
    }
	
	/**
	 * The WAV format combo and its label follow the WAV override checkbox.
	 */
	@FXML
    void onOverrideWavToggle(ActionEvent event) {
		labelWavQuality.setDisable(!checkBoxOverrideWav.isSelected());
		comboWavQuality.setDisable(!checkBoxOverrideWav.isSelected());
    }
	
	/**
	 * Enables the combo that belongs to the selected AAC radio and disables the other. If neither
	 * radio is selected, both combos keep their current disabled state.
	 */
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
	
	/**
	 * Keyboard changes to the AAC radios go through the same enabling logic as mouse clicks.
	 */
	@FXML
    void onRadioKeyPressedAac(KeyEvent event) {
		onRadioCheckedAac(null);
    }
	
	/**
	 * Keyboard changes to the MP3 radios recompute the combo enabling, just as clicks do.
	 */
	@FXML
    void onRadioKeyPressed(KeyEvent event) {
    	onRadioChecked(null);
    }

	/**
	 * Applies the CBR/VBR rule for MP3; if neither radio is selected, the two combos keep their
	 * current state.
	 */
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
		// The frequency combo follows only checkBoxResample, not the MP3 override checkbox. For
		// example, with override off and resample on, the two bitrate combos are disabled but this
		// combo stays enabled.
		comboFrequency.setDisable(!checkBoxResample.isSelected());
	}
	
	
	/**
	 * Builds the 11 MP3 bitrates from highest to lowest. Each title is shown in the combo, and the
	 * value string is what gets stored.
	 */
	void fillBitrateCombo(){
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
		
		// comboCBR gets its items before aacConstBitRates is trimmed. The removals below only
		// affect the separate AAC list, not mp3BitRates or comboCBR.
		comboCBR.getItems().addAll(mp3BitRates);
		//AAC constant bitrate offers the MP3 bitrates without the four highest ones
		aacConstBitRates.addAll(mp3BitRates);
		// The list shrinks each time, so index 0 is removed four times. This drops "320k", "256k",
		// "224k" and "192k" and leaves the seven entries from "160k" down to "32k".
		aacConstBitRates.remove(0);
		aacConstBitRates.remove(0);
		aacConstBitRates.remove(0);
		aacConstBitRates.remove(0);
		
		comboCBRAac.getItems().addAll(aacConstBitRates);
		

	}
	/**
	 * Fills the MP3 VBR choices and the AAC VBR presets. Both lists run from highest quality to
	 * lowest.
	 */
	void fillVbrCombo(){
		// The stored value is the string "0" to "9". A smaller value sits next to a higher bitrate
		// range in this list, so "0" is the 220 to 260 range and "9" is the 45 to 85 range.
		mp3VbrRanges.add(new ComboValue("220 - 260 Kbit/s","0"));
		mp3VbrRanges.add(new ComboValue("190 - 250 Kbit/s","1"));
		mp3VbrRanges.add(new ComboValue("170 - 210 Kbit/s","2"));
		mp3VbrRanges.add(new ComboValue("150 - 195 Kbit/s","3"));
		mp3VbrRanges.add(new ComboValue("140 - 185 Kbit/s","4"));
		mp3VbrRanges.add(new ComboValue("120 - 150 Kbit/s","5"));
		mp3VbrRanges.add(new ComboValue("100 - 130 Kbit/s","6"));
		mp3VbrRanges.add(new ComboValue("80 - 120 Kbit/s","7"));
		mp3VbrRanges.add(new ComboValue("70 - 105 Kbit/s","8"));
		mp3VbrRanges.add(new ComboValue("45 - 85 Kbit/s","9"));
		
		comboVBR.getItems().addAll(mp3VbrRanges);
		
		// The AAC presets store decimal strings, for example "Medium" stores "1" and "Low" stores
		// "0.6".
		aacVbrPresets.add(new ComboValue("Highest","2"));
		aacVbrPresets.add(new ComboValue("High","1.6"));
		aacVbrPresets.add(new ComboValue("Medium","1"));
		aacVbrPresets.add(new ComboValue("Low","0.6"));
		aacVbrPresets.add(new ComboValue("Lowest","0.2"));
		
		comboVBRAac.getItems().addAll(aacVbrPresets);
		
	}

    /**
     * Fills the resample frequencies, which store the rate in hertz as a string such as "44100".
     * It also fills the FLAC compression levels.
     */
    void fillSampleRates() {
		sampleRates.add(new ComboValue("48 KHz", "48000"));
		sampleRates.add(new ComboValue("46.1 KHz", "46100"));
		sampleRates.add(new ComboValue("44.1 KHz", "44100"));
		sampleRates.add(new ComboValue("32 KHz", "32000"));
		sampleRates.add(new ComboValue("24 KHz", "24000"));
		sampleRates.add(new ComboValue("22.05 KHz", "22050"));
		sampleRates.add(new ComboValue("16 KHz", "16000"));
		sampleRates.add(new ComboValue("12 KHz", "12000"));
		sampleRates.add(new ComboValue("8 KHz", "8000"));

		comboFrequency.getItems().addAll(sampleRates);
		
		//flac compression levels
		flacCompressions.add(new ComboValue("0 (fastest)","0"));
		// The thirteen levels store the strings "0" to "12". Only the titles of the first,
		// fifth-level and last entries carry extra labels.
		flacCompressions.add(new ComboValue("1","1"));
		flacCompressions.add(new ComboValue("2","2"));
		flacCompressions.add(new ComboValue("3","3"));
		flacCompressions.add(new ComboValue("4","4"));
		flacCompressions.add(new ComboValue("5 (default)","5"));
		flacCompressions.add(new ComboValue("6","6"));
		flacCompressions.add(new ComboValue("7","7"));
		flacCompressions.add(new ComboValue("8","8"));
		flacCompressions.add(new ComboValue("9","9"));
		flacCompressions.add(new ComboValue("10","10"));
		flacCompressions.add(new ComboValue("11","11"));
		flacCompressions.add(new ComboValue("12 (slowest)","12"));
		
		comboFlacCompression.getItems().addAll(flacCompressions);
	}

	/**
	 * Fills the OGG qualities, which store strings from "10" for Best down to "0" for Worst. It
	 * also fills the three WAV formats.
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
		
		// Each WAV entry stores the format string on the right, and that string is what
		// saveConversionSettings writes to the WAV preset.
		wavQualities.add(new ComboValue("PCM signed 32-bit","pcm_s32le"));
		wavQualities.add(new ComboValue("PCM signed 24-bit","pcm_s24le"));
		wavQualities.add(new ComboValue("PCM signed 16-bit","pcm_s16le"));
		
		comboWavQuality.getItems().addAll(wavQualities);
		
	}
	
	/**
	 * Every choice list must be filled before loadConversionSettings runs, because
	 * getComboItemByValue searches these lists and calls get(0) on them, which would throw on an
	 * empty list.
	 */
	void prepareConversionSettings() {
		// fill out the choice boxes
		fillBitrateCombo();
		fillVbrCombo();
		fillSampleRates();
		fillOggQualities();
		
		// Sets the checkboxes, radios and combo values from the stored conversion settings. No
		// enabling rule has been applied at this point.
		loadConversionSettings();

		// Runs before the override toggles, so comboFrequency follows the resample checkbox even
		// when MP3 override is off. The toggles that follow then disable the combos of any format
		// whose override is unchecked.
		onRadioChecked(null);

		onOverrideMp3Toggle(null);
		onOverrideOggToggle(null);
		onOverrideFlacToggle(null);
		onOverrideAacToggle(null);
		onOverrideWavToggle(null);
		
		// Opens the accordion on the MP3 section.
		accordionConversions.setExpandedPane(paneMp3);
	}
	
	/**
	 * Each combo value is looked up by its stored string in the matching list, so an unknown or
	 * missing string falls back to that list's first entry.
	 */
	void loadConversionSettings(){
		// fill out all the controls of the conversion form with data
		cs.load();
		checkBoxOverrideMp3.setSelected(cs.mp3OverrideSettings);
		checkBoxResample.setSelected(cs.mp3ChangeFrequency);
		// cs.mp3convBitRate must not be null, since equals is called on it. A string other than
		// "cbr" or "vbr" selects neither radio here.
		if (cs.mp3convBitRate.equals("cbr")) radioCBR.setSelected(true);
		if (cs.mp3convBitRate.equals("vbr")) radioVBR.setSelected(true);
		
		if (cs.mp3UseMono) {
			radioMono.setSelected(true);
		} else {
			radioStereo.setSelected(true);
		}

		// For example, a stored "3" selects the "150 - 195 Kbit/s" entry, while a stored "12"
		// matches nothing and selects "220 - 260 Kbit/s".
		comboVBR.setValue(getComboItemByValue(mp3VbrRanges, cs.mp3convVBR));
		comboCBR.setValue(getComboItemByValue(mp3BitRates, cs.mp3convCBR));
		comboFrequency.setValue(getComboItemByValue(sampleRates, cs.mp3convFrequency));

		comboOggQuality.setValue(getComboItemByValue(oggQualities, cs.oggQuality));
		checkBoxOverrideOgg.setSelected(cs.oggOverrideSettings);
		oggCheckBoxUseOga.setSelected(cs.oggUseOgaExtension);
		
		// FLAC
		checkBoxOverrideFlac.setSelected(cs.flacOverrideSettings);
		comboFlacCompression.setValue(getComboItemByValue(flacCompressions, cs.flacCompressionPreset));
		
		// AAC
		checkBoxOverrideAac.setSelected(cs.aacOverrideSettings);
		if (cs.aacUseVbr) {
			radioVBRAac.setSelected(true);
		} else {
			radioCBRAac.setSelected(true);
		}
		comboVBRAac.setValue(getComboItemByValue(aacVbrPresets, cs.aacVBR));
		// The lookup uses the trimmed AAC list, so a stored "320k" finds no match and the combo
		// shows the first AAC entry, "160 Kbit/s".
		comboCBRAac.setValue(getComboItemByValue(aacConstBitRates, cs.aacCBR));
		
		// WAV
		checkBoxOverrideWav.setSelected(cs.wavOverrideSettings);
		comboWavQuality.setValue(getComboItemByValue(wavQualities, cs.wavCompressionPreset));

		
	}
	
	/**
	 * Copies every conversion control into cs and calls save at the end. Values of disabled
	 * controls are stored too, so a format's choices are kept while its override is off.
	 */
	void saveConversionSettings(){
		//save the settings from the Gui to the file
		cs.mp3OverrideSettings = checkBoxOverrideMp3.isSelected();
		cs.mp3ChangeFrequency = checkBoxResample.isSelected();
 		// If neither radio is selected, cs.mp3convBitRate keeps the value it already had.
 		if (radioCBR.isSelected()) cs.mp3convBitRate = "cbr";
		if (radioVBR.isSelected()) cs.mp3convBitRate = "vbr";
		cs.mp3UseMono = radioMono.isSelected();
		// Reads the stored string through the selected item's property. Each combo has a value
		// here because loadConversionSettings always sets one, falling back to the first entry.
		cs.mp3convCBR = comboCBR.getValue().value.get();
		cs.mp3convVBR = comboVBR.getValue().value.get();
		cs.mp3convFrequency = comboFrequency.getValue().value.get();

		cs.oggOverrideSettings = checkBoxOverrideOgg.isSelected();
		cs.oggUseOgaExtension = oggCheckBoxUseOga.isSelected();
		cs.oggQuality = comboOggQuality.getValue().value.get();
		
		cs.flacOverrideSettings = checkBoxOverrideFlac.isSelected();
		cs.flacCompressionPreset = comboFlacCompression.getValue().value.get();
		
		cs.aacOverrideSettings = checkBoxOverrideAac.isSelected();
		// Unlike MP3, the AAC mode is stored as a boolean: true only when the VBR radio is
		// selected.
		cs.aacUseVbr = radioVBRAac.isSelected();
		cs.aacCBR = comboCBRAac.getValue().value.get();
		cs.aacVBR = comboVBRAac.getValue().value.get();
		
		cs.wavOverrideSettings = checkBoxOverrideWav.isSelected();
		cs.wavCompressionPreset = comboWavQuality.getValue().value.get();
		
		cs.save();
	}

	/**
	 * Scans the list in order and returns the first item whose value equals itemValue. For
	 * example, "128k" in mp3BitRates gives "128 Kbit/s". When nothing matches, including when
	 * itemValue is null, it returns the first element, and an empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private ComboValue getComboItemByValue(ObservableList<ComboValue> items, String itemValue) {
		for (ComboValue item : items) {
			if (item.getValue().equals(itemValue)) {
				return item;
			}
		}
		//if item is not found, return the first element
		return items.get(0);
	}
    
    /**
     * Pairs a title that the user sees with the value string that is stored in the settings. Being
     * an inner class, each instance is tied to its controller.
     */
    private class ComboValue {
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
		
		public SimpleStringProperty titleProperty() {
			return title;
		}

		public String getValue() {
			return value.get();
		}

		public void setValue(String value) {
			this.value.set(value);
		}
		
		public SimpleStringProperty valueProperty() {
			return value;
		}
    	
		/**
		 * ComboBox displays its items through toString by default, so returning the title makes
		 * each combo show titles rather than stored values.
		 */
		@Override
		public String toString() {
			return title.get();
		}

    	
    	
    }
    
    
    
}
