/**
 * Simulates one car on a looping track, one frame per update() call, for the player and for
 * computer drivers alike. setup() must run first; then update() runs every frame and
 * handleCollision() runs for pairs of cars. update() saves the pose, then takes the crash path,
 * the racing path or the lane-following path. Each path reads the current segment record from
 * RacingCanvas.trackSegments and RacingCanvas.trackLinks and rebuilds the local road frame (up vector, side
 * limits, lane offsets). It then adjusts speed and steering, moves the pose along its forward
 * vector and projects it back onto the road plane. Segment, lap and respawn state live in this
 * object, while HUD, vibration and race flags go to shared static fields of RacingCanvas and Constants.
 */
public final class Actor implements Constants
{    
    // position and motion
    public Matrix4 transform;
    
    /**
     * Race position, 0 for the leader. setup takes the grid slot, which picks three poseTable
     * entries for the start position and scales the random start speed by (5 - racePosition).
     * sortCars rewrites it every frame.
     */
    public byte      racePosition;
    public byte      typeIndex;
    /**
     * Sum of counted lap times, added each time a lap after the first one closes.
     */
    public int      totalTime;
    
    public byte      finished;
    public byte      lap;
    /**
     * Grows by 50 per frame once raceState is non-zero, and is reset after each counted lap.
     */
    public int      lapTime;
    public int      lastLapTime; 
    /**
     * Starts at Integer.MAX_VALUE, so the first counted lap always replaces it.
     */
    public int      bestLap;
    
    public byte      raceState; // 0=not started, 2=racing
    
    public short     heading; // wheel rotation angle in degrees
    
    /**
     * Curve point at the current slot, copied from posX..posZ; it is the point on the road plane
     * in the height projection.
     */
    public float     planeX;
    public float     planeY;
    public float     planeZ;
    
    /**
     * Scratch output of interpolatePosition; after updateTrackFrame it holds the next slot's curve
     * point.
     */
    public float     posX;
    public float     posY;
    public float     posZ;
    /**
     * Crossing plane at the start of the next segment, with normal (normalX, normalZ) and offset
     * planeD; checkSegmentPass advances once the position lies on or past it.
     */
    public float     normalX;
    public float     normalZ;
    public float     planeD;
    /**
     * Inner control values for blending the up vector between two segment ends, set by
     * interpolateEdges.
     */
    public float     edgeAX;
    public float     edgeAY;
    public float     edgeAZ;
    public float     edgeBX;
    public float     edgeBY;
    public float     edgeBZ;
    /**
     * Inner control values for the four side limits, also from interpolateEdges; computeMatrix
     * blends them into leftLimit..outerLimit.
     */
    public int       leftBoundA;
    public int       leftBoundB;
    public int       rightBoundA;
    public int       rightBoundB;
    public int       wallBoundA;
    public int       wallBoundB;
    public int       outerBoundA;
    public int       outerBoundB;
    /**
     * Side limits at the current slot, compared with the centre-lane offset in checkBounds and
     * checkSkid.
     */
    public int    	 leftLimit;
    public int       rightLimit;
    public int       wallLimit;
    public int    	 outerLimit;
    
    public byte      moveState; // 0=keep direction
								// 1,2=steering to either side
								// 5=off the track
    public byte      subState; // 3=brake
						        // 4=powerslide
    public byte      controlType; // 0=player 
						          // 1=ai
    public byte      detailLevel; // 0=wheels, body and rider, 1=one-piece bike and rider, 2=far figure
    
    public float     speed;
    /**
     * One more than the highest speedSteps index the speed exceeds; indexes accelTable and
     * boostBuckets.
     */
    public byte      speedBucket;
    /**
     * Current steering value, eased toward targetSteer by 1 to 3 per frame; its sign gives the
     * side.
     */
    public byte      steerAngle;
    public byte      targetSteer;
    public byte      gear; // used for deceleration
    /**
     * Counts slide frames up to slideFrames and back down; it scales slide braking and lowers the
     * curve target steer by 3 per frame.
     */
    public byte      slideTimer;
    public byte      animFrame;
    /**
     * Wheel sprite frame: 3 when near straight, otherwise 13 plus up to 6 by steering amount, plus
     * 7 for positive steering.
     */
    public byte      wheelFrame;
    
    /**
     * Index 0..2 into lanePositions for the lane the car steers toward this frame.
     */
    public byte      currentLane;
    /**
     * How far the car is past the left or right limit; 0 when it is inside.
     */
    public int       outOfBounds;
    /**
     * Lane lock. It is set to 31 on every new segment so chooseLane re-evaluates, and set to
     * currentLane once the car is within 32 of that lane.
     */
    public byte      targetLane;
    /**
     * bestLane, altLane1 and altLane2 are the preferred lane and two fallbacks, loaded from
     * segmentNeighbors and rotated by reorderLanes.
     */
    public byte      altLane1;
    public byte      altLane2;
    public byte      bestLane;
    /**
     * Unit ground direction of the track, with dirZ; it points from the current curve point toward
     * the next.
     */
    public float     dirX;
    /**
     * Bits 12-13 of the segment flags. 0 selects straight handling; 1 and 2 select curve handling,
     * and 1 steers with moveState 1.
     */
    public byte      surfaceType;
    
    /**
     * Position used for collision distances in handleCollision.
     */
    public float     frontX;
    public float     frontY;
    public float     frontZ;
    
    public float     maxSpeed; // speedSteps[5] less the car type's offset
    public float     targetSpeed;
    public float     minSpeed; // lowest possible speed of car
    /**
     * Fixed part of slide braking, set from the speed above brakeThreshold when a slide starts.
     */
    public float     brakeOffset;
    /**
     * Extra turn rate added in applyTurnForces; updateSteering resets it every frame.
     */
    public float     skidAmount;
    /**
     * 2 makes loadSegmentData pull the car toward the centre lane on its next segment. The value
     * then stays 1 until a straight segment clears it.
     */
    public byte      swapState;
    
    public float     dirZ;
    /**
     * Surface of the previous segment, kept to detect surface changes.
     */
    public byte      prevSurface;
    public byte      gripTimer; // slide frames = enable grip boost
    /**
     * Bit 8 of the segment flags; while it is set, the AI brakes toward brakeThreshold.
     */
    public byte      isCorner;
    
    public byte      collisionState; // 6=moves at own speed
						             // 7=another car is behind it
						             // 8=another car is in front of it
    public Actor blocker;      // car that's driving behind you
    public Actor blocking;     // car that's driving in front of you
    /**
     * Braking index into brakeTable, used by AI speed control. checkOvertake sets 8 and
     * handleCollision clears it on each call.
     */
    public byte      penalty;
    
    /**
     * Frames spent crashed; respawn waits until it reaches 20.
     */
    public byte      crashTimer;
    /**
     * Follow point for the player while crashed: the position shifted by the centre-lane offset.
     */
    public float     camX;
    public float     camY;
    public float     camZ;
    /**
     * Point beside the car at the crash, offset along transform.matrix[0..2] by outOfBounds;
     * spinX..spinZ copy it.
     */
    public float     crashX;
    public float     crashY;
    public float     crashZ;
  
    public float     spinX;
    public float     spinY;
    public float     spinZ;
    /**
     * Track direction at the moment of the crash.
     */
    public float     slideDirX;
    public float     slideDirY;
    public float     slideDirZ;
    /**
     * 2 when the wall limit was crossed, otherwise 0; for 0 the crash offset sign is flipped.
     */
    public byte      crashSide;
    /**
     * Frames of held steering in straight handling, capped at 4; reset whenever moveState changes.
     */
    public byte      steerFrames;
    public byte      aiPhase; // 9=normal speed control, 10=fixed speed
    public boolean    visible;
    /**
     * Championship points and wins, read from, and written back to, the CHAMPIONSHIP_STANDINGS pair of this car type.
     */
    public int       points;
    public byte      wins;
    
    /**
     * Progress through the segment as 0..100, taken from the distances to the two segment end
     * points.
     */
    public float segmentFraction;
    public float[] lanePositions; // left, centre and right lane offsets

    /**
     * 1 when the offset to the current lane is zero or negative (sign flipped on surface 2), else
     * 0.
     */
    public byte offTrackSide;
    /**
     * Slot 0..19 of the curve within the segment.
     */
    public byte segmentIndex;

    /**
     * Index of the current segment. segmentOffset is its first link index, kept at twice the
     * segment number.
     */
    public short segment;
    public short savedSegment;
    public short segmentOffset;
    public short savedOffset;

    /**
     * Last road point and direction recorded while not crashed; respawn restores them.
     */
    public float savedX;
    public float savedY;
    public float savedZ;
    public float savedDirX;
    public float savedDirZ;
    
    public byte launchWait;
    /**
     * Spawn point for new dust particles.
     */
    public float bumperX;
    public float bumperY;
    public float bumperZ;    
    /**
     * For the player on a corner: the segment halfway along the run of curve segments ahead.
     */
    public byte cornerAhead;
    
    /**
     * Bit 7 of the segment flags, copied when the segment code is non-zero.
     */
    private byte sideFlag;    
    /**
     * Starts from sideFlag on coded segments. It becomes 2 on entering a curve and 0 on returning
     * to a straight. At 2, acceleration stops at brakeThreshold and slides can start.
     */
    private byte passState;
    /**
     * Speed bucket in which the boost started; leaving that bucket ends the boost.
     */
    private byte boostBucket;
    /**
     * Boost counter: rises by 1 to 30 while boostState is 10, and falls by 5 while it is 11.
     */
    public byte boostCount;
    
    /**
     * 9 is idle, 10 is boosting, 11 is ending the boost.
     */
    public byte boostState;
    /**
     * Set once boostCount passes 15. It blocks a new boost until a new straight segment or a
     * respawn clears it.
     */
    public byte boostSpent;
    public byte dustMode; // 0=no smoke, 1=dust, 2=powerslide 
    
    /**
     * 1 for the player's bike, which copies a segment word into RacingCanvas.sceneryOffset and sets
     * the camera length on respawn.
     */
    public byte isPlayer;
    public byte   wheelTexture;
    public byte bodyTexture;
    public byte spriteFigure;
    
    public float[][] dustParticles; // type, posX,posY,posZ 
    
    public String riderName;
    
    /**
     * Speed limit for this segment, from the low byte of segment word 3 scaled by maxSpeed;
     * braking, slides and boosts compare against it.
     */
    private short brakeThreshold;
    
    /**
     * Starts the pose at identity and allocates four dust slots and three lane offsets;
     * setup() must run before the car is used.
     */
    public Actor() {
        this.transform = new Matrix4();
        this.transform.setIdentity();
        
        this.dustParticles = new float[4][4];
        this.lanePositions = new float[3];                
    }
    
