/*
 * Loads M3G textures and meshes from resource streams into fixed arrays, then draws each frame: a
 * scrolling sky background, static sprites, car shadows and the cars themselves. Loading must come
 * first. loadTextures fills textures and backgroundImage, setupBackground hands that image to the
 * Background, and loadMeshes fills meshes and returns the first slot it used. render binds
 * Graphics3D to the given Graphics, sets the camera held by GameView.view, draws the passes in a
 * fixed order and releases the target. Every mesh built here shares one Appearance object, so each
 * draw routine sets the texture and compositing mode right before it renders, and several routines
 * write positions back into the cars in GameView.cars.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Implementing GameData is what lets the unqualified wheelOffsets and steerTable below resolve,
 * since neither is declared in this class.
 */
public final class SpriteSheet implements GameData {
  /**
   * Builds the rendering objects once and reads no resources, so meshes and textures stay null
   * until the load methods run.
   */
  public SpriteSheet() {
    this.angleSteps = (short)128;
    this.graphics3D = Graphics3D.getInstance();
    this.background = new Background();
    this.polygonMode = new PolygonMode();
    this.appearance = new Appearance();
    this.alphaBlend = new CompositingMode();
    // In M3G, blending value 64 is CompositingMode.ALPHA and value 68 is CompositingMode.REPLACE.
    this.alphaBlend.setBlending(CompositingMode.ALPHA);
    this.replaceBlend = new CompositingMode();
    this.replaceBlend.setBlending(CompositingMode.REPLACE);
    // Capacity is mesh slots 0..109 and texture slots 0..7. An index past these throws inside the
    // load methods' try blocks and ends that load silently.
    this.meshes = new Mesh[110];
    this.meshCount = (byte)0;
    this.textures = new Texture2D[8];
    this.textureCount = (byte)0;
  }

  /**
   * Reads n image file names from the text resource f, one per line ending in carriage return plus
   * line feed. Each name is turned into an Image2D loaded from the resource root. When i is -1,
   * loading appends after earlier textures and advances textureCount by n. Any other i writes from
   * that fixed slot and leaves textureCount alone. Any exception ends loading quietly, and entries
   * read before it are kept.
   */
  public final void loadTextures(String f, short n, short i) {
    // Names are read one byte at a time, and each byte becomes a String in the platform default
    // encoding.
    byte[] buffer = new byte[1];
    
    short startIndex;    
    if (i != -1) {
      startIndex = i;
    } else {
      startIndex = (short)this.textureCount;
      // Example: with 3 textures already loaded and n = 4, startIndex is 3 and textureCount
      // becomes 7. Slot 4 is still never written, because entry 1 goes to the background.
      this.textureCount += n;
    }

    InputStream is = this.getClass().getResourceAsStream(f);
    
    try {
      // The parameter i is reused as the entry counter from here on, so its original value
      // survives only in startIndex.
      for (i = 0; i < n; i++) {
        
        String fileName = "";
        for (;;) {
          // Bytes are collected until a carriage return, and that byte is not added to the name.
          is.read(buffer);
          if (buffer[0] == '\r') {
            break;
          }
          fileName += new String(buffer);
        }
        // Skips the line feed after the carriage return, so the next name starts at its first
        // character.
        is.skip(1L);

        Image2D img;
        // the second entry is the background image, not a texture
        if (i == 1)  {
          // Loaded as RGB with no alpha, and no texture slot is written for this entry.
          img = new Image2D(
            Image2D.RGB,
            Image.createImage("/" + fileName));
            this.backgroundImage = img;
        }
        else {
          // Texture entries keep an alpha channel (RGBA), which the ALPHA compositing used for
          // markers, shadows and icons blends with.
          img = new Image2D(
            Image2D.RGBA,
            Image.createImage("/" + fileName));
            
          Texture2D tex = new Texture2D(img);
          // The slot is startIndex plus the entry's position in the list. For example, startIndex
          // 3 with entries 0, 2 and 3 fills slots 3, 5 and 6.
          this.textures[startIndex + i] = tex;
        }
      }
      is.close();

    }
    catch (Exception ex) {
      // A failed read or image creation leaves this entry and all later ones unloaded, while
      // textureCount has already been advanced.
      return;
    }
  }

