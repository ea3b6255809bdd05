import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that joins CGFootball, FootballPlayer and LabelList: the loop, the menus, the match
 * (ball, players, rules, set pieces, clock), drawing, sound, saved settings and the Bluetooth link.
 * World units are about 1 mm: the pitch runs x ±34000 and y ±52500, team 0 attacks +Y.
 */
public class GameCanvas extends Canvas implements Runnable
{
	//members
	// states (menus use values below 100)
	static final int MENU = 0;
	static final int OPTIONS = 1;
	static final int TEAMS = 2;
	static final int LINK = 3;
	static final int LINK_WAIT = 4;
	static final int MATCH = 100;
	static final int SHUTDOWN = 101;
	// match screens
	static final int PLAY = 0;
	static final int INTERLUDE = 1;
	static final int RESULT = 2;
	static final int PAUSE = 3;
	// what follows an interlude
	static final int NEXT_KICKOFF = 0;
	static final int NEXT_SHOOTOUT = 1;
	static final int NEXT_RESULT = 2;
	// pitch
	static final int TOUCH_LINE = 34000;
	static final int GOAL_LINE = 52500;
	static final int POST = 5400;
	static final int BAR = 2440;
	static final int HALF_TIME = 90000;
	static final int FOUL_PAUSE_END = 8000;
	// the link's service
	static final String SERVICE = "C6F0075BA11000000000000000000001";
	// formation lines of each team (back, middle, front), their home y for team 0, and the line
	// each one is mapped to by opposingLine
	static final int[][] TEAM_LINES = { { 1, 2, 3 }, { 8, 10, 11 } };
	static final int[] HOME_Y = { -32000, -17000, -5000 };
	static final int[][] OPPOSING = { { 11, 10, 8 }, { 10, 11, 10 } };

