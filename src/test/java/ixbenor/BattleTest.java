/*
 * fight runs the whole battle once before any test. It collects ModularRobot's console output each
 * turn, and its results at the end, into static fields. Each test then only checks those fields.
 */
package ixbenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/** Runs the README's battle (battles/ixbenor.battle) in Robocode and reads ModularRobot's console. */
public class BattleTest {
	/**
	 * Holds the output of every turn of every round, in order.
	 */
	private static final StringBuilder console = new StringBuilder();
	private static BattleResults results = null;
	private static int rounds = 0;

	@BeforeClass
	public static void fight() throws Exception {
		final Properties battle = new Properties();
		try (Reader in = new FileReader("battles/ixbenor.battle")) {
			battle.load(in);
		}
		rounds = Integer.parseInt(battle.getProperty("robocode.battle.numRounds"));
		// The engine uses the working directory as its Robocode home.
		final RobocodeEngine engine = new RobocodeEngine(new File("."));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(final TurnEndedEvent e) {
				for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
					// Uses startsWith, so any suffix Robocode adds to the robot's name still
					// matches.
					if (robot.getName().startsWith("ixbenor.ModularRobot")) {
						console.append(robot.getOutputStreamSnapshot());
					}
				}
			}

			public void onBattleCompleted(final BattleCompletedEvent e) {
				for (BattleResults r : e.getIndexedResults()) {
					if (r.getTeamLeaderName().startsWith("ixbenor.ModularRobot")) {
						results = r;
					}
				}
			}
		});
		// true waits until the battle is over, so the static fields are filled before the tests
		// run.
		engine.runBattle(new BattleSpecification(rounds,
				new BattlefieldSpecification(
						Integer.parseInt(battle.getProperty("robocode.battleField.width")),
						Integer.parseInt(battle.getProperty("robocode.battleField.height"))),
				engine.getLocalRepository(battle.getProperty("robocode.battle.selectedRobots"))), true);
		engine.close();
	}

	@Test
	public void fightsAndHitsWithoutErrors() {
		assertTrue("no results for ModularRobot", results != null);
		assertTrue("no bullet damage", results.getBulletDamage() > 0);
		// (?s) lets . cross line breaks, so any Exception or stack-trace line anywhere in the
		// output fails the test, with the console as the message.
		assertFalse(console.toString(), console.toString().matches("(?s).*(Exception|\tat ).*"));
	}

	@Test
	public void printsConsistentShotStatsEveryRound() {
		final Matcher m = Pattern.compile("STATS versus \\S+: shots=(-?\\d+) hits=(-?\\d+) misses=(-?\\d+)")
				.matcher(console);
		int lines = 0;
		while (m.find()) {
			final int shots = Integer.parseInt(m.group(1));
			final int hitsAndMisses = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3));
			// Hits plus misses may fall short of shots, but may never exceed them or go negative.
			assertTrue(m.group(), shots >= hitsAndMisses && hitsAndMisses >= 0);
			lines++;
		}
		// Requires at least one line per round.
		assertTrue("no STATS line", lines >= rounds);
	}

	@Test
	public void laterRoundsLoadTheMovementLearning() {
		// Exactly once: only the first round finds nothing saved, and later rounds load what
		// earlier ones stored.
		assertEquals(1, count("No parameters to set for MovementRL"));
		assertEquals(1, count("No learning data to set for MovementRL"));
	}

	@Test
	public void profilesEachPartOfTheTurnEveryRound() {
		for (String part : new String[] { "state", "enemies", "target", "gun", "movement" }) {
			// The leading newline makes each name count only at the start of a line, which
			// printStats gives once per round.
			assertEquals(part, rounds, count("\n" + part + ": cycles="));
		}
	}

	private static int count(final String text) {
		// The -1 limit keeps trailing empty pieces, so a match at the very end counts: "ab" split
		// on "b" gives ["a", ""], which is one occurrence.
		return console.toString().split(Pattern.quote(text), -1).length - 1;
	}
}
