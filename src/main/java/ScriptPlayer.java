/**
 * Plays byte-coded scripts from Game.scripts. Each script is an array of tracks, and each track
 * holds tick-stamped lines of opcodes that drive the camera, an actor, or a per-script actor
 * instance. startScript loads a script and seeds a read position for each track, and play sets the
 * tick to 0. Each later update call paces ticks with timeAccum, reads at most one line per track
 * per tick and interpolates moves toward that line's tick. Higher opcodes go to executeOp and
 * command opcodes to runCommand. stop restores the event state a camera track changed and then
 * either loops the script through restart or drops its tracks. A timed input action started by
 * opcode 101 lives in actionType, action_start, succeeded and released, and opcode 102 or 124
 * resolves it by jumping to a hit or miss script.
 */
final class ScriptPlayer
{
	public int scriptId_; // index of running script, -1 = idle
	/**
	 * Each entry starts from the value in the last two bytes of its track and is the byte offset
	 * of that track's next line; a track is exhausted once its entry reaches length - 2.
	 */
	public int[] trackPos; // per-track read positions
	private Sprite target_; // explicit target actor (null = use the track's actor)
	/**
	 * Stays at -1 from startScript until play sets it to 0; executeOp decrements it to hold a line
	 * on the same tick.
	 */
	public int tick_x; // current tick; -1 before start, -2 once stopped
	public boolean waitForTime; // if true, the script restarts when it ends
	public boolean waitInput; // if true, the script runs without time pacing
	public boolean paused; // if true, tracks do not advance unless waitInput is set
	private boolean cameraMoved; // set by a camera track; the event state is restored on stop
	/**
	 * Keeps the time left over between ticks, so pacing carries fractions of a tick forward
	 * instead of dropping them.
	 */
	private int timeAccum; // time accumulator for tick pacing
	public boolean waitForKey; // if true, a key or confirm press sets waitInput
	/**
	 * Reset to -1 at the top of each update pass; a value still held at the end of the pass makes
	 * update stop, then start and play that script within the same call.
	 */
	private int pendingScript_; // queued script index to chain next, -1 = none

	// the timed action
	private int actionType; // interactive action kind, -1 = none
	/**
	 * Opcode 102 subtracts this from the current tick to measure how long confirm has been held.
	 */
	private int action_start; // tick at which the action began
	private boolean succeeded; // the action input was hit
	private boolean released; // the action was released or missed

	/**
	 * Starts idle: with scriptId_ -1, isRunning is false and isFinished is true even though tick_x
	 * is 0.
	 */
	public ScriptPlayer()
	{
		scriptId_ = -1;
		tick_x = 0;
		succeeded = false;
		action_start = -1;
		actionType = -1;
		released = false;
		pendingScript_ = -1;
	}

	/**
	 * Reloads the same script and target, putting every track back at its first line, then sets
	 * tick_x to 0 directly instead of calling play, so play's timer, spawn-count and hero-resume
	 * steps are not repeated. startScript clears waitForTime, so a further loop happens only if
	 * the script sets it again, for example through opcode 32 with value 0, or runCommand group 3
	 * command 13.
	 */
	public final void restart()
	{
		this.timeAccum = 0;
		this.waitForKey = false;
		this.startScript(this.scriptId_, this.target_);
		this.tick_x = 0;
	}

	/**
	 * With no explicit target, actor tracks use the actors looked up by their own ids.
	 */
	public final void startScript(int id)
	{
		this.startScript(id, null);
	}

	/**
	 * Resets every playback flag and leaves tick_x at -1, so the loaded script does not advance
	 * until play is called; id is an index into Game.scripts, and findIndex converts a script id
	 * into one.
	 */
	public final void startScript(int id, Sprite targetActor)
	{
		this.target_ = targetActor;
		this.tick_x = -1;
		this.timeAccum = 0;
		this.cameraMoved = false;
		this.waitForTime = false;
		this.waitInput = false;
		this.waitForKey = false;
		this.paused = false;
		byte inst[][] = Game.scripts[id];
		this.trackPos = null;
		// A fresh array sized to the track count; each track's starting offset is stored in its
		// own last two bytes.
		this.trackPos = new int[inst.length];
		for(int j1 = 0; j1 < inst.length; j1++)
		{
			byte[] instr2 = inst[j1];
			int lineStart = instr2.length - 2;
			this.trackPos[j1] = Game.readShort(instr2, lineStart);
		}

		this.scriptId_ = id;
	}

	/**
	 * Starts ticking from 0. The timer is turned off unless the level has one, and arena mode
	 * resets Sprite.spawnCount2. If this player is the game's current script, a hero waiting on it
	 * is resumed.
	 */
	public final void play()
	{
		this.waitInput = false;
		this.tick_x = 0;
		if (!Game.hasLevelTimer())
			Game.timerActive = false;
		if (Game.isArenaMode())
			Sprite.spawnCount2 = 0;
		if (Game.script != null && Game.script == this && Game.hero.waitingScript)
			Game.hero.resumeFromScript();
	}

	public final void stop()
	{
		this.waitForKey = false;
		this.waitInput = false;
		// Tick -2 is what isFinished reports and what update checks after each track's ops.
		this.tick_x = -2;
		// Only the game's current script moves the hero on, and only from states 9 or 37.
		if ((Game.hero.state == 9 || Game.hero.state == 37) && Game.script == this)
			Game.hero.moveStep();
		Sprite u = Sprite.player.selected2;
		// Restores the event state a camera track changed. With a selected actor, its interaction
		// ends and state 4 is set. Without one, focus actors no longer overlapping the player's
		// bounds lose flag 64 and are dropped, and the state becomes 7 or 0 depending on whether
		// the hero is interacting.
		if (this.cameraMoved && u != null)
		{
			u.endInteraction();
			Game.setEventState(4);
		} else
		if (this.cameraMoved)
		{
			if (Sprite.focusActor != null && !Sprite.rectIntersects(Sprite.player.bounds2, Sprite.focusActor.bounds))
			{
				Sprite.focusActor.clearFlags(64);
				Sprite.focusActor = null;
			}
			if (Sprite.focusActor2 != null && !Sprite.rectIntersects(Sprite.player.bounds2, Sprite.focusActor2.bounds))
			{
				Sprite.focusActor2.clearFlags(64);
				Sprite.focusActor2 = null;
			}
			if (Game.hero != null && Game.hero.isInteracting())
				Game.setEventState(7);
			else
				Game.setEventState(0);
		}
		// A looping script restarts here and keeps its target. Otherwise trackPos and target are
		// released while scriptId_ stays set, so isFinished relies on tick_x being -2.
		if (this.waitForTime)
		{
			this.restart();
			return;
		}
		this.trackPos = null;
		this.target_ = null;
	}

	/**
	 * Converts a script id into its index in Game.scripts by a linear search of Game.scriptIds,
	 * returning the first match; ids of 0 and below, and unknown ids, give -1. If scriptIds is {7,
	 * 12, 12}, findIndex(12) returns 1.
	 */
	public static int findIndex(int id)
	{
		if (id <= 0)
			return -1;
		for (int i = 0; i < Game.scriptIds.length; i++)
			if (Game.scriptIds[i] == id)
				return i;

		return -1;
	}

	public final boolean isRunning()
	{
		// True only between play and stop: tick_x is -1 after startScript and -2 after stop.
		if (this.scriptId_ >= 0 && this.tick_x >= 0)
			return true;
		return false;
	}

	public final boolean isFinished()
	{
		// A loaded script that has not been played yet (tick_x -1) counts as neither running nor
		// finished.
		if (this.scriptId_ < 0)
			return true;
		if (this.tick_x == -2)
			return true;
		return false;
	}

