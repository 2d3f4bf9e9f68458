// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: the renderer is not
// rebuilt, so an effect holds nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	public Effect3D(Light light, int shading, boolean isEnableTrans, Texture tex) {
	}
}
