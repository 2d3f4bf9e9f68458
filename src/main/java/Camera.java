/**
 * Builds a camera matrix each frame from an Actor's transform, so initialize must run before
 * update creates any reads of the Matrix4. update takes one of two paths. In the first it parks
 * the camera at the actor's cam point and aims it at the crash point. In the second it blends a
 * smoothed forward direction, eases the follow distance toward a speed-derived target, sets the
 * camera back along forward and up, turns it about up by an eased lane tilt, then transposes and
 * pitches. sanitizeMatrix guards forward against NaN using the snapshot update takes first.
 */
public final class Camera implements Constants {
	public Matrix4 matrix;
	public int height;
	public int length;
	public int targetLength;
	public int maxLength;
	/**
	 * Largest targetLength seen since the last reset; only setMaxLength or a subState of 3 sets it
	 * back to 0.
	 */
	public int minLength;

	/**
	 * Running forward direction; it is all zero after setMaxLength, so the first update takes the
	 * actor's forward exactly.
	 */
	public float smoothedDirX;
	public float smoothedDirY;
	public float smoothedDirZ;
	public float pitch;

	public float currentTilt;
	public float targetTilt;

	public int fieldOfView;
	public int nearClip;

	public int farClip;

	public final void initialize(int height, int maxLength, float pitch, int fieldOfView, int nearClip, int farClip) {
		this.matrix = new Matrix4();
		this.matrix.setIdentity();
		setMaxLength(maxLength);
		this.pitch = pitch;
		this.fieldOfView = fieldOfView;
		this.nearClip = nearClip;
		this.farClip = farClip;
		this.height = height;
		this.currentTilt = 0;
	}

	public final void setMaxLength(int maxLength) {
		// Start at three quarters of the maximum, e.g. maxLength 400 gives length 300 while the
		// target starts at 400.
		this.length = (maxLength * 3) / 4;
		this.targetLength = this.maxLength = maxLength;
		this.minLength = 0;
		this.currentTilt = 0;
		this.smoothedDirX = this.smoothedDirY = this.smoothedDirZ = 0;
	}