	public CGFootball game;
	public MIDlet midlet;
	public int state = MENU;
	public int screen = PLAY;
	public int pausedScreen = PLAY;
	public int connectionCount = 0;
	public boolean blinkOn = false;
	public Sprite[] sprites;
	public int[] paletteKeys = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF, 0xFF800000, 0xFF008000, 0xFF000080, 0xFF808000, 0x00000000 };
	public int[] pixelsLow;
	public int[] pixelsHigh;
	public int viewSign = 1;

	// time, random, scratch
	public long now = 0;
	public int frameTime = 20;
	public Random random = new Random();
	public int tempX;
	public int tempY;

	// players and the indices the AI reads (-1 = none)
	public FootballPlayer[] players = new FootballPlayer[22];
	public int ballOwner = -1;
	public int controlledIndex = 1;
	public int lastToucher = 0;
	public int kickerIndex = 0;
	public int receiverIndex = -1;
	public int challengerIndex = -1;
	public int nearestOpponent = 1;
	public int secondOpponent = 2;
	public int receiver = -1;
	public int passTarget = -1;

	// ball
	public FootballPlayer ball;
	public FootballPlayer ballShadow;
	public FootballPlayer marker;
	public int ballVelX;
	public int ballVelY;
	public int ballSpeed;
	public int flightTime;
	public int flightEnd;
	public long launchTime;
	public int ballStartX;
	public int ballStartY;
	public int ballPhase;
	public boolean ballDeflected;
	public boolean ballLoose;
	public boolean ballHeld;

	// match state, set pieces, skill
	public int setPiece;
	public int setPieceStage;
	public int setPieceTimer;
	public boolean directKick;
	public int matchMode;
	public int kickoffTeam;
	public int attackingTeam;
	public int attackSign = 1;
	public int attackOffset;
	public int foulTimer;
	public int holdTicks;
	public int pressing;
	public int difficulty = 1;
	public int teamSkill;

	// formation lines
	public int[] lineSizes = new int[12];
	public int[] lineStart = new int[12];
	public int[] lineY = new int[12];
	public int[] opposingLine = new int[12];
	public int[] defenseLineY = new int[2];
	public int shiftX = -TOUCH_LINE;

	// the computer's team plan
	public int movePlan;
	public int actionPlan = -1;
	public int dribblePlan;
	public int runPlan;
	public int planX;
	public int planY;
	public int planTolX;
	public int planTolY;
	public boolean planReady;
	public boolean planUsesX;
	public boolean planXDone;
	public boolean planYDone;
	public int aimTargetX;
	public int aimTargetY;
	public boolean aimXSet;
	public boolean aimYSet;
	public boolean receiverPicked;
	public boolean targetPicked;
	public boolean shooting;
	public int turnDelay;

	// input
	public int controlDirX = 0;
	public int controlDirY = 1;
	public boolean keyHeld;
	int heldKeys;
	int keyDirX;
	int keyDirY;
	// the joiner's keys as the host last received them
	int remoteKeys;
	int remoteDirX;
	int remoteDirY;
	boolean remoteHeld;

	// teams
	String[] teamNames;
	int[] teamSkills;
	int[][] teamColours;
	int[][] teamLines;
	int[][] teamTypes;
	int[][] teamSpeeds;
	int[][][] lineTables;
	int homeTeam;
	int awayTeam;
	int chosenTeams;

	// match bookkeeping
	int previousOwner = -1;
	int prevBallX;
	int prevBallY;
	int heightPeak;
	int heightFrom;
	long heightStart;
	boolean deflectHandled;
	boolean dribbleAsked;
	boolean[] tackleTried = new boolean[22];
	int[] chaser = new int[2];
	int[] closer = new int[2];
	int[] supporter = new int[2];
	int fouledTeam;
	int foulX;
	int foulY;
	boolean foulPenalty;
	int[] shootGoals = new int[2];
	int[] shootTaken = new int[2];
	int attemptTime;
	int screenTimer;
	int interludeNext;
	String message = "";
	int firstKickoff;
	int camX;
	int camY;

	// menus
	LabelList mainMenu;
	LabelList optionsMenu;
	LabelList teamList;
	LabelList linkMenu;
	LabelList pauseMenu;

	// resources
	Image playerImage;
	Image ballImage;
	Player whistlePlayer;
	Player musicPlayer;
	int blinkTimer;

	// link play
	StreamConnectionNotifier notifier;
	StreamConnection connection;
	DataInputStream linkIn;
	DataOutputStream linkOut;
	boolean joiner;
	boolean ballInFlight;
	// the joiner's search for the host; null once it is cancelled
	LinkThread search;
	//methods
	public GameCanvas(CGFootball game, MIDlet midlet)
	{
		this.game = game;
		this.midlet = midlet;
		setFullScreenMode(true);
		loadSettings();
		loadResources();
		loadTeams();
		for (int i = 0; i < 22; i++)
		{
			players[i] = new FootballPlayer(playerImage, 32, 16, game);
			players[i].allocateTables();
			players[i].setRefPixel(16, 15);
			players[i].side = i < 11 ? 0 : 1;
		}
		ball = new FootballPlayer(ballImage, 8, 8, game);
		ballShadow = new FootballPlayer(ballImage, 8, 8, game);
		marker = new FootballPlayer(ballImage, 8, 8, game);
		ball.setRefPixel(4, 4);
		for (int i = 0; i < 12; i++)
		{
			lineSizes[i] = 1;
		}
		mainMenu = new LabelList(game, 4, 60, 120, 4, 0, 24, 0);
		mainMenu.setLabel(1, "PLAY");
		mainMenu.setLabel(2, "LINK PLAY");
		mainMenu.setLabel(3, "OPTIONS");
		mainMenu.setLabel(4, "EXIT");
		optionsMenu = new LabelList(game, 4, 24, 120, 3, 0, 24, 0);
		setOptionLabels();
		teamList = new LabelList(game, teamNames.length, 60, 170, 5, 0, 24, 0);
		for (int i = 0; i < teamNames.length; i++)
		{
			teamList.setLabel(i + 1, teamNames[i]);
		}
		linkMenu = new LabelList(game, 3, 60, 120, 3, 0, 24, 0);
		linkMenu.setLabel(1, "HOST");
		linkMenu.setLabel(2, "JOIN");
		linkMenu.setLabel(3, "BACK");
		pauseMenu = new LabelList(game, 2, 60, 140, 2, 0, 24, 0);
		pauseMenu.setLabel(1, "CONTINUE");
		pauseMenu.setLabel(2, "QUIT");
		setView(getWidth(), getHeight());
		playMusic();
		new Thread(this).start();
	}

	// ---------------------------------------------------------------- resources and settings

	void loadResources()
	{
		try
		{
			Image font = Image.createImage("/font.png");
			sprites = new Sprite[4];
			sprites[3] = new Sprite(font, 8, 10);
			sprites[3].defineReferencePixel(0, 0);
			playerImage = Image.createImage("/players.png");
			ballImage = Image.createImage("/ball.png");
		}
		catch (IOException e)
		{
			throw new RuntimeException("missing image: " + e.getMessage());
		}
		// Frames 0-59 fill the first 480 rows of the 64-wide sheet, frames 60 and up the rest.
		pixelsLow = new int[64 * 480];
		pixelsHigh = new int[64 * (playerImage.getHeight() - 480)];
		playerImage.getRGB(pixelsLow, 0, 64, 0, 0, 64, 480);
		playerImage.getRGB(pixelsHigh, 0, 64, 0, 480, 64, playerImage.getHeight() - 480);
		whistlePlayer = createSound("/whistle.wav");
		musicPlayer = createSound("/music.wav");
		if (musicPlayer != null)
		{
			musicPlayer.setLoopCount(-1);
		}
	}

	Player createSound(String name)
	{
		try
		{
			Player p = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/x-wav");
			p.realize();
			return p;
		}
		catch (Throwable e)
		{
			// A device without sound stays quiet.
			return null;
		}
	}

	/**
	 * Reads teams.txt: TEAM lines give a team each, TABLE lines the AI tables of one kind of
	 * line (0 keeper, 1 back, 2 middle, 3 front).
	 */
	void loadTeams()
	{
		Vector lines = new Vector();
		try
		{
			InputStream in = getClass().getResourceAsStream("/teams.txt");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = in.read()) != -1)
			{
				if (c == '\n')
				{
					lines.addElement(line.toString().trim());
					line.setLength(0);
				}
				else
				{
					line.append((char) c);
				}
			}
			lines.addElement(line.toString().trim());
			in.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException("missing teams.txt");
		}
		int count = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			if (((String) lines.elementAt(i)).startsWith("TEAM;"))
			{
				count++;
			}
		}
		teamNames = new String[count];
		teamSkills = new int[count];
		teamColours = new int[count][];
		teamLines = new int[count][];
		teamTypes = new int[count][];
		teamSpeeds = new int[count][];
		lineTables = new int[4][][];
		int team = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			String[] fields = split((String) lines.elementAt(i), ';');
			if (fields[0].equals("TEAM"))
			{
				teamNames[team] = fields[1];
				teamSkills[team] = Integer.parseInt(fields[2]);
				teamColours[team] = numbers(fields[3], 16);
				teamLines[team] = numbers(fields[4], 10);
				teamTypes[team] = numbers(fields[5], 10);
				teamSpeeds[team] = numbers(fields[6], 10);
				team++;
			}
			else if (fields[0].equals("TABLE"))
			{
				lineTables[Integer.parseInt(fields[1])] = new int[][] { numbers(fields[2], 10), numbers(fields[3], 10), numbers(fields[4], 10), numbers(fields[5], 10) };
			}
		}
	}

	static String[] split(String text, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++)
		{
			if (i == text.length() || text.charAt(i) == separator)
			{
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	static int[] numbers(String text, int radix)
	{
		String[] parts = split(text, ',');
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			result[i] = Integer.parseInt(parts[i].trim(), radix);
		}
		return result;
	}

	void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("CGFootball", true);
			if (store.getNumRecords() > 0)
			{
				byte[] data = store.getRecord(1);
				difficulty = data[0];
				game.soundOn = data[1] != 0;
				game.musicOn = data[2] != 0;
			}
			else
			{
				game.soundOn = true;
				game.musicOn = true;
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			game.soundOn = true;
			game.musicOn = true;
		}
	}

	public void saveData()
	{
		byte[] data = { (byte) difficulty, (byte) (game.soundOn ? 1 : 0), (byte) (game.musicOn ? 1 : 0) };
		try
		{
			RecordStore store = RecordStore.openRecordStore("CGFootball", true);
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	void playMusic()
	{
		if (musicPlayer != null && game.musicOn && state != MATCH)
		{
			try
			{
				musicPlayer.start();
			}
			catch (Exception e)
			{
			}
		}
	}

	void stopMusic()
	{
		if (musicPlayer != null)
		{
			try
			{
				musicPlayer.stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	void whistle()
	{
		if (whistlePlayer != null && game.soundOn)
		{
			try
			{
				whistlePlayer.stop();
				whistlePlayer.setMediaTime(0);
				whistlePlayer.start();
			}
			catch (Exception e)
			{
			}
		}
	}

	public void stopAll()
	{
		stopMusic();
		if (whistlePlayer != null)
		{
			try
			{
				whistlePlayer.stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	public void releaseResources()
	{
		if (whistlePlayer != null)
		{
			whistlePlayer.close();
		}
		if (musicPlayer != null)
		{
			musicPlayer.close();
		}
		whistlePlayer = null;
		musicPlayer = null;
		playerImage = null;
		ballImage = null;
	}

	public void vibrate(int ms)
	{
		Display.getDisplay(midlet).vibrate(ms);
	}

	void setView(int w, int h)
	{
		game.originX = 0;
		game.originY = 0;
		game.viewRight = w;
		game.viewBottom = h;
		game.viewCentreX = w / 2;
		game.viewCentreY = h / 2;
		game.highlightX = 16;
		game.highlightWidth = w - 32;
	}

	protected void sizeChanged(int w, int h)
	{
		setView(w, h);
	}

	// ---------------------------------------------------------------- loop and keys

	public void run()
	{
		long last = System.currentTimeMillis();
		while (state != SHUTDOWN)
		{
			long start = System.currentTimeMillis();
			int dt = (int) (start - last);
			last = start;
			if (game.canvas == this)
			{
				synchronized (this)
				{
					update(dt);
				}
				repaint();
			}
			long spent = System.currentTimeMillis() - start;
			try
			{
				Thread.sleep(Math.max(5, 40 - spent));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	void update(int dt)
	{
		blinkTimer += dt;
		if (blinkTimer >= 300)
		{
			blinkTimer = 0;
			blinkOn = !blinkOn;
		}
		if (game.resumed)
		{
			// Back from a pause: the match shows its pause screen, elsewhere the screen goes on.
			if (state == MATCH && !joiner)
			{
				// pauseApp saw PAUSE when the user's pause came first; savedScreen keeps the
				// screen that pause covered.
				if (pausedScreen != PAUSE)
				{
					game.savedScreen = pausedScreen;
				}
				screen = PAUSE;
			}
			game.paused = false;
			game.resumed = false;
		}
		if (state == LINK_WAIT && screenTimer > 0)
		{
			// A link message that ends by itself, back to the LINK PLAY menu.
			screenTimer -= dt;
			if (screenTimer <= 0)
			{
				state = LINK;
			}
		}
		if (dt > 60)
		{
			dt = 60;
		}
		if (dt < 1)
		{
			dt = 1;
		}
		if (state == MATCH && !game.paused)
		{
			if (joiner)
			{
				sendKeys();
			}
			else
			{
				updateMatch(dt);
			}
		}
	}

	void updateMatch(int dt)
	{
		if (screen == PLAY)
		{
			tickMatch(dt);
		}
		else if (screen == INTERLUDE)
		{
			screenTimer -= dt;
			if (screenTimer <= 0)
			{
				endInterlude();
			}
		}
		if (connectionCount > 0)
		{
			sendSnapshot();
		}
	}

	protected void keyPressed(int keyCode)
	{
		synchronized (this)
		{
			handleKey(keyCode, true);
		}
	}

	protected void keyReleased(int keyCode)
	{
		synchronized (this)
		{
			handleKey(keyCode, false);
		}
	}

	/**
	 * Number keys 2/4/6/8/5/1 stand for UP/LEFT/RIGHT/DOWN/FIRE/GAME_A; # and the right soft key
	 * pause the match.
	 */
	int actionOf(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM2:
				return UP;
			case KEY_NUM8:
				return DOWN;
			case KEY_NUM4:
				return LEFT;
			case KEY_NUM6:
				return RIGHT;
			case KEY_NUM5:
				return FIRE;
			case KEY_NUM1:
				return GAME_A;
			case KEY_POUND:
			case -7:
				return -1;
		}
		try
		{
			return getGameAction(keyCode);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	static int keyBit(int action)
	{
		switch (action)
		{
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
		}
		return 0;
	}

	void handleKey(int keyCode, boolean pressed)
	{
		int action = actionOf(keyCode);
		int bit = keyBit(action);
		if (bit != 0)
		{
			heldKeys = pressed ? heldKeys | bit : heldKeys & ~bit;
			keyDirX = ((heldKeys & 8) != 0 ? 1 : 0) - ((heldKeys & 4) != 0 ? 1 : 0);
			keyDirY = ((heldKeys & 1) != 0 ? 1 : 0) - ((heldKeys & 2) != 0 ? 1 : 0);
			keyHeld = heldKeys != 0;
		}
		if (joiner)
		{
			// The joiner only sends its keys; FIRE and GAME_A travel as bits 16 and 32.
			if (action == FIRE)
			{
				heldKeys = pressed ? heldKeys | 16 : heldKeys & ~16;
			}
			if (action == GAME_A)
			{
				heldKeys = pressed ? heldKeys | 32 : heldKeys & ~32;
			}
			if (pressed && (action == -1 || state != MATCH && action == FIRE))
			{
				// The joiner leaves with the pause key, or FIRE while it waits.
				disconnect();
			}
			return;
		}
		if (state == MATCH)
		{
			matchKey(action, pressed, false);
			return;
		}
		if (!pressed)
		{
			return;
		}
		LabelList list = currentList();
		if (list != null && action == UP)
		{
			list.selectPrevious();
		}
		else if (list != null && action == DOWN)
		{
			list.selectNext();
		}
		else if (action == FIRE)
		{
			choose();
		}
	}

	LabelList currentList()
	{
		switch (state)
		{
			case MENU:
				return mainMenu;
			case OPTIONS:
				return optionsMenu;
			case TEAMS:
				return teamList;
			case LINK:
				return linkMenu;
		}
		return null;
	}

	void choose()
	{
		if (state == MENU)
		{
			switch (mainMenu.getSelectedIndex())
			{
				case 1:
					chosenTeams = 0;
					state = TEAMS;
					break;
				case 2:
					linkMenu.setSelectedIndex(1);
					state = LINK;
					break;
				case 3:
					optionsMenu.setSelectedIndex(1);
					state = OPTIONS;
					break;
				case 4:
					game.destroyApp(true);
					game.notifyDestroyed();
					break;
			}
		}
		else if (state == OPTIONS)
		{
			switch (optionsMenu.getSelectedIndex())
			{
				case 1:
					difficulty = (difficulty + 1) % 3;
					break;
				case 2:
					game.soundOn = !game.soundOn;
					break;
				case 3:
					game.musicOn = !game.musicOn;
					if (game.musicOn)
					{
						playMusic();
					}
					else
					{
						stopMusic();
					}
					break;
				case 4:
					state = MENU;
					break;
			}
			setOptionLabels();
		}
		else if (state == TEAMS)
		{
			if (chosenTeams == 0)
			{
				homeTeam = teamList.getSelectedIndex() - 1;
				chosenTeams = 1;
			}
			else
			{
				awayTeam = teamList.getSelectedIndex() - 1;
				startMatch(homeTeam, awayTeam);
			}
		}
		else if (state == LINK)
		{
			switch (linkMenu.getSelectedIndex())
			{
				case 1:
					host();
					break;
				case 2:
					join();
					break;
				case 3:
					state = MENU;
					break;
			}
		}
		else if (state == LINK_WAIT)
		{
			disconnect();
		}
	}

	void setOptionLabels()
	{
		String[] levels = { "EASY", "NORMAL", "HARD" };
		optionsMenu.setLabel(1, "DIFFICULTY " + levels[difficulty]);
		optionsMenu.setLabel(2, "SOUND " + (game.soundOn ? "ON" : "OFF"));
		optionsMenu.setLabel(3, "MUSIC " + (game.musicOn ? "ON" : "OFF"));
		optionsMenu.setLabel(4, "BACK");
	}

	/**
	 * Keys in the match. remote marks the joiner's keys, which steer remoteIndex (team 1); the
	 * local user steers controlledIndex (team 0).
	 */
	void matchKey(int action, boolean pressed, boolean remote)
	{
		if (!pressed)
		{
			return;
		}
		if (!remote && action == -1 && screen != PAUSE)
		{
			game.savedScreen = screen;
			screen = PAUSE;
			pauseMenu.setSelectedIndex(1);
			return;
		}
		if (!remote && screen == PAUSE)
		{
			if (action == UP)
			{
				pauseMenu.selectPrevious();
			}
			else if (action == DOWN)
			{
				pauseMenu.selectNext();
			}
			else if (action == FIRE && pauseMenu.getSelectedIndex() == 1)
			{
				screen = game.savedScreen;
			}
			else if (action == FIRE)
			{
				endMatch();
			}
			return;
		}
		if (!remote && action == FIRE && screen == INTERLUDE)
		{
			screenTimer = 0;
			return;
		}
		if (!remote && action == FIRE && screen == RESULT)
		{
			endMatch();
			return;
		}
		if (screen != PLAY || foulTimer > 0)
		{
			return;
		}
		int index = remote ? game.remoteIndex : controlledIndex;
		if (index < 0 || (action != FIRE && action != GAME_A))
		{
			return;
		}
		FootballPlayer p = players[index];
		if (setPiece != 0)
		{
			// The taker kicks toward the marker: a penalty is a shot, the rest are passes.
			if (index == ballOwner && setPieceStage == 1 && p.state == 0 && action == FIRE)
			{
				startWindUp(p, directKick ? 23 : 22);
			}
			return;
		}
		if (index == ballOwner)
		{
			if (p.state != 0 || p.actionCode != 0)
			{
				return;
			}
			if (action == FIRE)
			{
				receiver = facedTeamMate(index);
				if (receiver != -1)
				{
					aimTargetX = players[receiver].posX;
					aimTargetY = players[receiver].posY;
					aimXSet = true;
					aimYSet = true;
				}
				shooting = false;
				startWindUp(p, 22);
			}
			else
			{
				// A shot: at the goal when facing it, else a hard kick along the facing.
				int attack = 1 - 2 * p.side;
				if (p.dirY == attack)
				{
					aimTargetX = p.dirX * 3500;
					aimTargetY = attack * 57000;
				}
				else
				{
					aimTargetX = p.posX + p.dirX * 30000;
					aimTargetY = p.posY + p.dirY * 30000;
				}
				aimXSet = true;
				aimYSet = true;
				shooting = p.dirY == attack;
				receiver = -1;
				startWindUp(p, 23);
			}
		}
		else if (p.state == 0 && p.actionCode == 0)
		{
			// Tackles toward the ball: FIRE slides, GAME_A stands.
			if (action == FIRE)
			{
				p.startAction(4, 1433, ball.posX - p.posX, ball.posY - p.posY, 6);
			}
			else
			{
				p.startAction(3, 1066, ball.posX - p.posX, ball.posY - p.posY, 3);
			}
		}
	}

	void startWindUp(FootballPlayer p, int next)
	{
		p.state = 20;
		p.stateTimer = 450;
		p.nextState = next;
		p.approachMode = 0;
		p.moveX = 0;
		p.moveY = 0;
		p.aimX = p.dirX;
		p.aimY = p.dirY;
	}

	/**
	 * The team-mate most nearly in the player's facing, nearest first among those within about
	 * 45 degrees of it.
	 */
	int facedTeamMate(int index)
	{
		FootballPlayer p = players[index];
		int base = p.side * 11;
		int best = -1;
		int bestScore = Integer.MIN_VALUE;
		int length = p.dirX != 0 && p.dirY != 0 ? 1414 : 1000;
		for (int j = base; j < base + 11; j++)
		{
			if (j == index)
			{
				continue;
			}
			int dx = players[j].posX - p.posX;
			int dy = players[j].posY - p.posY;
			int dist = distance(dx, dy) + 1;
			int cosine = (int) (((long) dx * p.dirX + (long) dy * p.dirY) * 1000000L / ((long) dist * length));
			int score = cosine > 700 ? 1000000 - dist : cosine - 1000;
			if (score > bestScore)
			{
				bestScore = score;
				best = j;
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- helpers the players call

	public int isqrt(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		return (int) Math.sqrt(n);
	}

	static int distance(int dx, int dy)
	{
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 * A per-ms step of length speed toward (dx, dy), left in tempX/tempY; (0, 0) gives no step.
	 */
	public void computeStep(int dx, int dy, int speed)
	{
		int length = distance(dx, dy);
		if (length == 0)
		{
			tempX = 0;
			tempY = 0;
			return;
		}
		tempX = (int) ((long) dx * speed / length);
		tempY = (int) ((long) dy * speed / length);
	}

	/**
	 * The outfield player of the given team, other than the ball owner, nearest to the ball: the
	 * receiver a throw-in is aimed at.
	 */
	public int findPlayer(int team)
	{
		return nearestOf(team, ball.posX, ball.posY, ballOwner);
	}

	public void takeBall(int index)
	{
		previousOwner = ballOwner;
		if (ballOwner != index)
		{
			holdTicks = 0;
		}
		ballOwner = index;
		lastToucher = index;
		ball.lastTouchTime = now;
		ballDeflected = false;
		ballLoose = false;
		ballHeld = true;
		deflectHandled = false;
		directKick = false;
		ballVelX = 0;
		ballVelY = 0;
		ballSpeed = 0;
		ballPhase = 0;
		passTarget = -1;
		ball.height = 0;
	}

	/**
	 * A tackle from behind is a foul: the tackler started on the side the previous owner's back
	 * faces. Records the spot and whether it lies in the fouler's own area.
	 */
	public boolean checkFoul(int index)
	{
		if (previousOwner == -1 || previousOwner == index)
		{
			return false;
		}
		FootballPlayer victim = players[previousOwner];
		FootballPlayer tackler = players[index];
		if (victim.side == tackler.side || (tackler.state != 3 && tackler.state != 4))
		{
			return false;
		}
		if ((tackler.startX - victim.posX) * victim.dirX + (tackler.startY - victim.posY) * victim.dirY >= 0)
		{
			return false;
		}
		fouledTeam = victim.side;
		foulX = victim.posX;
		foulY = victim.posY;
		foulPenalty = inOwnArea(tackler.side, foulX, foulY);
		return true;
	}

	static boolean inOwnArea(int side, int x, int y)
	{
		return Math.abs(x) < 23820 && (side == 0 ? y <= -36000 : y >= 36000);
	}

	public void onBallTaken()
	{
		FootballPlayer p = players[ballOwner];
		setAttackingTeam(p.side);
		receiver = -1;
		if (ballOwner == previousOwner)
		{
			return;
		}
		if (p.side == 0)
		{
			controlledIndex = ballOwner;
		}
		else if (game.linked)
		{
			game.remoteIndex = ballOwner;
		}
		if (ballOwner == receiverIndex && dribblePlan != 0)
		{
			// The first touch the receiver picked as the ball came.
			p.dirX = p.aimX;
			p.dirY = p.aimY;
		}
		dribblePlan = 0;
		receiverIndex = -1;
		p.queuedState = 0;
		if (p.side == 1)
		{
			p.pickMovePlan(-1);
		}
	}

	void setAttackingTeam(int team)
	{
		attackingTeam = team;
		attackSign = 1 - 2 * team;
		attackOffset = 7 * team;
	}

	// ---------------------------------------------------------------- match set-up

	void startMatch(int home, int away)
	{
		homeTeam = home;
		awayTeam = away;
		setupTeam(0, home);
		setupTeam(1, away);
		game.scoreHome = 0;
		game.scoreAway = 0;
		game.gameTime = 0;
		shootGoals[0] = 0;
		shootGoals[1] = 0;
		shootTaken[0] = 0;
		shootTaken[1] = 0;
		matchMode = 0;
		foulTimer = 0;
		viewSign = 1;
		state = MATCH;
		screen = PLAY;
		stopMusic();
		firstKickoff = Math.abs(random.nextInt() % 2);
		kickoffTeam = firstKickoff;
		startKickoff();
	}

	void setupTeam(int team, int index)
	{
		int base = team * 11;
		teamSkill = teamSkills[index];
		int next = base + 1;
		for (int k = 0; k < 3; k++)
		{
			int line = TEAM_LINES[team][k];
			int size = teamLines[index][k];
			lineSizes[line] = size;
			lineStart[line] = next;
			opposingLine[line] = OPPOSING[team][k];
			for (int position = 1; position <= size; position++)
			{
				FootballPlayer p = players[next];
				p.slot = line;
				p.sideFlag = position;
				p.offsetX = position * 68000 / (size + 1);
				fillTables(p, k + 1);
				next++;
			}
		}
		FootballPlayer keeper = players[base];
		keeper.slot = -1;
		keeper.sideFlag = 0;
		keeper.offsetX = TOUCH_LINE;
		fillTables(keeper, 0);
		for (int i = base; i < base + 11; i++)
		{
			FootballPlayer p = players[i];
			int type = teamTypes[index][i - base];
			p.side = team;
			p.role = i == base ? -1 : type;
			p.catchRating = 0;
			p.energy = 150;
			p.setRole(type, teamSpeeds[index][i - base]);
			p.power = 1000 * teamSpeeds[index][i - base];
			p.updateSpeed();
			for (int c = 0; c < 10; c++)
			{
				p.palette[c] = teamColours[index][c];
			}
		}
	}

	void fillTables(FootballPlayer p, int kind)
	{
		int[][] tables = lineTables[kind];
		System.arraycopy(tables[0], 0, p.dribbleTable, 0, 14);
		System.arraycopy(tables[1], 0, p.moveTable, 0, 21);
		System.arraycopy(tables[2], 0, p.passTable, 0, 21);
		System.arraycopy(tables[3], 0, p.randomPicks, 0, 2);
	}

	/**
	 * Home y of a player's line for the ball at ballY: the lines shift with the ball.
	 */
	int homeY(FootballPlayer p, int ballY)
	{
		if (p.slot == -1)
		{
			return (2 * p.side - 1) * 50000;
		}
		int k = p.slot == TEAM_LINES[p.side][0] ? 0 : p.slot == TEAM_LINES[p.side][1] ? 1 : 2;
		int y = (1 - 2 * p.side) * HOME_Y[k] + ballY * 3 / 5;
		return Math.max(-47000, Math.min(47000, y));
	}

	void updateLines()
	{
		for (int team = 0; team < 2; team++)
		{
			for (int k = 0; k < 3; k++)
			{
				int line = TEAM_LINES[team][k];
				lineY[line] = homeY(players[lineStart[line]], ballShadow.posY);
			}
			defenseLineY[team] = lineY[TEAM_LINES[team][0]];
		}
		shiftX = -TOUCH_LINE + ballShadow.posX / 3;
	}

	void resetPlayer(FootballPlayer p)
	{
		p.state = 0;
		p.stateTimer = 0;
		p.actionCode = 0;
		p.actionTimer = 0;
		p.moveX = 0;
		p.moveY = 0;
		p.height = 0;
		p.cooldown = 0;
		p.cooldownTimer = 0;
		p.queuedState = 0;
		p.targetsX = false;
		p.nextState = 0;
		p.approachMode = 0;
	}

	void startKickoff()
	{
		int taker = kickoffTeam * 11 + 10;
		startSetPiece(1, kickoffTeam, 0, 0, taker, false);
		whistle();
	}

	/**
	 * Stage 0 places the players and the ball (the taker at the ball, the others at their lines
	 * and at least 9150 away if they defend); stage 1 has the taker aim and kick.
	 */
	void startSetPiece(int kind, int team, int x, int y, int taker, boolean penalty)
	{
		setPiece = kind;
		setPieceStage = 0;
		setPieceTimer = 1500;
		planYDone = false;
		aimXSet = false;
		aimYSet = false;
		shooting = false;
		receiver = -1;
		receiverIndex = -1;
		passTarget = -1;
		dribblePlan = 0;
		foulTimer = 0;
		attemptTime = 0;
		for (int i = 0; i < 22; i++)
		{
			FootballPlayer p = players[i];
			resetPlayer(p);
			p.posX = p.slot == -1 ? 0 : -TOUCH_LINE + p.offsetX;
			p.posY = homeY(p, kind == 1 ? 0 : y);
			if (kind == 1 && p.slot != -1)
			{
				// A kick-off keeps each team in its own half, the defenders outside the circle.
				if ((1 - 2 * p.side) * p.posY > -1000)
				{
					p.posY = (2 * p.side - 1) * 1000;
				}
				if (p.side != team && Math.abs(p.posY) < 9500)
				{
					p.posY = (2 * p.side - 1) * 9500;
				}
			}
			if (penalty && p.slot != -1 && (y > 0 ? p.posY > 35000 : p.posY < -35000))
			{
				// A penalty clears the area.
				p.posY = y > 0 ? 35000 : -35000;
			}
			p.dirX = 0;
			p.dirY = 1 - 2 * p.side;
			if (p.side != team)
			{
				int dx = p.posX - x;
				int dy = p.posY - y;
				int d = distance(dx, dy);
				if (d < 9150)
				{
					p.posX = d == 0 ? x : x + (int) ((long) dx * 9150 / d);
					p.posY = d == 0 ? y + 9150 * (2 * p.side - 1) : y + (int) ((long) dy * 9150 / d);
				}
			}
			p.posX = Math.max(-36000, Math.min(36000, p.posX));
			p.posY = Math.max(-54500, Math.min(54500, p.posY));
		}
		if (penalty)
		{
			FootballPlayer keeper = players[(1 - team) * 11];
			keeper.posX = 0;
			keeper.posY = (1 - 2 * team) * (GOAL_LINE - 1000);
			// The keeper guesses a side to dive to.
			keeper.aimX = random.nextInt() % 2;
		}
		FootballPlayer p = players[taker];
		p.posX = x;
		p.posY = y - (1 - 2 * team) * 500;
		ball.posX = x;
		ball.posY = y;
		prevBallX = x;
		prevBallY = y;
		ballShadow.posX = x;
		ballShadow.posY = y;
		takeBall(taker);
		onBallTaken();
		directKick = penalty;
		// The marker starts 12000 ahead of the ball, or in the goal for a penalty.
		marker.posX = penalty ? 0 : x / 2;
		marker.posY = penalty ? (1 - 2 * team) * (GOAL_LINE + 1000) : Math.max(-48000, Math.min(48000, y + (1 - 2 * team) * 12000));
		if (team == 0)
		{
			controlledIndex = taker;
		}
		updateLines();
	}

	/**
	 * The outfield player of the team, other than skip, nearest to (x, y): the taker of a
	 * throw-in, corner or free kick.
	 */
	int nearestOf(int team, int x, int y, int skip)
	{
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int i = team * 11 + 1; i < team * 11 + 11; i++)
		{
			int d = distance(players[i].posX - x, players[i].posY - y);
			if (i != skip && d < bestDist)
			{
				bestDist = d;
				best = i;
			}
		}
		return best;
	}

	void endMatch()
	{
		if (connectionCount > 0)
		{
			disconnect();
		}
		state = MENU;
		screen = PLAY;
		playMusic();
	}

	// ---------------------------------------------------------------- the tick

	/**
	 * One match tick of dt ms: ball, states, the figures the AI reads, each player's routine,
	 * movement and interception, loose balls and tackles, kicks, then the rules.
	 */
	public void tickMatch(int dt)
	{
		frameTime = dt;
		now += dt;
		if (foulTimer > 0)
		{
			foulTimer -= dt;
			if (foulTimer <= FOUL_PAUSE_END)
			{
				foulTimer = 0;
				startFoulKick();
			}
			return;
		}
		if (setPiece != 0)
		{
			setPieceTimer -= dt;
			if (setPieceStage == 0 && setPieceTimer <= 0)
			{
				setPieceStage = 1;
				setPieceTimer = 6000;
			}
			if (setPieceStage == 1 && ownerSteered())
			{
				marker.posX += 11 * dt * steerDirX();
				marker.posY += 11 * dt * steerDirY();
			}
		}
		else if (matchMode != 5)
		{
			game.gameTime += dt;
		}
		else
		{
			attemptTime += dt;
		}
		moveBall();
		for (int i = 0; i < 22; i++)
		{
			players[i].updateState(i, dt);
		}
		updateFigures();
		for (int i = 0; i < 22; i++)
		{
			if (players[i].slot == -1)
			{
				runRoutine(i, dt);
			}
		}
		for (int i = 0; i < 22; i++)
		{
			if (players[i].slot != -1)
			{
				runRoutine(i, dt);
			}
		}
		for (int i = 0; i < 22; i++)
		{
			players[i].updatePosition(i, dt);
			if (i != ballOwner && (ballOwner == -1 || players[ballOwner].side != players[i].side))
			{
				players[i].tryIntercept(i);
			}
			if (players[i].queuedState != 0)
			{
				players[i].startX = players[i].posX;
				players[i].startY = players[i].posY;
			}
		}
		handleDeflection();
		placeHeldBall();
		takeLooseBall();
		resolveTackles();
		releaseRemoteKick();
		for (int i = 0; i < 22; i++)
		{
			if (i == ballOwner && (players[i].state == 21 || players[i].state == 24))
			{
				launchKick(i);
			}
		}
		checkBall();
		checkKeeperHold();
		checkClock();
		animate(dt);
	}

	/**
	 * The ball: held at its owner's feet, else in flight from ballStart with ballVel and a height
	 * curve over flightTime, then bouncing and rolling to rest at launchTime + flightEnd.
	 * ballShadow is where a flying ball will land, and the ball's ground point otherwise.
	 */
	void moveBall()
	{
		prevBallX = ball.posX;
		prevBallY = ball.posY;
		if (ballOwner != -1)
		{
			placeHeldBall();
			return;
		}
		if (ballVelX == 0 && ballVelY == 0 && ballSpeed == 0)
		{
			ball.height = 0;
			ballShadow.posX = ball.posX;
			ballShadow.posY = ball.posY;
			return;
		}
		long t = now - launchTime;
		if (t >= flightEnd)
		{
			ball.posX = ballStartX + flightEnd * ballVelX;
			ball.posY = ballStartY + flightEnd * ballVelY;
			ball.height = 0;
			ballVelX = 0;
			ballVelY = 0;
			ballSpeed = 0;
			ballShadow.posX = ball.posX;
			ballShadow.posY = ball.posY;
			return;
		}
		ball.posX = ballStartX + (int) t * ballVelX;
		ball.posY = ballStartY + (int) t * ballVelY;
		ball.height = heightAt(t);
		if (t < flightTime)
		{
			ballShadow.posX = ballStartX + flightTime * ballVelX;
			ballShadow.posY = ballStartY + flightTime * ballVelY;
		}
		else
		{
			ballShadow.posX = ball.posX;
			ballShadow.posY = ball.posY;
		}
	}

	/**
	 * A parabola up to heightPeak over flightTime (after a deflection a straight fall from
	 * heightFrom), then one bounce of a quarter of the peak over a third of the roll.
	 */
	int heightAt(long t)
	{
		if (t < flightTime)
		{
			if (heightFrom > 0)
			{
				long left = launchTime + flightTime - now;
				long span = launchTime + flightTime - heightStart;
				return span <= 0 ? 0 : (int) (heightFrom * left / span);
			}
			return (int) (4L * heightPeak * t * (flightTime - t) / ((long) flightTime * flightTime));
		}
		int bounce = (flightEnd - flightTime) / 3;
		long b = t - flightTime;
		if (heightPeak > 1000 && b < bounce)
		{
			return (int) ((long) heightPeak * b * (bounce - b) / ((long) bounce * bounce));
		}
		return 0;
	}

	void placeHeldBall()
	{
		if (ballOwner == -1)
		{
			return;
		}
		FootballPlayer p = players[ballOwner];
		ball.posX = p.posX + p.dirX * 400;
		ball.posY = p.posY + p.dirY * 400;
		ball.height = 0;
		ballShadow.posX = ball.posX;
		ballShadow.posY = ball.posY;
	}

	/**
	 * Figures the AI reads: the kicker, time on the ball, team-0 players nearest the ball, the
	 * challenger of a pass, line positions, and who of each team chases, closes and supports.
	 */
	void updateFigures()
	{
		if (ballOwner != -1)
		{
			kickerIndex = ballOwner;
			holdTicks++;
		}
		int first = -1;
		int second = -1;
		int firstDist = Integer.MAX_VALUE;
		int secondDist = Integer.MAX_VALUE;
		for (int i = 0; i < 11; i++)
		{
			int d = distance(players[i].posX - ballShadow.posX, players[i].posY - ballShadow.posY);
			if (d < firstDist)
			{
				second = first;
				secondDist = firstDist;
				first = i;
				firstDist = d;
			}
			else if (d < secondDist)
			{
				second = i;
				secondDist = d;
			}
		}
		nearestOpponent = first;
		secondOpponent = second;
		pressing = ballOwner > 10 && firstDist < 5000 && players[first].state == 0 ? 1 : 0;
		challengerIndex = receiverIndex == -1 ? -1 : nearestOf(1 - players[receiverIndex].side, ballShadow.posX, ballShadow.posY, -1);
		updateLines();
		for (int team = 0; team < 2; team++)
		{
			chaser[team] = -1;
			supporter[team] = -1;
			int best = Integer.MAX_VALUE;
			int next = Integer.MAX_VALUE;
			for (int i = team * 11 + 1; i < team * 11 + 11; i++)
			{
				FootballPlayer p = players[i];
				if (p.state != 0 && p.state != 20)
				{
					continue;
				}
				int d = distance(p.posX - ballShadow.posX, p.posY - ballShadow.posY);
				if (d < best)
				{
					supporter[team] = chaser[team];
					next = best;
					chaser[team] = i;
					best = d;
				}
				else if (d < next)
				{
					supporter[team] = i;
					next = d;
				}
			}
			closer[team] = chaser[team];
		}
		// Without the ball, control follows the team-0 player nearest to it; in link play the
		// joiner's remoteIndex follows the team-1 player nearest to it the same way.
		if ((ballOwner == -1 || ballOwner > 10) && setPiece == 0)
		{
			controlledIndex = followBall(controlledIndex, 0);
		}
		if (game.linked && ballOwner <= 10)
		{
			game.remoteIndex = followBall(game.remoteIndex, 1);
		}
		// The team-0 closer is the nearest player not steered by the user.
		if (closer[0] == controlledIndex)
		{
			closer[0] = supporter[0];
		}
		if (game.linked && closer[1] == game.remoteIndex)
		{
			closer[1] = supporter[1];
		}
	}

	/**
	 * The steered player of a team hands over to the team's chaser once idle and at least 1500
	 * further from the ball.
	 */
	int followBall(int current, int team)
	{
		int next = chaser[team];
		FootballPlayer c = players[current];
		if (next == -1 || next == current || c.state != 0 || c.actionCode != 0)
		{
			return current;
		}
		FootballPlayer n = players[next];
		return distance(n.posX - ballShadow.posX, n.posY - ballShadow.posY) + 1500 < distance(c.posX - ballShadow.posX, c.posY - ballShadow.posY) ? next : current;
	}

	boolean steered(int i)
	{
		return i == controlledIndex || game.linked && i == game.remoteIndex;
	}

	boolean ownerSteered()
	{
		return ballOwner != -1 && steered(ballOwner);
	}

	int steerDirX()
	{
		return ballOwner == controlledIndex ? keyDirX : remoteDirX;
	}

	int steerDirY()
	{
		return ballOwner == controlledIndex ? keyDirY : remoteDirY;
	}

	void runRoutine(int i, int dt)
	{
		FootballPlayer p = players[i];
		if (setPiece != 0 || matchMode == 5)
		{
			// In set pieces only the computer's taker plans; in the shoot-out the keepers wait.
			if (i == ballOwner && setPieceStage == 1 && !steered(i))
			{
				p.planTeamMove(0);
			}
			else if (setPiece == 0 && p.slot == -1)
			{
				p.keepGoal(dt);
			}
			return;
		}
		if (i == controlledIndex)
		{
			steer(p, keyDirX, keyDirY, keyHeld);
			return;
		}
		if (game.linked && i == game.remoteIndex)
		{
			steer(p, remoteDirX, remoteDirY, remoteHeld);
			return;
		}
		if (i == ballOwner)
		{
			p.planTeamMove(0);
			return;
		}
		if (p.slot == -1)
		{
			p.keepGoal(dt);
			return;
		}
		if (ballOwner == -1)
		{
			if (i == chaser[p.side] || i == receiverIndex)
			{
				p.chaseBall(i);
			}
			else if (i == supporter[1])
			{
				p.moveToTarget();
			}
			else
			{
				p.holdPosition(0);
			}
			if (i == receiverIndex && p.side == 1 && !dribbleAsked && distance(p.posX - ball.posX, p.posY - ball.posY) < 8000)
			{
				dribbleAsked = true;
				dribblePlan = 1;
				p.pickDribble(challengerIndex == -1 ? 10000 : distance(players[challengerIndex].posX - ball.posX, players[challengerIndex].posY - ball.posY));
			}
			return;
		}
		if (players[ballOwner].side != p.side && i == closer[p.side])
		{
			// markOpponent keeps its player on the side of the +Y goal, team 1's: team 0's closer
			// runs it turned round.
			if (p.side == 0)
			{
				turnRound(p);
			}
			p.markOpponent();
			if (p.side == 0)
			{
				turnRound(p);
			}
			queueTackle(p);
			return;
		}
		p.followOwner();
		p.holdPosition(0);
	}

	/**
	 * Mirrors, across the halfway line, what markOpponent reads and sets: the carrier's facing,
	 * the ball, and the closer p.
	 */
	void turnRound(FootballPlayer p)
	{
		players[ballOwner].dirY = -players[ballOwner].dirY;
		ballShadow.posY = -ballShadow.posY;
		p.posY = -p.posY;
		p.dirY = -p.dirY;
		p.moveY = -p.moveY;
		p.aimY = -p.aimY;
	}

	/**
	 * The player closing the carrier queues a tackle, with its step prepared, that updateState
	 * starts on the next tick.
	 */
	void queueTackle(FootballPlayer p)
	{
		int dx = ball.posX - p.posX;
		int dy = ball.posY - p.posY;
		FootballPlayer owner = players[ballOwner];
		if (p.state != 0 || p.queuedState != 0 || Math.abs(dx) > 2200 || Math.abs(dy) > 2200 || random.nextInt() % (24 - 8 * difficulty) != 0)
		{
			return;
		}
		// Mostly not from behind the carrier, where a tackle is a foul.
		if ((p.posX - owner.posX) * owner.dirX + (p.posY - owner.posY) * owner.dirY < 0 && random.nextInt() % 4 != 0)
		{
			return;
		}
		boolean slide = difficulty > 0 && random.nextInt() % 3 == 0;
		p.queuedState = slide ? 4 : 3;
		p.queuedTimer = slide ? 1433 : 1066;
		computeStep(dx, dy, slide ? 6 : 3);
		p.stepX = tempX;
		p.stepY = tempY;
	}

	/**
	 * The steered player follows the keys; let go, it stops.
	 */
	void steer(FootballPlayer p, int dx, int dy, boolean held)
	{
		if (p.state != 0 || p.actionCode != 0)
		{
			return;
		}
		if (held)
		{
			p.setMoveX(dx);
			p.setMoveY(dy);
			if (p == players[controlledIndex])
			{
				controlDirX = dx;
				controlDirY = dy;
			}
		}
		else
		{
			p.moveX = 0;
			p.moveY = 0;
		}
	}

	/**
	 * A deflection (tryIntercept) makes the ball loose: an owner loses it and stumbles, and the
	 * ball is pushed along the deflector's step. A sliding tackle from behind is a foul.
	 */
	void handleDeflection()
	{
		if (!ballDeflected || deflectHandled)
		{
			return;
		}
		deflectHandled = true;
		heightFrom = ball.height;
		heightStart = now;
		receiverIndex = -1;
		if (ballOwner != -1)
		{
			FootballPlayer victim = players[ballOwner];
			FootballPlayer tackler = players[lastToucher];
			previousOwner = ballOwner;
			ballOwner = -1;
			ballHeld = false;
			victim.state = 2;
			victim.stateTimer = 500;
			victim.moveX = 0;
			victim.moveY = 0;
			ballVelX = tackler.stepX;
			ballVelY = tackler.stepY;
			ballSpeed = 1;
			heightPeak = 0;
			flightTime = 0;
			flightEnd = 500;
			launchTime = now;
			ballStartX = ball.posX;
			ballStartY = ball.posY;
			if (checkFoul(lastToucher))
			{
				foulTimer = 10000;
			}
		}
	}

	/**
	 * A free low ball is taken by the nearest player who can reach it along its path this tick.
	 * A ball at rest is taken from up to 1450: players stop each axis within 1000 of it.
	 */
	void takeLooseBall()
	{
		if (ballOwner != -1 || ball.height > 700 || now - launchTime < flightTime / 2)
		{
			// A lofted ball cannot be taken while it rises.
			return;
		}
		int best = -1;
		int bestDist = ballSpeed == 0 ? 1450 : 900;
		for (int i = 0; i < 22; i++)
		{
			FootballPlayer p = players[i];
			int s = p.state;
			if (s != 0 && s != 3 && s != 4 && s != 8 && s != 40 || i == kickerIndex && now - launchTime < 300)
			{
				continue;
			}
			int d = pathDistance(p.posX, p.posY);
			if (d < bestDist)
			{
				bestDist = d;
				best = i;
			}
		}
		if (best != -1)
		{
			takeBall(best);
			onBallTaken();
		}
	}

	/**
	 * Distance from (x, y) to the ball's path since the last tick.
	 */
	int pathDistance(int x, int y)
	{
		long sx = ball.posX - prevBallX;
		long sy = ball.posY - prevBallY;
		long length = sx * sx + sy * sy;
		long t = length == 0 ? 0 : ((x - prevBallX) * sx + (y - prevBallY) * sy) * 1000 / length;
		t = Math.max(0, Math.min(1000, t));
		return distance(x - prevBallX - (int) (sx * t / 1000), y - prevBallY - (int) (sy * t / 1000));
	}

	/**
	 * A standing tackle (state 3) that reaches the carrier's ball wins it when the tackler's
	 * tackle rating and a roll beat the carrier's dribble rating; one try per tackle.
	 */
	void resolveTackles()
	{
		for (int i = 0; i < 22; i++)
		{
			FootballPlayer p = players[i];
			if (p.state != 3)
			{
				tackleTried[i] = false;
				continue;
			}
			if (tackleTried[i] || ballOwner == -1 || players[ballOwner].side == p.side || distance(ball.posX - p.posX, ball.posY - p.posY) > 1000)
			{
				continue;
			}
			tackleTried[i] = true;
			FootballPlayer owner = players[ballOwner];
			if (p.fatigueAdjusted(p.tackleRating) + Math.abs(random.nextInt() % 4) >= owner.skillTier + Math.abs(random.nextInt() % 3))
			{
				owner.state = 2;
				owner.stateTimer = 500;
				owner.moveX = 0;
				owner.moveY = 0;
				takeBall(i);
				if (checkFoul(i))
				{
					foulTimer = 10000;
				}
				onBallTaken();
			}
		}
	}

	/**
	 * The kick of a player whose wind-up has become state 21 (24 for a throw-in): toward the
	 * marker in set pieces (the computer's penalty to the side its taker picked in aimX), else
	 * the aimed point, the receiver or along the aim. nextState 23 is a shot or hard kick; a shot
	 * is in phase 1.
	 */
	void launchKick(int i)
	{
		FootballPlayer p = players[i];
		boolean hard = p.nextState == 23;
		int tx;
		int ty;
		if (setPiece != 0)
		{
			tx = marker.posX + (directKick && !steered(i) ? p.aimX * 3500 : 0);
			ty = marker.posY;
		}
		else if (aimXSet && aimYSet)
		{
			tx = aimTargetX;
			ty = aimTargetY;
		}
		else if (aimXSet)
		{
			tx = aimTargetX;
			ty = p.posY + p.aimY * Math.abs(tx - p.posX);
		}
		else if (aimYSet)
		{
			ty = aimTargetY;
			tx = p.posX + p.aimX * Math.abs(ty - p.posY);
		}
		else if (!hard && receiver != -1 && receiver != i && players[receiver].side == p.side)
		{
			tx = players[receiver].posX;
			ty = players[receiver].posY;
		}
		else
		{
			int aimX = p.aimX == 0 && p.aimY == 0 ? p.dirX : p.aimX;
			int aimY = p.aimX == 0 && p.aimY == 0 ? p.dirY : p.aimY;
			tx = p.posX + aimX * (hard ? 40000 : 15000);
			ty = p.posY + aimY * (hard ? 40000 : 15000);
		}
		boolean shot = shooting || hard && (directKick || Math.abs(ty) > GOAL_LINE && Math.abs(tx) < 12000);
		if (hard)
		{
			// Kicks go astray by up to a twentieth of their length, less for better kickers.
			int d = distance(tx - ball.posX, ty - ball.posY);
			int spread = d * (5 - Math.min(4, p.skillTier)) / 100 + 1;
			tx += random.nextInt() % spread;
		}
		int dx = tx - ball.posX;
		int dy = ty - ball.posY;
		int d = Math.max(1, distance(dx, dy));
		ballStartX = ball.posX;
		ballStartY = ball.posY;
		heightFrom = 0;
		if (hard)
		{
			int time = Math.max(1, d / (28 + 2 * p.skillTier));
			flightTime = time;
			flightEnd = time * 3 / 2;
			heightPeak = shot ? 500 + Math.abs(random.nextInt() % 1500) : 2500;
		}
		else if (d < 20000 && setPiece != 2)
		{
			flightTime = 0;
			flightEnd = 300 + d / 25;
			heightPeak = 0;
		}
		else
		{
			flightTime = setPiece == 2 ? 300 + d / 20 : 600 + d / 40;
			flightEnd = flightTime * 5 / 4;
			heightPeak = Math.min(5000, 1500 + d / 12);
		}
		int travel = flightTime > 0 ? flightTime : flightEnd;
		ballVelX = (dx + (dx > 0 ? travel : -travel) / 2) / travel;
		ballVelY = (dy + (dy > 0 ? travel : -travel) / 2) / travel;
		ballSpeed = flightTime > 0 ? Math.max(1, 2000 * heightPeak / flightTime) : Math.max(1, d * 1000 / travel);
		launchTime = now;
		ballPhase = shot ? 1 : 0;
		ballOwner = -1;
		ballHeld = false;
		ballDeflected = false;
		ballLoose = false;
		deflectHandled = false;
		kickerIndex = i;
		lastToucher = i;
		receiverIndex = !hard && receiver != -1 && receiver != i && players[receiver].side == p.side ? receiver : -1;
		passTarget = receiverIndex;
		dribbleAsked = false;
		dribblePlan = 0;
		ball.lastTouchTime = now;
		ball.skillTier = p.skillTier;
		ball.approachMode = p.approachMode;
		if (setPiece != 0)
		{
			setPiece = 0;
			setPieceStage = 0;
			attemptTime = 0;
		}
		receiver = -1;
		aimXSet = false;
		aimYSet = false;
		shooting = false;
	}

	// ---------------------------------------------------------------- rules

	/**
	 * Goals, and the ball leaving the pitch: throw-ins, corners and goal kicks.
	 */
	void checkBall()
	{
		if (screen != PLAY)
		{
			return;
		}
		if (matchMode == 5 && (setPiece == 11 || setPiece == 0 && (ballOwner != -1 || ballSpeed == 0 || attemptTime > 4000)))
		{
			// The attempt is over: saved (a deflection sets 11, a catch gives the keeper the ball),
			// stopped, or too long.
			endAttempt(false);
			return;
		}
		if (setPiece != 0)
		{
			return;
		}
		int x = ball.posX;
		int y = ball.posY;
		if (Math.abs(y) > GOAL_LINE)
		{
			// The +Y end is team 1's, the -Y end team 0's.
			int defender = y > 0 ? 1 : 0;
			if (Math.abs(x) < POST && ball.height < BAR)
			{
				goal(1 - defender);
			}
			else if (matchMode == 5)
			{
				endAttempt(false);
			}
			else if (players[lastToucher].side == defender)
			{
				int taker = nearestOf(1 - defender, x, y, -1);
				startSetPiece(3, 1 - defender, x > 0 ? TOUCH_LINE - 500 : 500 - TOUCH_LINE, y > 0 ? GOAL_LINE - 500 : 500 - GOAL_LINE, taker, false);
				whistle();
			}
			else
			{
				startSetPiece(4, defender, x > 0 ? 6000 : -6000, y > 0 ? GOAL_LINE - 5000 : 5000 - GOAL_LINE, defender * 11, false);
				whistle();
			}
		}
		else if (Math.abs(x) > TOUCH_LINE)
		{
			int team = 1 - players[lastToucher].side;
			int spotX = x > 0 ? TOUCH_LINE : -TOUCH_LINE;
			startSetPiece(2, team, spotX, y, nearestOf(team, spotX, y, -1), false);
			whistle();
		}
	}

	/**
	 * A keeper holding the ball in its own area after a catch or a dive clears it as set piece 5.
	 */
	void checkKeeperHold()
	{
		if (screen != PLAY || setPiece != 0 || matchMode == 5 || ballOwner == -1 || players[ballOwner].slot != -1)
		{
			return;
		}
		FootballPlayer keeper = players[ballOwner];
		if ((keeper.targetsX || keeper.state == 40) && inOwnArea(keeper.side, keeper.posX, keeper.posY))
		{
			startSetPiece(5, keeper.side, keeper.posX, keeper.posY, ballOwner, false);
		}
	}

	void startFoulKick()
	{
		whistle();
		int spotY = foulPenalty ? (1 - 2 * fouledTeam) * (GOAL_LINE - 11000) : foulY;
		int spotX = foulPenalty ? 0 : foulX;
		startSetPiece(6, fouledTeam, spotX, spotY, nearestOf(fouledTeam, spotX, spotY, -1), foulPenalty);
	}

	void goal(int team)
	{
		whistle();
		if (matchMode == 5)
		{
			endAttempt(true);
			return;
		}
		if (team == 0)
		{
			game.scoreHome++;
		}
		else
		{
			game.scoreAway++;
		}
		kickoffTeam = 1 - team;
		interlude("GOAL", 2000, NEXT_KICKOFF);
	}

	void interlude(String text, int time, int next)
	{
		message = text;
		screen = INTERLUDE;
		screenTimer = time;
		interludeNext = next;
		ballOwner = -1;
		ballVelX = 0;
		ballVelY = 0;
		ballSpeed = 0;
	}

	void endInterlude()
	{
		screen = PLAY;
		if (interludeNext == NEXT_KICKOFF)
		{
			startKickoff();
		}
		else if (interludeNext == NEXT_SHOOTOUT)
		{
			startAttempt();
		}
		else
		{
			screen = RESULT;
		}
	}

	void checkClock()
	{
		if (screen != PLAY || matchMode == 5)
		{
			return;
		}
		if (matchMode == 0 && game.gameTime >= HALF_TIME)
		{
			whistle();
			matchMode = 1;
			kickoffTeam = 1 - firstKickoff;
			interlude("HALF TIME", 3000, NEXT_KICKOFF);
		}
		else if (matchMode == 1 && game.gameTime >= 2 * HALF_TIME)
		{
			whistle();
			if (game.scoreHome == game.scoreAway)
			{
				matchMode = 5;
				kickoffTeam = 0;
				interlude("PENALTIES", 3000, NEXT_SHOOTOUT);
			}
			else
			{
				matchMode = 2;
				screen = RESULT;
			}
		}
	}

	/**
	 * One penalty of the shoot-out: the teams take turns through kickoffTeam, each with its
	 * outfield players in turn.
	 */
	void startAttempt()
	{
		int team = kickoffTeam;
		int taker = team * 11 + 10 - shootTaken[team] % 10;
		startSetPiece(6, team, 0, (1 - 2 * team) * (GOAL_LINE - 11000), taker, true);
	}

	/**
	 * Five penalties each, then one each until one side leads.
	 */
	void endAttempt(boolean scored)
	{
		int team = kickoffTeam;
		shootTaken[team]++;
		if (scored)
		{
			shootGoals[team]++;
		}
		int rounds = Math.max(5, Math.max(shootTaken[0], shootTaken[1]));
		int left0 = rounds - shootTaken[0];
		int left1 = rounds - shootTaken[1];
		boolean decided = shootGoals[0] + left0 < shootGoals[1] || shootGoals[1] + left1 < shootGoals[0] || shootTaken[0] >= 5 && shootTaken[0] == shootTaken[1] && shootGoals[0] != shootGoals[1];
		kickoffTeam = 1 - team;
		interlude(scored ? "GOAL" : "MISSED", 1500, decided ? NEXT_RESULT : NEXT_SHOOTOUT);
	}

	// ---------------------------------------------------------------- animation and drawing

	/**
	 * Legs frames 0-19 (four steps for up, down, side, up-diagonal, down-diagonal), body frames
	 * 20-39 through setFrameDirCode, and poses 40-43 through setFrameCode.
	 */
	void animate(int dt)
	{
		for (int i = 0; i < 22; i++)
		{
			FootballPlayer p = players[i];
			if (p.moveX != 0 || p.moveY != 0 || p.actionCode != 0)
			{
				p.advanceAnim(dt, 120);
			}
			else
			{
				p.animStep = 0;
			}
			int dx = p.dirX * viewSign;
			int base;
			if (p.dirY == 0)
			{
				base = 8;
			}
			else if (p.facingSign() == 1)
			{
				base = dx == 0 ? 0 : 12;
			}
			else
			{
				base = dx == 0 ? 4 : 16;
			}
			p.setTransform(dx < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
			p.setFrameWithDir(base);
			if (p.state == 3 || p.state == 4 || p.state == 8)
			{
				p.setFrameCode(40);
			}
			else if (p.state == 20 || p.state == 21 || p.state == 24)
			{
				p.setFrameCode(41);
			}
			else if (p.state == 5 || p.state == 6 || p.state == 40 || p.state == 2)
			{
				p.setFrameCode(42);
			}
			else if (Math.abs(p.actionCode) >= 30)
			{
				p.setFrameCode(43);
			}
			else
			{
				p.setFrameDirCode(20 + base);
			}
		}
	}

	protected void paint(Graphics g)
	{
		synchronized (this)
		{
			if (state == SHUTDOWN || sprites == null)
			{
				return;
			}
			int w = getWidth();
			int h = getHeight();
			if (state == MATCH)
			{
				drawMatch(g, w, h);
				return;
			}
			g.setColor(0x5A9A4A);
			g.fillRect(0, 0, w, h);
			g.setColor(0xD8E8D0);
			g.fillRect(8, 40, w - 16, h - 60);
			game.drawText(g, "CG FOOTBALL", w / 2, 56, Graphics.HCENTER);
			if (state == MENU)
			{
				mainMenu.paintList(g);
			}
			else if (state == OPTIONS)
			{
				optionsMenu.paintScrolled(g);
			}
			else if (state == TEAMS)
			{
				game.drawText(g, chosenTeams == 0 ? "YOUR TEAM" : "OPPONENT", w / 2, 90, Graphics.HCENTER);
				teamList.paintCentered(g);
			}
			else if (state == LINK)
			{
				linkMenu.paintList(g);
			}
			else if (state == LINK_WAIT)
			{
				game.drawText(g, message, w / 2, 140, Graphics.HCENTER);
			}
		}
	}

	int screenX(int wx)
	{
		return game.viewCentreX + (wx - camX) * viewSign / 98;
	}

	int screenY(int wy)
	{
		return game.viewCentreY + (camY - wy) * viewSign / 98;
	}

	void worldRect(Graphics g, int x1, int y1, int x2, int y2)
	{
		int a = screenX(x1);
		int b = screenX(x2);
		int c = screenY(y1);
		int d = screenY(y2);
		g.drawRect(Math.min(a, b), Math.min(c, d), Math.abs(a - b), Math.abs(c - d));
	}

	void drawMatch(Graphics g, int w, int h)
	{
		camX = Math.max(-24000, Math.min(24000, ball.posX));
		camY = Math.max(-42000, Math.min(42000, ball.posY));
		g.setColor(0x2E8B2E);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		worldRect(g, -TOUCH_LINE, -GOAL_LINE, TOUCH_LINE, GOAL_LINE);
		g.drawLine(screenX(-TOUCH_LINE), screenY(0), screenX(TOUCH_LINE), screenY(0));
		int r = 9150 / 98;
		g.drawArc(screenX(0) - r, screenY(0) - r, 2 * r, 2 * r, 0, 360);
		for (int end = -1; end <= 1; end += 2)
		{
			worldRect(g, -23820, end * 36000, 23820, end * GOAL_LINE);
			worldRect(g, -12820, end * 45000, 12820, end * GOAL_LINE);
			worldRect(g, -POST, end * GOAL_LINE, POST, end * (GOAL_LINE + 2000));
			g.fillRect(screenX(0) - 1, screenY(end * (GOAL_LINE - 11000)) - 1, 3, 3);
		}
		// Players far up the screen first, so nearer ones overlap them.
		int[] order = new int[22];
		for (int i = 0; i < 22; i++)
		{
			int j = i;
			while (j > 0 && screenY(players[order[j - 1]].posY) > screenY(players[i].posY))
			{
				order[j] = order[j - 1];
				j--;
			}
			order[j] = i;
		}
		if (ballOwner == -1 && (joiner ? ballInFlight : now - launchTime < flightTime))
		{
			ballShadow.drawAt(camX, camY, 6, g);
		}
		if (setPiece != 0 && setPieceStage == 1 && (joiner ? ballOwner == game.remoteIndex : ownerSteered()))
		{
			marker.drawAt(camX, camY, 7, g);
		}
		for (int k = 0; k < 22; k++)
		{
			players[order[k]].drawAt(camX, camY, 4, g);
		}
		ball.drawAt(camX, camY, 4, g);
		for (int k = 0; k < 22; k++)
		{
			int i = order[k];
			FootballPlayer p = players[i];
			p.drawAt(camX, camY, 2, g);
			if (i == controlledIndex && !joiner || joiner && i == game.remoteIndex)
			{
				p.drawAt(camX, camY, 10, g);
				p.drawAt(camX, camY, 13, g);
				p.drawAt(camX, camY, 9, g);
			}
			else if (game.linked && i == game.remoteIndex || joiner && i == controlledIndex)
			{
				p.drawAt(camX, camY, 11, g);
			}
		}
		ball.drawAt(camX, camY, 0, g);
		players[joiner ? Math.max(0, game.remoteIndex) : controlledIndex].drawAt(camX, camY, 8, g);
		g.setColor(0xD8E8D0);
		g.fillRect(0, 0, w, 14);
		game.drawText(g, game.scoreHome + "-" + game.scoreAway, 4, 2, 0);
		int minute = game.gameTime * 45 / HALF_TIME;
		game.drawText(g, (minute < 10 ? "0" : "") + minute + "'", w - 44, 2, 0);
		if (screen == INTERLUDE || foulTimer > 0 && screen != PAUSE)
		{
			drawBox(g, w, h, foulTimer > 0 ? "FOUL" : message, null);
		}
		else if (screen == RESULT)
		{
			drawBox(g, w, h, "FULL TIME " + game.scoreHome + "-" + game.scoreAway, matchMode == 5 ? "PENS " + shootGoals[0] + "-" + shootGoals[1] : null);
		}
		else if (screen == PAUSE)
		{
			g.setColor(0xD8E8D0);
			g.fillRect(8, 120, w - 16, 80);
			pauseMenu.paintList(g);
		}
	}

	void drawBox(Graphics g, int w, int h, String line1, String line2)
	{
		g.setColor(0xD8E8D0);
		g.fillRect(8, h / 2 - 24, w - 16, 48);
		game.drawText(g, line1, w / 2, h / 2 - 16, Graphics.HCENTER);
		if (line2 != null)
		{
			game.drawText(g, line2, w / 2, h / 2 + 4, Graphics.HCENTER);
		}
	}

	// ---------------------------------------------------------------- link play

	/**
	 * HOST: makes the device discoverable (recording, the first time, its own mode for destroyApp
	 * to restore) and waits for the joiner on the game's service.
	 */
	void host()
	{
		try
		{
			LocalDevice device = LocalDevice.getLocalDevice();
			if (game.discoverableMode == -1)
			{
				game.discoverableMode = device.getDiscoverable();
			}
			device.setDiscoverable(DiscoveryAgent.GIAC);
			notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=CGFootball");
			linkMessage("WAITING", 0);
			new LinkThread(LinkThread.ACCEPT).start();
		}
		catch (Exception e)
		{
			linkFailed(e);
		}
	}

	/**
	 * JOIN: looks for a host offering the game's service and connects to it.
	 */
	void join()
	{
		try
		{
			LocalDevice.getLocalDevice();
			linkMessage("SEARCHING", 0);
			search = new LinkThread(LinkThread.SEARCH);
			search.start();
		}
		catch (Exception e)
		{
			linkFailed(e);
		}
	}

	void linkMessage(String text, int time)
	{
		message = text;
		state = LINK_WAIT;
		screenTimer = time;
	}

	void linkFailed(Exception e)
	{
		linkMessage(e instanceof BluetoothStateException ? "NO BLUETOOTH" : "LINK FAILED", 2000);
	}

	/**
	 * The link's blocking work, off the loop: waiting for the joiner, searching for the host, or
	 * reading what the other side sends.
	 */
	class LinkThread extends Thread
	{
		static final int ACCEPT = 0;
		static final int SEARCH = 1;
		static final int READ = 2;
		int task;

		LinkThread(int task)
		{
			this.task = task;
		}

		public void run()
		{
			try
			{
				if (task == ACCEPT)
				{
					connected(notifier.acceptAndOpen(), false);
				}
				else if (task == SEARCH)
				{
					String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					StreamConnection stream = url == null ? null : (StreamConnection) Connector.open(url);
					synchronized (GameCanvas.this)
					{
						// A search cancelled meanwhile is dropped, with the connection it opened.
						if (search != this)
						{
							if (stream != null)
							{
								stream.close();
							}
							return;
						}
						if (stream == null)
						{
							linkMessage("NOT FOUND", 2000);
							return;
						}
						connected(stream, true);
					}
				}
				else
				{
					DataInputStream in = linkIn;
					while (connectionCount > 0 && in == linkIn)
					{
						if (joiner)
						{
							readSnapshot(in);
						}
						else
						{
							readKeys(in);
						}
					}
				}
			}
			catch (Exception e)
			{
				synchronized (GameCanvas.this)
				{
					if (connectionCount > 0 || state == LINK_WAIT)
					{
						disconnect();
					}
				}
			}
		}
	}

	/**
	 * Both sides go to the team choice, which the host makes; the host steers team 0 and lets
	 * the joiner steer team 1 through remoteIndex.
	 */
	void connected(StreamConnection stream, boolean asJoiner) throws IOException
	{
		synchronized (this)
		{
			connection = stream;
			linkIn = stream.openDataInputStream();
			linkOut = stream.openDataOutputStream();
			connectionCount = 1;
			joiner = asJoiner;
			if (joiner)
			{
				linkMessage("HOST CHOOSES", 0);
			}
			else
			{
				game.linked = true;
				game.remoteIndex = 21;
				chosenTeams = 0;
				state = TEAMS;
			}
		}
		new LinkThread(LinkThread.READ).start();
	}

	/**
	 * The joiner sends its held keys every tick: directions as bits 1-8 (up, down, left, right
	 * on its screen), FIRE 16, GAME_A 32.
	 */
	void sendKeys()
	{
		if (linkOut == null)
		{
			return;
		}
		try
		{
			linkOut.writeByte(heldKeys);
			linkOut.flush();
		}
		catch (IOException e)
		{
			disconnect();
		}
	}

	void readKeys(DataInputStream in) throws IOException
	{
		int keys = in.readByte();
		synchronized (this)
		{
			applyRemoteKeys(keys);
		}
	}

	/**
	 * The joiner's keys on the host: its view is turned round, so its up is -Y. A press of FIRE
	 * or GAME_A acts as the host's own keys do; the wind-up of remoteIndex's kick waits in state 20
	 * until the key is let go.
	 */
	void applyRemoteKeys(int keys)
	{
		int pressed = keys & ~remoteKeys;
		remoteKeys = keys;
		remoteDirX = ((keys & 4) != 0 ? 1 : 0) - ((keys & 8) != 0 ? 1 : 0);
		remoteDirY = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
		remoteHeld = (keys & 15) != 0;
		if (state != MATCH)
		{
			return;
		}
		if ((pressed & 16) != 0)
		{
			matchKey(FIRE, true, true);
		}
		if ((pressed & 32) != 0)
		{
			matchKey(GAME_A, true, true);
		}
	}

	/**
	 * updateState leaves remoteIndex's wind-up in state 20 with its timer run out; it becomes the
	 * kick once the joiner has let go of FIRE and GAME_A.
	 */
	void releaseRemoteKick()
	{
		if (!game.linked || game.remoteIndex < 0 || (remoteKeys & 48) != 0)
		{
			return;
		}
		FootballPlayer p = players[game.remoteIndex];
		if (p.state == 20 && p.stateTimer <= 0)
		{
			p.state = setPiece == 2 && setPieceStage == 1 ? 24 : 21;
			p.stateTimer = 450;
		}
	}

	/**
	 * What the joiner draws: teams, score, clock, screen, the ball, the marker and each player.
	 */
	void sendSnapshot()
	{
		try
		{
			// One block a snapshot, its length first: the link carries few large writes better
			// than many small ones.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int[] head = { homeTeam, awayTeam, screen, game.scoreHome, game.scoreAway, game.gameTime, matchMode, shootGoals[0], shootGoals[1], foulTimer, controlledIndex, game.remoteIndex, ballOwner, setPiece, setPieceStage, attackingTeam, ball.posX, ball.posY, ball.height, ballShadow.posX, ballShadow.posY, marker.posX, marker.posY, now - launchTime < flightTime ? 1 : 0 };
			for (int i = 0; i < head.length; i++)
			{
				out.writeInt(head[i]);
			}
			out.writeUTF(message);
			for (int i = 0; i < 22; i++)
			{
				FootballPlayer p = players[i];
				int[] body = { p.posX, p.posY, p.height, p.frame, p.overlayFrame, p.dirX, p.dirY, p.state, p.approachMode };
				for (int k = 0; k < body.length; k++)
				{
					out.writeInt(body[k]);
				}
			}
			linkOut.writeInt(bytes.size());
			linkOut.write(bytes.toByteArray());
			linkOut.flush();
		}
		catch (IOException e)
		{
			disconnect();
		}
	}

	/**
	 * The joiner takes the host's snapshot and shows it turned round (viewSign -1), so its own
	 * team also plays up its screen.
	 */
	void readSnapshot(DataInputStream link) throws IOException
	{
		byte[] block = new byte[link.readInt()];
		link.readFully(block);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
		int[] head = new int[24];
		for (int i = 0; i < head.length; i++)
		{
			head[i] = in.readInt();
		}
		String text = in.readUTF();
		int[] body = new int[22 * 9];
		for (int i = 0; i < body.length; i++)
		{
			body[i] = in.readInt();
		}
		synchronized (this)
		{
			if (state != MATCH)
			{
				homeTeam = head[0];
				awayTeam = head[1];
				setupTeam(0, homeTeam);
				setupTeam(1, awayTeam);
				state = MATCH;
				viewSign = -1;
			}
			screen = head[2];
			game.scoreHome = head[3];
			game.scoreAway = head[4];
			game.gameTime = head[5];
			matchMode = head[6];
			shootGoals[0] = head[7];
			shootGoals[1] = head[8];
			foulTimer = head[9];
			controlledIndex = head[10];
			game.remoteIndex = head[11];
			ballOwner = head[12];
			setPiece = head[13];
			setPieceStage = head[14];
			setAttackingTeam(head[15]);
			ball.posX = head[16];
			ball.posY = head[17];
			ball.height = head[18];
			ballShadow.posX = head[19];
			ballShadow.posY = head[20];
			marker.posX = head[21];
			marker.posY = head[22];
			ballInFlight = head[23] != 0;
			message = text;
			for (int i = 0; i < 22; i++)
			{
				FootballPlayer p = players[i];
				p.posX = body[i * 9];
				p.posY = body[i * 9 + 1];
				p.height = body[i * 9 + 2];
				p.setFrame(body[i * 9 + 3]);
				p.overlayFrame = body[i * 9 + 4];
				p.dirX = body[i * 9 + 5];
				p.dirY = body[i * 9 + 6];
				p.state = body[i * 9 + 7];
				p.approachMode = body[i * 9 + 8];
				p.setTransform(p.dirX * viewSign < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
			}
			if (game.remoteIndex >= 0)
			{
				controlDirX = players[game.remoteIndex].dirX;
				controlDirY = players[game.remoteIndex].dirY;
			}
		}
	}

	/**
	 * Closes the link (streams, connection, notifier) and returns to the main menu.
	 */
	public void disconnect()
	{
		Object[] open = { linkIn, linkOut, connection, notifier };
		linkIn = null;
		linkOut = null;
		connection = null;
		notifier = null;
		search = null;
		for (int i = 0; i < open.length; i++)
		{
			try
			{
				if (open[i] instanceof InputStream)
				{
					((InputStream) open[i]).close();
				}
				else if (open[i] instanceof OutputStream)
				{
					((OutputStream) open[i]).close();
				}
				else if (open[i] != null)
				{
					((javax.microedition.io.Connection) open[i]).close();
				}
			}
			catch (IOException e)
			{
			}
		}
		connectionCount = 0;
		game.linked = false;
		game.remoteIndex = -1;
		joiner = false;
		viewSign = 1;
		remoteKeys = 0;
		remoteHeld = false;
		if (state != SHUTDOWN)
		{
			state = MENU;
			screen = PLAY;
		}
	}
}