  /**
   * Reads a binary mesh pack from resource f, discards the first s records, then builds n Mesh
   * objects into slots starting at startIndex and returns it. The slot choice works as in
   * loadTextures: i == -1 appends after meshCount and advances it by n, and any other i is the
   * fixed first slot. Any exception stops loading silently and still returns startIndex.
   */
  public final short loadMeshes(String f, short n, short s, short i) {
    
    short startIndex;
    if (i != -1) {
      startIndex = i;
    } else {
      startIndex = (short)this.meshCount;
      // Example: meshCount 20 with n = 10 returns 20 and leaves meshCount at 30. meshCount is a
      // byte, so the running total must stay below 128.
      this.meshCount += n;
    }

    try {
    
      DataInputStream dis = new DataInputStream(
        this.getClass().getResourceAsStream(f));
        // Every mesh gets this one PolygonMode, with flat shading and no perspective-correct
        // texturing, configured once before any mesh is built.
        this.polygonMode.setPerspectiveCorrectionEnable(false);
        this.polygonMode.setShading(PolygonMode.SHADE_FLAT);

      // Each discarded record still costs its marker byte, and a marker of -1 means nothing else
      // follows for that record.
      for (i = 0; i < s; i++) {
        byte t = dis.readByte();
        if (t == -1) {
        continue;
        }
        short vc = dis.readShort();
        // Each skip counts 2 bytes per short: 3 position shorts and 2 UV shorts per vertex, plus 3
        // index shorts per triangle. With vc = 10 and tc = 4 the three skips are 60 + 40 + 24 =
        // 124 bytes.
        dis.readFully(new byte[vc * 3 * 2]); // positions lump
        dis.readFully(new byte[vc * 2 * 2]); // uv lump
        short tc = dis.readShort();
        dis.readFully(new byte[tc * 3 * 2]); // indices lump
      }

      // Each record read here is a marker byte, a vertex count, 3 position shorts per vertex, 2 UV
      // shorts per vertex, a triangle count, then 3 index shorts per triangle.
      for (i = 0; i < n; i++) {
        byte t = dis.readByte();
        // A -1 marker leaves its slot untouched but still uses up its index, so slot numbers stay
        // aligned with record numbers.
        if (t == -1) {
          continue;
        }
        VertexBuffer vb = new VertexBuffer();
        short vc = dis.readShort();

        short[] p = new short[vc * 3];
        for (int k = 0; k < (vc * 3); k++) {
          p[k] = dis.readShort();
        }

        // Positions are stored as 16-bit shorts (component size 2) and used unscaled, with scale
        // 1.0 and no bias.
        VertexArray va = new VertexArray(vc, 3, 2);
        va.set(0, vc, p);
        vb.setPositions(va, 1.0f, null);
          
        // Every mesh keeps a reference to this one object. Any later texture or compositing change
        // made through this.appearance therefore applies to every mesh built here.
        Appearance appearance = this.appearance;
        appearance.setPolygonMode(this.polygonMode);

        short[] u = new short[vc * 2];
        for (int k = 0; k < (vc * 2); k++) {
          u[k] = dis.readShort();
        }
          
        VertexArray uva = new VertexArray(vc, 2, 2);
        uva.set(0, vc, u);
          
        // Texture coordinates are fixed point with 16384 as 1.0, so a stored 8192 maps to 0.5 and
        // 16384 maps to the full texture extent.
        vb.setTexCoords(0, uva, 1f / 16384f, null);

        short tc = dis.readShort();

        int[] indices = new int[tc * 3];
        for (int k = 0; k < (tc * 3); k++) {
          // Indices are read as signed shorts, so usable vertex indices are 0..32767.
          indices[k] = dis.readShort();
        }

        // Each triangle becomes its own 3-index strip, which draws the data as a plain triangle
        // list. For example, tc = 2 gives an index array of length 6 and strip lengths {3, 3}.
        int[] stripLength = new int[tc];
        for (int k = 0; k < tc; k++) {
          stripLength[k] = 3;
        }

        TriangleStripArray strips = new TriangleStripArray(indices,
        stripLength);
        Mesh mesh = new Mesh(vb, strips, this.appearance);
        this.meshes[startIndex + i] = mesh;
      }

      dis.close();

    } catch (Exception ex) {}
    
    // Returned even when loading stopped part-way, so the result does not tell the caller whether
    // the slots were filled.
    return startIndex;
  }
  
  /**
   * Must run after loadTextures has set backgroundImage. Image modes 33 and 32 are
   * Background.REPEAT horizontally and Background.BORDER vertically, so the sky wraps sideways and
   * the fill color shows above and below it. The 104x104 crop is replaced by drawBackground
   * whenever the camera orientation gives a usable heading.
   */
  public final void setupBackground() {
    try {
      this.background.setImage(this.backgroundImage);
      this.background.setImageMode(33, 32);
      this.background.setColor(4473924);
      this.background.setCrop(0, 0, 104, 104);
    } catch (Exception ex) {
      return;
    }
  }
  
  /**
   * bindTarget, here with the depth buffer enabled and no hints, must be matched by releaseTarget,
   * and all drawing happens between them. The viewport is 208x140, starting 30 pixels below the
   * top of the target. drawBackground must come first because its clear wipes the target, and then
   * sprites, shadows and cars are drawn on top.
   */
  public final void render(Graphics g) {
    this.graphics3D.bindTarget(g, true, 0);
    
    // The camera and its transform live on GameView.view and must be set before anything is
    // rendered.
    this.graphics3D.setCamera(GameView.view.camera, GameView.view.cameraTransform);
    
    this.graphics3D.setViewport(0, 30, 208, 140);
    this.drawBackground();
    this.drawSprites();
    this.drawShadows();
    this.drawBikes();
    this.graphics3D.releaseTarget();
  }
  
  // scrolls the sky image with the camera heading and pitch
  private void drawBackground() {
    // Heading and pitch are estimated from the orientation matrix without trigonometry. Each pair
    // of components is normalized, and the angle within a quadrant is approximated from its
    // distances to the two axis points. crop and d become the x and y of a 69x69 crop window on
    // the Background.
    int crop = 0;
    int v = 0;
    int d = 0;
    
    // This is the length of the pair (element 8, element 10). When it is 0 no crop is set, so the
    // background keeps the previous frame's window.
    float skyD = (float)Math.sqrt(
      GameView.view.orientation.matrix[8] *
      GameView.view.orientation.matrix[8] +
      GameView.view.orientation.matrix[10] *
      GameView.view.orientation.matrix[10]);

    if (skyD != 0.0f) {
      float skyX = GameView.view.orientation.matrix[10] / skyD;
      if (skyX < 0.0f) {
        skyX = -skyX;
      }
      float skyZ = GameView.view.orientation.matrix[8] / skyD;
      if (skyZ < 0.0f) {
        skyZ = -skyZ;
      }
      // f is the distance from (skyX, skyZ) to (1, 0) and g is the distance to (0, 1), so ax =
      // 90·f/(f+g) runs from 0 to 90. For example, (1, 0) gives 0, (0.707, 0.707) gives f = g and
      // so 45, and (0, 1) gives 90.
      float f = (float)Math.sqrt((skyX - 1.0f) * (skyX - 1.0f) +
      skyZ * skyZ);
      float g = (float)Math.sqrt((skyZ - 1.0f) * (skyZ - 1.0f) +
      skyX * skyX);
      float ax = (float)(f * 90.0f / (f + g));
      // The signs choose the quadrant. A negative element 10 mirrors ax to 180 - ax, and a
      // negative element 8 then mirrors it to 360 - ax, covering 0..360.
      if (GameView.view.orientation.matrix[10] < 0.0f) {
        ax = 180.0f - ax;
      }
      if (GameView.view.orientation.matrix[8] < 0.0f) {
        ax = 360.0f - ax;
      }
      // Every 90 units of ax scroll one full 128-pixel period. For example, ax 45 gives
      // 45·128/360·4 = 64, and ax 90 gives 128 % 128 = 0. The cast happens before the %, so crop
      // stays in 0..127.
      crop = 0 + (int)((ax * this.angleSteps) / 360.0f * 4.0f) % this.angleSteps;
  
      // Pitch uses the pair (element 8, element 9) in the same way, but only when that pair's
      // length is non-zero.
      skyD = (float)Math.sqrt(
        GameView.view.orientation.matrix[8] *
        GameView.view.orientation.matrix[8] +
        GameView.view.orientation.matrix[9] *
        GameView.view.orientation.matrix[9]);

      if (skyD != 0.0f) {
        float pitchX = GameView.view.orientation.matrix[8] / skyD;
        if (pitchX < 0.0f) {
          pitchX = -pitchX;
        }
        float pitchY = GameView.view.orientation.matrix[9] / skyD;
        if (pitchY < 0.0f) {
          pitchY = -pitchY;
        }
        float df = (float)Math.sqrt((pitchX - 1.0f) * (pitchX - 1.0f) +
          pitchY * pitchY);
        float dg = (float)Math.sqrt((pitchY - 1.0f) * (pitchY - 1.0f) +
          pitchX * pitchX);
        // The estimate is halved, then clamped to 10. For example, an estimate of 8 becomes 4, and
        // anything from 20 upward becomes 10.
        float ay = (float)(df * 90.0f / (df + dg));
        ay /= 2.0f;
        if (ay > 10.0f) {
          ay = 10.0f;
        }
  
        // A positive element 9 flips the sign, so ay ends in -10..10. For example, ay 4 with
        // element 9 above 0 gives -4 and d = 6.
        if (GameView.view.orientation.matrix[9] > 0.0f) {
          ay = -ay;
        }
        v = 0;
        // ay + 10 is truncated to int, so the vertical crop offset runs from 0 to 20, and v is
        // always 0 here.
        d = (int)(v + (ay + 10.0f));
        this.background.setCrop(crop, d, 69, 69);
      }
    }
    // Runs every frame, even when no new crop was computed, because this call is what clears the
    // target before the other passes draw.
    this.graphics3D.clear(this.background);
  }
  
