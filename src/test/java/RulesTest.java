/*
 * Drives play into each restart rule and checks the resulting setPiece code and the player holding
 * the ball. Codes seen: 2 throw-in, 3 corner, 4 goal kick, 5 keeper's clearance, 6 free kick or
 * penalty. Fouls come from Emulator.tackle with the tackler behind the carrier. Every polling loop
 * is capped, and the 2100 ms ticks cover the message shown before a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class RulesTest
{
	/** Runs the user's carrier with a direction key held until play stops. */
	private static void runOut(GameCanvas c, int key)
	{
		c.keyPressed(key);
		// Stops at the first set piece, or after 3 s if none comes.
		for (int t = 0; t < 3000 && c.setPiece == 0; t += 20)
		{
			Emulator.tick(c, 20);
		}
		c.keyReleased(key);
	}

	@Test
	public void overTheTouchlineTheOtherTeamThrowsInFromThatSpot() throws Exception
	{
		GameCanvas c = Emulator.match();
		// Player 4 starts near the +X touchline facing +X, and key 6 runs it over.
		Emulator.give(c, 4, 33000, -10000, 1, 0);
		runOut(c, Canvas.KEY_NUM6);
		assertEquals(2, c.setPiece);
		assertEquals(1, c.attackingTeam);
		assertTrue(c.ballOwner > 10);
		assertEquals(GameCanvas.TOUCH_LINE, c.players[c.ballOwner].posX);
		// The thrower stands on the touchline within 1500 units of where the ball left, at y
		// -10000.
		assertTrue(Math.abs(c.players[c.ballOwner].posY + 10000) < 1500);
		// The throw is the kick state 24, aimed at the marker that trails the receiver.
		for (int t = 0; t < 10000 && c.setPiece == 2; t += 20)
		{
			Emulator.tick(c, 20);
		}
		assertEquals(0, c.setPiece);
		assertTrue(c.kickerIndex > 10);
	}

	@Test
	public void overTheGoalLineItIsAGoalKickOrACorner() throws Exception
	{
		GameCanvas c = Emulator.match();
		// Team 0 runs over the goal line it attacks, so team 1's keeper 11 takes a goal kick.
		Emulator.give(c, 9, 20000, 51000, 0, 1);
		runOut(c, Canvas.KEY_NUM2);
		assertEquals(4, c.setPiece);
		assertEquals(11, c.ballOwner);
		// Team 0 runs over its own goal line, which gives team 1 a corner at the +X, -Y corner.
		Emulator.give(c, 3, 20000, -51000, 0, -1);
		runOut(c, Canvas.KEY_NUM8);
		assertEquals(3, c.setPiece);
		assertTrue(c.ballOwner > 10);
		assertTrue(c.ball.posX > 32000 && c.ball.posY < -51000);
	}

	/** The user's player 5 tackles team 1's carrier 15 from behind at (x, y). */
	private static void foulFromBehind(GameCanvas c, int x, int y)
	{
		// The carrier faces -Y, so a tackler starting 700 units to its +Y comes from behind.
		// Emulator.tackle in MatchTest uses -1200, which is from the front.
		Emulator.tackle(c, x, y, 700);
		for (int t = 0; t < 500 && c.foulTimer == 0; t += 20)
		{
			Emulator.tick(c, 20);
		}
		assertTrue(c.foulTimer > 0);
		// Waits out the foul message so the free kick has been set up.
		Emulator.tick(c, 2100);
	}

	@Test
	public void aTackleFromBehindGivesAFreeKickOrInTheAreaAPenalty() throws Exception
	{
		GameCanvas c = Emulator.match();
		foulFromBehind(c, 10000, -10000);
		assertEquals(6, c.setPiece);
		assertEquals(1, c.attackingTeam);
		// At (10000, -10000), outside the area, the kick is indirect.
		assertTrue(!c.directKick);
		assertTrue(Math.abs(c.ball.posX - 10000) < 1500 && Math.abs(c.ball.posY + 10000) < 1500);
		foulFromBehind(c, 3000, -44000);
		assertEquals(6, c.setPiece);
		assertTrue(c.directKick);
		assertTrue(c.ballOwner > 10);
		// At y -44000, inside the area, the kick is direct. The ball is set on the spot at about
		// (0, -41500).
		assertTrue(Math.abs(c.ball.posY + 41500) < 600 && Math.abs(c.ball.posX) < 600);
	}

	@Test
	public void theComputersPenaltyGoesToTheSideItsTakerPicked() throws Exception
	{
		GameCanvas c = Emulator.match();
		FootballPlayer taker = c.players[20];
		// Each penalty's taker picks left, right or the middle; until it picks a side.
		for (int k = 0; k < 10 && (k == 0 || taker.aimX == 0); k++)
		{
			synchronized (c)
			{
				// A direct set piece, code 6, for team 1 at x 0, 11000 in from the goal line,
				// taken by player 20.
				c.startSetPiece(6, 1, 0, 11000 - GameCanvas.GOAL_LINE, 20, true);
			}
			for (int t = 0; t < 10000 && c.setPiece != 0; t += 20)
			{
				Emulator.tick(c, 20);
			}
		}
		assertEquals(20, c.kickerIndex);
		assertTrue(taker.aimX != 0);
		// Landing x is start x plus flightTime steps of ballVelX.
		int landX = c.ballStartX + c.flightTime * c.ballVelX;
		// aimX of -1 or 1 puts the target 3500 units to that side; the ball must land within 1000
		// of it.
		assertTrue("lands at x " + landX, Math.abs(landX - taker.aimX * 3500) < 1000);
	}

	@Test
	public void aKeeperHoldingTheBallInItsAreaClearsIt() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.give(c, 11, 2000, 47000, 0, -1);
		// State 8 with its timer running makes the holding keeper clear the ball within the next
		// 40 ms.
		c.players[11].state = 8;
		c.players[11].stateTimer = 1000;
		Emulator.tick(c, 40);
		assertEquals(5, c.setPiece);
		assertEquals(11, c.ballOwner);
		assertEquals(1, c.attackingTeam);
	}

	@Test
	public void aDrawnMatchEndsInAShootOutWithAWinner() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.give(c, 9, 0, 0, 0, 1);
		c.matchMode = 1;
		// One tick short of full time; with matchMode 1 the next tick should end the match.
		c.game.gameTime = 2 * GameCanvas.HALF_TIME - 20;
		Emulator.tick(c, 20);
		// A drawn match at full time turns to mode 5, the shoot-out.
		assertEquals(5, c.matchMode);
		for (int t = 0; t < 600000 && c.screen != GameCanvas.RESULT; t += 20)
		{
			// When the user's taker stands ready at stage 1, fire takes the kick, so the shoot-out
			// does not wait on the user.
			if (c.setPiece != 0 && c.setPieceStage == 1 && c.ballOwner == c.controlledIndex && c.players[c.ballOwner].state == 0)
			{
				c.keyPressed(Canvas.KEY_NUM5);
			}
			Emulator.tick(c, 20);
		}
		assertEquals(GameCanvas.RESULT, c.screen);
		int[] goals = c.shootGoals;
		int[] taken = c.shootTaken;
		assertTrue(goals[0] != goals[1]);
		// Past five kicks each, sudden death ends only after both sides have taken the same
		// number.
		if (taken[0] > 5 || taken[1] > 5)
		{
			assertEquals(taken[0], taken[1]);
		}
		else
		{
			// Decided as soon as the trailing side could no longer draw level.
			int leader = goals[0] > goals[1] ? 0 : 1;
			// Example: a trailing side on 2 goals with 4 of 5 taken can reach at most 3. If the
			// leader has 4, it is decided early.
			assertTrue(goals[1 - leader] + 5 - taken[1 - leader] < goals[leader] || taken[0] == taken[1]);
		}
	}
}
