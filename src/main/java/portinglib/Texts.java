package portinglib;

/**
 * The string table under the name GameCanvas uses; it is the StringTable.
 */
public class Texts extends StringTable {
}
