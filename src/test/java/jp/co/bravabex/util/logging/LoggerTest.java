/*
 * Logs through a LoggerConfig whose fields the test edits directly. It checks that size rotation
 * keeps only maxBackup numbered backups, that records below the level are dropped, and that a
 * level raised later applies to the next record.
 */
package jp.co.bravabex.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerTest {

	/** A config whose values the test changes while the logger runs, as the Log page does. */
	static class Config implements LoggerConfig {
		Level level = Level.INFO;
		Rotation rotation = Rotation.SIZE;
		int maxSize = 1, maxBackup = 2;
		File dir;
		public void setLevel(Level l) { level = l; }
		public Level getLevel() { return level; }
		public void setRotation(Rotation r) { rotation = r; }
		public Rotation getRotation() { return rotation; }
		public void setMaxSize(int s) { maxSize = s; }
		public int getMaxSize() { return maxSize; }
		public void setMaxBackup(int c) { maxBackup = c; }
		public int getMaxBackup() { return maxBackup; }
		public void setDirectory(String d) { dir = new File(d); }
		public File getDirectory() { return dir; }
		public void setFileName(String f) { }
		public String getFileName() { return "test.log"; }
	}

	@Test
	public void rotatesBySizeKeepingTheBackupCountAndFiltersByLevel() throws Exception {
		Config c = new Config();
		c.dir = Files.createTempDirectory("log").toFile();
		Logger.configure("rotation-test", c);
		Logger logger = Logger.getLogger("rotation-test");
		// Twenty lines of 300 x's must roll the file at least twice for test.log.2 to exist. With
		// maxBackup 2, test.log.3 never appears.
		String line = new String(new char[300]).replace('\0', 'x');
		for (int i = 0; i < 20; i++) {
			logger.info(line);
		}
		logger.debug("hidden");
		assertTrue(new File(c.dir, "test.log.1").exists());
		assertTrue(new File(c.dir, "test.log.2").exists());
		assertFalse(new File(c.dir, "test.log.3").exists());
		assertFalse(new String(Files.readAllBytes(new File(c.dir, "test.log").toPath())).contains("hidden"));

		c.level = Level.DEBUG;
		logger.debug("shown");
		assertTrue(new String(Files.readAllBytes(new File(c.dir, "test.log").toPath())).contains("shown"));
		// A null level name falls back to INFO.
		assertEquals(Level.INFO, Level.toLevel(null));
	}
}
