/**
 * An AI-driven car whose per-frame update, updateAi, chooses a target speed and a sideways
 * position relative to Game.player, then hands both to updatePhysics. When the car is not
 * boosting, updateAi moves heightIndex along the thresholds in pathX and derives a base
 * targetSpeed from currentLimit. A state machine on aiState then overrides speed, targetSpeed,
 * controlMode and xPos according to the gap to the player and the game mode. It can also rewrite
 * aiState and positions of other entries in Game.cars, so the cars steer one another through that
 * shared array and the static Game and Engine fields. drawTrail separately paints a slanted band
 * of lines in the colours of colorPalette row 2.
 */
final class AiCar {
	/**
	 * Holds twelve rows, each null until a row array is assigned to it.
	 */
	private static short[][] frameTable = new short[12][];
	int kind;
	boolean active;
	boolean alive;
	/**
	 * updateAi reads entries 5 + lane2, 5 - lane2 and 11, so lane2 must keep 5 ± lane2 inside the
	 * array; entry 11 is the gap band just behind the player.
	 */
	int[] hitBox;
	int offsetX2;
	int offsetY;
	int maxSpeed;
	int[] pathX;
	int[] pathY;
	int heightIndex;
	int frameFlipped;
	int controlMode;
	int speed;
	int bodyLength;
	private int hitPoints;
	int targetSpeed;
	int aimAngle;
	int aimX;
	int lane;
	int xPos;
	int offsetX;
	private int baseRange;
	private int landingTime;
	private int airTime;
	int bodyIndex;
	private int bodyTimer;
	int baseY;
	int trackOffset;
	int crashState;
	int laneWidth;
	boolean marked;
	int boostTimer;
	boolean boosting;
	/**
	 * Any value other than -1 makes updateAi hold the current speed as the target in the non-3
	 * race modes instead of running the rank logic.
	 */
	private int bestLap = -1;
	private int chargeLevel;
	private int chargeStep;
	private int cautionTimer;
	/**
	 * Acts as a countdown in milliseconds of dt; when it drops to zero or below, the car is put
	 * back into controlMode 2.
	 */
	int finishOrder;
	private int ringProgress;
	static int frameTicks;
	public static int globalFlag;
	int lane2;

	static int hitCooldown;
	static int raceMode;
	static int bestTime;

	/**
	 * Grows by dt on each state-4 frame and is compared with rankLimit to decide when to escalate
	 * or give up an attack.
	 */
	int aggressionTimer;
	/**
	 * Used as an index into Game.cars and compared with the player's value to tell which car has
	 * the lower or higher index.
	 */
	int groundContact;
	private int soundTimer;

	public static int difficultyScale;
	/**
	 * Three pairs of RGB ints; only row 2 is read, with entry 0 used to fill the trail and entry 1
	 * used for its two edge lines.
	 */
	private static int[][] colorPalette = {
			{10649185, 12226669},
			{3685657, 5330215},
			{5263440, 4210752},
	};

	/**
	 * At -1 every state switch falls to its default branch, so no state-specific steering happens
	 * until some code sets a value from 1 to 5.
	 */
	private int aiState = -1;
	private int aiSpeed;
	private int aiChance;
	private int aiSkill;

	/**
	 * Engine.sin(centerX) is a divisor, so aimAngle must not give a zero sine.
	 */
	private final void drawTrail(int x, int y) {
		int centerX = -aimAngle;
		int deltaY = x - baseY;
		int baseWidth = 50;
		// The first term is 50 scaled by sin(rightAngle - a) / sin(a), with half of (x - baseY)
		// added; for example equal sines and x - baseY = 20 give a width of 50 + 10 = 60.
		int width = baseWidth * Engine.sin(Engine.rightAngle - centerX) / Engine.sin(centerX) + (deltaY >> 1);
		int c1 = colorPalette[2][0];
		Engine.graphics.setColor(c1);
		// k runs from -4 to 3, giving eight adjacent lines, each 70 pixels tall and shifted right
		// by width at the bottom.
		for (int k = -4; k < 4; k++) {
			Engine.graphics.drawLine(x + k, y, x + k + width, y + 70);
		}
		int c2 = colorPalette[2][1];
		Engine.graphics.setColor(c2);
		// The outer lines at x - 4 and x + 4 are redrawn in the second colour to outline the band.
		Engine.graphics.drawLine(x - 4, y, x - 4 + width, y + 70);
		Engine.graphics.drawLine(x + 4, y, x + 4 + width, y + 70);
	}

