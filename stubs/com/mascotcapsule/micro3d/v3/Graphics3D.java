// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: a renderer is not
// rebuilt, so it draws nothing. It takes every call BattleRenderer makes, so that render() runs
// to its end each drawn frame.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
	public void bind(Object graphics) {
	}

	public void release(Object graphics) {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
			int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords,
			int[] colors) {
	}

	public void flush() {
	}
}
