/*
 * Tests match play by freezing the shared MIDlet in Emulator.match and ticking in 20 ms steps.
 * Each test sets positions, owners and plans by hand under the canvas lock, then watches fields
 * such as ballOwner, kickerIndex, setPiece and the players' states. Polling loops carry a time
 * cap, so a missing event fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MatchTest
{
	@Test
	public void theUsersKickLandsOnTheMarkedPoint() throws Exception
	{
		GameCanvas c = Emulator.match();
		synchronized (c)
		{
			// Team 0 kicks off, so the user's side takes it.
			c.kickoffTeam = 0;
			c.startKickoff();
		}
		Emulator.tick(c, 1600);
		// After 1.6 s the kick-off has reached stage 1, where the user aims with the marker.
		assertEquals(1, c.setPieceStage);
		synchronized (c)
		{
			c.marker.posX = -20000;
			c.marker.posY = -12000;
			// Fire with the marker set sends the kick toward the marker's point.
			c.keyPressed(Canvas.KEY_NUM5);
		}
		// Ticks until the ball leaves its owner, capped at 2 s.
		for (int t = 0; t < 2000 && c.ballOwner != -1; t += 20)
		{
			Emulator.tick(c, 20);
		}
		assertEquals(-1, c.ballOwner);
		assertEquals(0, c.setPiece);
		assertEquals(10, c.kickerIndex);
		Emulator.tick(c, 100);
		// 100 ms after the kick the ball is still in the air. Its shadow's projected landing must
		// fall within 1000 units of the marker on each axis.
		assertTrue(c.ball.height > 0);
		assertTrue("lands at " + c.ballShadow.posX + "," + c.ballShadow.posY, Math.abs(c.ballShadow.posX + 20000) < 1000 && Math.abs(c.ballShadow.posY + 12000) < 1000);
	}

	@Test
	public void aShotIntoTheGoalCountsAndTheConcedingTeamKicksOff() throws Exception
	{
		GameCanvas c = Emulator.match();
		// Player 9 is given the ball at (0, 40000) facing +Y, toward the goal team 0 attacks.
		Emulator.give(c, 9, 0, 40000, 0, 1);
		for (int i = 11; i < 22; i++)
		{
			// Team 1's keeper 11 moves to x 30000 and the rest to -30000, leaving the goal open.
			c.players[i].posX = i == 11 ? 30000 : -30000;
		}
		c.keyPressed(Canvas.KEY_NUM1);
		for (int t = 0; t < 4000 && c.screen == GameCanvas.PLAY; t += 20)
		{
			Emulator.tick(c, 20);
		}
		assertEquals(1, c.game.scoreHome);
		assertEquals(0, c.game.scoreAway);
		assertEquals("GOAL", c.message);
		// 2100 ms runs out the goal interlude. Team 1, which conceded, then holds the kick-off
		// through player 21.
		Emulator.tick(c, 2100);
		assertEquals(GameCanvas.PLAY, c.screen);
		assertEquals(1, c.setPiece);
		assertEquals(1, c.attackingTeam);
		assertEquals(21, c.ballOwner);
	}

	@Test
	public void aStandingTackleFromTheFrontWinsTheBall() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.tackle(c, 0, 0, -1200);
		// State 3 is the tackle the key press started.
		assertEquals(3, c.players[5].state);
		Emulator.tick(c, 500);
		assertEquals(5, c.ballOwner);
		// Tackled from the front, no foul is given, and possession passes to team 0.
		assertEquals(0, c.foulTimer);
		assertEquals(0, c.attackingTeam);
	}

	@Test
	public void teamZerosCloserStaysBetweenTheCarrierAndItsGoal() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.give(c, 15, 0, 0, 0, -1);
		Emulator.clear(c, 15, 15);
		FootballPlayer carrier = c.players[15];
		// A skilled carrier with zero speed and a huge cooldown stays put, so only the defenders
		// move.
		carrier.skillTier = 5;
		carrier.effectiveSpeed = 0;
		carrier.cooldown = 100000;
		// The user's player 5 is nearest; 6, the closer, starts level with the carrier.
		c.players[5].posX = -2000;
		c.players[5].posY = 0;
		c.controlledIndex = 5;
		FootballPlayer closer = c.players[6];
		closer.posX = 6000;
		closer.posY = 0;
		closer.aimY = -1;
		Emulator.tick(c, 20);
		// After one tick, team 0's closer is player 6, not the user's nearer player 5.
		assertEquals(6, c.closer[0]);
		for (int t = 0; t < 1500 && c.ballOwner == 15; t += 20)
		{
			Emulator.tick(c, 20);
		}
		// While the carrier keeps the ball, the closer must end up on the carrier's -Y side,
		// between it and team 0's goal.
		assertTrue("closer at y " + closer.posY, closer.posY < carrier.posY);
	}

	@Test
	public void aBallAtRestIsTakenByAPlayerStoppedBesideIt() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.clear(c, 21, 21);
		synchronized (c)
		{
			c.setPiece = 0;
			c.ballOwner = -1;
			c.ballVelX = 0;
			c.ballVelY = 0;
			c.ballSpeed = 0;
			c.ball.posX = -6420;
			c.ball.posY = -5678;
			// A launch 10 s ago marks the ball as long at rest.
			c.launchTime = c.now - 10000;
			// Player 21 stands 850 units off the ball on both axes.
			c.players[21].posX = -6420 + 850;
			c.players[21].posY = -5678 + 850;
		}
		Emulator.tick(c, 100);
		assertEquals(21, c.ballOwner);
	}

	@Test
	public void theComputersCarrierPlansAndKicks() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.give(c, 16, 0, 10000, 0, -1);
		// No plan exists yet; one is made only once ticking starts.
		assertEquals(-1, c.actionPlan);
		boolean kicked = false;
		for (int t = 0; t < 20000 && !kicked; t += 20)
		{
			Emulator.tick(c, 20);
			// launchTime equals now - 20 only on the tick where the kick was launched. This
			// catches the kick itself, not a ball that was lost some other way.
			kicked = c.ballOwner == -1 && c.kickerIndex > 10 && c.launchTime == c.now - 20;
		}
		assertTrue(kicked);
		assertTrue(c.ballVelX != 0 || c.ballVelY != 0);
	}

	@Test
	public void theComputersLanePlansDropOnlyTheirOwnBitsAndStayOnThePitch() throws Exception
	{
		GameCanvas c = Emulator.match();
		// Bit 8 sends team 1's left back one lane wider than its home lane: onto the touchline.
		Arrays.fill(c.players[12].moveTable, 8);
		Emulator.give(c, 12, -20000, 20000, 0, -1);
		Emulator.clear(c, 12, 12);
		Emulator.tick(c, 20);
		assertEquals(-30800, c.planX);
		// At difficulty 0 a plan loses bits 4 and 8, whichever of them it has.
		int difficulty = c.difficulty;
		c.difficulty = 0;
		try
		{
			// 4 | 32 is 36. Dropping bit 4 at difficulty 0 leaves 32, and bit 32 is kept.
			Arrays.fill(c.players[13].moveTable, 4 | 32);
			Emulator.give(c, 13, 0, 20000, 0, -1);
			assertEquals(32, c.movePlan);
		}
		finally
		{
			// The difficulty is restored so later tests on the shared canvas see the user's
			// setting.
			c.difficulty = difficulty;
		}
	}

	@Test
	public void theComputersCarrierPassesToTheNearestTeamMate() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.give(c, 16, 0, 0, 0, -1);
		Emulator.clear(c, 16, 17);
		c.players[17].posX = 3000;
		c.players[17].posY = 3000;
		synchronized (c)
		{
			// The movement plan is marked finished in both axes, so the chosen action runs on the
			// next tick.
			c.movePlan = 1;
			c.planXDone = true;
			c.planYDone = true;
			// 128: lead the receiver, picked by distance.
			c.players[16].pickAction(128);
		}
		Emulator.tick(c, 20);
		// Player 17, the only team-mate left near 16, is picked as receiver.
		assertEquals(17, c.receiver);
	}

	@Test
	public void aKeepersReachGoesTowardTheBallFromItsFirstStep() throws Exception
	{
		GameCanvas c = Emulator.match();
		Emulator.give(c, 16, 0, 0, 0, -1);
		FootballPlayer keeper = c.players[11];
		synchronized (c)
		{
			// As keepGoal starts it for a ball 1800 to the keeper's +Y.
			keeper.actionCode = 33;
			keeper.actionTimer = 960;
			keeper.startY = keeper.posY;
			keeper.stepY = 4;
		}
		Emulator.tick(c, 40);
		// After two 20 ms ticks the keeper is 80 units along +Y, which is 20 × stepY of 4. The
		// reach moves toward the ball at once instead of first away from it.
		assertEquals(keeper.startY + 20 * 4, keeper.posY);
	}
}
