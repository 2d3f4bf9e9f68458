// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: only the type that
// BattleRenderer names. The renderer is not rebuilt.
package com.mascotcapsule.micro3d.v3;

public class Light {
}
