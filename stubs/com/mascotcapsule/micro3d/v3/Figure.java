// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: takes figure bytes of
// any content. The renderer is not rebuilt.
package com.mascotcapsule.micro3d.v3;

public class Figure {
	public Figure(byte[] b) {
	}

	public void setTexture(Texture tex) {
	}
}
