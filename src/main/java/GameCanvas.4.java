import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] packIndex3 = { 0, 3 };
	private static int[] packIndexFull = new int[] { 0x0, 0x02, 0x04, 0x06, 0x08, 0x0a, 0x0c,
	                                0x0e, 0x10, 0x12, 0x14, 0x16, 0x18, 0x1a,
	                                0x1c, 0x1e, 0x20, 0x22, 0x24, 0x26, 0x28,
	                                0x2a, 0x2c, 0x2e, 0x30, 0x32, 0x34, 0x36,
	                                0x38, 0x3a, 0x3c, 0x3e, 0x40, 0x42, 0x44,
	                                0x46, 0x48, 0x4a, 0x4c, 0x4e, 0x50 };
	private static int[] packIndex4 = { 0, 4 };
	private static int[] packIndex2 = { 0, 2 };
	private static String pendingText;
	private static int[] flagTable;
	private static int[] valueTable;
	private static int configValue;
	private static boolean paused;
	private static boolean dirty2;
	private static String lastMessage;
	private static String infoUrl;
	private static int lineHeight;
	private static int lineSpacing;
	private static int charWidth;
	private static byte[] textData;
	private static byte[] textIndex;
	private static GlyphRenderer font;
	private static int fontStyle;
	private static int selectedIndex;
	private static int fontHeight;
	private static boolean fontLoaded;
	private static short[] textOffsets;
	private static byte[][] textCache;
	private static int cacheCount = 0;
	private static byte cacheSlot;
	private static int[] entryIndices;
	private static boolean paused2;
	private static byte quitPhase = (byte) 0;
	private static boolean soundEnabled;
	private static boolean vibraEnabled;
	private static boolean cleanupDone;
	private static boolean flashOn;
	private static boolean musicLoaded;
	private static boolean helpShown;
	private static int cursorX;
	private static Player player;
	private static boolean gameOver2;
	private static int cursorY;
	private static long mediaTimeMs;
	private static int trackIndex;
	private static Frame frameSheet;
	private static boolean threadRunning;
	private static int pointerX;
	private static int pointerY;
	private static int pointerStartX;
	private static int pointerStartY;
	public static long keysDown;
	private static long keysHeld;
	public static long keysPressed;
	private static long keysLatched;
	private static long lastInputTime;
	private static int levelIndex;
	private static boolean fastFrame;
	private static long nowMillis;
	private static long frameDelta;
	private static int inputState;
	public static Random random;
	public static int screenWidth;
	public static int screenHeight;
	public static short gameId;
	private static Wolfman midlet;
	static int menuIndex;
	static int menuCount;
	public static int screenState;
	private static int deathTimer;
	static int levelNumber;
	static int stageNumber;
	private static int ammoCount;
	static long levelDepth;
	static long changeIndex;
	private static Unit board;
	private static GlyphRenderer infoPanel;
	private static int frameTicks;
	private static GlyphRenderer overlayState;
	private static int exitFrame;
	private static int fadeFrames;
	private static boolean cacheBusy;
	private static boolean collecting;
	private static boolean cheatsEnabled;
	private static int hintTimer;
	private static int alertFlag;
	private static Image logoImage;
	private static Image buttonImage;
	private static int frameCounter;
	static boolean dirty;
	static boolean[] unlockedFlags;
	static int enemyCount;
	static Unit[] actors;
	static int actorLimit;
	static int actorCapacity;
	static int spriteCount;
	static Unit[] doorTypes;
	static Unit[] extraObjects;
	private static boolean introDone;
	private static int deferredCount;
	private static Unit[] deferredObjects;
	static Unit currentLevel;
	static int cameraX;
	static int cameraY;
	static int mapWidth;
	static int mapHeight;
	static Sprite[] sprites;
	static int gameMode;
	static int stageIndex;
	static int difficulty;
	private static boolean debugFlag;
	static int bonusCount;
	static boolean bonusTaken;
	public static int flashTimer;
	private static Unit[] effectSlots;
	private static int blinkCount;
	private static boolean exitUnlocked;
	private static int briefingPhase;
	private static int briefingStep;
	private static int[] briefingPages;
	private static int pageSize;
	private static int pageOffset;
	private static boolean blinkPrompt;
	private static boolean defaultsSet;
	private static int menuColumns;
	private static int menuRows;
	private static int hudWidth;
	private static int hudTarget;
	private static int focusIndex;
	private static int currentState;
	private static int pageLimit;
	private static byte[][] animFramesC;
	private static int actorIndex;
	private static int actorState;
	private static int actorAnimB;
	private static boolean actorVisible;
	private static char[] charBuffer;

	public final void run() {
		// The loop runs while bit 1 is set; stop clears all bits to end it.
		while ((inputState & 1) == 1) {
			try {
				if (paused) {
					exitMidlet();
					return;
				}
				if ((inputState & 2) == 2) {
					Thread.sleep(100L);
					this.repaint();
					this.serviceRepaints();
					continue;
				}
			} catch (Exception e) {
			}
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
			nowMillis = System.currentTimeMillis();
			if (frameDelta == 0L) {
				frameDelta = nowMillis;
			}
			long frameMs = nowMillis - frameDelta;
			// Auto-pause on a frame gap longer than gameId ms applies only when gameId is
			// positive; hideNotify handles the other case.
			if (gameId > 0 && (inputState & 4) == 4 && frameMs > (long) gameId) {
				pause();
			}
			// In fast-frame mode each frame lasts at least 65 ms: the remaining time is slept off
			// and frameMs is measured again.
			if (fastFrame && frameMs < 65L) {
				try {
					Thread.sleep(65L - frameMs);
				} catch (Exception e) {
				}
				long currentTimeMillis;
				// A time read more than 1000 ms after nowMillis is not taken, so a long stall
				// during the sleep is not counted as frame time.
				if ((currentTimeMillis = System.currentTimeMillis())
						- nowMillis < 1000L) {
					nowMillis = currentTimeMillis;
				}
				frameMs = nowMillis - frameDelta;
			}
			// Elapsed time is capped at 4 s so a long gap cannot produce a huge step.
			if (frameMs > 4000L) {
				frameMs = 4000L;
			}
			// Keys are latched either on new input or at least every 300 ms.
			if (keysHeld != 0L
					|| System.currentTimeMillis() - lastInputTime > 300L) {
				keysLatched |= keysDown;
				lastInputTime = System.currentTimeMillis();
			}
			// While levelIndex counts down, all key input is discarded; resetInput runs once it
			// reaches zero.
			if (levelIndex > 0) {
				levelIndex--;
				keysDown = 0L;
				keysHeld = 0L;
				if (levelIndex == 0) {
					resetInput();
				}
			}
			frameDelta = nowMillis;
			if (quitPhase != 0) {
				if (quitPhase == 1) {
					quitPhase = 2;
				}
				if (quitPhase == 2) {
					if (isKeyPressed(532480L)) {
						exitMidlet();
					} else if (isKeyPressed(20512L)) {
						quitPhase = 0;
					}
				}
			} else if ((inputState & 2) != 2) {
				// keysPressed is this frame's snapshot; keysHeld restarts empty for the next
				// frame.
				keysPressed = keysHeld;
				keysHeld = 0L;
				long inputMs = frameMs;
				long timerMs = frameMs;
				if (defaultsSet) {
					// hudTarget counts down in milliseconds. While it is positive, both offsets
					// are random in -hudWidth/2..hudWidth-hudWidth/2; e.g. hudWidth 10 gives
					// -5..5. The mask keeps nextInt non-negative, because Java's % keeps the sign.
					if ((hudTarget = (int) (hudTarget - timerMs)) > 0) {
						menuColumns = 0
								+ (random.nextInt() & 0x7fffffff)
								% (hudWidth + 1) - hudWidth / 2;
						menuRows = 0
								+ (random.nextInt() & 0x7fffffff)
								% (hudWidth + 1) - hudWidth / 2;
					} else {
						defaultsSet = false;
						exitUnlocked = true;
					}
				}
				if (bonusTaken) {
					resetMenu();
					bonusTaken = false;
					if (currentState != 14) {
						resetActors();
						resetOverlay();
					}
				}
				// Only states 10, 20 and 101 keep the hint timer and alert flag across frames.
				if (screenState != 101 && screenState != 10
						&& screenState != 20) {
					hintTimer = 0;
					alertFlag = 0;
				}
				if (dirty) {
					dirty = false;
				}
				states: switch (screenState) {
				case 0:
					try {
						// A missing property makes trim throw, which the catch turns into dirty2
						// false.
						if ((infoUrl = midlet
								.getAppProperty("MIDlet-Info-URL").trim())
								.length() > 0) {
							dirty2 = true;
						}
					} catch (Exception ex) {
						dirty2 = false;
					}
					flashOn = true;
					frameSheet = new Frame();
					new Thread(frameSheet).start();
					sprites = new Sprite[48];
					setState(1);
					break;
				case 1:
					setState(2);
					frameCounter = 0;
					break;
				case 2: {
					// loads one step after another, for at most 100 ms per frame
					long startMs = System.currentTimeMillis();
					boolean loaded;
					do {
						// The time check runs before each step, so a started step always
						// completes; a step longer than 100 ms still runs in full. Leaving by
						// "break states" keeps deathTimer, so the next frame resumes at the same
						// step.
						if (System.currentTimeMillis() - startMs >= 100L) {
							break states;
						}
						switch (deathTimer) {
						case 0:
							inputState &= ~4;
							cacheBusy = true;
							collecting = true;
							debugFlag = true;
							loadState();
							initCharTableLazy();
							initFontDecoder();
							selectedIndex = -1;
							font.selectStyle(2);
							selectedIndex = -1;
							font.selectStyle(1);
							selectedIndex = -1;
							font.selectStyle(0);
							break;
						case 1:
							initCaches();
							loadIndex();
							buildRoute(false);
							loadItemFrames();
							applyItem(actorAnimB);
							// With at most one entry, state 5 goes straight to resetAndRefresh.
							if (entryIndices.length <= 1) {
								actorVisible = false;
							}
							break;
						case 2:
							loadPack(12);
							break;
						case 3:
							loadPack(11);
							break;
						case 4:
							loadPack(0);
							break;
						case 5:
							Unit.spriteData[0] = loadLabelBytes(24);
							Unit.spriteData[1] = null;
							Unit.spriteData[2] = loadLabelBytes(19);
							Unit.spriteData[3] = null;
							break;
						case 6:
							Unit.spriteData[4] = loadLabelBytes(21);
							Unit.spriteData[5] = loadLabelBytes(23);
							break;
						case 7:
							Unit.spriteData[6] = loadLabelBytes(22);
							Unit.spriteData[7] = loadLabelBytes(14);
							break;
						case 8:
							Unit.spriteData[8] = loadLabelBytes(20);
							Unit.spriteData[9] = loadLabelBytes(15);
							break;
						case 10:
							{
								overlayState = new GlyphRenderer();
								openPack("i", packIndex2);
								byte[] bytes = loadResource(1);
								overlayState.load(bytes, 0);
								releaseStream();
								break;
							}
						case 12:
							{
								infoPanel = new GlyphRenderer();
								openPack("i", packIndex2);
								byte[] bytes = loadResource(0);
								infoPanel.load(bytes, 0);
								releaseStream();
								System.gc();
								break;
							}
						case 13:
							{
								// The "s" pack opened here is released only at step 21, after the
								// loadScene steps 14 to 21.
								openPack("s", packIndexFull);
								break;
							}
						case 14:
							{
								loadScene(8, 0);
								break;
							}
						case 15:
							{
								loadScene(28, 17);
								break;
							}
						case 16:
							{
								loadScene(0, 2);
								break;
							}
						case 17:
							{
								loadScene(54, 5);
								break;
							}
						case 18:
							{
								loadScene(6, 37);
								break;
							}
						case 19:
							{
								loadScene(64, 36);
								break;
							}
						case 21:
							{
								loadScene(2, 8);
								releaseStream();
								break;
							}
						case 22:
							startGameLevel();
							break;
						case 23:
							ammoCount = sprites[36].valueAt(34, 0);
							selectedIndex = -1;
							font.selectStyle(0);
							// E.g. width 240 gives actorIndex 240 - 30 = 210 and actorState 232.
							actorIndex = screenWidth - 2
									* (15 * screenWidth / 240);
							actorState = screenWidth - 8;
							break;
						case 25:
							logoImage = createTileImage(13391);
							buttonImage = createTileImage(44996);
							cheatsEnabled = midlet
									.getAppProperty("Ingame-Cheats") != null;
							loadVersionInfo();
							initHud();
							setString(9, new String(charBuffer));
							break;
						case 26:
							// Bit 4 is cleared at step 0 and set only here, so the long frames
							// spent loading never trigger the auto-pause check in the main loop.
							inputState |= 4;
							updateClock();
							loaded = true;
							// Step 26 does not advance deathTimer. The loop ends only when loaded
							// is true and the state is still 2; otherwise it repeats step 26 until
							// the 100 ms budget runs out.
							continue;
						default:
							break;
						}
						deathTimer++;
						updateClock();
						loaded = false;
					} while (!loaded || screenState != 2);
					setState(5);
					break;
				}
				case 5:
					if (actorVisible) {
						setStateWithHistory(2, actorAnimB + 1);
					} else {
						resetAndRefresh();
					}
					break;
				case 10:
					tick();
					break;
				case 20:
					updateGame();
					handleInput(inputMs);
					break;
				case 40:
					board.update2();
					if (--fadeFrames < 0) {
						board = null;
						clearLevel(8);
						System.gc();
						enterScreen(3, 2, true);
						frameTicks = 0;
						setState(41);
						clearCurrentState();
					}
					break;
				case 41:
					if (++exitFrame > 45) {
						overlayState = null;
						setState(50);
						resetActors();
						resetOverlay();
					}
					break;
				case 50:
					// The screen waits at least 46 frames before key 0x20 is accepted.
					if (++frameTicks > 45 && (keysPressed & 0x20L) != 0L) {
						infoPanel = null;
						System.gc();
						setState(10);
						if (cacheBusy && isExpired()) {
							enterScreen(29, 0, true);
							cacheBusy = false;
							break;
						}
						enterScreen(3, 2, true);
					}
					break;
				case 100: {
					long startMs = System.currentTimeMillis();
					while (System.currentTimeMillis() - startMs < 100L
							&& screenState == 100) {
						advanceFrame();
					}
					break;
				}
				case 101:
					updateGame();
					handleInput(inputMs);
					break;
				case 102:
					exitMidlet();
					break;
				default:
					break;
				}
			}
			clearKeys();
			if ((inputState & 8) == 8) {
				// Bit 8 blocks the loop until another thread sets the paused bit.
				while ((inputState & 2) != 2) {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				}
				resetTimers();
			}
			if (lastMessage != null) {
				String pendingUrl = lastMessage;
				lastMessage = null;
				try {
					midlet.platformRequest(pendingUrl);
					Thread.sleep(500L);
					// Setting paused makes the next loop pass exit the MIDlet. If platformRequest
					// throws, paused stays false.
					paused = true;
				} catch (Exception e) {
				}
			}
			if ((inputState & 1) == 1) {
				this.repaint();
				this.serviceRepaints();
			}
		}
	}

	public final void hideNotify() {
		if (gameId <= 0) {
			pause();
		}
	}

	public static void pause() {
		if ((inputState & 4) != 4 || !paused2) {
			return;
		}
		// Bit 2 is set only while running, not already paused and not in the bit-8 wait, so the
		// cleanup below runs at most once per pause.
		if ((inputState & 1) == 1 && (inputState & 2) != 2
				&& (inputState & 8) != 8) {
			inputState |= 2;
			while (helpShown) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
				}
			}
			waitWhileBusy();
			if (!cleanupDone) {
				cleanupDone = true;
				waitForThread();
				pointerX = -1;
				if (gameOver2 && cursorY != 0) {
					// 400 is Player.STARTED; the playback position is saved only while music is
					// playing, and cursorX is cleared when no track is remembered.
					if (player.getState() == 400) {
						mediaTimeMs = player.getMediaTime();
					}
				} else {
					cursorY = 0;
				}
				if (cursorY == 0) {
					cursorX = -1;
				}
				closePlayer();
			}
			resetTimers();
		}
	}

	public static void stop() {
		if ((inputState & 1) == 1) {
			// flashOn is set at state 0, so music is shut down only once startup has begun.
			if (flashOn) {
				shutdownMusic();
			}
			inputState = 0;
		}
	}

	private static void resetTimers() {
		defaultsSet = false;
		exitUnlocked = true;
	}

	private static byte[] loadLabelBytes(int id) {
		String text = "";
		switch (id) {
		case 13:
			text = "[0]";
			break;
		case 17:
			text = "[1]";
			break;
		case 2:
			text = "[2" + textById(0xfc) + textById(0xf7) + "]";
			break;
		case 18:
			text = "[3]";
			break;
		case 4:
			text = "[4" + textById(0xfc) + textById(0xf9) + "]";
			break;
		case 7:
			text = "[*]";
			break;
		case 6:
			text = "[5" + textById(0xfc) + textById(0xfb) + "]";
			break;
		case 5:
			text = "[6" + textById(0xfc) + textById(0xfa) + "]";
			break;
		case 14:
			text = "[7]";
			break;
		case 3:
			text = "[8" + textById(0xfc) + textById(0xf8) + "]";
			break;
		case 15:
			text = "[9]";
			break;
		case 20:
			text = "88";
			break;
		case 21:
			text = "44";
			break;
		case 22:
			text = "66";
			break;
		case 23:
			text = "55";
			break;
		case 19:
			text = "22";
			break;
		case 24:
			text = "00";
			break;
		case 8:
			text = "[#]";
			break;
		case 1:
			// Id 1 returns expanded text directly, skipping encodeText; unknown ids encode the
			// empty string.
			return expandText(0xf3);
		case 25:
			text = textById(0x91);
			break;
		case 26:
			text = "";
			break;
		}
		return encodeText(text);
	}

	private static Image createTileImage(int color) {
		int[] pixels = new int[24 * 24];
		for (int i = 0; i < pixels.length; i++) {
			// For colours below 0x01000000 this sets the alpha byte to 0xC8 (200), e.g. 13391
			// (0x344F) becomes 0xC800344F, a partly transparent pixel.
			pixels[i] = color - 939524096;
		}
		return Image.createRGBImage(pixels, 24, 24, true);
	}

	private static void fillTiled(Graphics graphics, Image image, int x, int y,
			int w, int h) {
		graphics.setClip(x, y, w, h);
		int width = image.getWidth();
		int height = image.getHeight();
		for (int px = x; px < x + w; px += width) {
			for (int py = y; py < y + h; py += height) {
				// Anchor 20 is TOP | LEFT. The clip stays set to the fill area afterwards.
				graphics.drawImage(image, px, py, 20);
			}
		}
	}

	private static int copyBytes(byte[] src, byte[] dst, int offset) {
		// Copies dst.length bytes and returns the offset just past them; a too-short src makes
		// arraycopy throw.
		System.arraycopy(src, offset, dst, 0, dst.length);
		return offset + dst.length;
	}

	private static void loadVersionInfo() {
		String version = null;
		try {
			version = midlet.getAppProperty("MIDlet-Version");
		} catch (Exception ex) {
		}
		if (version != null) {
			setString(0, version.trim());
		}
		String appProperty;
		if ((appProperty = midlet.getAppProperty("Internal-Version")) != null) {
			// The internal version is stored with a ", " prefix so it can follow the main version.
			setString(10, new StringBuffer().append(", ")
					.append(appProperty.trim()).toString());
		}
	}

	private static void updateGame() {
		levelDepth++;
		switch (screenState) {
		case 20:
			// Phase 0 grows briefingStep to 5, phase 1 waits on the page, and phase 2 shrinks it
			// back to 0 before play starts. Skipping in phase 0 starts the shrink from 1.
			switch (briefingPhase) {
			case 0:
				if (!blinkPrompt && isKeyPressed(8192L)) {
					briefingStep = 1;
					briefingPhase = 2;
					Unit.dismissed = true;
					return;
				}
				if (++briefingStep >= 5) {
					briefingStep = 5;
					briefingPhase = 1;
					return;
				}
				return;
			case 1:
				if (blinkPrompt) {
					// The prompt texts are shown for 3 frames and blanked for 3.
					if (levelDepth % 6L < 3L) {
						setStringFromText(11, 105);
						setStringFromText(16, 129);
					} else {
						setString(11, " ");
						setString(16, " ");
					}
				}
				if (!blinkPrompt && isKeyPressed(8192L)
						&& (pageOffset + pageSize < pageLimit || Unit.targetIndex >= 0)) {
					briefingPhase = 2;
					Unit.dismissed = true;
					return;
				}
				if (isKeyPressed(20512L)) {
					if (pageOffset + pageSize < pageLimit) {
						pageOffset += pageSize;
					} else {
						briefingPhase = 2;
						finishBriefing();
					}
					blockInput(3);
					return;
				}
				return;
			case 2:
				if (--briefingStep <= 0) {
					briefingPages = null;
					blinkPrompt = false;
					setState(101);
					finishBriefing();
				}
				return;
			default:
				return;
			}
		case 101:
			changeIndex++;
			updateCamera();
			introDone = true;
			for (int i = 0; i < spriteCount; i++) {
				if (doorTypes[i] != null && doorTypes[i].kind2 == 107) {
					doorTypes[i].active = doorTypes[i].isOnScreen();
					if (doorTypes[i].active) {
						doorTypes[i].update2();
					}
				}
			}
			currentLevel.updateHitBox();
			for (int i = 0; i < enemyCount; i++) {
				if (actors[i] != null) {
					actors[i].refresh();
				}
			}
			currentLevel.update2();
			for (int i = 0; i < enemyCount; i++) {
				if (actors[i] != null && actors[i].dead) {
					removeObject(actors[i]);
					// i is stepped back so slot i is checked again after a removal.
					i--;
				}
			}
			introDone = false;
			// Objects queued during this update are added only after the update and removal
			// passes, so those loops do not see them this frame.
			for (int i = 0; i < deferredCount; i++) {
				addObject(deferredObjects[i]);
				deferredObjects[i] = null;
			}
			deferredCount = 0;
			if ((Unit.player.kind == 17 ? 1 : 0) != 0) {
				effectSlots[0].setAnimation(1);
			} else {
				effectSlots[0].setAnimation(0);
			}
			if (Unit.targetIndex >= 0 && Unit.targetState == 3) {
				break;
			}
			// Positions are in 10-bit fixed point; 6144 is 6 << 10, i.e. 6 pixels above the bottom
			// edge.
			int y = cameraY + (screenHeight << 10) - 6144;
			for (int j = 0; j < 9; j++) {
				effectSlots[j].posX = cameraX;
				effectSlots[j].posY = y;
			}
			if (--blinkCount > 0) {
				// For two frames out of four the score shows as 10 lower, clamped at 0.
				if (blinkCount % 4 < 2) {
					int shifted;
					int clamped = (shifted = Unit.score - 10) < 0 ? 0
							: shifted;
					effectSlots[4].setAnimation(5 + clamped / 10);
				} else {
					effectSlots[4].setAnimation(5 + Unit.score / 10);
				}
			} else {
				effectSlots[4].setAnimation(5 + Unit.score / 10);
			}
			// The shift binds after the subtraction, so the whole pixel offset is shifted; e.g.
			// width 240 gives (240 - 30) << 10 = 215040.
			effectSlots[5].posX += screenWidth - 3
					* (10 * screenWidth / 240) << 10;
			effectSlots[5].posY -= screenHeight - 10 * screenWidth / 240 << 10;
			effectSlots[6].posX += screenWidth - 3
					* (10 * screenWidth / 240) << 10;
			effectSlots[6].posY -= screenHeight - 10 * screenWidth / 240 << 10;
			if (difficulty == 1 && !Unit.alarmed) {
				// pct falls from 100 as bonusCount grows; e.g. bonusCount 450 gives 75, the
				// threshold where the warning starts blinking.
				int pct = 100 - bonusCount * 100 / 1800;
				int phase = (int) (levelDepth - Unit.spawnCount);
				if ((Unit.actionType == 0 && phase > 15 && phase % 4 < 2)
						|| (pct > 75 && phase % 4 < 2)) {
					effectSlots[5].setAnimation(16);
					effectSlots[6].setAnimation(17);
				} else {
					effectSlots[5].setAnimation(14);
					effectSlots[6].setAnimation(15);
				}
			}
			if (flashTimer <= 0) {
				break;
			}
			flashTimer--;
			break;
		}
	}

	private static void setState(int state) {
		screenState = state;
		// Only states 100 and 101 change fastFrame; other states keep it.
		if (state == 100) {
			fastFrame = false;
		}
		if (state == 101) {
			fastFrame = true;
		}
	}

	private static void handleInput(long frameMs) {
		if (hintTimer > 0) {
			hintTimer = (int) (hintTimer - frameMs);
		}
		if (isKeyPressed(2048L)) {
			handleAction(28);
			alertFlag = 1;
			if (screenState == 10) {
				resetOverlay();
				return;
			}
			if (screenState == 20) {
				resetDoors();
			}
		}
	}

	private static void drawMenu(Graphics graphics, boolean flag) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawBottomBar(graphics);
		if (flag || frameTicks >= 45) {
			int textId = 0xec;
			if (flag) {
				textId = 0xf2;
			}
			selectedIndex = -1;
			font.selectStyle(0);
			int lines = countLines(textId, actorState);
			// Subtraction binds before the shift: e.g. height 320 with 3 lines of 20 gives y =
			// 130.
			int y = screenHeight - lineHeight * lines >> 1;
			drawFramedButton(graphics, 4,
					flag ? y : screenHeight
							- (lineHeight * lines + 5 + infoPanel.height) - 15,
					actorState, lineHeight * lines + 5);
			// Without flag the text is drawn 7 frames out of 15.
			if (frameTicks % 15 < 7 || flag) {
				if (currentState == 2) {
					drawWrappedText(
							graphics,
							animFramesC[focusIndex - 1],
							4,
							flag ? y : screenHeight
									- (lineHeight * lines + 5 + infoPanel.height)
									- 15, actorState, lineHeight * lines + 5);
				} else {
					drawWrappedById(
							graphics,
							textId,
							4,
							flag ? y : screenHeight
									- (lineHeight * lines + 5 + infoPanel.height)
									- 15, actorState, lineHeight * lines + 5, 0,
							3);
				}
			}
		}
		if (!flag && infoPanel != null) {
			infoPanel.draw(graphics, screenWidth - infoPanel.width >> 1,
					screenHeight - infoPanel.height);
		}
	}
}
