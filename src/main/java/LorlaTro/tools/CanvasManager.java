/*
 * Draws a list of simple vector shapes (ellipses, rectangles, rounded rectangles, polylines and
 * text frames) inside a parent sprite, keeping each shape as an int array whose slots are
 * addressed by the index constants below. initCanvasManager must run first: it sizes each shape
 * array by type and gives each shape slots in shared colour, font, string and point tables, which
 * initParams and the setters then fill. drawCanvas clips to the parent's physical sprite and hands
 * each shape to its draw method, converting logical values to internal ones and offsetting by the
 * sprite position. The first setTransform or setParam copies the current shapes and points as
 * originals, and later transforms (a mirror and/or a counterclockwise rotation about the parent's
 * logical centre) are recomputed from those copies. resetToNew clears all state so a pooled
 * instance can be set up again.
 */
package LorlaTro.tools;

import java.lang.reflect.Array;

import platforms.Android.GLGraphicsEx;
import platforms.Android.GraphicsEx;
import platforms.Android.MovableSprite;
import platforms.base.GraphicFont;
import platforms.base.ResourceManager;

public final class CanvasManager implements ResourceManager.IPoolable {
  /**
   * A first colour component equal to this value makes the draw methods skip that fill or outline.
   */
  public static final int TRANSPARENT_COLOR = -1;
  private static final int SHAPE_INDEX = 0;
  private static final int TEXT_FONT_INDEX = 7;
  private static final int TEXT_INDEX = 8;
  /**
   * Shares slot 6 with BACKGROUND_COLOR_INDEX: a line has no background, so there the slot holds
   * the line's index into myLines.
   */
  private static final int POINTS_INDEX = 6;
  private static final int ELLIPSE_PARAMS_NUM = 7;
  public static final int XPOS_INDEX = 1;
  public static final int YPOS_INDEX = 2;
  public static final int WIDTH_INDEX = 3;
  public static final int HEIGHT_INDEX = 4;
  public static final int OUTLINE_COLOR_INDEX = 5;
  public static final int BACKGROUND_COLOR_INDEX = 6;
  /**
   * Shares slot 7 with TEXT_FONT_INDEX; the two are read only for different shape types, so they
   * never clash.
   */
  public static final int ROUNDED_RECT_RADIUS_INDEX = 7;
  public static final int TEXT_ALIGNMENT_INDEX = 9;
  public static final int TEXT_WRAP_INDEX = 10;
  /**
   * FONT_STYLE_INDEX and TEXT_ID lie past the end of every shape array; they serve only as keys in
   * initParams, which resolves them into myFonts and myStrings.
   */
  public static final int FONT_STYLE_INDEX = 11;
  public static final int TEXT_ID = 12;
  public static final int ELLIPSE = 0;
  public static final int RECTANGLE = 1;
  public static final int ROUNDED_RECTANGLE = 2;
  public static final int LINE = 3;
  public static final int TEXT_FRAME = 4;
  private static final int RECTANGLE_PARAMS_NUM = 7;
  private static final int ROUNDED_RECTANGLE_PARAMS_NUM = 8;
  /**
   * Eleven slots reach TEXT_WRAP_INDEX (10); seven cover slots 0 to 6 and eight add the
   * rounded-rectangle radius at 7.
   */
  private static final int TEXT_FRAME_PARAMS_NUM = 11;
  private static final int LINE_PARAMS_NUM = 7;
  /**
   * Stays true until initOriginalShapes has captured the untransformed shapes and points.
   */
  private boolean myIsFirstCoordinateBackup = true;
  /**
   * Starts at 0, and setParam takes 0 to mean there is no transform to reapply.
   */
  private int myCurrentTransformation = 0;
  /**
   * Rotation and mirror centre in logical units, set to half the parent's logical size when the
   * originals are captured.
   */
  int myRotationPointX;
  int myRotationPointY;
  private int[][] myShapes;
  /**
   * Untransformed copies of myShapes; setParam edits these and setTransform rebuilds myShapes from
   * them.
   */
  private int[][] myOriginalShapes;
  /**
   * One RGB triple per shape, found through the shape's OUTLINE_COLOR_INDEX slot.
   */
  private int[][] myOutlineColors;
  /**
   * One RGB triple per non-line shape, found through the shape's BACKGROUND_COLOR_INDEX slot.
   */
  private int[][] myBackgroundColors;
  private GraphicFont[] myFonts;
  private String[] myStrings;
  /**
   * Point lists for line shapes as flat x,y pairs in logical units, found through each line's
   * POINTS_INDEX slot.
   */
  private int[][] myLines;
  private int[][] myOriginalLines;
  private BasicSprite myFather;

