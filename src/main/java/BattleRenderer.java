/*
 * Draws one frame of a race with the MascotCapsule micro3D API: a sky strip scrolled by the
 * camera's orientation over a grey ground fill, three passes over the listed scenery, then
 * shadows, then each shown bike and its dust. Figures and textures are first loaded from resources
 * into fixed slot arrays, and the draw code later picks them by hard-coded slot numbers. Every
 * placed draw turns a world-space Matrix4 into the shared affineTrans through setViewTransform,
 * using the global camera, and hands it to cameraLayout just before drawing. Bike drawers bend the
 * car's own transform between saveToBackup and restoreFromBackup, and write front and bumper
 * points back into the car.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Tables used unqualified here, such as wheelOffsets, steerTable and the sky vertex, normal and
 * colour arrays, come through the implemented Constants interface.
 */
public final class BattleRenderer implements Constants
{
	/**
	 * Bound to the LCDUI Graphics only for the length of render; every figure and primitive call
	 * in this class goes through it.
	 */
	public Graphics3D graphics3D;
	/**
	 * Perspective layout shared by every placed figure; its affine transform is overwritten before
	 * each draw, so a draw must follow its own setAffineTrans call.
	 */
	public FigureLayout cameraLayout;
	/**
	 * Parallel (orthographic) layout sized to the 128 by 160 screen, used only for the two sky
	 * quads.
	 */
	public FigureLayout parallelLayout;
	/**
	 * Scratch transform filled by setViewTransform and by drawEffects; it holds only the most
	 * recent object's placement.
	 */
	public AffineTrans affineTrans;
	/**
	 * Fixed slots: the draw code indexes slots 0 to 3, 5, 15 to 17, the per-car animFrame and
	 * spriteFigure slots, and scenery slots starting at circuitPieces.
	 */
	public Figure[] figures;
	public Texture[] textures;
	/**
	 * Next free figure slot, used and advanced only when loadFigures is called with startIndex -1.
	 */
	private byte figureCount;
	/**
	 * Next free texture slot, used and advanced only when loadTextures is called with startIndex
	 * -1.
	 */
	private byte textureCount;
	
	/**
	 * No light, shading argument 0 and semi-transparency enabled; every figure draw in this class
	 * uses this effect.
	 */
	public static Effect3D smoothEffect = new Effect3D(null, 0, true , null);
	/**
	 * Passed as the texture-coordinate array of the sky sprite; drawBackground also reads its
	 * first two entries as the sky width (256) and height (128) for scrolling and wrapping.
	 */
	private int[] skyTextureCoords = new int[]{ 256, 128, 0, 0, 0, 126, 63, 0 };
	/**
	 * Command word passed unchanged to both sky renderPrimitives calls.
	 */
	private int renderFlags = 83890176;
	/**
	 * Same as smoothEffect but with semi-transparency off; used only for the sky.
	 */
	public static Effect3D flatEffect = new Effect3D(null, 0, false , null);
	
	/**
	 * Allocates the renderer with empty slot tables; nothing is loaded until loadTextures and
	 * loadFigures run.
	 */
	public BattleRenderer()
	{
		this.graphics3D = new Graphics3D();
		this.parallelLayout = new FigureLayout();
		// Matches the 128 by 160 screen, whose centre (64, 80) is the origin passed to every
		// figure draw.
		this.parallelLayout.setParallelSize(128, 160);
		this.cameraLayout = new FigureLayout();
		this.affineTrans = new AffineTrans();
		this.figures = new Figure[110];
		this.figureCount = 0;
		this.textures = new Texture[8];
		this.textureCount = 0;
	}

