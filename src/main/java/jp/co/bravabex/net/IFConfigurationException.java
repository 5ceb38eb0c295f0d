package jp.co.bravabex.net;

/**
 *
 * Class for Exception about Network Interface Configuration.
 */
public final class IFConfigurationException extends Exception {
  /**
   * Constructor with no argument.
   */
  public IFConfigurationException() { }

  /**
   * Constructor
   */
  public IFConfigurationException(String msg) { super(msg); }
}
