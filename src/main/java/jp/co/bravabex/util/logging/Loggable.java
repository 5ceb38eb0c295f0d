/*
 * Lets an object be handed the Logger it should write to.
 */
package jp.co.bravabex.util.logging;

/**
 * ロガーを受け取るクラス
 *
 */
public interface Loggable {
	void setLogger(Logger logger);
}