	/**
	 * Reads count texture names from a text resource, one per line, and creates each texture from
	 * "/" plus that name into consecutive slots. With startIndex -1 the slots start at
	 * textureCount, which advances by count before any file access, so they stay reserved even
	 * when loading fails. Any exception ends loading silently; textures created before it stay in
	 * place.
	 */
	public final void loadTextures(String path, short count, short startIndex)
	{
		short textureIndex;
		byte[] buffer = new byte[1];
		// An explicit start index overwrites slots in place and leaves textureCount unchanged.
		if(startIndex != -1)
		{
			textureIndex = startIndex;
		} else
		{
			textureIndex = (short) textureCount;
			textureCount += count;
		}
		// A missing resource yields a null stream, whose first read throws inside the try and ends
		// the method.
		InputStream txtFile = getClass().getResourceAsStream(path);
		try
		{
			for (int k = 0; k < count; k++)
			{
				// Each texture name ends with CR LF
				String str = "";
				do
				{
					// Reads one byte at a time; each byte becomes its own String through the
					// platform default encoding, so names are assumed to be single-byte
					// characters.
					txtFile.read(buffer);
					if(buffer[0] != '\r')
					{
						str = str + new String(buffer);
					} else
					{
						break;
					}
				} while(true);
				// The read loop stops at CR, so this skips the LF that follows before the next
				// name starts.
				txtFile.skip(1L);
				System.gc();
				// Example: a line "sky.bmp" CR LF loads resource "/sky.bmp" into slot textureIndex
				// + k; the true argument is the Texture constructor's model-texture flag.
				textures[textureIndex + k] = new Texture("/" + str, true);
				System.gc();
			}

			txtFile.close();
			System.gc();
			return;
		} catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Reads a resource made of length-prefixed records (a 4-byte big-endian length, then that many
	 * bytes), skips the first skipCount records and builds a Figure from each of the next count.
	 * Returns the first slot written; example: startIndex -1 with figureCount 20 and count 5 fills
	 * slots 20 to 24, leaves figureCount at 25 and returns 20. Exceptions are swallowed, so the
	 * return value does not say whether loading worked.
	 */
	public final short loadFigures(String path, short count, short skipCount, short startIndex)
	{
		int j;
		short k;
		if(startIndex != -1)
		{
			k = startIndex;
		} else
		{
			// figureCount is a byte, so the running total must stay within byte range as well as
			// within the 110 slots.
			k = (short) figureCount;
			figureCount += count;
		}
		try
		{
			InputStream resourceStream = getClass().getResourceAsStream(path);
			DataInputStream dataInputStream = new DataInputStream(resourceStream);
			// Skipped records are passed over by their length prefix without building figures.
			for (int i = 0; i < skipCount; i++)
			{
				j = dataInputStream.readInt();
				dataInputStream.skip(j);
			}
			for (int i = 0; i < count; i++)
			{
				// A zero length marks an empty record: no bytes follow, the slot is left as it
				// was, and the slot index still advances with i.
				if((j = dataInputStream.readInt()) != 0)
				{
					byte data[] = new byte[j];
					dataInputStream.readFully(data);
					figures[k + i] = new Figure(data);
					System.gc();
				}
			}
			dataInputStream.close();
			System.gc();
		}
		catch(Exception exception) { }
		System.gc();
		// Returned even after a failure, so callers get the slot base whether or not the figures
		// were built.
		return k;		
	}

	/**
	 * Builds the micro3D model-to-view transform for one object. Matrix4 keeps axis vectors in
	 * rows (right in 0 to 2, up in 4 to 6, forward in 8 to 10) and position in entries 3, 7 and
	 * 11; the 3x3 part is the model axes projected onto the camera's columns, scaled by 4096
	 * because AffineTrans uses 4096 as 1.0. Example: identity camera at the origin and identity
	 * model at (10, 20, 300) give diagonal 4096 and translation (10, 20, 300).
	 */
	private void setViewTransform(Matrix4 modelMatrix)
	{
		// Element (i, j) is the sum over k of camera[k][i] times model[j][k], so each column of
		// the result is one model axis expressed in camera space.
		affineTrans.m00 = (int)((RacingCanvas.camera.matrix.matrix[0] * modelMatrix.matrix[0] + RacingCanvas.camera.matrix.matrix[4] * modelMatrix.matrix[1] + RacingCanvas.camera.matrix.matrix[8] * modelMatrix.matrix[2]) * 4096.0F);
		affineTrans.m01 = (int)((RacingCanvas.camera.matrix.matrix[0] * modelMatrix.matrix[4] + RacingCanvas.camera.matrix.matrix[4] * modelMatrix.matrix[5] + RacingCanvas.camera.matrix.matrix[8] * modelMatrix.matrix[6]) * 4096.0F);
		affineTrans.m02 = (int)((RacingCanvas.camera.matrix.matrix[0] * modelMatrix.matrix[8] + RacingCanvas.camera.matrix.matrix[4] * modelMatrix.matrix[9] + RacingCanvas.camera.matrix.matrix[8] * modelMatrix.matrix[10]) * 4096.0F);
		affineTrans.m10 = (int)((RacingCanvas.camera.matrix.matrix[1] * modelMatrix.matrix[0] + RacingCanvas.camera.matrix.matrix[5] * modelMatrix.matrix[1] + RacingCanvas.camera.matrix.matrix[9] * modelMatrix.matrix[2]) * 4096.0F);
		affineTrans.m11 = (int)((RacingCanvas.camera.matrix.matrix[1] * modelMatrix.matrix[4] + RacingCanvas.camera.matrix.matrix[5] * modelMatrix.matrix[5] + RacingCanvas.camera.matrix.matrix[9] * modelMatrix.matrix[6]) * 4096.0F);
		affineTrans.m12 = (int)((RacingCanvas.camera.matrix.matrix[1] * modelMatrix.matrix[8] + RacingCanvas.camera.matrix.matrix[5] * modelMatrix.matrix[9] + RacingCanvas.camera.matrix.matrix[9] * modelMatrix.matrix[10]) * 4096.0F);
		affineTrans.m20 = (int)((RacingCanvas.camera.matrix.matrix[2] * modelMatrix.matrix[0] + RacingCanvas.camera.matrix.matrix[6] * modelMatrix.matrix[1] + RacingCanvas.camera.matrix.matrix[10] * modelMatrix.matrix[2]) * 4096.0F);
		affineTrans.m21 = (int)((RacingCanvas.camera.matrix.matrix[2] * modelMatrix.matrix[4] + RacingCanvas.camera.matrix.matrix[6] * modelMatrix.matrix[5] + RacingCanvas.camera.matrix.matrix[10] * modelMatrix.matrix[6]) * 4096.0F);
		affineTrans.m22 = (int)((RacingCanvas.camera.matrix.matrix[2] * modelMatrix.matrix[8] + RacingCanvas.camera.matrix.matrix[6] * modelMatrix.matrix[9] + RacingCanvas.camera.matrix.matrix[10] * modelMatrix.matrix[10]) * 4096.0F);
		// Position is taken relative to the camera before rotating, so large world coordinates
		// shrink before being cast to int.
		float posX = modelMatrix.matrix[3] - RacingCanvas.camera.matrix.matrix[3];
		float posY = modelMatrix.matrix[7] - RacingCanvas.camera.matrix.matrix[7];
		float posZ = modelMatrix.matrix[11] - RacingCanvas.camera.matrix.matrix[11];
		
		// Translation is left unscaled in world units; the 0.5 is added before the int cast, which
		// truncates toward zero.
		affineTrans.m03 = (int)(RacingCanvas.camera.matrix.matrix[0] * posX + RacingCanvas.camera.matrix.matrix[4] * posY + RacingCanvas.camera.matrix.matrix[8] * posZ + 0.5F);
		affineTrans.m13 = (int)(RacingCanvas.camera.matrix.matrix[1] * posX + RacingCanvas.camera.matrix.matrix[5] * posY + RacingCanvas.camera.matrix.matrix[9] * posZ + 0.5F);
		affineTrans.m23 = (int)(RacingCanvas.camera.matrix.matrix[2] * posX + RacingCanvas.camera.matrix.matrix[6] * posY + RacingCanvas.camera.matrix.matrix[10] * posZ + 0.5F);
	}

	/**
	 * Draw order sets what covers what: sky and ground first, then scenery layers 2, 0 and 1, then
	 * shadows, then bikes. Graphics3D stays bound to the given Graphics until release at the end.
	 */
	public final void render(Graphics graphics)
	{
		graphics3D.bind(graphics);
		drawBackground(graphics);
		// The perspective is refreshed from the camera each frame before any figure is placed, so
		// changes to near, far or field of view take effect on the next render.
		cameraLayout.setPerspective(RacingCanvas.camera.nearClip, RacingCanvas.camera.farClip, RacingCanvas.camera.fieldOfView);
		drawSpritesLayer2();
		drawSpritesLayer0();
		drawSpritesLayer1();
		// Shadows come before bikes so that bikes drawn later cover them.
		drawShadows();
		drawBikes();
		graphics3D.release(graphics);
	}

	/**
	 * Draws two copies of the sky sprite side by side, offset horizontally by the camera heading
	 * and vertically by a pitch clamped to 10, then fills the rest of the screen below the sky
	 * grey. Without a usable forward direction the sky stays at its default offsets (128, 42).
	 */
	private void drawBackground(Graphics graphics)
	{
		// Scroll the sky by the camera's heading and pitch
		int skyX = skyTextureCoords[0] / 2;
		// Default vertical position: 128 / 3 = 42 with integer division.
		int skyY = skyTextureCoords[1] / 3;
		// Length of the camera's row-2 vector in the X-Z plane; zero means it points straight up
		// or down, and the heading cannot be measured.
		float len = (float)Math.sqrt(RacingCanvas.camera.matrix.matrix[8] * RacingCanvas.camera.matrix.matrix[8] + RacingCanvas.camera.matrix.matrix[10] * RacingCanvas.camera.matrix.matrix[10]);
		if(len != 0.0F)
		{
			float u;
			// Both components are made positive so the angle is first found within one quadrant
			// and the quadrant is fixed afterwards.
			if((u = RacingCanvas.camera.matrix.matrix[10] / len) < 0.0F)
				u = -u;

			float v;
			if((v = RacingCanvas.camera.matrix.matrix[8] / len) < 0.0F)
				v = -v;

			float dist = (float)Math.sqrt(v * v + (u - 1.0F) * (u - 1.0F));
			// Approximates the angle from the two chord lengths to (1, 0) and (0, 1): 90 * d1 /
			// (d1 + d2). Examples: u = 1, v = 0 gives 0; u = 0, v = 1 gives 90; u = v = 0.707
			// gives d1 = d2 = 0.765 and 45.
			float angle = dist * 90.0F / (dist + (float)Math.sqrt(u * u + (v - 1.0F) * (v - 1.0F)));
			// A negative Z mirrors into the 90 to 180 range; a negative X then mirrors into 180 to
			// 360, giving a full-turn heading in degrees.
			if(RacingCanvas.camera.matrix.matrix[10] < 0.0F)
				angle = 180.0F - angle;

			if(RacingCanvas.camera.matrix.matrix[8] < 0.0F)
				angle = 360.0F - angle;

			// One full turn scrolls the sky four widths. Example: angle 45 gives 45 * 256 / 360 *
			// 4 = 128, so skyX = 128 + 128 = 256; angle 90 gives 256 % 256 = 0, so skyX stays 128.
			skyX += (int)(angle * skyTextureCoords[0] / 360.0F * 4.0F) % skyTextureCoords[0];
			// Pitch is measured the same way from entries 8 and 9, and only when the heading could
			// be measured.
			if((len = (float)Math.sqrt(RacingCanvas.camera.matrix.matrix[8] * RacingCanvas.camera.matrix.matrix[8] + RacingCanvas.camera.matrix.matrix[9] * RacingCanvas.camera.matrix.matrix[9])) != 0.0F)
			{
				if((u = RacingCanvas.camera.matrix.matrix[8] / len) < 0.0F)
					u = -u;

				if((v = RacingCanvas.camera.matrix.matrix[9] / len) < 0.0F)
					v = -v;

				dist = (float)Math.sqrt(v * v + (u - 1.0F) * (u - 1.0F));
				angle = dist * 90.0F / (dist + (float)Math.sqrt(u * u + (v - 1.0F) * (v - 1.0F)));
				// Clamping keeps the vertical shift within plus or minus 10 around the base
				// position.
				if(angle > 10.0F)
					angle = 10.0F;

				if(RacingCanvas.camera.matrix.matrix[9] > 0.0F)
					angle = -angle;

				// Example: a clamped 10 with entry 9 not positive gives 42 + 20 = 62; with entry 9
				// positive it gives 42 + 0 = 42, so skyY ranges from 42 to 62.
				skyY = (int)(skyY + (angle + 10.0F));
			}
		}
		// The first copy is drawn at skyX on the parallel layout; its size and texture area come
		// from skyTextureCoords and the shared sky tables.
		graphics3D.renderPrimitives(textures[1], skyX, skyY, parallelLayout, flatEffect, renderFlags, 1, skyVertexCoords, skyNormals, skyTextureCoords, skyColors);
		// The second copy sits one sky width to the left, so the pair covers the screen for any
		// skyX from 128 to 383.
		graphics3D.renderPrimitives(textures[1], skyX - skyTextureCoords[0], skyY, parallelLayout, flatEffect, renderFlags, 1, skyVertexCoords, skyNormals, skyTextureCoords, skyColors);
		graphics.setColor(0x737373);
		// The ground starts half the sky height (64) below skyY. Example: skyY 52 fills from y =
		// 116 to the bottom, a 44-pixel-high band.
		skyY += skyTextureCoords[1] / 2;
		graphics.fillRect(0, skyY, 128, 160 - skyY);
		// Flushes the queued sky before any scenery is drawn.
		graphics3D.flush();
	}

	/**
	 * Visits cars in the order held in carOrder and picks one drawing routine per car. Crashed
	 * cars (moveState 5) come first, then detail level 2, then level 1, then the full-detail
	 * cases; each drawn car also gets its dust effects.
	 */
	private void drawBikes()
	{
		for (int i = 0; i < RacingCanvas.activeCount; i++)
		{
			// carOrder holds pairs and the car index is the second of each; example: i = 2 reads
			// carOrder[5].
			byte carIndex = (byte)RacingCanvas.carOrder[(i << 1) + 1];
			// In qualifying (qualifying == 1), cars with controlType 1 are skipped entirely,
			// shadows and dust included.
			if(RacingCanvas.qualifying != 1 || RacingCanvas.cars[carIndex].controlType != 1)
			{
				if(RacingCanvas.cars[carIndex].moveState == 5)
					drawCrashedBike(carIndex);
				else
				if(RacingCanvas.cars[carIndex].detailLevel == 2)
					drawFarBike(carIndex);
				else
				if(RacingCanvas.cars[carIndex].detailLevel == 1)
				{
					// At level 1, any boostState other than 9 selects the tilted variant; 9
					// selects the plain one.
					if(RacingCanvas.cars[carIndex].boostState != 9)
						drawMidBikeWheelie(carIndex);
					else
						drawMidBike(carIndex);
				} else
				if(RacingCanvas.cars[carIndex].slideTimer != 0 && RacingCanvas.cars[carIndex].surfaceType != 0)
					drawSlidingBike(carIndex);
				else
				if(RacingCanvas.cars[carIndex].boostState != 9)
					drawWheelieBike(carIndex);
				else
					drawBike(carIndex);
				// Dust is drawn for every car that passes the filter above, crashed or far ones
				// included.
				drawEffects(carIndex);
			}
		}
	}

	/**
	 * Draws up to four dust particles per car as figures placed only by translation: rotation
	 * stays identity, so they keep the camera's orientation. Each particle row holds a marker in
	 * slot 0 (-1 means unused) and a world position in slots 1 to 3.
	 */
	private void drawEffects(byte carIndex)
	{
		if(RacingCanvas.cars[carIndex].dustMode != 0)
		{
			for(int i=0; i <4; i++)
			{
				int attachmentId;
				if((attachmentId = (int)RacingCanvas.cars[carIndex].dustParticles[i][0]) != -1)
				{
					// The rotation is reset per particle because affineTrans may still hold the
					// previous object's rotation.
					affineTrans.setIdentity();
					float posX = RacingCanvas.cars[carIndex].dustParticles[i][1] - RacingCanvas.camera.matrix.matrix[3];
					float posY = RacingCanvas.cars[carIndex].dustParticles[i][2] - RacingCanvas.camera.matrix.matrix[7];
					float posZ = RacingCanvas.cars[carIndex].dustParticles[i][3] - RacingCanvas.camera.matrix.matrix[11];
					affineTrans.m03 = (int)(RacingCanvas.camera.matrix.matrix[0] * posX + RacingCanvas.camera.matrix.matrix[4] * posY + RacingCanvas.camera.matrix.matrix[8] * posZ + 0.5F);
					affineTrans.m13 = (int)(RacingCanvas.camera.matrix.matrix[1] * posX + RacingCanvas.camera.matrix.matrix[5] * posY + RacingCanvas.camera.matrix.matrix[9] * posZ + 0.5F);
					affineTrans.m23 = (int)(RacingCanvas.camera.matrix.matrix[2] * posX + RacingCanvas.camera.matrix.matrix[6] * posY + RacingCanvas.camera.matrix.matrix[10] * posZ + 0.5F);
					int figureIndex;
					// dustMode picks the figure: 1 uses slot 15 and 2 uses slot 16; all use
					// texture slot 5.
					figures[figureIndex = 15 + RacingCanvas.cars[carIndex].dustMode - 1].setTexture(textures[5]);
					cameraLayout.setAffineTrans(affineTrans);
					graphics3D.drawFigure(figures[figureIndex], 64, 80, cameraLayout, smoothEffect);
				}
			}
		}
		
	}

	/**
	 * Draws a crashed car as two moving pieces and moves them each frame: both the body group and
	 * a separate figure slide along the stored slide direction, slowing linearly with crashTimer.
	 * crashX/Y/Z and spinX/Y/Z are advanced here, so rendering is what moves crashed cars. The car
	 * transform ends as it began.
	 */
	private void drawCrashedBike(byte carIndex)
	{
		Matrix4 matrix = new Matrix4();
		// The backup is restored twice below, once per piece, so both start from the same
		// pre-crash transform.
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		// Forward is replaced by the slide direction so the pieces travel along the path the car
		// was sliding on.
		RacingCanvas.cars[carIndex].transform.matrix[8] = RacingCanvas.cars[carIndex].slideDirX;
		RacingCanvas.cars[carIndex].transform.matrix[9] = RacingCanvas.cars[carIndex].slideDirY;
		RacingCanvas.cars[carIndex].transform.matrix[10] = RacingCanvas.cars[carIndex].slideDirZ;
		RacingCanvas.cars[carIndex].transform.normalizeForward();
		RacingCanvas.cars[carIndex].transform.computeRight();
		// A 10-degree turn, mirrored when crashSide is 2, sends this piece off at a slight angle
		// to the slide.
		float speed = 10F;

		if(RacingCanvas.cars[carIndex].crashSide == 2)
			speed = -speed;

		RacingCanvas.cars[carIndex].transform.rotateAxes(speed, false, true, false);
		// Travel per frame is speed minus 2 per crashTimer tick, never negative. Example: speed 30
		// and crashTimer 5 move 20 units; from crashTimer 15 on it stops.
		if((speed = RacingCanvas.cars[carIndex].speed - 2 * RacingCanvas.cars[carIndex].crashTimer) < 0.0F)
			speed = 0.0F;

		// The stored crash position accumulates each frame; the transform's own position is then
		// replaced by it.
		RacingCanvas.cars[carIndex].crashX += RacingCanvas.cars[carIndex].transform.matrix[8] * speed;
		RacingCanvas.cars[carIndex].crashY += RacingCanvas.cars[carIndex].transform.matrix[9] * speed;
		RacingCanvas.cars[carIndex].crashZ += RacingCanvas.cars[carIndex].transform.matrix[10] * speed;
		RacingCanvas.cars[carIndex].transform.matrix[3] = RacingCanvas.cars[carIndex].crashX;
		RacingCanvas.cars[carIndex].transform.matrix[7] = RacingCanvas.cars[carIndex].crashY;
		RacingCanvas.cars[carIndex].transform.matrix[11] = RacingCanvas.cars[carIndex].crashZ;
		speed = 90F;

		if(RacingCanvas.cars[carIndex].crashSide == 2)
			speed = -speed;

		// A 90-degree roll, mirrored for crashSide 2, lays the body on its side.
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(speed);
		RacingCanvas.cars[carIndex].transform.computeRight();
		matrix.copyFrom(RacingCanvas.cars[carIndex].transform);
		// The copy is turned by the car's heading about X; the part offsets below still use the
		// unturned transform's axes, so positions follow the car frame while the parts themselves
		// are turned.
		matrix.rotateAroundX(RacingCanvas.cars[carIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		matrix.saveToBackup();
		// Figure 0 sits wheelOffsets[0] along up and wheelOffsets[1] along forward from the car
		// position.
		matrix.matrix[3] += wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[4] + wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8];
		matrix.matrix[7] += wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[5] + wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9];
		matrix.matrix[11] += wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[6] + wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		// Undoes the first offset so figure 1 is offset from the same base.
		matrix.restoreFromBackup();
		matrix.matrix[3] += wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[4] + wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8];
		matrix.matrix[7] += wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[5] + wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9];
		matrix.matrix[11] += wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[6] + wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		// Figure 2 uses the rolled transform without the heading turn.
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		// Starts the second piece from the pre-crash transform again.
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		RacingCanvas.cars[carIndex].transform.matrix[8] = RacingCanvas.cars[carIndex].slideDirX;
		RacingCanvas.cars[carIndex].transform.matrix[9] = RacingCanvas.cars[carIndex].slideDirY;
		RacingCanvas.cars[carIndex].transform.matrix[10] = RacingCanvas.cars[carIndex].slideDirZ;
		RacingCanvas.cars[carIndex].transform.normalizeForward();
		RacingCanvas.cars[carIndex].transform.computeRight();
		// The second piece turns 15 degrees and slows faster (2.5 per tick), so it drifts apart
		// from the body.
		float trailSpeed = 15F;