    /**
     * Sets up a car for a race: reads per-type tables, places it on the grid and starts it on the
     * last segment before the line, so its first crossing only starts lap 1.
     */
    public final void setup(byte isPlayer, byte gridSlot, byte typeIndex, byte trackIndex) {
        this.isPlayer = isPlayer;
        this.racePosition = gridSlot;
        this.typeIndex = typeIndex;
        
        // CHAMPIONSHIP_STANDINGS holds two entries per type, so type 3 reads indexes 6 and 7. tintTable holds
        // three per tint index, and poseTable holds 18 per track, three per grid slot.
        this.controlType = Constants.controlTypes[typeIndex];
        this.riderName = Constants.riderNames[typeIndex];
        this.points = Constants.CHAMPIONSHIP_STANDINGS[(typeIndex << 1)];
        this.wins = (byte)Constants.CHAMPIONSHIP_STANDINGS[(typeIndex << 1) + 1];        
        this.bodyTexture = Constants.tintTable[Constants.tintIndexes[typeIndex] * 3];
        this.wheelTexture = Constants.tintTable[(Constants.tintIndexes[typeIndex] * 3) +1];
        this.spriteFigure = Constants.tintTable[(Constants.tintIndexes[typeIndex] * 3) +2];
        this.transform.matrix[3] = Constants.poseTable[trackIndex * 18 + gridSlot * 3]; // pos.x
        this.transform.matrix[7] = Constants.poseTable[trackIndex * 18 + (gridSlot * 3 + 1)]; // pos.y
        this.transform.matrix[11] = Constants.poseTable[trackIndex * 18 + (gridSlot * 3 + 2)]; // pos.z
        
        this.finished = 0; 
        this.lap = 0;
        this.lapTime = 0;
        this.totalTime = 0;
        this.bestLap = Integer.MAX_VALUE;

        this.finished = 0;
        this.raceState = 0;
        this.launchWait = 0;

        // maxSpeed must be set before loadSegmentData, which scales brakeThreshold by it.
        this.minSpeed = speedSteps[1];
        this.maxSpeed = speedSteps[5] - speedOffsets[typeIndex];                
        // Lower grid slots get a wider random spread: slot 0 multiplies the random value by 5 *
        // 1.5, slot 4 by 1.5.
        this.speed = speedSteps[1] + ((5 - this.racePosition) * RacingCanvas.randomUpTo(4) * 1.5f);
        
        // In race mode 0 or campaign phase 1, the start speed is based on speedSteps[3] instead,
        // with no grid factor.
        if(RacingCanvas.raceMode == 0 || RacingCanvas.qualifying == 1) {
            this.speed = speedSteps[3] + ((RacingCanvas.randomUpTo(4)) * 1.5f);
        }
        
        this.targetSpeed = this.maxSpeed;
        this.updateSpeedBucket();
        this.sideFlag = 0;
        this.passState = 0;
        this.steerAngle = 0;
        this.targetSteer = 0;
        this.heading = 0;
        this.gear = 0;
        this.slideTimer = 0;
        this.gripTimer = 0;                
        this.boostState = 9;
        this.boostSpent = 0;
        this.crashTimer = 0;
        this.dustMode = 0;
        
        this.collisionState = 6;
        this.blocker = null;
        this.blocking = null;

        this.aiPhase = 9;
        this.visible = true;
        this.moveState = 0;

        // Segment trackLength - 2 is the last one before the wrap at trackLength - 1. Two link
        // points per segment make the offset 2 * segment.
        this.segmentOffset = (short)(2 * (RacingCanvas.segmentCount - 2));
        this.segment = (short)(RacingCanvas.segmentCount - 2);
        this.segmentIndex = 0;
        this.currentLane = 0;
        this.targetLane = this.currentLane;
        this.bestLane = 0;
        this.swapState = 0;
        this.animFrame = 6;
        this.wheelFrame = 3;    
        this.detailLevel = 0;

        // The plane of segment + 1 is the next crossing line; its normal also gives the initial
        // forward direction written below.
        this.loadSegmentData();
        this.computeSegmentFrame((short)(this.segment + 1));

        this.transform.matrix[8] = this.dirX;
        this.transform.matrix[9] = 0.0f;
        this.transform.matrix[10] = this.dirZ;
        
        // Edges come last because computeMatrix needs them on the first updateTrackFrame.
        this.interpolateEdges(this.segment, this.segmentOffset);  
    }

    /**
     * Writes this car's championship points and wins back into the shared pair that setup read.
     */
    public final void storeStandings() {
        Constants.CHAMPIONSHIP_STANDINGS[(this.typeIndex << 1)] = this.points;
        Constants.CHAMPIONSHIP_STANDINGS[(this.typeIndex << 1) + 1] = this.wins;
    }
    
    public final void update() {        
        // Saved first so that clampSmallValues can restore the pose when the forward vector turns
        // NaN.
        this.transform.saveToBackup();
        
        if(this.moveState == 5) {
            this.updateCrashed();
            return;
        }
        
        if(this.visible) {
            this.updateRacing();
        }
        else {
            this.updateFollowing();
        }
        
        // Boost timing. In state 10, boostCount climbs by 1 to a cap of 30 and arms boostSpent
        // past 15. In state 11 it falls by 5, so a full count of 30 returns to state 9 after 6
        // frames.
        if(this.boostState != 9) {       
            if(this.boostState == 10) {
                this.boostCount++;

                if(this.boostCount >= 30) {
                   this.boostCount = 30; 
                }
                
                if(this.boostCount > 15) {
                    this.boostSpent = 1;
                }                
            } else {                
                this.boostCount -= 5;                
                
                if(this.boostCount <= 0) {                    
                    this.boostState = 9; 
                }
            }

            this.animFrame = 7;
        }
    }

    /**
     * Crash frame: timing and segment tracking keep running while the forward vector is forced to
     * the track direction. updateHeadingAndMotion calls respawn, which waits out crashTimer.
     */
    private void updateCrashed() {
        this.accumulateTime();        
        this.checkSegmentPass();
        this.updateTrackFrame();
        
        this.transform.matrix[8] = this.dirX;
        this.transform.matrix[9] = 0.0f;
        this.transform.matrix[10] = this.dirZ;
        
        this.clampSmallValues();        
        this.transform.normalizeForward();
        this.transform.computeRight();
        this.updateHeadingAndMotion();
        
        // Player camera target: the car position moved along transform.matrix[0..2] by the centre-lane
        // offset.
        if(this.controlType == 0) {

            this.camX = this.transform.matrix[3];
            this.camY = this.transform.matrix[7];
            this.camZ = this.transform.matrix[11];
            this.camX -= this.transform.matrix[0] * this.lanePositions[1];
            this.camY -= this.transform.matrix[1] * this.lanePositions[1];
            this.camZ -= this.transform.matrix[2] * this.lanePositions[1];         
        }
    }
    
    /**
     * Racing frame, where order matters. Speed uses the previous segment's limits, and
     * checkSegmentPass may load a new segment. updateTrackFrame then rebuilds the lane offsets and
     * limits that chooseLane, steering and checkBounds read.
     */
    private void updateRacing() {
        this.updateSpeedTarget(); 
        this.accumulateTime(); 
        this.checkSegmentPass();
        this.updateTrackFrame(); 
        this.chooseLane(); 
        this.updateSteering();

        // While RacingCanvas.finishCountdown runs, the animation frame is fixed and the steering target is
        // capped at 20; the leader shows frame 14 only while the timer is above 50.
        if(RacingCanvas.finishCountdown != 0) {    
           
            this.animFrame = 7;
            
            if(this.racePosition == 0 && RacingCanvas.finishCountdown > 50) {
                this.animFrame = 14;
            }
            
            if(this.targetSteer > 20) 
                this.targetSteer = 20;
        }
        
        this.clampSmallValues();        
        this.transform.normalizeForward();
        this.transform.computeRight();
        this.updateHeadingAndMotion(); 
        this.checkBounds();
        this.updateDust();        
    }
    
    /**
     * Scripted frame: the car keeps bestLane, its forward vector is set to the track direction
     * each frame, and followLane snaps it sideways onto the lane.
     */
    private void updateFollowing() {        
        this.accumulateTime();
        this.checkSegmentPass(); 
        this.updateTrackFrame(); 
        this.currentLane = this.bestLane;
        this.transform.matrix[8] = this.dirX;
        this.transform.matrix[9] = 0.0f;
        this.transform.matrix[10] = this.dirZ;
        this.clampSmallValues();
        this.transform.normalizeForward();        
        this.transform.computeRight();        
        this.followLane();
    }
        
    /**
     * Guards the forward vector. Any NaN restores the whole pose backup taken at the start of
     * update(); components below 1e-4 in size are set to exactly zero before normalizing.
     */
    private void clampSmallValues() {
        if(Float.isNaN(this.transform.matrix[8]) || Float.isNaN(this.transform.matrix[9]) || Float.isNaN(this.transform.matrix[10])) {
            this.transform.restoreFromBackup();
            return;
        }
        
        if(Math.abs(this.transform.matrix[8]) < 1.0e-4f) {
            this.transform.matrix[8] = 0.0f;        
        }
        
        if(Math.abs(this.transform.matrix[9]) < 1.0e-4f) {
           this.transform.matrix[9] = 0.0f;
        }

        if(Math.abs(this.transform.matrix[10]) < 1.0e-4f) {            
            this.transform.matrix[10] = 0.0f;
        }        
    }        
    
    /**
     * Advances up to four dust particles; a slot whose first value is -1 is free. At most one free
     * slot per frame gets a new particle at the dust origin with a random start count. Particles
     * move along the forward vector at 95% of speed for dust, 80% for slide smoke. Each count
     * rises by 1 until it equals 6, which frees the slot.
     */
    private void updateDust() {
        if(this.dustMode == 0) {
            return;
        }
        
        float speedMultiplier;
        byte sampleCount = 0;
        
        for(int i = 0; i < 4; i++) {
            if(this.dustParticles[i][0] == -1.0f)  {
                
                // at most one new particle per frame
                if(sampleCount == 1) continue;
                
                this.dustParticles[i][0] = RacingCanvas.randomUpTo(2);                
                this.dustParticles[i][1] = this.bumperX;
                this.dustParticles[i][2] = this.bumperY;
                this.dustParticles[i][3] = this.bumperZ;
                
                sampleCount = 1;
            }
            
            speedMultiplier = 0.8f;
            
            if(this.dustMode == 1) {            
                speedMultiplier = 0.95f;            
            }
            
            this.dustParticles[i][1] += this.transform.matrix[8] * (this.speed * speedMultiplier);
            this.dustParticles[i][2] += this.transform.matrix[9] * (this.speed * speedMultiplier);
            this.dustParticles[i][3] += this.transform.matrix[10] * (this.speed * speedMultiplier);            
            this.dustParticles[i][0]++;
            
            if(this.dustParticles[i][0] == 6) {
                this.dustParticles[i][0] = -1.0f;
            }           
        }        
    }
    
