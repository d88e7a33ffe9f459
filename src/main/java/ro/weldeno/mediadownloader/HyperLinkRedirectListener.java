package ro.weldeno.mediadownloader;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Once a page has loaded in the web view, a click on any of its links opens the link in the
 * system browser instead of the web view.
 */
public class HyperLinkRedirectListener implements ChangeListener<Worker.State>, EventListener {
    private final WebView webView;

    public HyperLinkRedirectListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldState, Worker.State newState) {
        if (newState != Worker.State.SUCCEEDED) return;
        NodeList links = webView.getEngine().getDocument().getElementsByTagName("a");
        for (int i = 0; i < links.getLength(); i++) {
            ((EventTarget) links.item(i)).addEventListener("click", this, false);
        }
    }

    @Override
    public void handleEvent(Event event) {
        String href = ((Element) event.getCurrentTarget()).getAttribute("href");
        if (href == null || href.isEmpty()) return;
        event.preventDefault();
        Utils.openWebpage(href);
    }
}
