/**
 * Holds a 4x4 transform as 16 floats. Entries 0-2, 4-6 and 8-10 are used as three axis vectors,
 * called right, up and forward below after computeRight, normalizeUp and normalizeForward, which
 * write them. Entries 3, 7 and 11 hold a position. Every method edits these rows in place:
 * rotations turn one row about another or all rows in a fixed plane, the normalize methods
 * re-orthogonalize, the compute methods rebuild a row by cross product, and transpose flips the
 * 3x3 part. backup is a single snapshot slot, so a second saveToBackup overwrites the first.
 */
public final class Matrix4 implements Constants {
    public float[] matrix = new float[16];
    public float[] backup = new float[16];
	
	public final void saveToBackup() {
		for (int i = 0; i < 16; i++)
			this.backup[i] = this.matrix[i];
	}
	
	public final void restoreFromBackup() {
		for (int i = 0; i < 16; i++)
			this.matrix[i] = this.backup[i];
	}
	
	/**
	 * Copies the 16 values into this matrix's own array, leaving its backup alone.
	 */
	public final void copyFrom(Matrix4 mat) {
		for (int i = 0; i < 16; i++)
			this.matrix[i] = mat.matrix[i];
	}
	
	/**
	 * Writes all 16 entries, so no earlier state survives.
	 */
	public final void setIdentity() {
		this.matrix[4] = 0.0F;
		this.matrix[5] = 1.0F;
		this.matrix[6] = 0.0F;
		this.matrix[8] = 0.0F;
		this.matrix[9] = 0.0F;
		this.matrix[10] = 1.0F;
		this.matrix[0] = 1.0F;
		this.matrix[1] = 0.0F;
		this.matrix[2] = 0.0F;
		this.matrix[3] = 0.0F;
		this.matrix[7] = 0.0F;
		this.matrix[11] = 0.0F;
		this.matrix[12] = 0.0F;
		this.matrix[13] = 0.0F;
		this.matrix[14] = 0.0F;
		this.matrix[15] = 1.0F;
	}
	
	/**
	 * Turns up about forward by angle degrees, leaving forward and right unchanged. Two plane
	 * rotations built from forward carry it to (0,0,-1): with L = sqrt(m9^2+m10^2), the first
	 * gives (m8,0,-L), the second (0,0,-1). Up is then turned in the 4/5 plane and both steps are
	 * undone in reverse. Alignment is exact only for unit forward.
	 */
	public final void rotateAroundZ(float angle) {
        double radianAngle = angle * 3.141592653589793 / 180.0;
        double sinAngle = Math.sin(radianAngle);
        double cosAngle = Math.cos(radianAngle);
        double z = this.matrix[8];
        double xzLen = Math.sqrt(this.matrix[9] * this.matrix[9] + this.matrix[10] * this.matrix[10]);
        double xn = 0.0;
        double zn = 1.0;
        // When forward has almost no 9/10 part, the first alignment step stays the identity.
        if (Math.abs(xzLen) >= 1.0E-4f) {
            xn = -this.matrix[9] / xzLen;
            zn = -this.matrix[10] / xzLen;
        }
        float temp = (float) (this.matrix[5] * zn - this.matrix[6] * xn);
        this.matrix[6] = (float) (this.matrix[6] * zn + this.matrix[5] * xn);
        this.matrix[5] = temp;
        temp = (float) (this.matrix[4] * xzLen + this.matrix[6] * z);
        this.matrix[6] = (float) (this.matrix[6] * xzLen - this.matrix[4] * z);
        this.matrix[4] = temp;
        temp = (float) (this.matrix[4] * cosAngle - this.matrix[5] * sinAngle);
        this.matrix[5] = (float) (this.matrix[5] * cosAngle + this.matrix[4] * sinAngle);
        this.matrix[4] = temp;
        temp = (float) (this.matrix[4] * xzLen - this.matrix[6] * z);
        this.matrix[6] = (float) (this.matrix[6] * xzLen + this.matrix[4] * z);
        this.matrix[4] = temp;
        temp = (float) (this.matrix[5] * zn + this.matrix[6] * xn);
        this.matrix[6] = (float) (this.matrix[6] * zn - this.matrix[5] * xn);
        this.matrix[5] = temp;
    }