		if(RacingCanvas.cars[carIndex].crashSide == 2)
			trailSpeed = -trailSpeed;

		RacingCanvas.cars[carIndex].transform.rotateAxes(trailSpeed, false, true, false);
		// Example: speed 30 and crashTimer 8 give 30 - 20 = 10 units this frame.
		if((trailSpeed = RacingCanvas.cars[carIndex].speed - 2.5F * RacingCanvas.cars[carIndex].crashTimer) < 0.0F)
			trailSpeed = 0.0F;
		
		// spinX/Y/Z accumulate separately from crashX/Y/Z, keeping the two pieces on their own
		// paths.
		RacingCanvas.cars[carIndex].spinX += RacingCanvas.cars[carIndex].transform.matrix[8] * trailSpeed;
		RacingCanvas.cars[carIndex].spinY += RacingCanvas.cars[carIndex].transform.matrix[9] * trailSpeed;
		RacingCanvas.cars[carIndex].spinZ += RacingCanvas.cars[carIndex].transform.matrix[10] * trailSpeed;
		RacingCanvas.cars[carIndex].transform.matrix[3] = RacingCanvas.cars[carIndex].spinX;
		RacingCanvas.cars[carIndex].transform.matrix[7] = RacingCanvas.cars[carIndex].spinY;
		RacingCanvas.cars[carIndex].transform.matrix[11] = RacingCanvas.cars[carIndex].spinZ;
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[17].setTexture(textures[RacingCanvas.cars[carIndex].wheelTexture]);
		graphics3D.renderFigure(figures[17], 64, 80, cameraLayout, smoothEffect);
		// Restores the transform; only the crash and spin positions keep this frame's changes.
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	/**
	 * Draws figure 3 with texture 5 under each car that drawBikes shows at detail level 0 or 1 and
	 * that is not crashed. A sliding car's shadow is turned by the same slide yaw drawSlidingBike
	 * uses, so it stays under the body.
	 */
	private void drawShadows()
	{
		for (int i=0; i< RacingCanvas.activeCount; i++)
		{
			byte carIndex = (byte)RacingCanvas.carOrder[(i << 1) + 1];
			// Same qualifying filter as drawBikes, plus far and crashed cars get no shadow.
			if((RacingCanvas.qualifying != 1 || RacingCanvas.cars[carIndex].controlType != 1) && RacingCanvas.cars[carIndex].detailLevel != 2 && RacingCanvas.cars[carIndex].moveState != 5)
			{
				if(RacingCanvas.cars[carIndex].slideTimer != 0 && RacingCanvas.cars[carIndex].surfaceType != 0)
				{
					RacingCanvas.cars[carIndex].transform.saveToBackup();
					// Moves to the point wheelOffsets[1] along forward; the yaw below turns about
					// that point, not about the car origin.
					RacingCanvas.cars[carIndex].transform.matrix[3] += wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8];
					RacingCanvas.cars[carIndex].transform.matrix[7] += wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9];
					RacingCanvas.cars[carIndex].transform.matrix[11] += wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10];
					// The yaw comes from steerTable indexed by slideTimer, so slideTimer must be a
					// valid index into that table; surfaceType 2 mirrors it.
					byte steer = steerTable[RacingCanvas.cars[carIndex].slideTimer];
					if(RacingCanvas.cars[carIndex].surfaceType == 2)
						steer = (byte) -steer;
					RacingCanvas.cars[carIndex].transform.rotateAroundY(steer);
					RacingCanvas.cars[carIndex].transform.computeRight();
					// Steps back along the new forward so the car origin swings around the pivot.
					RacingCanvas.cars[carIndex].transform.matrix[3] -= (wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8]);
					RacingCanvas.cars[carIndex].transform.matrix[7] -= (wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9]);
					RacingCanvas.cars[carIndex].transform.matrix[11] -= (wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10]);
					setViewTransform(RacingCanvas.cars[carIndex].transform);
					// Restoring right after setViewTransform is possible because affineTrans
					// already holds the result.
					RacingCanvas.cars[carIndex].transform.restoreFromBackup();
				} else
						setViewTransform(RacingCanvas.cars[carIndex].transform);
				cameraLayout.setAffineTrans(affineTrans);
				figures[3].setTexture(textures[5]);
				graphics3D.drawFigure(figures[3], 64, 80, cameraLayout, smoothEffect);
			}
		}
		
	}

	/**
	 * Draws a level-1 car as body figure 5 plus the per-car animFrame figure, both on the car
	 * transform rolled by steerAngle. It also stores the front point (31 along the rolled up axis)
	 * and the bumper point (wheelOffsets[3] forward plus 6 up) into the car for code outside this
	 * class.
	 */
	private void drawMidBike(byte carIndex)
	{
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(RacingCanvas.cars[carIndex].steerAngle);
		RacingCanvas.cars[carIndex].transform.computeRight();
		// These points come from the rolled transform, so they lean with the car.
		RacingCanvas.cars[carIndex].frontX = RacingCanvas.cars[carIndex].transform.matrix[3] + (31F * RacingCanvas.cars[carIndex].transform.matrix[4]);
		RacingCanvas.cars[carIndex].frontY = RacingCanvas.cars[carIndex].transform.matrix[7] + (31F * RacingCanvas.cars[carIndex].transform.matrix[5]);
		RacingCanvas.cars[carIndex].frontZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (31F * RacingCanvas.cars[carIndex].transform.matrix[6]);
		RacingCanvas.cars[carIndex].bumperX = RacingCanvas.cars[carIndex].transform.matrix[3] + (RacingCanvas.cars[carIndex].transform.matrix[8] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[carIndex].bumperY = RacingCanvas.cars[carIndex].transform.matrix[7] + (RacingCanvas.cars[carIndex].transform.matrix[9] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[carIndex].bumperZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (RacingCanvas.cars[carIndex].transform.matrix[10] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[6] * 6F);
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[5].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		graphics3D.renderFigure(figures[5], 64, 80, cameraLayout, smoothEffect);
		// animFrame selects which figure slot is drawn this frame and gets the car's wheel
		// texture.
		figures[RacingCanvas.cars[carIndex].animFrame].setTexture(textures[RacingCanvas.cars[carIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[carIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		// Restores the un-rolled transform so the roll never accumulates across frames.
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	/**
	 * Level-1 variant that pitches the car by -boostCount degrees about a pivot at wheelOffsets[3]
	 * along forward, then rolls by steerAngle, and draws the same two figures as drawMidBike.
	 */
	private void drawMidBikeWheelie(byte carIndex)
	{
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		// Moves to the pivot first so the pitch turns the car about that point.
		RacingCanvas.cars[carIndex].transform.matrix[3] += wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8];
		RacingCanvas.cars[carIndex].transform.matrix[7] += wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9];
		RacingCanvas.cars[carIndex].transform.matrix[11] += wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10];
		// rotateAroundX then normalizeUp; the roll is applied after the pitch.
		RacingCanvas.cars[carIndex].transform.rotateAroundX(-RacingCanvas.cars[carIndex].boostCount);
		RacingCanvas.cars[carIndex].transform.normalizeUp();
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(RacingCanvas.cars[carIndex].steerAngle);
		RacingCanvas.cars[carIndex].transform.computeRight();
		// The pivot offset is taken back along the pitched forward axis, so the front point is
		// measured from where the car origin ends up.
		RacingCanvas.cars[carIndex].frontX = RacingCanvas.cars[carIndex].transform.matrix[3] + (31F * RacingCanvas.cars[carIndex].transform.matrix[4]) - (wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8]);
		RacingCanvas.cars[carIndex].frontY = RacingCanvas.cars[carIndex].transform.matrix[7] + (31F * RacingCanvas.cars[carIndex].transform.matrix[5]) - (wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9]);
		RacingCanvas.cars[carIndex].frontZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (31F * RacingCanvas.cars[carIndex].transform.matrix[6]) - (wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10]);
		// The translation still sits at the pivot here, so the bumper point needs no forward term.
		RacingCanvas.cars[carIndex].bumperX = RacingCanvas.cars[carIndex].transform.matrix[3] + RacingCanvas.cars[carIndex].transform.matrix[4] * 6F;
		RacingCanvas.cars[carIndex].bumperY = RacingCanvas.cars[carIndex].transform.matrix[7] + RacingCanvas.cars[carIndex].transform.matrix[5] * 6F;
		RacingCanvas.cars[carIndex].bumperZ = RacingCanvas.cars[carIndex].transform.matrix[11] + RacingCanvas.cars[carIndex].transform.matrix[6] * 6F;
		// Steps back from the pivot along the pitched forward axis, completing the turn about the
		// pivot before drawing.
		RacingCanvas.cars[carIndex].transform.matrix[3] -= wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8];
		RacingCanvas.cars[carIndex].transform.matrix[7] -= wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9];
		RacingCanvas.cars[carIndex].transform.matrix[11] -= wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10];
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[5].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		graphics3D.renderFigure(figures[5], 64, 80, cameraLayout, smoothEffect);
		figures[RacingCanvas.cars[carIndex].animFrame].setTexture(textures[RacingCanvas.cars[carIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[carIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}
	
	/**
	 * Draws a level-2 car as one figure, slot spriteFigure with texture 6, using the same roll and
	 * front and bumper math as drawMidBike.
	 */
	private void drawFarBike(byte carIndex)
	{
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(RacingCanvas.cars[carIndex].steerAngle);
		RacingCanvas.cars[carIndex].transform.computeRight();
		RacingCanvas.cars[carIndex].frontX = RacingCanvas.cars[carIndex].transform.matrix[3] + (31F * RacingCanvas.cars[carIndex].transform.matrix[4]);
		RacingCanvas.cars[carIndex].frontY = RacingCanvas.cars[carIndex].transform.matrix[7] + (31F * RacingCanvas.cars[carIndex].transform.matrix[5]);
		RacingCanvas.cars[carIndex].frontZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (31F * RacingCanvas.cars[carIndex].transform.matrix[6]);
		RacingCanvas.cars[carIndex].bumperX = RacingCanvas.cars[carIndex].transform.matrix[3] + (RacingCanvas.cars[carIndex].transform.matrix[8] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[carIndex].bumperY = RacingCanvas.cars[carIndex].transform.matrix[7] + (RacingCanvas.cars[carIndex].transform.matrix[9] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[carIndex].bumperZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (RacingCanvas.cars[carIndex].transform.matrix[10] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[6] * 6F);
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		// The figure slot comes from the car, so different cars can show different figures.
		figures[RacingCanvas.cars[carIndex].spriteFigure].setTexture(textures[6]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[carIndex].spriteFigure], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
		
	}
	
	/**
	 * Full-detail car without tilt: three body-textured figures plus the animFrame figure. Figures
	 * 0 and 1 sit at the two wheelOffsets pairs on a copy turned by heading about X, the animFrame
	 * figure sits at the rolled car origin, and figure 2 sits 23.622 along up.
	 */
	private void drawBike(byte carIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(RacingCanvas.cars[carIndex].steerAngle);
		RacingCanvas.cars[carIndex].transform.computeRight();
		// The copy carries the heading turn; the car transform itself only gets the roll.
		matrix.copyFrom(RacingCanvas.cars[carIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[carIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		// The copy's own backup is separate from the car transform's backup, so restoring one
		// leaves the other alone.
		matrix.saveToBackup();
		matrix.matrix[3] += (wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[4]) + (wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8]);
		matrix.matrix[7] += (wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[5]) + (wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9]);
		matrix.matrix[11] += (wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[6]) + (wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		// Clears the first offset so figure 1 is offset from the turned base, not from figure 0's
		// spot.
		matrix.restoreFromBackup();
		matrix.matrix[3] += (wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[4]) + (wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8]);
		matrix.matrix[7] += (wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[5]) + (wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9]);
		matrix.matrix[11] += (wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[6]) + (wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		// The animFrame figure is drawn at the rolled car origin, without the heading turn.
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		// animFrame is read as a figure slot number and must name a loaded figure.
		figures[RacingCanvas.cars[carIndex].animFrame].setTexture(textures[RacingCanvas.cars[carIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[carIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		// Front and bumper are taken before the 23.622 shift below moves the translation.
		RacingCanvas.cars[carIndex].frontX = RacingCanvas.cars[carIndex].transform.matrix[3] + (31F * RacingCanvas.cars[carIndex].transform.matrix[4]);
		RacingCanvas.cars[carIndex].frontY = RacingCanvas.cars[carIndex].transform.matrix[7] + (31F * RacingCanvas.cars[carIndex].transform.matrix[5]);
		RacingCanvas.cars[carIndex].frontZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (31F * RacingCanvas.cars[carIndex].transform.matrix[6]);
		RacingCanvas.cars[carIndex].bumperX = RacingCanvas.cars[carIndex].transform.matrix[3] + (RacingCanvas.cars[carIndex].transform.matrix[8] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[carIndex].bumperY = RacingCanvas.cars[carIndex].transform.matrix[7] + (RacingCanvas.cars[carIndex].transform.matrix[9] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[carIndex].bumperZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (RacingCanvas.cars[carIndex].transform.matrix[10] * wheelOffsets[3]) + (RacingCanvas.cars[carIndex].transform.matrix[6] * 6F);
		// Shifts the translation 23.622 along the rolled up axis for figure 2; the restore at the
		// end undoes it.
		RacingCanvas.cars[carIndex].transform.matrix[3] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[4];
		RacingCanvas.cars[carIndex].transform.matrix[7] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[5];
		RacingCanvas.cars[carIndex].transform.matrix[11] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[6];
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		// Restores the transform saved at the start, clearing roll and shift.
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}
	
	/**
	 * Full-detail car during a slide: yaws by steerTable[slideTimer] about a pivot at
	 * wheelOffsets[1] along forward, as drawShadows does, then rolls by steerAngle. Every offset
	 * then subtracts wheelOffsets[1] along the new forward, so positions are measured from the
	 * swung car origin rather than from the pivot.
	 */
	private void drawSlidingBike(byte carIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		// Moves the translation to the pivot before the yaw.
		RacingCanvas.cars[carIndex].transform.matrix[3] += wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8];
		RacingCanvas.cars[carIndex].transform.matrix[7] += wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9];
		RacingCanvas.cars[carIndex].transform.matrix[11] += wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10];
		// Same steerTable lookup and surfaceType 2 mirror as in drawShadows, keeping body and
		// shadow aligned.
		byte steer = steerTable[RacingCanvas.cars[carIndex].slideTimer];
		if(RacingCanvas.cars[carIndex].surfaceType == 2)
			steer = (byte) -steer;
		RacingCanvas.cars[carIndex].transform.rotateAroundY(steer);
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(RacingCanvas.cars[carIndex].steerAngle);
		RacingCanvas.cars[carIndex].transform.computeRight();
		// The copy adds the heading turn for figures 0 and 1.
		matrix.copyFrom(RacingCanvas.cars[carIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[carIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		matrix.saveToBackup();
		// The translation already sits at the pivot, which is wheelOffsets[1] forward, so figure 0
		// needs only its up offset.
		matrix.matrix[3] += wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[4];
		matrix.matrix[7] += wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[5];
		matrix.matrix[11] += wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[6];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		matrix.restoreFromBackup();
		// Figure 1's forward offset is reduced by the pivot distance, placing it at
		// wheelOffsets[3] from the swung car origin.
		matrix.matrix[3] += wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[4] + (wheelOffsets[3] - wheelOffsets[1]) * RacingCanvas.cars[carIndex].transform.matrix[8];
		matrix.matrix[7] += wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[5] + (wheelOffsets[3] - wheelOffsets[1]) * RacingCanvas.cars[carIndex].transform.matrix[9];
		matrix.matrix[11] += wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[6] + (wheelOffsets[3] - wheelOffsets[1]) * RacingCanvas.cars[carIndex].transform.matrix[10];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		// Front point: 31 along up from the swung car origin.
		RacingCanvas.cars[carIndex].frontX = RacingCanvas.cars[carIndex].transform.matrix[3] + (31F * RacingCanvas.cars[carIndex].transform.matrix[4]) - 
				(wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8]);
		RacingCanvas.cars[carIndex].frontY = RacingCanvas.cars[carIndex].transform.matrix[7] + (31F * RacingCanvas.cars[carIndex].transform.matrix[5]) - 
				(wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9]);
		RacingCanvas.cars[carIndex].frontZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (31F * RacingCanvas.cars[carIndex].transform.matrix[6]) - 
				(wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10]);
		// Bumper point: wheelOffsets[3] forward from the swung car origin plus 6 up.
		RacingCanvas.cars[carIndex].bumperX = RacingCanvas.cars[carIndex].transform.matrix[3] + (RacingCanvas.cars[carIndex].transform.matrix[8] * (wheelOffsets[3] - wheelOffsets[1])) + (RacingCanvas.cars[carIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[carIndex].bumperY = RacingCanvas.cars[carIndex].transform.matrix[7] + (RacingCanvas.cars[carIndex].transform.matrix[9] * (wheelOffsets[3] - wheelOffsets[1])) + (RacingCanvas.cars[carIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[carIndex].bumperZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (RacingCanvas.cars[carIndex].transform.matrix[10] * (wheelOffsets[3] - wheelOffsets[1])) + (RacingCanvas.cars[carIndex].transform.matrix[6] * 6F);
		// Figure 2's position: swung car origin plus 23.622 along up.
		RacingCanvas.cars[carIndex].transform.matrix[3] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[4] - wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[8];
		RacingCanvas.cars[carIndex].transform.matrix[7] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[5] - wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[9];
		RacingCanvas.cars[carIndex].transform.matrix[11] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[6] - wheelOffsets[1] * RacingCanvas.cars[carIndex].transform.matrix[10];
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		// Removes the up shift and leaves the translation on the swung car origin, where the
		// animFrame figure is drawn.
		RacingCanvas.cars[carIndex].transform.matrix[3] -= 23.622F * RacingCanvas.cars[carIndex].transform.matrix[4];
		RacingCanvas.cars[carIndex].transform.matrix[7] -= 23.622F * RacingCanvas.cars[carIndex].transform.matrix[5];
		RacingCanvas.cars[carIndex].transform.matrix[11] -= 23.622F * RacingCanvas.cars[carIndex].transform.matrix[6];
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[RacingCanvas.cars[carIndex].animFrame].setTexture(textures[RacingCanvas.cars[carIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[carIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		// Restores the transform saved at the start, clearing yaw, roll and all shifts.
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	/**
	 * Full-detail variant of drawBike that pitches by -boostCount about a pivot at wheelOffsets[3]
	 * along forward, as drawMidBikeWheelie does. Offsets are measured from the pivot, then
	 * corrected back to the pitched car origin.
	 */
	private void drawWheelieBike(byte carIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[carIndex].transform.saveToBackup();
		// Moves to the pivot so the pitch turns the car about that point.
		RacingCanvas.cars[carIndex].transform.matrix[3] += wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8];
		RacingCanvas.cars[carIndex].transform.matrix[7] += wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9];
		RacingCanvas.cars[carIndex].transform.matrix[11] += wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10];
		RacingCanvas.cars[carIndex].transform.rotateAroundX(-RacingCanvas.cars[carIndex].boostCount);
		RacingCanvas.cars[carIndex].transform.normalizeUp();
		RacingCanvas.cars[carIndex].transform.rotateAroundZ(RacingCanvas.cars[carIndex].steerAngle);
		RacingCanvas.cars[carIndex].transform.computeRight();
		matrix.copyFrom(RacingCanvas.cars[carIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[carIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[carIndex].bodyTexture]);
		matrix.saveToBackup();
		// Figure 0's forward offset is wheelOffsets[1] minus the pivot distance, because the
		// translation already sits at the pivot.
		matrix.matrix[3] += (wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[4]) + ((wheelOffsets[1] - wheelOffsets[3]) * RacingCanvas.cars[carIndex].transform.matrix[8]);
		matrix.matrix[7] += (wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[5]) + ((wheelOffsets[1] - wheelOffsets[3]) * RacingCanvas.cars[carIndex].transform.matrix[9]);
		matrix.matrix[11] += (wheelOffsets[0] * RacingCanvas.cars[carIndex].transform.matrix[6]) + ((wheelOffsets[1] - wheelOffsets[3]) * RacingCanvas.cars[carIndex].transform.matrix[10]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		matrix.restoreFromBackup();
		// Figure 1 is placed right at the pivot apart from its up offset wheelOffsets[2].
		matrix.matrix[3] += (wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[4]);
		matrix.matrix[7] += (wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[5]);
		matrix.matrix[11] += (wheelOffsets[2] * RacingCanvas.cars[carIndex].transform.matrix[6]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		// The front point is taken from the pitched car origin, one pivot distance back along
		// forward.
		RacingCanvas.cars[carIndex].frontX = RacingCanvas.cars[carIndex].transform.matrix[3] + (31F * RacingCanvas.cars[carIndex].transform.matrix[4]) - 
			(wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8]);
		RacingCanvas.cars[carIndex].frontY = RacingCanvas.cars[carIndex].transform.matrix[7] + (31F * RacingCanvas.cars[carIndex].transform.matrix[5]) - 
			(wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9]);
		RacingCanvas.cars[carIndex].frontZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (31F * RacingCanvas.cars[carIndex].transform.matrix[6]) - 
			(wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10]);
		RacingCanvas.cars[carIndex].bumperX = RacingCanvas.cars[carIndex].transform.matrix[3] + (RacingCanvas.cars[carIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[carIndex].bumperY = RacingCanvas.cars[carIndex].transform.matrix[7] + (RacingCanvas.cars[carIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[carIndex].bumperZ = RacingCanvas.cars[carIndex].transform.matrix[11] + (RacingCanvas.cars[carIndex].transform.matrix[6] * 6F);
		// Figure 2 goes 23.622 along up from the pitched car origin.
		RacingCanvas.cars[carIndex].transform.matrix[3] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[4] - wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[8];
		RacingCanvas.cars[carIndex].transform.matrix[7] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[5] - wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[9];
		RacingCanvas.cars[carIndex].transform.matrix[11] += 23.622F * RacingCanvas.cars[carIndex].transform.matrix[6] - wheelOffsets[3] * RacingCanvas.cars[carIndex].transform.matrix[10];
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		// Removes the up shift and leaves the translation on the pitched car origin for the
		// animFrame figure.
		RacingCanvas.cars[carIndex].transform.matrix[3] -= 23.622F * RacingCanvas.cars[carIndex].transform.matrix[4];
		RacingCanvas.cars[carIndex].transform.matrix[7] -= 23.622F * RacingCanvas.cars[carIndex].transform.matrix[5];
		RacingCanvas.cars[carIndex].transform.matrix[11] -= 23.622F * RacingCanvas.cars[carIndex].transform.matrix[6];
		setViewTransform(RacingCanvas.cars[carIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[RacingCanvas.cars[carIndex].animFrame].setTexture(textures[RacingCanvas.cars[carIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[carIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[carIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	/**
	 * Draws the scenery objects in the current list whose layer entry in drawLayers is 2.
	 * sceneryLists holds, at sceneryOffset, a count followed by that many object numbers; each
	 * object is 7 values in sceneryObjects: kind, position x, y, z, then forward x, y, z in fixed
	 * point with 16384 as 1.0.
	 */
	private void drawSpritesLayer2()
	{
		// The list's first value is its length; example: a count of 3 is followed by three object
		// numbers.
		short objectCount = RacingCanvas.sceneryLists[RacingCanvas.sceneryOffset];
		int offset;
		short spriteKind;
		Matrix4 matrix;
		(matrix = new Matrix4()).setIdentity();
		
		for(int i=0; i< objectCount; i++)
		{
			// Object number times 7 gives the object's start; example: object 3 starts at 21.
			offset = RacingCanvas.sceneryLists[RacingCanvas.sceneryOffset + 1 + i] * 7;
			spriteKind = RacingCanvas.sceneryObjects[offset];
			// drawLayers holds two bytes per kind: the layer (0, 1 or 2) and the texture slot.
			if(Constants.drawLayers[spriteKind * 2] == 2)
			{
				matrix.matrix[3] = RacingCanvas.sceneryObjects[offset + 1];
				matrix.matrix[7] = RacingCanvas.sceneryObjects[offset + 2];
				matrix.matrix[11] = RacingCanvas.sceneryObjects[offset + 3];
				// Example: a stored 16384 becomes 1.0 and -8192 becomes -0.5.
				matrix.matrix[8] = RacingCanvas.sceneryObjects[offset + 4] / 16384F;
				matrix.matrix[9] = RacingCanvas.sceneryObjects[offset + 5] / 16384F;
				matrix.matrix[10] = RacingCanvas.sceneryObjects[offset + 6] / 16384F;
				matrix.computeRight();
				setViewTransform(matrix);
				cameraLayout.setAffineTrans(affineTrans);
				// Second byte of the kind's pair: the texture slot used for this kind.
				byte spriteIdx = Constants.drawLayers[(spriteKind << 1) + 1];
				// Scenery figures are stored from slot circuitPieces on, one per kind; drawFigure
				// is used here instead of the queued renderFigure.
				figures[spriteKind + RacingCanvas.circuitPieces].setTexture(textures[spriteIdx]);
				graphics3D.drawFigure(figures[spriteKind + RacingCanvas.circuitPieces], 64, 80, cameraLayout, smoothEffect);
			}
		}
		
	}

	/**
	 * Same scan of the current scenery list, drawing only kinds whose layer entry is 0; render
	 * calls it after layer 2, so these cover layer 2 objects.
	 */
	private void drawSpritesLayer0()
		{
			short objectCount = RacingCanvas.sceneryLists[RacingCanvas.sceneryOffset];
			int offset;
			short spriteKind;
			Matrix4 matrix;
			(matrix = new Matrix4()).setIdentity();
			
			for(int i=0; i< objectCount; i++)
			{
				offset = RacingCanvas.sceneryLists[RacingCanvas.sceneryOffset + 1 + i] * 7;
				spriteKind = RacingCanvas.sceneryObjects[offset];
				if(Constants.drawLayers[spriteKind * 2] == 0)
				{
					matrix.matrix[3] = RacingCanvas.sceneryObjects[offset + 1];
					matrix.matrix[7] = RacingCanvas.sceneryObjects[offset + 2];
					matrix.matrix[11] = RacingCanvas.sceneryObjects[offset + 3];
					matrix.matrix[8] = RacingCanvas.sceneryObjects[offset + 4] / 16384F;
					matrix.matrix[9] = RacingCanvas.sceneryObjects[offset + 5] / 16384F;
					matrix.matrix[10] = RacingCanvas.sceneryObjects[offset + 6] / 16384F;
					matrix.computeRight();
					setViewTransform(matrix);
					cameraLayout.setAffineTrans(affineTrans);
					byte spriteIdx = Constants.drawLayers[(spriteKind << 1) + 1];
					figures[spriteKind + RacingCanvas.circuitPieces].setTexture(textures[spriteIdx]);
					graphics3D.drawFigure(figures[spriteKind + RacingCanvas.circuitPieces], 64, 80, cameraLayout, smoothEffect);
				}
			}
			
		}
	
		/**
		 * Same scan again, drawing only layer-1 kinds, after layers 2 and 0 and before shadows and
		 * bikes.
		 */
		private void drawSpritesLayer1()
		{
			short objectCount = RacingCanvas.sceneryLists[RacingCanvas.sceneryOffset];
			int offset;
			short spriteKind;
			Matrix4 matrix;
			(matrix = new Matrix4()).setIdentity();
			
			for(int i=0; i< objectCount; i++)
			{
				offset = RacingCanvas.sceneryLists[RacingCanvas.sceneryOffset + 1 + i] * 7;
				spriteKind = RacingCanvas.sceneryObjects[offset];
				if(Constants.drawLayers[spriteKind * 2] == 1)
				{
					matrix.matrix[3] = RacingCanvas.sceneryObjects[offset + 1];
					matrix.matrix[7] = RacingCanvas.sceneryObjects[offset + 2];
					matrix.matrix[11] = RacingCanvas.sceneryObjects[offset + 3];
					matrix.matrix[8] = RacingCanvas.sceneryObjects[offset + 4] / 16384F;
					matrix.matrix[9] = RacingCanvas.sceneryObjects[offset + 5] / 16384F;
					matrix.matrix[10] = RacingCanvas.sceneryObjects[offset + 6] / 16384F;
					matrix.computeRight();
					setViewTransform(matrix);
					cameraLayout.setAffineTrans(affineTrans);
					byte spriteIdx = Constants.drawLayers[(spriteKind << 1) + 1];
					figures[spriteKind + RacingCanvas.circuitPieces].setTexture(textures[spriteIdx]);
					graphics3D.drawFigure(figures[spriteKind + RacingCanvas.circuitPieces], 64, 80, cameraLayout, smoothEffect);
				}
			}
			
		}
}
