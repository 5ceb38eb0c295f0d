package jp.co.bravabex.kirium.servlet;

import java.io.IOException;

import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;

/**
 * Kiriumで実行するサーブレットのインタフェース
 */
public interface Servlet {

  /**
   * サーブレット初期化メソッド
   */
  void init(ServletConfig config) throws ServletException;

  /**
   * リクエストを受け取り、サーブレットを実行します
   * @param  req リクエストオブジェクト
   * @param  resp レスポンスオブジェクト
   * @throws java.io.IOException 入出力エラー
   * @throws ServletException 実行エラー
   */
  void service(HttpServletRequest req,HttpServletResponse resp)
      throws  IOException, ServletException ;


  /**
   * 終了処理
   */
  void destroy() ;

  /**
   * Accessor for the ServletConfig; implementations receive it through init().
   */
  ServletConfig getServletConfig() ;

}
