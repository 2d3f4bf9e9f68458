// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: a 3x4 transform in
// 4096 = 1.0 fixed point, as BattleRenderer writes it. The renderer is not rebuilt.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public void setIdentity() {
		m00 = m11 = m22 = 4096;
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
	}
}