    /**
     * Switches the smoke kind and frees all four slots, so particles of the old kind vanish at
     * once.
     */
    private void setDustMode(byte mode) {
        this.dustMode = mode;
        
        for(int i = 0; i < 4; i++) {
            this.dustParticles[i][0] = -1.0f;
        }        
    }
    
    /**
     * Lap clock: adds 50 per frame once the car has started.
     */
    private void accumulateTime() {
        if(this.raceState != 0) {
            this.lapTime += 50;
        }
    }
    
    /**
     * Moves a scripted car. aiPhase 9 uses normal speed control, and 10 holds speedSteps[3] + (5 -
     * racePosition). Any other value adds twice accelTable[5] per frame, up to twice maxSpeed.
     */
    private void followLane() {         
        float dot;  
        
        if(this.raceState == 0) {
            return;
        }
        
        if(this.aiPhase == 9) {
            this.updateSpeedTarget();
        } else if(this.aiPhase == 10) {            
            this.speed = speedSteps[3] + ((5 - this.racePosition));
        } else {
            float speedCap = this.maxSpeed * 2.0f;
            this.speed += accelTable[5] * 2.0f;
            
            if(this.speed > speedCap) { 
                this.speed = speedCap; 
            }
        }
        
        this.transform.matrix[3] += this.transform.matrix[8] * this.speed;
        this.transform.matrix[7] += this.transform.matrix[9] * this.speed;
        this.transform.matrix[11] += this.transform.matrix[10] * this.speed;        
        // Height from the road plane: with up vector u and plane point p, d = -u.p, and y = (-ux*x
        // - uz*z - d) / uy puts the point on the plane.
        dot = -this.planeX * this.transform.matrix[4] - this.planeY * this.transform.matrix[5] - this.planeZ * this.transform.matrix[6];        
        this.transform.matrix[7] = (-this.transform.matrix[4] * this.transform.matrix[3] - this.transform.matrix[6] * this.transform.matrix[11] - dot) / this.transform.matrix[5];        
        // Then shifts sideways along transform.matrix[0..2] by the current lane offset so the car sits
        // on its lane.
        this.transform.matrix[3] -= this.transform.matrix[0] * this.lanePositions[this.currentLane];
        this.transform.matrix[7] -= this.transform.matrix[1] * this.lanePositions[this.currentLane];
        this.transform.matrix[11] -= this.transform.matrix[2] * this.lanePositions[this.currentLane];
    }
    
    /**
     * Per-frame speed for a started car. It picks the animation frame and runs player or AI speed
     * logic, then clamps to targetSpeed (maxSpeed, unless the canvas paces the car). The minSpeed
     * clamp applies only once racing (raceState 2). Finally it refreshes speedBucket.
     */
    private void updateSpeedTarget() {
        if(this.raceState == 0) {
            return;
        }
                
        this.animFrame = 8;

        if(this.speed > speedSteps[4] && this.gear == 0) {            
            this.animFrame = 9;
        }
        
        if(this.controlType == 0) {            
            this.updateBrakeControl();
        }
        else {
            this.updateSpeedControl();
        }
        
        if(this.speed > this.targetSpeed) {            
            this.speed = this.targetSpeed;            
        }
        else if(this.speed < this.minSpeed && this.raceState == 2) {            
            this.speed = this.minSpeed;
        }
        
        this.updateSpeedBucket();
    }
    
    /**
     * Scans every step, so the bucket ends as one more than the last index the speed exceeds; if
     * the speed exceeds none, the previous bucket stays.
     */
    private void updateSpeedBucket() {       
        for(int i = 0; i < speedSteps.length; i++) {
            if(this.speed > speedSteps[i]) {
                this.speedBucket = (byte)(i  + 1);
            }
        }        
    }    
    
    /**
     * AI speed logic; the first matching case wins: corner braking, slide braking, collision
     * penalty, race-timer cruising, otherwise acceleration.
     */
    private void updateSpeedControl() {        
        byte localGear;
                    
        // On a corner the AI brakes by brakeTable[gear], but only while above brakeThreshold and
        // never below it. gear grows to 8, so each frame brakes harder. With moveState 8 the index
        // drops to 5/6 of gear, so gear 6 reads entry 5.
        if(this.isCorner == 1 && this.speed > this.minSpeed) {                             
            this.subState = 3;
            
            localGear = this.gear;
            
            if(this.speed > this.brakeThreshold) {   
                
                if(this.moveState == 8) {                    
                    localGear = (byte)(localGear * 5 / 6);
                }                

                this.speed -= brakeTable[localGear];
                
                if(this.speed < this.brakeThreshold) {                                        
                    this.speed = this.brakeThreshold;
                }
                
                this.animFrame = 7;
                this.gear++;
                
                if(this.gear > 8) {     
                    this.gear = 8;
                }
                
                if(this.boostState == 10) {                                        
                    this.boostState = 11;
                }
            }            
        }
        else if(this.subState == 4) {                                                 
            
            // Slide braking. slideTimer grows to slideFrames, where the slide ends. Each frame
            // removes brakeOffset plus a share of the speed above brakeThreshold that grows with
            // slideTimer. With slideFrames 10, speed 30, threshold 20, offset 0.9 and timer 2, that
            // is 0.9 + 1 * 2 = 2.9.
            this.slideTimer++;
            
            if(this.slideTimer > slideFrames) {                
                this.slideTimer = slideFrames;
                this.subState = 0;                
            }       
                         
            float slideAmount = this.speed - this.brakeThreshold;  
            
            if(slideAmount < 0) {
                slideAmount = 0;                
            } 
            
            slideAmount = this.brakeOffset + ((slideAmount / slideFrames) * this.slideTimer);
            this.speed = this.speed - slideAmount;
        }
        else if(this.penalty != 0) {                    
            // Penalty set by checkOvertake brakes by brakeTable[penalty] each frame it stays set.
            this.speed -= brakeTable[this.penalty];               
        }                
        else if(RacingCanvas.finishCountdown != 0) {
            // While RacingCanvas.finishCountdown runs, speed settles at the midpoint between speedSteps[4] and
            // speedSteps[5].
            this.approachTargetSpeed();
        }
        else {                    
            this.subState = 0;           
            this.accelerate();
        }        
    }
    
    /**
     * Acceleration and boost start. gear and slideTimer decay by 1 per frame, and a slideTimer
     * reaching 0 ends slide smoke. Then the bucket's accelTable entry is added.
     */
    private void accelerate() {        
        if(this.gear > 0) {            
            this.gear--;
        }

        if(this.slideTimer > 0) {
            this.slideTimer--;                        

            if(this.slideTimer == 0 && this.dustMode == 2) {
                this.dustMode = 0;
            }
        }
 
        float accelAmount = accelTable[this.speedBucket];                    
        
        // In a curve with passState 2, acceleration that would take speed past brakeThreshold is
        // dropped entirely.
        if(this.passState == 2 && this.speed + accelAmount > this.brakeThreshold) {
            accelAmount = 0;            
        }

        // Steering on a curve scales acceleration by 0.8 * |steer| / 50, so steer 50 keeps 80% and
        // steer 25 keeps 40%.
        if((this.moveState == 2 || this.moveState == 1) && this.surfaceType != 0) {
            int absSteer;
            
            if((absSteer = this.steerAngle) < 0) {
                absSteer = -absSteer;
            }
            
            accelAmount *= (0.8f * absSteer) / 50.0f;
        }

        this.speed = this.speed + accelAmount;

        // A boost may start only when idle, on a straight, inside the limits and not already
        // spent. It also needs boostBuckets set for the bucket and a random roll below 4, or the
        // player before raceState 2. Finally, the gap to the next speed step must exceed half of
        // speedSteps[0].
        if(this.boostState == 9 && this.isCorner == 0 && this.surfaceType == 0 && this.boostSpent == 0 && this.outOfBounds == 0) {
            if(boostBuckets[this.speedBucket] == 1) {
                if(RacingCanvas.randomUpTo(10) < 4 || (this.controlType == 0 && this.raceState != 2)) {
                    if(speedSteps[this.speedBucket] - this.speed > speedSteps[0] / 2.0f) {
                        this.boostState = 10;
                        this.boostBucket = this.speedBucket;
                        this.boostCount = 0;
                    }
                }
            }
        } else {        
            // While boosting, the idle test above fails, so this branch ends the boost as soon as
            // the speed bucket differs from the one it started in.
            if(this.boostState == 10 && this.boostBucket != this.speedBucket) {                
                this.boostState = 11;
            }
        }        
    }
    
    /**
     * Moves speed toward mid = speedSteps[4] plus half the gap to speedSteps[5], by accelTable[5]
     * up or brakeTable[6] down, without overshooting.
     */
    private void approachTargetSpeed() {
        float mid = speedSteps[4] + (speedSteps[5] - speedSteps[4]) / 2.0f;
        
        if(this.speed < mid) {            
            this.speed += accelTable[5];          
            
            if(this.speed > mid) {                
                this.speed = mid;
            }
        }   
        else if(this.speed > mid) {            
            this.speed -= brakeTable[6];
            
            if(this.speed < mid) {                
                this.speed = mid;
            }
        }   
    }      
    
    /**
     * Player speed logic driven by subState, which updateHeadingAndMotion copies from
     * RacingCanvas.brakeState: 3 brakes, 4 slides, otherwise race-timer cruising or acceleration.
     */
    private void updateBrakeControl() {
        float brakeAmount;
        
        if(this.subState == 3) {            
            
            // Held braking raises gear to a cap of 8, so brakeTable is read at a growing index.
            // Steering on a curve scales the amount by 0.5 * |steer| / 50.
            this.gear++;
            
            if(this.gear > 8) {                
                this.gear = 8;
            }
            
            brakeAmount = brakeTable[this.gear];
            
            if((this.moveState == 2 || this.moveState == 1) && this.surfaceType != 0) {
                int absSteer;
            
                if((absSteer = this.steerAngle) < 0) {
                    absSteer = -absSteer;
                }
            
                brakeAmount *= (0.5f * absSteer) / 50.0f;
            }
            
            this.speed -= brakeAmount;

            if(this.speed < this.minSpeed) {            
                this.speed = this.minSpeed;
            }
            
            this.animFrame = 7;
            
            if(this.boostState == 10) {                
                this.boostState = 11;
            }           
        }
        else if(this.subState == 4) {  // slide braking
                        
            this.slideTimer++;            

            if(this.slideTimer > slideFrames) {            
                this.slideTimer = slideFrames;

                // The first player slide that reaches full length sets unlock flag 10 to -1.
                if(HINT_FLAGS[10] == 0) {                    
                    HINT_FLAGS[10] = -1;
                }
            }
                                                       
            float slideAmount = this.speed - this.brakeThreshold;  
            
            if(slideAmount < 0) {
                slideAmount = 0;                
            } 
            
            slideAmount = this.brakeOffset + ((slideAmount / slideFrames) * this.slideTimer);
            this.speed = this.speed - slideAmount;
        }
        else if(RacingCanvas.finishCountdown != 0) {
            this.approachTargetSpeed();
        }    
        else {
            this.accelerate();
        }        
    }
    
