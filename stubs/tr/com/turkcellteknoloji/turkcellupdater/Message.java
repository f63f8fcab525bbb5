// Stand-in for the updater library's message type (tr.com.turkcellteknoloji.turkcellupdater),
// which no registry serves.
package tr.com.turkcellteknoloji.turkcellupdater;

/**
 * Text of an update notice, handed to {@link UpdaterDialogManager.UpdaterUiListener#onDisplayMessage}.
 */
public class Message {

    /** The configuration's "message"; may be null. */
    public final String text;

    public Message(String text) {
        this.text = text;
    }
}
