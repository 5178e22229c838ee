/*
 * Opens a real PasswordDialog and answers it through its own controls. The test types a PIN into
 * its password field, then clicks a button or feeds a key event to the field's listeners. It then
 * checks the chosen option and the returned PIN. answer polls up to 200 times at 50 ms, about ten
 * seconds, first for the dialog to show and then for it to close.
 */
package norvonix.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** The PIN dialog, shown for real (under Xvfb in CI) and answered through its own controls. */
class PasswordDialogTest {

    private static PasswordDialog answer(String pin, Consumer<PasswordDialog> action) throws Exception {
        PasswordDialog[] dialog = new PasswordDialog[1];
        // The dialog is created with invokeAndWait, so the reference exists before it is shown.
        SwingUtilities.invokeAndWait(() -> dialog[0] = new PasswordDialog(null, "Token PIN"));
        // setVisible is queued rather than waited on, so the test thread stays free to answer the
        // dialog while it is open.
        SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
        for (int i = 0; i < 200 && !dialog[0].isShowing(); i++) {
            Thread.sleep(50);
        }
        // Typing and the chosen action run on the event thread, where Swing components must be
        // touched.
        SwingUtilities.invokeAndWait(() -> {
            field(dialog[0]).setText(pin);
            action.accept(dialog[0]);
        });
        for (int i = 0; i < 200 && dialog[0].isShowing(); i++) {
            Thread.sleep(50);
        }
        // Fails if the action did not close the dialog within the wait.
        assertFalse(dialog[0].isShowing());
        return dialog[0];
    }

    /**
     * Searches only the direct children of the content pane; a field inside a nested panel would
     * not be found and raises AssertionError.
     */
    private static JPasswordField field(PasswordDialog dialog) {
        for (Component component : dialog.getContentPane().getComponents()) {
            if (component instanceof JPasswordField) {
                return (JPasswordField) component;
            }
        }
        throw new AssertionError("no password field");
    }

    private static void click(PasswordDialog dialog, String text) {
        for (Component component : dialog.getContentPane().getComponents()) {
            // Buttons are matched by their label text, so relabelling OK or Cancel breaks these
            // tests.
            if (component instanceof JButton && ((JButton) component).getText().equals(text)) {
                ((JButton) component).doClick();
            }
        }
    }

    private static void press(PasswordDialog dialog, int key) {
        JPasswordField field = field(dialog);
        // The event goes straight to the field's key listeners instead of through the AWT queue,
        // so only listeners added to the field itself react to it.
        KeyEvent event = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : field.getKeyListeners()) {
            listener.keyPressed(event);
        }
    }

    @Test
    void okAndEnterGiveThePin() throws Exception {
        PasswordDialog ok = answer("1234", dialog -> click(dialog, "OK"));
        assertEquals(PasswordDialog.OPTION_OK, ok.getSelectedOption());
        assertArrayEquals("1234".toCharArray(), ok.getPassword());

        PasswordDialog enter = answer("5678", dialog -> press(dialog, KeyEvent.VK_ENTER));
        assertEquals(PasswordDialog.OPTION_OK, enter.getSelectedOption());
        assertArrayEquals("5678".toCharArray(), enter.getPassword());
    }

    @Test
    void cancelAndEscapeCancel() throws Exception {
        assertEquals(PasswordDialog.OPTION_CANCEL, answer("1234", dialog -> click(dialog, "Cancel")).getSelectedOption());
        assertEquals(PasswordDialog.OPTION_CANCEL, answer("1234", dialog -> press(dialog, KeyEvent.VK_ESCAPE)).getSelectedOption());
    }
}