	private void updateAi(int dt) {
		if (!active) {
			return;
		}
		// In follow mode the car copies the player's speed exactly and skips every steering rule.
		if (Game.followPlayer) {
			targetSpeed = speed = Game.player.speed;
			aimX = 0;
			updatePhysics(dt);
			return;
		}
		// After physics runs, the car is pulled toward a point beside the player, offset by
		// hitBox[5 + lane2] on the side this car is already on.
		if (boosting) {
			updatePhysics(dt);
			int dx = Game.player.xPos - xPos;
			int target = Game.player.xPos;
			if (dx >= 0) {
				target -= Game.player.hitBox[5 + lane2];
			} else if (dx < 0) {
				target += Game.player.hitBox[5 + lane2];
			}
			int delta = target - xPos;
			// The step is min(frameScale, 10) * delta in 12-bit fixed point, rounded; for example
			// a factor of 10 and delta 4096 give (40960 + 2048) >> 12 = 10.
			xPos += (int) ((long) (10 > Engine.frameScale ? Engine.frameScale : 10) * delta + 2048 >> 12);
			return;
		}
		// ringProgress accumulates frame time only while controlMode is 3 or more and restarts
		// from zero otherwise.
		if (controlMode >= 3) {
			ringProgress += Engine.frameTime;
		} else {
			ringProgress = 0;
		}
		if (finishOrder > 0) {
			finishOrder -= dt;
			if (finishOrder <= 0) {
				controlMode = 2;
			}
		}
		// These loops treat pathX as ascending thresholds and keep heightIndex between 1 and
		// length - 1; with pathX {0,100,200,300}, speed 150 and index 1, the first loop stops at 2
		// and the second leaves it there.
		while (heightIndex < pathX.length - 1 && speed >= pathX[heightIndex]) {
			heightIndex++;
		}
		while (heightIndex > 1 && speed < pathX[heightIndex - 1]) {
			heightIndex--;
		}
		// The base target is aiSkill percent of the limit, minus (100 - aiSpeed) percent under
		// handicap; limit 1000, aiSkill 90 and aiSpeed 80 give 900 - 200 = 700.
		int limit = currentLimit();
		targetSpeed = aiSkill * limit / 100;
		if (Game.handicap) {
			int slow = limit * (100 - aiSpeed) / 100;
			targetSpeed -= slow;
		}
		planMove(100);
		// A break out of this labelled block skips all the rank logic but still reaches the
		// road-edge clamp and updatePhysics.
		aiLogic:
		if (active && !boosting) {
			AiCar player = Game.player;
			int landTime = Game.rivalTopSpeed;
			int airLimit = Game.rivalSpeedCap;
			int bodyLimit = Game.rivalLeadCap;
			int cap;
			// The player's speed is scaled by speedFactor in 12-bit fixed point, so 4096 means
			// 1.0. cap is clamped to the unscaled airLimit before difficulty scaling, while raw is
			// clamped afterwards to the scaled one.
			int raw = cap = (int) ((long) player.speed * Game.speedFactor + 2048 >> 12);
			if (cap > airLimit) {
				cap = airLimit;
			}
			// difficultyScale is a percentage; 100 leaves all four limits unchanged.
			if (difficultyScale != 100) {
				landTime = landTime * difficultyScale / 100;
				airLimit = airLimit * difficultyScale / 100;
				bodyLimit = bodyLimit * difficultyScale / 100;
				cap = cap * difficultyScale / 100;
			}
			if (raw > airLimit) {
				raw = airLimit;
			}
			int gap = distanceTo(player);
			// Mode 3 uses its own reduced state machine, with states 1, 2 and 4 only.
			if (Game.gameMode == 3) {
				if (groundContact < Game.player.groundContact && gap > 14 << 10) {
					Game.cars[groundContact].followLane(Game.player, 14);
				}
				if (boosting) {
					Game.setRaceState(2);
				}
				// The player's controlMode 3 to 6 maps to 6, 9, 12 or 15, which is subtracted from
				// every percentage below, so the rival eases off more.
				int rankBonus = 0;
				if (Game.player.controlMode == 3) {
					rankBonus = 6;
				} else if (Game.player.controlMode == 4) {
					rankBonus = 9;
				} else if (Game.player.controlMode == 5) {
					rankBonus = 12;
				} else if (Game.player.controlMode == 6) {
					rankBonus = 15;
				}
				// State 1 only advances to state 2 on the next frame.
				switch (aiState) {
					case 1:
					{
						aiState = 2;
					}
					break;
					case 2:
					{
						if (!Game.player.boosting) {
							// speed is snapped to the floored target before FULL_SPEED_LEVEL lifts
							// targetSpeed to maxSpeed, so the two can differ afterwards.
							targetSpeed = cap * (80 - rankBonus) / 100;
						}
						if (targetSpeed < PhysicsConstants.HUNDRED_KMH_ALT) {
							targetSpeed = PhysicsConstants.HUNDRED_KMH_ALT;
						}
						speed = targetSpeed;
						if (globalFlag >= PhysicsConstants.FULL_SPEED_LEVEL) {
							targetSpeed = maxSpeed;
						}
						controlMode = 2;
						// Move toward the player.
						if (gap > 0) {
							// The sideways step is 5688 * dt in 12-bit fixed point, divided by 10
							// * frameScale / 1024; dt 100 gives 139, and frameScale 1024 divides
							// that by 10, giving 13.
							int step = (int) ((long) 5688 * dt + 2048 >> 12) / (10 * Engine.frameScale / 1024);
							// Each branch clamps to the player's xPos so the step never overshoots
							// it.
							if (Game.player.xPos > xPos) {
								xPos += step;
								if (Game.player.xPos < xPos) {
									xPos = Game.player.xPos;
								}
							} else if (Game.player.xPos < xPos) {
								xPos -= step;
								if (Game.player.xPos > xPos) {
									xPos = Game.player.xPos;
								}
							}
						}
						if (gap >= 0 && gap <= 4 << 10) {
							aiState = 4;
						}
					}
					break;
					case 4:
					{
						// The attack step runs only with an expired boostTimer and both speeds
						// above (40 << 12) * 10 / 36 = 45511. A gap of 2048 or less uses the
						// smaller step constant 11377 instead of 13653.
						if (boostTimer <= 0 && speed > (40 << 12) * 10 / 36 && Game.player.speed > (40 << 12) * 10 / 36 && gap > -hitBox[11] && gap < 4 << 10) {
							int step;
							if (gap <= 2 << 10) {
								step = (int) ((long) 11377 * dt + 2048 >> 12) / (10 * Engine.frameScale / 1024);
							} else {
								step = (int) ((long) 13653 * dt + 2048 >> 12) / (10 * Engine.frameScale / 1024);
							}
							// Move toward the player.
							if (Game.player.xPos > xPos) {
								xPos += step;
								if (Game.player.xPos < xPos) {
									xPos = Game.player.xPos;
								}
							} else if (Game.player.xPos < xPos) {
								xPos -= step;
								if (Game.player.xPos > xPos) {
									xPos = Game.player.xPos;
								}
							}
						}
						// Gap bands, from far to near: over 4096 gives 75 percent and race state
						// 2, 2048 to 4096 gives 70 percent, 0 to 2048 gives 65 percent. Down to
						// -hitBox[11] gives 96 percent, down to -1024 gives 102 percent, below
						// -3072 the car is re-placed and returns to state 2, and anything else
						// gives 120 percent.
						if (gap > 4 << 10) {
							targetSpeed = raw * (75 - rankBonus) / 100;
							if (targetSpeed < PhysicsConstants.HUNDRED_KMH_ALT) {
								targetSpeed = PhysicsConstants.HUNDRED_KMH_ALT;
							}
							Game.setRaceState(2);
						} else if (gap >= 2 << 10) {
							targetSpeed = raw * (70 - rankBonus) / 100;
							aggressionTimer = 0;
						} else if (gap >= 0) {
							targetSpeed = raw * (65 - rankBonus) / 100;
						} else if (gap >= -hitBox[11]) {
							targetSpeed = speed = raw * (96 - rankBonus) / 100;
						} else if (gap >= -1 << 10) {
							targetSpeed = speed = raw * (102 - rankBonus) / 100;
						} else if (gap < -3 << 10) {
							resetPlacement(bodyIndex, lane, offsetX, 0, 0);
							followLane(player, 8);
							speed = player.speed * (80 - rankBonus) / 100;
							aiState = 2;
						} else {
							targetSpeed = speed = raw * (120 - rankBonus) / 100;
						}
						// Because + binds before >>, this sets both values to the mean of speed
						// and the floor; speed 1000 with a floor of 3000 gives 2000.
						if (targetSpeed < PhysicsConstants.EIGHTY_KMH_ALT) {
							targetSpeed = speed = speed + PhysicsConstants.EIGHTY_KMH_ALT >> 1;
						}
						if (targetSpeed > maxSpeed || globalFlag >= PhysicsConstants.FULL_SPEED_LEVEL) {
							targetSpeed = maxSpeed;
						}
						clampEnergy(-1, targetSpeed);
						controlMode = 2;
						aggressionTimer += dt;
					}
					break;
					default:
						break;
				}
			} else if (Game.gameMode == 0 || Game.gameMode == 1 || Game.gameMode == 8 || Game.gameMode == 2 || Game.gameMode == 9 || Game.gameMode == 6 || Game.gameMode == 7 || Game.gameMode == 5) {
				// The non-3 modes share a full state machine with states 1 to 5, preceded by
				// regrouping of cars around the player.
				if (bestLap != -1) {
					targetSpeed = speed;
				} else {
					// catchRange is used both as a raw followLane offset and, shifted by 10, as a
					// distance threshold.
					int catchRange = (Game.gameMode == 8) ? 11 : 8;
					if (aiState != 3 && groundContact > Game.player.groundContact + 1 && gap < -catchRange) {
						Game.cars[groundContact].followLane(Game.cars[groundContact - 1], -catchRange);
					}
					AiCar next;
					if (groundContact < Game.player.groundContact - 1 && gap > 11 << 10 && gap < Game.segmentLength
							&& Game.cars[groundContact + 1].distanceTo(player) > catchRange << 10
							&& wrapAhead((next = Game.cars[groundContact + 1]).lane, next.offsetX, player.lane, player.offsetX) > 0) {
						Game.cars[groundContact].followLane(Game.cars[groundContact + 1], catchRange);
					}
					// While the player boosts, every car with a higher index than the player is
					// pulled toward its predecessor by -(2 + 5n) << 1, where n counts from 0; this
					// gives -4, -14, -24 and so on. The test uses this car's gap, not each pulled
					// car's.
					if (Game.player.boosting) {
						targetSpeed = speed;
						for (int idx = Game.player.groundContact + 1; idx < Game.cars.length; idx++) {
							if (gap < -1 << 10) {
								Game.cars[idx].followLane(Game.cars[idx - 1], -(2 + 5 * (idx - Game.player.groundContact - 1)) << 1);
							}
						}
					}
					// In modes 0, 9 and 5, tierCut depends on the player's bodyIndex: 1 gives 3, 2
					// gives 1, and any other value gives 0.
					int tierCut = 0;
					if (Game.gameMode == 0 || Game.gameMode == 9 || Game.gameMode == 5) {
						if (Game.player.bodyIndex == 1) {
							tierCut = 3;
						} else if (Game.player.bodyIndex == 2) {
							tierCut = 1;
						}
					}
					if (Game.gameMode == 2) {
						if (Game.goalRank < 4) {
							tierCut = 0;
							if (Game.player.groundContact == 0) {
								Game.setRaceState(5);
								if (groundContact == 2) {
									aiState = 3;
								}
							} else if (groundContact == 0) {
								Game.setRaceState(2);
							}
						} else if (Game.goalRank < 5) {
							tierCut = 1;
						} else {
							tierCut = 3;
						}
						// The chase timer starts when the player has just moved to index 2 or
						// lower from above 2. playerPosition is still last frame's value here
						// because it is refreshed only below.
						if (Game.goalRank > 3 && Game.player.groundContact <= 2 && Game.playerPosition > 2) {
							Game.chaseTimer = 30000;
						}
						// While the timer runs, cars with a higher index than the player chase
						// (state 3), and cars within 4096 either way attack (state 4).
						if (Game.chaseTimer > 0) {
							if (groundContact > Game.player.groundContact) {
								aiState = 3;
							} else if (java.lang.Math.abs(gap) <= 4 << 10) {
								aiState = 4;
							}
						}
					}
					if (Game.player.groundContact != Game.playerPosition) {
						Game.playerPosition = Game.player.groundContact;
					}
					if (Game.player.groundContact > Game.maxPlayerPosition) {
						Game.maxPlayerPosition = Game.player.groundContact;
					}
					// nearFlag stops escalation. In most modes it means the course position
					// max(bodyIndex - 1, 0) * segmentLength + lane is past 88 percent of
					// totalLength; segmentLength 1000, bodyIndex 3 and lane 500 give 2500, which
					// exceeds 2800 * 22 / 25 = 2464.
					boolean nearFlag = false;
					if (Game.gameMode != 2) {
						if (Game.gameMode != 8 && Game.gameMode != 1) {
							nearFlag = ((bodyIndex - 1 < 0 ? 0 : bodyIndex - 1) * Game.segmentLength + lane) > Game.totalLength * 22 / 25;
							if (nearFlag) {
								aiState = 2;
							}
						} else {
							if (Game.gameMode == 1 && Game.player.bodyIndex >= 3) {
								aiState = 2;
								nearFlag = true;
							}
						}
					} else {
						if (Game.goalRank <= 3 && Game.cars[Game.goalRank - 1] == Game.player) {
							int courseLength = Game.lengthOf(Game.courseIndex);
							if (Game.progress * 100 / courseLength <= 20) {
								nearFlag = true;
							}
						}
					}
					int rankLimit;
					if (Game.gameMode == 1) {
						rankLimit = PhysicsConstants.RANK_LIMIT_ALT;
					} else {
						rankLimit = PhysicsConstants.RANK_LIMIT;
					}
					int stageBonus = 0;
					// stageBonus applies only to cars that are not alive. An alive car instead
					// takes bodyLength as its target and trails the car ahead of it, then leaves
					// the block unless it has a higher index than the player and the player is not
					// alive.
					if (!alive) {
						if (Game.player.controlMode == 3) {
							stageBonus = 3;
						} else if (Game.player.controlMode == 4) {
							stageBonus = 6;
						} else if (Game.player.controlMode == 5) {
							stageBonus = 9;
						} else if (Game.player.controlMode == 6) {
							stageBonus = 12;
						}
					} else {
						targetSpeed = bodyLength;
						controlMode = 5;
						// Stay behind the car ahead.
						if (groundContact > 0 && (!Game.cars[groundContact - 1].alive && Game.cars[groundContact - 1].kind == 0 || Game.cars[groundContact - 1].kind == 1) && !Game.cars[groundContact - 1].boosting) {
							if (Game.cars[groundContact - 1].kind == 0) {
								// Kind 0 closes a third of the lateral gap each frame; ahead at
								// 300 and this car at 0 gives a move of 100.
								xPos += (Game.cars[groundContact - 1].xPos - xPos) / 3;
							} else {
								int speedStep = (int) ((long) 13653 * dt + 2048 >> 12) / (10 * Engine.frameScale / 1024);
								if (Game.cars[groundContact - 1].xPos > xPos) {
									xPos += speedStep;
								} else if (Game.cars[groundContact - 1].xPos < xPos) {
									xPos -= speedStep;
								}
							}
						}
						if (groundContact <= Game.player.groundContact || Game.player.alive) {
							break aiLogic;
						}
						aiState = 3;
					}
					// When the player is slow, the car directly after the player in Game.cars
					// jumps to the opposite half of the road, at (roadHalfWidth + edgeOffset) >> 1
					// from centre, and the state becomes 5.
					if (Game.player.speed <= 22755 && groundContact > Game.player.groundContact && !alive) {
						if (groundContact == Game.player.groundContact + 1) {
							if (Game.player.xPos > 0) {
								xPos = -(Game.roadHalfWidth + Game.edgeOffset >> 1);
							} else {
								xPos = Game.roadHalfWidth + Game.edgeOffset >> 1;
							}
						}
						aiState = 5;
					}
					switch (aiState) {
						case 1:
						{
							if (Game.gameMode == 7) {
								aiState = 4;
								break;
							}
							// Cars further back get a bigger share of extra speed.
							int share = Engine.frameScale * (Game.cars.length - groundContact) / Game.cars.length;
							targetSpeed =
									cap *
											(80 + (int) ((long) (share < 0 ? 0 : share > Engine.frameScale
											? Engine.frameScale : share) * 920
													+ 2048 >> 12)) /
											100;
							// The boost target never drops below 30 percent of the scaled
							// landTime.
							if (targetSpeed <= landTime * 30 / 100) {
								targetSpeed = landTime * 30 / 100;
							}
							controlMode = 4;
							if (Game.gameMode == 5) {
								if (groundContact == Game.cars.length - 2) {
									if (Game.raceTime > 2000L) {
										controlMode = 2;
									}
								}
							}
							if (Game.gameMode == 1) {
								if (gap >= 5 << 10) {
									aiState = 2;
								}
							} else if (groundContact + 1 < Game.cars.length - 1 && Game.cars[groundContact + 1].kind == 1 && distanceTo(Game.cars[groundContact + 1]) >= catchRange << 10) {
								int myGround;
								if (gap > 6 << 10) {
									myGround = groundContact;
									if (Game.gameMode != 5) {
										for (int idx = myGround; idx >= 0; idx--) {
											int pushBack = (Game.gameMode == 8) ? 11 : 8;
											if (Game.cars[idx + 1].kind == 1) {
												Game.cars[idx].followLane(Game.cars[idx + 1], pushBack);
											}
											if (Game.cars[idx].kind == 1) {
												// Each kind-1 car from this index down is slowed to
												// 80 percent of the player's speed, but not below
												// maxSpeed / 8.
												Game.cars[idx].targetSpeed = Game.cars[idx].speed = Game.player.speed * 80 / 100;
												if (Game.cars[idx].targetSpeed < Game.cars[idx].maxSpeed >> 3) {
													Game.cars[idx].targetSpeed = Game.cars[idx].speed
															= Game.cars[idx].maxSpeed >> 3;
												}
												Game.cars[idx].controlMode = 2;
											}
										}
									}
								}
								aiState = 2;
								int found;
								// If no car is in state 1, found ends at length - 1; only a
								// state-1 car at index length - 2 is moved on to state 2.
								for (found = 0; found < Game.cars.length - 1; found++) {
									if (Game.cars[found].aiState == 1) break;
								}
								if (found == Game.cars.length - 2) {
									Game.cars[found].aiState = 2;
								}
							}
						}
						break;
						case 2:
						{
							if (!Game.player.boosting) {
								targetSpeed = cap * (80 - stageBonus) / 100;
							}
							if (targetSpeed < PhysicsConstants.HUNDRED_KMH_ALT) {
								targetSpeed = PhysicsConstants.HUNDRED_KMH_ALT;
							}
							speed = targetSpeed;
							if (globalFlag >= PhysicsConstants.FULL_SPEED_LEVEL) {
								targetSpeed = maxSpeed;
							}
							controlMode = 2;
							if (nearFlag) {
								aggressionTimer = 0;
								break;
							}
							// Once the player is within the top tierCut indices and this car has
							// fallen over 1024 behind, all cars are reassigned: lower indices hold
							// in state 5, higher ones chase in state 3, and mode 8 uses its own
							// split.
							if (Game.player.groundContact <= tierCut) {
								if (gap < -1 << 10) {
									for (int k = 0; k < Game.cars.length; k++) {
										if (Game.gameMode == 8) {
											if (Game.cars[k] != Game.player) {
												if (k == 1) {
													Game.cars[k].aiState = 3;
												} else {
													Game.cars[k].aiState = 2;
												}
											}
										} else if (k < Game.player.groundContact) {
											Game.cars[k].aiState = 5;
										} else if (k > Game.player.groundContact) {
											Game.cars[k].aiState = 3;
											if (gap < -2 << 10) {
												Game.cars[k].followLane(Game.cars[k - 1],
																				-(1 +
																								(5 *
																												(k - Game.player
																																.groundContact -
																																1))));
											}
										}
									}
								}
							} else if (aggressionTimer >= rankLimit) {
								if (gap < -1 << 10) {
									if (Game.player.groundContact <= tierCut ||
													Game.gameMode != 8 &&
																	Game.maxPlayerPosition - Game
																					.player.groundContact >=
																	2) {
										for (int k = 0; k < Game.cars.length; k++) {
											if (k < Game.player.groundContact) {
												if (Game.player.groundContact > tierCut) {
													Game.cars[k].aiState = 5;
												} else {
													Game.cars[k].aiState = 3;
												}
											} else if (k > Game.player.groundContact) {
												Game.cars[k].aiState = 3;
												// This compares against -2 << 10, the same
												// threshold as in the matching branch above.
												if (gap < -2 << 10) {
													Game.cars[k]
																	.followLane(Game.cars[k - 1],
																					-(2 +
																									(5 *
																													(k - Game.player.groundContact - 1))));
												}
											}
										}
										Game.maxPlayerPosition = Game.player.groundContact;
									}
									aggressionTimer = 0;
								}
							} else if (gap >= 0 && gap <= 4 << 10) {
								Game.setRaceState(5);
								aiState = 4;
							}
						}
						break;
						case 3:
						{
							// Chase targets: during the player's finishOrder countdown, close cars
							// get 125 or 105 percent and others 103 percent; otherwise close cars
							// get 130 percent and others 115 percent. A boosting player is met
							// with the scaled landTime instead.
							if (!Game.player.boosting) {
								if (Game.player.finishOrder > 0) {
									if (Game.gameMode != 8 && gap <= 1 << 10) {
										if (gap < -2 << 10) {
											targetSpeed = cap * (125 - stageBonus) / 100;
										} else {
											targetSpeed = cap * (105 - stageBonus) / 100;
										}
									} else {
										targetSpeed = cap * (103 - stageBonus) / 100;
									}
								} else {
									if (Game.gameMode != 8 && gap <= 1 << 10) {
										targetSpeed = cap * (130 - stageBonus) / 100;
									} else {
										targetSpeed = cap * (115 - stageBonus) / 100;
									}
								}
							} else {
								targetSpeed = landTime;
							}
							// A car with a lower index than the player is capped at the scaled
							// lead limit, then the floor and maxSpeed ceiling apply in that order.
							if (groundContact < Game.player.groundContact && targetSpeed > bodyLimit) {
								targetSpeed = bodyLimit;
							}
							if (targetSpeed < PhysicsConstants.ONE_TWENTY_KMH) {
								targetSpeed = PhysicsConstants.ONE_TWENTY_KMH;
							}
							if (targetSpeed > maxSpeed || globalFlag >= PhysicsConstants.FULL_SPEED_LEVEL) {
								targetSpeed = maxSpeed;
							}
							speed = targetSpeed;
							controlMode = 4;
							if (nearFlag) {
								speed = cap;
								aiState = 2;
							} else if (Game.player.groundContact > tierCut && gap > 4 << 10) {
								if (!(Game.gameMode == 0 || Game.gameMode == 8 || Game.gameMode == 9 ||
												Game.gameMode == 2 || Game.gameMode == 5)) {
									aggressionTimer = 0;
								}
								speed = cap;
								Game.setRaceState(4);
							}
							if (Game.gameMode == 7 && gap > 0 && gap < 1024) {
								aggressionTimer = 0;
								speed = cap;
								Game.setRaceState(4);
							}
						}
						break;
						case 4:
						{
							// Only the car that findCarById returns for the player's rank index or
							// for the next index may steer; -1 is passed when the player's index
							// is at least length + 1.
							if (boostTimer <= 0 && speed > (40 << 12) * 10 / 36 && Game.player.speed > (40 << 12) * 10 / 36 && gap > -hitBox[11] && gap < 4 << 10
									&& (this == findCarById(Game.player.getRankIndex())
									|| this == findCarById(Game.player.groundContact >= Game.cars.length + 1 ? -1 : Game.player.groundContact + 1))) {
								int stepAmt;
								if (gap <= 2 << 10) {
									stepAmt = (int) ((long) 11377 * dt + 2048 >> 12) / (10 * Engine.frameScale / 1024);
								} else {
									stepAmt = (int) ((long) 13653 * dt + 2048 >> 12) / (10 * Engine.frameScale / 1024);
								}
								int savedX = xPos;
								if (Game.player.xPos > xPos) {
									xPos += stepAmt;
									if (Game.player.xPos < xPos) {
										xPos = Game.player.xPos;
									}
								} else if (Game.player.xPos < xPos) {
									xPos -= stepAmt;
									if (Game.player.xPos > xPos) {
										xPos = Game.player.xPos;
									}
								}
								// Undo the move when another car is in the way.
								if (findNearestTarget() != -1) {
									xPos = savedX;
								}
							}
							if (Game.gameMode == 1 && gap <= -4 << 10) {
								aiState = 3;
								aggressionTimer = 0;
							} else if (gap > 4 << 10) {
								targetSpeed = raw * (80 - stageBonus) / 100;
								if (targetSpeed < PhysicsConstants.HUNDRED_KMH_ALT) {
									targetSpeed = PhysicsConstants.HUNDRED_KMH_ALT;
								}
								if (this == findCarById(Game.player.getRankIndex())) {
									aggressionTimer = 0;
									if (Game.gameMode != 7) {
										Game.setRaceState(2);
									}
									// This break skips the floor, energy clamp and timer update
									// for the car at the player's rank index.
									break;
								}
							} else if (gap >= 2 << 10) {
								targetSpeed = raw * (75 - stageBonus) / 100;
								aggressionTimer = 0;
							} else if (gap >= 0) {
								targetSpeed = raw * (70 - stageBonus) / 100;
								if (Game.player.controlMode >= 3) {
									aggressionTimer += rankLimit >> 1;
								}
							} else if (gap >= -hitBox[11]) {
								speed = raw;
								targetSpeed = raw;
								if (Game.player.controlMode >= 3) {
									aggressionTimer = rankLimit;
								}
							} else if (gap >= -1 << 10) {
								targetSpeed = speed = raw * (102 - stageBonus) / 100;
								if (Game.player.controlMode >= 3) {
									aggressionTimer = rankLimit;
								}
							} else {
								targetSpeed = speed = raw * (120 - stageBonus) / 100;
								if (Game.player.controlMode >= 3) {
									aggressionTimer = rankLimit;
								}
							}
							if (targetSpeed < PhysicsConstants.EIGHTY_KMH_ALT) {
								targetSpeed = speed = speed + PhysicsConstants.EIGHTY_KMH_ALT >> 1;
							}
							if (targetSpeed > maxSpeed || globalFlag >= PhysicsConstants.FULL_SPEED_LEVEL) {
								targetSpeed = maxSpeed;
							}
							clampEnergy(-1, targetSpeed);
							controlMode = 2;
							aggressionTimer += dt;
							if (aggressionTimer > rankLimit && Game.gameMode != 7) {
								Game.setRaceState(2);
							}
						}
						break;
						case 5:
						{
							// The floor is applied after the FULL_SPEED_LEVEL override, so it is
							// the last word on the holding target.
							targetSpeed = cap * (95 - stageBonus) / 100;
							if (globalFlag >= PhysicsConstants.FULL_SPEED_LEVEL) {
								targetSpeed = maxSpeed;
							}
							controlMode = 2;
							if (targetSpeed < PhysicsConstants.ONE_TWENTY_KMH) {
								targetSpeed = PhysicsConstants.ONE_TWENTY_KMH;
							}
						}
						break;
						default:
							break;
					}
				}
			}
		}
		// Keep the car between the road edges of its lane.
		int lane = this.lane;
		// Bit 0 of the lane flags narrows the left edge by a shoulder and bit 1 narrows the right
		// edge. If minX exceeds maxX, the second test wins and xPos ends at maxX.
		int leftFlag = (Game.laneFlags[lane] & 1);
		int minX = -Game.roadHalfWidth + leftFlag * Game.shoulderWidth
										+ hitBox[5 + lane2];
		int laneRef = this.lane;
		int rightFlag = Game.laneFlags[laneRef] >> 1 & 1;
		int maxX = Game.roadHalfWidth - rightFlag * Game.shoulderWidth
										- hitBox[5 - lane2];
		if (xPos < minX) {
			xPos = minX;
		}
		if (xPos > maxX) {
			xPos = maxX;
		}
		// Physics runs last so it sees the final targetSpeed and the clamped xPos.
		updatePhysics(dt);
	}

	/**
	 * Static, so it reads no per-car field; all its work is the placeHarrow(false) call.
	 */
	static void resetState() {
		placeHarrow(false);
	}
}
