// Stand-in for the updater library's message type (tr.com.turkcellteknoloji.turkcellupdater),
// which no registry serves.
package tr.com.turkcellteknoloji.turkcellupdater;

/**
 * An update notice, handed to {@link UpdaterDialogManager.UpdaterUiListener#onDisplayMessage}.
 */
public class Message {
}
