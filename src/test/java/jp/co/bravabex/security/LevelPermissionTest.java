package jp.co.bravabex.security;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A granted "Name.mode" permission has one mode digit for each of the levels 1 to 3.
 */
public class LevelPermissionTest {

	@Test
	public void theAdminLevelPassesAModeThatNoOtherLevelPasses() {
		LevelPermission asked = new LevelPermission("ServerInfo", "get");
		asked.setLevel(LevelPermission.LEVEL_ADMIN);
		assertTrue(new LevelPermission("ServerInfo.000", "get").implies(asked));
	}
}