  /**
   * Draws each car once in the order of GameView.carOrder. Its entries are pairs with the car
   * index in the odd slot, so entry i reads carOrder[2i + 1]. In game mode 1, retired cars are
   * skipped entirely, markers included.
   */
  private void drawBikes() {

    for (int i = 0; i < GameView.carCount; i++) {
      byte carIndex = (byte)GameView.carOrder[(i * 2) + 1];

      if (GameView.gameMode == 1 &&
        GameView.cars[carIndex].retired == 1) {
        continue;
      }

      // kind is tested before type, so a kind 5 car is always drawn crashed whatever its
      // type.
      if (GameView.cars[carIndex].kind == 5) {
        drawCrashedBike(carIndex);
      }
      else if (GameView.cars[carIndex].type == 2) {
        drawFarBike(carIndex);
      }
      else if (GameView.cars[carIndex].type == 1) {
        if (GameView.cars[carIndex].bodyType != 9) {
          drawMidBikeWheelie(carIndex);
        } else {
          drawMidBike(carIndex);
        }
      }
      else if ((GameView.cars[carIndex].steerIndex != 0) &&
        (GameView.cars[carIndex].steerSign != 0)) {
        // Reached only when both steerIndex and steerSign are non-zero, the same test drawShadows
        // uses to swing the shadow.
        drawSlidingBike(carIndex);
      }
      else if (GameView.cars[carIndex].bodyType != 9) {
        drawWheelieBike(carIndex);
      } else {
        drawBike(carIndex);
      }
      
      // Markers are drawn for every car that reached this point, after its body.
      drawMarkers(carIndex);
    }
  }
  
  /**
   * Draws up to four markers per car, each at the translation in markers[m][1..3] with no
   * rotation, using texture 5 with ALPHA compositing. A slot whose first value is -1 is empty.
   */
  private void drawMarkers(byte c) {
    Appearance appearance;

    if (GameView.cars[c].markerCount == 0) {
      return;
    }

    for (int m = 0; m < 4; m++) {
      int t = (int)GameView.cars[c].markers[m][0];
      if (t == -1) {
        continue;
      }
      this.transform.setIdentity();
      this.transform.postTranslate(GameView.cars[c].markers[m][1],
        GameView.cars[c].markers[m][2],
        GameView.cars[c].markers[m][3]);

      appearance = this.appearance;
      appearance.setCompositingMode(this.alphaBlend);
      // The mesh is chosen by markerCount, not by slot. One marker selects mesh 15, three select
      // mesh 17, and every marker on the car uses that same mesh.
      int i = 15 + GameView.cars[c].markerCount;
      i--;
      appearance.setTexture(0, textures[5]);
      meshes[i].setAppearance(0, appearance);
      graphics3D.render(meshes[i], this.transform);
    }
  }
  
  /**
   * Draws a kind 5 car and also moves it, so each call shifts both posX/Y/Z and wheelPosX/Y/Z. The
   * first half copies axisX/Y/Z into elements 8..10 of physics, applies rotateX by 10 (negated
   * when direction is 0) and steps pos. It then applies rotateY by 90 and draws meshes 0, 1 and 2
   * with the body texture. The second half rebuilds the axis, applies rotateX by 15, steps
   * wheelPos and draws mesh 17 with the wheel texture.
   */
  private void drawCrashedBike(byte c) {
    
    Appearance appearance;
    float g;
    Countdown m = new Countdown();
    
    GameView.cars[c].physics.push();

    GameView.cars[c].physics.matrix[8] = GameView.cars[c].axisX;
    GameView.cars[c].physics.matrix[9] = GameView.cars[c].axisY;
    GameView.cars[c].physics.matrix[10] = GameView.cars[c].axisZ;

    GameView.cars[c].physics.save();
    GameView.cars[c].physics.normalize();

    g = 10.0f;
    if (GameView.cars[c].direction == 0) {
      g = -g;
    }

    GameView.cars[c].physics.rotateX(g, false, true, false);

    // The step is speed minus twice the drag, floored at 0. For example, speed 5 with drag 1 moves
    // pos 3 units opposite the vector in elements 8..10, while drag 3 clamps the step to 0.
    g = (GameView.cars[c].speed - (2 * GameView.cars[c].drag));

    if (g < 0.0f) {
      g = 0.0f;
    }

    GameView.cars[c].posX -= GameView.cars[c].physics.matrix[8] * g;
    GameView.cars[c].posY -= GameView.cars[c].physics.matrix[9] * g;
    GameView.cars[c].posZ -= GameView.cars[c].physics.matrix[10] * g;
    
    // The stepped position goes into the translation elements, so the meshes drawn below follow
    // it.
    GameView.cars[c].physics.matrix[3] = GameView.cars[c].posX;
    GameView.cars[c].physics.matrix[7] = GameView.cars[c].posY;
    GameView.cars[c].physics.matrix[11] = GameView.cars[c].posZ;

    g = 90.0f;
    if (GameView.cars[c].direction == 0) {
      g = -g;
    }

    GameView.cars[c].physics.rotateY(g);
    GameView.cars[c].physics.normalize();

    // m takes the pose from physics, gets setBounds with the car's chassis, then apply(). Both
    // wheel offsets below are added on top of that result.
    m.copyFrom(GameView.cars[c].physics);
    m.setBounds(GameView.cars[c].chassis);
    m.apply();

    appearance = this.appearance;
    appearance.setCompositingMode(this.replaceBlend);
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);