    /**
     * Resolves contact between this car and other; only this car's speed changes. With d the
     * squared integer distance and r the speed gap: below 44*44 + 20r it is a hit. Below 78400 +
     * 150r the pair sorts out who blocks whom; beyond that, a linked pair is released. For r = 5
     * the two limits are 2036 and 79150.
     */
    public final void handleCollision(Actor other) {        
        int maxDist;
        int deltaZ;
        int deltaX;
        int deltaY;
        int totalDist;
        float relSpeed;
        float nudgeDist;
        
        if(this.raceState == 0) {
            return;
        }
        
        if(this.moveState == 5 || other.moveState == 5) {
            return;
        }
        
        // Penalty is recomputed on every call, so only the last pair checked in a frame can leave
        // it set.
        this.penalty = 0;
        
        deltaX = (int)(this.frontX - other.frontX);
        deltaY = (int)(this.frontY - other.frontY);
        deltaZ = (int)(this.frontZ - other.frontZ);
        
        totalDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        
        relSpeed = this.speed - other.speed;
        
        if(relSpeed < 0) {
            relSpeed = -relSpeed;
        }
        
        maxDist = (int)(78400.0f + (relSpeed * 150.0f));     
        
        if(totalDist < (int)(44.0f * 44.0f + (relSpeed * 20.0f))) {
            
            // A hard hit, with a speed gap over half the speed range, drops the faster car to 80%
            // of the other's speed with a strong rumble. A soft hit drops it to 95%.
            if(relSpeed > (this.maxSpeed - this.minSpeed) / 2.0f) {
                
                if(this.controlType == 0 || other.controlType == 0) {                    
                    RacingCanvas.vibrate(120);
                }
                
                if(this.speed > other.speed) {                    
                    this.speed = 80.0f * other.speed / 100.0f;
                }
            }
            else {
                if(this.controlType == 0 || other.controlType == 0) {                    
                    RacingCanvas.vibrate(30);
                }
                
                if(this.speed > other.speed) {                    
                    this.speed = 95.0f * other.speed / 100.0f;
                }
            }
            
            if(this.speed < this.minSpeed) {                
                this.speed = this.minSpeed;
            }
            
            // Pushes this car back along its forward vector by sqrt(1936 - d); d of 1000 gives 30.
            // When the speed term lets d exceed 1936, the root is NaN and the int cast makes the
            // push 0.
            nudgeDist = (int)Math.sqrt((44 * 44) - totalDist);                                   
        
            this.transform.matrix[3] -= this.transform.matrix[8] * nudgeDist;
            this.transform.matrix[7] -= this.transform.matrix[9] * nudgeDist;
            this.transform.matrix[11] -= this.transform.matrix[10] * nudgeDist;
            
            return;
        }
        
        // A free car becomes the blocking car (8) if it is faster, or equally fast and closer than
        // 39200. The other becomes the blocked car (7), linked through blocking and blocker.
        // Linked pairs keep swapping lanes. A blocked car whose partner is farther than 39200
        // frees both and sets swapState 2 on the partner.
        if(totalDist < maxDist) {
            
            int swapType = 0;
                        
            if(this.collisionState == 6) {

                if(((this.speed > other.speed) || (this.speed == other.speed && totalDist < 39200)) && other.collisionState == 6) {                    
                    swapType = 1;
                    
                    this.collisionState = 8;
                    this.blocking = other;                    
                    other.collisionState = 7;
                    other.blocker = this;                                     
                }
            }
            else if(this.collisionState == 8) {                
                if(other.collisionState == 7 && other.blocker == this) {                    
                    swapType = 1;
                }
            }
            else if(this.collisionState == 7) {   
                if(other.collisionState == 8 && other.blocking == this) {                    
                    if(totalDist > 39200) {                        
                        other.collisionState = 6;
                        other.swapState = 2;
                        this.collisionState = 6;
                    }
                    else {
                        swapType = 2;
                    }
                }
            }
            
            // Type 1 moves this car's lanes away from other; type 2 moves other's lanes away from
            // this.
            if(swapType != 0) {                
                if(swapType == 1) {                    
                    Actor.reorderLanes(this, other);
                }
                else {
                    Actor.reorderLanes(other, this);
                }
            }
            
            this.checkOvertake(other);            
            return;
        }        
                
        // Out of near range, a pair still linked is freed, and the former blocking car gets
        // swapState 2.
        if(other.collisionState == 8 && this.collisionState == 7 && this.blocker == other) {            
            other.collisionState = 6;
            other.swapState = 2;
            this.collisionState = 6;
        }

        if(this.collisionState == 8 && other.collisionState == 7 && other.blocker == this) {
            this.collisionState = 6;
            this.swapState = 2;
            other.collisionState = 6;
        }
    }    
    
    /**
     * A free car that is faster than other and whose left-lane offset is within 65 of other's gets
     * penalty 8, which AI speed control turns into braking.
     */
    private void checkOvertake(Actor other) {
        float distToCenter;
        
        if(this.collisionState != 6) {
            return;
        }        
        
        distToCenter = this.lanePositions[0] - other.lanePositions[0];
        
        if(distToCenter < 0) {
            distToCenter = -distToCenter;            
        }
        
        if(this.speed > other.speed && distToCenter < 65) {
            this.penalty = 8;
        }           
    }

    /**
     * Chooses car1's new preferred lane from bestLane, altLane1 and altLane2, in that order. It
     * takes the first whose offset in car2's lane frame is at least 86, or the farthest if none
     * is. The chosen lane becomes bestLane and the rest shift down. For offsets 40, 70 and 100,
     * altLane2 wins; altLane2 then takes the old altLane1, and altLane1 the old bestLane.
     */
    private static void reorderLanes(Actor car1, Actor car2) {        
        byte result = car1.bestLane;        
        byte candidate = car1.bestLane;        
        int maxDist;
        int curDist;        
        
        maxDist = (int)car2.lanePositions[candidate];
        
        if(maxDist < 0) {
            maxDist = -maxDist;            
        }

        if(maxDist < 86) {                        
            candidate = car1.altLane1;
            curDist = (int)car2.lanePositions[candidate];
            
            if(curDist < 0) {
                curDist = -curDist;                
            }
            
            if(curDist > maxDist) {
                maxDist = curDist;
                result = candidate;
            }
            
            if(curDist < 86) {                
                candidate = car1.altLane2;
                curDist = (int)car2.lanePositions[candidate];
                
                if(curDist < 0) {
                    curDist = -curDist;                    
                }
                
                if(curDist > maxDist) {
                    result = candidate;                    
                }
                
                if(curDist < 86) {
                    candidate = result;
                }
            }
        }
        
        if(candidate == car1.altLane1) {            
            car1.altLane1 = car1.bestLane;            
        }
        else if(candidate == car1.altLane2) {
            car1.altLane2 = car1.altLane1;
            car1.altLane1 = car1.bestLane;
        }
        
        car1.bestLane = candidate;
    }   

    /**
     * Runs only while racing. Each frame starts from bestLane, and until targetLane locks, the car
     * checks other cars in carOrder while it is in a collision state. If another car sits closer
     * to the intended lane than this one, it tries altLane1. It falls back to its previous lane
     * when that car is within 97 of altLane1.
     */
    private void chooseLane()    {        
        int maxDist;
        int i1;
        Actor car;
        byte lastLane;
        int curDist;
        int nextDist;
        
        if(this.raceState != 2) {
            return;
        }     
        
        lastLane = this.currentLane;
        this.currentLane = this.bestLane;
        
        if(this.targetLane != this.bestLane) {
            
            for(i1 = 0; i1 < RacingCanvas.activeCount; i1++) {    
                
                if((car = RacingCanvas.cars[RacingCanvas.carOrder[(i1 << 1) + 1]]) != this && this.collisionState != 6 && (this.collisionState != 8 || this.blocker == car)) {

                    curDist = (int)lanePositions[this.currentLane];                    
                    
                    if(curDist < 0) {
                        curDist = -curDist;                        
                    }
                    
                    nextDist = (int)car.lanePositions[this.currentLane];                    
                    
                    if(nextDist < 0) {
                        nextDist = -nextDist;                        
                    }
                    
                    if(curDist > nextDist) {

                        maxDist = (int)car.lanePositions[this.altLane1];

                        this.currentLane = this.altLane1;                            
                        
                        if(maxDist < 0) {
                            maxDist = -maxDist;                            
                        }

                        if(maxDist < 97) {
                            this.currentLane = lastLane;                            
                            break;
                        }
                    }
                }
            }
            
            // Locks the choice once the car is within 32 of the chosen lane; loadSegmentData
            // unlocks it on the next segment.
            if((maxDist = (int)this.lanePositions[this.currentLane]) < 0) {                
                maxDist = -maxDist;
            }
            
            if(maxDist < 32) {                
                this.targetLane = this.currentLane;
            }
        }
    }
    
    /**
     * Turns |lane offset| / 260 into a 0..1 distance, so offset 130 gives 0.5. Surface 0 feeds it
     * to straight handling, any other surface to curve handling.
     */
    private void updateSteering() {
        float laneDist;
        byte prevMove;
        
        this.skidAmount = 0.0f;
        prevMove = this.moveState;
        
        if(this.raceState == 0) {
            return;
        }
        
        laneDist = this.lanePositions[this.currentLane];
        
        if(laneDist < 0.0f) {
            laneDist = -laneDist;            
        }
        
        laneDist = laneDist / 260.0f;
        
        if(laneDist > 1.0f) {
            laneDist = 1.0f;            
        }

        if(this.surfaceType == 0) {
            this.applyGripBoost();
            this.applySlipForces(laneDist);
        }
        else {
            this.applyTurn(laneDist);
        }
        
        // A change of moveState restarts the held-steering count.
        if(prevMove != this.moveState) {            
            this.steerFrames = 0;                        
        }
    }  
  
