// Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: a renderer is not
// rebuilt, so it draws nothing. It takes every call BattleRenderer makes, so that render() runs
// to its end each drawn frame. release(), called once at the end of each drawn frame, waits the
// time a phone takes to draw one (system property micro3d.frameMillis, 100 ms by default; the
// tests set it to 0), since the race loop leaves its pace to the drawing.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
	private static final long FRAME_MILLIS = Long.getLong("micro3d.frameMillis", 100).longValue();

	public void bind(Object graphics) {
	}

	public void release(Object graphics) {
		if (FRAME_MILLIS > 0) {
			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
			}
		}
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
