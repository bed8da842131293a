/*
 * Checked exception that carries an integer code, readable through a public final field, alongside
 * its message.
 */
package planets.util;

public class CodedException extends Exception {
  public final int code;

  public CodedException(int code, String message) {
    super(message);
    this.code = code;
  }
}