    /**
     * Curve handling. The target steer is 50 less 3 per slide frame, so slide 4 gives 38; surface
     * 1 negates it with moveState 1, otherwise moveState is 2. When offTrackSide is set, the
     * distance becomes 0: no curve turn, full pull toward the track direction.
     */
    private void applyTurn(float laneDist) {
        byte newMove;
        
        newMove = 2;
        this.targetSteer = 50;
        
        if(this.slideTimer != 0) {            
            this.targetSteer -= 3 * this.slideTimer;
        }
        
        if(this.surfaceType == 1) { 
            newMove = 1;
            this.targetSteer = (byte)-this.targetSteer;
        }
        
        if(this.offTrackSide != 0) {            
            laneDist = 0.0f;
        }
        
        this.applyTurnForces(laneDist, newMove, (byte)1);
        this.checkSkid();        
    } 

    /**
     * Rotates the forward vector for the curve, pulls it toward the track direction, then rotates
     * it once more.
     */
    private void applyTurnForces(float laneDist, byte newMove, byte nudgeIndex) {
        float growRate;
        float finalMultiplier;
        double sinVal;
        double cosVal;
        float diffMultiplier;
        float rotDir;
        float tempX;

        if(this.slideTimer == 4 && (this.moveState == 2 || this.moveState == 1)) {            
            this.skidAmount = 0.02f;
        }

        // Outside the race timer the player keeps control, and with no steering input nothing
        // happens. Steering against the curve clears the target steer and uses nudge entry 0 at
        // distance 0.5. AI cars, and all cars while the timer runs, are forced onto the curve
        // side.
        if(this.controlType == 0 && RacingCanvas.finishCountdown == 0) {            
            
            if(this.moveState == 2 || this.moveState == 1) {                
                if(this.moveState != newMove) {
                    this.targetSteer = 0;                    

                    nudgeIndex = 0;
                    laneDist = 0.5f;
                    this.animFrame = 8;
                    this.skidAmount = 0.0f;
                }
            } else {
                return;
            }
        }
        else {            
            this.moveState = newMove;
            this.skidAmount += 0.01f;
        }

        // Turn angle in radians: 0.02 * speed / range, plus 0.005 in contact, plus 0.015 and skid,
        // all times distance. At speed equal to the range, with skid 0.01 and distance 0.5, it is
        // 0.0225, negated for moveState 2.
        growRate = 0.02f * this.speed / (this.maxSpeed - this.minSpeed);
        
        if(this.collisionState != 6) {            
            growRate = (float)(growRate + 0.005);
        }

        rotDir = (growRate + 0.015f + this.skidAmount) * laneDist;
                        
        if(this.moveState == 2) {
            rotDir = -rotDir;
        }

        sinVal = Math.sin(rotDir);
        cosVal = Math.cos(rotDir);

        // Rotation in the x-z plane: x' = x cos + z sin and z' = z cos - x sin; the up component
        // is untouched.
        tempX = (float)(this.transform.matrix[8] * cosVal + this.transform.matrix[10] * sinVal);        
        this.transform.matrix[10] = (float)(this.transform.matrix[10] * cosVal - this.transform.matrix[8] * sinVal);        
        this.transform.matrix[8] = tempX;

                        
        // The pull toward the track direction grows as the car nears its lane.
        finalMultiplier = Constants.nudgeTable[nudgeIndex] * (1.0f - laneDist);

        this.transform.matrix[8] += this.dirX * finalMultiplier;        
        this.transform.matrix[10] += this.dirZ * finalMultiplier;
        
        // A fixed extra turn of 0.01 radians, scaled down linearly below distance 0.1, so distance
        // 0.05 gives 0.005.
        diffMultiplier = 0.01f;
        
        if(laneDist < 0.1f) {
            diffMultiplier = diffMultiplier * laneDist / 0.1f;
        }

        if(this.moveState == 2) {
            diffMultiplier = -diffMultiplier;
        }

        sinVal = Math.sin(diffMultiplier);
        cosVal = Math.cos(diffMultiplier);

        tempX = (float)(this.transform.matrix[8] * cosVal + this.transform.matrix[10] * sinVal);        
        this.transform.matrix[10] = (float)(this.transform.matrix[10] * cosVal - this.transform.matrix[8] * sinVal);
        this.transform.matrix[8] = tempX;

    }
    
    // starts a powerslide when steering hard near the edge at speed
    private void checkSkid() {
        // edgeDist is the room between the centre offset and a side limit: rightLimit on surface
        // 1, leftLimit otherwise. A slide needs speed above brakeThreshold, |steer| of at least 30
        // and under 286 room. brakeOffset is fixed when it starts: speed 30 over threshold 20
        // gives 0.9.
        if(this.passState == 2 && (this.moveState == 1 || this.moveState == 2)) {
            int center = (int)this.lanePositions[1];
            int edgeDist;
            
            if(this.surfaceType == 1) {
                edgeDist = this.rightLimit - center;
            } else {
                edgeDist = center + this.leftLimit;
            }
            
            int absSteer;
            
            if((absSteer = this.steerAngle) < 0) {
                absSteer = -absSteer;
            }
            
            if(this.speed > this.brakeThreshold && absSteer >= 30 && edgeDist < 286.0f) {
                if(this.dustMode != 2) {
                    this.setDustMode((byte)2);
                    this.brakeOffset = (this.speed - this.brakeThreshold) * 0.09f;
                    
                    if(this.controlType == 0) {
                        RacingCanvas.pendingMusic = 4;
                    }
                }
                
                this.subState = 4;
                
                if(this.controlType == 0) {
                    RacingCanvas.brakeState = 4;
                    RacingCanvas.vibrate(400);
                }
            }
        }
    }
    
    /**
     * Straight handling. A player steering here turns by 0.003 radians per held frame (up to 4,
     * plus 2 on a corner). On a corner the player is also pulled toward the track direction by 2 *
     * nudge * (1 - dist)^3. Without steering the pull is nudgeTable[2].
     */
    private void applySlipForces(float dist) {
        double sinVal;
        double cosVal;
        float originalVal;
        float tempVal;
        float rotationDir;
        float diffMultiplier;
        
        if(this.controlType == 0 && RacingCanvas.finishCountdown == 0) {
            
            if(this.moveState == 2 || this.moveState == 1) {
                this.steerFrames++;
                
                if(this.steerFrames > 4) { 
                    this.steerFrames = 4;
                }
                            
                originalVal = this.steerFrames;
                this.targetSteer = (byte)(-this.steerFrames * 2);

                if(this.isCorner != 0) {
                    this.targetSteer *= 3;
                    originalVal += 2;
                }

                if(this.moveState == 2) {
                    originalVal = -originalVal;
                    this.targetSteer = (byte)-this.targetSteer;
                }

                rotationDir = originalVal * 0.003f;
                
                sinVal = Math.sin(rotationDir);
                cosVal = Math.cos(rotationDir);

                tempVal = (float)(this.transform.matrix[8] * cosVal + this.transform.matrix[10] * sinVal);              
                this.transform.matrix[10] = (float)(this.transform.matrix[10] * cosVal - this.transform.matrix[8] * sinVal);                
                this.transform.matrix[8] = tempVal;

                if(this.isCorner != 0) {
                    diffMultiplier = 1.0f - dist;
                    diffMultiplier *= 2.0f * Constants.nudgeTable[2] * diffMultiplier * diffMultiplier;

                    this.transform.matrix[8] += this.dirX * diffMultiplier;                    
                    this.transform.matrix[10] += this.dirZ * diffMultiplier;
                }
            }
            else {    
				diffMultiplier = Constants.nudgeTable[2];

                this.transform.matrix[8] += this.dirX * diffMultiplier;                
                this.transform.matrix[10] += this.dirZ * diffMultiplier;
            }
        }
        else {
            // AI, and any car while the race timer runs: beyond distance 0.1 during racing, the
            // car steers toward its lane, choosing the side from offTrackSide. It turns 0.003
            // radians per held frame, halved below 0.2 on corners, and is pulled by nudge * (1 -
            // dist).
            this.moveState = 0;

            if(dist > 0.1f && this.raceState == 2) {
                this.steerFrames++;
                
                if(this.steerFrames > 4) {
                    this.steerFrames = 4;
                }

                originalVal = this.steerFrames * 0.003f;
                
                this.targetSteer = (byte)(-this.steerFrames * 2);
                this.moveState = 1;

                if(this.offTrackSide != 0) {
                    this.moveState = 2;
                    originalVal = -originalVal;
                    this.targetSteer = (byte)-this.targetSteer;
                }

                if(dist < 0.2f && this.isCorner != 0) { 
                    originalVal /= 2.0f;       
                }        
                
                if(dist < 0.1f && this.isCorner != 0) { 
                    originalVal /= 4.0f; 
                }
                
                sinVal = Math.sin(originalVal);
                cosVal = Math.cos(originalVal);
                
                tempVal = (float)(this.transform.matrix[8] * cosVal + this.transform.matrix[10] * sinVal);                
                this.transform.matrix[10] = (float)(this.transform.matrix[10] * cosVal - this.transform.matrix[8] * sinVal);                
                this.transform.matrix[8] = tempVal;
                float remaining = 1.0f - dist;
                diffMultiplier = Constants.nudgeTable[2] * remaining;

                if(this.isCorner != 0) {
                    // On corners, target steer scales with segment progress, so a fraction of 50
                    // gives 1.5 times; the pull becomes cubic in (1 - dist).
                    this.targetSteer = (byte)(int)(this.targetSteer * (3.0f * this.segmentFraction / 100.0f));
                    diffMultiplier = Constants.nudgeTable[2] * 2.0f * remaining * remaining * remaining;
                }

                this.transform.matrix[8] += this.dirX * diffMultiplier;                
                this.transform.matrix[10] += this.dirZ * diffMultiplier;
            }
            else {                
                diffMultiplier = Constants.nudgeTable[2];

                this.transform.matrix[8] += this.dirX * diffMultiplier;                
                this.transform.matrix[10] += this.dirZ * diffMultiplier;
            }
        }
    }
    
    /**
     * After leaving a curve, for gripTimer frames, pulls forward toward the track direction by
     * nudge * 50 * sqrt(1 - dot), scaled by speed over the speed range. A dot above 1 gives a NaN
     * root, which skips the frame without using up the timer.
     */
    private void applyGripBoost() {
        float amount;
        float growRate;

        if(this.gripTimer == 0) {
            return;
        }

        if(Float.isNaN(amount = (float)Math.sqrt(1.0f - (this.transform.matrix[8] * this.dirX + this.transform.matrix[10] * this.dirZ)))) {
            return;
        }       
        
        amount = Constants.nudgeTable[2] * amount * 50.0f;

        growRate = amount * this.speed / (this.maxSpeed - this.minSpeed);        
        
        this.transform.matrix[8] += this.dirX * growRate;
        this.transform.matrix[10] += this.dirZ * growRate;
        this.gripTimer--;
    }   
    