  public static void initStrings() {
  }

  /**
   * Example: shapes {RECTANGLE, LINE, TEXT_FRAME} get outline slots 0, 1, 2; background slots 0
   * and 1 for the rectangle and the text frame; points slot 0 for the line; and font and text slot
   * 0 for the text frame.
   */
  public void initCanvasManager(BasicSprite father, int[] shapes) {
    this.myFather = father;
    int linesCounter = 0;
    int textFramesCounter = 0;
    int backgroundShapesCounter = 0;
    this.myShapes = new int[shapes.length][];

    int currentShape;
    for (int i = 0; i < shapes.length; ++i) {
      currentShape = shapes[i];
      // A type outside 0..4 leaves the entry null, so the write just below throws
      // NullPointerException.
      switch (currentShape) {
        case ELLIPSE:
          this.myShapes[i] = new int[ELLIPSE_PARAMS_NUM];
          break;
        case RECTANGLE:
          this.myShapes[i] = new int[RECTANGLE_PARAMS_NUM];
          break;
        case ROUNDED_RECTANGLE:
          this.myShapes[i] = new int[ROUNDED_RECTANGLE_PARAMS_NUM];
          break;
        case LINE:
          this.myShapes[i] = new int[LINE_PARAMS_NUM];
          break;
        case TEXT_FRAME:
          this.myShapes[i] = new int[TEXT_FRAME_PARAMS_NUM];
      }

      this.myShapes[i][SHAPE_INDEX] = currentShape;
      this.myShapes[i][OUTLINE_COLOR_INDEX] = i;
      if (currentShape != LINE) {
        this.myShapes[i][BACKGROUND_COLOR_INDEX] = backgroundShapesCounter;
        ++backgroundShapesCounter;
      } else {
        this.myShapes[i][POINTS_INDEX] = linesCounter;
        ++linesCounter;
      }

      if (currentShape == TEXT_FRAME) {
        this.myShapes[i][TEXT_FONT_INDEX] = textFramesCounter;
        this.myShapes[i][TEXT_INDEX] = textFramesCounter;
        ++textFramesCounter;
      }
    }

    // Builds rectangular int[n][3] tables; they start zero-filled, so every colour is 0,0,0 rather
    // than transparent until it is set.
    int[] outlineSize = new int[]{shapes.length, 3};
    this.myOutlineColors = (int[][]) Array.newInstance(Integer.TYPE, outlineSize);
    int[] backgroundSize = new int[]{backgroundShapesCounter, 3};
    this.myBackgroundColors = (int[][]) Array.newInstance(Integer.TYPE, backgroundSize);
    this.myFonts = new GraphicFont[textFramesCounter];
    this.myStrings = new String[textFramesCounter];
    // Entries stay null until setPoints is called; each line needs its points before it is drawn
    // or transformed.
    this.myLines = new int[linesCounter][];
  }

