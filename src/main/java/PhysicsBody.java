/**
 * A simulated body moving on a plane in 16.16 fixed point. The instance built with the
 * public constructor owns a leader body and ten child bodies and steps their motion,
 * collisions and the game world's ticks.
 */
public final class PhysicsBody {
	public int elapsed;
	public int stateTimer;
	public int posX;
	public byte kind;
	public short byteIndex;
	public short hopIndex;
	public boolean collided;
	public int phase;
	public boolean moving;
	public boolean hitBounds;
	public boolean cooling;
	public boolean flipped;
	public boolean dirty;
	public Bundle screenPos;
	public short hopCount;
	public short byteCount;
	/**
	 * Exactly ten children are created by the public constructor, and reset, step and activeMask
	 * index all ten without null checks, so those methods expect an instance built that way.
	 */
	public PhysicsBody[] children;
	/**
	 * For a child this table is the owner's alternating byteTable. isHopReady compares frequency
	 * against its entry 0, and integrate plays its entries after byteTable is used up.
	 */
	public int[] hopTable;
	public int[] byteTable;
	public Bundle transform;
	public GameObject world;
	/**
	 * The leader is built with kind 3, so integrate gives it the kind-3 motion, and kindValue
	 * gives it 9015 as its impulse share.
	 */
	public PhysicsBody leader;
	/**
	 * The owner gives each body a slot number, used as homeX: 0 for the leader and 1 to 10 for the
	 * children. It lays the children out in rows, then calls reset so every body starts at its
	 * home position.
	 */
	public PhysicsBody(int kind) {
		this.kind = (byte) kind;
		this.children = new PhysicsBody[10];
		this.hopTable = null;
		this.byteTable = null;
		this.stateTimer = 0;
		this.localMat = new Bundle(2);
		this.transform = new Bundle(2);
		this.screenPos = new Bundle(1);
		this.velocity = new Bundle(1);
		this.rotation = new Bundle(1);
		this.tmpMat = new Bundle(1);
		this.offset = new Bundle(1);
		for (int i = 0; i < 10; ++i) {
			this.children[i] = null;
		}
		this.world = new GameObject(50, this, 40);
		int spread = 34537;
		int hopPow = -1198522;
		int slotNum = 0;
		// Slot 0 becomes the leader's homeX. applyHop treats a homeX of 0 as the leader and does
		// not reverse the phase direction for it.
		this.leader = new PhysicsBody(slotNum++, spread, 0, 3);
		int anchorX = 34537;
		int[] hops = GameObject.zeroArray(10);
		int direction = 3276;
		// The left shift by 16, divided by 131072, halves twice 205887, so cycloidStep is 205887,
		// which is pi by the file's own comment.
		int cycloidStep = (int) (((long) (205887 * 2) << 16) / 131072);
		for (int i = 0; i < 10; ++i) {
			// direction runs 3276, 6552, ... up to 32760, so angle grows in equal steps of about
			// cycloidStep times 3276 over 65536.
			int angle = (int) ((long) cycloidStep * direction >> 16);
			int cycloidPos = 65536 - GameObject.cosFixed(16, angle);
			hops[i] = GameObject.degToRad((int) ((long) cycloidPos * 5898240 >> 16));
			direction += 3276;
		}
		// This overwrites entry 0, so the loop's first computed value is never kept.
		hops[0] = GameObject.degToRad(184320 + 12288);
		this.hopTable = hops;
		int[] hopByte = GameObject.zeroArray(10);
		hopByte[0] = GameObject.degToRad(5734400 - 491520);
		hopByte[1] = GameObject.degToRad(5832704 + 65536);
		hopByte[2] = GameObject.degToRad(5570560);
		hopByte[3] = GameObject.degToRad(5832704 + 65536);
		hopByte[4] = GameObject.degToRad(5734400 - 32768);
		hopByte[5] = GameObject.degToRad(5832704 + 65536);
		hopByte[6] = GameObject.degToRad(5734400 + 32768);
		hopByte[7] = GameObject.degToRad(5832704 + 65536);
		hopByte[8] = GameObject.degToRad(5734400 + 98304);
		hopByte[9] = GameObject.degToRad(5832704 + 65536);
		this.byteTable = hopByte;
		int j = 0;
		int column = 1;
		while (j < 10) {
			// Each child starts at (spread, hopPow), and both are advanced below to form rows. For
			// example, child 0 sits at (34537, -1198522), and child 1 sits at (34537-0x26E9,
			// -1198522-0x4396) = (24576, -1215824).
			this.children[j] = new PhysicsBody(slotNum++, spread, hopPow, 2);
			// The tables are crossed: the child's byteTable is the owner's computed hopTable, and
			// its hopTable is the owner's alternating byteTable.
			this.children[j].byteTable = this.hopTable;
			this.children[j].byteCount = 10;
			this.children[j].byteIndex = 0;
			this.children[j].sampleInterval = 0xCCC;
			this.children[j].hopTable = this.byteTable;
			this.children[j].hopCount = 10;
			this.children[j].hopIndex = 0;
			this.children[j].hopInterval = 0x3333;
			// a new row starts after the 1st, 3rd, 6th and 10th child
			if (column == 1 || column == 3 || column == 6 || column == 10) {
				// The next row starts 0x26E9 further left than the previous row's start and 0x4396
				// lower, so the rows hold 1, 2, 3 and 4 children. Within a row each child is
				// 0x4DD2 to the right of the last.
				spread = anchorX -= 0x26E9;
				hopPow -= 0x4396;
			} else {
				spread += 0x4DD2;
			}
			++j;
			++column;
		}
		this.localMat.reset(16);
		this.transform.reset(16);
		this.reset(34537, (short) 0);
	}
	/**
	 * For kind 2 with cooling set, this keeps only the x part of the impulse, because velZ is
	 * forced back to 0 after the add.
	 */
	private void addImpulse(int velX, int velY, int velZ) {
		if (this.kind != 2) {
			this.addVelocity(velX, velY, velZ);
			return;
		}
		this.addVelocity(velX, velY, velZ);
		if (this.cooling) {
			this.velZ = 0;
		}
	}
	/**
	 * The private constructor sets homeX, baseX, homeY and startY through setHome. Bodies that are
	 * not kind 3 stay at position 0 until reset calls resetState or initDefaults.
	 */
	private PhysicsBody(int hops, int bytes, int startY, int kind) {
		this.kind = (byte) kind;
		if (kind != 3) {
			this.setHome(hops, bytes, 4227, startY);
			this.byteTable = null;
			this.hopTable = null;
			this.radius = 4227;
			this.sampleInterval = 0;
			this.hopInterval = 0;
			this.stateTimer = 0;
			this.frequency = 0;
			this.phase = 0;
			new Bundle(4);
			this.spin = 0;
			this.elapsed = 0;
			this.centerX = 0;
			this.centerY = 0;
			this.edgeX = 0;
			this.targetY = 0;
			new Bundle(1);
		} else {
			this.setHome(hops, bytes, 7078, startY);
			this.stateTimer = 0;
			if (this.kind != 2) {
				this.resetState();
			} else {
				this.initDefaults();
			}
		}
	}
	/**
	 * Every body goes back to its home position, and the leader's x is placed from time. Each
	 * child whose bit is set in mask is parked by stop. The other children get cooling only when
	 * mask matches one of the patterns checked below. For example, mask 0x1BF sets bits 0-5, 7 and
	 * 8, which matches the first pattern, so children 6 and 9 stay in play with cooling true.
	 */
	public final void reset(int time, short mask) {
		if (this.leader.kind != 2) {
			this.leader.resetState();
		} else {
			this.leader.initDefaults();
		}
		for (int i = 0; i < 10; ++i) {
			if (this.children[i].kind != 2) {
				this.children[i].resetState();
				continue;
			}
			this.children[i].initDefaults();
		}
		// time is scaled by 69075/65536, so 0 puts the leader at the left limit 0, and 65536 puts
		// it at 69075, the right limit that integrate checks.
		this.leader.posX = 0 + (int) ((long) time * 69075 >> 16);
		boolean patternMatched = false;
		int bit = 0;
		while (bit < 6) {
			if (!GameObject.bitOf(mask, bit)) {
				break;
			}
			++bit;
		}
		// only when bits 0-5 are all set do the patterns of bits 6-9 count
		if (bit == 6 && (!GameObject.bitOf(mask, 6) && GameObject.bitOf(mask, 7) && GameObject.bitOf(mask, 8) && !GameObject.bitOf(mask, 9) || !GameObject.bitOf(mask, 6) && GameObject.bitOf(mask, 7) && !GameObject.bitOf(mask, 8) && GameObject.bitOf(mask, 9) || GameObject.bitOf(mask, 6) && !GameObject.bitOf(mask, 7) && GameObject.bitOf(mask, 8) && !GameObject.bitOf(mask, 9))) {
			patternMatched = true;
		}
		for (int i = 0; i < 10; ++i) {
			PhysicsBody current = this.children[i];
			if (GameObject.bitOf(mask, i)) {
				current.stop();
				continue;
			}
			current.cooling = patternMatched;
		}
		// The world scheduler is reset here as well, so its turn counters line up with the fresh
		// board.
		this.world.resetState();
		this.moving = false;
		this.dirty = false;
		// stateTimer counts idle passes in step, so it must be cleared here for the next run to
		// simulate its full idle period.
		this.stateTimer = 0;
	}
	/**
	 * setVelocity(0,0,0) calls setMoving(false) first. For kind 2 this leaves mode at 16, so
	 * initDefaults must overwrite mode afterwards.
	 */
	private void resetState() {
		this.setVelocity(0, 0, 0);
		this.posX = this.baseX;
		this.spinAngle = this.homeY;
		this.posY = this.startY;
		this.dirty = true;
		this.collided = false;
		this.hitBounds = false;
	}
	private void initDefaults() {
		this.resetState();
		// In mode 1, bit 1 of mode is set, so step and applyHop treat the child as at rest and
		// ready to be struck.
		this.mode = 1;
		this.byteIndex = 0;
		this.hopIndex = 0;
		this.stateTimer = 0;
		this.frequency = 0;
		this.phase = 0;
		this.spin = 0;
		this.radius = 4227;
		this.elapsed = 0;
		this.flipped = false;
		this.cooling = false;
		// Both sample points start on the body itself, so isNear matches only at the body's own
		// position until stepPhase moves them.
		this.centerX = this.posX;
		this.centerY = this.posY;
		this.edgeX = this.posX;
		this.targetY = this.posY;
	}
	/**
	 * This aims the leader from offsetX toward targetX across a fixed z distance of -393216. It
	 * normalises that vector, then scales it by heightScale = 2*offsetY + 196608. For example,
	 * with offsetY 0 the launch speed is 196608 along the unit direction.
	 */
	public final void setPosition(int offsetX, int offsetY, int targetX, int bits) {
		int startX = 0 + (int) ((long) offsetX * 69075 >> 16);
		int deltaX = 0 + (int) ((long) targetX * 69075 >> 16) - startX;
		int segDistSq = (int) ((long) deltaX * deltaX >> 16) + 0 + (int) ((long) -393216 * -393216 >> 16);
		// Dividing 2^62 by the length and shifting right by 30 gives 2^32/len, which is 1/len in
		// 16.16. For example, a length of 65536 gives 65536.
		int invLen = (int) (4611686018427387904L / GameObject.sqrtFixed(16, segDistSq) >> 30);
		int dirX = (int) ((long) invLen * deltaX >> 16);
		int heightScale = (int) ((long) 131072 * offsetY >> 16) + 196608;
		int dirZ = (int) ((long) (int) ((long) invLen * -393216 >> 16) * heightScale >> 16);
		this.leader.posX = startX;
		this.leader.posY = 0;
		this.leader.setVelocity((int) ((long) heightScale * dirX >> 16), 0, dirZ);
		// The leader's stateTimer is reused by kind-3 integration as the factor for its x
		// acceleration.
		this.leader.stateTimer = bits;
		this.moving = false;
	}
	private void setHome(int homeX, int baseX, int homeY, int startY) {
		this.homeX = homeX;
		this.baseX = baseX;
		this.homeY = homeY;
		this.startY = startY;
		this.velX = 0;
		this.velY = 0;
		this.velZ = 0;
		this.posX = 0;
		this.spinAngle = 0;
		this.posY = 0;
	}
	/**
	 * This moves value toward zero by damping*dt/65536 and stops at zero instead of crossing it.
	 * For example, with damping 19661 and dt 655 the step is 196, so 1000 becomes 804, and 100
	 * would become -96, which flips sign, so it becomes 0.
	 */
	private static int dampen(int damping, int value, int dt) {
		int sign = GameObject.sign(value);
		int val = value + sign * -1 * (int) ((long) damping * dt >> 16);
		if (GameObject.sign(val) != sign) {
			val = 0;
		}
		return val;
	}
	private void stepPhase(int dt) {
		this.spin = dampen(65536, this.spin, dt);
		// Both factors are shifted right by 8 before multiplying, which keeps the product inside
		// an int while still giving a 16.16 result.
		this.phase += (this.spin >> 8) * (dt >> 8);
		// 411775 is 2*pi and 205887 is pi in 16.16 fixed point
		if (this.phase > 411775) {
			this.phase -= 411775;
		} else if (this.phase < 0) {
			this.phase = 411775 + this.phase;
		}
		// The two points lie at distances 20742 and 14499 from the body, along the current phase
		// angle. The y part uses the negated sine.
		if (this.isHopReady()) {
			int sign = 1;
			int halfPi = 205887 >> 1;
			int angle = this.phase;
			int twoPi = 205887 << 1;
			// The angle is folded into 0..pi/2, and sign records the half-turn, so the polynomial
			// only has to cover one quarter. For example, an angle just above pi becomes angle-pi
			// with sign -1.
			while (angle > twoPi) {
				angle -= twoPi;
			}
			while (angle < 0) {
				angle += twoPi;
			}
			if (angle > halfPi && angle <= 205887) {
				angle = 205887 - angle;
			} else if (angle > 205887 && angle <= 205887 + halfPi) {
				angle -= 205887;
				sign = -1;
			} else if (angle > 205887 + halfPi) {
				angle = (205887 << 1) - angle;
				sign = -1;
			}
			int sq = (int) ((long) angle * angle >> 16);
			// polynomial sine approximation, negated
			int sin = -((int) ((long) ((int) ((long) sq * ((int) ((long) sq * 498 >> 16) - 10882) >> 16) + 65536) * angle >> 16) * sign);
			int cos = GameObject.cosFixed(16, this.phase);
			this.centerX = (int) ((long) cos * 20742 >> 16);
			this.centerX += this.posX;
			this.centerY = (int) ((long) sin * 20742 >> 16);
			this.centerY += this.posY;
			this.edgeX = (int) ((long) 14499 * cos >> 16);
			this.edgeX += this.posX;
			this.targetY = (int) ((long) sin * 14499 >> 16);
			this.targetY += this.posY;
		}
	}
	private boolean isHopReady() {
		return this.frequency >= this.hopTable[0];
	}
	/**
	 * The parked y of -0x640000 lies below the -1255014 stop line. For kind 2, mode 32 makes step
	 * skip this child and makes activeMask report it.
	 */
	private void stop() {
		if (this.kind != 2) {
			this.resetVelocity();
			return;
		}
		this.resetVelocity();
		// This must follow resetVelocity, because setMoving(false) inside it writes mode 16.
		this.mode = 32;
	}
	private boolean isMoving() {
		if (this.kind != 2) {
			return this.moving;
		}
		// Mode bit 2 (moving) or bit 4 (spinning) counts as moving for kind 2. Bodies of other
		// kinds use the moving flag instead.
		return (this.mode & 6) != 0;
	}
	private void setMoving(boolean value) {
		if (this.kind != 2) {
			this.moving = value;
			return;
		}
		this.moving = value;
		if (this.moving) {
			this.mode = 2;
		} else {
			// Clearing spin here also stops stepPhase from turning the phase further once the body
			// is still.
			this.mode = 16;
			this.spin = 0;
		}
	}
	private void setVelocity(int velX, int velY, int velZ) {
		this.velX = velX;
		this.velY = velY;
		this.velZ = velZ;
		if (velX == 0 && velY == 0 && velZ == 0) {
			this.setMoving(false);
			return;
		}
		this.setMoving(true);
	}
	private void addVelocity(int velX, int velY, int velZ) {
		this.velX += velX;
		this.velY += velY;
		this.velZ += velZ;
		if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
			this.setMoving(false);
			return;
		}
		this.setMoving(true);
	}
	/**
	 * Each test is an axis-aligned square of half-width range around (x, y). Only the two sample
	 * points from stepPhase are checked, not the body's own position.
	 */
	private boolean isNear(int x, int y, int range) {
		if (this.centerX <= x + range && this.centerX >= x - range && this.centerY <= y + range && this.centerY >= y - range) {
			return true;
		}
		if (this.edgeX <= x + range && this.edgeX >= x - range && this.targetY <= y + range && this.targetY >= y - range) {
			return true;
		}
		return false;
	}
	private void resetVelocity() {
		this.dirty = false;
		this.setVelocity(0, 0, 0);
		this.spinAngle = 0x140000;
		this.posY = -0x640000;
	}
	/**
	 * resolveCollision uses this as each body's share of the impulse. Kind 1 gets 0, so it
	 * receives no impulse at all.
	 */
	private int kindValue() {
		int result = 42834;
		switch (this.kind) {
		case 3: {
			result = 9015;
			break;
		}
		case 1: {
			result = 0;
		}
		}
		return result;
	}
	/**
	 * A spin magnitude above 131072 gives this body the surface velocity of the spinning target as
	 * its direction. A slower spin makes applyHop put this body into a spin with freq 96993, and
	 * because freq is not below 96993, flipped ends up false. Each call halves the target's spin.
	 */
	private void avoid(PhysicsBody target) {
		int radS = target.spin;
		if (radS < 0) {
			radS = -radS;
		}
		if (radS > 131072) {
			int spin = target.spin;
			int velX = (int) ((long) spin * (target.centerY - target.posY) >> 16);
			velX -= 0;
			int velZ = 0 - (int) ((long) spin * (target.centerX - target.posX) >> 16);
			velZ += target.velZ;
			this.mode = 2;
			this.phase = GameObject.atan2Fixed(-(velX + target.velX), -velZ);
		} else {
			this.applyHop(target, 0, 0, 96993);
		}
		target.spin /= 2;
	}
	/**
	 * Mode mask 50 is 32|16|2, so the bit is set for children that are moving, stopped or parked.
	 * Children in mode 1 or 4 do not count.
	 */
	public final short activeMask() {
		short hitFlags = 0;
		int role = 0;
		while (role < 10) {
			if ((this.children[role].mode & 50) != 0) {
				hitFlags = (short) (hitFlags | 1 << role);
			}
			++role;
		}
		return hitFlags;
	}
	/**
	 * The loop advances the world in steps of 655 within a 15 ms wall-clock budget. It returns
	 * true, and stores true in moving, once everything is settled or the world phase is 188.
	 */
	public final boolean step() {
		int radius;
		boolean inactive = false;
		int startTime = (int) System.currentTimeMillis();
		int remaining = 15;
		// simulate in fixed steps for up to 15 ms or until everything has settled
		while (remaining > 0 && !inactive) {
			inactive = true;
			if (leader.dirty) {
				this.integrate(leader, 655);
				inactive = false;
			}
			int parentX = leader.posX;
			int parentY = leader.posY;
			// The children are left alone until the leader has come down to -1198522, the y of the
			// first child's home.
			if (parentY <= -1198522) {
				int role1;
				for (role1 = 9; role1 >= 0; --role1) {
					PhysicsBody childBody = this.children[role1];
					if (!childBody.isMoving()) continue;
					this.integrate(childBody, 655);
					inactive = false;
				}
				for (role1 = 9; role1 >= 0; --role1) {
					PhysicsBody b1 = this.children[role1];
					if ((b1.mode & 32) != 0) continue;
					int childX = b1.posX;
					int childY = b1.posY;
					if (leader.dirty && (b1.mode & 5) != 0) {
						int px = parentX - childX;
						int py = parentY - childY;
						int distSq = (int) ((long) px * px >> 16) + (int) ((long) py * py >> 16);
						// 1950 is already a squared distance, matching distSq, so no extra
						// squaring is needed for the leader.
						if (distSq < 1950) {
							radius = 1950;
							this.resolveCollision(leader, b1, radius);
						}
					}
					for (int b2Role = role1 - 1; b2Role >= 0; --b2Role) {
						PhysicsBody b2 = this.children[b2Role];
						if ((b2.mode & 32) != 0) continue;
						// A pair is tested only when exactly one of the two is in mode 2 and
						// exactly one has mode bit 1 or 4. In practice that is one moving child
						// against one resting or spinning child.
						if ((b1.mode == 2) ^ (b2.mode == 2)) {
							if ((b1.mode & 5) != 0 ^ (b2.mode & 5) != 0) {
								int diffX = childX - b2.posX;
								int diffY = childY - b2.posY;
								radius = b1.radius + b2.radius;
								// The sum of the radii is squared so it can be compared with the
								// squared distance, and the same squared value is passed on to
								// resolveCollision.
								radius = (int) ((long) radius * radius >> 16);
								if ((int) ((long) diffX * diffX >> 16) + (int) ((long) diffY * diffY >> 16) < radius) {
									this.resolveCollision(b1, b2, radius);
									continue;
								}
								if (b1.isHopReady() && b1.isNear(b2.posX, b2.posY, 4227)) {
									b2.avoid(b1);
									continue;
								}
								if (!b2.isHopReady() || !b2.isNear(b1.posX, b1.posY, 4227)) continue;
								b1.avoid(b2);
							}
						}
					}
				}
			}
			GameObject scheduler = this.world;
			scheduler.unitCount += 655;
			// Each time unitCount passes baseValue, one turn is advanced and the threshold moves
			// on by capacity. Once phase is 188, no more turns are taken.
			if (scheduler.unitCount >= scheduler.baseValue) {
				if (!(scheduler.phase == 188)) {
					scheduler.advanceTurn();
					scheduler.baseValue += scheduler.capacity;
				}
			}
			// stateTimer adds up idle passes since the last reset, not only consecutive ones. The
			// 201st idle pass takes it past 131072 and lets the loop end.
			if (inactive && (this.stateTimer += 655) < 131072) {
				inactive = false;
			}
			if (this.world.phase == 188) {
				inactive = true;
				break;
			}
			remaining = 15 - ((int) System.currentTimeMillis() - startTime);
		}
		this.moving = inactive;
		return inactive;
	}
	/**
	 * The default branch covers kind 2. It caps each velocity axis at ±72090 and damps it with
	 * dampen. It also runs the timed frequency tables and the spin state of modes 2 and 4. After
	 * the switch, every kind is checked against the stop line and the x limits.
	 */
	private void integrate(PhysicsBody target, int dt) {
		switch (target.kind) {
		default: {
			int absVelX = target.velX;
			if (absVelX < 0) {
				absVelX = -absVelX;
			}
			if (absVelX > 72090) {
				target.velX = 72090 * GameObject.sign(target.velX);
			}
			int absVelZ = target.velZ;
			if (absVelZ < 0) {
				absVelZ = -absVelZ;
			}
			if (absVelZ > 72090) {
				target.velZ = 72090 * GameObject.sign(target.velZ);
			}
			target.posX += (int) ((long) target.velX * dt >> 16);
			target.posY += (int) ((long) target.velZ * dt >> 16);
			target.velX = dampen(19661, target.velX, dt);
			target.velZ = dampen(19661, target.velZ, dt);
			if (target.mode == 2) {
				// byteTable entries are played every sampleInterval, then hopTable entries every
				// hopInterval. A child stops once both speeds are under 1311 and spin is 0.
				if (target.byteIndex < target.byteCount) {
					target.stateTimer += dt;
					if (target.stateTimer > target.sampleInterval) {
						target.stateTimer = 0;
						target.frequency = target.byteTable[target.byteIndex++];
					}
					target.stepPhase(dt);
				} else {
					if (target.hopIndex < target.hopCount) {
						target.stateTimer += dt;
						if (target.stateTimer > target.hopInterval) {
							target.stateTimer = 0;
							target.frequency = target.hopTable[target.hopIndex++];
						}
					}
					int speed;
					if ((speed = target.velX < 0 ? -target.velX : target.velX) < 1311 && (speed = target.velZ < 0 ? -target.velZ : target.velZ) < 1311 && target.spin == 0) {
						target.setVelocity(0, 0, 0);
					} else {
						target.stepPhase(dt);
					}
				}
				// A child that left the x limits stops as soon as its byteTable is used up.
				if (target.collided && target.byteIndex == target.byteCount) {
					target.setVelocity(0, 0, 0);
				}
				int freq = target.frequency;
				// frequency sets the collision radius: above 68813 gives 7185, above 34079 gives
				// 5917, and anything else gives 4227.
				int newRadius = freq > 68813 ? 7185 : (freq > 34079 ? 5917 : 4227);
				target.radius = newRadius;
				break;
			}
			if (target.mode != 4) break;
			target.elapsed += dt;
			// Mode 4 runs on elapsed time. A child that is not flipped decays its spin after
			// 262144 and rests in mode 1 after 353894. A flipped child goes back to mode 2 after
			// 262144, at byteIndex 2, with spin ±98304.
			if (target.elapsed > 353894 && !target.flipped) {
				target.frequency = 0;
				target.spin = 0;
				target.mode = 1;
			} else if (target.elapsed > 262144) {
				if (target.flipped) {
					target.mode = 2;
					target.stateTimer = 0;
					target.byteIndex = 2;
					target.frequency = target.byteTable[target.byteIndex];
					target.spin = 98304 * GameObject.sign(target.spin);
				} else {
					target.frequency = target.byteTable[0];
					target.spin = dampen(65536, target.spin, dt);
				}
			}
			target.phase += (target.spin >> 8) * (dt >> 8);
			if (target.phase > 411775) {
				target.phase -= 411775;
			} else if (target.phase < 0) {
				target.phase = 411775 + target.phase;
			}
			break;
		}
		case 1: {
			target.posX += (target.velX >> 8) * (dt >> 8);
			target.posY += (target.velZ >> 8) * (dt >> 8);
			break;
		}
		case 3: {
			// Kind 3 only gains x speed below y -805306, in proportion to stateTimer, and never
			// after hitting the x limits.
			int accel = target.posY > -805306 ? 0 : 51118;
			if (accel != 0 && !target.hitBounds) {
				target.velX = (int) ((long) (int) ((long) target.stateTimer * accel >> 16) * dt >> 16) + target.velX;
			}
			target.posX += (target.velX >> 8) * (dt >> 8);
			target.posY += (target.velZ >> 8) * (dt >> 8);
		}
		}
		if (target.posY <= -1255014) {
			target.stop();
			return;
		}
		if (target.posX < 0 || target.posX > 69075) {
			target.hitBounds = true;
			// Leaving 0..69075 only sets hitBounds. Going past the wider band -7406..76481 also
			// zeroes x velocity, and z velocity too for kind 2.
			if (target.posX < -7406 || target.posX > 76481) {
				if (target.kind != 2) {
					target.collided = true;
					target.velX = 0;
				} else {
					target.collided = true;
					target.velX = 0;
					target.velZ = 0;
				}
			}
		}
	}
	/**
	 * The body that isMoving reports for first is treated as the mover; otherwise second is.
	 * radiusSum is a squared distance. The mover is stepped back out of overlap, a contact basis
	 * is built, and opposite impulses are applied to each body, scaled by its kindValue.
	 */
	private void resolveCollision(PhysicsBody first, PhysicsBody second, int radiusSum) {
		int velX;
		int velZ;
		int otherX;
		int otherY;
		PhysicsBody movingBody;
		PhysicsBody staticBody;
		int posX;
		int posY;
		if (first.isMoving()) {
			movingBody = first;
			staticBody = second;
			velX = first.velX;
			velZ = first.velZ;
			posX = first.posX;
			posY = first.posY;
			otherX = second.posX;
			otherY = second.posY;
		} else {
			movingBody = second;
			staticBody = first;
			velX = second.velX;
			velZ = second.velZ;
			posX = second.posX;
			posY = second.posY;
			otherX = first.posX;
			otherY = first.posY;
		}
		int velLen = GameObject.sqrtFixed(16, (int) ((long) velX * velX >> 16) + (int) ((long) velZ * velZ >> 16));
		// A mover at speed 3277 or less only starts the other body spinning, through a zero
		// impulse.
		if (3277 >= velLen) {
			staticBody.applyHop(movingBody, 0, 0, 0);
			return;
		}
		// This is the unit direction of travel, and it is used to step the mover backwards 328 at
		// a time.
		int sweepX = (int) (((long) velX << 16) / velLen);
		int sweepZ = (int) (((long) velZ << 16) / velLen);
		int diffX;
		int diffY;
		int distSq;
		// step the moving body back along its path until the two no longer overlap
		while (true) {
			posX -= (int) ((long) sweepX * 328 >> 16);
			posY -= (int) ((long) sweepZ * 328 >> 16);
			diffX = otherX - posX;
			diffY = otherY - posY;
			distSq = (int) ((long) diffX * diffX >> 16) + (int) ((long) diffY * diffY >> 16);
			if (distSq >= radiusSum) break;
		}
		int collLen = GameObject.sqrtFixed(16, distSq);
		int nx = (int) (((long) diffX << 16) / collLen);
		int ny = (int) (((long) diffY << 16) / collLen);
		this.localMat.reset(16);
		int midX = posX + (diffX >> 1);
		int rvx = midX - posX;
		int midY = posY + (diffY >> 1);
		int rvz = midY - posY;
		int rx = midX - otherX;
		int ry = midY - otherY;
		// The normal (nx, 0, ny) is stored in childCount, y and scaleZ. The tangent goes in
		// scaleX, crossXY and readCursor. Their cross product goes in x, scaleY and mixZ.
		this.localMat.childCount = nx;
		this.localMat.y = 0;
		this.localMat.scaleZ = ny;
		velX = movingBody.velX;
		int velY = movingBody.velY;
		velZ = movingBody.velZ;
		int dvX = velX - 0;
		int dvY = velY - 0;
		int dvZ = velZ - 0;
		int dot = (int) ((long) dvX * nx >> 16) + (int) (dvY * 0L >> 16) + (int) ((long) dvZ * ny >> 16);
		int cosAngle = (int) (((long) dot << 16) / GameObject.sqrtFixed(16, (int) ((long) velX * velX >> 16) + (int) ((long) velY * velY >> 16) + (int) ((long) velZ * velZ >> 16)));
		int absCos = cosAngle;
		if (absCos < 0) {
			absCos = -absCos;
		}
		if (absCos < 32768) {
			// approximation of the angle between the velocity and the contact normal
			int hitAngle = (int) ((long) GameObject.sqrtFixed(16, 65536 - absCos) * ((int) ((long) ((int) ((long) ((int) ((long) -1228 * absCos >> 16) + 4866) * absCos >> 16) - 13901) * absCos >> 16) + 102939) >> 16);
			// A glancing hit, where hitAngle is above 91095, starts the static body spinning
			// instead of exchanging impulses.
			if (hitAngle > 91095) {
				staticBody.applyHop(movingBody, 0, 0, hitAngle);
				return;
			}
		}
		int tx = dvX - (int) ((long) nx * dot >> 16);
		int ty = dvY - (int) (0L * dot >> 16);
		int tz = dvZ - (int) ((long) ny * dot >> 16);
		int tanLen = GameObject.sqrtFixed(16, (int) ((long) tx * tx >> 16) + (int) ((long) ty * ty >> 16) + (int) ((long) tz * tz >> 16));
		// When the velocity lies almost along the normal, a perpendicular in the plane (nz, 0,
		// -nx)/len is used as the tangent. It falls back to (65536, 0, 0) if the normal is near
		// zero.
		if (tanLen < 10) {
			this.offset.x = nx;
			this.offset.y = 0;
			this.offset.z = ny;
			Bundle offset1 = this.offset;
			Bundle perpVec = this.tmpMat;
			int offX = offset1.x;
			int offZ = offset1.z;
			int offLen = GameObject.sqrtFixed(16, (int) ((long) offX * offX >> 16) + (int) ((long) offZ * offZ >> 16));
			if (offLen < 10) {
				perpVec.x = 65536;
				perpVec.y = 0;
				perpVec.z = 0;
			} else {
				int invLen = (int) (4611686018427387904L / offLen >> 30);
				perpVec.x = (int) ((long) invLen * offset1.z >> 16);
				perpVec.y = 0;
				perpVec.z = -(int) ((long) invLen * offset1.x >> 16);
			}
			this.localMat.scaleX = this.tmpMat.x;
			this.localMat.crossXY = this.tmpMat.y;
			this.localMat.readCursor = this.tmpMat.z;
		} else {
			this.localMat.scaleX = (int) (((long) tx << 16) / tanLen);
			this.localMat.crossXY = (int) (((long) ty << 16) / tanLen);
			this.localMat.readCursor = (int) (((long) tz << 16) / tanLen);
		}
		this.localMat.x = (int) (this.localMat.readCursor * 0L >> 16) - (int) ((long) this.localMat.crossXY * ny >> 16);
		this.localMat.scaleY = (int) ((long) this.localMat.scaleX * ny >> 16) - (int) ((long) this.localMat.readCursor * nx >> 16);
		this.localMat.mixZ = (int) ((long) this.localMat.crossXY * nx >> 16) - (int) (this.localMat.scaleX * 0L >> 16);
		this.localMat.computeBounds(this.screenPos, rvx, 0, rvz, 16);
		this.localMat.computeBounds(this.velocity, rx, 0, ry, 16);
		int moverMass = movingBody.kindValue();
		int otherMass = staticBody.kindValue();
		int massSum = moverMass + otherMass;
		// The target normal speed is dot times -45875/65536 (about -0.7), and it is never above
		// -655. The tangent impulse is 655/65536 of the normal impulse, but not below
		// -tanLen/massSum.
		int targetDot = (int) ((long) dot * -45875 >> 16);
		if (targetDot > -655) {
			targetDot = -655;
		}
		int normalImpulse = (int) (((long) (targetDot - dot) << 16) / massSum);
		int tanImpulse = (int) ((long) normalImpulse * 655 >> 16);
		int minTan = (int) (((long) -tanLen << 16) / massSum);
		if (tanImpulse < minTan) {
			tanImpulse = minTan;
		}
		Bundle src = this.localMat;
		// The transpose of the contact basis turns the impulse (tangent, 0, normal) back into
		// world axes, and the result goes into rotation.
		Bundle transposeMat = this.transform;
		transposeMat.scaleX = src.scaleX;
		transposeMat.crossXY = src.x;
		transposeMat.readCursor = src.childCount;
		transposeMat.x = src.crossXY;
		transposeMat.scaleY = src.scaleY;
		transposeMat.mixZ = src.y;
		transposeMat.childCount = src.readCursor;
		transposeMat.y = src.mixZ;
		transposeMat.scaleZ = src.scaleZ;
		this.transform.computeBounds(this.rotation, tanImpulse, 0, normalImpulse, 16);
		int moverImpX = (int) ((long) this.rotation.x * moverMass >> 16);
		int moverImpZ = (int) ((long) this.rotation.z * moverMass >> 16);
		// applyHop runs before addImpulse, so a resting child changes its mode before the velocity
		// change calls setMoving.
		movingBody.applyHop(staticBody, moverImpX, moverImpZ, 0);
		movingBody.addImpulse(moverImpX, 0, moverImpZ);
		int otherImpX = (int) ((long) -this.rotation.x * otherMass >> 16);
		int otherImpZ = (int) ((long) -this.rotation.z * otherMass >> 16);
		staticBody.applyHop(movingBody, otherImpX, otherImpZ, 0);
		staticBody.addImpulse(otherImpX, 0, otherImpZ);
		this.dirty = true;
		this.world.pending += velLen * 3;
	}
	/**
	 * Only kind-2 bodies in mode 1 or 4 respond. A zero impulse starts a spin of ±411775 in mode
	 * 4, and flipped is set when freq is below 96993. A nonzero impulse sets mode 2 with spin
	 * vx+vz, raised to at least 98304 in magnitude. For example, vx 20000 and vz 10000 give 30000,
	 * which is raised to 98304.
	 */
	private void applyHop(PhysicsBody other, int vx, int vz, int freq) {
		if (this.kind != 2) {
			return;
		}
		if ((this.mode & 5) != 0) {
			if (this.cooling) {
				int distX = other.posX - this.posX;
				if (distX < 0) {
					distX = -distX;
				}
				if (distX < 4227) {
					this.cooling = false;
				}
			}
			if (vx == 0 && vz == 0) {
				this.mode = 4;
				this.frequency = this.byteTable[1];
				this.phase = GameObject.atan2Fixed(other.velX, other.velZ);
				this.spin = 411775;
				int sign = GameObject.sign(other.velX + other.velZ);
				if (sign != 0) {
					this.spin *= sign;
				}
				this.elapsed = 0;
				this.flipped = freq < 96993;
			} else {
				this.mode = 2;
				// The phase direction is reversed unless other is the leader, because homeX is 0
				// only for slot 0.
				if (other.homeX != 0) {
					this.phase = GameObject.atan2Fixed(-vx, -vz);
				} else {
					this.phase = GameObject.atan2Fixed(vx, vz);
				}
				this.spin = vx + vz;
				int absSpin = this.spin;
				if (absSpin < 0) {
					absSpin = -absSpin;
				}
				if (absSpin < 98304) {
					this.spin = 98304 * GameObject.sign(this.spin);
				}
			}
		}
	}
	public int velX;
	public int velY;
	public int homeX;
	public int baseX;
	/**
	 * The values written here are 1 by initDefaults, 2 or 16 by setMoving, 4 by applyHop, and 32
	 * by stop. Code tests mode&5 for a body waiting to be struck, mode&6 for one in motion, and
	 * mode&32 for a parked one.
	 */
	public int mode;
	public int velZ;
	public int startY;
	public int posY;
	public int centerX;
	public int frequency;
	public int radius;
	public int homeY;
	public int spinAngle;
	public int sampleInterval;
	public int hopInterval;
	public int spin;
	/**
	 * localMat, transform, rotation, tmpMat and offset are scratch storage on the owner,
	 * overwritten on every resolveCollision call.
	 */
	public Bundle localMat;
	public Bundle velocity;
	public int centerY;
	public int edgeX;
	public int targetY;
	public Bundle rotation;
	public Bundle tmpMat;
	public Bundle offset;
}