	/**
	 * Advances playback by deltaTime. The outer loop repeats only when a chained script was
	 * queued, and then runs the new script with Game.frameDelta as its time. end becomes true only
	 * once a tick is advanced, so a call that only stores time never stops the script.
	 */
	public final void update(int deltaTime)
	{
		boolean end = false;
		while (true)
		{
			// While paused, nothing runs, not even input polling, unless waitInput forces
			// progress.
			if (this.paused && !this.waitInput)
				return;
			this.pendingScript_ = -1;
			Sprite chainTarget = null;
			// With bit 2 of Game.flags set and play mode 0, scripts with ids 1 and 2848 run
			// without pacing.
			if (Sprite.testFlag(Game.flags, 2) && Game.playMode == 0
					&& (Game.scriptIds[this.scriptId_] == 1 || Game.scriptIds[this.scriptId_] == 2848))
				this.waitInput = true;
			// A key or confirm press during a wait-for-key turns pacing off for the rest of the
			// script and consumes the input; only the key mask 0x10000 also plays sound 36.
			if (this.waitForKey && (Game.keyHeld[2] || Game.isKeyPressed(0x10000) || Game.isConfirmPressed()))
			{
				if (Game.isKeyPressed(0x10000))
					Game.playSfx(36);
				this.waitInput = true;
				Game.consumeInput();
			}
			// Hero death outside a cutscene changes the scene and stops this player; the tick
			// check below then returns unless stop restarted a looping script.
			if (!Game.isCutscene() && Game.hero != null && Game.hero.health <= 0)
			{
				Game.setScene(15);
				this.stop();
			}
			// For action kinds 10 and 2, opcode 102 is driven from here on every update call,
			// including calls that only store time, so input is polled every frame. The main pass
			// skips opcode 102 for these kinds so that it does not run twice.
			if (actionType != -1 && (actionType == 10 || actionType == 2))
			{
				// run the pending action opcodes without advancing the tracks
				byte inst[][] = Game.scripts[this.scriptId_];
				// Every line of every track is scanned from the track's start, not from trackPos,
				// and each opcode 102 receives the current tick and its own line's tick.
				int scanTick = this.tick_x;
				for (int j1 = 0; j1 < inst.length; j1++)
				{
					int pos = 0;
					byte[] instr = inst[j1];
					// Skips the track type byte and the byte after it; types 2 and 3 also carry a
					// two-byte actor id.
					pos++;
					byte trackType = instr[0];
					pos++;
					switch (trackType)
					{
					case 2: // '\002'
						pos += 2;
						break;

					case 3: // '\003'
						pos += 2;
						break;
					}
					short count = Game.readShort(instr, pos);
					pos += 2;
					for (int i1 = 0; i1 < count; i1++)
					{
						// Line ticks are little-endian shorts: bytes 0x2C, 0x01 give 300.
						short endTick = (short)((instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8));
						pos += 2;
						byte numOps = instr[pos++];
						for (int i1_1 = 0; i1_1 < numOps; i1_1++)
						{
							int opcode = instr[pos++] & 0xff;
							// Opcodes of 100 and above report their length through Game.opLength;
							// the lower ones have the fixed sizes below, which must match the main
							// pass's parse or every later offset shifts.
							if (opcode >= 100)
							{
								if (opcode == 102 && (actionType == 10 || actionType == 2))
								{
									int opLen = executeOp(opcode, instr, pos, scanTick, endTick);
									pos += opLen;
								} else
								{
									pos += Game.opLength(opcode);
								}
							} else
							{
								switch (opcode)
								{
								case 11: // '\013'
								case 12: // '\f'
								case 21: // '\025'
								case 31: // '\037'
								case 41: // ')'
									pos += 2;
									pos += 2;
									break;

								case 22: // '\026'
								case 42: // '*'
									pos += 3;
									break;

								case 23: // '\027'
								case 24: // '\030'
								case 43: // '+'
								case 44: // ','
									pos += 4;
									break;

								case 32: // ' '
									pos += 2;
									break;

								case 34: // '"'
								case 35: // '#'
								case 36: // '$'
									// Opcodes 34 to 36 carry a two-byte id plus one to three
									// two-byte arguments: for 35, ((1 + 1) << 1) + 2 = 6 bytes.
									pos += ((opcode - 34) % 3 + 1 << 1) + 2;
									break;

								case 37: // '%'
								case 38: // '&'
								case 39: // '\''
									// Opcodes 37 to 39 carry only the one to three arguments: for
									// 39, (2 + 1) << 1 = 6 bytes.
									pos += (opcode - 34) % 3 + 1 << 1;
									break;
								}
							}
						}
					}
				}
			}
			// Nothing advances when no script is loaded, when it has not been played, or when it
			// is stopped.
			if (scriptId_ < 0 || tick_x < 0)
				return;
			// The script is assumed finished until some track is found with lines left.
			end = true;
			byte inst[][] = Game.scripts[this.scriptId_];
			// tick is the value before this step; the ops below compare line ticks with it, while
			// tick_x will already be one higher.
			int tick = this.tick_x;
			// A scale other than 100 stretches time: at scale 50, a 40 ms frame counts as 20 ms,
			// so the script plays at half speed.
			if (Sprite.getScale() != 100 && Sprite.getScale() > 0)
				deltaTime = deltaTime * Sprite.getScale() / 100;
			// Until one TICK_MS of time is stored, frame time is only added. If TICK_MS were 50
			// with 20 ms frames, the first three calls store 20 each; the fourth advances a tick
			// and keeps 60 - 50 + 20 = 30. With waitInput set, every call advances a tick.
			if (!this.waitInput && this.timeAccum < Sprite.TICK_MS)
			{
				this.timeAccum += deltaTime;
				return;
			}
			this.timeAccum -= Sprite.TICK_MS;
			this.timeAccum += deltaTime;
			this.tick_x++;
			for (int j1 = 0; j1 < inst.length; j1++)
			{
				Sprite actor = null;
				byte[] instr = inst[j1];
				// Exhausted tracks are skipped; every other track reads only the line at its
				// trackPos on this tick.
				if (this.trackPos[j1] < instr.length - 2)
				{
					byte trackType;
					switch (trackType = instr[0])
					{
					case 1: // camera track
						// Set on each tick the camera track still has lines; stop restores the
						// state afterwards.
						Game.setEventState(1);
						this.cameraMoved = true;
						break;

					case 2: // actor track
					{
						// The actor id sits at bytes 2 and 3 of the track; an explicit target
						// replaces the found actor only when that actor has type 10.
						Sprite found = Sprite.getActorById(Game.readShort(instr, 2));
						if (this.target_ != null && found != null && found.type == 10)
							actor = this.target_;
						else
							actor = found;
						// On the first tick, the actor's two low state flags are cleared.
						if (tick == 0 && actor != null)
							actor.stateFlags &= ~3;
						break;
					}

					case 3: // script-instance track
					{
						// Instance actors are keyed by the track's id, the script index and the
						// track index: id 5 in script 3, track 2 gives (5 << 16) + (3 << 8) + 2 =
						// 328450.
						int uid = (Game.readShort(instr, 2) << 16) + (this.scriptId_ << 8) + j1;
						if (this.target_ != null)
							actor = this.target_;
						else
							actor = Sprite.getActorById(uid);
						break;
					}
					}
					int pos = this.trackPos[j1];
					int moveX = 0;
					int moveY = 0;
					// Stays -1 unless a move opcode on this line still lies ahead; it then holds
					// the line's tick.
					short moveEnd = -1;
					short lineTick = (short)((instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8));
					pos += 2;
					byte numOps = instr[pos++];
					for (int i1_1 = 0; i1_1 < numOps; i1_1++)
					{
						int opcode;
						if ((opcode = instr[pos++] & 0xff) == 119)
						{
							short value = Game.readShort(instr, pos);
							pos += 2;
							if (tick <= lineTick)
							{
								int steps = lineTick - tick + 1;
								if (actor != null)
								{
									if (actor.stats[11] < 0)
										actor.stats[11] = 100;
									actor.stats[11] += (value - actor.stats[11]) / steps;
								}
							}
						} else
						if (opcode == 103)
						{
							// Opcode 103 does the same for an actor named by id. It replaces the
							// track's actor for the rest of this line, including the move, and an
							// id of 0 or below leaves no actor.
							actor = null;
							short uid;
							if ((uid = Game.readShort(instr, pos)) > 0)
								actor = Sprite.getActorById(uid);
							pos += 2;
							short value = Game.readShort(instr, pos);
							pos += 2;
							if (tick <= lineTick)
							{
								int steps = lineTick - tick + 1;
								if (actor != null)
								{
									if (actor.stats[11] < 0)
										actor.stats[11] = 100;
									actor.stats[11] += (value - actor.stats[11]) / steps;
								}
							}
						} else
						if (opcode == 120 || opcode == 121)
						{
							// The value is a bit index: 3 sets or clears 1 << 3 = 8.
							int bit = 1 << Game.readShort(instr, pos);
							pos += 2;
							if (actor != null)
							{
								if (opcode == 120)
									actor.setFlags(bit);
								else
									actor.clearFlags(bit);
							}
						} else
						if (opcode == 122)
						{
							int bit = 1 << Game.readShort(instr, pos);
							pos += 2;
							if (actor != null)
								actor.stats[16] = (short) bit;
						} else
						if (opcode == 127)
						{
							pos += 2;
							// Clears bits 0x20 and 0x100 of stats[22], on the explicit target if
							// it is controllable, otherwise on the track's actor.
							if (this.target_ != null && this.target_.isControllable())
							{
								this.target_.stats[22] &= ~0x20;
								this.target_.stats[22] &= ~0x100;
							} else
							if (actor != null && actor.isControllable())
							{
								actor.stats[22] &= ~0x20;
								actor.stats[22] &= ~0x100;
							}
						} else
						if (opcode == 123)
						{
							int bit = 1 << Game.readShort(instr, pos);
							pos += 2;
							// The layer mask is replaced by a single bit, not ORed into.
							Game.activeLayers = bit;
						} else
						if (opcode >= 100)
						{
							// For action kinds 10 and 2, opcode 102 is only stepped over here,
							// because the pre-pass above runs it.
							if (opcode == 102 && (actionType == 10 || actionType == 2))
								pos += Game.opLength(opcode);
							else
							{
								pos += executeOp(opcode, instr, pos, tick, lineTick);
								// Returning before trackPos is written keeps this line current, so
								// it is read again next tick, and later tracks are not processed
								// on this tick. This happens for opcodes 102 and 124, and for 111
								// while a meter exists, when tick_x equals the line's tick.
								if ((opcode == 102 || opcode == 111 && Sprite.player.linked != null || opcode == 124) && this.tick_x == lineTick)
									return;
							}
						} else
						{
							switch (opcode)
							{
							case 11: // '\013'
							case 12: // '\f'
							case 21: // '\025'
							case 31: // '\037'
							case 41: // ')'
							{
								short x = (short)((instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8));
								pos += 2;
								short y = (short)((instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8));
								pos += 2;
								// Move targets are taken only while the line's tick is ahead or
								// current; a line already passed produces no move.
								if (tick <= lineTick)
								{
									moveX = x;
									moveY = y;
									if (opcode == 12)
									{
										// Opcode 12 shifts the point by 120 and 160 before
										// clamping.
										moveX -= 120;
										moveY -= 160;
									}
									if (opcode == 11 || opcode == 12)
									{
										// Opcodes 11 and 12 are clamped to the map: on a map 1000
										// wide, x is kept within 0..760, and while skipping x has
										// no practical upper bound.
										moveX = Sprite.clamp(moveX, 0, Game.isSkipping() ? 99999999 : Screen.getMapWidth(0) - 240);
										moveY = Sprite.clamp(moveY, 0, Screen.getMapHeight() - 320);
									}
									moveEnd = lineTick;
								}
								break;
							}

							case 22: // '\026'
							case 42: // '*'
								// Animation and flag opcodes fire once the line's tick is reached;
								// trackPos only moves on from that tick, so each fires once.
								if (lineTick <= tick)
								{
									short anim = Game.readShort(instr, pos);
									byte dir = Game.readByte(instr, pos + 2);
									if (actor != null && actor.font != null)
										actor.setAnimation(anim, dir == 0 ? 1 : -1);
								}
								pos += 3;
								break;

							case 23: // '\027'
							case 43: // '+'
								if (lineTick <= tick)
								{
									int bits = Game.readInt(instr, pos);
									if (actor != null)
									{
										actor.stateFlags |= bits;
										if (actor.font != null)
											actor.stateFlags |= bits & 3;
									}
								}
								pos += 4;
								break;

							case 24: // '\030'
							case 44: // ','
								if (lineTick <= tick)
								{
									int bits = Game.readInt(instr, pos);
									if (actor != null)
									{
										actor.stateFlags &= ~bits;
										if (actor.font != null)
											actor.stateFlags &= ~(bits & 3);
									}
								}
								pos += 4;
								break;

							case 32: // ' '
								// Commands fire only on the line's exact tick.
								if (lineTick == tick)
								{
									switch (Game.readShort(instr, pos))
									{
									case 0: // '\0'
										// Value 0 makes the script loop when it ends; value 1
										// waits for a key, and after the key pacing stays off.
										waitForTime = true;
										break;

									case 1: // '\001'
										waitForKey = true;
										break;

									case 2: // '\002'
										Game.openCurtain();
										break;

									case 3: // '\003'
										Game.closeCurtain();
										break;

									case 8: // '\b'
										Sprite.player.updateState();
										Sprite.player.moveStep();
										break;

									case 11: // '\013'
										Game.inputLocked = true;
										break;

									case 12: // '\f'
										Game.setScene(15);
										break;

									case 13: // '\r'
										Game.showTitle();
										break;

									case 14: // '\016'
										Game.hideTitle();
										break;

									case 15: // '\017'
										Game.clearScreen();
										break;

									case 16: // '\020'
										Game.stopMusic(0);
										break;
									}
								}
								pos += 2;
								break;

							case 34: // '"'
							case 35: // '#'
							case 36: // '$'
							{
								int id = (instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8);
								pos += 2;
								if (this.target_ != null)
									chainTarget = this.target_;
								else
									chainTarget = Sprite.getActorById(id);
							}
							// fall through

							case 37: // '%'
							case 38: // '&'
							case 39: // '\''
							{
								// Opcodes 34 and 37 give one argument, 35 and 38 two, and 36 and
								// 39 three. The count also selects the runCommand group, whose
								// first argument is the command number.
								int argCount = (opcode - 34) % 3 + 1;
								int arg3 = -1;
								int arg2 = -1;
								int arg1 = -1;
								if (argCount >= 1)
								{
									arg1 = (instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 2)
								{
									arg2 = (instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								if (argCount >= 3)
								{
									arg3 = (instr[pos] & 0xff) + ((instr[pos + 1] & 0xff) << 8);
									pos += 2;
								}
								// For opcodes 34 to 36, finding an actor or having an explicit
								// target suppresses the command and clears chainTarget; the
								// command runs on the line's tick only when no actor is found.
								if (chainTarget != null)
									chainTarget = null;
								else
								if (lineTick == tick)
									runCommand(arg1, arg2, arg3, argCount);
								break;
							}

							default:
								break;
							}
						}
					}
					// If this player was stopped while running the ops, the remaining tracks are
					// left unprocessed.
					if (this.isFinished())
						return;
					// trackPos moves past the line only once its tick is reached or passed; a line
					// still ahead is read again each tick so its move keeps stepping.
					if (lineTick == tick)
						this.trackPos[j1] = pos;
					else
					if (lineTick < tick)
						this.trackPos[j1] = pos;
					// Any track with lines left keeps the script alive.
					if (this.trackPos[j1] < instr.length - 2)
						end = false;
					if (moveEnd >= 0)
					{
						if (trackType == 1)
						{
							int targetX = moveX << 8;
							int targetY = moveY << 8;
							Game.cameraX += (targetX - Game.cameraX) / (moveEnd - tick + 1);
							Game.cameraY += (targetY - Game.cameraY) / (moveEnd - tick + 1);
						} else
						if (actor != null && !this.paused)
						{
							int stepX = ((moveX << 8) - actor.posX) / (moveEnd - tick + 1);
							int stepY = ((moveY << 8) - actor.posY) / (moveEnd - tick + 1);
							actor.posX += stepX;
							actor.posY += stepY;
							actor.setFlags(0x80000);
							// The player's offset is updated only outside cutscenes.
							if (actor == Sprite.player && !Game.isCutscene())
								Sprite.player.updateOffset();
						}
					}
				}
			}
			// With no queued script, the loop ends; with one, the current script is stopped and
			// the queued one is started and played within this same call.
			if (this.pendingScript_ == -1)
				break;
			this.stop();
			this.startScript(this.pendingScript_, null);
			this.play();
			this.pendingScript_ = -1;
			deltaTime = Game.frameDelta;
		}
		// Stops only when every track has run out during a step that advanced the tick.
		if (end)
			this.stop();
	}

	/**
	 * group is the argument count from opcodes 34 to 39: group 1 uses only op, group 2 adds arg1,
	 * and group 3 adds arg1 and arg2. Unknown op values do nothing, and the cases act directly on
	 * shared game and sprite state.
	 */
	private static void runCommand(int op, int arg1, int arg2, int group)
	{
		if(group == 1)
		{
			switch(op)
			{
			case 0: // '\0'
				Game.restartStage();
				return;

			case 1: // '\001'
				Game.setState(0);
				return;

			case 3: // '\003'
				Sprite.player.updateState();
				Sprite.player.moveStep();
				return;

			// Cases 5, 21 and 6 fall through. 5 hides the interface and then does the work of 21
			// and 6; 21 marks the interface hidden and opens the cinema; 6 only opens the cinema
			// and consumes input.
			case 5: // '\005'
				Game.hideInterface();
				//fall through

			case 21: // '\025'
				Game.interfaceHidden = true;
				//fall through

			case 6: // '\006'
				Game.openCinema(0);
				Game.consumeInput();
				Game.cinemaActive = true;
				return;

			// Undoes the cinema and hidden-interface flags that 5, 21 and 6 set.
			case 7: // '\007'
				Game.setHud(0);
				Game.cinemaActive = false;
				Game.interfaceHidden = false;
				return;

			case 8: // '\b'
				Game.openMenu();
				return;

			case 9: // '\t'
				Game.openJournal();
				return;

			case 10: // '\n'
				if (Sprite.firstEnemy != null)
				{
					Enemy.alerted = true;
					Sprite.firstEnemy.target = null;
					Sprite.firstEnemy.idle = true;
					return;
				}
				break;

			case 11: // '\013'
				Sprite.firstEnemy.pose = 5120;
				return;

			case 12: // '\f'
				Sprite.firstEnemy.pose = 12800;
				return;

			case 13: // '\r'
				Sprite.dirty2 = false;
				return;

			case 14: // '\016'
				Game.bonusMode = true;
				return;

			case 15: // '\017'
				Hero.hasKey = true;
				return;

			case 16: // '\020'
				Hero.hasKey = false;
				return;

			case 17: // '\021'
				return;

			case 18: // '\022'
				return;

			case 19: // '\023'
				Sprite.isAutoPlay = !Sprite.isAutoPlay;
				return;

			case 20: // '\024'
				Hero.stance = 4;
				Sprite.createSprite(Game.randomRange(50, 190), Game.randomRange(35, 285), 56, 5 + Game.randomRange(0, 3), 0);
				return;

			case 22: // '\026'
				// The assignment toggles altMode; the alternate sprite's animation is reset only
				// when it becomes true.
				if (Sprite.altMode = !Sprite.altMode)
				{
					Sprite.altSprite.setAnimation(0, -1);
					return;
				}
				break;

			case 23: // '\027'
				Sprite.player.resetStance();
				return;

			case 24: // '\030'
				if (Game.hero.attackTarget != null)
				{
					Game.hero.clearFollower();
					return;
				}
				break;

			case 25: // '\031'
				if (Sprite.specialActor != null && Sprite.specialActor.type == 108)
				{
					Sprite.specialActor.beginSpecial();
					return;
				}
				break;

			case 26: // '\032'
				if (Sprite.specialActor != null && Sprite.specialActor.type == 108)
				{
					Sprite.specialActor.endSpecial();
					return;
				}
				break;

			case 27: // '\033'
				Sprite.freezeAll = true;
				return;

			case 28: // '\034'
				Game.checkpoint();
				return;

			case 29: // '\035'
				// Commands 29 and 30 act only in reversed mode.
				if (Game.isReversed())
				{
					Game.hero.counters[4] = 1;
					Game.hero.setMode2(10);
					// Both counters are camera-based offsets added to 30720 and 40960, which are
					// 120 and 160 shifted left by 8.
					Game.hero.counters[0] = -Game.toFixed(Game.cameraX) + 30720;
					Game.hero.counters[1] = -Game.toFixed(Game.cameraY - 30) + 40960;
					return;
				}
				break;

			case 30: // '\036'
				if (Game.isReversed())
				{
					Game.hero.counters[4] = 0;
					Game.hero.setAnimation(0, -1);
					Game.hero.setMode2(1);
					return;
				}
				break;

			case 31: // '\037'
				if (Game.hero != null)
				{
					Game.hero.posX = Game.toFixed(120);
					return;
				}
				break;

			case 32: // ' '
				Game.mirrorMode = !Game.mirrorMode;
				return;

			case 33: // '!'
				Sprite.focusIndex = -1;
				return;

			case 34: // '"'
				Sprite.resetAll();
				break;

			default:
				break;
			}
			return;
		}
		if(group == 2)
		{
			Sprite lf;
			switch(op)
			{
			case 0: // '\0'
				Sprite.setScale(arg1);
				return;

			case 1: // '\001'
				if((lf = Sprite.getActorById(arg1)) != null)
				{
					lf.release();
					return;
				}
				break;

			case 2: // '\002'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					lf.markAttacked();
					return;
				}
				// If no actor has the id, a known script id is stored in Game.pendingId instead.
				if(findIndex(arg1) >= 0)
				{
					Game.pendingId = arg1;
					return;
				}
				break;

			case 3: // '\003'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					lf.release();
					return;
				}
				break;

			case 4: // '\004'
				// Health drops but never below 1 here: health 50 with arg1 80 gives 1.
				Game.hero.health = Game.max(Game.hero.health - arg1, 1);
				Game.playSfx(20);
				if(Game.isGameOver())
				{
					Sprite.createSprite(Game.randomRange(50, 190), Game.randomRange(35, 285), 56, 5 + Game.randomRange(0, 3), 0);
					return;
				}
				Game.nextRound();
				return;

			case 5: // '\005'
				if((lf = Sprite.getActorById(arg1)) == null)
					break;
				// The actor's type picks which player link receives it; types other than 45 and 95
				// go to next.
				if(lf.type == 45)
				{
					Sprite.player.pairedUnit = lf;
					return;
				}
				if(lf.type == 95)
				{
					Sprite.player.cameraY2 = lf;
					return;
				}
				Sprite.player.next = lf;
				return;

			case 6: // '\006'
				Sprite.backLayer.setAnimation(arg1, -1);
				return;

			case 7: // '\007'
				// Stored shifted left by 8, as positions are: arg1 3 gives 768.
				Sprite.player.counters[27] = arg1 << 8;
				Sprite.player.unitCount = null;
				return;

			case 8: // '\b'
				if(arg1 == 69)
					Sprite.spawnCount2 = 0;
				Sprite.player.setState(arg1);
				return;

			case 9: // '\t'
				if((lf = Sprite.getActorById(arg1)) != null)
				{
					// Selects the actor with flags 192. Type 48, and type 15 with stats[13] equal
					// to 30, also switch to event state 4 and change the player's state.
					lf.setFlags(192);
					Sprite.player.selected2 = lf;
					if(lf.type == 48)
					{
						Game.setEventState(4);
						Sprite.player.setState(17);
					} else
					if(lf.type == 15 && lf.stats[13] == 30)
					{
						Game.setEventState(4);
						Sprite.player.setAnimation(282, -1);
						Game.hero.resetCounters();
						Sprite.player.setState(68);
						Sprite.player.selected2.counters[8] = 30720;
						Sprite.player.selected2.counters[9] = 40960;
						Sprite.player.selected2.counters[6] = Sprite.player.selected2.counters[8] + Game.cameraX;
						Sprite.player.selected2.counters[7] = Sprite.player.selected2.counters[9] + Game.cameraY;
					}
					Game.consumeInput();
					return;
				}
				break;

			case 10: // '\n'
			{
				Sprite actor;
				// On deselect, only a type 48 actor has flags 192 cleared.
				if(((actor = Sprite.player.selected2) != null) && actor.type == 48)
					actor.clearFlags(192);
				Sprite.player.selected2 = null;
				Game.setEventState(0);
				Sprite.player.setState(0);
				return;
			}

			case 11: // '\013'
				if((lf = Sprite.getActorById(arg1)) != null)
				{
					Hero.setTarget(lf);
					return;
				}
				break;

			case 12: // '\f'
				Game.inputLocked = true;
				return;

			case 13: // '\r'
				Sprite.cameraZ = arg1;
				return;

			case 14: // '\016'
				if (arg1 > 0)
				{
					Sprite.spawnPickup(arg1 * 3);
					return;
				}
				break;

			case 15: // '\017'
				if ((lf = Sprite.getActorById(arg1)) != null && lf.type == 104)
				{
					lf.stats[11] = 0;
					lf.setState(1);
					return;
				}
				break;

			case 16: // '\020'
				Sprite.initEffects(40);
				Sprite.bossPhase = arg1;
				return;

			case 17: // '\021'
				Sprite.globalFlags = 0;
				Sprite.rankTargets();
				// Commands 17 and 18 pick the actor by arg1 (1, 2 or 3); any other value keeps the
				// previous Sprite.heroActor, which then receives the counter.
				if (arg1 == 1)
					Sprite.heroActor = Sprite.enemyActor;
				else if (arg1 == 2)
					Sprite.heroActor = Sprite.itemActor;
				else if (arg1 == 3)
					Sprite.heroActor = Sprite.goalActor;
				Sprite.heroActor.counters[1] = 1;
				return;

			case 18: // '\022'
				Sprite.globalFlags = 0;
				Sprite.rankTargets();
				if (arg1 == 1)
					Sprite.heroActor = Sprite.enemyActor;
				else if (arg1 == 2)
					Sprite.heroActor = Sprite.itemActor;
				else if (arg1 == 3)
					Sprite.heroActor = Sprite.goalActor;
				Sprite.heroActor.counters[2] = 1;
				return;

			case 19: // '\023'
				// Timer arguments are seconds stored as milliseconds: arg1 30 gives 30000.
				Game.timer = arg1 * 1000;
				Game.timerActive = true;
				return;

			case 20: // '\024'
				Game.timer += arg1 * 1000;
				return;

			case 21: // '\025'
				Game.timer -= arg1 * 1000;
				return;

			case 22: // '\026'
				// Reversed mode negates the speed: arg1 2 gives -512 instead of 512.
				if (Game.isReversed())
					Game.turnSpeed = -(arg1 << 8);
				else
					Game.turnSpeed = arg1 << 8;
				Game.prevTurn = Game.turnSpeed;
				return;

			case 23: // '\027'
				Sprite.player.counters[44] = arg1;
				return;

			case 24: // '\030'
				Game.timeOfDay = arg1;
				return;

			case 25: // '\031'
				Sprite.player.transformCorners(arg1);
				return;

			case 26: // '\032'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					lf.state = 7;
					Sprite.player.insertIntoListC(lf);
					return;
				}
				break;

			case 27: // '\033'
			{
				int currentIndex = 0;
				// Collects map entries of type 10, 11 or 12 for arg1 1, 2 or any other value. The
				// scan stops at entryCount or the first null entry, and slots past the last match
				// keep their old contents.
				for (int i = 0; i < MapEntry.entryCount && MapEntry.entries[i] != null; i++)
				{
					boolean flag_1 = arg1 == 1 ? MapEntry.entries[i].type == 10
							: arg1 == 2 ? MapEntry.entries[i].type == 11 : MapEntry.entries[i].type == 12;
					if (flag_1)
					{
						Sprite.soundEffects[currentIndex] = MapEntry.entries[i];
						currentIndex++;
					}
				}
				break;
			}

			case 28: // '\034'
				Hero.vehicleType = arg1;
				return;

			case 29: // '\035'
				// Commands 29 and 30 call changeVar on variable arg1 with -100 and 100.
				Game.changeVar(-100, arg1);
				return;

			case 30: // '\036'
				Game.changeVar(100, arg1);
				return;

			case 31: // '\037'
				Game.skillTimer = arg1 * 1000;
				return;

			case 32: // ' '
				if ((lf = Sprite.getActorById(arg1)) != null && lf.type == 45)
				{
					lf.stats[13] = 4;
					return;
				}
				break;

			case 33: // '!'
				Game.cameraTarget = (short) arg1;
				return;

			case 34: // '"'
				// Starts a timer only if state was saved and no timer is running.
				if (GameSave.stateSaved && Game.timer == 0)
				{
					Game.timer = arg1 * 1000;
					Game.timerActive = true;
					return;
				}
				break;

			case 35: // '#'
				if ((lf = Sprite.getActorById(arg1)) != null && lf.prev != null)
					lf.prev.release();
				break;

			default:
				break;
			}
			return;
		}
		if(group == 3)
		{
			Sprite lf;
			switch(op)
			{
			case 0: // '\0'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					lf.zOrder = arg2;
					lf.stats[9] = (short) arg2;
					return;
				}
				break;

			case 1: // '\001'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					int index;
					// A new player is started for the actor only when arg2 is a known script id;
					// once the actor exists, the command returns either way.
					if ((index = findIndex(arg2)) >= 0)
					{
						lf.action = new ScriptPlayer();
						lf.action.startScript(index, null);
						lf.action.play();
					}
					return;
				}
				break;

			case 2: // '\002'
				// Coordinates arrive in whole units and are shifted left by 8.
				Sprite.spawnAt(arg1 << 8, arg2 << 8);
				return;

			case 3: // '\003'
				Sprite.setScaleShift(arg1 << 8, arg2 << 8);
				return;

			case 4: // '\004'
				Sprite.spawnBoss(arg1 << 8, arg2 << 8);
				return;

			case 5: // '\005'
				Sprite.dirty2 = true;
				Sprite.cursor2 = arg1;
				Sprite.cursor3 = arg2;
				return;

			case 6: // '\006'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					MapEntry entry = MapEntry.findById(arg2);
					// Type 48 actors take the entry as a path; others take it as a waypoint, and
					// type 47 also switches to state 1.
					if (lf.type == 48)
					{
						lf.setPath(entry);
						return;
					}
					lf.wayPoint = entry;
					if (lf.type == 47)
					{
						lf.state = 1;
						return;
					}
				}
				break;