    /**
     * Same scheme with right as the axis and up as the turned row: right is carried to (1,0,0), up
     * turns in the 5/6 plane, then the alignment is undone. Forward is not touched; computeForward
     * can rebuild it from right and up.
     */
    public final void rotateAroundX(float angle) {
        double radianAngle = angle * 3.141592653589793 / 180.0;
        double sinAngle = Math.sin(radianAngle);
        double cosAngle = Math.cos(radianAngle);
        double y = this.matrix[2];
        double xzLen = Math.sqrt(this.matrix[0] * this.matrix[0] + this.matrix[1] * this.matrix[1]);
        double xn = 0.0;
        double yn = 1.0;
        if (Math.abs(xzLen) >= 1.0E-4f) {
            xn = -this.matrix[1] / xzLen;
            yn = this.matrix[0] / xzLen;
        }
        float temp = (float) (this.matrix[4] * yn - this.matrix[5] * xn);
        this.matrix[5] = (float) (this.matrix[5] * yn + this.matrix[4] * xn);
        this.matrix[4] = temp;
        temp = (float) (this.matrix[4] * xzLen + this.matrix[6] * y);
        this.matrix[6] = (float) (this.matrix[6] * xzLen - this.matrix[4] * y);
        this.matrix[4] = temp;
        temp = (float) (this.matrix[5] * cosAngle - this.matrix[6] * sinAngle);
        this.matrix[6] = (float) (this.matrix[6] * cosAngle + this.matrix[5] * sinAngle);
        this.matrix[5] = temp;
        temp = (float) (this.matrix[4] * xzLen - this.matrix[6] * y);
        this.matrix[6] = (float) (this.matrix[6] * xzLen + this.matrix[4] * y);
        this.matrix[4] = temp;
        temp = (float) (this.matrix[4] * yn + this.matrix[5] * xn);
        this.matrix[5] = (float) (this.matrix[5] * yn - this.matrix[4] * xn);
        this.matrix[4] = temp;
    }

    /**
     * Turns forward about up by angle degrees. L is taken negative so the alignment carries up to
     * (0,-1,0) before forward turns in the 8/10 plane. E.g. up (0,1,0), forward (0,0,1) and angle
     * 90 give (-1,0,0). Right is unchanged, which is why Camera calls computeRight afterwards.
     */
    public final void rotateAroundY(float angle) {
        double radianAngle = angle * 3.141592653589793 / 180.0;
        double sinAngle = Math.sin(radianAngle);
        double cosAngle = Math.cos(radianAngle);
        double z = this.matrix[6];
        double xzLen = -Math.sqrt(this.matrix[4] * this.matrix[4] + this.matrix[5] * this.matrix[5]);
        double xn = 0.0;
        double zn = 1.0;
        if (Math.abs(xzLen) >= 1.0E-4f) {
            xn = -this.matrix[4] / xzLen;
            zn = -this.matrix[5] / xzLen;
        }
        float temp = (float) (this.matrix[8] * zn - this.matrix[9] * xn);
        this.matrix[9] = (float) (this.matrix[9] * zn + this.matrix[8] * xn);
        this.matrix[8] = temp;
        temp = (float) (this.matrix[9] * xzLen - this.matrix[10] * z);
        this.matrix[10] = (float) (this.matrix[10] * xzLen + this.matrix[9] * z);
        this.matrix[9] = temp;
        temp = (float) (this.matrix[8] * cosAngle + this.matrix[10] * sinAngle);
        this.matrix[10] = (float) (this.matrix[10] * cosAngle - this.matrix[8] * sinAngle);
        this.matrix[8] = temp;
        temp = (float) (this.matrix[9] * xzLen + this.matrix[10] * z);
        this.matrix[10] = (float) (this.matrix[10] * xzLen - this.matrix[9] * z);
        this.matrix[9] = temp;
        temp = (float) (this.matrix[8] * zn + this.matrix[9] * xn);
        this.matrix[9] = (float) (this.matrix[9] * zn - this.matrix[8] * xn);
        this.matrix[8] = temp;
    }

