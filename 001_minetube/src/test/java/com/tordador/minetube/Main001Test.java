package com.tordador.minetube;

import static org.junit.Assert.assertTrue;

import org.bukkit.ChatColor;
import org.junit.Test;

// MainTest's jobs, run against this part's Main, which takes its chat tag from the config.
public class Main001Test extends MainTest {

	@Override
	protected Runnable broadcast() {
		return new MineTubeBC(main);
	}

	@Override
	protected String refusal() {
		return "[Debug] Something went wrong! Error code: Sync:0003";
	}

	// The chat tag is MineTubeTag, read again on reload.
	@Test
	public void reloadReadsChatTag() throws Exception {
		// Quoted so YAML reads a string; a bare [Tube] would be read as a list.
		setConfig("MineTubeTag", "'[Tube]'");
		String key = command(admin, "key");
		// Restores the default tag before asserting, so a failure here leaves other tests on the
		// usual config.
		setConfig();
		assertTrue(key.startsWith(ChatColor.GOLD + "[Tube] "));
	}
}