			case 7: // '\007'
				if ((lf = Sprite.getActorById(arg1)) != null)
				{
					lf.health -= arg2;
					return;
				}
				break;

			case 8: // '\b'
				Game.setVar(arg1, arg2);
				// Variable 1072 also enables skipping.
				if (arg1 == 1072)
				{
					Sprite.allowSkip = true;
					return;
				}
				break;

			case 9: // '\t'
				Sprite.setFlagValue(arg1, arg2);
				return;

			case 11: // '\013'
				Sprite.spawnEffect(24, arg1, arg2);
				return;

			case 12: // '\f'
				// The actor's kind picks the handler, checked in order: flying, then swimming,
				// then type 104.
				if ((lf = Sprite.getActorById(arg1)) != null && lf.isFlying())
				{
					lf.handleCommand(arg2);
					return;
				}
				if (lf != null && lf.isSwimming())
				{
					lf.handleActionKey(arg2);
					return;
				}
				if (lf != null && lf.type == 104)
				{
					lf.setState(arg2);
					return;
				}
				break;

			case 13: // '\r'
			{
				int index;
				if ((index = findIndex(arg1)) >= 0)
				{
					// Finds the first unit whose own player runs that script and sets or clears
					// its looping.
					for (int i = 0; i < Sprite.unitCount; i++)
					{
						ScriptPlayer script;
						if ((script = Sprite.units[i].action) != null && script.scriptId_ == index)
						{
							script.waitForTime = arg2 != 0;
							return;
						}
					}
				}
				break;
			}