	public final void update(Actor target) {
		// Snapshot first so sanitizeMatrix can roll back to the matrix as it was before this call.
		this.matrix.saveToBackup();

		// Fixed camera position looking at a target point
		if (target.moveState == 5 && target.isPlayer != 0) {
			this.matrix.matrix[3] = target.camX;
			this.matrix.matrix[7] = target.camY - 200;
			this.matrix.matrix[11] = target.camZ;
			float ddx = target.crashX - this.matrix.matrix[3];
			float ddy = target.crashY - this.matrix.matrix[7];
			float ddz = target.crashZ - this.matrix.matrix[11];
			float length;
			// Aim forward at the crash point; when the distance is NaN or under 0.0001 the
			// previous forward is kept instead of dividing by it.
			if (!Float.isNaN((length = (float) Math.sqrt((ddx * ddx) + (ddy * ddy) + (ddz * ddz))))
					&& length >= 0.0001F) {
				this.matrix.matrix[8] = ddx / length;
				this.matrix.matrix[9] = ddy / length;
				this.matrix.matrix[10] = ddz / length;
			}

			// This path returns before tilt and pitch and leaves the smoothed direction, length
			// and tilt state untouched.
			sanitizeMatrix();
			this.matrix.normalizeUp();
			this.matrix.computeRight();
			this.matrix.transpose();
			return;
		}

		// Smooth forward direction blending
		this.smoothedDirX += target.transform.matrix[8] * 0.2F;
		this.smoothedDirY += target.transform.matrix[9] * 0.2F;
		this.smoothedDirZ += target.transform.matrix[10] * 0.2F;
		float dirLength;
		if (!Float.isNaN((dirLength = (float) Math.sqrt((this.smoothedDirX * this.smoothedDirX)
				+ (this.smoothedDirY * this.smoothedDirY) + (this.smoothedDirZ * this.smoothedDirZ))))
				&& dirLength >= 0.0001F) {
			this.smoothedDirX /= dirLength;
			this.smoothedDirY /= dirLength;
			this.smoothedDirZ /= dirLength;
			this.matrix.matrix[8] = this.smoothedDirX;
			this.matrix.matrix[9] = this.smoothedDirY;
			this.matrix.matrix[10] = this.smoothedDirZ;
		}

		// Up is rebuilt perpendicular to the new forward; the position step below reads it.
		this.matrix.normalizeUp();

		int baseLength = (this.maxLength * 3) / 4;
		if (target.subState == 3) {
			this.minLength = 0;
		}
		// At speed 0 the target is baseLength, and at speedSteps[3] it reaches maxLength.
		this.targetLength = (int) (baseLength + ((this.maxLength - baseLength) * target.speed / Constants.speedSteps[3]));
		// Above bucket 3 speedSteps[3] maps to 0 and speedSteps[5] to maxLength, then the result
		// is floored at baseLength and minLength.
		if (target.speedBucket > 3) {
			this.targetLength = (int) ((this.maxLength * (target.speed - Constants.speedSteps[3]))
					/ (Constants.speedSteps[5] - Constants.speedSteps[3]));
			if (this.targetLength < baseLength) {
				this.targetLength = baseLength;
			}
			if (this.targetLength < this.minLength) {
				this.targetLength = this.minLength;
			}
		}
		// minLength ratchets up, so in the branch above the camera cannot move in while speed
		// falls.
		if (this.targetLength > this.minLength) {
			this.minLength = this.targetLength;
		}

		// Smooth camera length
		int diff = this.length - this.targetLength;
		int step = 1;
		if (Math.abs(diff) > 2) {
			step = 2;
		}
		if (diff < 0) {
			this.length += step;
		} else if (diff > 0) {
			this.length -= step;
		}

		// Position camera
		this.matrix.matrix[3] = target.transform.matrix[3] - ((this.matrix.matrix[8] * this.length)
				+ (this.matrix.matrix[4] * this.height));
		this.matrix.matrix[7] = target.transform.matrix[7] - (this.matrix.matrix[9] * this.length
				+ this.matrix.matrix[5] * this.height);
		this.matrix.matrix[11] = target.transform.matrix[11] - (this.matrix.matrix[10] * this.length
				+ this.matrix.matrix[6] * this.height);
		// Lane tilt is taken only when its sign suits the surface type; otherwise targetTilt keeps
		// its last value. Dividing by 400 and clamping maps 200 to 0.5.
		if (target.surfaceType != 0) {
			float tilt = target.lanePositions[target.currentLane];
			if (target.surfaceType == 1 && tilt >= 0.0F || target.surfaceType == 2 && tilt < 0.0F) {
				this.targetTilt = tilt / 400.0F;
				if (this.targetTilt > 1.0f) {
					this.targetTilt = 1.0f;
				} else if (this.targetTilt < -1.0f) {
					this.targetTilt = -1.0f;
				}
			}
		} else {
			this.targetTilt = 0.0F;
		}
		// Moving 0.02 per call, 0 to 0.5 takes 25 calls; 0.5 then turns forward -10 degrees about
		// up.
		if (this.currentTilt > this.targetTilt) {
			this.currentTilt -= 0.02f;
			if (this.currentTilt < this.targetTilt) {
				this.currentTilt = this.targetTilt;
			}
		} else if (this.currentTilt < this.targetTilt) {
			this.currentTilt += 0.02f;
			if (this.currentTilt > this.targetTilt) {
				this.currentTilt = this.targetTilt;
			}
		}
		this.matrix.rotateAroundY(-this.currentTilt * 20.0F);

		// Right is rebuilt after the turn and before the transpose, since computeRight reads the
		// up and forward rows.
		sanitizeMatrix();
		this.matrix.computeRight();

		this.matrix.transpose();

		this.matrix.rotateAxes(this.pitch, true, false, false);
	}

	/**
	 * Any NaN restores the snapshot; otherwise components under 0.0001 become exactly 0, with no
	 * renormalizing.
	 */
	private void sanitizeMatrix() {
		if (!Float.isNaN(this.matrix.matrix[8]) && !Float.isNaN(this.matrix.matrix[9])
				&& !Float.isNaN(this.matrix.matrix[10])) {
			if (Math.abs(this.matrix.matrix[8]) < 0.0001F) {
				this.matrix.matrix[8] = 0.0F;
			}
			if (Math.abs(this.matrix.matrix[9]) < 0.0001F) {
				this.matrix.matrix[9] = 0.0F;
			}
			if (Math.abs(this.matrix.matrix[10]) < 0.0001F) {
				this.matrix.matrix[10] = 0.0F;
			}
			return;
		}
		this.matrix.restoreFromBackup();
	}
}
