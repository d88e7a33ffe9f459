package ro.weldeno.mediadownloader;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helpers: starts the JavaFX toolkit once, runs code on its thread, waits for conditions,
 * and starts the local media site from stubs/ when a test needs it.
 */
public final class FxTestSupport {
    public static final int SITE_PORT = Integer.parseInt(System.getenv().getOrDefault("MEDIA_SITE_PORT", "8765"));
    private static Process site;

    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void onFx(Runnable code) throws Exception {
        onFx(() -> {
            code.run();
            return null;
        });
    }

    public static boolean waitUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** Puts the text on the system clipboard, as a copy in another program does. */
    public static void copy(String text) throws Exception {
        onFx(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        });
    }

    /** Waits for a showing window, other than the main one, whose title or dialog text contains the text. */
    public static Stage window(String text, Stage mainStage) throws Exception {
        AtomicReference<Stage> found = new AtomicReference<>();
        waitUntil(() -> {
            try {
                found.set(onFx(() -> {
                    for (Window w : Window.getWindows()) {
                        if (!(w instanceof Stage s) || !s.isShowing() || s == mainStage) continue;
                        if (s.getTitle() != null && s.getTitle().contains(text)) return s;
                        if (s.getScene().getRoot() instanceof DialogPane p && p.getContentText() != null && p.getContentText().contains(text)) return s;
                    }
                    return null;
                }));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return found.get() != null;
        }, 30);
        if (found.get() == null) throw new AssertionError("no window showing " + text);
        return found.get();
    }

    /** The calls that the action makes to xdg-open (src/test/bin/xdg-open notes them in $XDG_OPEN_LOG). */
    public static List<String> xdgOpenCalls(Runnable action) throws Exception {
        Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
        Files.deleteIfExists(log);
        onFx(action);
        waitUntil(() -> Files.exists(log), 3);
        Thread.sleep(300);
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the engine at the path replaced by a bash script of the given lines, then puts the engine back. */
    public static void withEngine(String enginePath, String script, Body body) throws Exception {
        Path engine = Path.of(enginePath);
        Path saved = engine.resolveSibling(engine.getFileName() + ".saved");
        Files.move(engine, saved);
        try {
            Files.writeString(engine, "#!/bin/bash\n" + script + "\n");
            engine.toFile().setExecutable(true);
            body.run();
        } finally {
            Files.delete(engine);
            Files.move(saved, engine);
        }
    }

    /** The base URL of the media site, started from stubs/MediaSite.java unless it already runs. */
    public static synchronized String mediaSite() throws Exception {
        if (!listening(SITE_PORT)) {
            String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
            site = new ProcessBuilder(java, "stubs/MediaSite.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
            if (!waitUntil(() -> listening(SITE_PORT), 120)) throw new IllegalStateException("media site did not start");
        }
        return "http://127.0.0.1:" + SITE_PORT;
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
