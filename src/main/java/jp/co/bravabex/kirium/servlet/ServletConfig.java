package jp.co.bravabex.kirium.servlet;

/**
 * ServletConfig
 */
public interface ServletConfig {
  /**
   * ログを出力します
   * @param message ログ
   */
  void log(String message) ;

}