    /**
     * Per-frame motion for a started car. It spins the wheel heading and picks body and wheel
     * frames from |steerAngle| (over 10, over 25). It runs respawn when crashed and copies player
     * input outside the race timer. Then it moves along forward by speed and eases steerAngle
     * toward targetSteer.
     */
    private void updateHeadingAndMotion() {
        float planeDot;
        byte diff;
        int step;
        int absSteer;

        if(this.raceState != 0) {

            if(this.detailLevel == 0) {
                // Adds 180 * speed / range + 10 degrees; speed at half the range gives 100 per
                // frame, wrapped by a single 360.
                this.heading = (short)(int)(this.heading + (180.0f * this.speed / (this.maxSpeed - this.minSpeed) + 10.0f));

                if(this.heading >= 360) {
                    this.heading = (short)(this.heading - 360);            
                }
            }

            if(this.detailLevel != 2) {
                if((absSteer = this.steerAngle) < 0) {
                    absSteer = -absSteer;                
                }

                if(absSteer > 10) {
                    this.animFrame = 10;

                    if(this.steerAngle > 0) {
                        this.animFrame = 12;                    
                    }
                }

                if(absSteer > 25) {
                    this.animFrame = 11;

                    if(this.steerAngle > 0) {
                        this.animFrame = 13;                    
                    }
                }

                this.wheelFrame = 3;

                if(absSteer > 10) {
                    // Maps |steer| 11..50 onto 13..19: steer 50 gives 40 * 6 / 40 + 13 = 19, plus
                    // 7 when positive.
                    this.wheelFrame = (byte)((absSteer - 10) * 6 / 40 + 13);

                    if(this.steerAngle > 0) {
                        this.wheelFrame += 7;                    
                    }
                }
            }

            if(this.moveState == 5) {
                this.respawn();
            }
            else if(this.controlType == 0 && RacingCanvas.finishCountdown == 0) {            
                this.moveState = RacingCanvas.steerDirection;            
                this.subState = RacingCanvas.brakeState;
            }

            this.transform.matrix[3] += this.transform.matrix[8] * this.speed;
            this.transform.matrix[7] += this.transform.matrix[9] * this.speed;
            this.transform.matrix[11] += this.transform.matrix[10] * this.speed;       

            if(this.moveState == 0) {            
                this.targetSteer = 0;            
            }

            // Steering eases by 1 per frame, by 2 when the gap exceeds 15, and by 3 above 30.
            step = 1;

            if((diff = (byte)(this.targetSteer - this.steerAngle)) < 0) {
                diff = (byte)-diff;            
            }

            if(diff > 15) { 
                step = 2;    
            }
            
            if(diff > 30) { 
                step = 3;    
            }

            if(this.steerAngle < this.targetSteer) {                         
                this.steerAngle = (byte)(this.steerAngle + step);            
            }
            else if(this.steerAngle > this.targetSteer) {             
                this.steerAngle = (byte)(this.steerAngle - step);            
            }
        }

        // keep the car on the road surface plane
        planeDot = -this.planeX * this.transform.matrix[4] - this.planeY * this.transform.matrix[5] - this.planeZ * this.transform.matrix[6];
        this.transform.matrix[7] = (-this.transform.matrix[4] * this.transform.matrix[3] - this.transform.matrix[6] * this.transform.matrix[11] - planeDot) / this.transform.matrix[5];
        
    }
    
    /**
     * Advances to the next segment once the position is on or past the next crossing plane; the
     * negated test also skips NaN. Reaching segment trackLength - 1 wraps to 0 and counts a lap.
     */
    private void checkSegmentPass() {
        if(this.raceState == 0)  {
            return;
        }

        float dist = this.normalX * this.transform.matrix[3] + this.normalZ * this.transform.matrix[11] + this.planeD;

        if(!(dist >= 0.0f)) {
            return;
        } 
        
        this.segment++;
        this.segmentOffset += 2;

        // raceState 1 becomes 2 on reaching segment 1 of lap 1; the player's first time also sets
        // unlock flag 4.
        if(this.raceState == 1 && this.lap == 1 && this.segment == 1) {            
            this.raceState = 2;

            if(this.controlType == 0 && Constants.HINT_FLAGS[4] == 0) {                
                Constants.HINT_FLAGS[4] = -1;
            }
        }

        if(this.segment == RacingCanvas.segmentCount - 1) {
            this.segment = 0;
            this.segmentOffset = 0;

            if(this.finished == 0 && this.raceState != 0) {

                if(this.moveState != 5) {
                    // The first wrap only makes lap 1, since cars start behind the line. Later
                    // wraps add lapTime to totalTime and keep the best lap. The car finishes when
                    // lap reaches maxPosition + 1. A crashed car skips lap counting.
                    this.lap++;

                    if(this.lap != 1) {
                        this.totalTime += this.lapTime;

                        if(this.lapTime < this.bestLap) {
                            this.bestLap = this.lapTime;
                        }

                        if(this.controlType == 0) {
                            this.lastLapTime = this.lapTime;
                            RacingCanvas.timeDisplayTimer = 30;
                            RacingCanvas.gapType = 0;
                        }
                
                        if(this.lap == RacingCanvas.raceLaps + 1) {
                            this.finished = 1;
                            
                            if(this.controlType == 0) {                                
                                RacingCanvas.finishCountdown = 100;
                                RacingCanvas.pendingMusic = 2;
                            }
                        }

                        this.lapTime = 0;
                    }                
                }
            }
        }

        // Reloads segment data, then rebuilds the crossing plane and edge controls for the new
        // segment.
        this.loadSegmentData();
        this.computeSegmentFrame((short)(this.segment + 1));
        this.interpolateEdges(this.segment, this.segmentOffset);
    }

    /**
     * Unpacks the 13-short record of the current segment. Word 4 packs icon (bits 0-3), boost
     * level (4-6), side flag (7), corner (8), neighbour row (9-11), surface (12-13) and a code
     * (14-15). The low byte of word 3 gives the speed limit.
     */
    private void loadSegmentData() {
        short base = (short)(this.segment * 13);        

        this.bestLane = Constants.segmentNeighbors[(RacingCanvas.trackSegments[base + 4] >> 9) & 7][0];
        this.altLane1 = Constants.segmentNeighbors[(RacingCanvas.trackSegments[base + 4] >> 9) & 7][1];
        this.altLane2 = Constants.segmentNeighbors[(RacingCanvas.trackSegments[base + 4] >> 9) & 7][2];

        this.targetLane = 31;
        this.isCorner = (byte)((RacingCanvas.trackSegments[base + 4] >> 8) & 1);

        // brakeThreshold = (low byte + 100) * maxSpeed / 330; a low byte of 130 with maxSpeed 33
        // gives 230 * 33 / 330 = 23.
        this.brakeThreshold = (short)(((RacingCanvas.trackSegments[base + 3]) & 0xFF) + 100);
        this.brakeThreshold = (short)(this.brakeThreshold * this.maxSpeed / 330.0f);

        if(this.isCorner == 1 && this.controlType == 0) {
            this.cornerAhead = 0;
            int i = base;

            // Counts the following segments with a non-zero surface, then points cornerAhead
            // halfway along that run; a run of 3 gives segment + 2.
            while(true) {
                i += 13;

                if(((RacingCanvas.trackSegments[i + 4] >> 12) & 3) != 0) {
                    this.cornerAhead++;
                } else {
                    break;
                }
            }

            this.cornerAhead = (byte)(this.segment + ((this.cornerAhead + 1) >> 1));
        }

        this.prevSurface = this.surfaceType;
        this.surfaceType = (byte)((RacingCanvas.trackSegments[base + 4] >> 12) & 3);

        // Coming off a curve onto a straight gives 8 frames of grip pull.
        if(this.prevSurface != 0) {
            if(this.surfaceType == 0) {
                this.gripTimer = 8;
            }
        }        

        if(this.prevSurface != this.surfaceType) {

            if(this.passState != 0) {
                if(this.prevSurface == 0) {
                    this.passState = 2;
                } else if(this.surfaceType == 0) {
                    this.passState = 0;
                }
            }
        }

        if(this.prevSurface != this.surfaceType && this.surfaceType == 0) {
            this.boostSpent = 0;            
        } 

        // Pending swap: when bestLane is two lanes from currentLane, the preference moves to
        // centre lane 1 and the old choice goes into the alternates. bestLane 2 with currentLane 0
        // gives bestLane 1.
        if(this.swapState == 2)  {
            int diff;
            
            if((diff = this.bestLane - this.currentLane) < 0) {
                diff = -diff;                
            }

            if(diff > 1) {
                if (this.altLane1 == 1) {
                    this.altLane1 = this.bestLane;
                } else if (this.altLane2 == 1) {
                    this.altLane2 = this.altLane1;
                    this.altLane1 = this.bestLane;
                }

                this.bestLane = 1;
            }

            this.swapState = 1;
        } else if(this.surfaceType == 0 && this.swapState == 1) {            
            this.swapState = 0;
        }
        
        // The player's bike copies segment word 8 into RacingCanvas.sceneryOffset.
        if(this.isPlayer != 0) {
            RacingCanvas.sceneryOffset = RacingCanvas.trackSegments[base + 8];
        }
        
        byte code  = (byte)((RacingCanvas.trackSegments[base + 4] >> 14) & 3);
        
        if(code != 0) {
            this.sideFlag = (byte)((RacingCanvas.trackSegments[base + 4 ] >> 7) & 1);

            if(this.passState == 0) {
                this.passState = this.sideFlag;                
            }
        }
        
        if(this.controlType == 0) {
            if(code != 0) {                
                RacingCanvas.signFlags = code;
                RacingCanvas.signIndex = (byte)(RacingCanvas.trackSegments[base + 4] & 0xF);
                // Player HUD cues. The boost threshold is bits 4-6 times 125 / 10 in integer math,
                // so 4 gives 50.
                RacingCanvas.signThreshold = (byte)(((RacingCanvas.trackSegments[base + 4] >> 4) & 7) * 125 / 10);
                RacingCanvas.signWarning = this.sideFlag;       
            }
        }        
    }
    