  public void drawCanvas(GraphicsEx g) {
    if (this.myShapes != null && this.myShapes.length > 0) {
      // Pending batched drawing is flushed so that it lands before the shapes drawn directly
      // below.
      GLGraphicsEx.BatchPainter.flush();
      // The clip is saved here and restored after the loop, so callers see their own clip again.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      int clipWidh = g.getClipWidth();
      PhysicalSprite physicalSprite = this.myFather.myPhysicalSprite;
      // Limits drawing to the parent's on-screen rectangle, so shape parts outside it are cut off.
      g.clipRect(physicalSprite.getX(), physicalSprite.getY(), Defines.logicalToInternalX(physicalSprite.getLogicalWidth(), true), Defines.logicalToInternalY(physicalSprite.getLogicalHeight(), true));

      for (int index = 0; index < this.myShapes.length; ++index) {
        // Null or empty entries are skipped.
        if (this.myShapes[index] != null && this.myShapes[index].length != 0) {
          int[] shape = this.myShapes[index];
          switch (shape[SHAPE_INDEX]) {
            case ELLIPSE:
              this.drawEllipse(g, shape);
              break;
            case RECTANGLE:
              this.drawRectangle(g, shape);
              break;
            case ROUNDED_RECTANGLE:
              this.drawRoundedRectangle(g, shape);
              break;
            case LINE:
              this.drawLine(g, shape);
              break;
            case TEXT_FRAME:
              this.drawTextFrame(g, shape);
          }
        }
      }

      g.setClip(clipX, clipY, clipWidh, clipHeight);
    }

  }

  /**
   * Positions convert with the flag false and sizes with true; both are offset by the parent's
   * position. The fill is drawn before the outline so the outline stays on top.
   */
  private void drawEllipse(GraphicsEx g, int[] shape) {
    int width = Defines.logicalToInternalX(shape[WIDTH_INDEX], true);
    int height = Defines.logicalToInternalY(shape[HEIGHT_INDEX], true);
    int x = Defines.logicalToInternalX(shape[XPOS_INDEX], false) + this.myFather.myPhysicalSprite.getX();
    int y = Defines.logicalToInternalY(shape[YPOS_INDEX], false) + this.myFather.myPhysicalSprite.getY();
    int[] backgroundColor = this.myBackgroundColors[shape[BACKGROUND_COLOR_INDEX]];
    int[] outlineColor;
    if (TRANSPARENT_COLOR != backgroundColor[0]) {
      g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
      g.fillArc(x, y, width, height, 0, 360);
    }

    if (TRANSPARENT_COLOR != (outlineColor = this.myOutlineColors[shape[OUTLINE_COLOR_INDEX]])[0]) {
      g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
      g.drawArc(x, y, width, height, 0, 360);
    }

  }

  private void drawRectangle(GraphicsEx g, int[] shape) {
    int[] backgroundColor = this.myBackgroundColors[shape[BACKGROUND_COLOR_INDEX]];
    int width = Defines.logicalToInternalX(shape[WIDTH_INDEX], true);
    int height = Defines.logicalToInternalY(shape[HEIGHT_INDEX], true);
    int x = Defines.logicalToInternalX(shape[XPOS_INDEX], false) + this.myFather.myPhysicalSprite.getX();
    int y = Defines.logicalToInternalY(shape[YPOS_INDEX], false) + this.myFather.myPhysicalSprite.getY();
    int[] outlineColor;
    if (TRANSPARENT_COLOR != backgroundColor[0]) {
      g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
      g.fillRect(x, y, width, height);
    }

    if (TRANSPARENT_COLOR != (outlineColor = this.myOutlineColors[shape[OUTLINE_COLOR_INDEX]])[0]) {
      g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
      g.drawRect(x, y, width, height);
    }

  }

  /**
   * Does no conversion work when both colours are transparent. The stored value is a radius, so
   * the arc size is its double: radius 5 gives an arc of 10 logical units before conversion.
   */
  private void drawRoundedRectangle(GraphicsEx g, int[] shape) {
    int[] backgroundColor = this.myBackgroundColors[shape[BACKGROUND_COLOR_INDEX]];
    int[] outlineColor = this.myOutlineColors[shape[OUTLINE_COLOR_INDEX]];
    if (TRANSPARENT_COLOR != backgroundColor[0] || TRANSPARENT_COLOR != outlineColor[0]) {
      int arcWidth = Defines.logicalToInternalX(2 * shape[ROUNDED_RECT_RADIUS_INDEX], true);
      int arcHeight = Defines.logicalToInternalY(2 * shape[ROUNDED_RECT_RADIUS_INDEX], true);
      int x = Defines.logicalToInternalX(shape[XPOS_INDEX], false) + this.myFather.myPhysicalSprite.getX();
      int y = Defines.logicalToInternalY(shape[YPOS_INDEX], false) + this.myFather.myPhysicalSprite.getY();
      int width = Defines.logicalToInternalX(shape[WIDTH_INDEX], true);
      int height = Defines.logicalToInternalY(shape[HEIGHT_INDEX], true);
      if (TRANSPARENT_COLOR != backgroundColor[0]) {
        g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
      }

      if (TRANSPARENT_COLOR != outlineColor[0]) {
        g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
      }
    }

  }