    this.meshes[0].setAppearance(0, appearance);
    this.meshes[1].setAppearance(0, appearance);
    this.meshes[2].setAppearance(0, appearance);

    m.push();

    // The first offset is wheelOffsets[0] along elements 4..6 and -wheelOffsets[1] along elements
    // 8..10, both read from physics rather than m, and it places mesh 0.
    m.matrix[3] += wheelOffsets[0] * GameView.cars[c].physics.matrix[4] - wheelOffsets[1] * GameView.cars[c].physics.matrix[8];

    m.matrix[7] += wheelOffsets[0] * GameView.cars[c].physics.matrix[5] - wheelOffsets[1] * GameView.cars[c].physics.matrix[9];

    m.matrix[11] += wheelOffsets[0] * GameView.cars[c].physics.matrix[6] - wheelOffsets[1] * GameView.cars[c].physics.matrix[10];

    m.update();

    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[0], this.transform);

    // The second offset is added after m.pop(), paired with the m.push() above, and uses
    // wheelOffsets[2] and wheelOffsets[3] to place mesh 1.
    m.pop();

    m.matrix[3] += wheelOffsets[2] * GameView.cars[c].physics.matrix[4] - wheelOffsets[3] * GameView.cars[c].physics.matrix[8];

    m.matrix[7] += wheelOffsets[2] * GameView.cars[c].physics.matrix[5] - wheelOffsets[3] * GameView.cars[c].physics.matrix[9];

    m.matrix[11] += wheelOffsets[2] * GameView.cars[c].physics.matrix[6] - wheelOffsets[3] * GameView.cars[c].physics.matrix[10];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[1], this.transform);

    // Mesh 2 uses the physics pose itself rather than m.
    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    graphics3D.render(this.meshes[2], this.transform);
    GameView.cars[c].physics.pop();

    GameView.cars[c].physics.matrix[8] = GameView.cars[c].axisX;
    GameView.cars[c].physics.matrix[9] = GameView.cars[c].axisY;
    GameView.cars[c].physics.matrix[10] = GameView.cars[c].axisZ;

    GameView.cars[c].physics.save();
    GameView.cars[c].physics.normalize();
    g = 15.0f;
    if (GameView.cars[c].direction == 0) {
      g = -g;
    }

    GameView.cars[c].physics.rotateX(g, false, true, false);
    // The second step uses 2.5 times the drag, so speed 5 with drag 1 moves wheelPos 2.5 units.
    g = (GameView.cars[c].speed - (GameView.cars[c].drag * 2.5f));
    if (g < 0.0f) {
      g = 0.0f;
    }

    GameView.cars[c].wheelPosX -= GameView.cars[c].physics.matrix[8] * g;
    GameView.cars[c].wheelPosY -= GameView.cars[c].physics.matrix[9] * g;
    GameView.cars[c].wheelPosZ -= GameView.cars[c].physics.matrix[10] * g;

    GameView.cars[c].physics.matrix[3] = GameView.cars[c].wheelPosX;
    GameView.cars[c].physics.matrix[7] = GameView.cars[c].wheelPosY;
    GameView.cars[c].physics.matrix[11] = GameView.cars[c].wheelPosZ;

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);

    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].wheelTexture]);

    // Setting the wheel texture here comes after meshes 0..2 have already rendered with the body
    // texture, because they share the same Appearance.
    this.meshes[17].setAppearance(0, appearance);
    graphics3D.render(this.meshes[17], this.transform);

    GameView.cars[c].physics.pop();
  }

  /**
   * Draws mesh 3 with texture 5 and ALPHA compositing at each car's physics pose, using the same
   * order and retired skip as drawBikes. Far bikes (type 2) and crashed bikes (kind 5) get no shadow.
   * Because render calls this before drawBikes, shadows are already in the buffer when the
   * bodies are drawn.
   */
  private void drawShadows() {
    for (int i = 0; i < GameView.carCount; i++) {
      byte carIndex = (byte)GameView.carOrder[(i * 2) + 1];

      if (GameView.gameMode == 1 &&
      GameView.cars[carIndex].retired == 1) {
        continue;
      }

      if ((GameView.cars[carIndex].type == 2) ||
      GameView.cars[carIndex].kind == 5) {
        continue;
      }

      Appearance appearance = this.appearance;
      appearance.setCompositingMode(this.alphaBlend);
      appearance.setTexture(0, this.textures[5]);

      GameView.cars[carIndex].physics.push();

      // For a steered car the pose turns about a pivot wheelOffsets[1] units along -(elements
      // 8..10). The pose moves to the pivot, takes the steer step, renormalizes, then moves the
      // same distance along the new axis, so the pivot point stays fixed while the rest swings
      // around it.
      if ((GameView.cars[carIndex].steerIndex != 0) &&
        (GameView.cars[carIndex].steerSign != 0)) {

        GameView.cars[carIndex].physics.matrix[3] -= wheelOffsets[1] * GameView.cars[carIndex].physics.matrix[8];
        GameView.cars[carIndex].physics.matrix[7] -= wheelOffsets[1] * GameView.cars[carIndex].physics.matrix[9];
        GameView.cars[carIndex].physics.matrix[11] -= wheelOffsets[1] * GameView.cars[carIndex].physics.matrix[10];

        // steerTable maps steerIndex to a signed step. steerSign 2 negates it, and any other
        // non-zero sign keeps it.
        byte t = steerTable[GameView.cars[carIndex].steerIndex];
        if (GameView.cars[carIndex].steerSign == 2) {
          t = (byte)-t;
        }

        GameView.cars[carIndex].physics.applySteer(t);
        GameView.cars[carIndex].physics.normalize();

        GameView.cars[carIndex].physics.matrix[3] += wheelOffsets[1] * GameView.cars[carIndex].physics.matrix[8];
        GameView.cars[carIndex].physics.matrix[7] += wheelOffsets[1] * GameView.cars[carIndex].physics.matrix[9];
        GameView.cars[carIndex].physics.matrix[11] += wheelOffsets[1] * GameView.cars[carIndex].physics.matrix[10];
      }

      GameView.cars[carIndex].physics.update();
      this.transform.set(GameView.cars[carIndex].physics.matrix);
      graphics3D.render(this.meshes[3], this.transform);
      GameView.cars[carIndex].physics.pop();
    }
  }
  
  /**
   * Draws a type 1 car with bodyType 9. It rotates the pose by steering, records the nose and
   * shadow points on the car, then draws mesh 5 with the body texture and mesh wheelMesh with the
   * wheel texture at the same transform.
   */
  private void drawMidBike(byte c) {
    Appearance appearance;
    
    GameView.cars[c].physics.push();

    GameView.cars[c].physics.rotateY(GameView.cars[c].steering);
    GameView.cars[c].physics.normalize();

    // nosePos lies 31 units along elements 4..6 of the steered pose. The shadow point lies 6 units
    // along 4..6 and wheelOffsets[3] units along -(8..10). Both are written during drawing, so
    // readers see the pose of the last drawn frame.
    GameView.cars[c].nosePosX = GameView.cars[c].physics.matrix[3] + 31.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].nosePosY = GameView.cars[c].physics.matrix[7] + 31.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].nosePosZ = GameView.cars[c].physics.matrix[11] + 31.0f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].shadowX = GameView.cars[c].physics.matrix[3] - GameView.cars[c].physics.matrix[8] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].shadowY = GameView.cars[c].physics.matrix[7] - GameView.cars[c].physics.matrix[9] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].shadowZ = GameView.cars[c].physics.matrix[11] - GameView.cars[c].physics.matrix[10] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);
    appearance.setCompositingMode(this.replaceBlend);
    this.meshes[5].setAppearance(0, appearance);
    graphics3D.render(this.meshes[5], this.transform);

    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].wheelTexture]);

    this.meshes[0 + GameView.cars[c].wheelMesh].setAppearance(0, appearance);

    graphics3D.render(this.meshes[0 + GameView.cars[c].wheelMesh], this.transform);
    GameView.cars[c].physics.pop();
  }
  
  /**
   * Other type 1 cars pivot about the point wheelOffsets[3] units along -(elements 8..10). The
   * pose moves there, takes the tilt and the steering rotation, then moves back out along the
   * rotated axis.
   */
  private void drawMidBikeWheelie(byte c) {
    Appearance appearance;
    
    GameView.cars[c].physics.push();

    GameView.cars[c].physics.matrix[3] -= wheelOffsets[3] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].physics.matrix[7] -= wheelOffsets[3] * GameView.cars[c].physics.matrix[9];

    GameView.cars[c].physics.matrix[11] -= wheelOffsets[3] * GameView.cars[c].physics.matrix[10];

    GameView.cars[c].physics.setTilt(GameView.cars[c].tilt);
    GameView.cars[c].physics.apply();
    GameView.cars[c].physics.rotateY(GameView.cars[c].steering);
    GameView.cars[c].physics.normalize();
    GameView.cars[c].nosePosX = GameView.cars[c].physics.matrix[3] + (31.0f * GameView.cars[c].physics.matrix[4]) + (wheelOffsets[3] * GameView.cars[c].physics.matrix[8]);
    GameView.cars[c].nosePosY = GameView.cars[c].physics.matrix[7] + (31.0f * GameView.cars[c].physics.matrix[5]) + (wheelOffsets[3] * GameView.cars[c].physics.matrix[9]);
    GameView.cars[c].nosePosZ = GameView.cars[c].physics.matrix[11] + (31.0f * GameView.cars[c].physics.matrix[6]) + (wheelOffsets[3] * GameView.cars[c].physics.matrix[10]);
    // The shadow point is taken at the pivot plus 6 along elements 4..6, while nosePos adds the
    // pivot distance back along the rotated axis.
    GameView.cars[c].shadowX = GameView.cars[c].physics.matrix[3] + (6.0f * GameView.cars[c].physics.matrix[4]);

    GameView.cars[c].shadowY = GameView.cars[c].physics.matrix[7] + (6.0f * GameView.cars[c].physics.matrix[5]);
    GameView.cars[c].shadowZ = GameView.cars[c].physics.matrix[11] + (6.0f * GameView.cars[c].physics.matrix[6]);
    // Moving back out along the rotated axis is what makes tilt and steering turn the body about
    // the pivot instead of about its origin.
    GameView.cars[c].physics.matrix[3] += wheelOffsets[3 ] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].physics.matrix[7] += wheelOffsets[3 ] * GameView.cars[c].physics.matrix[9];
    GameView.cars[c].physics.matrix[11] += wheelOffsets[3] * GameView.cars[c].physics.matrix[10];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    appearance = this.appearance;
    appearance.setCompositingMode(this.replaceBlend);
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);
    this.meshes[5].setAppearance(0, appearance);

    graphics3D.render(this.meshes[5], this.transform);
    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].wheelTexture]);

    this.meshes[0 + GameView.cars[c].wheelMesh].setAppearance(0, appearance);
    graphics3D.render(this.meshes[0 + GameView.cars[c].wheelMesh], this.transform);

    GameView.cars[c].physics.pop();
  }
  
  /**
   * Uses the same pose and nose/shadow bookkeeping as drawMidBike, but draws only mesh iconMesh,
   * with texture 6 and ALPHA compositing and no wheel mesh.
   */
  private void drawFarBike(byte c) {
    Appearance appearance;
    
    GameView.cars[c].physics.push();

    GameView.cars[c].physics.rotateY(GameView.cars[c].steering);
    GameView.cars[c].physics.normalize();

    GameView.cars[c].nosePosX = GameView.cars[c].physics.matrix[3] + 31.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].nosePosY = GameView.cars[c].physics.matrix[7] + 31.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].nosePosZ = GameView.cars[c].physics.matrix[11] + 31.0f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].shadowX = GameView.cars[c].physics.matrix[3] - GameView.cars[c].physics.matrix[8] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].shadowY = GameView.cars[c].physics.matrix[7] - GameView.cars[c].physics.matrix[9] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].shadowZ = GameView.cars[c].physics.matrix[11] - GameView.cars[c].physics.matrix[10] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);

    appearance = this.appearance;
    appearance.setCompositingMode(this.alphaBlend);
    appearance.setTexture(0, this.textures[6]);
    this.meshes[GameView.cars[c].iconMesh].setAppearance(0, appearance);

    graphics3D.render(this.meshes[GameView.cars[c].iconMesh], this.transform);
    GameView.cars[c].physics.pop();
  }
  
  /**
   * Draws unsteered bodyType 9 cars that are not type 1 or 2. Meshes 0 and 1 come from m plus the
   * wheelOffsets pairs, the wheelMesh sits at the physics pose, and mesh 2 sits 23.622 units along
   * elements 4..6. The Appearance is shared and was last given the wheel texture, so mesh 2
   * gets the body texture back before it renders.
   */
  private void drawBike(byte c) {
    Appearance appearance;
    Countdown m = new Countdown();
    
    GameView.cars[c].physics.push();
    GameView.cars[c].physics.rotateY(GameView.cars[c].steering);
    GameView.cars[c].physics.normalize();

    m.copyFrom(GameView.cars[c].physics);
    m.setBounds(GameView.cars[c].chassis);
    m.apply();
    appearance = this.appearance;
    appearance.setCompositingMode(this.replaceBlend);
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);

    this.meshes[0].setAppearance(0, appearance);
    this.meshes[1].setAppearance(0, appearance);
    this.meshes[2].setAppearance(0, appearance);
    m.push();

    m.matrix[3] += wheelOffsets[0] * GameView.cars[c].physics.matrix[4] - wheelOffsets[1] * GameView.cars[c].physics.matrix[8];

    m.matrix[7] += wheelOffsets[0] * GameView.cars[c].physics.matrix[5] - wheelOffsets[1] * GameView.cars[c].physics.matrix[9];

    m.matrix[11] += wheelOffsets[0] * GameView.cars[c].physics.matrix[6] - wheelOffsets[1] * GameView.cars[c].physics.matrix[10];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[0], this.transform);

    m.pop();
    m.matrix[3] += wheelOffsets[2] * GameView.cars[c].physics.matrix[4] - wheelOffsets[3] * GameView.cars[c].physics.matrix[8];

    m.matrix[7] += wheelOffsets[2] * GameView.cars[c].physics.matrix[5] - wheelOffsets[3] * GameView.cars[c].physics.matrix[9];

    m.matrix[11] += wheelOffsets[2] * GameView.cars[c].physics.matrix[6] - wheelOffsets[3] * GameView.cars[c].physics.matrix[10];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[1], this.transform);

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].wheelTexture]);

    this.meshes[GameView.cars[c].wheelMesh].setAppearance(0, appearance);

    graphics3D.render(this.meshes[GameView.cars[c].wheelMesh], this.transform);
    // The nose and shadow points come from the unshifted physics pose, computed after the wheel
    // mesh is drawn.
    GameView.cars[c].physics.update();

    GameView.cars[c].nosePosX = GameView.cars[c].physics.matrix[3] + 31.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].nosePosY = GameView.cars[c].physics.matrix[7] + 31.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].nosePosZ = GameView.cars[c].physics.matrix[11] + 31.0f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].shadowX = GameView.cars[c].physics.matrix[3] - GameView.cars[c].physics.matrix[8] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].shadowY = GameView.cars[c].physics.matrix[7] - GameView.cars[c].physics.matrix[9] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].shadowZ = GameView.cars[c].physics.matrix[11] - GameView.cars[c].physics.matrix[10] * wheelOffsets[3] + 6.0f * GameView.cars[c].physics.matrix[6];

    // Only the final pop undoes this shift.
    GameView.cars[c].physics.matrix[3] += 23.622f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].physics.matrix[7] += 23.622f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].physics.matrix[11] += 23.622f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);
    graphics3D.render(this.meshes[2], this.transform);
    GameView.cars[c].physics.pop();
  }
    
  /**
   * Steered cars turn about the point wheelOffsets[1] units along -(elements 8..10), first by the
   * steer-table step and then by steering. Every part below is placed relative to that pivot. Mesh
   * 0 sits at the pivot plus wheelOffsets[0] along 4..6. Mesh 1 adds wheelOffsets[2] and moves a
   * further wheelOffsets[3] - wheelOffsets[1] along -(8..10).
   */
  private void drawSlidingBike(byte c) {
    Appearance appearance;
    Countdown m = new Countdown();

    GameView.cars[c].physics.push();
    GameView.cars[c].physics.matrix[3] -= wheelOffsets[1] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].physics.matrix[7] -= wheelOffsets[1] * GameView.cars[c].physics.matrix[9];

    GameView.cars[c].physics.matrix[11] -= wheelOffsets[1] * GameView.cars[c].physics.matrix[10];
    byte t = steerTable[GameView.cars[c].steerIndex];
    if (GameView.cars[c].steerSign == 2) {
      t = (byte)-t;
    }
    GameView.cars[c].physics.applySteer(t);
    GameView.cars[c].physics.rotateY(GameView.cars[c].steering);
    GameView.cars[c].physics.normalize();

    m.copyFrom(GameView.cars[c].physics);
    m.setBounds(GameView.cars[c].chassis);
    m.apply();
    appearance = this.appearance;
    appearance.setCompositingMode(this.replaceBlend);
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);

    this.meshes[0].setAppearance(0, appearance);
    this.meshes[1].setAppearance(0, appearance);
    this.meshes[2].setAppearance(0, appearance);
    m.push();

    m.matrix[3] += wheelOffsets[0] * GameView.cars[c].physics.matrix[4];
    m.matrix[7] += wheelOffsets[0] * GameView.cars[c].physics.matrix[5];
    m.matrix[11] += wheelOffsets[0] * GameView.cars[c].physics.matrix[6];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[0], this.transform);

    m.pop();
    m.matrix[3] += wheelOffsets[2] * GameView.cars[c].physics.matrix[4] - (wheelOffsets[3] - wheelOffsets[1]) * GameView.cars[c].physics.matrix[8];

    m.matrix[7] += wheelOffsets[2] * GameView.cars[c].physics.matrix[5] - (wheelOffsets[3] - wheelOffsets[1]) * GameView.cars[c].physics.matrix[9];

    m.matrix[11] += wheelOffsets[2] * GameView.cars[c].physics.matrix[6] - (wheelOffsets[3] - wheelOffsets[1]) * GameView.cars[c].physics.matrix[10];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[1], this.transform);

    GameView.cars[c].nosePosX = GameView.cars[c].physics.matrix[3] + 31.0f * GameView.cars[c].physics.matrix[4] + wheelOffsets[1] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].nosePosY = GameView.cars[c].physics.matrix[7] + 31.0f * GameView.cars[c].physics.matrix[5] + wheelOffsets[1] * GameView.cars[c].physics.matrix[9];
    GameView.cars[c].nosePosZ = GameView.cars[c].physics.matrix[11] + 31.0f * GameView.cars[c].physics.matrix[6] + wheelOffsets[1] * GameView.cars[c].physics.matrix[10];

    GameView.cars[c].shadowX = GameView.cars[c].physics.matrix[3] - GameView.cars[c].physics.matrix[8] * (wheelOffsets[3] - wheelOffsets[1]) + 6.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].shadowY = GameView.cars[c].physics.matrix[7] - GameView.cars[c].physics.matrix[9] * (wheelOffsets[3] - wheelOffsets[1]) + 6.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].shadowZ = GameView.cars[c].physics.matrix[11] - GameView.cars[c].physics.matrix[10] * (wheelOffsets[3] - wheelOffsets[1]) + 6.0f * GameView.cars[c].physics.matrix[6];

    // Trace with w = wheelOffsets[1]: after the pivot the pose sits at origin - w·a. Adding 23.622
    // and +w along the rotated axis a' draws mesh 2. Removing the 23.622 leaves origin - w·a +
    // w·a', which is where the wheel mesh is drawn.
    GameView.cars[c].physics.matrix[3] += 23.622f * GameView.cars[c].physics.matrix[4] + wheelOffsets[1] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].physics.matrix[7] += 23.622f * GameView.cars[c].physics.matrix[5] + wheelOffsets[1] * GameView.cars[c].physics.matrix[9];
    GameView.cars[c].physics.matrix[11] += 23.622f * GameView.cars[c].physics.matrix[6] + wheelOffsets[1] * GameView.cars[c].physics.matrix[10];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    graphics3D.render(this.meshes[2], this.transform);
    GameView.cars[c].physics.update();
    GameView.cars[c].physics.matrix[3] -= 23.622f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].physics.matrix[7] -= 23.622f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].physics.matrix[11] -= 23.622f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].wheelTexture]);

    this.meshes[GameView.cars[c].wheelMesh].setAppearance(0, appearance);

    graphics3D.render(this.meshes[GameView.cars[c].wheelMesh], this.transform);
    GameView.cars[c].physics.pop();
  }
  
  /**
   * Follows the layout of drawSlidingBike but pivots at wheelOffsets[3] and uses tilt instead of the
   * steer table. Mesh 0 moves a further wheelOffsets[1] - wheelOffsets[3] along -(8..10), and mesh
   * 1 moves only along 4..6.
   */
  private void drawWheelieBike(byte c) {
    Appearance appearance;
    Countdown m = new Countdown();

    GameView.cars[c].physics.push();
    GameView.cars[c].physics.matrix[3] -= wheelOffsets[3] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].physics.matrix[7] -= wheelOffsets[3] * GameView.cars[c].physics.matrix[9];

    GameView.cars[c].physics.matrix[11] -= wheelOffsets[3] * GameView.cars[c].physics.matrix[10];
    GameView.cars[c].physics.setTilt(GameView.cars[c].tilt);
    GameView.cars[c].physics.apply();
    GameView.cars[c].physics.rotateY(GameView.cars[c].steering);
    GameView.cars[c].physics.normalize();

    m.copyFrom(GameView.cars[c].physics);
    m.setBounds(GameView.cars[c].chassis);
    m.apply();
    appearance = this.appearance;
    appearance.setCompositingMode(this.replaceBlend);
    appearance.setTexture(0, this.textures[GameView.cars[c].bodyTexture]);

    this.meshes[0].setAppearance(0, appearance);
    this.meshes[1].setAppearance(0, appearance);
    this.meshes[2].setAppearance(0, appearance);
    m.push();

    m.matrix[3] += wheelOffsets[0] * GameView.cars[c].physics.matrix[4] - (wheelOffsets[1] - wheelOffsets[3]) * GameView.cars[c].physics.matrix[8];

    m.matrix[7] += wheelOffsets[0] * GameView.cars[c].physics.matrix[5] - (wheelOffsets[1] - wheelOffsets[3]) * GameView.cars[c].physics.matrix[9];

    m.matrix[11] += wheelOffsets[0] * GameView.cars[c].physics.matrix[6] - (wheelOffsets[1] - wheelOffsets[3]) * GameView.cars[c].physics.matrix[10];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[0], this.transform);

    m.pop();
    m.matrix[3] += wheelOffsets[2] * GameView.cars[c].physics.matrix[4];
    m.matrix[7] += wheelOffsets[2] * GameView.cars[c].physics.matrix[5];
    m.matrix[11] += wheelOffsets[2] * GameView.cars[c].physics.matrix[6];

    m.update();
    this.transform.set(m.matrix);
    graphics3D.render(this.meshes[1], this.transform);

    GameView.cars[c].nosePosX = GameView.cars[c].physics.matrix[3] + 31.0f * GameView.cars[c].physics.matrix[4] + wheelOffsets[3] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].nosePosY = GameView.cars[c].physics.matrix[7] + 31.0f * GameView.cars[c].physics.matrix[5] + wheelOffsets[3] * GameView.cars[c].physics.matrix[9];
    GameView.cars[c].nosePosZ = GameView.cars[c].physics.matrix[11] + 31.0f * GameView.cars[c].physics.matrix[6] + wheelOffsets[3] * GameView.cars[c].physics.matrix[10];

    // Unlike drawSlidingBike, the shadow point is the pivot itself plus 6 along elements 4..6.
    GameView.cars[c].shadowX = GameView.cars[c].physics.matrix[3] + 6.0f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].shadowY = GameView.cars[c].physics.matrix[7] + 6.0f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].shadowZ = GameView.cars[c].physics.matrix[11] + 6.0f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].physics.matrix[3] += 23.622f * GameView.cars[c].physics.matrix[4] + wheelOffsets[3] * GameView.cars[c].physics.matrix[8];
    GameView.cars[c].physics.matrix[7] += 23.622f * GameView.cars[c].physics.matrix[5] + wheelOffsets[3] * GameView.cars[c].physics.matrix[9];
    GameView.cars[c].physics.matrix[11] += 23.622f * GameView.cars[c].physics.matrix[6] + wheelOffsets[3] * GameView.cars[c].physics.matrix[10];
    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    graphics3D.render(this.meshes[2], this.transform);
    GameView.cars[c].physics.update();

    GameView.cars[c].physics.matrix[3] -= 23.622f * GameView.cars[c].physics.matrix[4];
    GameView.cars[c].physics.matrix[7] -= 23.622f * GameView.cars[c].physics.matrix[5];
    GameView.cars[c].physics.matrix[11] -= 23.622f * GameView.cars[c].physics.matrix[6];

    GameView.cars[c].physics.update();
    this.transform.set(GameView.cars[c].physics.matrix);
    appearance = this.appearance;
    appearance.setTexture(0, this.textures[GameView.cars[c].wheelTexture]);

    this.meshes[GameView.cars[c].wheelMesh].setAppearance(0, appearance);

    graphics3D.render(this.meshes[GameView.cars[c].wheelMesh], this.transform);
    GameView.cars[c].physics.pop();
  }
  
  /**
   * spriteData[spriteOffset] holds a count followed by that many sprite numbers. Number n selects
   * the 7-short record at spriteValues[7n], holding a mesh index, x, y, z and three direction
   * components. For example, sprite 3 reads spriteValues[21..27]. The mesh slot is the index plus
   * GameView.meshOffset, and the texture is GameData.textureIndex[2·index + 1].
   */
  private void drawSprites() {
    short i = GameView.spriteData[GameView.spriteOffset];
    Countdown m = new Countdown();
    // reset() runs only once. Each sprite overwrites elements 3, 7, 11 and 8..10, so the rest of m
    // is what reset and the earlier normalize() calls left.
    m.reset();

    for (int s = 0; s < i; s++) {
      int p = GameView.spriteData[GameView.spriteOffset + s + 1] * 7;
      short meshIndex = GameView.spriteValues[p];
      m.matrix[3] = GameView.spriteValues[p + 1];
      m.matrix[7] = GameView.spriteValues[p + 2];
      m.matrix[11] = GameView.spriteValues[p + 3];
      // The direction components are fixed point with 16384 as 1.0, so a stored 8192 becomes 0.5
      // before normalize().
      m.matrix[8] = (float)GameView.spriteValues[p + 4] / 16384.0f;
      m.matrix[9] = (float)GameView.spriteValues[p + 5] / 16384.0f;
      m.matrix[10] = (float)GameView.spriteValues[p + 6] / 16384.0f;
      m.normalize();
      // Meshes built by loadMeshes all hold the shared Appearance, so the texture and mode set
      // here affect them all.
      Appearance appearance = this.meshes[meshIndex + GameView.meshOffset].getAppearance(0);
      appearance.setCompositingMode(this.replaceBlend);
      byte textureIndex = GameData.textureIndex[(meshIndex * 2) + 1];
      appearance.setTexture(0, this.textures[textureIndex]);
      this.transform.set(m.matrix);
      graphics3D.render(this.meshes[meshIndex + GameView.meshOffset], this.transform);
    }
  }

  /**
   * The M3G singleton, taken from Graphics3D.getInstance().
   */
  public Graphics3D graphics3D;
  private PolygonMode polygonMode;
  private Background background;
  /**
   * Eight slots. Slot 5 serves markers and shadows and slot 6 serves icons, while the others are
   * reached through the cars' bodyTexture and wheelTexture or through GameData.textureIndex.
   */
  private Texture2D[] textures;
  /**
   * The next free mesh slot for appending loads. Because it is a byte, totals above 127 wrap.
   */
  private byte meshCount;
  private byte textureCount;
  /**
   * The single Appearance that every mesh points to, so a draw routine must set its texture and
   * mode before each render.
   */
  private Appearance appearance;
  /**
   * Blending 64, which is CompositingMode.ALPHA.
   */
  private CompositingMode alphaBlend;
  /**
   * Blending 68, which is CompositingMode.REPLACE.
   */
  private CompositingMode replaceBlend;
  /**
   * Fixed roles used here are slots 0–2 for car parts, 3 for shadows, 5 for bodies, 15 upward for
   * markers and 17 for the crashed rider. Each car's wheelMesh and iconMesh also index into this
   * array.
   */
  public Mesh[] meshes;
  public Image2D backgroundImage;
  /**
   * A scratch Transform reused by every render call, holding only the pose of the most recent
   * draw.
   */
  private Transform transform = new Transform();
  /**
   * The horizontal period of the sky scroll, in crop pixels.
   */
  private short angleSteps;
}
