/*
 * Runs two actions of the main window's menus. Update must show a dialog titled "Engine up to
 * date!", and the status bar must then read version 2020.03.24; pressing OK closes the dialog.
 * About must open a dialog that Close hides, and the Help menu must hold the "Youtube-dl web page"
 * and "More programs" items, each with an action.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** Update engine shows the engine's answer and the version; About and the Help menu's links. */
class UpdateAboutFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void updateShowsTheEnginesAnswerAndTheVersion() throws Exception {
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuUpdate(null));
        // The window is found by the engine's answer text, while the title asserted next is
        // different.
        Stage answer = MainWindow.window("youtube-dl is up-to-date");
        assertEquals("Engine up to date!", answer.getTitle());
        Label version = MainWindow.node("labelStatusVersion");
        // The label text is read through onFx, which hands the lambda's result back to the test.
        assertEquals("Youtube-dl version: 2020.03.24", FxTestSupport.onFx(version::getText));
        MainWindow.press(answer, ButtonType.OK);
        assertFalse(answer.isShowing());
    }

    @Test
    void aboutOpensAndHelpMenuHoldsTheWebLinks() throws Exception {
        DownloaderController c = MainWindow.open();
        // Platform.runLater returns at once without waiting for onMenuItemAbout to finish;
        // MainWindow.window then finds the dialog.
        Platform.runLater(() -> c.onMenuItemAbout(null));
        Stage about = MainWindow.window("About");
        MainWindow.press(about, ButtonType.CLOSE);
        assertFalse(about.isShowing());
        // Help is taken by position as the sixth menu, so reordering the menu bar breaks this
        // lookup; the text check includes the mnemonic underscore.
        Menu help = ((MenuBar) MainWindow.node("menuBar")).getMenus().get(5);
        assertEquals("_Help", help.getText());
        List<MenuItem> items = help.getItems();
        // Only Help's direct items are searched, so a link moved into a submenu would fail this
        // check.
        assertTrue(items.stream().anyMatch(i -> "Youtube-dl web page".equals(i.getText()) && i.getOnAction() != null));
        assertTrue(items.stream().anyMatch(i -> "More programs".equals(i.getText()) && i.getOnAction() != null));
    }
}