    /**
     * Turns all three rows by the same angle in a fixed plane rather than about a row: rotX mixes
     * components 1 and 2 of each row, rotY 0 and 2, rotZ 0 and 1. E.g. rotY at 90 degrees turns
     * forward (0,0,1) into (1,0,0). Flags apply X, then Y, then Z, and position entries stay put.
     */
    public final void rotateAxes(float angle, boolean rotX, boolean rotY, boolean rotZ) {
        double radianAngle = angle * 3.141592653589793 / 180.0;
        double sinAngle = Math.sin(radianAngle);
        double cosAngle = Math.cos(radianAngle);
        float temp;
        if (rotX) {
            temp = (float) (this.matrix[5] * cosAngle - this.matrix[6] * sinAngle);
            this.matrix[6] = (float) (this.matrix[6] * cosAngle + this.matrix[5] * sinAngle);
            this.matrix[5] = temp;
            temp = (float) (this.matrix[9] * cosAngle - this.matrix[10] * sinAngle);
            this.matrix[10] = (float) (this.matrix[10] * cosAngle + this.matrix[9] * sinAngle);
            this.matrix[9] = temp;
            temp = (float) (this.matrix[1] * cosAngle - this.matrix[2] * sinAngle);
            this.matrix[2] = (float) (this.matrix[2] * cosAngle + this.matrix[1] * sinAngle);
            this.matrix[1] = temp;
        }
        if (rotY) {
            temp = (float) (this.matrix[4] * cosAngle + this.matrix[6] * sinAngle);
            this.matrix[6] = (float) (this.matrix[6] * cosAngle - this.matrix[4] * sinAngle);
            this.matrix[4] = temp;
            temp = (float) (this.matrix[8] * cosAngle + this.matrix[10] * sinAngle);
            this.matrix[10] = (float) (this.matrix[10] * cosAngle - this.matrix[8] * sinAngle);
            this.matrix[8] = temp;
            temp = (float) (this.matrix[0] * cosAngle + this.matrix[2] * sinAngle);
            this.matrix[2] = (float) (this.matrix[2] * cosAngle - this.matrix[0] * sinAngle);
            this.matrix[0] = temp;
        }
        if (rotZ) {
            temp = (float) (this.matrix[4] * cosAngle - this.matrix[5] * sinAngle);
            this.matrix[5] = (float) (this.matrix[5] * cosAngle + this.matrix[4] * sinAngle);
            this.matrix[4] = temp;
            temp = (float) (this.matrix[8] * cosAngle - this.matrix[9] * sinAngle);
            this.matrix[9] = (float) (this.matrix[9] * cosAngle + this.matrix[8] * sinAngle);
            this.matrix[8] = temp;
            temp = (float) (this.matrix[0] * cosAngle - this.matrix[1] * sinAngle);
            this.matrix[1] = (float) (this.matrix[1] * cosAngle + this.matrix[0] * sinAngle);
            this.matrix[0] = temp;
        }
    }

    /**
     * Flattens forward to (m8,0,m10), removes its part along up and normalizes; dot is that
     * flattened vector dotted with up. With up (0,1,0), (0.6,0.8,0) becomes (1,0,0). Results
     * shorter than 0.0001 leave forward unchanged.
     */
    public final void normalizeForward() {
        float dot = this.matrix[4] * this.matrix[8] + this.matrix[6] * this.matrix[10];
        float dx = this.matrix[8] - dot * this.matrix[4];
        float dy = -(dot * this.matrix[5]);
        float dz = this.matrix[10] - dot * this.matrix[6];
        double length;
        if ((length = Math.sqrt(dx * dx + dy * dy + dz * dz)) >= 1.0E-4f) {
            this.matrix[8] = (float) (dx / length);
            this.matrix[9] = (float) (dy / length);
            this.matrix[10] = (float) (dz / length);
        }
    }

    /**
     * Up becomes world Y minus its projection on forward, since dot is forward's Y. E.g. forward
     * (0,0.6,0.8) gives (0,0.64,-0.48), normalized to (0,0.8,-0.6). A vertical forward leaves
     * nothing to normalize, so up keeps its old value.
     */
    public final void normalizeUp() {
        float dot;
        float dx = -((dot = this.matrix[9]) * this.matrix[8]);
        float dy = 1.0f - dot * this.matrix[9];
        float dz = -(dot * this.matrix[10]);
        double length;
        if ((length = Math.sqrt(dx * dx + dy * dy + dz * dz)) >= 1.0E-4f) {
            this.matrix[4] = (float) (dx / length);
            this.matrix[5] = (float) (dy / length);
            this.matrix[6] = (float) (dz / length);
        }
    }

    /**
     * Swaps entries 1/4, 2/8 and 6/9 only, moving the three vectors from rows to columns; position
     * entries stay put.
     */
    public final void transpose() {
        float temp = this.matrix[4];
        this.matrix[4] = this.matrix[1];
        this.matrix[1] = temp;
        temp = this.matrix[8];
        this.matrix[8] = this.matrix[2];
        this.matrix[2] = temp;
        temp = this.matrix[9];
        this.matrix[9] = this.matrix[6];
        this.matrix[6] = temp;
    }

    /**
     * Right is up cross forward, e.g. up (0,1,0) and forward (0,0,1) give (1,0,0); it is unit
     * length only when up and forward are unit and perpendicular.
     */
    public final void computeRight() {
        this.matrix[0] = this.matrix[5] * this.matrix[10] - this.matrix[9] * this.matrix[6];
        this.matrix[1] = this.matrix[6] * this.matrix[8] - this.matrix[10] * this.matrix[4];
        this.matrix[2] = this.matrix[4] * this.matrix[9] - this.matrix[8] * this.matrix[5];
    }

    /**
     * Forward is right cross up, the same handedness as computeRight, e.g. right (1,0,0) and up
     * (0,1,0) give (0,0,1).
     */
    public final void computeForward() {
        this.matrix[8] = this.matrix[1] * this.matrix[6] - this.matrix[5] * this.matrix[2];
        this.matrix[9] = this.matrix[2] * this.matrix[4] - this.matrix[6] * this.matrix[0];
        this.matrix[10] = this.matrix[0] * this.matrix[5] - this.matrix[4] * this.matrix[1];
    }
}