			case 14: // '\016'
			{
				Sprite lf2 = Sprite.getActorById(arg1);
				Sprite lf3 = Sprite.getActorById(arg2);
				if (lf2 != null && lf3 != null)
				{
					lf2.linked = lf3;
					return;
				}
				break;
			}

			case 15: // '\017'
				Game.moveCamera((short) arg1, (short) arg2);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs one high opcode whose arguments begin at pos. It returns the op's byte length from
	 * Game.opLength whether or not the op ran, so callers always step past it. An op runs only on
	 * its line's tick, except opcode 102 while an action is active, which runs on every call so
	 * input can be polled across the whole window.
	 */
	private int executeOp(int opcode, byte instr[], int pos, int tick, int endTick)
	{
		int len = Game.opLength(opcode);
		if (actionType >= 0 && opcode == 102 || tick == endTick)
		{
			switch (opcode)
			{
			case 100:
				// The choice menu is not opened while pacing is off.
				if (!this.waitInput)
				{
					Sprite lf = null;
					short uid;
					// A uid of 0 or below, or one with no actor, puts the menu in Game.rootMenu
					// instead of an actor's text box.
					if ((uid = Game.readShort(instr, pos)) > 0)
						lf = Sprite.getActorById(uid);
					if (lf == null)
					{
						Game.rootMenu = null;
						(Game.rootMenu = new ChoiceMenu()).start(null, Game.fonts[1], Game.readShort(instr, pos + 2),
								Game.readShort(instr, pos + 4), Game.readShort(instr, pos + 6), Game.readShort(instr, pos + 8));
						break;
					}
					lf.textBox = null;
					lf.textBox = new ChoiceMenu();
					lf.textBox.start(lf, Game.fonts[1], Game.readShort(instr, pos + 2), Game.readShort(instr, pos + 4),
							Game.readShort(instr, pos + 6), Game.readShort(instr, pos + 8));
				}
				break;

			case 101:
			{
				short kind = Game.readShort(instr, pos);
				pos += 2;
				short option = Game.readShort(instr, pos);
				// Records the kind and start tick and resets the result flags that opcode 102
				// later reads.
				actionType = kind;
				this.action_start = tick;
				int x = Game.hero.posX;
				// Positions are fixed point with 8 fraction bits: 25600 is 100 << 8, and in
				// cutscenes the point is fixed at 30720, 40960.
				int y = Game.hero.posY - 25600;
				if (Game.isCutscene())
				{
					x = 30720;
					y = 40960;
				}
				if (actionType == 10)
				{
					if (Game.hero.followTarget(191, x, y, -1, true))
					{
						Game.hero.attackTarget.setFlags(0x80000);
						Game.hero.pushFollower();
					}
				} else
				if (Game.hero.followTarget(11 + actionType, x, y, -1, true))
				{
					// A non-negative option sets stats[10] to 3 and gives a target without
					// counters a one-entry array holding 100.
					if (option >= 0)
					{
						Game.hero.attackTarget.stats[10] = 3;
						if (Game.hero.attackTarget.counters == null)
						{
							Game.hero.attackTarget.counters = new int[1];
							Game.hero.attackTarget.counters[0] = 100;
						}
					}
					Game.hero.attackTarget.setFlags(0x80000);
					Game.hero.pushFollower();
				}
				Game.consumeInput();
				succeeded = false;
				released = false;
				break;
			}

			case 102:
			{
				short hitScript = Game.readShort(instr, pos);
				pos += 2;
				short missScript = Game.readShort(instr, pos);
				// Kind 10 is a hold. After 15 ticks, or as soon as confirm is held, holding for up
				// to 20 ticks keeps kind 192, while holding longer or letting go switches to 193
				// and marks the action released. Started at tick 40 and still held at 58, held is
				// 18 and 192 stays; at 61 it is 21 and the action is released.
				if (actionType == 10)
				{
					if (tick < endTick && !succeeded && !released)
					{
						int x = Game.hero.posX;
						int y = Game.hero.posY - 25600;
						if (Game.isCutscene())
						{
							x = 30720;
							y = 40960;
						}
						if (tick - this.action_start >= 15 || Game.isHeld(Game.CONFIRM))
						{
							int held = tick - this.action_start;
							if (Game.isHeld(Game.CONFIRM))
							{
								if (Game.hero.attackTarget.getKind() != 192)
								{
									if (held <= 20)
									{
										Game.hero.followTarget(192, x, y, 1, false);
										Game.hero.pushFollower();
									} else
									{
										released = true;
										Game.hero.followTarget(193, x, y, 1, false);
										Game.hero.pushFollower();
									}
								}
							} else
							{
								released = true;
								Game.hero.followTarget(193, x, y, 1, false);
								Game.hero.pushFollower();
							}
						}
					}
					// On the window's last tick, a held confirm counts as success.
					if (tick == endTick)
					{
						if (Game.isHeld(Game.CONFIRM))
							succeeded = true;
						if (Game.hero.attackTarget != null && Game.hero.attackTarget.font != null
								&& !Game.hero.attackTarget.isAnimFinished()
								&& Game.hero.attackTarget.getIndex() != Game.hero.attackTarget.frameCount() - 1)
						{
							// hold this tick until the attack animation has finished
							this.tick_x--;
							return len;
						}
						Game.hero.clearFollower();
						Game.hero.dx = 0;
						Game.hero.dy = 0;
						// Success jumps to hitScript only when it is positive. Failure jumps to a
						// positive missScript, while a missScript of 0 takes 200 health and sets
						// mode 4, animation 6, a status and flag 256; a negative missScript does
						// nothing.
						if (succeeded)
						{
							if (hitScript > 0)
							{
								if (Game.hero.attackTarget != null)
								{
									Game.hero.attackTarget.release();
									Game.hero.attackTarget = null;
								}
								Game.jumpToScript(hitScript);
							}
							break;
						}
						if (missScript > 0)
						{
							if (Game.hero.attackTarget != null)
							{
								Game.hero.attackTarget.release();
								Game.hero.attackTarget = null;
							}
							Game.jumpToScript(missScript);
							break;
						}
						if (missScript == 0)
						{
							if (Game.hero.attackTarget != null)
							{
								Game.hero.attackTarget.release();
								Game.hero.attackTarget = null;
							}
							Game.hero.setMode2(4);
							Game.hero.setAnimation(6, 1);
							Game.hero.health -= 200;
							Game.setStatus(6, 1, 10);
							Game.hero.setFlags(256);
						}
					}
					break;
				}
				// Kind 2 in a cutscene: a press of comboKeys[actionType] during the window
				// succeeds. One tick before the end without success, the hero shows kind 1 +
				// actionType, and at the end the hit or miss script runs.
				if (actionType == 2 && Game.isCutscene())
				{
					if (tick < endTick && !succeeded && !released)
					{
						for (int k = 0; k < Game.comboKeys.length; k++)
						{
							if (Game.isKeyPressed(Game.comboKeys[actionType]))
							{
								succeeded = true;
								break;
							}
						}
					}
					if (tick == endTick - 1 && !succeeded)
					{
						int x = Game.hero.posX;
						int y = Game.hero.posY - 25600;
						if (Game.isCutscene())
						{
							x = 30720;
							y = 40960;
						}
						Game.hero.followTarget(1 + actionType, x, y, 1, false);
						Game.hero.pushFollower();
					}
					if (tick == endTick)
					{
						Game.hero.clearFollower();
						Game.jumpToScript(succeeded ? hitScript : missScript);
					}
					break;
				}
				// Other kinds: a press succeeds, and a success after the game's time is up is also
				// marked released. The success shows kind 213 + actionType once, since the block
				// is skipped after succeeded is set.
				if (tick < endTick && !succeeded && !released)
				{
					for (int k = 0; k < Game.comboKeys.length; k++)
					{
						if (Game.isKeyPressed(Game.comboKeys[actionType]))
						{
							succeeded = true;
							break;
						}
					}
					if (succeeded && Game.isTimeUp())
						released = true;
					if (succeeded)
					{
						Game.hero.followTarget(213 + actionType, Game.hero.posX, Game.hero.posY - 25600, 1, false);
						Game.hero.pushFollower();
					}
				}
				if (tick == endTick - 1 && !succeeded)
				{
					int x = Game.hero.posX;
					int y = Game.hero.posY - 25600;
					if (Game.isCutscene())
					{
						x = 30720;
						y = 40960;
					}
					Game.hero.followTarget(1 + actionType, x, y, 1, false);
					Game.hero.pushFollower();
				}
				if (tick == endTick)
				{
					Game.hero.dx = 0;
					Game.hero.dy = 0;
					Game.jumpToScript(succeeded ? hitScript : missScript);
				}
				break;
			}

			case 104:
			case 105:
			{
				Sprite lf = null;
				short uid;
				if ((uid = Game.readShort(instr, pos)) > 0)
					lf = Sprite.getActorById(uid);
				pos += 2;
				short bit = Game.readShort(instr, pos);
				if (lf != null)
				{
					// 104 sets and 105 clears flag 1 << bit.
					if (opcode == 104)
					{
						lf.setFlags(1 << bit);
						break;
					}
					if (opcode == 105)
						lf.clearFlags(1 << bit);
				}
				break;
			}

			case 106:
			{
				byte valueSH = Game.readByte(instr, pos);
				pos++;
				boolean flag2 = Game.readByte(instr, pos) == 0;
				// Values of 49 and above are ignored. Below 15 is music, which stops the current
				// track and is not started while confirm is pressed. Values from 15 to 48 are
				// sound effects, skipped while pacing is off.
				if (valueSH >= 49)
				{
					break;
				}
				if (valueSH < 15)
				{
					Game.stopMusic(0);
					if (!Game.isConfirmPressed())
						Game.playSound(valueSH, flag2);
					break;
				}
				if (!this.waitInput)
					Game.playSfx(valueSH);
				break;
			}

			case 107:
				Game.setStatus(Game.readByte(instr, pos), Game.readByte(instr, pos + 1), Game.readByte(instr, pos + 2));
				break;

			case 108:
				Game.hero.faceTowardX(Game.readShort(instr, pos) << 8);
				break;

			case 111:
			{
				// The contest is placed at the camera position plus 30720, 40960; the meter is
				// created on the first call with stats[14] at 50.
				int x = Game.cameraX + 30720;
				int y = Game.cameraY + 40960;
				Sprite player;
				if ((player = Sprite.player).attackTarget != null && player.linked != null)
				{
					player.attackTarget.posX = x;
					player.attackTarget.posY = y - 12800;
					player.linked.posX = x;
					player.linked.posY = y;
				} else
				{
					player.moveToward(16, x, y - 12800);
					player.stopFollower();
					player.linked = Sprite.createUnit(0, 0, Sprite.KIND_METER, -1, 146, 200, 100);
					player.linked.posX = x;
					player.linked.posY = y;
					player.linked.stats[14] = 50;
				}
				short power = player.linked.stats[14];
				short winScript = Game.readShort(instr, pos);
				pos += 2;
				short loseScript = Game.readShort(instr, pos);
				// Power strictly between 0 and 100 holds the line on this tick by undoing the tick
				// step; 0 or less loses and 100 or more wins.
				if (power > 0 && power < 100)
				{
					this.tick_x--;
					break;
				}
				boolean lost = power <= 0;
				short next;
				// In reversed mode, losing costs 200 health instead of running a script, and
				// winning runs winScript only if it is nonzero.
				if (Game.isReversed())
				{
					if (lost)
					{
						if (player.attackTarget != null)
						{
							player.attackTarget.release();
							player.attackTarget = null;
						}
						Game.hero.setMode2(4);
						Game.hero.setAnimation(6, 1);
						Game.hero.health -= 200;
						Game.setStatus(6, 1, 10);
						Game.hero.setFlags(256);
					} else
					{
						if (player.attackTarget != null)
						{
							player.attackTarget.release();
							player.attackTarget = null;
						}
						if (winScript != 0)
						{
							next = winScript;
							Game.jumpToScript(next);
						}
					}
				} else
				{
					if (lost)
						next = loseScript;
					else
						next = winScript;
					Game.jumpToScript(next);
				}
				// The meter is released once the contest is decided, which also ends update's
				// early return that depends on player.linked.
				player.linked.release();
				player.linked = null;
				break;
			}

			case 112:
			{
				Sprite lf = null;
				short uid;
				if ((uid = Game.readShort(instr, pos)) > 0)
					lf = Sprite.getActorById(uid);
				pos += 2;
				short left = Game.readShort(instr, pos);
				pos += 2;
				short top = Game.readShort(instr, pos);
				pos += 2;
				short right = Game.readShort(instr, pos);
				pos += 2;
				short bottom = Game.readShort(instr, pos);
				if (lf != null && lf.type == 0)
				{
					if (lf.counters == null)
						lf.counters = new int[4];
					// Bounds are stored as a fixed-point corner and a plain size: left 10, top 20,
					// right 50 and bottom 80 give 2560, 5120, 40 and 60.
					lf.counters[0] = left << 8;
					lf.counters[1] = top << 8;
					lf.counters[2] = right - left;
					lf.counters[3] = bottom - top;
				}
				break;
			}

			case 113:
			{
				Sprite lf = null;
				short uid;
				if ((uid = Game.readShort(instr, pos)) > 0)
					lf = Sprite.getActorById(uid);
				pos += 2;
				short uid2 = Game.readShort(instr, pos);
				Sprite lf6 = null;
				if (uid2 > 0)
					lf6 = Sprite.getActorById(uid2);
				if (lf != null && lf6 != null)
				{
					int frames = lf.frameCount();
					// The empty loop stops at the first frame whose getAnchor result is non-null;
					// the launch adds Sprite.offsets to the actor's position.
					for (int k = 0; k < frames && lf.font.getAnchor(k, 0, Sprite.offsets) == null; k++)
						;
					lf.launchUnit(lf6, lf.posX + Sprite.offsets[0], lf.posY + Sprite.offsets[1], 11, 0, 0, 40, 2, 50);
				}
				break;
			}

			case 114:
			{
				int i4_2 = Game.readInt(instr, pos);
				pos += 4;
				int j4_2 = Game.readInt(instr, pos);
				pos += 4;
				int k4_2 = Game.readByte(instr, pos) & 0xff;
				pos++;
				// Two four-byte values and two unsigned bytes are passed to setPalette.
				Game.setPalette(i4_2, j4_2, k4_2, Game.readByte(instr, pos) & 0xff);
				break;
			}

			case 116:
			{
				Sprite lf = null;
				short uid;
				if ((uid = Game.readShort(instr, pos)) > 0)
					lf = Sprite.getActorById(uid);
				pos += 2;
				short uid2 = Game.readShort(instr, pos);
				Sprite lf1 = null;
				if (uid2 > 0)
					lf1 = Sprite.getActorById(uid2);
				pos += 2;
				int direction = Game.readByte(instr, pos) & 0xff;
				if (lf != null && lf1 != null)
				{
					int frames = lf.frameCount();
					// Spawns at the first frame that has a hit point; direction 4 uses spawnUnit
					// and other directions use spawnUnitAt.
					for (int k = 0; k < frames; k++)
					{
						if (lf.findHitPoint(0, k))
						{
							int x = lf.posX + Sprite.offsets[0];
							if (direction == 4)
							{
								lf.spawnUnit(lf1, x, lf.posY, -Sprite.offsets[1], 35, 0, 1, 5, -1, 11);
								break;
							}
							lf.spawnUnitAt(lf1, x, lf.posY, -Sprite.offsets[1], direction);
							break;
						}
					}
				}
				break;
			}

			case 117:
			{
				Sprite lf4 = null;
				Sprite lf1 = null;
				short uid = Game.readShort(instr, pos);
				pos += 2;
				if (uid > 0)
					lf4 = Sprite.getActorById(uid);
				short uid2;
				if ((uid2 = Game.readShort(instr, pos)) > 0)
					lf1 = Sprite.getActorById(uid2);
				// A missing second actor sets the target to null.
				if (lf4 != null)
					lf4.target = lf1;
				break;
			}

			case 118:
			{
				Sprite lf = null;
				short uid = Game.readShort(instr, pos);
				pos += 2;
				if (uid > 0)
					lf = Sprite.getActorById(uid);
				if (lf != null)
				{
					short mode = Game.readShort(instr, pos);
					lf.resetPose();
					Sprite.overlays[2].setFrame(-1);
					// Mode 0 puts the actor back in state 7 with animation 0; other modes are
					// stored in counters[9] with state 6.
					if (mode == 0)
					{
						lf.state = 7;
						lf.setAnimation(0, -1);
						break;
					}
					lf.counters[9] = mode;
					lf.state = 6;
					lf.counters[19] = 120;
					lf.counters[20] = -30;
				}
				break;
			}

			case 124:
			{
				int k5 = Game.cameraX + 30720;
				int l5 = Game.cameraY + 40960;
				// Runs a confirm-hold through the player's follower kinds. Kind 191 waits for
				// confirm from frame 3 onward. Kind 192 continues while confirm is held and runs
				// hitScript when its animation ends. Kind 193 plays out before the follower is
				// cleared. Each wait decrements tick_x so the line repeats.
				if (Sprite.player.attackTarget != null && Sprite.player.attackTarget.hasFlag(32) && Sprite.player.linked != null)
				{
					Sprite.player.attackTarget.posX = k5;
					Sprite.player.attackTarget.posY = l5 - 12800;
				} else
				{
					Sprite.player.followTarget(191, k5, l5 - 12800, 1, false);
					Sprite.player.pushFollower();
				}
				short hitScript = Game.readShort(instr, pos);
				pos += 2;
				short missScript = Game.readShort(instr, pos);
				if (Sprite.player.attackTarget.getKind() == 191)
				{
					this.tick_x--;
					if (Sprite.player.attackTarget.isAnimFinished())
					{
						Game.jumpToScript(missScript);
						Sprite.player.attackTarget.setAnimation(193, 1);
						break;
					}
					if (Sprite.player.attackTarget.getIndex() >= 3)
					{
						if (!Game.isHeld(Game.CONFIRM) && !Game.isKeyPressed(Game.CONFIRM))
						{
							if (Game.isTimeUp())
							{
								Game.jumpToScript(missScript);
								Sprite.player.attackTarget.setAnimation(193, 1);
							}
							break;
						}
						Sprite.player.followTarget(192, k5, l5 - 12800, 1, false);
						Sprite.player.pushFollower();
					}
					break;
				}
				if (Sprite.player.attackTarget.getKind() == 192)
				{
					if (Sprite.player.attackTarget.isAnimFinished())
					{
						Game.jumpToScript(hitScript);
						Game.hero.clearFollower();
						break;
					}
					this.tick_x--;
					if (!Game.isHeld(Game.CONFIRM))
					{
						Game.jumpToScript(missScript);
						Sprite.player.attackTarget.setAnimation(193, 1);
					}
					break;
				}
				if (Sprite.player.attackTarget.getKind() == 193)
				{
					if (Sprite.player.attackTarget.isAnimFinished())
					{
						Game.hero.clearFollower();
						break;
					}
					this.tick_x--;
				}
				break;
			}

			case 125:
			{
				short id = Game.readShort(instr, pos);
				// The summon happens only when a main boss exists.
				if (Sprite.mainBoss != null)
					Sprite.mainBoss.summon(id);
				break;
			}

			case 126:
			{
				Sprite lf = null;
				short uid = Game.readShort(instr, pos);
				pos += 2;
				if (uid > 0)
					lf = Sprite.getActorById(uid);
				short bits = Game.readShort(instr, pos);
				// Bits are ORed into stats[6], so bits set earlier stay set.
				if (lf != null)
					lf.stats[6] |= bits;
				break;
			}

			default:
				break;
			}
			return len;
		}
		return len;
	}
}
