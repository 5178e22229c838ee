/*
 * Checked exception with no message or cause, so callers must declare or catch it.
 */
package norvonix.sign;

public class CancelException extends Exception {

	public CancelException() {

	}
}
