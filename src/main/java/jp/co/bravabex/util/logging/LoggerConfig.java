/*
 * Settings a Logger rereads on every write: level, rotation, size limit, backup count, and the
 * directory and name of its file.
 */
package jp.co.bravabex.util.logging;

import java.io.File;

/**
 * ロガーの設定。Logger は書き込みの度に読む。
 *
 */
public interface LoggerConfig {
	void setLevel(Level level);
	Level getLevel();
	void setRotation(Rotation rotation);
	Rotation getRotation();
	/** 最大サイズ (KB) */
	void setMaxSize(int size);
	int getMaxSize();
	/** バックアップの世代数 */
	void setMaxBackup(int count);
	int getMaxBackup();
	void setDirectory(String dir);
	File getDirectory();
	void setFileName(String filename);
	String getFileName();
}
