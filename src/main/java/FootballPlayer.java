/*
 * Simulates one footballer: its position, clamped to ±36000 by ±54500 world units, its facing, its
 * movement requests, its timed scripted actions, the AI choices that steer it, and its drawing on
 * a MIDP Graphics. Steering methods such as chaseBall, planTeamMove, markOpponent and keepGoal act
 * only through requestMoveX/requestMoveY, which a cooldown of actionDelay throttles, or through
 * startKick and startAction, which begin timed motions. updateState counts timers down and moves
 * between state values, while updatePosition turns moveX/moveY or the active action into a new
 * position, clamps it and then calls tickAction. Much state is shared with game.canvas: the plan
 * fields movePlan, actionPlan and dribblePlan, aim targets, the marker, and tempX/tempY, which
 * several methods overwrite as scratch space. drawAt converts world units to pixels by dividing by
 * 98, then either lets the Sprite paint or recolours each pixel through the palette.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FootballPlayer {
	/**
	 * The Sprite is only positioned, framed and transformed through the setters below, and drawn
	 * directly only by drawAt mode 0; other modes paint pixels themselves.
	 */
	public Sprite sprite;
	/**
	 * paint mirrors the 32 columns of a frame around refX whenever this is nonzero.
	 */
	private int transform;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Offset of the reference pixel inside a frame; paint subtracts it so refX/refY land on that
	 * pixel.
	 */
	private int pixelRefX;
	private int pixelRefY;
	/**
	 * Screen position of the reference pixel, set by setRefPos; paint uses it both for placement
	 * and for its off-screen test.
	 */
	private int refX;
	private int refY;

	/**
	 * Frame index into the shared pixel sheets; paint reads values above 59 from pixelsHigh after
	 * subtracting 60.
	 */
	public int frame;
	/**
	 * Second frame drawn above the body by drawAt mode 2; -1 means none. Set by setFrameDirCode
	 * and setFrameCode.
	 */
	public int overlayFrame;
	/**
	 * Cycles from 0 to animFrames - 1 in advanceAnim; the frame setters add it to a base code.
	 */
	public int animStep = 0;
	public int animFrames = 4;
	public CGFootball game;
	/**
	 * Time carried over between advanceAnim calls; updatePosition zeroes it when the code 12
	 * action ends.
	 */
	public int animAccum = 0;
	/**
	 * World coordinates; updatePosition clamps them to ±36000 and ±54500 after every move, and
	 * drawAt maps 98 units to one pixel.
	 */
	public int posX;
	public int posY;
	/**
	 * Jump height above the ground, mostly written by setJumpOffset (at most 985); drawAt lifts
	 * the drawing by height / 75 pixels, so 985 gives 13 pixels.
	 */
	public int height;
	/**
	 * Facing on each axis, each -1, 0 or 1. setMoveX/setMoveY copy moveX/moveY here, so facing
	 * follows the last accepted movement request.
	 */
	public int dirX = 0;
	public int dirY = 1;
	/**
	 * Facing wanted before a kick; planTeamMove and pickMoveDirection compare it with dirX/dirY to
	 * charge 200 of turnDelay per axis that differs.
	 */
	public int aimX;
	public int aimY;
	/**
	 * Read only on the nearest opponent in planTeamMove, where values below 2100 permit a pressing
	 * sidestep.
	 */
	public int power;
	public boolean isActive;
	/**
	 * Current movement per axis, -1, 0 or 1; updatePosition applies it only while state is 0 and
	 * no action runs.
	 */
	public int moveX;
	public int moveY;
	/**
	 * Remaining time of actionCode; tickAction counts it down and clears actionCode when it
	 * reaches 0, and updatePosition measures path progress from it.
	 */
	public int actionTimer;
	/**
	 * Throttle length written by updateSpeed, from 400 at high speed to 900 at speed 0; each
	 * accepted movement request resets cooldown to it.
	 */
	public int actionDelay;
	/**
	 * Counts down in updateState (and keepGoal). A request passes when it is at most 0 or still
	 * exactly actionDelay, so several requests in the same update pass but later ones wait for
	 * expiry.
	 */
	public int cooldown;
	/**
	 * Dead zone used by moveTowards while the ball owner moves diagonally.
	 */
	public int tolerance = 500;
	/**
	 * Axis locks for one update: updateState clears them, chaseBall, followOwner and planTeamMove
	 * set them, and holdPosition, keepGoal and planTeamMove's sub-steps skip a locked axis.
	 */
	public boolean lockedX;
	public boolean lockedY;
	/**
	 * Active scripted action, 0 for none; the sign gives direction. startKick sets codes ±1, ±2,
	 * ±11 and 12 to 14 or -12, keepGoal sets ±30, ±32 and ±33, and updatePosition follows a fixed
	 * path for each.
	 */
	public int actionCode = 0;
	/**
	 * Anchor for scripted paths; updatePosition computes posX/posY as this start plus elapsed time
	 * times a step rather than accumulating.
	 */
	public int startX;
	public int startY;
	/**
	 * Reused as the total duration of a code 32 action, so updatePosition can compute elapsed
	 * time, and as the back-off timer in planTeamMove.
	 */
	public int waitTimer;
	/**
	 * Blocks startKick until it runs out unless force is passed; startKick sets it to 2000, or 300
	 * for short codes, and sidestepOpponent adds more.
	 */
	public int cooldownTimer;
	/**
	 * Starts at 0 and becomes -1 or 1 in drawAt mode 13; sidestepOpponent and markOpponent
	 * subtract it from a skill tier.
	 */
	public int triangleDir;
	/**
	 * Per-tick velocity for scripted paths; isNear also treats it as this player's velocity when
	 * predicting contact with the ball.
	 */
	public int stepX;
	public int stepY;
	/**
	 * Team index 0 or 1; expressions such as 1 - 2 * side turn it into a Y direction of +1 or -1.
	 */
	public int side;
	/**
	 * A role of -1 takes separate paths: Y clamped to ±50500 while chasing, different frame
	 * offsets, an own-area hold in updateState and different plan handling.
	 */
	public int role;
	/**
	 * Index into the canvas line tables lineSizes, lineY and opposingLine; -1 when the player
	 * belongs to no line.
	 */
	public int slot;
	public int sideFlag;
	/**
	 * Offset added to -34000 to get this player's home X column in planTeamMove and holdPosition.
	 */
	public int offsetX;
	/**
	 * 0 means free to move; only then do setMoveX, setMoveY and startKick act. Other values run
	 * for stateTimer and updateState decides the next one.
	 */
	public int state = 0;
	/**
	 * Follow-up recorded for a kick: planTeamMove and pickDribble use 22 and 23, keepGoal 0 or 1.
	 */
	public int nextState;
	public int stateTimer = 0;
	public long lastTouchTime;
	/**
	 * A state waiting to be applied with its timer; updateState applies it when an opponent holds
	 * the ball within 6000 units or when state 50 expires.
	 */
	public int queuedState;
	public int queuedTimer;
	/**
	 * Ball-height class chosen when a queued state starts: 0 low, 1 middle, 2 high. Nonzero values
	 * add a jump arc in states 20 and 21 and lead to state 2 afterwards.
	 */
	public int approachMode;

	/**
	 * Filled per player after allocateTables. dribbleTable holds 7 zones × 2 buckets,
	 * move/passTable hold 7 zones × 3 buckets, and randomPicks holds the 70/30 pair.
	 */
	public int[] dribbleTable;
	public int[] moveTable;
	public int[] passTable;
	public int[] randomPicks;

	public String pendingAction = "";
	public int chosenRandom;
	/**
	 * Ten replacement colours; paint swaps canvas paletteKeys[i] for palette[i], so each player
	 * can wear its own colours from one sheet.
	 */
	public int[] palette;

	/**
	 * Written by setRole; compared with opponents' tackleRating and with targetY, and used for the
	 * energy cost of startKick.
	 */
	public int skillTier;
	/**
	 * Compared against the ball owner's skillTier in markOpponent and the carrier's in
	 * sidestepOpponent; ratings above 1 widen the avoidance windows in planTeamMove by 700.
	 */
	public int tackleRating;
	/**
	 * Used as the energy change when a queued state starts, and pickDribble clears a dribble when
	 * skillTier exceeds it.
	 */
	public int targetY;
	/**
	 * Summed with tolY (always 3) in updateState: a sum above 7 needs tolX of at least 5.
	 */
	public int tolX;
	public int tolY;
	public int energyBonus;
	public int passWindow;
	/**
	 * Reduced by fatigueAdjusted before use; it caps dive speeds in keepGoal and decides catches
	 * in tryIntercept.
	 */
	public int catchRating;

	/**
	 * Starts at 150 and never drops below 0; fatigueAdjusted lowers ratings by 1 below 75 and by 2
	 * below 37.
	 */
	public int energy = 150;
	public int baseSpeed;
	/**
	 * Computed by updateSpeed from baseSpeed, team skill and difficulty; most AI options in this
	 * class are gated on it.
	 */
	public int effectiveSpeed;
	/**
	 * While true, startKick does nothing; set when the role -1 player enters state 40 in its own
	 * area and when tryIntercept's foul check succeeds.
	 */
	public boolean targetsX;
	public boolean targetsY;

	/**
	 * Frames are cut from image at frameWidth × frameHeight by the Sprite; palette starts as ten
	 * zero entries until the caller fills it.
	 */
	public FootballPlayer(Image image, int frameWidth, int frameHeight, CGFootball game) {
		sprite = new Sprite(image, frameWidth, frameHeight);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.game = game;
		palette = new int[10];
	}

	/**
	 * Must run before pickMovePlan, pickAction, pickDribble or pickMoveDirection, which index
	 * these arrays. Sizes match the indexing: 7 zones × 3 buckets = 21, 7 × 2 = 14.
	 */
	public final void allocateTables() {
		dribbleTable = new int[14];
		moveTable = new int[21];
		passTable = new int[21];
		randomPicks = new int[2];
	}

	/**
	 * Keeps refX/refY in step with the Sprite so paint and the Sprite agree on where the player
	 * is.
	 */
	public final void setRefPos(int refX, int refY) {
		this.refX = refX;
		this.refY = refY;
		sprite.setRefPixelPosition(this.refX, this.refY);
	}

	// Predicts whether the ball comes within radius of this player during the current frame.
	public final boolean isNear(int radius) {
		// A ball with no vertical speed, or one moving exactly with this player, is judged by the
		// current distance alone (the final fallback below).
		if (game.canvas.ballVelY != 0 && (game.canvas.ballVelX != stepX || game.canvas.ballVelY != stepY)) {
			// Solves along X when the ball runs mostly horizontally or both share the same Y
			// speed, otherwise along Y, so the divisor is never a zero velocity difference on the
			// chosen axis.
			if (game.canvas.ballVelX != stepX && (Math.abs(game.canvas.ballVelY) < Math.abs(game.canvas.ballVelX) || game.canvas.ballVelY == stepY)) {
				int steps;
				// steps counts ticks back to when both X coordinates matched, treating position
				// minus velocity × t as the earlier position. Example: posX 100, ball at 0, stepX
				// 0, ballVelX -5 gives steps 20.
				if ((steps = (posX - game.canvas.ball.posX) / (stepX - game.canvas.ballVelX)) > 0) {
					// A crossing inside the last frameTime ticks is judged by the Y gap at that
					// moment; with frameTime 40, the example's 20 qualifies.
					if (steps <= game.canvas.frameTime) {
						if (Math.abs(game.canvas.ball.posY - game.canvas.ballVelY * steps - (posY - stepY * steps)) < radius) {
							return true;
						}
						return false;
					}
					// A crossing further back is judged by the straight distance between both
					// positions at the start of the frame.
					int x0 = game.canvas.ball.posX - game.canvas.ballVelX * game.canvas.frameTime;
					int y0 = game.canvas.ball.posY - game.canvas.ballVelY * game.canvas.frameTime;
					int x1 = posX - stepX * game.canvas.frameTime;
					int y1 = posY - stepY * game.canvas.frameTime;
					int dx = x0 - x1;
					int dy = y0 - y1;
					if (game.canvas.isqrt(dx * dx + dy * dy) < radius) {
						return true;
					}
					return false;
				}
				// A zero or negative steps means no crossing in the past, so the current distance
				// is used.
				int x0 = posX - game.canvas.ball.posX;
				int y0 = posY - game.canvas.ball.posY;
				if (game.canvas.isqrt(x0 * x0 + y0 * y0) < radius) {
					return true;
				}
				return false;
			}
			// Same test with X and Y swapped, for balls moving mostly vertically.
			int steps;
			if ((steps = (posY - game.canvas.ball.posY) / (stepY - game.canvas.ballVelY)) > 0) {
				if (steps <= game.canvas.frameTime) {
					if (Math.abs(game.canvas.ball.posX - game.canvas.ballVelX * steps - (posX - stepX * steps)) < radius) {
						return true;
					}
					return false;
				}
				int x0 = game.canvas.ball.posX - game.canvas.ballVelX * game.canvas.frameTime;
				int y0 = game.canvas.ball.posY - game.canvas.ballVelY * game.canvas.frameTime;
				int x1 = posX - stepX * game.canvas.frameTime;
				int y1 = posY - stepY * game.canvas.frameTime;
				int dx = x0 - x1;
				int dy = y0 - y1;
				if (game.canvas.isqrt(dx * dx + dy * dy) < radius) {
					return true;
				}
				return false;
			}
			int x0 = posX - game.canvas.ball.posX;
			int y0 = posY - game.canvas.ball.posY;
			if (game.canvas.isqrt(x0 * x0 + y0 * y0) < radius) {
				return true;
			}
			return false;
		}
		int dx = posX - game.canvas.ball.posX;
		int dy = posY - game.canvas.ball.posY;
		if (game.canvas.isqrt(dx * dx + dy * dy) < radius) {
			return true;
		}
		return false;
	}

	/**
	 * Unknown types leave the tier fields as they were. energyBonus is 4 above speed 1 and 3
	 * otherwise, becoming 2 for types 6–8. catchRating is only set for type 0, and tolY is
	 * always 3.
	 */
	public final void setRole(int type, int speed) {
		// updateSpeed later adds team skill to baseSpeed, so setRole must come first for
		// actionDelay to reflect the new speed.
		baseSpeed = speed;
		if (speed > 1) {
			energyBonus = 4;
		} else {
			energyBonus = 3;
		}
		// The type checks are separate ifs with disjoint values, so at most one block writes the
		// tier fields.
		if (type == 0) {
			skillTier = 0;
			targetY = 3;
			tolX = 0;
			tackleRating = 5;
			passWindow = 3;
			catchRating = 3;
		}
		if (type == 1) {
			skillTier = 1;
			targetY = 2;
			tolX = 0;
			tackleRating = 2;
		}
		if (type == 2) {
			skillTier = 1;
			targetY = 3;
			tolX = 1;
			tackleRating = 1;
		}
		if (type == 3 || type == 4) {
			skillTier = 2;
			targetY = 3;
			tolX = 1;
			tackleRating = 0;
		}
		if (type == 5) {
			skillTier = 3;
			targetY = 0;
			tolX = 3;
			tackleRating = 0;
		}
		if (type == 6) {
			skillTier = 0;
			targetY = 2;
			tolX = 0;
			tackleRating = 2;
			energyBonus = 2;
		}
		if (type == 7) {
			skillTier = 0;
			targetY = 3;
			tolX = 1;
			tackleRating = 0;
			energyBonus = 2;
		}
		if (type == 8) {
			skillTier = 2;
			targetY = 0;
			tolX = 2;
			tackleRating = 0;
			energyBonus = 2;
		}
		tolY = 3;
	}

	/**
	 * Difficulty 0 caps speed at 3 and difficulty 1 at 5, while difficulty 2 adds 2. catchRating
	 * changes on every call. Base 2 with teamSkill 2 at difficulty 1 gives 4, so actionDelay 450.
	 * A negative speed leaves actionDelay unchanged.
	 */
	public final void updateSpeed() {
		// Example: base 4, teamSkill 3 at difficulty 0 gives 7, capped to 3, so actionDelay 550;
		// at difficulty 2 the same gives 9 and actionDelay 400.
		effectiveSpeed = baseSpeed + game.canvas.teamSkill;
		if (game.canvas.difficulty == 0) {
			if (effectiveSpeed > 3) {
				effectiveSpeed = 3;
			}
			if (catchRating > 0) {
				catchRating--;
			}
		}
		if (game.canvas.difficulty == 1 && effectiveSpeed > 5) {
			effectiveSpeed = 5;
		}
		if (game.canvas.difficulty == 2) {
			effectiveSpeed += 2;
			catchRating++;
		}
		// The speed-to-delay ladder below sets how long each movement request blocks the next, so
		// faster players can change direction more often.
		if (effectiveSpeed == 0) {
			actionDelay = 900;
		}
		if (effectiveSpeed == 1) {
			actionDelay = 700;
		}
		if (effectiveSpeed == 2) {
			actionDelay = 600;
		}
		if (effectiveSpeed == 3) {
			actionDelay = 550;
		}
		if (effectiveSpeed == 4) {
			actionDelay = 450;
		}
		if (effectiveSpeed == 5) {
			actionDelay = 425;
		}
		if (effectiveSpeed >= 6) {
			actionDelay = 400;
		}
	}

	/**
	 * Zeroes each axis on its own once within 500 units of the point, so a player can stop on one
	 * axis and keep moving on the other.
	 */
	public final void resetMoveIfClose(int px, int py) {
		if (Math.abs(px - posX) < 500) {
			moveX = 0;
		}
		if (Math.abs(py - posY) < 500) {
			moveY = 0;
		}
	}

	/**
	 * Both axes are locked first, so steering that later in the same update checks lockedX/lockedY
	 * does not override the chase.
	 */
	public final void chaseBall(int index) {
		lockedX = true;
		lockedY = true;
		// A ball in phase 0, in flight longer than 700 and moving, is led: travel = 1350000 /
		// ballSpeed, e.g. speed 5500 gives 245, and ballVelX 4 moves the target X by 980.
		if (game.canvas.ballPhase == 0 && game.canvas.flightTime > 700 && game.canvas.ballSpeed != 0) {
			int travel = 1350000 / game.canvas.ballSpeed;
			int predictX = game.canvas.ballShadow.posX - game.canvas.ballVelX * travel;
			int predictY = game.canvas.ballShadow.posY - game.canvas.ballVelY * travel;
			// The role -1 player is kept within Y ±50500 both for the led point and for the plain
			// chase below.
			if (role == -1) {
				if (predictY > 50500) {
					predictY = 50500;
				}
				if (predictY < -50500) {
					predictY = -50500;
				}
			}
			moveTowards(predictX, predictY);
			// Only a free ball lets the player stop near the target; while someone owns it the
			// player keeps pushing in.
			if (game.canvas.ballOwner == -1) {
				resetMoveIfClose(predictX, predictY);
			}
			// When linked, the controlled player that has just had a move accepted (cooldown equal
			// to actionDelay) copies the control direction into its aim.
			if (game.linked && index == game.canvas.controlledIndex && cooldown == actionDelay) {
				aimX = game.canvas.controlDirX;
				aimY = game.canvas.controlDirY;
			}
			return;
		}
		int ballY = game.canvas.ballShadow.posY;
		if (role == -1) {
			if (ballY > 50500) {
				ballY = 50500;
			}
			if (ballY < -50500) {
				ballY = -50500;
			}
		}
		moveTowards(game.canvas.ballShadow.posX, ballY);
		if (game.canvas.ballOwner == -1) {
			if (Math.abs(game.canvas.ballShadow.posX - posX) < 500) {
				moveX = 0;
			}
			if (Math.abs(game.canvas.ballShadow.posY - posY) < 500) {
				moveY = 0;
			}
		}
	}

	public final void updateState(int index, int delta) {
		// Locks and height are per-update values, so they are reset before any steering runs this
		// update.
		lockedX = false;
		lockedY = false;
		height = 0;
		if (cooldown > 0) {
			cooldown -= delta;
		}
		// Once cooldown expires, held movement stops for everyone not being steered. When linked,
		// that is anyone but the controlled index and game.remoteIndex. When not linked, it is
		// anyone but the controlled player while the key is held.
		if (cooldown <= 0 && (game.linked && index != game.canvas.controlledIndex && index != game.remoteIndex || !game.linked && (index != game.canvas.controlledIndex || !game.canvas.keyHeld))) {
			moveX = 0;
			moveY = 0;
		}
		if (cooldownTimer > 0) {
			cooldownTimer -= delta;
		}
		// A queued state fires only against an opponent in possession; the queue is dropped either
		// way, so it never waits past this check.
		if (queuedState != 0 && game.canvas.ballOwner != -1 && game.canvas.ballOwner != index) {
			game.canvas.tempX = game.canvas.ballShadow.posX - posX;
			game.canvas.tempY = game.canvas.ballShadow.posY - posY;
			// Within a 6000-unit box and while free, the player spends energy and classifies the
			// ball height. Example: height 1800 is neither below 1350 nor above 2200, so
			// approachMode 1.
			if (state == 0 && Math.abs(game.canvas.tempX) < 6000 && Math.abs(game.canvas.tempY) < 6000) {
				adjustEnergy(targetY);
				approachMode = 1;
				if (game.canvas.ball.height < 1350) {
					approachMode = 0;
				}
				if (game.canvas.ball.height > 2200) {
					approachMode = 2;
				}
				state = queuedState;
				stateTimer = queuedTimer;
			}
			queuedState = 0;
		}
		// The role -1 player holding the ball after state 3, 4 or 8 inside its own area (index 0
		// at low Y, index 11 at high Y, |x| < 23820) freezes in state 40 for 1500 and cannot kick.
		if (role == -1 && game.canvas.ballOwner == index && (state == 3 || state == 4 || state == 8) && (index == 0 && posY <= -36000 && Math.abs(posX) < 23820 || index == 11 && posY >= 36000 && Math.abs(posX) < 23820)) {
			targetsX = true;
			state = 40;
			stateTimer = 1500;
			moveX = 0;
			moveY = 0;
		}
		// Each transition below returns at once, so only one change happens per expiry.
		if (stateTimer > 0) {
			stateTimer -= delta;
			if (stateTimer <= 0) {
				// State 20 runs on into 21, or into 24 for set piece 2 at stage 1, for another
				// 450. When linked, an owner that is not the controlled index gets no transition
				// here.
				if (state == 20) {
					if (!game.linked || index != game.canvas.ballOwner || index == game.canvas.controlledIndex) {
						if (game.canvas.setPiece == 2 && game.canvas.setPieceStage == 1) {
							state = 24;
						} else {
							state = 21;
						}
						stateTimer = 450;
						return;
					}
				} else {
					// A lunge (state 3 or 4) that ends without winning the ball becomes state 5 or
					// 6 for 1500.
					if (state == 3 && game.canvas.ballOwner != index) {
						state = 5;
						stateTimer = 1500;
						return;
					}
					if (state == 4 && game.canvas.ballOwner != index) {
						state = 6;
						stateTimer = 1500;
						return;
					}
					// State 50 hands over to the queued state and its timer.
					if (state == 50 && queuedState != 0) {
						state = queuedState;
						stateTimer = queuedTimer;
						return;
					}
					// Every other expiry, except state 21 with a nonzero approachMode, returns to
					// state 0. Leaving state 40 faces index 0 toward +Y and others toward -Y;
					// other states face the ball unless holding it.
					if (state != 21 || approachMode == 0) {
						if (state == 40) {
							if (index == 0) {
								dirY = 1;
								if (index == game.canvas.controlledIndex) {
									game.canvas.controlDirX = 0;
									game.canvas.controlDirY = 1;
								}
							} else {
								dirY = -1;
							}
							dirX = 0;
							moveX = 0;
							moveY = 0;
						} else {
							if (index != game.canvas.ballOwner) {
								setDirectionTo(game.canvas.ball.posX, game.canvas.ball.posY);
							}
							// Without a link, movement resumes in the facing direction at once
							// instead of waiting for a new request.
							if (!game.linked) {
								moveX = dirX;
								moveY = dirY;
							}
						}
						state = 0;
						return;
					}
					// State 21 with a raised ball leads to state 2 for 500, extended to 1000 with
					// facing reversed from aim (high ball heading for state 23 with tolX + tolY
					// above 7) or copied from aim (middle ball with tolX of at least 3).
					state = 2;
					stateTimer = 500;
					if (approachMode == 2 && approachMode == 2 && nextState == 23 && tolX + tolY > 7) {
						dirY = -1 * aimY;
						dirX = -1 * aimX;
						stateTimer = 1000;
						return;
					}
					if (approachMode == 1 && tolX >= 3) {
						dirY = aimY;
						dirX = aimX;
						stateTimer = 1000;
						return;
					}
				}
			} else if (approachMode != 0) {
				if (state == 20) {
					setJumpOffset(900, 350, 200, 3, 900 - stateTimer - 450);
				}
				if (state == 21) {
					setJumpOffset(900, 350, 200, 3, 900 - stateTimer);
				}
			}
		}
	}

	/**
	 * Picks one of eight directions: a single axis when one offset is more than twice the other,
	 * otherwise a diagonal. Example: offset (300, 100) gives dirX 1, dirY 0; (300, 200) gives (1,
	 * 1).
	 */
	public final void setDirectionTo(int px, int py) {
		game.canvas.tempX = px - posX;
		game.canvas.tempY = py - posY;
		if (Math.abs(game.canvas.tempX) > Math.abs(game.canvas.tempY) + Math.abs(game.canvas.tempY)) {
			if (game.canvas.tempX > 0) {
				dirX = 1;
			} else {
				dirX = -1;
			}
			dirY = 0;
			return;
		}
		if (Math.abs(game.canvas.tempY) > Math.abs(game.canvas.tempX) + Math.abs(game.canvas.tempX)) {
			if (game.canvas.tempY > 0) {
				dirY = 1;
			} else {
				dirY = -1;
			}
			dirX = 0;
			return;
		}
		// A zero offset on an axis counts as negative, so (0, 0) faces (-1, -1).
		if (game.canvas.tempX > 0) {
			dirX = 1;
		} else {
			dirX = -1;
		}
		if (game.canvas.tempY > 0) {
			dirY = 1;
			return;
		}
		dirY = -1;
	}

	public final void pickMoveDirection() {
		int pick;
		// Math.abs of nextInt() % 100 lies in 0 to 99, so values below 70 give about a 70/30 split
		// between the two entries of randomPicks.
		if (Math.abs(game.canvas.random.nextInt() % 100) < 70) {
			pick = 0;
		} else {
			pick = 1;
		}
		game.canvas.runPlan = randomPicks[pick];
		// Fast players whose team's player 0 has sideFlag 1 aim outward, while the last touch was
		// not by index 0.
		if (effectiveSpeed >= 4 && game.canvas.players[0].sideFlag == 1 && game.canvas.lastToucher != 0) {
			if (posX > 0) {
				aimX = 1;
			} else {
				aimX = -1;
			}
		} else if ((game.canvas.runPlan & 3) == 0 && (game.canvas.lastToucher != 0 || game.canvas.difficulty + game.canvas.teamSkill < 4)) {
			if ((game.canvas.runPlan & 2) != 0) {
				if (posX > 0) {
					aimX = -1;
				} else {
					aimX = 1;
				}
			} else if ((game.canvas.runPlan & 1) != 0) {
				if (posX > 0) {
					aimX = 1;
				} else {
					aimX = -1;
				}
			} else {
				aimX = 0;
			}
		} else if (game.canvas.lastToucher > 10 && game.canvas.ballSpeed != 0 && game.canvas.ballVelX != 0 && game.canvas.now - game.canvas.ball.lastTouchTime > 1600L) {
			if (game.canvas.ballVelX > 0) {
				aimX = -1;
			} else {
				aimX = 1;
			}
		} else if (game.canvas.players[0].posX > 0) {
			aimX = -1;
		} else {
			aimX = 1;
		}
		// The run always points toward -Y; each axis that differs from the current facing adds 200
		// to turnDelay, so a full reversal waits 400.
		aimY = -1;
		if (aimX != dirX) {
			game.canvas.turnDelay = 200;
		} else {
			game.canvas.turnDelay = 0;
		}
		if (aimY != dirY) {
			game.canvas.turnDelay = game.canvas.turnDelay + 200;
		}
	}

	/**
	 * -1 rolls a bucket (60/25/15) and reads moveTable at zone·3 + bucket. The zones are Y bands
	 * from 34000 down to -40300, then wide or central by |x| 17320.
	 */
	public final void pickMovePlan(int plan) {
		if (plan == -1) {
			int abs;
			int bucket;
			if ((abs = Math.abs(game.canvas.random.nextInt() % 100)) < 60) {
				bucket = 0;
			} else if (abs < 85) {
				bucket = 1;
			} else {
				bucket = 2;
			}
			if (posY > 34000) {
				game.canvas.movePlan = moveTable[bucket];
			} else if (posY > 20000) {
				game.canvas.movePlan = moveTable[3 + bucket];
			} else if (posY > 0) {
				game.canvas.movePlan = moveTable[6 + bucket];
			} else if (posY > -20000) {
				game.canvas.movePlan = moveTable[9 + bucket];
			} else if (posY > -40300) {
				game.canvas.movePlan = moveTable[12 + bucket];
			} else if (Math.abs(posX) > 17320) {
				game.canvas.movePlan = moveTable[15 + bucket];
			} else {
				game.canvas.movePlan = moveTable[18 + bucket];
			}
		} else {
			game.canvas.movePlan = plan;
		}
		// Only even plans are trimmed to ability: bits 4 and 8 go at difficulty 0 or below speed
		// 2, bit 2 below speed 4, bit 512 below speed 2. Example: plan 6 at speed 3 on difficulty
		// 1 becomes 4.
		if ((game.canvas.movePlan & 1) == 0) {
			if (((game.canvas.movePlan & 4) != 0 || (game.canvas.movePlan & 8) != 0) && (game.canvas.difficulty == 0 || effectiveSpeed < 2)) {
				game.canvas.movePlan = game.canvas.movePlan & ~4;
				game.canvas.movePlan = game.canvas.movePlan & ~8;
			}
			if ((game.canvas.movePlan & 2) != 0 && effectiveSpeed < 4) {
				game.canvas.movePlan = game.canvas.movePlan - 2;
			}
			if ((game.canvas.movePlan & 1) != 0 && effectiveSpeed < 5) {
				game.canvas.movePlan = game.canvas.movePlan - 1;
				game.canvas.movePlan = game.canvas.movePlan | 32;
			}
			if ((game.canvas.movePlan & 512) != 0 && effectiveSpeed < 2) {
				game.canvas.movePlan = game.canvas.movePlan - 512;
			}
		}
		// Clearing the progress flags and actionPlan makes planTeamMove rebuild the target point
		// and pick a fresh action for the new plan.
		game.canvas.planUsesX = false;
		game.canvas.planReady = false;
		game.canvas.planXDone = false;
		game.canvas.planYDone = false;
		game.canvas.actionPlan = -1;
	}

	/**
	 * Runs only when dribblePlan is 1. It uses a 70/30 roll and dribbleTable at zone·2 + bucket.
	 */
	public final void pickDribble(int dist) {
		if (game.canvas.dribblePlan == 1) {
			int bucket;
			if (Math.abs(game.canvas.random.nextInt() % 100) < 70) {
				bucket = 0;
			} else {
				bucket = 1;
			}
			if (posY > 34000) {
				game.canvas.dribblePlan = dribbleTable[bucket];
			} else if (posY > 20000) {
				game.canvas.dribblePlan = dribbleTable[2 + bucket];
			} else if (posY > 0) {
				game.canvas.dribblePlan = dribbleTable[4 + bucket];
			} else if (posY > -20000) {
				game.canvas.dribblePlan = dribbleTable[6 + bucket];
			} else if (posY > -40300) {
				game.canvas.dribblePlan = dribbleTable[8 + bucket];
			} else if (Math.abs(posX) > 17320) {
				game.canvas.dribblePlan = dribbleTable[10 + bucket];
			} else {
				game.canvas.dribblePlan = dribbleTable[12 + bucket];
			}
			// Below speed 4, diagonal bits are downgraded: 128 becomes 32, or 8 for the second
			// bucket in the negative-Y zones, and 64 becomes 16.
			if (effectiveSpeed < 4) {
				if ((game.canvas.dribblePlan & 128) != 0) {
					game.canvas.dribblePlan = 32;
					if (posY < 0 && (posY > -40300 || Math.abs(posX) > 17320) && bucket == 1) {
						game.canvas.dribblePlan = 8;
					}
				}
				if ((game.canvas.dribblePlan & 64) != 0) {
					game.canvas.dribblePlan = 16;
				}
			}
			// Bit 4 is dropped entirely when dist is under 600.
			if ((game.canvas.dribblePlan & 4) != 0 && dist < 600) {
				game.canvas.dribblePlan = 0;
			} else if ((game.canvas.dribblePlan & 2) != 0 && game.canvas.actionPlan != 23) {
				if (game.canvas.challengerIndex != -1 && (side != game.canvas.players[game.canvas.lastToucher].side || game.canvas.players[game.canvas.challengerIndex].fatigueAdjusted(game.canvas.players[game.canvas.challengerIndex].tackleRating) >= skillTier || game.canvas.ballSpeed == 0 || game.canvas.ballVelX != 0 && game.canvas.now - game.canvas.ball.lastTouchTime > 3000L)) {
					game.canvas.tempX = game.canvas.ballShadow.posX - game.canvas.players[game.canvas.challengerIndex].posX;
					game.canvas.tempY = game.canvas.ballShadow.posY - game.canvas.players[game.canvas.challengerIndex].posY;
					if ((game.canvas.ballDeflected || game.canvas.lastToucher < 11) && Math.abs(game.canvas.tempX) < 5000 && Math.abs(game.canvas.tempY) < 5000 && game.canvas.isqrt(game.canvas.tempX * game.canvas.tempX + game.canvas.tempY * game.canvas.tempY) < 5000 || game.canvas.lastToucher > 10 && Math.abs(game.canvas.tempX) < 3500 && Math.abs(game.canvas.tempY) < 3500 && game.canvas.isqrt(game.canvas.tempX * game.canvas.tempX + game.canvas.tempY * game.canvas.tempY) < 3500) {
						game.canvas.dribblePlan = game.canvas.dribblePlan - 2;
					}
				}
				if ((game.canvas.dribblePlan & 2) != 0) {
					game.canvas.dribblePlan = 0;
				}
			}
			// The receiver's next state is set to 22 whatever the plan turns out to be.
			game.canvas.players[game.canvas.receiverIndex].nextState = 22;
			// Bits are read in priority order 256, 128, 64, 8, 32, 16, 512, so a plan with several
			// bits follows only the first. Bit 128 aims toward X 0 and bit 64 away from it.
			if ((game.canvas.dribblePlan & 256) != 0 && game.canvas.kickerIndex < 11) {
				aimY = -1;
				aimX = 0;
				game.canvas.aimYSet = true;
				game.canvas.aimXSet = false;
				game.canvas.aimTargetY = posY - 30000;
			} else if ((game.canvas.dribblePlan & 128) != 0) {
				aimY = -1;
				if (posX > 0) {
					aimX = -1;
				} else {
					aimX = 1;
				}
			} else if ((game.canvas.dribblePlan & 64) != 0) {
				aimY = -1;
				if (posX > 0) {
					aimX = 1;
				} else {
					aimX = -1;
				}
			} else if ((game.canvas.dribblePlan & 8) != 0) {
				aimY = -1;
				aimX = 0;
			} else if ((game.canvas.dribblePlan & 32) != 0) {
				aimY = 0;
				if (posX > 0) {
					aimX = -1;
				} else {
					aimX = 1;
				}
			} else if ((game.canvas.dribblePlan & 16) != 0) {
				aimY = 0;
				if (posX > 0) {
					aimX = 1;
				} else {
					aimX = -1;
				}
			} else if ((game.canvas.dribblePlan & 512) != 0) {
				pickMoveDirection();
				nextState = 23;
			}
			// The plan is cleared unless it led to state 23 and none of these hold: an index above
			// 10 kicked with a raised ball, the kicker is the receiver, or skillTier exceeds
			// targetY.
			if (nextState != 23 && (game.canvas.kickerIndex > 10 && game.canvas.ball.approachMode > 0 || game.canvas.kickerIndex == game.canvas.receiverIndex || skillTier > targetY)) {
				game.canvas.dribblePlan = 0;
			}
		}
	}

	/**
	 * -1 rolls 60/25/15 and reads passTable at zone·3 + bucket, with the same zones as
	 * pickMovePlan.
	 */
	public final void pickAction(int action) {
		if (action == -1) {
			int abs;
			int bucket;
			// Same 60/25/15 roll as pickMovePlan: values 0 to 59, 60 to 84 and 85 to 99.
			if ((abs = Math.abs(game.canvas.random.nextInt() % 100)) < 60) {
				bucket = 0;
			} else if (abs < 85) {
				bucket = 1;
			} else {
				bucket = 2;
			}
			if (posY > 34000) {
				game.canvas.actionPlan = passTable[bucket];
			} else if (posY > 20000) {
				game.canvas.actionPlan = passTable[3 + bucket];
			} else if (posY > 0) {
				game.canvas.actionPlan = passTable[6 + bucket];
			} else if (posY > -20000) {
				game.canvas.actionPlan = passTable[9 + bucket];
			} else if (posY > -40300) {
				game.canvas.actionPlan = passTable[12 + bucket];
			} else if (Math.abs(posX) > 17320) {
				game.canvas.actionPlan = passTable[15 + bucket];
			} else {
				game.canvas.actionPlan = passTable[18 + bucket];
			}
		} else {
			game.canvas.actionPlan = action;
		}
		// Even plans lose options the player cannot use: bit 128 at speed 0, bit 64 at difficulty
		// 0 or below speed 3, and bit 4 from plans 4 and 132 for a one-player or missing line.
		if ((game.canvas.actionPlan & 1) == 0) {
			if ((game.canvas.actionPlan & 128) != 0 && effectiveSpeed < 1) {
				game.canvas.actionPlan = game.canvas.actionPlan - 128;
			}
			if ((game.canvas.actionPlan & 64) != 0 && (game.canvas.difficulty == 0 || effectiveSpeed < 3)) {
				game.canvas.actionPlan = game.canvas.actionPlan - 64;
			}
			if ((slot == -1 || game.canvas.lineSizes[slot] == 1) && (game.canvas.actionPlan == 4 || game.canvas.actionPlan == 132)) {
				game.canvas.actionPlan = game.canvas.actionPlan - 4;
			}
		} else {
			// Odd plans are replaced outright: 17 and 1 become 4 at speed 0; 5 becomes 8 (or 128
			// for role -1) and 3 becomes 8 when difficulty plus team skill is below 2 or speed is
			// too low.
			if (game.canvas.actionPlan == 17 && effectiveSpeed < 1) {
				game.canvas.actionPlan = 4;
			}
			if (game.canvas.actionPlan == 1 && effectiveSpeed < 1) {
				game.canvas.actionPlan = 4;
			}
			if (game.canvas.actionPlan == 5 && (game.canvas.difficulty + game.canvas.teamSkill < 2 || effectiveSpeed < 2)) {
				if (role != -1) {
					game.canvas.actionPlan = 8;
				} else {
					game.canvas.actionPlan = 128;
				}
			}
			if (game.canvas.actionPlan == 3 && (game.canvas.difficulty + game.canvas.teamSkill < 2 || effectiveSpeed < 3)) {
				game.canvas.actionPlan = 8;
			}
		}
		// Clearing these makes planTeamMove choose a new receiver, target and aim for the new
		// action.
		game.canvas.receiverPicked = false;
		game.canvas.receiver = -1;
		game.canvas.targetPicked = false;
		game.canvas.aimXSet = false;
		game.canvas.aimYSet = false;
		game.canvas.shooting = false;
	}

	public final void sidestepOpponent() {
		// Very fast carriers facing a weaker tackler shift sideways past them (11 toward +X, -11
		// toward -X) or use code 12 when the opponent is within 2000 on X or there is no room
		// within ±27000.
		if (effectiveSpeed >= 6 && game.canvas.players[game.canvas.nearestOpponent].tackleRating < skillTier - triangleDir) {
			if (Math.abs(game.canvas.players[game.canvas.nearestOpponent].posX - posX) < 2000) {
				startKick(12, false);
			} else if (posX < game.canvas.players[game.canvas.nearestOpponent].posX) {
				if (posX < 27000) {
					startKick(11, false);
				} else {
					startKick(12, false);
				}
			} else if (posX > -27000) {
				startKick(-11, false);
			} else {
				startKick(12, false);
			}
		} else if (aimX != -1 && game.canvas.players[game.canvas.nearestOpponent].posX <= posX) {
			if (posX < 27000 && (game.canvas.secondOpponent == -1 || game.canvas.players[game.canvas.secondOpponent].posY > posY || game.canvas.players[game.canvas.secondOpponent].posX < posX - 1000)) {
				startKick(11, false);
			} else {
				startKick(12, false);
			}
		} else if (posX > -27000 && (game.canvas.secondOpponent == -1 || game.canvas.players[game.canvas.secondOpponent].posY > posY || game.canvas.players[game.canvas.secondOpponent].posX > posX + 1000)) {
			startKick(-11, false);
		} else {
			startKick(12, false);
		}
		// The extra wait shrinks with speed: (8 - 6) × 533 = 1066 at speed 6, added after
		// startKick set 2000. It is added even when startKick declined.
		cooldownTimer += (8 - effectiveSpeed) * 533;
	}

	/**
	 * Net change is delta + energyBonus - 11: delta 3 with energyBonus 4 costs 4. It floors at 0
	 * and has no upper cap.
	 */
	public final void adjustEnergy(int delta) {
		energy = energy - 11 + delta + energyBonus;
		if (energy < 0) {
			energy = 0;
		}
	}

	/**
	 * Example: value 3 gives 3 at energy 80, 2 at energy 50 and 1 at energy 20; the result never
	 * goes below 0.
	 */
	public final int fatigueAdjusted(int value) {
		if (energy < 37) {
			value--;
		}
		if (energy < 75) {
			value--;
		}
		if (value < 0) {
			value = 0;
		}
		return value;
	}

	/**
	 * Two modes: during stage 1 of a set piece it picks an aim point, slides the shared marker
	 * toward it and starts a kick; in open play it walks to the movePlan point, then chooses a
	 * receiver or target, turns and starts the kick.
	 */
	public final void planTeamMove(int phase) {
		if (game.canvas.setPiece != 0 && game.canvas.setPieceStage == 1) {
			if (game.canvas.setPiece == 2) {
				game.canvas.shooting = false;
				// Set piece 2 waits until its timer is at most 4000, then the marker trails the
				// player found by findPlayer(1), with X clamped to ±29000, moving 11 × frameTime
				// per axis while more than 1500 away.
				if (game.canvas.setPieceTimer <= 4000) {
					game.canvas.kickerIndex = -1;
					int clampedX;
					if ((clampedX = game.canvas.players[game.canvas.findPlayer(1)].posX) > 29000) {
						clampedX = 29000;
					}
					if (clampedX < -29000) {
						clampedX = -29000;
					}
					if (clampedX < game.canvas.marker.posX - 1500) {
						game.canvas.marker.posX = game.canvas.marker.posX - 11 * game.canvas.frameTime;
					}
					if (clampedX > game.canvas.marker.posX + 1500) {
						game.canvas.marker.posX = game.canvas.marker.posX + 11 * game.canvas.frameTime;
					}
					if (game.canvas.players[game.canvas.findPlayer(1)].posY < game.canvas.marker.posY - 1500) {
						game.canvas.marker.posY = game.canvas.marker.posY - 11 * game.canvas.frameTime;
					}
					if (game.canvas.players[game.canvas.findPlayer(1)].posY > game.canvas.marker.posY + 1500) {
						game.canvas.marker.posY = game.canvas.marker.posY + 11 * game.canvas.frameTime;
					}
				}
			}
			// planYDone makes each set-piece aim roll happen once. nextInt() % 5 ranges from -4 to
			// 4, so 4 and -4 each pick a side and the other seven values pick 0.
			if ((game.canvas.setPiece == 1 || game.canvas.setPiece == 9) && !game.canvas.planYDone) {
				game.canvas.shooting = false;
				int roll;
				if ((roll = game.canvas.random.nextInt() % 5) == 4) {
					game.canvas.aimTargetY = -5000;
				} else if (roll == -4) {
					game.canvas.aimTargetY = 5000;
				} else {
					game.canvas.aimTargetY = 0;
				}
				game.canvas.aimTargetX = -7000;
				game.canvas.planYDone = true;
			}
			if ((game.canvas.setPiece == 4 || game.canvas.setPiece == 5) && !game.canvas.planYDone) {
				game.canvas.shooting = false;
				int abs;
				// Three equal-chance choices each for X (-23820, 23820 or 0) and Y (15000, 0 or
				// -20000); aimX points toward the chosen X.
				if ((abs = Math.abs(game.canvas.random.nextInt() % 3)) > 1) {
					game.canvas.aimTargetX = -23820;
				} else if (abs == 1) {
					game.canvas.aimTargetX = 23820;
				} else {
					game.canvas.aimTargetX = 0;
				}
				if (game.canvas.aimTargetX > posX) {
					aimX = 1;
				} else {
					aimX = -1;
				}
				int abs1;
				if ((abs1 = Math.abs(game.canvas.random.nextInt() % 3)) > 1) {
					game.canvas.aimTargetY = 15000;
				} else if (abs1 == 1) {
					game.canvas.aimTargetY = 0;
				} else {
					game.canvas.aimTargetY = -20000;
				}
				aimY = -1;
				game.canvas.aimXSet = true;
				game.canvas.aimYSet = true;
				game.canvas.planYDone = true;
			}
			if (game.canvas.setPiece == 3 && !game.canvas.planYDone) {
				game.canvas.shooting = false;
				// A 1 in (4 - difficulty) chance, e.g. 1 in 2 at difficulty 2, aims at the far
				// side of ±5320 with Y -44500 and aimY 1; otherwise a random point on a 3 × 3
				// grid.
				if (Math.abs(game.canvas.random.nextInt() % (4 - game.canvas.difficulty)) == 0) {
					if (posX < 0) {
						game.canvas.aimTargetX = 5320;
						aimX = 1;
					} else {
						game.canvas.aimTargetX = -5320;
						aimX = -1;
					}
					game.canvas.aimTargetY = -44500;
					aimY = 1;
				} else {
					int abs1;
					if ((abs1 = Math.abs(game.canvas.random.nextInt() % 3)) > 1) {
						game.canvas.aimTargetX = 15820;
					} else if (abs1 == 1) {
						game.canvas.aimTargetX = -15820;
					} else {
						game.canvas.aimTargetX = 0;
					}
					int abs2;
					if ((abs2 = Math.abs(game.canvas.random.nextInt() % 3)) > 1) {
						game.canvas.aimTargetY = -40000;
					} else if (abs2 == 1) {
						game.canvas.aimTargetY = -37000;
					} else {
						game.canvas.aimTargetY = -34000;
					}
				}
				game.canvas.aimXSet = true;
				game.canvas.aimYSet = true;
				game.canvas.planYDone = true;
			}
			if (game.canvas.setPiece == 6 && !game.canvas.planYDone) {
				game.canvas.shooting = false;
				// abs lies in 0 to (5 - difficulty); below 2 allows a direct shot from the wide
				// band between Y -30000 and -45000, below 4 a shot toward ±15820 at Y -45500.
				int abs = Math.abs(game.canvas.random.nextInt() % (6 - game.canvas.difficulty));
				if (posY <= -30000 && posY > -45000 && Math.abs(posX) > 12820 && abs < 2) {
					game.canvas.shooting = true;
					if (posX < 0) {
						game.canvas.aimTargetX = 5416;
						aimX = 1;
					} else {
						game.canvas.aimTargetX = -5416;
						aimX = -1;
					}
					game.canvas.aimTargetY = -57000;
					aimY = -1;
				} else if (posY < -15000 && posY > -40300 && abs < 4 || posY <= -40300 && Math.abs(posX) > 17320 && abs < 4 || posY <= -40300 && abs < 4) {
					game.canvas.shooting = true;
					if (posX > 0 && posX > 12820 || posX < 0 && posX > -12820) {
						game.canvas.aimTargetX = 15820;
					} else {
						game.canvas.aimTargetX = -15820;
					}
					game.canvas.aimTargetY = -45500;
					if (game.canvas.aimTargetX > posX) {
						aimX = 1;
					} else {
						aimX = -1;
					}
					aimY = -1;
				} else {
					// Otherwise the ball is played toward X 15820 or 0 (or 15820 whenever the
					// marker is beyond ±7320), mirrored when the marker is at positive X, with a
					// random Y of -40000, -37000 or -34000.
					if (Math.abs(game.canvas.marker.posX) > 7320) {
						game.canvas.aimTargetX = 15820;
						aimX = 1;
					} else {
						if (Math.abs(game.canvas.random.nextInt() % 2) > 0) {
							game.canvas.aimTargetX = 0;
							aimX = 0;
						} else {
							game.canvas.aimTargetX = 15820;
							aimX = 1;
						}
					}
					if (game.canvas.marker.posX > 0) {
						game.canvas.aimTargetX = -game.canvas.aimTargetX;
						aimX = -1;
					}
					int abs1;
					if ((abs1 = Math.abs(game.canvas.random.nextInt() % 3)) > 1) {
						game.canvas.aimTargetY = -40000;
					} else if (abs1 == 1) {
						game.canvas.aimTargetY = -37000;
					} else {
						game.canvas.aimTargetY = -34000;
					}
					aimY = -1;
				}
				game.canvas.aimXSet = true;
				game.canvas.aimYSet = true;
				game.canvas.planYDone = true;
			}
			// For a direct kick the target is the marker's own position, so the marker stays put
			// and only a random aimX is chosen.
			if (game.canvas.directKick && state == 0) {
				game.canvas.shooting = false;
				int abs;
				if ((abs = Math.abs(game.canvas.random.nextInt() % 3)) == 2) {
					aimX = 1;
				} else if (abs == 1) {
					aimX = -1;
				} else {
					aimX = 0;
				}
				game.canvas.aimTargetX = game.canvas.marker.posX;
				game.canvas.aimTargetY = game.canvas.marker.posY;
			}
			// The marker moves on one axis per call, X before Y, by 11 × frameTime each time until
			// within 1000 on both.
			if (game.canvas.setPiece != 2) {
				if (game.canvas.aimTargetX > game.canvas.marker.posX + 1000) {
					game.canvas.marker.posX = game.canvas.marker.posX + 11 * game.canvas.frameTime;
				} else if (game.canvas.aimTargetX < game.canvas.marker.posX - 1000) {
					game.canvas.marker.posX = game.canvas.marker.posX - 11 * game.canvas.frameTime;
				} else if (game.canvas.aimTargetY > game.canvas.marker.posY + 1000) {
					game.canvas.marker.posY = game.canvas.marker.posY + 11 * game.canvas.frameTime;
				} else if (game.canvas.aimTargetY < game.canvas.marker.posY - 1000) {
					game.canvas.marker.posY = game.canvas.marker.posY - 11 * game.canvas.frameTime;
				}
			}
			// The kick starts in state 20 once the set-piece timer runs out, or earlier (below
			// 4000) when the marker has reached the target, provided the player is free.
			if ((game.canvas.setPieceTimer <= 0 || game.canvas.setPieceTimer < 4000 && Math.abs(game.canvas.aimTargetX - game.canvas.marker.posX) < 1000 && Math.abs(game.canvas.aimTargetY - game.canvas.marker.posY) < 1000) && state == 0) {
				state = 20;
				stateTimer = 450;
				approachMode = 0;
				moveX = 0;
				moveY = 0;
				if (game.canvas.directKick) {
					nextState = 23;
				} else {
					nextState = 22;
					// For set pieces 1, 9 and 2 the aim flags are cleared after the kick starts.
					if (game.canvas.setPiece == 1 || game.canvas.setPiece == 9 || game.canvas.setPiece == 2) {
						game.canvas.aimXSet = false;
						game.canvas.aimYSet = false;
					}
				}
			}
		} else if (game.canvas.setPiece == 0) {
			// An action is chosen only after both plan axes are done and none is pending; the
			// chain maps finished move plans to follow-up actions.
			if (game.canvas.planXDone && game.canvas.planYDone) {
				if (game.canvas.actionPlan == -1) {
					// Plan 9 chains to move plan 11; plans 3, 7 and 11 lead to shooting actions
					// 17, 21 and 23, and plans 5, 7 and 11 only once within 3000, 5000 or 6000 of
					// the plan point.
					if (game.canvas.movePlan == 9) {
						pickMovePlan(11);
					} else if (game.canvas.movePlan == 3) {
						pickAction(17);
						game.canvas.shooting = true;
					} else if (game.canvas.movePlan == 5 && Math.abs(game.canvas.planX - posX) < 3000 && Math.abs(game.canvas.planY - posY) < 3000) {
						pickAction(15);
					} else if (game.canvas.movePlan == 7 && Math.abs(game.canvas.planX - posX) < 5000 && Math.abs(game.canvas.planY - posY) < 5000) {
						pickAction(21);
						game.canvas.shooting = true;
					} else if (role != -1 && (game.canvas.movePlan & 16) != 0) {
						pickAction(136);
					} else if (role != -1 && (game.canvas.movePlan & 1) == 0 && (game.canvas.movePlan & 4) != 0) {
						pickAction(132);
					} else if (role != -1 && (game.canvas.movePlan & 1) == 0 && (game.canvas.movePlan & 8) != 0) {
						pickAction(130);
					} else if (game.canvas.difficulty + game.canvas.teamSkill < 2 && role >= 0 && role < 2 && game.canvas.random.nextInt() % 3 == 0) {
						pickAction(13);
					} else if (role == 1 && (sideFlag == 1 || sideFlag == game.canvas.lineSizes[slot]) && game.canvas.players[game.canvas.controlledIndex].state == 0 && Math.abs(game.canvas.players[game.canvas.controlledIndex].posX - posX) < 5000 && Math.abs(game.canvas.players[game.canvas.controlledIndex].posY - posY) < 5000 && game.canvas.random.nextInt() % 4 == 0) {
						pickAction(1);
					} else if (game.canvas.movePlan == 11 && Math.abs(game.canvas.planX - posX) < 6000 && Math.abs(game.canvas.planY - posY) < 6000) {
						pickAction(23);
						game.canvas.shooting = true;
					} else {
						int flag = 0;
						// Close to goal centre (Y below -40300, |x| below 17320), bits 8 or 16 of
						// the first random pick, or a small random chance, switch to a run instead
						// of a pass.
						if (posY < -40300 && Math.abs(posX) < 17320 && ((randomPicks[0] & 8) != 0 || (randomPicks[0] & 16) != 0 && (posY < game.canvas.lineY[1] + 3000 || posY < 45000 || Math.abs(game.canvas.players[game.canvas.controlledIndex].posX - posX) > 3000 || Math.abs(game.canvas.random.nextInt()) % 100 < 10) || (randomPicks[0] & 16) == 0 && Math.abs(game.canvas.random.nextInt()) % 100 < 5)) {
							flag = 1;
							// A fast player still above the defence line starts the 512 move plan;
							// otherwise action 9 turns toward a pickMoveDirection run.
							if (effectiveSpeed > 3 && posY < game.canvas.defenseLineY[0] + 2000 && posY > -40500) {
								pickMovePlan(512);
							} else {
								game.canvas.actionPlan = 9;
								pickMoveDirection();
							}
						}
						if (flag == 0) {
							pickAction(-1);
						}
					}
				}
				// Action 11 restarts movement planning; action 9 turns toward (aimX, -1) and
				// enters state 20 with nextState 23 once facing matches and turnDelay has run
				// down.
				if (game.canvas.actionPlan != -1 && state == 0) {
					if (game.canvas.actionPlan == 11) {
						pickMovePlan(-1);
					} else if (game.canvas.actionPlan == 9) {
						if (aimX != dirX) {
							requestMoveX(aimX);
							// Both requests pass together: the first sets cooldown to actionDelay,
							// which the second still accepts.
							requestMoveY(-1);
						}
						if (-1 != dirY) {
							requestMoveY(-1);
						}
						if (game.canvas.turnDelay > 0) {
							game.canvas.turnDelay = game.canvas.turnDelay - game.canvas.frameTime;
						}
						if (game.canvas.turnDelay <= 0 && dirX == aimX && dirY == -1 && actionCode == 0) {
							state = 20;
							stateTimer = 450;
							nextState = 23;
							approachMode = 0;
							moveX = 0;
							moveY = 0;
						}
					} else {
						if (!game.canvas.receiverPicked && (game.canvas.actionPlan & 1) == 0) {
							// Plans with bits 2, 4 or 16 but not 8 pass back to the current owner.
							// Otherwise the candidate from 11 to 21 with the smallest |dx| + |dy| is
							// chosen, limited to the opposing line for bit 8.
							if ((game.canvas.actionPlan & 8) == 0 && (game.canvas.actionPlan & 30) != 0) {
								game.canvas.receiver = game.canvas.ballOwner;
							} else {
								int best = Integer.MAX_VALUE;
								for (int candidate = 11; candidate < 22; candidate++) {
									if (candidate != game.canvas.ballOwner && ((game.canvas.actionPlan & 8) == 0 || slot == -1 || game.canvas.opposingLine[slot] == game.canvas.players[candidate].slot)) {
										game.canvas.tempX = game.canvas.players[candidate].posX - posX;
										game.canvas.tempY = game.canvas.players[candidate].posY - posY;
										int dist;
										if ((dist = Math.abs(game.canvas.tempX) + Math.abs(game.canvas.tempY)) < best) {
											game.canvas.receiver = candidate;
											best = dist;
										}
									}
								}
							}
							// Bit 2 moves the receiver one index toward +1 when posX < 0 (else
							// -1), but only to a neighbour with the same role; bit 4 picks the
							// direction from posX, the line size and sideFlag.
							if ((game.canvas.actionPlan & 2) != 0) {
								if (posX < 0) {
									if (game.canvas.receiver < 21 && game.canvas.players[game.canvas.receiver + 1].role == game.canvas.players[game.canvas.receiver].role) {
										game.canvas.receiver = game.canvas.receiver + 1;
									}
								} else if (game.canvas.receiver > 1 && game.canvas.players[game.canvas.receiver - 1].role == game.canvas.players[game.canvas.receiver].role) {
									game.canvas.receiver = game.canvas.receiver - 1;
								}
							} else if ((game.canvas.actionPlan & 4) != 0) {
								if (posX <= 0 && game.canvas.lineSizes[slot] != sideFlag || sideFlag == 1) {
									if (game.canvas.receiver > 1 && game.canvas.players[game.canvas.receiver - 1].role == game.canvas.players[game.canvas.receiver].role) {
										game.canvas.receiver = game.canvas.receiver - 1;
									}
								} else if (game.canvas.receiver < 21 && game.canvas.players[game.canvas.receiver + 1].role == game.canvas.players[game.canvas.receiver].role) {
									game.canvas.receiver = game.canvas.receiver + 1;
								}
							}
							game.canvas.receiverPicked = true;
						}
						// The target offset is worked out once per action (targetPicked) and only
						// while no scripted action runs; tempX/tempY hold the offset from this
						// player.
						if (!game.canvas.targetPicked && actionCode == 0) {
							if ((game.canvas.actionPlan & 1) != 0) {
								// Odd actions use fixed pitch points. Action 17 aims at X ±2000 on
								// the far side of the centre.
								if (game.canvas.actionPlan == 17) {
									if (posX > 0) {
										game.canvas.tempX = -2000 - posX;
									} else {
										game.canvas.tempX = 2000 - posX;
									}
									game.canvas.tempY = 0;
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 15) {
									if (Math.abs(game.canvas.planX - posX) <= 600 && Math.abs(game.canvas.planY - posY) <= 600) {
										game.canvas.tempY = -33000 - posY;
										if (posX > 0) {
											game.canvas.tempX = game.canvas.tempY;
										} else {
											game.canvas.tempX = -game.canvas.tempY;
										}
										game.canvas.targetPicked = true;
									} else {
										pickMovePlan(5);
									}
								} else if (game.canvas.actionPlan == 21) {
									if (Math.abs(game.canvas.planX - posX) <= 3000 && Math.abs(game.canvas.planY - posY) <= 3000) {
										game.canvas.tempY = -55485 - posY;
										if (posX > 0) {
											game.canvas.tempX = game.canvas.tempY;
										} else {
											game.canvas.tempX = -game.canvas.tempY;
										}
										game.canvas.targetPicked = true;
									} else {
										pickMovePlan(7);
									}
								} else if (game.canvas.actionPlan == 13) {
									if (posX > 0) {
										game.canvas.tempX = 44000 - posX;
									} else {
										game.canvas.tempX = -44000 - posX;
									}
									game.canvas.tempY = -Math.abs(game.canvas.tempX);
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 5) {
									game.canvas.tempY = -20000 - posY;
									game.canvas.tempX = 0;
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 7) {
									game.canvas.tempY = game.canvas.lineY[11] - posY;
									game.canvas.tempX = 0;
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 1) {
									if (posX > 0) {
										game.canvas.tempX = -34000 + 34000 / game.canvas.lineSizes[slot] - posX + 7000;
									} else {
										game.canvas.tempX = 34000 - 34000 / game.canvas.lineSizes[slot] - posX - 7000;
									}
									game.canvas.tempY = 0;
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 3) {
									if (role != -1) {
										if (posX > 0) {
											game.canvas.tempX = -34000 + 34000 / game.canvas.lineSizes[game.canvas.opposingLine[slot]] - posX + 7000;
										} else {
											game.canvas.tempX = 34000 - 34000 / game.canvas.lineSizes[game.canvas.opposingLine[slot]] - posX - 7000;
										}
									} else if (posX > 0) {
										game.canvas.tempX = -34000 + 34000 / game.canvas.lineSizes[11] - posX + 7000;
									} else {
										game.canvas.tempX = 34000 - 34000 / game.canvas.lineSizes[11] - posX - 7000;
									}
									game.canvas.tempY = -Math.abs(game.canvas.tempX);
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 19) {
									if (posX < 0) {
										game.canvas.receiver = game.canvas.lineStart[8] + game.canvas.lineSizes[8] - 1;
									} else {
										game.canvas.receiver = game.canvas.lineStart[8];
									}
									if (Math.abs(game.canvas.players[game.canvas.receiver].posX - game.canvas.players[game.canvas.controlledIndex].posX) + Math.abs(game.canvas.players[game.canvas.receiver].posY - game.canvas.players[game.canvas.controlledIndex].posY) < Math.abs(game.canvas.players[game.canvas.receiver].posX - posX) + Math.abs(game.canvas.players[game.canvas.receiver].posY - posY)) {
										if (posX > 0) {
											game.canvas.receiver = game.canvas.lineStart[8] + game.canvas.lineSizes[8] - 1;
										} else {
											game.canvas.receiver = game.canvas.lineStart[8];
										}
									}
									game.canvas.tempX = game.canvas.players[game.canvas.receiver].posX - posX;
									game.canvas.tempY = game.canvas.players[game.canvas.receiver].posY - posY;
									game.canvas.targetPicked = true;
								} else if (game.canvas.actionPlan == 23) {
									// Action 23 aims at Y -42300, but any negative Y offset
									// becomes +1000, and X ±3500 follows sideFlag.
									game.canvas.tempY = -42300 - posY;
									if (game.canvas.tempY < 0) {
										game.canvas.tempY = 1000;
									}
									if (sideFlag != 1) {
										game.canvas.tempX = -3500 - posX;
									} else {
										game.canvas.tempX = 3500 - posX;
									}
									game.canvas.targetPicked = true;
									game.canvas.shooting = true;
								}
							} else {
								// Even actions aim at the receiver; with bit 8 a receiver at
								// higher Y is treated as 1000 ahead instead.
								if ((game.canvas.actionPlan & 8) != 0 || (game.canvas.actionPlan & 2) != 0 || (game.canvas.actionPlan & 4) != 0 || (game.canvas.actionPlan & 30) == 0) {
									game.canvas.tempX = game.canvas.players[game.canvas.receiver].posX - posX;
									game.canvas.tempY = game.canvas.players[game.canvas.receiver].posY - posY;
									if (game.canvas.tempY > 0 && (game.canvas.actionPlan & 8) != 0) {
										game.canvas.tempY = -1000;
									}
									game.canvas.targetPicked = true;
								}
								// Bit 16 replaces the X offset with one that reaches X 0; bit 256
								// sets the Y goal to -36500.
								if ((game.canvas.actionPlan & 16) != 0) {
									game.canvas.tempX = -posX;
									game.canvas.targetPicked = true;
								}
								if ((game.canvas.actionPlan & 256) != 0) {
									game.canvas.tempY = -36500 - posY;
									game.canvas.targetPicked = true;
								} else if ((game.canvas.actionPlan & 64) != 0 || (game.canvas.actionPlan & 128) != 0) {
									// Bit 64 leads the pass relative to defenseLineY[0]: an offset
									// below 10000 gets 6000 more, below 20000 gets 4000, otherwise
									// 8000.
									if ((game.canvas.actionPlan & 64) != 0) {
										game.canvas.tempY = game.canvas.defenseLineY[0] - posY;
										if (game.canvas.tempY < 10000) {
											game.canvas.tempY = game.canvas.tempY - 6000;
										} else if (game.canvas.tempY < 20000) {
											game.canvas.tempY = game.canvas.tempY - 4000;
										} else {
											game.canvas.tempY = game.canvas.tempY - 8000;
										}
									} else if (Math.abs(game.canvas.tempX) < 7000) {
										game.canvas.tempY = game.canvas.tempY - 3000;
									} else if (Math.abs(game.canvas.tempX) < 11000) {
										game.canvas.tempY = game.canvas.tempY - (Math.abs(game.canvas.tempX) - 5000);
									} else {
										game.canvas.tempY = game.canvas.tempY - 6000;
									}
									// The led point is never past Y -45000.
									if (posY + game.canvas.tempY < -45000) {
										game.canvas.tempY = -45000 - posY;
									}
									// For diagonal passes with |tempX| above 5000, X is pulled in:
									// 9000 gives 9000 - 3000 - 1000 = 5000, and above 11000 by
									// 5000.
									if (Math.abs(game.canvas.tempX) < Math.abs(game.canvas.tempY + game.canvas.tempY) && Math.abs(game.canvas.tempY) < Math.abs(game.canvas.tempX + game.canvas.tempX) && Math.abs(game.canvas.tempX) > 5000) {
										if (Math.abs(game.canvas.tempX) < 7000) {
											if (game.canvas.tempX > 0) {
												game.canvas.tempX = game.canvas.tempX - 3000;
											} else if (game.canvas.tempX < 0) {
												game.canvas.tempX = game.canvas.tempX + 3000;
											}
										} else if (Math.abs(game.canvas.tempX) < 11000) {
											if (game.canvas.tempX > 0) {
												game.canvas.tempX = game.canvas.tempX - 3000 - (Math.abs(game.canvas.tempX) - 7000) / 2;
											} else if (game.canvas.tempX < 0) {
												game.canvas.tempX = game.canvas.tempX + 3000 + (Math.abs(game.canvas.tempX) - 7000) / 2;
											}
										} else if (game.canvas.tempX > 0) {
											game.canvas.tempX = game.canvas.tempX - 5000;
										} else if (game.canvas.tempX < 0) {
											game.canvas.tempX = game.canvas.tempX + 5000;
										}
									}
									game.canvas.targetPicked = true;
								}
							}
							// Skilled, fast players with no recent sidestep dodge a close opponent
							// before passing; clearing targetPicked makes the target be worked out
							// again after the dodge.
							if (effectiveSpeed >= 4 && (game.canvas.difficulty == 2 || game.canvas.teamSkill >= 3) && cooldownTimer <= 0 && game.canvas.nearestOpponent != -1 && game.canvas.players[game.canvas.nearestOpponent].state != 6) {
								int dxOpp = game.canvas.players[game.canvas.nearestOpponent].posX - posX;
								int dyOpp = game.canvas.players[game.canvas.nearestOpponent].posY - posY;
								// The dodge box is within 7000 on X, 10000 toward -Y and 3000
								// toward +Y; an opponent almost straight ahead triggers code 12
								// instead.
								if (Math.abs(dxOpp) < 7000 && dyOpp > -10000 && dyOpp < 3000) {
									if (dyOpp > -4000 && Math.abs(dxOpp) < 500 && (role > 4 || game.canvas.players[game.canvas.nearestOpponent].role > 1)) {
										startKick(12, false);
									} else if (game.canvas.players[game.canvas.nearestOpponent].posX > posX) {
										if (posX > -27000) {
											startKick(-11, false);
										} else {
											startKick(12, false);
										}
									} else if (posX < 27000) {
										startKick(11, false);
									} else {
										startKick(12, false);
									}
									game.canvas.targetPicked = false;
								}
							}
							// The offset becomes an eight-way aim using the same twice-as-large
							// test as setDirectionTo, with extra checks that keep short bit 128
							// passes from aiming along one axis.
							if (game.canvas.targetPicked) {
								if (Math.abs(game.canvas.tempX) > Math.abs(game.canvas.tempY + game.canvas.tempY) && ((game.canvas.actionPlan & 1) == 1 || (game.canvas.actionPlan & 128) == 0 || Math.abs(game.canvas.tempX) > 5000)) {
									if (game.canvas.tempX > 0) {
										aimX = 1;
									} else {
										aimX = -1;
									}
									aimY = 0;
									// Only one of aimXSet/aimYSet is set, recording which
									// coordinate the kick must reach.
									game.canvas.aimTargetX = posX + game.canvas.tempX;
									game.canvas.aimXSet = true;
									game.canvas.aimYSet = false;
								} else if (Math.abs(game.canvas.tempY) > Math.abs(game.canvas.tempX + game.canvas.tempX) && ((game.canvas.actionPlan & 1) == 1 || (game.canvas.actionPlan & 128) == 0 || Math.abs(game.canvas.tempY) > 5000)) {
									if (game.canvas.tempY > 0) {
										aimY = 1;
									} else {
										aimY = -1;
									}
									aimX = 0;
									game.canvas.aimTargetY = posY + game.canvas.tempY;
									game.canvas.aimYSet = true;
									game.canvas.aimXSet = false;
								} else {
									if (game.canvas.tempX > 0) {
										aimX = 1;
									} else {
										aimX = -1;
									}
									// In the diagonal case aimY is -1 unless tempY is at least
									// 2000; a bit 128 pass up to 7000 back aims sideways only.
									if (game.canvas.tempY < 2000) {
										aimY = -1;
									} else if ((game.canvas.actionPlan & 1) != 1 && (game.canvas.actionPlan & 128) != 0 && game.canvas.tempY <= 7000) {
										aimY = 0;
									} else {
										aimY = 1;
									}
									if ((game.canvas.actionPlan & 2) == 0 && (game.canvas.actionPlan & 256) == 0 && Math.abs(game.canvas.tempX) <= Math.abs(game.canvas.tempY)) {
										game.canvas.aimTargetY = posY + game.canvas.tempY;
										game.canvas.aimYSet = true;
										game.canvas.aimXSet = false;
									} else {
										game.canvas.aimTargetX = posX + game.canvas.tempX;
										game.canvas.aimXSet = true;
										game.canvas.aimYSet = false;
									}
								}
								if (aimX != dirX) {
									game.canvas.turnDelay = 200;
								} else {
									game.canvas.turnDelay = 0;
								}
								if (aimY != dirY) {
									game.canvas.turnDelay = game.canvas.turnDelay + 200;
								}
							}
						}
						// Each call turns toward the aim and subtracts frameTime from turnDelay;
						// state 20 with nextState 22 starts only when both axes match and no
						// action runs.
						if (game.canvas.targetPicked) {
							if (aimX != dirX) {
								requestMoveX(aimX);
							}
							if (aimY != dirY) {
								requestMoveY(aimY);
							}
							if (game.canvas.turnDelay > 0) {
								game.canvas.turnDelay = game.canvas.turnDelay - game.canvas.frameTime;
							}
							if (game.canvas.turnDelay <= 0 && dirX == aimX && dirY == aimY && actionCode == 0) {
								state = 20;
								stateTimer = 450;
								nextState = 22;
								approachMode = 0;
								moveX = 0;
								moveY = 0;
							}
						}
					}
				}
			} else {
				// While moving to the plan, a nearby opponent triggers sidesteps. extra widens
				// every window by 700 when that opponent's tackleRating is above 1.
				if ((effectiveSpeed >= 1 && game.canvas.difficulty > 0 || effectiveSpeed >= 2) && game.canvas.nearestOpponent != -1) {
					int extra = 0;
					if (game.canvas.players[game.canvas.nearestOpponent].tackleRating > 1) {
						extra = 700;
					}
					// The close window reaches 2100 + extra sideways, 2500 + extra toward -Y and
					// 2100 + extra toward +Y.
					if (effectiveSpeed >= 4 && cooldownTimer <= 0 && actionCode == 0 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posX - posX) < 2100 + extra && (game.canvas.players[game.canvas.nearestOpponent].posY < posY && game.canvas.players[game.canvas.nearestOpponent].posY > posY - 2500 - extra || game.canvas.players[game.canvas.nearestOpponent].posY > posY && game.canvas.players[game.canvas.nearestOpponent].posY < posY + 2100 + extra)) {
						// While not already backing off, a roughly 1 in 3 roll backs away
						// diagonally for 700 when the opponent sits between the player and planX
						// at lower Y; otherwise the player goes forward.
						if (game.canvas.players[game.canvas.nearestOpponent].posY < posY + 1000 && actionCode == 0 && aimY == 0) {
							if ((game.canvas.planX < posX && game.canvas.players[game.canvas.nearestOpponent].posX < posX && game.canvas.planX < game.canvas.players[game.canvas.nearestOpponent].posX || game.canvas.planX > posX && game.canvas.players[game.canvas.nearestOpponent].posX > posX && game.canvas.planX > game.canvas.players[game.canvas.nearestOpponent].posX) && game.canvas.players[game.canvas.nearestOpponent].posY < posY && game.canvas.random.nextInt() % 3 == 0) {
								aimY = 1;
								waitTimer = 700;
								if (game.canvas.players[game.canvas.nearestOpponent].posX > posX) {
									aimX = 1;
								} else {
									aimX = -1;
								}
							} else {
								aimY = -1;
							}
						}
						// Backing off locks both axes so plan steering cannot cancel it; when
						// waitTimer runs out aimY returns to 0 and the normal test runs again.
						if (aimY == 1) {
							requestMoveY(1);
							requestMoveX(aimX);
							lockedX = true;
							lockedY = true;
							waitTimer -= game.canvas.frameTime;
							if (waitTimer <= 0) {
								aimY = 0;
							}
						} else {
							sidestepOpponent();
							aimY = 0;
						}
					} else if (!lockedX && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posX - posX) < 3100 + extra && (game.canvas.players[game.canvas.nearestOpponent].posY < posY && game.canvas.players[game.canvas.nearestOpponent].posY > posY - 4400 - extra || game.canvas.players[game.canvas.nearestOpponent].posY > posY && game.canvas.players[game.canvas.nearestOpponent].posY < posY + 3800 + extra)) {
						if (game.canvas.players[game.canvas.nearestOpponent].posX > posX && posX > -30800 && (game.canvas.secondOpponent == -1 || game.canvas.players[game.canvas.secondOpponent].posY > posY + 3000 || game.canvas.players[game.canvas.secondOpponent].posY < posY - 7000 || game.canvas.players[game.canvas.secondOpponent].posX > posX + 5000)) {
							// When the opponent is level on Y, half the time Y is locked, and with
							// no second opponent the player may instead cut across the opponent's
							// side.
							if (game.canvas.players[game.canvas.nearestOpponent].posX > posX - 3000 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posY - posY) < 2500 + extra) {
								if (game.canvas.random.nextInt() % 2 == 0) {
									lockedY = true;
								}
								if (game.canvas.secondOpponent == -1 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posY - posY) > 1500 + extra && game.canvas.random.nextInt() % 2 == 0) {
									requestMoveX(1);
									lockedX = true;
								}
							}
							if (!lockedX) {
								requestMoveX(-1);
								lockedX = true;
							}
						} else if (game.canvas.players[game.canvas.nearestOpponent].posX < posX && posX < 30800 && (game.canvas.secondOpponent == -1 || game.canvas.players[game.canvas.secondOpponent].posY > posY + 3000 || game.canvas.players[game.canvas.secondOpponent].posY < posY - 7000 || game.canvas.players[game.canvas.secondOpponent].posX < posX - 5000)) {
							if (game.canvas.players[game.canvas.nearestOpponent].posX < posX + 3000 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posY - posY) < 2500 + extra) {
								if (game.canvas.random.nextInt() % 2 == 0) {
									lockedY = true;
								}
								if (game.canvas.secondOpponent == -1 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posY - posY) > 1500 + extra && game.canvas.random.nextInt() % 2 == 0) {
									requestMoveX(-1);
									lockedX = true;
								}
							}
							if (!lockedX) {
								requestMoveX(1);
								lockedX = true;
							}
						} else if (game.canvas.secondOpponent != -1 && game.canvas.players[game.canvas.secondOpponent].posY < posY + 1000 && game.canvas.players[game.canvas.secondOpponent].posY > posY - 7000 && Math.abs(game.canvas.players[game.canvas.secondOpponent].posX - posX) < 5000) {
							requestMoveY(1);
							lockedY = true;
						} else {
							requestMoveY(-1);
							lockedY = true;
						}
					} else if (!lockedX && game.canvas.secondOpponent != -1 && Math.abs(game.canvas.players[game.canvas.secondOpponent].posX - posX) < 3100 + extra && (game.canvas.players[game.canvas.secondOpponent].posY < posY && game.canvas.players[game.canvas.secondOpponent].posY > posY - 4400 - extra || game.canvas.players[game.canvas.secondOpponent].posY > posY && game.canvas.players[game.canvas.secondOpponent].posY < posY + 3800 + extra)) {
						if (game.canvas.players[game.canvas.secondOpponent].posX > posX && posX > -30800) {
							requestMoveX(-1);
							lockedX = true;
						} else if (game.canvas.players[game.canvas.secondOpponent].posX < posX && posX < 30800) {
							requestMoveX(1);
							lockedX = true;
						}
						if (game.canvas.players[game.canvas.secondOpponent].posY - posY < -1000 && Math.abs(game.canvas.players[game.canvas.secondOpponent].posX - posX) < 1000) {
							requestMoveY(1);
							lockedY = true;
						}
					}
				} else if (effectiveSpeed >= 5 && game.canvas.pressing > 0 && game.canvas.nearestOpponent != -1 && game.canvas.players[game.canvas.nearestOpponent].state != 6 && game.canvas.players[game.canvas.nearestOpponent].power < 2100) {
					if (game.canvas.players[game.canvas.nearestOpponent].posX > posX) {
						if (posX < 27000) {
							startKick(11, false);
						} else {
							startKick(12, false);
						}
					} else if (posX > -27000) {
						startKick(-11, false);
					} else {
						startKick(12, false);
					}
				}
				// Move plan 1 has no destination, so it finishes at once and the action is chosen
				// next update.
				if (game.canvas.movePlan == 1) {
					game.canvas.planXDone = true;
					game.canvas.planYDone = true;
				} else {
					// Odd move plans have fixed destinations built once (planReady). The X sign
					// follows posX for plans 3, 5 and 7 and sideFlag for 9 and 11.
					if ((game.canvas.movePlan & 1) != 0) {
						if (!game.canvas.planReady) {
							if (game.canvas.movePlan == 3) {
								if (posX > 0) {
									game.canvas.planX = 27000;
								} else {
									game.canvas.planX = -27000;
								}
								game.canvas.planY = -44900;
								game.canvas.planTolX = 600;
								game.canvas.planTolY = 600;
								game.canvas.planReady = true;
								game.canvas.planUsesX = true;
							} else if (game.canvas.movePlan == 5) {
								if (posX > 0) {
									game.canvas.planX = 14480;
								} else {
									game.canvas.planX = -14480;
								}
								game.canvas.planY = -11600;
								game.canvas.planTolX = 600;
								game.canvas.planTolY = 600;
								game.canvas.planReady = true;
								game.canvas.planUsesX = true;
							} else if (game.canvas.movePlan == 7) {
								if (posX > 0) {
									game.canvas.planX = 19700;
								} else {
									game.canvas.planX = -19700;
								}
								game.canvas.planY = -29500;
								game.canvas.planTolX = 3000;
								game.canvas.planTolY = 3000;
								game.canvas.planReady = true;
								game.canvas.planUsesX = true;
							} else if (game.canvas.movePlan == 9) {
								if (sideFlag != 1) {
									game.canvas.planX = 16300;
								} else {
									game.canvas.planX = -16300;
								}
								game.canvas.planY = -40000;
								game.canvas.planTolX = 800;
								game.canvas.planTolY = 800;
								game.canvas.planReady = true;
								game.canvas.planUsesX = true;
							} else if (game.canvas.movePlan == 11) {
								if (sideFlag != 1) {
									game.canvas.planX = 10000;
								} else {
									game.canvas.planX = -10000;
								}
								game.canvas.planTolX = 1200;
								game.canvas.planY = -46200;
								game.canvas.planTolY = 1800;
								game.canvas.planReady = true;
								game.canvas.planUsesX = true;
							}
						}
						// Plan 11 finishes immediately when the team's player 0 has sideFlag 1.
						if (game.canvas.movePlan == 11 && game.canvas.players[0].sideFlag == 1) {
							game.canvas.planYDone = true;
							game.canvas.planXDone = true;
						}
					} else if (role != -1) {
						if (!game.canvas.planReady) {
							// Even plans for role ≠ -1: a player already below Y -42500 heads for
							// X ±12820 at Y -47500.
							if (posY < -42500) {
								game.canvas.planY = -47500;
								if (posX > 0) {
									game.canvas.planX = 12820;
								} else {
									game.canvas.planX = -12820;
								}
								game.canvas.planTolX = 600;
								game.canvas.planTolY = 600;
							} else if ((game.canvas.movePlan & 512) != 0) {
								// Bit 512: a 1 in 4 roll, for speed above 4 and |x| above 4820,
								// runs toward ±12000 on the controlled player's side at Y -47700;
								// otherwise toward the centre at Y -43000 with a 6000 X window.
								if (effectiveSpeed > 4 && Math.abs(posX) > 4820 && game.canvas.random.nextInt() % 4 == 0) {
									game.canvas.planY = -47700;
									game.canvas.planTolY = 1800;
									if (game.canvas.players[game.canvas.controlledIndex].posX > 0) {
										game.canvas.planX = 12000;
									} else {
										game.canvas.planX = -12000;
									}
									game.canvas.planTolX = 1200;
								} else {
									game.canvas.planY = -43000;
									game.canvas.planTolY = 1250;
									game.canvas.planX = 0;
									game.canvas.planTolX = 6000;
								}
							} else if ((game.canvas.movePlan & 32) == 0 && (game.canvas.movePlan & 64) == 0) {
								// Without bits 32 and 64 the target is the next zone boundary
								// toward -Y. Example: posY 25000 is above 19400, so planY 0; a
								// target within 600 is pushed 1200 further.
								game.canvas.planTolY = 600;
								if (posY > 34000 - game.canvas.planTolY) {
									game.canvas.planY = 20000;
								} else if (posY > 20000 - game.canvas.planTolY) {
									game.canvas.planY = 0;
								} else if (posY > 0 - game.canvas.planTolY) {
									game.canvas.planY = -20000;
								} else if (posY > -20000 - game.canvas.planTolY) {
									game.canvas.planY = -40300;
								} else {
									game.canvas.planY = -42500;
								}
								if (Math.abs(game.canvas.planY - posY) < game.canvas.planTolY) {
									game.canvas.planY = game.canvas.planY - game.canvas.planTolY - game.canvas.planTolY;
								}
							} else {
								// Bit 32 advances 2500 (5000 when already deep), bit 64 advances
								// 6000 (12000 deep), never past -43500, keeping the home column
								// with a window of half a column.
								if (posY > -40300 - game.canvas.planTolY) {
									if ((game.canvas.movePlan & 32) != 0) {
										game.canvas.planY = posY - 2500;
									} else {
										game.canvas.planY = posY - 6000;
									}
								} else if ((game.canvas.movePlan & 32) != 0) {
									game.canvas.planY = posY - 5000;
								} else {
									game.canvas.planY = posY - 12000;
								}
								if (game.canvas.planY < -43500) {
									game.canvas.planY = -43500;
								}
								game.canvas.planTolY = 600;
								if (slot != -1) {
									game.canvas.planX = -34000 + offsetX;
									// Column width is 68000 / (lineSizes + 1): a line of 3 gives
									// 17000, so the window is 8500.
									game.canvas.planTolX = 68000 / (game.canvas.lineSizes[slot] + 1) / 2;
									game.canvas.planXDone = true;
								} else {
									game.canvas.planX = posX;
								}
							}
							// Bit 16 takes X from the opposing-line player whose column mirrors
							// this one. Example: size 4, posX 0: 34000 / 17000 = 2, so index
							// lineStart + 4 - 2 - 1.
							if ((game.canvas.movePlan & 16) != 0 && slot != -1 && game.canvas.opposingLine[slot] != -1) {
								int slotIdx = game.canvas.lineStart[game.canvas.opposingLine[slot]] + game.canvas.lineSizes[game.canvas.opposingLine[slot]] - (posX + 34000) / (68000 / game.canvas.lineSizes[game.canvas.opposingLine[slot]]) - 1;
								game.canvas.planX = game.canvas.players[slotIdx].posX;
								game.canvas.planTolX = 1500;
								game.canvas.planXDone = true;
							}
							// Bit 4 moves one column toward X 0 and bit 8 one column away (clamped
							// to ±30800), both with an 8000 window; otherwise the home column
							// unless bit 32 or 512.
							if ((game.canvas.movePlan & 4) != 0) {
								game.canvas.planX = -34000 + offsetX;
								if (posX > 0) {
									game.canvas.planX = game.canvas.planX - 68000 / (game.canvas.lineSizes[slot] + 1);
								} else {
									game.canvas.planX = game.canvas.planX + 68000 / (game.canvas.lineSizes[slot] + 1);
								}
								game.canvas.planTolX = 8000;
								game.canvas.planXDone = true;
							} else if ((game.canvas.movePlan & 8) != 0) {
								game.canvas.planX = -34000 + offsetX;
								if (posX > 0) {
									game.canvas.planX = game.canvas.planX + 68000 / (game.canvas.lineSizes[slot] + 1);
									if (game.canvas.planX > 30800) {
										game.canvas.planX = 30800;
									}
								} else {
									game.canvas.planX = game.canvas.planX - 68000 / (game.canvas.lineSizes[slot] + 1);
									if (game.canvas.planX < -30800) {
										game.canvas.planX = -30800;
									}
								}
								game.canvas.planTolX = 8000;
								game.canvas.planXDone = true;
							} else if ((game.canvas.movePlan & 32) == 0 && (game.canvas.movePlan & 512) == 0) {
								game.canvas.planX = -34000 + offsetX;
								game.canvas.planTolX = 68000 / (game.canvas.lineSizes[slot] + 1) / 2;
							}
							game.canvas.planReady = true;
							game.canvas.planUsesX = true;
						}
						// Bit 2 ends the run as soon as the nearest opponent is within a 7000 box.
						if ((game.canvas.movePlan & 2) != 0 && game.canvas.nearestOpponent != -1 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posY - posY) < 7000 && Math.abs(game.canvas.players[game.canvas.nearestOpponent].posX - posX) < 7000) {
							game.canvas.planYDone = true;
							game.canvas.planXDone = true;
						}
						if (game.canvas.movePlan == 512 && game.canvas.planY == -47700 && game.canvas.players[0].sideFlag == 1) {
							game.canvas.planYDone = true;
							game.canvas.planXDone = true;
						}
						// Without bit 1024, a player more than one column width from its home
						// column gives up the plan, so lines do not drift apart.
						if (role != -1 && (game.canvas.movePlan & 1024) == 0 && Math.abs(posX - (-34000 + offsetX)) > 68000 / (game.canvas.lineSizes[slot] + 1)) {
							game.canvas.planYDone = true;
							game.canvas.planXDone = true;
						}
					} else if (!game.canvas.planReady) {
						// Role -1 plans: bit 2 (unless targetsX) finishes immediately; bit 64
						// waits until player 21 is within 3000 of its line's Y.
						if ((game.canvas.movePlan & 2) != 0 && !targetsX) {
							game.canvas.planReady = true;
							game.canvas.planYDone = true;
							game.canvas.planXDone = true;
						} else if ((game.canvas.movePlan & 64) == 0 || Math.abs(game.canvas.players[21].posY - game.canvas.lineY[game.canvas.players[21].slot]) < 3000) {
							if ((game.canvas.movePlan & 16) != 0) {
								game.canvas.planY = game.canvas.lineY[8];
								game.canvas.planTolY = 3000;
							} else if ((game.canvas.movePlan & 8) != 0) {
								game.canvas.planY = 41500;
								game.canvas.planTolY = 600;
							} else {
								game.canvas.planY = 38000;
								game.canvas.planTolY = 600;
							}
							if ((game.canvas.movePlan & 32) != 0) {
								if (posX > 0) {
									game.canvas.planX = -10320;
								} else {
									game.canvas.planX = 10320;
								}
								game.canvas.planTolX = 1000;
								game.canvas.planUsesX = true;
								game.canvas.planReady = true;
							} else {
								game.canvas.planX = posX;
								game.canvas.planTolX = 21820;
								game.canvas.planReady = true;
							}
						}
					}
					// Final steering: each unlocked axis steps toward the target and is marked
					// done when inside its window.
					if (game.canvas.planUsesX) {
						if (!lockedX) {
							if (game.canvas.planX > posX + game.canvas.planTolX) {
								requestMoveX(1);
							} else if (game.canvas.planX < posX - game.canvas.planTolX) {
								requestMoveX(-1);
							} else {
								game.canvas.planXDone = true;
							}
						}
					} else {
						// Plans that do not use X count that axis as done at once.
						game.canvas.planXDone = true;
					}
					if (!lockedY && game.canvas.planReady) {
						if (game.canvas.planY < posY - game.canvas.planTolY) {
							requestMoveY(-1);
						} else if (game.canvas.planY > posY + game.canvas.planTolY) {
							requestMoveY(1);
						} else {
							game.canvas.planYDone = true;
						}
					}
				}
			}
		}
		// Both axes end locked, so later steering in this update leaves this player alone.
		lockedX = true;
		lockedY = true;
	}

	/**
	 * Tracks the owner's Y with a 2000 dead zone, kept within 5000 of its own line and, depending
	 * on side, 2000 short of the other team's defence line; only Y is steered.
	 */
	public final void followOwner() {
		lockedY = true;
		if (game.canvas.players[game.canvas.ballOwner].posY - 2000 > posY && posY < game.canvas.lineY[slot] + 5000 && (side == 1 || posY < game.canvas.defenseLineY[1 - side] - 2000)) {
			requestMoveY(1);
		}
		if (game.canvas.players[game.canvas.ballOwner].posY + 2000 < posY && posY > game.canvas.lineY[slot] - 5000 && (side == 0 || posY > game.canvas.defenseLineY[1 - side] + 2000)) {
			requestMoveY(-1);
		}
	}

	/**
	 * Returns toward the line's Y within 1500 and toward shiftX + offsetX within 3000, without
	 * stepping past X ±30800; locked axes are left alone.
	 */
	public final void holdPosition(int mode) {
		if (!lockedY) {
			if (posY < game.canvas.lineY[slot] - 1500) {
				requestMoveY(1);
			}
			if (posY > game.canvas.lineY[slot] + 1500) {
				requestMoveY(-1);
			}
		}
		if (!lockedX) {
			if (posX < game.canvas.shiftX + offsetX - 3000 && posX < 30800) {
				requestMoveX(1);
			}
			if (posX > game.canvas.shiftX + offsetX + 3000 && posX > -30800) {
				requestMoveX(-1);
			}
		}
	}

	/**
	 * Contact is only tested while an action runs or during state 40, 4 or 8.
	 */
	public final void tryIntercept(int index) {
		if (actionCode != 0 || state == 40 || state == 4 || state == 8) {
			game.canvas.tempX = game.canvas.ball.posX - posX;
			game.canvas.tempY = game.canvas.ball.posY - posY;
			// The ball must be within a 2000 box, pass isNear(2000), and its height must lie from
			// this player's height up to 2205 above.
			if (Math.abs(game.canvas.tempX) < 2000 && Math.abs(game.canvas.tempY) < 2000 && isNear(2000) && game.canvas.ball.height >= height && game.canvas.ball.height <= height + 2205) {
				// Outside the lunge states, the ball is caught if deflected, if the adjusted
				// catchRating beats the ball's skillTier by more than 2, or if it merely matches
				// once 70 plus flightTime has passed since the last touch.
				if (state != 4 && state != 8 && (game.canvas.ballDeflected || fatigueAdjusted(catchRating) > game.canvas.ball.skillTier + 2 || fatigueAdjusted(catchRating) >= game.canvas.ball.skillTier && game.canvas.now > game.canvas.ball.lastTouchTime + 70L + game.canvas.flightTime)) {
					if (side == 0) {
						game.canvas.vibrate(100);
					}
					game.canvas.takeBall(index);
					moveX = 0;
					moveY = 0;
					game.canvas.ballVelX = 0;
					game.canvas.ballVelY = 0;
					game.canvas.ballSpeed = 0;
					// A caught ball that counts as a foul freezes kicking (targetsX) and starts a
					// 10000 foul timer.
					if (game.canvas.checkFoul(index)) {
						targetsX = true;
						game.canvas.foulTimer = 10000;
					} else {
						targetsX = false;
					}
					game.canvas.onBallTaken();
					return;
				}
				if (side == 0) {
					game.canvas.vibrate(100);
				}
				// A touch that is not a catch deflects the ball; in match mode 5 it also starts
				// set piece 11 for the kickoff team, with attackSign +1 or -1 and attackOffset 0
				// or 7.
				if (game.canvas.matchMode == 5 && game.canvas.setPiece != 11) {
					game.canvas.setPiece = 11;
					game.canvas.setPieceStage = 0;
					game.canvas.setPieceTimer = 10000;
					game.canvas.attackingTeam = game.canvas.kickoffTeam;
					game.canvas.attackSign = 1 - 2 * game.canvas.attackingTeam;
					game.canvas.attackOffset = 7 * game.canvas.attackingTeam;
				}
				game.canvas.ballDeflected = true;
				game.canvas.ballLoose = true;
				game.canvas.ballHeld = false;
				game.canvas.lastToucher = index;
				game.canvas.passTarget = -1;
				game.canvas.ballPhase = 0;
				// A mostly vertical ball (|ballVelX| < 6) is turned to 40% of its Y speed
				// sideways, away from its start side, and reversed on Y at 40%; otherwise both
				// keep 45%. Example: (10, -20) becomes (4, 9).
				if (Math.abs(game.canvas.ballVelX) < 6) {
					if (game.canvas.ballStartX > 0) {
						game.canvas.ballVelX = -4 * Math.abs(game.canvas.ballVelY) / 10;
					} else {
						game.canvas.ballVelX = 4 * Math.abs(game.canvas.ballVelY) / 10;
					}
					game.canvas.ballVelY = -4 * game.canvas.ballVelY / 10;
				} else {
					game.canvas.ballVelX = game.canvas.ballVelX * 45 / 100;
					game.canvas.ballVelY = -game.canvas.ballVelY * 45 / 100;
				}
				// Example: height 2200 and previous flightTime 800 give 400 + 400 = 800, flightEnd
				// 2000 and launchTime now - 400.
				int prevFlightTime = game.canvas.flightTime;
				game.canvas.ballSpeed = 5500;
				game.canvas.flightTime = 1000 * game.canvas.ball.height / game.canvas.ballSpeed;
				game.canvas.flightTime = game.canvas.flightTime + prevFlightTime / 2;
				game.canvas.flightEnd = game.canvas.flightTime + game.canvas.flightTime / 2 + game.canvas.flightTime;
				game.canvas.launchTime = game.canvas.now - (game.canvas.flightTime - prevFlightTime / 2);
				// The ball is placed 2000 away along -attackSign, and the start points are
				// back-computed so start + elapsed × velocity still gives the current position.
				game.canvas.ball.posY = posY - game.canvas.attackSign * 2000;
				game.canvas.ballStartX = game.canvas.ball.posX - (int) (game.canvas.now - game.canvas.launchTime) * game.canvas.ballVelX;
				game.canvas.ballStartY = game.canvas.ball.posY - (int) (game.canvas.now - game.canvas.launchTime) * game.canvas.ballVelY;
			}
		}
	}

	public final void keepGoal(int dt) {
		int sideDir;
		// sideDir is +1 for side 0 and -1 for side 1 and is the facing used when diving.
		if (side == 0) {
			sideDir = 1;
		} else {
			sideDir = -1;
		}
		// Once the cooldown has gone negative all movement stops until a new request.
		if (cooldown >= 0) {
			cooldown -= dt;
		} else {
			moveX = 0;
			moveY = 0;
		}
		height = 0;
		if (actionCode == 0) {
			// Reacts to a shot: ball free, other team attacking, ball moving toward this side's
			// goal from beyond the player, and either already in phase 1 or close and central.
			if (game.canvas.ballOwner == -1 && game.canvas.attackingTeam != side && (side == 0 && game.canvas.ballVelY < 0 && game.canvas.ballStartY > posY || side == 1 && game.canvas.ballVelY > 0 && game.canvas.ballStartY < posY) && (game.canvas.ballPhase == 1 || Math.abs(game.canvas.ballShadow.posY - posY) < 10000 && Math.abs(game.canvas.ballShadow.posX) < 12820) && state == 0 && actionCode == 0 && game.canvas.setPiece == 0) {
				// ballVelY is nonzero here because the condition required its sign, so the
				// division is defined.
				int timeToBall = (posY - game.canvas.ball.posY) / game.canvas.ballVelY;
				int interceptX;
				if (game.canvas.directKick) {
					interceptX = 9320;
				} else {
					interceptX = game.canvas.ball.posX + game.canvas.ballVelX * timeToBall;
				}
				if (Math.abs(posX) < 23820 && (side == 0 && posY < -36000 || side == 1 && posY > 36000)) {
					// A phase 1 ball arriving within 610 starts a code 32 sideways dive: stepX = 3
					// × cap - 4, at least 1, so cap 3 gives 5.
					if (game.canvas.ballPhase == 1 && timeToBall < 610) {
						int cap = fatigueAdjusted(catchRating);
						adjustEnergy(catchRating);
						actionCode = 32;
						if (game.canvas.directKick) {
							stepX = 9;
						} else {
							stepX = -4 + 3 * cap;
							if (stepX < 1) {
								stepX = 1;
							}
						}
						// Duration is distance / speed clamped to 1..600, e.g. 2000 away at stepX
						// 5 gives 400; waitTimer keeps that total for updatePosition.
						actionTimer = Math.abs(interceptX - posX) / stepX;
						if (actionTimer > 600) {
							actionTimer = 600;
						}
						if (actionTimer < 1) {
							actionTimer = 1;
						}
						startX = posX;
						startY = posY;
						// A direct kick dives toward aimX, or straight when aimX is 0, and clears
						// directKick; otherwise the sign follows the intercept side.
						if (game.canvas.directKick) {
							if (aimX == -1) {
								actionCode = -actionCode;
								stepX = -stepX;
							}
							if (aimX == 0) {
								stepX = 0;
							}
							game.canvas.directKick = false;
						} else if (interceptX < posX) {
							actionCode = -actionCode;
							stepX = -stepX;
						}
						waitTimer = actionTimer;
						dirY = sideDir;
						if (stepX > 0) {
							dirX = 1;
						} else {
							dirX = -1;
						}
					} else if (game.canvas.ballPhase == 0 && timeToBall < 800 && game.canvas.ballVelY != 0 && game.canvas.launchTime + game.canvas.flightEnd - game.canvas.now + timeToBall > 1700L && (side != game.canvas.attackingTeam || game.canvas.players[game.canvas.kickerIndex].approachMode == 2)) {
						int cap = fatigueAdjusted(catchRating);
						adjustEnergy(catchRating);
						actionCode = 30;
						actionTimer = 500;
						moveX = 0;
						moveY = 0;
						startX = posX;
						startY = posY;
						stepX = (interceptX - posX) / 300;
						if (stepX > cap) {
							stepX = cap;
						}
						if (stepX < -cap) {
							stepX = -cap;
						}
						dirY = sideDir;
						dirX = 1;
						if (interceptX < posX) {
							actionCode = -actionCode;
							dirX = -1;
						}
					}
				}
				// Without a dive the player shuffles toward interceptX with a 500 dead zone inside
				// X ±5320 and steps out toward the ball shadow, staying within Y ±50500.
				if (actionCode == 0) {
					if (!lockedX && (game.canvas.ballVelY != 0 || game.canvas.now > game.canvas.launchTime + game.canvas.flightTime)) {
						if (interceptX < posX - 500 && posX > -5320) {
							requestMoveX(-1);
						}
						if (interceptX > posX + 500 && posX < 5320) {
							requestMoveX(1);
						}
					}
					if (!lockedY && game.canvas.ballPhase == 0 && (game.canvas.ballVelY != 0 || game.canvas.ballDeflected || game.canvas.ballLoose || game.canvas.now > game.canvas.launchTime + game.canvas.flightTime)) {
						if (side == 0 && posY > game.canvas.ballShadow.posY && posY > -50500 || side == 1 && posY < game.canvas.ballShadow.posY && posY < 50500) {
							requestMoveY(-sideDir);
						} else {
							moveY = 0;
						}
					}
				}
				return;
			}
			// A ball from an opposing kicker rolling sideways (ballVelY 0) near this goal line:
			// low balls are chased, far or very high ones are met at a point 400 ticks back.
			if (game.canvas.players[game.canvas.kickerIndex].side != side && game.canvas.ballVelY == 0 && game.canvas.ballVelX != 0 && (side == 0 && game.canvas.ballShadow.posY < -46000 || side == 1 && game.canvas.ballShadow.posY > 46000) && (game.canvas.now > game.canvas.launchTime + game.canvas.flightTime || game.canvas.ballDeflected)) {
				if (game.canvas.ball.height < 3800) {
					moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY);
					return;
				}
				if (Math.abs(game.canvas.ball.posX - posX) > 5000 || Math.abs(game.canvas.ball.posY - posY) > 480 * catchRating || game.canvas.ball.height > 6005) {
					int predX = game.canvas.ballShadow.posX - game.canvas.ballVelX * 400;
					int predY = game.canvas.ballShadow.posY - game.canvas.ballVelY * 400;
					moveTowards(predX, predY);
					resetMoveIfClose(predX, predY);
					return;
				}
				// Otherwise code 33 dives along Y for 960: stepY = 2 × dy / 300 / 3, e.g. dy 900
				// gives 2, capped at ±adjusted catchRating.
				adjustEnergy(catchRating);
				actionCode = 33;
				actionTimer = 960;
				moveX = 0;
				moveY = 0;
				startX = posX;
				startY = posY;
				stepY = 2 * (game.canvas.ball.posY - posY) / 300 / 3;
				if (stepY > fatigueAdjusted(catchRating)) {
					stepY = fatigueAdjusted(catchRating);
				}
				if (stepY < -fatigueAdjusted(catchRating)) {
					stepY = -fatigueAdjusted(catchRating);
				}
				dirY = sideDir;
				if (game.canvas.ball.posY < posY) {
					actionCode = -actionCode;
					dirY = -1;
					return;
				}
			} else {
				// sideFlag 1 or an opponent holding a still ball centrally near goal makes the
				// player rush the ball; a close opponent with fewer than 10 hold ticks triggers a
				// state 8 lunge 2000 ahead of the owner.
				if (sideFlag == 1 || game.canvas.ballSpeed == 0 && game.canvas.attackingTeam != side && game.canvas.ballOwner != -1 && Math.abs(game.canvas.ballShadow.posX) < 12820 && game.canvas.ballShadow.posY * sideDir < -45000) {
					moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY);
					if (game.canvas.ballOwner != -1 && game.canvas.holdTicks < 10 && state == 0 && (side == 0 && game.canvas.ballShadow.posY < posY || side == 1 && game.canvas.ballShadow.posY > posY) && Math.abs(game.canvas.ballShadow.posY - posY) < 7000 && Math.abs(game.canvas.ballShadow.posX - posX) < 3100) {
						startAction(8, 1350, game.canvas.ballShadow.posX - posX, game.canvas.ballShadow.posY - posY + game.canvas.players[game.canvas.ballOwner].dirY * 2000, 2 + 3 * fatigueAdjusted(catchRating));
						if (game.linked && side == 0) {
							nextState = 1;
						} else {
							nextState = 0;
						}
					}
					// sideFlag stays 1 only while an opponent owns the ball within X ±14320; it
					// then keeps the rush going next update.
					if (game.canvas.attackingTeam != side && game.canvas.ballOwner != -1 && Math.abs(game.canvas.ballShadow.posX) <= 14320) {
						sideFlag = 1;
						return;
					}
					sideFlag = 0;
					return;
				}
				// Default position: X at a third of the ball's, clamped to ±4320 with a 1000 dead
				// zone (ball at 9000 gives 3000), and Y out to ±50500.
				if (!lockedX && !lockedY) {
					game.canvas.tempX = game.canvas.ballShadow.posX / 3;
					if (game.canvas.tempX > 4320) {
						game.canvas.tempX = 4320;
					}
					if (game.canvas.tempX < -4320) {
						game.canvas.tempX = -4320;
					}
					if (game.canvas.tempX > posX + 1000) {
						requestMoveX(1);
					} else if (game.canvas.tempX < posX - 1000) {
						requestMoveX(-1);
					} else {
						moveX = 0;
					}
					if (side == 0 && posY > -50500) {
						requestMoveY(-1);
						return;
					}
					if (side == 1 && posY < 50500) {
						requestMoveY(1);
						return;
					}
					moveY = 0;
					// Standing still on the line, the player turns to face the ball.
					if (moveX == 0) {
						setDirectionTo(game.canvas.ball.posX, game.canvas.ball.posY);
					}
				}
			}
		}
	}

	/**
	 * Chases the shadow when more than 4000 behind it (higher Y); when level and within 4000 on X
	 * it keeps moving in its facing direction; otherwise it chases.
	 */
	public final void moveToTarget() {
		if (posY > game.canvas.ballShadow.posY + 4000) {
			moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY);
			return;
		}
		if (posY >= game.canvas.ballShadow.posY - 3000 && Math.abs(game.canvas.ballShadow.posX - posX) <= 4000) {
			if (dirX == 1) {
				requestMoveX(1);
			} else if (dirX == -1) {
				requestMoveX(-1);
			}
			if (dirY == 1) {
				requestMoveY(1);
				return;
			}
			if (dirY == -1) {
				requestMoveY(-1);
			}
			return;
		}
		moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY);
	}

	public final void markOpponent() {
		// While the owner is in state 20, the player stands 3000 beyond the ball along the owner's
		// facing.
		if (game.canvas.players[game.canvas.ballOwner].state == 20) {
			moveTowards(game.canvas.ballShadow.posX + 3000 * game.canvas.players[game.canvas.ballOwner].dirX, game.canvas.ballShadow.posY + 3000 * game.canvas.players[game.canvas.ballOwner].dirY);
			return;
		}
		// The player closes in only when its tackleRating does not beat the owner's skillTier minus
		// triangleDir and the owner is acting or nearly off cooldown. Otherwise it heads straight
		// for the ball.
		if (tackleRating <= game.canvas.players[game.canvas.ballOwner].skillTier - game.canvas.players[game.canvas.ballOwner].triangleDir && (game.canvas.ballShadow.posY <= 36500 || Math.abs(game.canvas.ballShadow.posX) >= 12320) && (Math.abs(game.canvas.players[game.canvas.ballOwner].actionCode) >= 11 || aimY != 1 && game.canvas.players[game.canvas.ballOwner].cooldownTimer <= 50)) {
			// Owner facing -Y: stay 3500 toward +Y of the ball, shifted 2000 toward X 0 when the
			// ball is beyond ±7320.
			if (game.canvas.players[game.canvas.ballOwner].dirY == -1) {
				if (game.canvas.ballShadow.posX > 7320) {
					moveTowards(game.canvas.ballShadow.posX - 2000, game.canvas.ballShadow.posY + 3500);
					return;
				}
				if (game.canvas.ballShadow.posX < -7320) {
					moveTowards(game.canvas.ballShadow.posX + 2000, game.canvas.ballShadow.posY + 3500);
					return;
				}
				moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY + 3500);
				return;
			}
			// Ball wide and beyond Y 29000: a player near the ball moves just behind it and sets
			// aimY to +1 on a roughly 1 in 15 roll; a player further back shadows it on X.
			if (game.canvas.ballShadow.posY > 29000 && Math.abs(game.canvas.ballShadow.posX) > 12320) {
				if (posY <= game.canvas.ballShadow.posY + 2000) {
					if (posY > game.canvas.ballShadow.posY && Math.abs(posX - game.canvas.ballShadow.posX) < 4000) {
						if (game.canvas.random.nextInt() % 15 == 0) {
							aimY = 1;
						} else {
							aimY = -1;
						}
						moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY + 1500);
						return;
					}
					if (game.canvas.ballShadow.posX > 0) {
						moveTowards(game.canvas.ballShadow.posX - 3500, game.canvas.ballShadow.posY + 2500);
						return;
					}
					moveTowards(game.canvas.ballShadow.posX + 3500, game.canvas.ballShadow.posY + 2500);
					return;
				}
				if (game.canvas.ballShadow.posX > 0) {
					if (game.canvas.ballShadow.posX > posX + 2000) {
						requestMoveX(1);
					} else {
						requestMoveX(-1);
					}
				} else if (game.canvas.ballShadow.posX < posX - 2000) {
					requestMoveX(-1);
				} else {
					requestMoveX(1);
				}
				if (posY > game.canvas.ballShadow.posY + 3000) {
					requestMoveY(-1);
					return;
				}
			} else {
				// More than 4500 behind: step diagonally toward the ball.
				if (posY > game.canvas.ballShadow.posY + 4500) {
					if (game.canvas.ballShadow.posX > posX) {
						requestMoveX(1);
					} else {
						requestMoveX(-1);
					}
					requestMoveY(-1);
					return;
				}
				// Just behind and within 4000 on X: mirror the owner's sideways movement 3000 the
				// other way, or keep 2000 to 4000 to the side.
				if (posY > game.canvas.ballShadow.posY && Math.abs(posX - game.canvas.ballShadow.posX) < 4000) {
					if (game.canvas.random.nextInt() % 15 == 0) {
						aimY = 1;
					} else {
						aimY = -1;
					}
					if (game.canvas.players[game.canvas.ballOwner].moveX != 0) {
						moveTowards(game.canvas.ballShadow.posX - 3000 * game.canvas.players[game.canvas.ballOwner].moveX, game.canvas.ballShadow.posY + 2000);
						return;
					}
					if (posX < game.canvas.ballShadow.posX) {
						if (posX < game.canvas.ballShadow.posX - 4000) {
							requestMoveX(1);
						}
						if (posX > game.canvas.ballShadow.posX - 2000) {
							requestMoveX(-1);
							return;
						}
					} else {
						if (posX > game.canvas.ballShadow.posX + 4000) {
							requestMoveX(-1);
						}
						if (posX < game.canvas.ballShadow.posX + 2000) {
							requestMoveX(1);
							return;
						}
					}
				} else {
					// Otherwise take a goal-side spot 2500 toward +Y, offset against the owner's
					// sideways movement, then push toward +Y.
					if (game.canvas.players[game.canvas.ballOwner].moveX == -1) {
						if (posY > game.canvas.ballShadow.posY - 2500 && Math.abs(posX - game.canvas.ballShadow.posX) < 2000) {
							moveTowards(game.canvas.ballShadow.posX + 2500, posY);
							return;
						}
						if (posX < game.canvas.ballShadow.posX - 5000) {
							moveTowards(game.canvas.ballShadow.posX - 4000, game.canvas.ballShadow.posY + 2500);
							return;
						}
						moveTowards(game.canvas.ballShadow.posX + 2500, game.canvas.ballShadow.posY + 2500);
						return;
					}
					if (game.canvas.players[game.canvas.ballOwner].moveX == 1) {
						if (posY > game.canvas.ballShadow.posY - 2500 && Math.abs(posX - game.canvas.ballShadow.posX) < 2000) {
							moveTowards(game.canvas.ballShadow.posX - 2500, posY);
							return;
						}
						if (posX > game.canvas.ballShadow.posX + 5000) {
							moveTowards(game.canvas.ballShadow.posX + 4000, game.canvas.ballShadow.posY + 2500);
							return;
						}
						moveTowards(game.canvas.ballShadow.posX - 2500, game.canvas.ballShadow.posY + 2500);
						return;
					}
					if (posX > game.canvas.ballShadow.posX) {
						moveTowards(game.canvas.ballShadow.posX + 2500, game.canvas.ballShadow.posY + 2500);
					} else {
						moveTowards(game.canvas.ballShadow.posX - 2500, game.canvas.ballShadow.posY + 2500);
					}
					if (posX < game.canvas.ballShadow.posX) {
						if (posX < game.canvas.ballShadow.posX - 3500) {
							requestMoveX(1);
						}
						if (posX > game.canvas.ballShadow.posX - 1500) {
							requestMoveX(-1);
						}
					} else {
						if (posX > game.canvas.ballShadow.posX + 3500) {
							requestMoveX(-1);
						}
						if (posX < game.canvas.ballShadow.posX + 1500) {
							requestMoveX(1);
						}
					}
					requestMoveY(1);
				}
			}
		} else {
			// A player that does not qualify heads straight for the ball and sets aimY -1 when it
			// is at lower Y.
			moveTowards(game.canvas.ballShadow.posX, game.canvas.ballShadow.posY);
			if (posY < game.canvas.ballShadow.posY) {
				aimY = -1;
				return;
			}
		}
	}

	/**
	 * Every move goes through requestMoveX/requestMoveY, so nothing changes while the cooldown
	 * blocks. Dead zones are 1000 for the role -1 player during a kick and for targets within a
	 * 1500 box, tolerance while the owner moves diagonally, and 1500 otherwise.
	 */
	public final void moveTowards(int tx, int ty) {
		int dx = tx - posX;
		int dy = ty - posY;
		// During the owner's state 20, the role -1 player aims its Y at 1500 ahead of the ball
		// along the owner's facing rather than at ty.
		if (role == -1 && game.canvas.ballOwner != -1 && game.canvas.players[game.canvas.ballOwner].state == 20) {
			int dyAim;
			if ((dyAim = game.canvas.ballShadow.posY + 1500 * game.canvas.players[game.canvas.ballOwner].dirY - posY) > 1000) {
				requestMoveY(1);
			} else if (dyAim < -1000) {
				requestMoveY(-1);
			}
			if (dx > 1000) {
				requestMoveX(1);
			}
			if (dx < -1000) {
				requestMoveX(-1);
				return;
			}
		} else if (game.canvas.ballOwner != -1 && game.canvas.players[game.canvas.ballOwner].moveX != 0 && game.canvas.players[game.canvas.ballOwner].moveY != 0) {
			if (ty > posY + tolerance) {
				requestMoveY(1);
			}
			if (ty < posY - tolerance) {
				requestMoveY(-1);
			}
			if (tx > posX + tolerance) {
				requestMoveX(1);
			}
			if (tx < posX - tolerance) {
				requestMoveX(-1);
				return;
			}
		} else if (Math.abs(dx) <= 1500 && Math.abs(dy) <= 1500) {
			if (dy > 1000) {
				requestMoveY(1);
			} else if (dy < -1000) {
				requestMoveY(-1);
			}
			if (dx > 1000) {
				requestMoveX(1);
			}
			if (dx < -1000) {
				requestMoveX(-1);
			}
		} else {
			// Example: dx 1200, dy 3000 takes the far branch, so only Y moves; X stays because
			// 1200 is under 1500.
			if (dy > 1500) {
				requestMoveY(1);
			} else if (dy < -1500) {
				requestMoveY(-1);
			}
			if (dx > 1500) {
				requestMoveX(1);
				return;
			}
			if (dx < -1500) {
				requestMoveX(-1);
				return;
			}
		}
	}

	/**
	 * During a set piece, states 3, 4 and 8 are refused. computeStep leaves its step in the shared
	 * tempX/tempY, read straight away before anything else overwrites them.
	 */
	public final void startAction(int newState, int timer, int dx, int dy, int speed) {
		if (game.canvas.setPiece == 0 || newState != 4 && newState != 8 && newState != 3) {
			moveX = 0;
			moveY = 0;
			game.canvas.computeStep(dx, dy, speed);
			stepX = game.canvas.tempX;
			stepY = game.canvas.tempY;
			startX = posX;
			startY = posY;
			state = newState;
			stateTimer = timer;
		}
	}

	/**
	 * Example with actionDelay 450: a request sets cooldown 450, a second one in the same update
	 * still sees 450 and passes, then after updateState takes 40 (410) further requests wait until
	 * 0.
	 */
	public final void requestMoveX(int dir) {
		if (cooldown <= 0 || cooldown == actionDelay) {
			setMoveX(dir);
			cooldown = actionDelay;
		}
	}

	public final void requestMoveY(int dir) {
		if (cooldown <= 0 || cooldown == actionDelay) {
			setMoveY(dir);
			cooldown = actionDelay;
		}
	}

	/**
	 * Ignored during states or actions; copying both axes into dirX/dirY makes facing equal the
	 * combined movement.
	 */
	public final void setMoveX(int value) {
		if (state == 0 && actionCode == 0) {
			moveX = value;
			dirX = moveX;
			dirY = moveY;
		}
	}

	public final void setMoveY(int value) {
		if (state == 0 && actionCode == 0) {
			moveY = value;
			dirX = moveX;
			dirY = moveY;
		}
	}

	/**
	 * Only a free player off cooldown (or forced), outside set pieces and not frozen by targetsX
	 * can start an action; codes below 11 in size are short 300 pushes.
	 */
	public final void startKick(int kickCode, boolean force) {
		if (state == 0 && (cooldownTimer <= 0 || force) && game.canvas.setPiece == 0 && !targetsX) {
			moveX = 0;
			moveY = 0;
			actionCode = kickCode;
			startX = posX;
			startY = posY;
			cooldownTimer = 2000;
			if (Math.abs(actionCode) < 11) {
				actionTimer = 300;
				cooldownTimer = 300;
				return;
			}
			// Longer actions cost energy of skillTier + 1, or skillTier from tier 5 up.
			if (skillTier < 5) {
				adjustEnergy(skillTier + 1);
			} else {
				adjustEnergy(skillTier);
			}
			// A ±11 sidestep lasts 400 and faces down field (1 - 2 × side) when skillTier is above
			// 1 or there is no Y facing.
			if (Math.abs(actionCode) == 11) {
				actionTimer = 400;
				if (skillTier > 1 || dirY == 0) {
					dirY = 1 - 2 * side;
				}
				dirX = 0;
			}
			if (actionCode == -12) {
				actionTimer = 800;
				dirY = -1 + 2 * side;
				dirX = 0;
			}
			// Codes of 12 and up become 13 for tier 2 or 3, 14 from tier 4, for role ≠ -1; role -1
			// and lower tiers keep 12. All last 1000.
			if (actionCode >= 12) {
				if (skillTier >= 2 && role != -1) {
					if (skillTier < 4) {
						actionCode = 13;
					} else {
						actionCode = 14;
					}
				} else {
					actionCode = 12;
				}
				actionTimer = 1000;
				dirX = 0;
				dirY = 1 - 2 * side;
			}
		}
	}

	public final void updatePosition(int index, int dt) {
		if (actionCode == 0) {
			if (state == 0) {
				int xStep;
				int yStep;
				// Free movement per tick is 4 on one axis and 3 per axis diagonally for the ball
				// owner, 5 and 4 for others. Example: dt 40 straight gives 200 units for a
				// non-owner.
				if (index == game.canvas.ballOwner) {
					xStep = 4;
					yStep = 3;
				} else {
					xStep = 5;
					yStep = 4;
				}
				if (moveX != 0 && moveY == 0) {
					posX += dt * moveX * xStep;
				} else if (moveX == 0 && moveY != 0) {
					posY += dt * moveY * xStep;
				} else if (moveX != 0) {
					posX += dt * moveX * yStep;
					posY += dt * moveY * yStep;
				}
			} else if (state == 50) {
				posX = startX + (300 - stateTimer) * stepX;
				posY = startY + (300 - stateTimer) * stepY;
			} else if (state == 3) {
				if (stateTimer > 666) {
					posX = startX + (1066 - stateTimer) * stepX;
					posY = startY + (1066 - stateTimer) * stepY;
				} else {
					posX = startX + 400 * stepX;
					posY = startY + 400 * stepY;
				}
			} else if (state == 4) {
				if (stateTimer > 833) {
					posX = startX + (1433 - stateTimer) * stepX;
					posY = startY + (1433 - stateTimer) * stepY;
				} else {
					posX = startX + 600 * stepX;
					posY = startY + 600 * stepY;
				}
			} else if (state == 8) {
				if (stateTimer > 1000) {
					posX = startX + (1350 - stateTimer) * stepX;
					posY = startY + (1350 - stateTimer) * stepY;
				} else {
					posX = startX + 350 * stepX;
					posY = startY + 350 * stepY;
				}
			}
		} else {
			// Codes ±1 and ±2 push 3 units per tick opposite to their sign, on X or Y.
			if (Math.abs(actionCode) == 1) {
				if (actionCode > 0) {
					posX = startX - (300 - actionTimer) * 3;
				} else {
					posX = startX + (300 - actionTimer) * 3;
				}
			} else if (Math.abs(actionCode) == 2) {
				if (actionCode > 0) {
					posY = startY - (300 - actionTimer) * 3;
				} else {
					posY = startY + (300 - actionTimer) * 3;
				}
			} else if (Math.abs(actionCode) == 11) {
				if (actionTimer > 150) {
					if (actionCode > 0) {
						posX = startX + (400 - actionTimer) * 15;
					} else {
						posX = startX - (400 - actionTimer) * 15;
					}
					posY = startY;
				} else {
					if (actionCode > 0) {
						posX = startX + 3750;
					} else {
						posX = startX - 3750;
					}
					if (skillTier > 1) {
						posY = startY + dirY * (400 - actionTimer) * 5;
					}
				}
			} else if (actionCode == 12) {
				if (actionTimer > 500) {
					posY = startY + dirY * (1000 - actionTimer) * 2;
					setJumpOffset(500, 150, 200, 3, 1000 - actionTimer);
				} else {
					posY = startY + dirY * 1000;
				}
				if (dt >= actionTimer) {
					game.canvas.ball.height = 0;
					animAccum = 0;
					animStep = 2;
				}
			} else if (actionCode == 13) {
				if (actionTimer < 500) {
					posY = startY + dirY * (500 - actionTimer) * 4;
				}
				if (dt >= actionTimer) {
					game.canvas.ball.height = 0;
				}
			} else if (actionCode == 14) {
				posY = startY + dirY * (1000 - actionTimer) * 3;
				if (dt >= actionTimer) {
					game.canvas.ball.height = 0;
				}
			} else if (actionCode == -12) {
				if (actionTimer > 400) {
					posY = startY + dirY * (800 - actionTimer) * 9;
				} else {
					posY = startY + dirY * 400 * 9;
				}
			} else if (Math.abs(actionCode) == 30) {
				if (dt >= actionTimer) {
					if (actionCode > 0) {
						actionCode = 31;
					} else {
						actionCode = -31;
					}
					actionTimer = 600;
				}
			} else if (Math.abs(actionCode) == 31) {
				posX = startX + (600 - actionTimer) * stepX;
				if (dt >= actionTimer) {
					state = 40;
					stateTimer = 1500;
					moveX = 0;
					moveY = 0;
					height = 0;
				} else {
					setJumpOffset(600, 250, 100, 4, 600 - actionTimer);
				}
			} else if (Math.abs(actionCode) == 32) {
				posX = startX + (waitTimer - actionTimer) * stepX;
				if (dt >= actionTimer) {
					state = 40;
					stateTimer = 1500;
					moveX = 0;
					moveY = 0;
					height = 0;
				} else {
					height = 500;
				}
			} else if (Math.abs(actionCode) == 33) {
				posY = startY + (960 - actionTimer) * stepY;
				if (dt >= actionTimer) {
					state = 40;
					stateTimer = 1500;
					moveX = 0;
					moveY = 0;
					height = 0;
				} else {
					setJumpOffset(960, 400, 160, 4, 960 - actionTimer);
				}
			}
			// The controlled player's facing is mirrored into the control direction, which drawAt
			// mode 9 reads.
			if (index == game.canvas.controlledIndex) {
				game.canvas.controlDirX = dirX;
				game.canvas.controlDirY = dirY;
			}
		}
		// Clamping happens after every kind of move, so scripted paths cannot leave the ±36000 by
		// ±54500 area.
		if (posX > 36000) {
			posX = 36000;
		} else if (posX < -36000) {
			posX = -36000;
		}
		if (posY > 54500) {
			posY = 54500;
		} else if (posY < -54500) {
			posY = -54500;
		}
		tickAction(dt);
	}

	/**
	 * Rises rate × elapsed for ramp ticks, holds 985 for hold ticks, then falls at the same rate.
	 * Example: ramp 350, rate 3, elapsed 100 gives 300.
	 */
	public final void setJumpOffset(int base, int ramp, int hold, int rate, int elapsed) {
		if (elapsed < ramp) {
			height = rate * elapsed;
			return;
		}
		if (elapsed < ramp + hold) {
			height = 985;
			return;
		}
		height = 985 - rate * (elapsed - ramp - hold);
	}

	/**
	 * On expiry a free player resumes moving in its facing direction, except after code -12, and
	 * the action is cleared.
	 */
	public final void tickAction(int dt) {
		if (actionTimer > 0) {
			actionTimer -= dt;
			if (actionTimer <= 0) {
				actionTimer = 0;
				if (state == 0 && actionCode != -12) {
					moveX = dirX;
					moveY = dirY;
				}
				actionCode = 0;
			}
		}
	}

	public final void setTransform(int value) {
		transform = value;
		sprite.setTransform(value);
	}

	public final void setRefPixel(int px, int py) {
		pixelRefX = px;
		pixelRefY = py;
		sprite.defineReferencePixel(px, py);
	}

	/**
	 * Returns 1 only when dirY matches the view direction; a dirY of 0 gives 0.
	 */
	public final int facingSign() {
		if (dirY * game.canvas.viewSign == 1) {
			return 1;
		}
		return 0;
	}

	public final void setFrame(int value) {
		frame = value;
		sprite.setFrame(value);
	}

	/**
	 * Strictly greater means an exact period carries over. Example: period 100, accum 90 plus step
	 * 150 is 240, so two steps and accum 40.
	 */
	public final void advanceAnim(int step, int period) {
		animAccum += step;
		while (animAccum > period) {
			animAccum -= period;
			animStep++;
			if (animStep == animFrames) {
				animStep = 0;
			}
		}
	}

	/**
	 * Only the field changes; paint reads frame directly, while the Sprite keeps its previous
	 * frame.
	 */
	public final void setFrameWithDir(int base) {
		frame = base;
		frame += animStep;
	}

	/**
	 * animStep 0 and 1 add themselves, 2 adds nothing and 3 adds 2; role -1 moves to the frame set
	 * 84 further on.
	 */
	public final void setFrameDirCode(int code) {
		overlayFrame = code;
		if (animStep == 3) {
			overlayFrame += 2;
		} else if (animStep < 2) {
			overlayFrame += animStep;
		}
		if (role == -1) {
			overlayFrame += 84;
		}
	}

	/**
	 * For role -1, codes below 15 shift by 84 and codes above 101 by 12.
	 */
	public final void setFrameCode(int code) {
		overlayFrame = code;
		if (role == -1) {
			if (overlayFrame < 15) {
				overlayFrame += 84;
			}
			if (overlayFrame > 101) {
				overlayFrame += 12;
			}
		}
	}

	// Draws the current frame pixel by pixel, replacing the key colours with this player's palette.
	public final void paint(Graphics graphics) {
		// Skips drawing when the reference point lies outside game.originX..game.viewRight and
		// game.originY..game.viewBottom. A margin of 16 pixels is used horizontally, plus 4 below
		// and 12 above.
		if (refY + 4 > game.originY && refY - 12 < game.viewBottom && refX + 16 > game.originX && refX - 16 < game.viewRight) {
			int frameIdx;
			int[] bitmap;
			// Frames 0 to 59 come from pixelsLow and 60 onward from pixelsHigh.
			if ((frameIdx = frame) > 59) {
				bitmap = game.canvas.pixelsHigh;
				frameIdx -= 60;
			} else {
				bitmap = game.canvas.pixelsLow;
			}
			// Two frames share each 1024-entry block, odd frames starting 32 columns in; rows are
			// 64 entries apart. Example: frame 5 starts at 2 × 1024 + 32 = 2080.
			int offset = (frameIdx >> 1) * 1024 + (frameIdx - ((frameIdx >> 1) << 1)) * 32;
			for (int row = 0; row < 16; row++) {
				for (int col = 0; col < 32; col++) {
					int color;
					// paletteKeys[10] marks transparent pixels, which are skipped; other unmatched
					// colours are drawn unchanged.
					if ((color = bitmap[offset + col]) != game.canvas.paletteKeys[10]) {
						if (color == game.canvas.paletteKeys[0]) {
							color = palette[0];
						} else if (color == game.canvas.paletteKeys[1]) {
							color = palette[1];
						} else if (color == game.canvas.paletteKeys[2]) {
							color = palette[2];
						} else if (color == game.canvas.paletteKeys[3]) {
							color = palette[3];
						} else if (color == game.canvas.paletteKeys[4]) {
							color = palette[4];
						} else if (color == game.canvas.paletteKeys[5]) {
							color = palette[5];
						} else if (color == game.canvas.paletteKeys[6]) {
							color = palette[6];
						} else if (color == game.canvas.paletteKeys[7]) {
							color = palette[7];
						} else if (color == game.canvas.paletteKeys[8]) {
							color = palette[8];
						} else if (color == game.canvas.paletteKeys[9]) {
							color = palette[9];
						}
						graphics.setColor(color);
						// With transform 0 columns run right from refX - pixelRefX; otherwise they
						// run left from refX + pixelRefX, mirroring the frame. Each pixel is a 1 ×
						// 1 fillRect.
						if (transform == 0) {
							graphics.fillRect(refX - pixelRefX + col, refY - pixelRefY + row, 1, 1);
						} else {
							graphics.fillRect(refX + pixelRefX - col, refY - pixelRefY + row, 1, 1);
						}
					}
				}
				offset += 64;
			}
		}
	}

	public final void drawAt(int wx, int wy, int mode, Graphics graphics) {
		// Y is flipped (wy - posY) so higher world Y draws higher on screen, viewSign can turn the
		// whole view round, and 98 world units make one pixel: 9800 to the right is 100 pixels.
		game.canvas.tempX = posX - wx;
		game.canvas.tempY = wy - posY;
		game.canvas.tempX = game.canvas.tempX * game.canvas.viewSign;
		game.canvas.tempY = game.canvas.tempY * game.canvas.viewSign;
		int dxPix = game.canvas.tempX / 98;
		int dyPix = game.canvas.tempY / 98;
		// Modes 0 to 2 draw the body lifted by height / 75: mode 0 through the Sprite, 1
		// recoloured, 2 plus the overlay 12 pixels higher (16 for frame 119). The frame is
		// restored afterwards.
		if (mode >= 0 && mode <= 2) {
			if (height != 0) {
				dyPix -= height / 75;
			}
			setRefPos(game.viewCentreX + dxPix, game.viewCentreY + dyPix);
			if (mode == 0) {
				sprite.paint(graphics);
				return;
			}
			int savedFrame = frame;
			paint(graphics);
			if (mode == 2 && overlayFrame != -1) {
				if (frame == 119) {
					setRefPos(game.viewCentreX + dxPix, game.viewCentreY + dyPix - 16);
				} else {
					setRefPos(game.viewCentreX + dxPix, game.viewCentreY + dyPix - 12);
				}
				setFrame(overlayFrame);
				paint(graphics);
			}
			setFrame(savedFrame);
			return;
		}
		// Mode 5 draws a 14-pixel dark disc at ground level.
		if (mode == 5) {
			graphics.setColor(0x2F2F2F);
			graphics.fillArc(game.viewCentreX + dxPix - 7, game.viewCentreY + dyPix - 7, 14, 14, 0, 360);
			return;
		}
		// Mode 4 draws a ground disc that shrinks as height grows: height 3000 gives pulse 2 and a
		// 6-pixel disc.
		if (mode == 4) {
			int pulse = height / 1500;
			graphics.setColor(0x2F2F2F);
			graphics.fillArc(game.viewCentreX + dxPix - 5 + pulse, game.viewCentreY + dyPix - 5 + pulse, 10 - (pulse << 1), 10 - (pulse << 1), 0, 360);
			return;
		}
		// Modes 10 and 11 draw four corner brackets around the lifted position, blue or white.
		if (mode == 10 || mode == 11) {
			if (mode == 10) {
				graphics.setColor(0x0000FF);
			} else {
				graphics.setColor(0xFFFFFF);
			}
			if (height != 0) {
				dyPix -= height / 75;
			}
			graphics.fillTriangle(game.viewCentreX + dxPix - 18, game.viewCentreY + dyPix - 27, game.viewCentreX + dxPix - 18, game.viewCentreY + dyPix - 21, game.viewCentreX + dxPix - 12, game.viewCentreY + dyPix - 27);
			graphics.fillTriangle(game.viewCentreX + dxPix + 18, game.viewCentreY + dyPix - 27, game.viewCentreX + dxPix + 18, game.viewCentreY + dyPix - 21, game.viewCentreX + dxPix + 12, game.viewCentreY + dyPix - 27);
			graphics.fillTriangle(game.viewCentreX + dxPix + 18, game.viewCentreY + dyPix + 8, game.viewCentreX + dxPix + 18, game.viewCentreY + dyPix + 1, game.viewCentreX + dxPix + 11, game.viewCentreY + dyPix + 8);
			graphics.fillTriangle(game.viewCentreX + dxPix - 18, game.viewCentreY + dyPix + 8, game.viewCentreX + dxPix - 18, game.viewCentreY + dyPix + 1, game.viewCentreX + dxPix - 11, game.viewCentreY + dyPix + 8);
			return;
		}
		if (mode == 13) {
			if (height != 0) {
				dyPix -= height / 75;
			}
			if (game.canvas.attackingTeam == 0) {
				graphics.setColor(0xBBFFFF);
			} else {
				graphics.setColor(0xFFFFBB);
			}
			// triangleDir only changes beyond ±58 pixels and keeps its value between them.
			// sidestepOpponent and markOpponent also read it, so this draw step feeds into
			// those decisions.
			if (dxPix > 58) {
				triangleDir = -1;
			}
			if (dxPix < -58) {
				triangleDir = 1;
			}
			graphics.fillTriangle(game.viewCentreX + dxPix + triangleDir * 11, game.viewCentreY + dyPix - 4, game.viewCentreX + dxPix + triangleDir * 11, game.viewCentreY + dyPix + 4, game.viewCentreX + dxPix + triangleDir * 4, game.viewCentreY + dyPix);
			return;
		}
		// Mode 6 draws a yellow ring only while the ball is free or its owner is in state 20 with
		// a raised approach.
		if (mode == 6) {
			if (game.canvas.ballOwner == -1 || game.canvas.players[game.canvas.ballOwner].state == 20 && game.canvas.players[game.canvas.ballOwner].approachMode != 0) {
				graphics.setColor(0xFFFF00);
				graphics.fillArc(game.viewCentreX + dxPix - 10, game.viewCentreY + dyPix - 10, 20, 20, 0, 360);
				graphics.setColor(0x007700);
				graphics.fillArc(game.viewCentreX + dxPix - 7, game.viewCentreY + dyPix - 7, 14, 14, 0, 360);
				return;
			}
			return;
		}
		if (mode == 7) {
			graphics.setColor(0xFFFF00);
			graphics.fillArc(game.viewCentreX + dxPix - 8, game.viewCentreY + dyPix - 8, 16, 16, 0, 360);
			graphics.setColor(0xFFFFFF);
			graphics.fillArc(game.viewCentreX + dxPix - 5, game.viewCentreY + dyPix - 5, 10, 10, 0, 360);
			return;
		}
		// Mode 9 draws an arrow 18 pixels out along the control direction, 13 on diagonals (3/4 of
		// 18), flipped by viewSign; zero signs count as 1.
		if (mode == 9) {
			int tipX = 18 * game.canvas.controlDirX * game.canvas.viewSign;
			int tipY = -18 * game.canvas.controlDirY * game.canvas.viewSign;
			int sx = game.canvas.controlDirX * game.canvas.viewSign;
			int sy = game.canvas.controlDirY * game.canvas.viewSign;
			if (sx == 0) {
				sx = 1;
			}
			if (sy == 0) {
				sy = 1;
			}
			int tri;
			if (game.canvas.controlDirX == 0) {
				tri = 2;
			} else if (game.canvas.controlDirY == 0) {
				tri = 1;
			} else {
				tri = 3;
				tipX = 3 * tipX / 4;
				tipY = 3 * tipY / 4;
			}
			graphics.setColor(0xFFFF00);
			drawTriangles(game.viewCentreX + dxPix + tipX, game.viewCentreY + dyPix + tipY, sx, sy, tri, graphics);
			return;
		}
		// Off-screen indicator arrow pinned to the view edge.
		if (mode == 8 && (Math.abs(dxPix) > 128 || dyPix > 164 || dyPix < -155)) {
			graphics.setColor(0x0000FF);
			if (dxPix > 120) {
				if (dyPix > 147) {
					drawTriangles(game.viewRight, game.viewBottom, 1, -1, 3, graphics);
					return;
				}
				if (dyPix < -147) {
					drawTriangles(game.viewRight, game.originY, 1, 1, 3, graphics);
					return;
				}
				drawTriangles(game.viewRight, game.viewCentreY + dyPix, 1, 1, 1, graphics);
				return;
			}
			if (dxPix < -120) {
				if (dyPix > 147) {
					drawTriangles(game.originX, game.viewBottom, -1, -1, 3, graphics);
					return;
				}
				if (dyPix < -147) {
					drawTriangles(game.originX, game.originY, -1, 1, 3, graphics);
					return;
				}
				drawTriangles(game.originX, game.viewCentreY + dyPix, -1, 1, 1, graphics);
				return;
			}
			if (dyPix < -139) {
				drawTriangles(game.viewCentreX + dxPix, game.originY, 1, 1, 2, graphics);
			} else if (dyPix > 130) {
				drawTriangles(game.viewCentreX + dxPix, game.viewBottom, 1, -1, 2, graphics);
			}
		}
	}

	/**
	 * Draws two triangles sharing the apex (px, py); sx and sy flip them. Kind 2 points along Y,
	 * kind 1 along X and anything else diagonally.
	 */
	public final void drawTriangles(int px, int py, int sx, int sy, int kind, Graphics graphics) {
		if (kind == 2) {
			graphics.fillTriangle(px, py, px - 5 * sx, py + 10 * sy, px, py + 7 * sy);
			graphics.fillTriangle(px, py, px + 5 * sx, py + 10 * sy, px, py + 7 * sy);
			return;
		}
		if (kind == 1) {
			graphics.fillTriangle(px, py, px - 10 * sx, py - 5 * sy, px - 7 * sx, py);
			graphics.fillTriangle(px, py, px - 10 * sx, py + 5 * sy, px - 7 * sx, py);
			return;
		}
		graphics.fillTriangle(px, py, px - 9 * sx, py + 3 * sy, px - 4 * sx, py + 4 * sy);
		graphics.fillTriangle(px, py, px - 4 * sx, py + 4 * sy, px - 3 * sx, py + 9 * sy);
	}
}