    /**
     * Builds the crossing plane at the start of segIndex from the packed angle, with planeD = -(x0
     * * nx + z0 * nz), so checkSegmentPass measures n . (p - p0). For the wrap segment the angle
     * comes from segment 0 while the point stays its own.
     */
    private void computeSegmentFrame(short segIndex) {
        short base = (short)(segIndex * 13);

        short x0 = RacingCanvas.trackSegments[base];
        short z0 = RacingCanvas.trackSegments[base + 2];

        if(segIndex == RacingCanvas.segmentCount - 1) {
            base = 0;
        }
        
        // heading is packed in the high byte, 0-255 for a full turn
        double angle = ((RacingCanvas.trackSegments[base + 3] >> 8) & 0xFF) * 6.283185307179586 / 255.0;
        
        this.normalX = (float)Math.cos(angle);
        this.normalZ = (float)Math.sin(angle);

        this.planeD = -z0 * this.normalZ - x0 * this.normalX;        
        this.dirX = this.normalX;
        this.dirZ = this.normalZ;
    }    
    
    /**
     * Fraction = 100 * distA / (distA + distB), using 3D distances to this segment's point and the
     * next one; distances 30 and 70 give 30. With both zero, the old value stays.
     */
    private void computeSegmentFraction() {        
        double distA, distB;        

        float dxA = this.transform.matrix[3] - RacingCanvas.trackSegments[this.segment * 13];
        float dyA = this.transform.matrix[7] - RacingCanvas.trackSegments[this.segment * 13 + 1];
        float dzA = this.transform.matrix[11] - RacingCanvas.trackSegments[this.segment * 13 + 2];     
        
        float dxB = this.transform.matrix[3] - RacingCanvas.trackSegments[(this.segment + 1) * 13];
        float dyB = this.transform.matrix[7] - RacingCanvas.trackSegments[(this.segment + 1) * 13 + 1];
        float dzB = this.transform.matrix[11] - RacingCanvas.trackSegments[(this.segment + 1) * 13 + 2];        

        distA = Math.sqrt(dxA * dxA + dyA * dyA + dzA * dzA);
        distB = Math.sqrt(dxB * dxB + dyB * dyB + dzB * dzB);
        
        double total = distA + distB;
        
        if(total != 0.0) {
            this.segmentFraction = (float)((distA * 100.0) / total);                        
        }
    }

    /**
     * Rebuilds the local road frame. The slot comes from the fraction (50 gives 9), and the up
     * vector and limits come from that slot. The curve points at this slot and the next one
     * (rolling into the next segment after slot 19) give the track direction and signed lane
     * offsets.
     */
    private void updateTrackFrame() {
        byte slot;
        byte nextSlot;
        short nextSeg;
        short nextOffset;

        this.computeSegmentFraction();

        slot = (byte)(this.segmentFraction * 19.0f / 100.0f);

        this.segmentIndex = slot;
        
        this.computeMatrix(slot, this.segment);        
        this.interpolatePosition(slot, this.segment, this.segmentOffset);

        this.planeX = this.posX;
        this.planeY = this.posY;
        this.planeZ = this.posZ;

        nextSlot = (byte)(slot + 1);
        nextSeg = this.segment;
        nextOffset = this.segmentOffset;
        
        if(nextSlot == 20) {
            nextSlot = 0;
            nextSeg++;
            nextOffset += 2;      
        }
        
        this.interpolatePosition(nextSlot, nextSeg, nextOffset);

        // (lenA, lenB) is the chord between the two points turned a quarter turn in x-z.
        // Normalized, it is the side normal n, and (nz, -nx) is the chord direction itself.
        float lenA = this.planeZ - this.posZ;
        float lenB = this.posX - this.planeX;

        float len = (float)Math.sqrt(lenA * lenA + lenB * lenB);

        // Coincident or NaN points keep the previous direction and lane offsets.
        if(Float.isNaN(len) || len < 1.0e-4f) {
            return;
        }

        float nx = lenA / len;
        float nz = lenB / len;

        float dot = -(this.planeZ * nz) - this.planeX * nx;

        this.dirX = nz;
        this.dirZ = -nx; 
        
        // Respawn snapshot, recorded only while not crashed.
        if(this.moveState != 5) {
            this.savedOffset = this.segmentOffset;
            this.savedSegment = this.segment;
            this.savedX = this.posX;
            this.savedY = this.posY;
            this.savedZ = this.posZ;
            this.savedDirX = this.dirX;
            this.savedDirZ = this.dirZ;
        }
        
        // Signed side distance of the car from the line through the slot point. The side-lane
        // offsets differ from it by 130 - limit: 95 on straights, 115 for AI on curves, 130 for
        // the player on curves.
        this.lanePositions[1] = this.transform.matrix[3] * nx + this.transform.matrix[11] * nz + dot;                        
        
        int limit = 0;

        if(this.surfaceType == 0) { 
            limit = 35;
        } else { 
            if(this.controlType == 1) { 
                limit = 15; 
            } 
        }

        this.lanePositions[0] = this.lanePositions[1] - (130 - limit);
        this.lanePositions[2] = this.lanePositions[1] + (130 - limit);

        int side = (int)this.lanePositions[this.currentLane];

        if(this.surfaceType == 2) {
            side = -side;
        }

        this.offTrackSide = 1;

        if(side > 0) { 
            this.offTrackSide = 0; 
        }
    }    
       
    /**
     * Checks the centre offset c against the limits: left gap leftLimit + c, right gap rightLimit
     * - c. Up to 30 over only rumbles. Beyond that it brakes by brakeTable[(len - 1) * (over - 30)
     * / 32], capped at the last entry; with 9 entries, 46 over reads entry 4. Crossing wallLimit +
     * c or outerLimit - c crashes the car.
     */
    private void checkBounds()    {        
        int leftDist;
        int outer;
        int right;
        int inner;
        int maxDist;
        int overrun;
        
        leftDist = (int)this.lanePositions[1];           
        
        int leftGap = this.leftLimit + leftDist;
        int rightGap = this.rightLimit - leftDist;
            
        this.outOfBounds = 0;

        if(leftGap < 0) {
            this.outOfBounds = -leftGap;
        } else if(rightGap < 0) {
            this.outOfBounds = -rightGap;
        }
        
        if(this.outOfBounds != 0) {            
            
            if(this.outOfBounds < 30) {
                if(this.controlType == 0){                    
                    RacingCanvas.vibrate(20);
                }
            } else {
                if(this.controlType == 0) {                    
                    RacingCanvas.vibrate(50);
                }
                                
                inner = (brakeTable.length - 1) * (this.outOfBounds - 30);                
                outer = inner / 32;
                
                if(outer > brakeTable.length - 1) {
                    outer = brakeTable.length - 1;                     
                }
                
                this.speed -= brakeTable[outer];
                
                right = this.wallLimit + leftDist;
                maxDist = this.outerLimit - leftDist;
                
                overrun = 0;
                this.crashSide = 0;        

                if(right < 0) {
                    overrun = -right;
                    this.crashSide = 2;
                } else if(maxDist < 0) {
                    overrun = -maxDist;                    
                } 
        
                if(overrun != 0) {
                    if(this.controlType == 0) {                        
                        RacingCanvas.vibrate(350);
                    }
                    
                    this.moveState = 5;
                    this.crashTimer = 0;
                    
                    if(this.controlType == 0) {                        
                        RacingCanvas.pendingMusic = 5;
                    }
                                 
                    // Crash setup: keeps the track direction for sliding, and places the crash
                    // point outOfBounds along transform.matrix[0..2], negated when crashSide is 0.
                    this.slideDirX = this.dirX;
                    this.slideDirY = 0.0f;
                    this.slideDirZ = this.dirZ;                    
                
                    if(this.crashSide == 0) {
                        this.outOfBounds = -this.outOfBounds;                        
                    } 
                    
                    this.crashX = this.transform.matrix[3] + this.transform.matrix[0] * this.outOfBounds;
                    this.crashY = this.transform.matrix[7] + this.transform.matrix[1] * this.outOfBounds;
                    this.crashZ = this.transform.matrix[11] + this.transform.matrix[2] * this.outOfBounds;
                    
                    this.spinX = this.crashX;
                    this.spinY = this.crashY;
                    this.spinZ = this.crashZ;
                }
            }            
            
            if(this.speed < this.minSpeed) {                
                this.speed = this.minSpeed; 
            }
            
            // Out of bounds always switches to dust, even from slide smoke; back inside, only dust
            // is cleared.
            if(this.dustMode != 1) {                
                this.setDustMode((byte)1);
            }
        }
        else {
            if(this.dustMode == 1) 
                this.dustMode = 0;            
        }
    }    
    
    /**
     * Counts 20 crashed frames, then puts the car back at the snapshot from updateTrackFrame at
     * minimum speed. Steering, braking, slide and boost state are reset, and that segment's data
     * is reloaded.
     */
    private void respawn() {
        if(this.moveState != 5) {
            return;
        }

        if(this.crashTimer < 20) {
            this.crashTimer++;
            return;            
        }

        if(this.isPlayer != 0) {            
            RacingCanvas.camera.setMaxLength(200);
        }

        this.moveState = 0;

        this.transform.matrix[8] = this.savedDirX;
        this.transform.matrix[9] = 0.0f;
        this.transform.matrix[10] = this.savedDirZ;
        this.transform.matrix[3] = this.savedX;
        this.transform.matrix[7] = this.savedY;
        this.transform.matrix[11] = this.savedZ;
        this.speed = this.minSpeed;            
        this.steerAngle = 0;            
        this.targetSteer = 0;            
        this.heading = 0;            
        this.gear = 0;            
        this.slideTimer = 0;            
        this.gripTimer = 0;            
        this.boostState = 9;            
        this.boostSpent = 0;                       
        this.crashTimer = 0;  
        this.updateSpeedBucket();

        this.sideFlag = 0;
        this.passState = 0;
        this.segmentOffset = this.savedOffset;
        this.segment = this.savedSegment;        

        this.dustMode = 0;
        this.aiPhase = 9;        
        this.loadSegmentData();
        this.computeSegmentFrame((short)(this.segment + 1));
        this.interpolateEdges(this.segment, this.segmentOffset);

        if(this.controlType == 0) {
            RacingCanvas.setWipe((byte)0, (byte)0);
        }
    }
    
