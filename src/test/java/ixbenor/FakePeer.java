/*
 * The robot talks to Robocode only through its peer. A dynamic proxy that routes every peer call
 * to invoke therefore lets tests set what the robot sees and read back what it ordered.
 */
package ixbenor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * Test helper: a robot peer that answers getters from a map of values (in Robocode's units,
 * radians for angles) and records every call, so the robot's parts run outside a battle.
 */
final class FakePeer implements InvocationHandler {
	/**
	 * Keyed by peer method name; tests overwrite entries between calls.
	 */
	final Map<String, Object> values = new HashMap<>();
	/**
	 * Each entry holds the method name and its argument array, which is null for calls without
	 * arguments.
	 */
	final List<Object[]> calls = new ArrayList<>();
	final ByteArrayOutputStream console = new ByteArrayOutputStream();

	FakePeer() {
		values.put("getX", 400.0);
		values.put("getY", 300.0);
		values.put("getEnergy", 100.0);
		values.put("getBattleFieldWidth", 800.0);
		values.put("getBattleFieldHeight", 600.0);
		values.put("getOthers", 3);
		// Stored as a Long because the getter returns long, and a boxed Integer would not fit.
		values.put("getTime", 0L);
	}

	/** A robot driven by this peer, with its logger, shared state and enemy list set up. */
	ModularRobot robot(final int debugLevel) {
		final ModularRobot robot = new ModularRobot();
		robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdvancedRobotPeer.class }, this));
		// Sends the robot's printing into console.
		robot.setOut(new PrintStream(console, true));
		robot.logger = new Logger(robot, debugLevel);
		ModularRobot.state = new RobotState(robot);
		ModularRobot.enemyList = new EnemyList(robot);
		ModularRobot.context = new Context(robot);
		// One update, so the state holds the peer's values before first use.
		ModularRobot.state.update();
		return robot;
	}

	/** Moves the clock on and updates the state and the enemies, as a turn of the robot does. */
	void tick(final long time) {
		values.put("getTime", time);
		ModularRobot.state.update();
		// Runs the same steps, in the same order, as run's loop.
		ModularRobot.enemyList.update(ModularRobot.state, ModularRobot.ACTIVE_TICKS);
	}

	/** Arguments of the last call of the named method, or null. */
	Object[] last(final String name) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name)) {
				return (Object[]) calls.get(i)[1];
			}
		}
		return null;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) {
		calls.add(new Object[] { method.getName(), args });
		final Object value = values.get(method.getName());
		// Mapped values and object return types come back as stored, so unmapped objects return
		// null. A primitive getter needs a boxed value, since a proxy returning null there throws.
		if (value != null || !method.getReturnType().isPrimitive()) {
			return value;
		}
		final Class<?> type = method.getReturnType();
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return Integer.valueOf(0);
		}
		// Every other primitive getter gets a Double zero.
		return (type == long.class) ? (Object) Long.valueOf(0) : (Object) Double.valueOf(0.0);
	}
}
