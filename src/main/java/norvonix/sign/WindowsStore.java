package norvonix.sign;

/**
 * Certificate store of the Windows build. Here only its name is used, as the logger name of the
 * Linux and Mac stores.
 */
public class WindowsStore {
}