    /**
     * Places the inner control values for the up vector and the four limits between segment
     * segIndex and the next. Each ratio is the square root of one outer leg's squared length
     * over the sum of all three legs' squared lengths; three equal legs give sqrt(1/3), about
     * 0.577. The squares are taken in long. Nothing changes when all points coincide.
     */
    private void interpolateEdges(short segIndex, short pointIndex) {
        short segBase = (short)(segIndex * 13);
        short linkBase = (short)(pointIndex * 3);
        short nextSegBase = (short)((segIndex + 1) * 13);
        short nextLinkBase = (short)((pointIndex + 1) * 3);

        long dxA = RacingCanvas.trackLinks[linkBase] - RacingCanvas.trackSegments[segBase];        
        long dyA = RacingCanvas.trackLinks[linkBase + 1] - RacingCanvas.trackSegments[segBase + 1];
        long dzA = RacingCanvas.trackLinks[linkBase + 2] - RacingCanvas.trackSegments[segBase + 2];        
        float distA = (float)(dxA * dxA + dyA * dyA + dzA * dzA);
        
        long dxB = RacingCanvas.trackLinks[nextLinkBase] - RacingCanvas.trackSegments[nextSegBase];
        long dyB = RacingCanvas.trackLinks[nextLinkBase + 1] - RacingCanvas.trackSegments[nextSegBase + 1];
        long dzB = RacingCanvas.trackLinks[nextLinkBase + 2] - RacingCanvas.trackSegments[nextSegBase + 2];
        
        float distB = (float)(dxB * dxB + dyB * dyB + dzB * dzB);
        
        long dx = RacingCanvas.trackLinks[linkBase] - RacingCanvas.trackLinks[nextLinkBase];
        long dy = RacingCanvas.trackLinks[linkBase + 1] - RacingCanvas.trackLinks[nextLinkBase + 1];
        long dz = RacingCanvas.trackLinks[linkBase + 2] - RacingCanvas.trackLinks[nextLinkBase + 2];        
        long distC = dx * dx + dy * dy + dz * dz;        
        
        double dist = distC + distA + distB;
        
        float ratioA, ratioB;
        
        if(dist != 0.0f) {
            ratioA = (float)Math.sqrt(distA / dist);
            ratioB = (float)Math.sqrt(distB / dist);
            
            this.edgeAX = (RacingCanvas.trackSegments[nextSegBase + 5] - RacingCanvas.trackSegments[segBase + 5]) * ratioA + RacingCanvas.trackSegments[segBase + 5];
            this.edgeBX = (RacingCanvas.trackSegments[segBase + 5] - RacingCanvas.trackSegments[nextSegBase + 5]) * ratioB + RacingCanvas.trackSegments[nextSegBase + 5];                                 
            this.edgeAY = (RacingCanvas.trackSegments[nextSegBase + 6] - RacingCanvas.trackSegments[segBase + 6]) * ratioA + RacingCanvas.trackSegments[segBase + 6];
            this.edgeBY = (RacingCanvas.trackSegments[segBase + 6] - RacingCanvas.trackSegments[nextSegBase + 6]) * ratioB + RacingCanvas.trackSegments[nextSegBase + 6];   
            this.edgeAZ = (RacingCanvas.trackSegments[nextSegBase + 7] - RacingCanvas.trackSegments[segBase + 7]) * ratioA + RacingCanvas.trackSegments[segBase + 7];
            this.edgeBZ = (RacingCanvas.trackSegments[segBase + 7] - RacingCanvas.trackSegments[nextSegBase + 7]) * ratioB + RacingCanvas.trackSegments[nextSegBase + 7];

            this.leftBoundA = (int)((RacingCanvas.trackSegments[nextSegBase + 9] - RacingCanvas.trackSegments[segBase + 9]) * ratioA) + RacingCanvas.trackSegments[segBase + 9];
            this.leftBoundB = (int)((RacingCanvas.trackSegments[segBase + 9] - RacingCanvas.trackSegments[nextSegBase + 9]) * ratioB) + RacingCanvas.trackSegments[nextSegBase + 9];
            
            this.rightBoundA = (int)((RacingCanvas.trackSegments[nextSegBase + 10] - RacingCanvas.trackSegments[segBase + 10]) * ratioA) + RacingCanvas.trackSegments[segBase + 10];
            this.rightBoundB = (int)((RacingCanvas.trackSegments[segBase + 10] - RacingCanvas.trackSegments[nextSegBase + 10]) * ratioB) + RacingCanvas.trackSegments[nextSegBase + 10];

            this.wallBoundA = (int)((RacingCanvas.trackSegments[nextSegBase + 11] - RacingCanvas.trackSegments[segBase + 11]) * ratioA) + RacingCanvas.trackSegments[segBase + 11];
            this.wallBoundB = (int)((RacingCanvas.trackSegments[segBase + 11] - RacingCanvas.trackSegments[nextSegBase + 11]) * ratioB) + RacingCanvas.trackSegments[nextSegBase + 11];

            this.outerBoundA = (int)((RacingCanvas.trackSegments[nextSegBase + 12] - RacingCanvas.trackSegments[segBase + 12]) * ratioA) + RacingCanvas.trackSegments[segBase + 12];
            this.outerBoundB = (int)((RacingCanvas.trackSegments[segBase + 12] - RacingCanvas.trackSegments[nextSegBase + 12]) * ratioB) + RacingCanvas.trackSegments[nextSegBase + 12];
        }
    }
        
    /**
     * Curve point for a slot: the segment start, its two link points (pointIndex and pointIndex +
     * 1) and the next segment start, weighted by the slot's four bezierCoefs.
     */
    private void interpolatePosition(byte segmentIndex, short segIndex, short pointIndex) {        
        short coefBase = (short)(segmentIndex << 2);
        short segBase = (short)(segIndex * 13);
        short linkBase = (short)(pointIndex * 3);
        
        this.posX = RacingCanvas.trackSegments[segBase] * RacingCanvas.bezierCoefficients[coefBase] + RacingCanvas.trackLinks[linkBase] * RacingCanvas.bezierCoefficients[coefBase + 1] + RacingCanvas.trackLinks[linkBase + 3] * RacingCanvas.bezierCoefficients[coefBase + 2] + 
                RacingCanvas.trackSegments[segBase + 13] * RacingCanvas.bezierCoefficients[coefBase + 3];
        
        this.posY = RacingCanvas.trackSegments[segBase + 1] * RacingCanvas.bezierCoefficients[coefBase] + RacingCanvas.trackLinks[linkBase + 1] * RacingCanvas.bezierCoefficients[coefBase + 1] + RacingCanvas.trackLinks[linkBase + 3 + 1] * RacingCanvas.bezierCoefficients[coefBase + 2] + 
                RacingCanvas.trackSegments[segBase + 13 + 1] * RacingCanvas.bezierCoefficients[coefBase + 3];
        
        this.posZ = RacingCanvas.trackSegments[segBase + 2] * RacingCanvas.bezierCoefficients[coefBase] + RacingCanvas.trackLinks[linkBase + 2] * RacingCanvas.bezierCoefficients[coefBase + 1] + RacingCanvas.trackLinks[linkBase + 3 + 2] * RacingCanvas.bezierCoefficients[coefBase + 2] + 
                RacingCanvas.trackSegments[segBase + 13 + 2] * RacingCanvas.bezierCoefficients[coefBase + 3];
    }    

    /**
     * Up vector for the slot, blended from the segment-end up vectors and the inner edge values
     * with the slot's four coefficients. It is divided by 16384 and normalized when its length is
     * at least 1e-4. The four side limits are blended the same way, without scaling.
     */
    private void computeMatrix(byte slot, short segIndex) {
        short coefBase = (short)(slot << 2);
        short segBase = (short)(segIndex * 13);
        short nextSegBase = (short)((segIndex + 1) * 13);

        this.transform.matrix[4] = (RacingCanvas.trackSegments[segBase + 5] * RacingCanvas.bezierCoefficients[coefBase] + this.edgeAX * RacingCanvas.bezierCoefficients[coefBase + 1]
                + this.edgeBX * RacingCanvas.bezierCoefficients[coefBase + 2] + RacingCanvas.trackSegments[nextSegBase + 5] * RacingCanvas.bezierCoefficients[coefBase + 3]) / 16384.0f;

        this.transform.matrix[5] = (RacingCanvas.trackSegments[segBase + 6] * RacingCanvas.bezierCoefficients[coefBase] + this.edgeAY * RacingCanvas.bezierCoefficients[coefBase + 1]
                + this.edgeBY * RacingCanvas.bezierCoefficients[coefBase + 2] + RacingCanvas.trackSegments[nextSegBase + 6] * RacingCanvas.bezierCoefficients[coefBase + 3]) / 16384.0f;

        this.transform.matrix[6] = (RacingCanvas.trackSegments[segBase + 7] * RacingCanvas.bezierCoefficients[coefBase] + this.edgeAZ * RacingCanvas.bezierCoefficients[coefBase + 1]
                + this.edgeBZ * RacingCanvas.bezierCoefficients[coefBase + 2] + RacingCanvas.trackSegments[nextSegBase + 7] * RacingCanvas.bezierCoefficients[coefBase + 3]) / 16384.0f;                
        
        double dist = Math.sqrt(this.transform.matrix[4] * this.transform.matrix[4] + this.transform.matrix[5] * this.transform.matrix[5] + this.transform.matrix[6] * this.transform.matrix[6]);
        
        if(dist >= 1.0e-4f) {
            this.transform.matrix[4] /= dist;
            this.transform.matrix[5] /= dist;
            this.transform.matrix[6] /= dist;
        }
        
                
        this.leftLimit = (int)(RacingCanvas.trackSegments[segBase + 9] * RacingCanvas.bezierCoefficients[coefBase] + this.leftBoundA * RacingCanvas.bezierCoefficients[coefBase + 1] + 
                this.leftBoundB * RacingCanvas.bezierCoefficients[coefBase + 2] + RacingCanvas.trackSegments[nextSegBase + 9] * RacingCanvas.bezierCoefficients[coefBase + 3]);               

        this.rightLimit = (int)(RacingCanvas.trackSegments[segBase + 10] * RacingCanvas.bezierCoefficients[coefBase] + this.rightBoundA * RacingCanvas.bezierCoefficients[coefBase + 1] + 
                this.rightBoundB * RacingCanvas.bezierCoefficients[coefBase + 2] + RacingCanvas.trackSegments[nextSegBase + 10] * RacingCanvas.bezierCoefficients[coefBase + 3]);    

        this.wallLimit = (int)(RacingCanvas.trackSegments[segBase + 11] * RacingCanvas.bezierCoefficients[coefBase] + this.wallBoundA * RacingCanvas.bezierCoefficients[coefBase + 1] + this.wallBoundB * RacingCanvas.bezierCoefficients[coefBase + 2] +
                RacingCanvas.trackSegments[nextSegBase + 11] * RacingCanvas.bezierCoefficients[coefBase + 3]);

        this.outerLimit = (int)(RacingCanvas.trackSegments[segBase + 12] * RacingCanvas.bezierCoefficients[coefBase] + this.outerBoundA * RacingCanvas.bezierCoefficients[coefBase + 1] + this.outerBoundB * RacingCanvas.bezierCoefficients[coefBase + 2] +
                RacingCanvas.trackSegments[nextSegBase + 12] * RacingCanvas.bezierCoefficients[coefBase + 3]);        
    }    
}