  /**
   * Background and outline come from drawRectangle, which works because text frames use the same
   * slots 1 to 6. The text is clipped to the frame and the earlier clip is restored afterwards; a
   * font must have been set for the frame, since draw is called on it.
   */
  private void drawTextFrame(GraphicsEx g, int[] shape) {
    this.drawRectangle(g, shape);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipHeight = g.getClipHeight();
    int clipWidth = g.getClipWidth();
    g.clipRect(Defines.logicalToInternalX(shape[XPOS_INDEX], false) + this.myFather.myPhysicalSprite.getX(), Defines.logicalToInternalY(shape[YPOS_INDEX], false) + this.myFather.myPhysicalSprite.getY(), Defines.logicalToInternalX(shape[WIDTH_INDEX], true), Defines.logicalToInternalY(shape[HEIGHT_INDEX], true));
    GraphicFont font = this.myFonts[shape[TEXT_FONT_INDEX]];
    String s = this.myStrings[shape[TEXT_INDEX]];
    int textX = this.myFather.myPhysicalSprite.getX() + Defines.logicalToInternalX(shape[XPOS_INDEX], false);
    font.draw(g, s, textX, this.myFather.myPhysicalSprite.getY() + Defines.logicalToInternalY(shape[YPOS_INDEX], false), Defines.logicalToInternalX(shape[WIDTH_INDEX], true), Defines.logicalToInternalY(shape[HEIGHT_INDEX], true), shape[TEXT_ALIGNMENT_INDEX], shape[TEXT_WRAP_INDEX] == GraphicFont.WRAP);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws a connected polyline in outline colour only. Points {0,0, 10,0, 10,10} give segments
   * (0,0)-(10,0) and (10,0)-(10,10); fewer than two points draw nothing.
   */
  private void drawLine(GraphicsEx g, int[] shape) {
    int spritePosX = this.myFather.myPhysicalSprite.getX();
    int spritePosY = this.myFather.myPhysicalSprite.getY();
    int[] outlineColor = this.myOutlineColors[shape[OUTLINE_COLOR_INDEX]];
    if (TRANSPARENT_COLOR != outlineColor[0]) {
      g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
      int[] points = this.myLines[shape[POINTS_INDEX]];

      for (int i = 0; i < points.length - 2; i += 2) {
        g.drawLine(Defines.logicalToInternalX(points[i], false) + spritePosX, Defines.logicalToInternalY(points[i + 1], false) + spritePosY, Defines.logicalToInternalX(points[i + 2], false) + spritePosX, Defines.logicalToInternalY(points[i + 3], false) + spritePosY);
      }
    }

  }

  /**
   * Writes to myShapes, not the originals, so once the originals exist the next setParam or change
   * of transform reloads them and drops these edits. With relative true, the four values are
   * added: x 10 plus 5 gives 15.
   */
  public void setRect(int index, int x, int y, int width, int height, boolean relative) {
    if (!relative) {
      this.myShapes[index][XPOS_INDEX] = x;
      this.myShapes[index][YPOS_INDEX] = y;
      this.myShapes[index][WIDTH_INDEX] = width;
      this.myShapes[index][HEIGHT_INDEX] = height;
    } else {
      int[] shape = this.myShapes[index];
      shape[XPOS_INDEX] += x;
      shape[YPOS_INDEX] += y;
      shape[WIDTH_INDEX] += width;
      shape[HEIGHT_INDEX] += height;
    }

  }

  /**
   * colorIndex picks the table by its slot constant; any other value throws RuntimeException.
   */
  public void setColor(int index, int colorIndex, int r, int g, int b) {
    int[] colorsArray;
    switch (colorIndex) {
      case OUTLINE_COLOR_INDEX:
        colorsArray = this.myOutlineColors[this.myShapes[index][OUTLINE_COLOR_INDEX]];
        break;
      case BACKGROUND_COLOR_INDEX:
        colorsArray = this.myBackgroundColors[this.myShapes[index][BACKGROUND_COLOR_INDEX]];
        break;
      default:
        throw new RuntimeException();
    }

    colorsArray[0] = r;
    colorsArray[1] = g;
    colorsArray[2] = b;
  }

  /**
   * Copies the first three entries of rgb, so the caller's array is not kept and one shorter than
   * 3 throws.
   */
  public void setColor(int index, int colorIndex, int[] rgb) {
    switch (colorIndex) {
      case OUTLINE_COLOR_INDEX:
        System.arraycopy(rgb, 0, this.myOutlineColors[this.myShapes[index][OUTLINE_COLOR_INDEX]], 0, 3);
        break;
      case BACKGROUND_COLOR_INDEX:
        System.arraycopy(rgb, 0, this.myBackgroundColors[this.myShapes[index][BACKGROUND_COLOR_INDEX]], 0, 3);
        break;
      default:
        throw new RuntimeException();
    }

  }

  public void setColors(int index, int[] rgbOutline, int[] rgbBackground) {
    System.arraycopy(rgbOutline, 0, this.myOutlineColors[this.myShapes[index][OUTLINE_COLOR_INDEX]], 0, 3);
    System.arraycopy(rgbBackground, 0, this.myBackgroundColors[this.myShapes[index][BACKGROUND_COLOR_INDEX]], 0, 3);
  }

  public void setFont(int index, GraphicFont font) {
    this.myFonts[this.myShapes[index][TEXT_FONT_INDEX]] = font;
  }

  /**
   * The style index selects an entry of the shared GraphicFont.Fonts table.
   */
  public void setFont(int index, int styleIndex) {
    this.myFonts[this.myShapes[index][TEXT_FONT_INDEX]] = GraphicFont.Fonts[styleIndex];
  }

  public void setText(int index, String text) {
    this.myStrings[this.myShapes[index][TEXT_INDEX]] = text;
  }

  /**
   * The array itself is stored, so later transforms rewrite the caller's array in place.
   */
  public void setPoints(int index, int[] points) {
    this.myLines[this.myShapes[index][POINTS_INDEX]] = points;
    // Once the originals are backed up, transforms restore from them, so they take the new points.
    if (!this.myIsFirstCoordinateBackup) {
      this.myOriginalLines[this.myShapes[index][POINTS_INDEX]] = points.clone();
    }
  }

  /**
   * values[0] lists shape indices, and row i (from 1) holds slot,value pairs for shape
   * values[0][i-1]. A non-transparent colour uses six entries, with r, g and b at offsets 1, 3 and
   * 5; offsets 2 and 4 are not read. Row {6, 10, a, 20, b, 30, 1, 4} sets the background to
   * 10,20,30 and then slot 1 (x) to 4. A transparent colour, {6, -1}, uses just two entries.
   */
  public void initParams(int[][] values) {
    for (int i = 1; i < values.length; ++i) {
      for (int j = 0; j < values[i].length; j += 2) {
        int[] colors;
        if (values[i][j] == BACKGROUND_COLOR_INDEX) {
          colors = this.myBackgroundColors[this.myShapes[values[0][i - 1]][values[i][j]]];
          if (values[i][j + 1] == TRANSPARENT_COLOR) {
            colors[0] = TRANSPARENT_COLOR;
          } else {
            colors[0] = values[i][j + 1];
            colors[1] = values[i][j + 3];
            colors[2] = values[i][j + 5];
            // With the loop's own += 2, this moves j six entries past the colour key.
            j += 4;
          }
        } else if (values[i][j] == OUTLINE_COLOR_INDEX) {
          colors = this.myOutlineColors[this.myShapes[values[0][i - 1]][values[i][j]]];
          if (values[i][j + 1] == TRANSPARENT_COLOR) {
            colors[0] = TRANSPARENT_COLOR;
          } else {
            colors[0] = values[i][j + 1];
            colors[1] = values[i][j + 3];
            colors[2] = values[i][j + 5];
            j += 4;
          }
        } else if (values[i][j] == FONT_STYLE_INDEX) {
          this.myFonts[this.myShapes[values[0][i - 1]][TEXT_FONT_INDEX]] = GraphicFont.Fonts[values[i][j + 1]];
        } else if (values[i][j] == TEXT_ID) {
          this.myStrings[this.myShapes[values[0][i - 1]][TEXT_INDEX]] = ResourceManager.Strings[values[i][j + 1]];
        } else {
          // Any other key is a shape slot written straight into myShapes, like setRect.
          this.myShapes[values[0][i - 1]][values[i][j]] = values[i][j + 1];
        }
      }
    }

  }

  /**
   * Edits the untransformed original and then rebuilds the current shape from it.
   * myCurrentTransformation is zeroed first because setTransform returns early when asked for the
   * transform already in place, so zeroing forces the old transform to be applied again.
   */
  public void setParam(int shapeIndex, int paramIndex, int value, boolean relative) {
    if (this.myIsFirstCoordinateBackup) {
      this.myIsFirstCoordinateBackup = false;
      this.initOriginalShapes();
    }

    int oldTranformation = this.myCurrentTransformation;
    this.myCurrentTransformation = 0;
    if (!relative) {
      this.myOriginalShapes[shapeIndex][paramIndex] = value;
    } else {
      this.myOriginalShapes[shapeIndex][paramIndex] += value;
    }

    this.copyAndOverrideArray(this.myOriginalShapes, this.myShapes);
    if (oldTranformation != 0) {
      this.setTransform(oldTranformation);
    }

  }

  /**
   * Always reports no collision; the sprite argument is not read.
   */
  public final boolean collidesWith(BasicSprite sprite) {
    return false;
  }

  /**
   * True for quarter-turn transforms, under which a shape's width and height swap.
   */
  public static boolean isOnSide(int transformation) {
    return transformation == MovableSprite.TRANS_ROT90 || transformation == MovableSprite.TRANS_MIRROR_ROT90 || transformation == MovableSprite.TRANS_ROT270 || transformation == MovableSprite.TRANS_MIRROR_ROT270;
  }

  /**
   * Counts quarter turns counterclockwise, ignoring any mirror: TRANS_MIRROR_ROT270 gives 3, and
   * TRANS_MIRROR or an unlisted value gives 0.
   */
  public static int getNumRotations(int transformation) {
    byte rotations = 0;
    if (transformation != MovableSprite.TRANS_ROT90 && transformation != MovableSprite.TRANS_MIRROR_ROT90) {
      if (transformation != MovableSprite.TRANS_ROT180 && transformation != MovableSprite.TRANS_MIRROR_ROT180) {
        if (transformation == MovableSprite.TRANS_ROT270 || transformation == MovableSprite.TRANS_MIRROR_ROT270) {
          rotations = 3;
        }
      } else {
        rotations = 2;
      }
    } else {
      rotations = 1;
    }

    return rotations;
  }

  public static boolean isMirrored(int transformation) {
    return transformation == MovableSprite.TRANS_MIRROR || transformation == MovableSprite.TRANS_MIRROR_ROT180 || transformation == MovableSprite.TRANS_MIRROR_ROT270 || transformation == MovableSprite.TRANS_MIRROR_ROT90;
  }

  /**
   * Does nothing when the transform is already current. Otherwise it restores shapes and points
   * from the originals before applying the new transform, so transforms never pile up on each
   * other.
   */
  public void setTransform(int transformation) {
    if (this.myCurrentTransformation != transformation) {
      if (this.myIsFirstCoordinateBackup) {
        this.myIsFirstCoordinateBackup = false;
        this.initOriginalShapes();
      }

      this.copyAndOverrideArray(this.myOriginalShapes, this.myShapes);
      this.copyAndOverrideArray(this.myOriginalLines, this.myLines);
      if (transformation != MovableSprite.TRANS_NONE) {
        for (int i = 0; i < this.myShapes.length; ++i) {
          transformShape(this.myShapes[i], transformation, this.myRotationPointX, this.myRotationPointY, this.myLines);
        }
      }

      this.myCurrentTransformation = transformation;
    }

  }

  /**
   * The mirror is applied before the rotation; an unlisted transformation leaves the shape
   * unchanged.
   */
  public static void transformShape(int[] shape, int transformation, int rotationPointX, int rotationPointY, int[][] lines) {
    switch (transformation) {
      case MovableSprite.TRANS_MIRROR_ROT180:
        mirrorShape(shape, rotationPointX, rotationPointY, lines);
        rotateShapeCounterclockwise(shape, 180, rotationPointX, rotationPointY, lines);
        break;
      case MovableSprite.TRANS_MIRROR:
        mirrorShape(shape, rotationPointX, rotationPointY, lines);
        break;
      case MovableSprite.TRANS_ROT180:
        rotateShapeCounterclockwise(shape, 180, rotationPointX, rotationPointY, lines);
        break;
      case MovableSprite.TRANS_MIRROR_ROT270:
        mirrorShape(shape, rotationPointX, rotationPointY, lines);
        rotateShapeCounterclockwise(shape, 270, rotationPointX, rotationPointY, lines);
        break;
      case MovableSprite.TRANS_ROT90:
        rotateShapeCounterclockwise(shape, 90, rotationPointX, rotationPointY, lines);
        break;
      case MovableSprite.TRANS_ROT270:
        rotateShapeCounterclockwise(shape, 270, rotationPointX, rotationPointY, lines);
        break;
      case MovableSprite.TRANS_MIRROR_ROT90:
        mirrorShape(shape, rotationPointX, rotationPointY, lines);
        rotateShapeCounterclockwise(shape, 90, rotationPointX, rotationPointY, lines);
    }

  }

  /**
   * Rotates the bounding box's corners and takes the new box as their minimum and maximum. The
   * fourth corner is rotated but never read: for multiples of 90 degrees the first three corners
   * already reach both extremes on each axis. A line's own points are rotated in place as well.
   */
  private static void rotateShapeCounterclockwise(int[] shape, int angle, int rotationPointX, int rotationPointY, int[][] lines) {
    int[] vertices = new int[]{shape[XPOS_INDEX], shape[YPOS_INDEX], shape[XPOS_INDEX] + shape[WIDTH_INDEX], shape[YPOS_INDEX], shape[XPOS_INDEX], shape[YPOS_INDEX] + shape[HEIGHT_INDEX], shape[XPOS_INDEX] + shape[WIDTH_INDEX], shape[YPOS_INDEX] + shape[HEIGHT_INDEX]};
    rotateVertices(vertices, angle, rotationPointX, rotationPointY);
    if (shape[SHAPE_INDEX] == LINE) {
      rotateVertices(lines[shape[POINTS_INDEX]], angle, rotationPointX, rotationPointY);
    }

    shape[XPOS_INDEX] = Math.min(Math.min(vertices[0], vertices[2]), vertices[4]);
    shape[YPOS_INDEX] = Math.min(Math.min(vertices[1], vertices[3]), vertices[5]);
    shape[WIDTH_INDEX] = Math.max(Math.max(vertices[0], vertices[2]), vertices[4]) - shape[XPOS_INDEX];
    shape[HEIGHT_INDEX] = Math.max(Math.max(vertices[1], vertices[3]), vertices[5]) - shape[YPOS_INDEX];
  }

  /**
   * Moves each point so the rotation point becomes the origin, rotates it, then moves it back. For
   * 90 and 270 degrees the offset swaps x and y: a 100x40 parent has centre (50,20), and after a
   * quarter turn points are re-centred on (20,50), the centre of the turned 40x100 box.
   */
  private static void rotateVertices(int[] vertices, int angle, int rotationPointX, int rotationPointY) {
    int xCorrection;
    int yCorrection;
    if (angle % 180 == 0) {
      xCorrection = rotationPointX;
      yCorrection = rotationPointY;
    } else {
      xCorrection = rotationPointY;
      yCorrection = rotationPointX;
    }

    for (int i = 0; i < vertices.length; i += 2) {
      vertices[i] -= rotationPointX;
      vertices[i + 1] -= rotationPointY;
      int tempX = (int) SuperMath.rotateAndGetX(vertices[i], vertices[i + 1], angle);
      int tempY = (int) SuperMath.rotateAndGetY(vertices[i], vertices[i + 1], angle);
      vertices[i] = tempX + xCorrection;
      vertices[i + 1] = tempY + yCorrection;
    }

  }

  /**
   * Mirrors horizontally about x = rotationPointX, leaving y unchanged. With a centre of 50, a box
   * from 10 to 40 (x 10, width 30) gets x = 50 - 40 + 50 = 60, so it spans 60 to 90; each line x
   * becomes 100 - x.
   */
  private static void mirrorShape(int[] shape, int rotationPointX, int rotationPointY, int[][] linesParam) {
    shape[XPOS_INDEX] = rotationPointX - (shape[XPOS_INDEX] + shape[WIDTH_INDEX]) + rotationPointX;
    if (shape[SHAPE_INDEX] == LINE) {
      int[] lines = linesParam[shape[POINTS_INDEX]];

      for (int i = 0; i < lines.length; i += 2) {
        lines[i] = rotationPointX - lines[i] + rotationPointX;
      }
    }

  }

  /**
   * Multiplies before dividing to keep integer precision: 7 * 3 / 2 gives 10, where 7 / 2 * 3
   * would give 9.
   */
  private void scaleShape(int[] shape, int multiplier, int divisor) {
    shape[XPOS_INDEX] = shape[XPOS_INDEX] * multiplier / divisor;
    shape[YPOS_INDEX] = shape[YPOS_INDEX] * multiplier / divisor;
    shape[WIDTH_INDEX] = shape[WIDTH_INDEX] * multiplier / divisor;
    shape[HEIGHT_INDEX] = shape[HEIGHT_INDEX] * multiplier / divisor;
  }

  /**
   * Makes deep copies, so later edits to the current arrays leave the originals intact; each line
   * must already have points here. The centre uses integer division, so a logical width of 101
   * gives 50.
   */
  private void initOriginalShapes() {
    int i;
    int j;
    this.myOriginalShapes = new int[this.myShapes.length][];
    for (i = 0; i < this.myShapes.length; ++i) {
      this.myOriginalShapes[i] = new int[this.myShapes[i].length];
      for (j = 0; j < this.myShapes[i].length; ++j) {
        this.myOriginalShapes[i][j] = this.myShapes[i][j];
      }
    }

    this.myOriginalLines = new int[this.myLines.length][];
    for (i = 0; i < this.myLines.length; ++i) {
      this.myOriginalLines[i] = new int[this.myLines[i].length];
      for (j = 0; j < this.myLines[i].length; ++j) {
        this.myOriginalLines[i][j] = this.myLines[i][j];
      }
    }

    this.myRotationPointX = this.myFather.myPhysicalSprite.getLogicalWidth() / 2;
    this.myRotationPointY = this.myFather.myPhysicalSprite.getLogicalHeight() / 2;
  }

  /**
   * Copies values into the existing destination arrays instead of replacing them, so arrays held
   * elsewhere, such as point arrays passed to setPoints, see the change. Sizes follow the source,
   * and each destination row must be at least as long.
   */
  private void copyAndOverrideArray(int[][] source, int[][] destination) {
    int firstDimension = source.length;

    for(int i = 0; i < firstDimension; ++i) {
      int secondDimension = source[i].length;

      for(int j = 0; j < secondDimension; ++j) {
        destination[i][j] = source[i][j];
      }
    }

  }

  /**
   * Resets the instance for pool reuse; initCanvasManager must run again before the next draw or
   * set call.
   */
  @Override
  public void resetToNew() {
    this.myIsFirstCoordinateBackup = true;
    this.myCurrentTransformation = 0;
    this.myRotationPointX = 0;
    this.myRotationPointY = 0;
    this.myShapes = null;
    this.myOriginalShapes = null;
    this.myOutlineColors = null;
    this.myBackgroundColors = null;
    this.myFonts = null;
    this.myStrings = null;
    this.myLines = null;
    this.myOriginalLines = null;
    this.myFather = null;
  }
}
