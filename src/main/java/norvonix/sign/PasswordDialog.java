/*
 * Modal Swing dialog that asks for a password and records whether the user confirmed or cancelled.
 * The OK and Cancel buttons, and the Enter and Escape keys in the field, each set selectedOption
 * and then hide the dialog. Because the dialog is modal, a caller's setVisible(true) blocks until
 * one of these hides it; the caller then reads getSelectedOption and getPassword. Enter in the
 * field reaches both the action listener, which ignores it, and the key listener, which acts on
 * it.
 */
package norvonix.sign;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog implements ActionListener {

    public static final String OPTION_OK="OK";
    public static final String OPTION_CANCEL="CANCEL";

    /**
     * Set only when the OK button is clicked; getPassword reads the field again instead of
     * returning this copy.
     */
    char[] password;
    /**
     * Null until a button or key chooses an option; it is OPTION_OK or OPTION_CANCEL afterwards.
     */
    private String selectedOption;
    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JLabel jLabelPassword;
    private JPasswordField jPasswordField;

    public String getSelectedOption()
    {
        return selectedOption;
    }

    /**
     * JPasswordField.getPassword returns a new array on each call, so a caller can clear its copy
     * without touching the field.
     */
    public char[] getPassword()
    {
        return jPasswordField.getPassword();
    }
    /** Creates new form PasswordDialog */
    public PasswordDialog(JDialog parentFrame, String message) {
        // The true argument makes the dialog modal, which is what lets callers read the result
        // right after showing it.
        super(parentFrame, message, true);
        initComponents();
        // Sized so the absolute bounds set in initComponents fit; the rightmost control ends at x
        // = 180 + 90 = 270.
        this.setSize(328, 140);

        this.setAlwaysOnTop(true);
        this.setLocationRelativeTo(parentFrame);
        // The closing handler adds nothing, so JDialog's default close operation, which hides the
        // dialog, applies and selectedOption keeps whatever value it had.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we)
            {
            }
        });

        // The action commands let actionPerformed tell the two buttons apart.
        jButtonOK.setActionCommand(OPTION_OK);
        jButtonOK.addActionListener(this);

        jButtonCancel.setActionCommand(OPTION_CANCEL);
        jButtonCancel.addActionListener(this);

        // "PASSWORD" matches neither branch in actionPerformed, so Enter is handled by
        // CustomKeyListener rather than here.
        jPasswordField.setActionCommand("PASSWORD");
        jPasswordField.addActionListener(this);
        jPasswordField.addKeyListener(new CustomKeyListener());

    }

    private void initComponents()
    {
        jLabelPassword = new JLabel();
        jPasswordField = new JPasswordField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setAlwaysOnTop(true);
        // With no layout manager, each component is placed by its own setBounds call, and those
        // bounds must stay inside the size set in the constructor.
        getContentPane().setLayout(null);

        jLabelPassword.setFont(new Font("Tahoma", Font.BOLD, 10));
        jLabelPassword.setText("Enter Password");
        getContentPane().add(jLabelPassword);
        jLabelPassword.setBounds(10, 30, 100, 20);
        getContentPane().add(jPasswordField);
        jPasswordField.setBounds(120, 30, 150, 20);

        jButtonOK.setText("OK");
        // OK ends up with two listeners: this one copies the password, and the dialog itself,
        // registered in the constructor, records the option and hides.
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonOKActionPerformed(evt);
            }
        });

        getContentPane().add(jButtonOK);
        jButtonOK.setBounds(120, 60, 60, 23);

        jButtonCancel.setText("Cancel");

        getContentPane().add(jButtonCancel);
        jButtonCancel.setBounds(180, 60, 90, 23);
    }

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt)
    {
        this.password = jPasswordField.getPassword();
    }

    /**
     * Any command other than the two option strings, such as the field's "PASSWORD", leaves the
     * state unchanged and the dialog visible.
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        if(cmd.equals(OPTION_OK))
        {
            selectedOption = OPTION_OK;
            this.setVisible(false);
        }
        else if(cmd.equals(OPTION_CANCEL))
        {
            selectedOption = OPTION_CANCEL;
            this.setVisible(false);
        }
    }

    class CustomKeyListener implements KeyListener
    {

        public void keyTyped(KeyEvent e)
        {

        }

        /**
         * Mirrors the buttons from the keyboard; all other keys reach the field as normal typing.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                selectedOption = OPTION_OK;
                System.out.println("selectedOption "+selectedOption);
                setVisible(false);
            }
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                selectedOption = OPTION_CANCEL;
                System.out.println("selectedOption "+selectedOption);
                setVisible(false);
            }
        }

        public void keyReleased(KeyEvent e)
        {
            
        }

    }
}
