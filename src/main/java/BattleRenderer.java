import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleRenderer implements Constants
{
	public Graphics3D graphics3D;
	public FigureLayout cameraLayout;
	public FigureLayout parallelLayout;
	public AffineTrans affineTrans;
	public Figure[] figures;
	public Texture[] textures;
	private byte figureCount;
	private byte textureCount;
	
	public static Effect3D smoothEffect = new Effect3D(null, 0, true , null);
	private int[] shadowBounds = new int[]{ 256, 128, 0, 0, 0, 126, 63, 0 };
	private int renderFlags = 83890176;
	public static Effect3D flatEffect = new Effect3D(null, 0, false , null);
	
	public BattleRenderer()
	{
		this.graphics3D = new Graphics3D();
		this.parallelLayout = new FigureLayout();
		this.parallelLayout.setParallelSize(128, 160);
		this.cameraLayout = new FigureLayout();
		this.affineTrans = new AffineTrans();
		this.figures = new Figure[110];
		this.figureCount = 0;
		this.textures = new Texture[8];
		this.textureCount = 0;
	}

	public final void loadTextures(String path, short count, short startIndex)
	{
		short textureIndex;
		byte[] buffer = new byte[1];
		if(startIndex != -1)
		{
			textureIndex = startIndex;
		} else
		{
			textureIndex = (short) textureCount;
			textureCount += count;
		}
		InputStream txtFile = getClass().getResourceAsStream(path);
		try
		{
			for (int k = 0; k < count; k++)
			{
				// Each texture name ends with CR LF
				String str = "";
				do
				{
					txtFile.read(buffer);
					if(buffer[0] != '\r')
					{
						str = str + new String(buffer);
					} else
					{
						break;
					}
				} while(true);
				txtFile.skip(1L);
				System.gc();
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

	public final short loadFigures(String path, short count, short skipCount, short startIndex)
	{
		int j;
		short k;
		if(startIndex != -1)
		{
			k = startIndex;
		} else
		{
			k = (short) figureCount;
			figureCount += count;
		}
		try
		{
			InputStream resourceStream = getClass().getResourceAsStream(path);
			DataInputStream dataInputStream = new DataInputStream(resourceStream);
			for (int i = 0; i < skipCount; i++)
			{
				j = dataInputStream.readInt();
				dataInputStream.skip(j);
			}
			for (int i = 0; i < count; i++)
			{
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
		return k;		
	}

	private void setViewTransform(Matrix4 modelMatrix)
	{
		affineTrans.m00 = (int)((RacingCanvas.camera.matrix.matrix[0] * modelMatrix.matrix[0] + RacingCanvas.camera.matrix.matrix[4] * modelMatrix.matrix[1] + RacingCanvas.camera.matrix.matrix[8] * modelMatrix.matrix[2]) * 4096.0F);
		affineTrans.m01 = (int)((RacingCanvas.camera.matrix.matrix[0] * modelMatrix.matrix[4] + RacingCanvas.camera.matrix.matrix[4] * modelMatrix.matrix[5] + RacingCanvas.camera.matrix.matrix[8] * modelMatrix.matrix[6]) * 4096.0F);
		affineTrans.m02 = (int)((RacingCanvas.camera.matrix.matrix[0] * modelMatrix.matrix[8] + RacingCanvas.camera.matrix.matrix[4] * modelMatrix.matrix[9] + RacingCanvas.camera.matrix.matrix[8] * modelMatrix.matrix[10]) * 4096.0F);
		affineTrans.m10 = (int)((RacingCanvas.camera.matrix.matrix[1] * modelMatrix.matrix[0] + RacingCanvas.camera.matrix.matrix[5] * modelMatrix.matrix[1] + RacingCanvas.camera.matrix.matrix[9] * modelMatrix.matrix[2]) * 4096.0F);
		affineTrans.m11 = (int)((RacingCanvas.camera.matrix.matrix[1] * modelMatrix.matrix[4] + RacingCanvas.camera.matrix.matrix[5] * modelMatrix.matrix[5] + RacingCanvas.camera.matrix.matrix[9] * modelMatrix.matrix[6]) * 4096.0F);
		affineTrans.m12 = (int)((RacingCanvas.camera.matrix.matrix[1] * modelMatrix.matrix[8] + RacingCanvas.camera.matrix.matrix[5] * modelMatrix.matrix[9] + RacingCanvas.camera.matrix.matrix[9] * modelMatrix.matrix[10]) * 4096.0F);
		affineTrans.m20 = (int)((RacingCanvas.camera.matrix.matrix[2] * modelMatrix.matrix[0] + RacingCanvas.camera.matrix.matrix[6] * modelMatrix.matrix[1] + RacingCanvas.camera.matrix.matrix[10] * modelMatrix.matrix[2]) * 4096.0F);
		affineTrans.m21 = (int)((RacingCanvas.camera.matrix.matrix[2] * modelMatrix.matrix[4] + RacingCanvas.camera.matrix.matrix[6] * modelMatrix.matrix[5] + RacingCanvas.camera.matrix.matrix[10] * modelMatrix.matrix[6]) * 4096.0F);
		affineTrans.m22 = (int)((RacingCanvas.camera.matrix.matrix[2] * modelMatrix.matrix[8] + RacingCanvas.camera.matrix.matrix[6] * modelMatrix.matrix[9] + RacingCanvas.camera.matrix.matrix[10] * modelMatrix.matrix[10]) * 4096.0F);
		float posX = modelMatrix.matrix[3] - RacingCanvas.camera.matrix.matrix[3];
		float posY = modelMatrix.matrix[7] - RacingCanvas.camera.matrix.matrix[7];
		float posZ = modelMatrix.matrix[11] - RacingCanvas.camera.matrix.matrix[11];
		
		affineTrans.m03 = (int)(RacingCanvas.camera.matrix.matrix[0] * posX + RacingCanvas.camera.matrix.matrix[4] * posY + RacingCanvas.camera.matrix.matrix[8] * posZ + 0.5F);
		affineTrans.m13 = (int)(RacingCanvas.camera.matrix.matrix[1] * posX + RacingCanvas.camera.matrix.matrix[5] * posY + RacingCanvas.camera.matrix.matrix[9] * posZ + 0.5F);
		affineTrans.m23 = (int)(RacingCanvas.camera.matrix.matrix[2] * posX + RacingCanvas.camera.matrix.matrix[6] * posY + RacingCanvas.camera.matrix.matrix[10] * posZ + 0.5F);
	}

	public final void render(Graphics graphics)
	{
		graphics3D.bind(graphics);
		drawBackground(graphics);
		cameraLayout.setPerspective(RacingCanvas.camera.viewMode, RacingCanvas.camera.smoothing, RacingCanvas.camera.followMode);
		drawSpritesLayer2();
		drawSpritesLayer0();
		drawSpritesLayer1();
		drawUnitBodies();
		drawAllUnits();
		graphics3D.release(graphics);
	}

	private void drawBackground(Graphics graphics)
	{
		// Scroll the sky by the camera's heading and pitch
		int skyX = shadowBounds[0] / 2;
		int skyY = shadowBounds[1] / 3;
		float len = (float)Math.sqrt(RacingCanvas.camera.matrix.matrix[8] * RacingCanvas.camera.matrix.matrix[8] + RacingCanvas.camera.matrix.matrix[10] * RacingCanvas.camera.matrix.matrix[10]);
		if(len != 0.0F)
		{
			float u;
			if((u = RacingCanvas.camera.matrix.matrix[10] / len) < 0.0F)
				u = -u;

			float v;
			if((v = RacingCanvas.camera.matrix.matrix[8] / len) < 0.0F)
				v = -v;

			float dist = (float)Math.sqrt(v * v + (u - 1.0F) * (u - 1.0F));
			float angle = dist * 90.0F / (dist + (float)Math.sqrt(u * u + (v - 1.0F) * (v - 1.0F)));
			if(RacingCanvas.camera.matrix.matrix[10] < 0.0F)
				angle = 180.0F - angle;

			if(RacingCanvas.camera.matrix.matrix[8] < 0.0F)
				angle = 360.0F - angle;

			skyX += (int)(angle * shadowBounds[0] / 360.0F * 4.0F) % shadowBounds[0];
			if((len = (float)Math.sqrt(RacingCanvas.camera.matrix.matrix[8] * RacingCanvas.camera.matrix.matrix[8] + RacingCanvas.camera.matrix.matrix[9] * RacingCanvas.camera.matrix.matrix[9])) != 0.0F)
			{
				if((u = RacingCanvas.camera.matrix.matrix[8] / len) < 0.0F)
					u = -u;

				if((v = RacingCanvas.camera.matrix.matrix[9] / len) < 0.0F)
					v = -v;

				dist = (float)Math.sqrt(v * v + (u - 1.0F) * (u - 1.0F));
				angle = dist * 90.0F / (dist + (float)Math.sqrt(u * u + (v - 1.0F) * (v - 1.0F)));
				if(angle > 10.0F)
					angle = 10.0F;

				if(RacingCanvas.camera.matrix.matrix[9] > 0.0F)
					angle = -angle;

				skyY = (int)(skyY + (angle + 10.0F));
			}
		}
		graphics3D.renderPrimitives(textures[1], skyX, skyY, parallelLayout, flatEffect, renderFlags, 1, lightX, lightY, shadowBounds, skyShade);
		graphics3D.renderPrimitives(textures[1], skyX - shadowBounds[0], skyY, parallelLayout, flatEffect, renderFlags, 1, lightX, lightY, shadowBounds, skyShade);
		graphics.setColor(0x737373);
		skyY += shadowBounds[1] / 2;
		graphics.fillRect(0, skyY, 128, 160 - skyY);
		graphics3D.flush();
	}

	private void drawAllUnits()
	{
		for (int i = 0; i < RacingCanvas.activeCount; i++)
		{
			byte unitIndex = (byte)RacingCanvas.carOrder[(i << 1) + 1];
			if(RacingCanvas.qualifying != 1 || RacingCanvas.cars[unitIndex].controlType != 1)
			{
				if(RacingCanvas.cars[unitIndex].moveState == 5)
					drawSpecialUnit(unitIndex);
				else
				if(RacingCanvas.cars[unitIndex].spinMode == 2)
					drawInfantry(unitIndex);
				else
				if(RacingCanvas.cars[unitIndex].spinMode == 1)
				{
					if(RacingCanvas.cars[unitIndex].overtakeState != 9)
						drawReversedUnit(unitIndex);
					else
						drawBasicUnit(unitIndex);
				} else
				if(RacingCanvas.cars[unitIndex].slideTimer != 0 && RacingCanvas.cars[unitIndex].surfaceType != 0)
					drawWalkerFlipped(unitIndex);
				else
				if(RacingCanvas.cars[unitIndex].overtakeState != 9)
					drawReversedWalker(unitIndex);
				else
					drawWalkerUnit(unitIndex);
				drawEffects(unitIndex);
			}
		}
	}

	private void drawEffects(byte unitIndex)
	{
		if(RacingCanvas.cars[unitIndex].dustMode != 0)
		{
			for(int i=0; i <4; i++)
			{
				int attachmentId;
				if((attachmentId = (int)RacingCanvas.cars[unitIndex].dustParticles[i][0]) != -1)
				{
					affineTrans.setIdentity();
					float posX = RacingCanvas.cars[unitIndex].dustParticles[i][1] - RacingCanvas.camera.matrix.matrix[3];
					float posY = RacingCanvas.cars[unitIndex].dustParticles[i][2] - RacingCanvas.camera.matrix.matrix[7];
					float posZ = RacingCanvas.cars[unitIndex].dustParticles[i][3] - RacingCanvas.camera.matrix.matrix[11];
					affineTrans.m03 = (int)(RacingCanvas.camera.matrix.matrix[0] * posX + RacingCanvas.camera.matrix.matrix[4] * posY + RacingCanvas.camera.matrix.matrix[8] * posZ + 0.5F);
					affineTrans.m13 = (int)(RacingCanvas.camera.matrix.matrix[1] * posX + RacingCanvas.camera.matrix.matrix[5] * posY + RacingCanvas.camera.matrix.matrix[9] * posZ + 0.5F);
					affineTrans.m23 = (int)(RacingCanvas.camera.matrix.matrix[2] * posX + RacingCanvas.camera.matrix.matrix[6] * posY + RacingCanvas.camera.matrix.matrix[10] * posZ + 0.5F);
					int figureIndex;
					figures[figureIndex = 15 + RacingCanvas.cars[unitIndex].dustMode - 1].setTexture(textures[5]);
					cameraLayout.setAffineTrans(affineTrans);
					graphics3D.drawFigure(figures[figureIndex], 64, 80, cameraLayout, smoothEffect);
				}
			}
		}
		
	}

	private void drawSpecialUnit(byte unitIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.matrix[8] = RacingCanvas.cars[unitIndex].slideDirX;
		RacingCanvas.cars[unitIndex].transform.matrix[9] = RacingCanvas.cars[unitIndex].slideDirY;
		RacingCanvas.cars[unitIndex].transform.matrix[10] = RacingCanvas.cars[unitIndex].slideDirZ;
		RacingCanvas.cars[unitIndex].transform.normalizeForward();
		RacingCanvas.cars[unitIndex].transform.computeRight();
		float speed = 10F;

		if(RacingCanvas.cars[unitIndex].crashSide == 2)
			speed = -speed;

		RacingCanvas.cars[unitIndex].transform.rotateAxes(speed, false, true, false);
		if((speed = RacingCanvas.cars[unitIndex].speed - 2 * RacingCanvas.cars[unitIndex].crashTimer) < 0.0F)
			speed = 0.0F;

		RacingCanvas.cars[unitIndex].crashX += RacingCanvas.cars[unitIndex].transform.matrix[8] * speed;
		RacingCanvas.cars[unitIndex].crashY += RacingCanvas.cars[unitIndex].transform.matrix[9] * speed;
		RacingCanvas.cars[unitIndex].crashZ += RacingCanvas.cars[unitIndex].transform.matrix[10] * speed;
		RacingCanvas.cars[unitIndex].transform.matrix[3] = RacingCanvas.cars[unitIndex].crashX;
		RacingCanvas.cars[unitIndex].transform.matrix[7] = RacingCanvas.cars[unitIndex].crashY;
		RacingCanvas.cars[unitIndex].transform.matrix[11] = RacingCanvas.cars[unitIndex].crashZ;
		speed = 90F;

		if(RacingCanvas.cars[unitIndex].crashSide == 2)
			speed = -speed;

		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(speed);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		matrix.copyFrom(RacingCanvas.cars[unitIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[unitIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		matrix.saveToBackup();
		matrix.matrix[3] += wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[4] + wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		matrix.matrix[7] += wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[5] + wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		matrix.matrix[11] += wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[6] + wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		matrix.restoreFromBackup();
		matrix.matrix[3] += wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[4] + wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		matrix.matrix[7] += wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[5] + wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		matrix.matrix[11] += wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[6] + wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		RacingCanvas.cars[unitIndex].transform.matrix[8] = RacingCanvas.cars[unitIndex].slideDirX;
		RacingCanvas.cars[unitIndex].transform.matrix[9] = RacingCanvas.cars[unitIndex].slideDirY;
		RacingCanvas.cars[unitIndex].transform.matrix[10] = RacingCanvas.cars[unitIndex].slideDirZ;
		RacingCanvas.cars[unitIndex].transform.normalizeForward();
		RacingCanvas.cars[unitIndex].transform.computeRight();
		float trailSpeed = 15F;

		if(RacingCanvas.cars[unitIndex].crashSide == 2)
			trailSpeed = -trailSpeed;

		RacingCanvas.cars[unitIndex].transform.rotateAxes(trailSpeed, false, true, false);
		if((trailSpeed = RacingCanvas.cars[unitIndex].speed - 2.5F * RacingCanvas.cars[unitIndex].crashTimer) < 0.0F)
			trailSpeed = 0.0F;
		
		RacingCanvas.cars[unitIndex].spinX += RacingCanvas.cars[unitIndex].transform.matrix[8] * trailSpeed;
		RacingCanvas.cars[unitIndex].spinY += RacingCanvas.cars[unitIndex].transform.matrix[9] * trailSpeed;
		RacingCanvas.cars[unitIndex].spinZ += RacingCanvas.cars[unitIndex].transform.matrix[10] * trailSpeed;
		RacingCanvas.cars[unitIndex].transform.matrix[3] = RacingCanvas.cars[unitIndex].spinX;
		RacingCanvas.cars[unitIndex].transform.matrix[7] = RacingCanvas.cars[unitIndex].spinY;
		RacingCanvas.cars[unitIndex].transform.matrix[11] = RacingCanvas.cars[unitIndex].spinZ;
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[17].setTexture(textures[RacingCanvas.cars[unitIndex].wheelTexture]);
		graphics3D.renderFigure(figures[17], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	private void drawUnitBodies()
	{
		for (int i=0; i< RacingCanvas.activeCount; i++)
		{
			byte unitBody = (byte)RacingCanvas.carOrder[(i << 1) + 1];
			if((RacingCanvas.qualifying != 1 || RacingCanvas.cars[unitBody].controlType != 1) && RacingCanvas.cars[unitBody].spinMode != 2 && RacingCanvas.cars[unitBody].moveState != 5)
			{
				if(RacingCanvas.cars[unitBody].slideTimer != 0 && RacingCanvas.cars[unitBody].surfaceType != 0)
				{
					RacingCanvas.cars[unitBody].transform.saveToBackup();
					RacingCanvas.cars[unitBody].transform.matrix[3] += wheelOffsets[1] * RacingCanvas.cars[unitBody].transform.matrix[8];
					RacingCanvas.cars[unitBody].transform.matrix[7] += wheelOffsets[1] * RacingCanvas.cars[unitBody].transform.matrix[9];
					RacingCanvas.cars[unitBody].transform.matrix[11] += wheelOffsets[1] * RacingCanvas.cars[unitBody].transform.matrix[10];
					byte steer = steerTable[RacingCanvas.cars[unitBody].slideTimer];
					if(RacingCanvas.cars[unitBody].surfaceType == 2)
						steer = (byte) -steer;
					RacingCanvas.cars[unitBody].transform.rotateAroundY(steer);
					RacingCanvas.cars[unitBody].transform.computeRight();
					RacingCanvas.cars[unitBody].transform.matrix[3] -= (wheelOffsets[1] * RacingCanvas.cars[unitBody].transform.matrix[8]);
					RacingCanvas.cars[unitBody].transform.matrix[7] -= (wheelOffsets[1] * RacingCanvas.cars[unitBody].transform.matrix[9]);
					RacingCanvas.cars[unitBody].transform.matrix[11] -= (wheelOffsets[1] * RacingCanvas.cars[unitBody].transform.matrix[10]);
					setViewTransform(RacingCanvas.cars[unitBody].transform);
					RacingCanvas.cars[unitBody].transform.restoreFromBackup();
				} else
						setViewTransform(RacingCanvas.cars[unitBody].transform);
				cameraLayout.setAffineTrans(affineTrans);
				figures[3].setTexture(textures[5]);
				graphics3D.drawFigure(figures[3], 64, 80, cameraLayout, smoothEffect);
			}
		}
		
	}

	private void drawBasicUnit(byte unitIndex)
	{
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(RacingCanvas.cars[unitIndex].steerAngle);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		RacingCanvas.cars[unitIndex].frontX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[4]);
		RacingCanvas.cars[unitIndex].frontY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[5]);
		RacingCanvas.cars[unitIndex].frontZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[6]);
		RacingCanvas.cars[unitIndex].bumperX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (RacingCanvas.cars[unitIndex].transform.matrix[8] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[unitIndex].bumperY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (RacingCanvas.cars[unitIndex].transform.matrix[9] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[unitIndex].bumperZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (RacingCanvas.cars[unitIndex].transform.matrix[10] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[6] * 6F);
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[5].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		graphics3D.renderFigure(figures[5], 64, 80, cameraLayout, smoothEffect);
		figures[0 + RacingCanvas.cars[unitIndex].animFrame].setTexture(textures[RacingCanvas.cars[unitIndex].wheelTexture]);
		graphics3D.renderFigure(figures[0 + RacingCanvas.cars[unitIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	private void drawReversedUnit(byte unitIndex)
	{
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.matrix[3] += wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		RacingCanvas.cars[unitIndex].transform.matrix[7] += wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		RacingCanvas.cars[unitIndex].transform.matrix[11] += wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		RacingCanvas.cars[unitIndex].transform.rotateAroundX(-RacingCanvas.cars[unitIndex].boostCount);
		RacingCanvas.cars[unitIndex].transform.normalizeUp();
		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(RacingCanvas.cars[unitIndex].steerAngle);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		RacingCanvas.cars[unitIndex].frontX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[4]) - (wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8]);
		RacingCanvas.cars[unitIndex].frontY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[5]) - (wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9]);
		RacingCanvas.cars[unitIndex].frontZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[6]) - (wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10]);
		RacingCanvas.cars[unitIndex].bumperX = RacingCanvas.cars[unitIndex].transform.matrix[3] + RacingCanvas.cars[unitIndex].transform.matrix[4] * 6F;
		RacingCanvas.cars[unitIndex].bumperY = RacingCanvas.cars[unitIndex].transform.matrix[7] + RacingCanvas.cars[unitIndex].transform.matrix[5] * 6F;
		RacingCanvas.cars[unitIndex].bumperZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + RacingCanvas.cars[unitIndex].transform.matrix[6] * 6F;
		RacingCanvas.cars[unitIndex].transform.matrix[3] -= wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		RacingCanvas.cars[unitIndex].transform.matrix[7] -= wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		RacingCanvas.cars[unitIndex].transform.matrix[11] -= wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[5].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		graphics3D.renderFigure(figures[5], 64, 80, cameraLayout, smoothEffect);
		figures[0 + RacingCanvas.cars[unitIndex].animFrame].setTexture(textures[RacingCanvas.cars[unitIndex].wheelTexture]);
		graphics3D.renderFigure(figures[0 + RacingCanvas.cars[unitIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}
	
	private void drawInfantry(byte unitIndex)
	{
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(RacingCanvas.cars[unitIndex].steerAngle);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		RacingCanvas.cars[unitIndex].frontX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[4]);
		RacingCanvas.cars[unitIndex].frontY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[5]);
		RacingCanvas.cars[unitIndex].frontZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[6]);
		RacingCanvas.cars[unitIndex].bumperX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (RacingCanvas.cars[unitIndex].transform.matrix[8] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[unitIndex].bumperY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (RacingCanvas.cars[unitIndex].transform.matrix[9] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[unitIndex].bumperZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (RacingCanvas.cars[unitIndex].transform.matrix[10] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[6] * 6F);
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[RacingCanvas.cars[unitIndex].spriteFigure].setTexture(textures[6]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[unitIndex].spriteFigure], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
		
	}
	
	private void drawWalkerUnit(byte unitIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(RacingCanvas.cars[unitIndex].steerAngle);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		matrix.copyFrom(RacingCanvas.cars[unitIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[unitIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		matrix.saveToBackup();
		matrix.matrix[3] += (wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[4]) + (wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[8]);
		matrix.matrix[7] += (wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[5]) + (wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[9]);
		matrix.matrix[11] += (wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[6]) + (wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[10]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		matrix.restoreFromBackup();
		matrix.matrix[3] += (wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[4]) + (wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8]);
		matrix.matrix[7] += (wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[5]) + (wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9]);
		matrix.matrix[11] += (wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[6]) + (wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[RacingCanvas.cars[unitIndex].animFrame].setTexture(textures[RacingCanvas.cars[unitIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[unitIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].frontX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[4]);
		RacingCanvas.cars[unitIndex].frontY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[5]);
		RacingCanvas.cars[unitIndex].frontZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[6]);
		RacingCanvas.cars[unitIndex].bumperX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (RacingCanvas.cars[unitIndex].transform.matrix[8] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[unitIndex].bumperY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (RacingCanvas.cars[unitIndex].transform.matrix[9] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[unitIndex].bumperZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (RacingCanvas.cars[unitIndex].transform.matrix[10] * wheelOffsets[3]) + (RacingCanvas.cars[unitIndex].transform.matrix[6] * 6F);
		RacingCanvas.cars[unitIndex].transform.matrix[3] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[4];
		RacingCanvas.cars[unitIndex].transform.matrix[7] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[5];
		RacingCanvas.cars[unitIndex].transform.matrix[11] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[6];
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}
	
	private void drawWalkerFlipped(byte unitIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.matrix[3] += wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		RacingCanvas.cars[unitIndex].transform.matrix[7] += wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		RacingCanvas.cars[unitIndex].transform.matrix[11] += wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		byte steer = steerTable[RacingCanvas.cars[unitIndex].slideTimer];
		if(RacingCanvas.cars[unitIndex].surfaceType == 2)
			steer = (byte) -steer;
		RacingCanvas.cars[unitIndex].transform.rotateAroundY(steer);
		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(RacingCanvas.cars[unitIndex].steerAngle);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		matrix.copyFrom(RacingCanvas.cars[unitIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[unitIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		matrix.saveToBackup();
		matrix.matrix[3] += wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[4];
		matrix.matrix[7] += wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[5];
		matrix.matrix[11] += wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[6];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		matrix.restoreFromBackup();
		matrix.matrix[3] += wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[4] + (wheelOffsets[3] - wheelOffsets[1]) * RacingCanvas.cars[unitIndex].transform.matrix[8];
		matrix.matrix[7] += wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[5] + (wheelOffsets[3] - wheelOffsets[1]) * RacingCanvas.cars[unitIndex].transform.matrix[9];
		matrix.matrix[11] += wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[6] + (wheelOffsets[3] - wheelOffsets[1]) * RacingCanvas.cars[unitIndex].transform.matrix[10];
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].frontX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[4]) - 
				(wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[8]);
		RacingCanvas.cars[unitIndex].frontY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[5]) - 
				(wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[9]);
		RacingCanvas.cars[unitIndex].frontZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[6]) - 
				(wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[10]);
		RacingCanvas.cars[unitIndex].bumperX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (RacingCanvas.cars[unitIndex].transform.matrix[8] * (wheelOffsets[3] - wheelOffsets[1])) + (RacingCanvas.cars[unitIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[unitIndex].bumperY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (RacingCanvas.cars[unitIndex].transform.matrix[9] * (wheelOffsets[3] - wheelOffsets[1])) + (RacingCanvas.cars[unitIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[unitIndex].bumperZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (RacingCanvas.cars[unitIndex].transform.matrix[10] * (wheelOffsets[3] - wheelOffsets[1])) + (RacingCanvas.cars[unitIndex].transform.matrix[6] * 6F);
		RacingCanvas.cars[unitIndex].transform.matrix[3] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[4] - wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		RacingCanvas.cars[unitIndex].transform.matrix[7] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[5] - wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		RacingCanvas.cars[unitIndex].transform.matrix[11] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[6] - wheelOffsets[1] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.matrix[3] -= 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[4];
		RacingCanvas.cars[unitIndex].transform.matrix[7] -= 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[5];
		RacingCanvas.cars[unitIndex].transform.matrix[11] -= 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[6];
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[RacingCanvas.cars[unitIndex].animFrame].setTexture(textures[RacingCanvas.cars[unitIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[unitIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	private void drawReversedWalker(byte unitIndex)
	{
		Matrix4 matrix = new Matrix4();
		RacingCanvas.cars[unitIndex].transform.saveToBackup();
		RacingCanvas.cars[unitIndex].transform.matrix[3] += wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		RacingCanvas.cars[unitIndex].transform.matrix[7] += wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		RacingCanvas.cars[unitIndex].transform.matrix[11] += wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		RacingCanvas.cars[unitIndex].transform.rotateAroundX(-RacingCanvas.cars[unitIndex].boostCount);
		RacingCanvas.cars[unitIndex].transform.normalizeUp();
		RacingCanvas.cars[unitIndex].transform.rotateAroundZ(RacingCanvas.cars[unitIndex].steerAngle);
		RacingCanvas.cars[unitIndex].transform.computeRight();
		matrix.copyFrom(RacingCanvas.cars[unitIndex].transform);
		matrix.rotateAroundX(RacingCanvas.cars[unitIndex].heading);
		matrix.normalizeUp();
		figures[0].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[1].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		figures[2].setTexture(textures[RacingCanvas.cars[unitIndex].bodyTexture]);
		matrix.saveToBackup();
		matrix.matrix[3] += (wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[4]) + ((wheelOffsets[1] - wheelOffsets[3]) * RacingCanvas.cars[unitIndex].transform.matrix[8]);
		matrix.matrix[7] += (wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[5]) + ((wheelOffsets[1] - wheelOffsets[3]) * RacingCanvas.cars[unitIndex].transform.matrix[9]);
		matrix.matrix[11] += (wheelOffsets[0] * RacingCanvas.cars[unitIndex].transform.matrix[6]) + ((wheelOffsets[1] - wheelOffsets[3]) * RacingCanvas.cars[unitIndex].transform.matrix[10]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[0], 64, 80, cameraLayout, smoothEffect);
		matrix.restoreFromBackup();
		matrix.matrix[3] += (wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[4]);
		matrix.matrix[7] += (wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[5]);
		matrix.matrix[11] += (wheelOffsets[2] * RacingCanvas.cars[unitIndex].transform.matrix[6]);
		setViewTransform(matrix);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[1], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].frontX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[4]) - 
			(wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8]);
		RacingCanvas.cars[unitIndex].frontY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[5]) - 
			(wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9]);
		RacingCanvas.cars[unitIndex].frontZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (31F * RacingCanvas.cars[unitIndex].transform.matrix[6]) - 
			(wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10]);
		RacingCanvas.cars[unitIndex].bumperX = RacingCanvas.cars[unitIndex].transform.matrix[3] + (RacingCanvas.cars[unitIndex].transform.matrix[4] * 6F);
		RacingCanvas.cars[unitIndex].bumperY = RacingCanvas.cars[unitIndex].transform.matrix[7] + (RacingCanvas.cars[unitIndex].transform.matrix[5] * 6F);
		RacingCanvas.cars[unitIndex].bumperZ = RacingCanvas.cars[unitIndex].transform.matrix[11] + (RacingCanvas.cars[unitIndex].transform.matrix[6] * 6F);
		RacingCanvas.cars[unitIndex].transform.matrix[3] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[4] - wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[8];
		RacingCanvas.cars[unitIndex].transform.matrix[7] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[5] - wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[9];
		RacingCanvas.cars[unitIndex].transform.matrix[11] += 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[6] - wheelOffsets[3] * RacingCanvas.cars[unitIndex].transform.matrix[10];
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		graphics3D.renderFigure(figures[2], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.matrix[3] -= 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[4];
		RacingCanvas.cars[unitIndex].transform.matrix[7] -= 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[5];
		RacingCanvas.cars[unitIndex].transform.matrix[11] -= 23.622F * RacingCanvas.cars[unitIndex].transform.matrix[6];
		setViewTransform(RacingCanvas.cars[unitIndex].transform);
		cameraLayout.setAffineTrans(affineTrans);
		figures[RacingCanvas.cars[unitIndex].animFrame].setTexture(textures[RacingCanvas.cars[unitIndex].wheelTexture]);
		graphics3D.renderFigure(figures[RacingCanvas.cars[unitIndex].animFrame], 64, 80, cameraLayout, smoothEffect);
		RacingCanvas.cars[unitIndex].transform.restoreFromBackup();
		graphics3D.flush();
	}

	private void drawSpritesLayer2()
	{
		short objectCount = RacingCanvas.trackPoints[RacingCanvas.reserved];
		int offset;
		short spriteKind;
		Matrix4 matrix;
		(matrix = new Matrix4()).setIdentity();
		
		for(int i=0; i< objectCount; i++)
		{
			offset = RacingCanvas.trackPoints[RacingCanvas.reserved + 1 + i] * 7;
			spriteKind = RacingCanvas.trackSpecial[offset];
			if(Constants.drawLayers[spriteKind * 2] == 2)
			{
				matrix.matrix[3] = RacingCanvas.trackSpecial[offset + 1];
				matrix.matrix[7] = RacingCanvas.trackSpecial[offset + 2];
				matrix.matrix[11] = RacingCanvas.trackSpecial[offset + 3];
				matrix.matrix[8] = (float)RacingCanvas.trackSpecial[offset + 4] / 16384F;
				matrix.matrix[9] = (float)RacingCanvas.trackSpecial[offset + 5] / 16384F;
				matrix.matrix[10] = (float)RacingCanvas.trackSpecial[offset + 6] / 16384F;
				matrix.computeRight();
				setViewTransform(matrix);
				cameraLayout.setAffineTrans(affineTrans);
				byte spriteIdx = Constants.drawLayers[(spriteKind << 1) + 1];
				figures[spriteKind + RacingCanvas.circuitPieces].setTexture(textures[spriteIdx]);
				graphics3D.drawFigure(figures[spriteKind + RacingCanvas.circuitPieces], 64, 80, cameraLayout, smoothEffect);
			}
		}
		
	}

	private void drawSpritesLayer0()
		{
			short objectCount = RacingCanvas.trackPoints[RacingCanvas.reserved];
			int offset;
			short spriteKind;
			Matrix4 matrix;
			(matrix = new Matrix4()).setIdentity();
			
			for(int i=0; i< objectCount; i++)
			{
				offset = RacingCanvas.trackPoints[RacingCanvas.reserved + 1 + i] * 7;
				spriteKind = RacingCanvas.trackSpecial[offset];
				if(Constants.drawLayers[spriteKind * 2] == 0)
				{
					matrix.matrix[3] = RacingCanvas.trackSpecial[offset + 1];
					matrix.matrix[7] = RacingCanvas.trackSpecial[offset + 2];
					matrix.matrix[11] = RacingCanvas.trackSpecial[offset + 3];
					matrix.matrix[8] = (float)RacingCanvas.trackSpecial[offset + 4] / 16384F;
					matrix.matrix[9] = (float)RacingCanvas.trackSpecial[offset + 5] / 16384F;
					matrix.matrix[10] = (float)RacingCanvas.trackSpecial[offset + 6] / 16384F;
					matrix.computeRight();
					setViewTransform(matrix);
					cameraLayout.setAffineTrans(affineTrans);
					byte spriteIdx = Constants.drawLayers[(spriteKind << 1) + 1];
					figures[spriteKind + RacingCanvas.circuitPieces].setTexture(textures[spriteIdx]);
					graphics3D.drawFigure(figures[spriteKind + RacingCanvas.circuitPieces], 64, 80, cameraLayout, smoothEffect);
				}
			}
			
		}
	
		private void drawSpritesLayer1()
		{
			short objectCount = RacingCanvas.trackPoints[RacingCanvas.reserved];
			int offset;
			short spriteKind;
			Matrix4 matrix;
			(matrix = new Matrix4()).setIdentity();
			
			for(int i=0; i< objectCount; i++)
			{
				offset = RacingCanvas.trackPoints[RacingCanvas.reserved + 1 + i] * 7;
				spriteKind = RacingCanvas.trackSpecial[offset];
				if(Constants.drawLayers[spriteKind * 2] == 1)
				{
					matrix.matrix[3] = RacingCanvas.trackSpecial[offset + 1];
					matrix.matrix[7] = RacingCanvas.trackSpecial[offset + 2];
					matrix.matrix[11] = RacingCanvas.trackSpecial[offset + 3];
					matrix.matrix[8] = (float)RacingCanvas.trackSpecial[offset + 4] / 16384F;
					matrix.matrix[9] = (float)RacingCanvas.trackSpecial[offset + 5] / 16384F;
					matrix.matrix[10] = (float)RacingCanvas.trackSpecial[offset + 6] / 16384F;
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
