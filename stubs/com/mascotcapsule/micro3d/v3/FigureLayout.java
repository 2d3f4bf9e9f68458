// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: the renderer is not
// rebuilt, so a layout only takes the calls BattleRenderer makes.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	public void setAffineTrans(AffineTrans trans) {
	}

	public void setParallelSize(int width, int height) {
	}

	public void setPerspective(int zNear, int zFar, int angle) {
	}
}
