import javax.microedition.lcdui.Graphics;

/**
 * Particle-style emitters. Each unit slot i owns exactly three child slots, subUnits[i*3] to
 * subUnits[i*3+2], and every loop below stays inside that range.
 */
final class EntityManager implements Layout {

  // child unit drawing limit per update
  private static final int CHILD_RENDER_LIMIT = 1000;

  // unit struct layout (values per unit)
  // 0:  -  x position
  // 1:  -  y position
  // 2:  -  spawn timer
  // 3:  -  remaining emission time
  // 4:  -  active flag
  // 5:  -  unit type index
  // 6:  -  spawn offset curve parameters (6 to 8)
  // 9:  -  spawn width
  // 10: -  base angle
  // 13: -  frame set argument used when drawing
  private static int[][] units = new int[1][14];

  // child unit struct layout (values per sub-unit)
  // 0:  -  x position
  // 1:  -  y position
  // 2:  -  x velocity
  // 3:  -  y velocity
  // 4:  -  x acceleration
  // 5:  -  y acceleration
  // 6:  -  lifespan
  // 7:  -  animation instance index
  // 8:  -  unused (padding)
  // 9:  -  lifespan per animation frame
  private static int[][] subUnits = new int[3 * units.length][10];

  // animation renderers per animation set and sequence
  private static TileLayers[][] renderers = null;

  // actor entities associated with units
  private static Actor[] unitActors = new Actor[units.length];

  // unit type definition table
  // 0:  -  base angle
  // 1:  -  angle spread
  // 2:  -  gravity
  // 3:  -  horizontal drag
  // 4:  -  launch speed
  // 6:  -  sub-units per emission
  // 7:  -  spawn interval
  // 8:  -  active layer count
  // 9:  -  emission duration
  private static short[][] unitTable;

  // 0:  -  animation set index
  // 1:  -  animation sequence index
  // 2:  -  lifespan base
  // 3:  -  lifespan variance (percent of 2)
  // 4:  -  acceleration base (percent of velocity)
  // 5:  -  acceleration variance (percent of 4)
  private static short[][] unitTableScaled;

  private static int drawCount = 0;
  /**
   * Per-unit cap on how many child slots are drawn or updated. updateUnits sets it to 3 each pass
   * and lowers it only under heavy load.
   */
  private static int drawBudget = 0;

  // spawns a new unit entity if there is a free slot
  static int spawnUnit(int x, int y, int unitIndex, Actor entity) {
    // Takes the first slot whose active flag is 0, or returns -1 when every slot is busy.
    int i = 0;
    while (i < units.length) {
      if (units[i][4] != 0) {
        i++;
        continue;
      }

      // Every spawned unit reads its definition from row 2 of unitTable, which matches the type
      // index 2 stored below.
      units[i][3] = unitTable[2][9]; // lifespan
      units[i][0] = x; // position x
      units[i][1] = y; // position y
      units[i][2] = unitTable[2][7]; // spawn timer
      units[i][5] = 2; // unit type
      units[i][4] = 1; // active
      units[i][10] = unitTable[2][0]; // base angle
      units[i][6] = 0;
      units[i][7] = 0;
      units[i][8] = 0;
      units[i][9] = 0;
      units[i][11] = 0;
      units[i][12] = 0;
      units[i][13] = 0;

      unitActors[i] = entity; // bind entity
      // levelEntities shares the same index as units. That entity's params[0] holds the unit id
      // that renderUnit reads as state[0].
      GameScreen.levelEntities[i].params[0] = i; // set unit id
      GameScreen.levelEntities[i].x = units[i][0] + ResourceGameCanvas.randomRange(0, ResourceGameCanvas.toFixed(100));
      GameScreen.levelEntities[i].posY = units[i][1];

      return i;
    }

    return -1;
  }

  // loads unit assets
  static void prepareUnits() {
    // Renderers are built only once, and only after sprites[8] has loaded. Sets 0 and 1 come from
    // sprites 8 and 9, with one renderer per sequence.
    if (GameScreen.sprites[8] != null && renderers == null) {
      renderers = new TileLayers[2][];
      for (int ti = 0; ti < renderers.length; ti++) {
        renderers[ti] = new TileLayers[GameScreen.sprites[ti + 8].sequences.length];

        for (int si = 0; si < renderers[ti].length; si++) {
          renderers[ti][si] = new TileLayers(GameScreen.sprites[ti + 8], 0, 0);
          renderers[ti][si].startSequence(si, -1);
        }
      }
    }

    for (int i = 0; i < units.length; i++) {
      units[i][4] = 0;
      if (i >= 0 && i < units.length) {
        for (int si = i * 3; si < i * 3 + 3; si++)
          subUnits[si][6] = -1;
      }
    }
  }

  // draws a unit entity
  static void renderUnit(Graphics g, int[] state) {
    // A value of -1 comes from the cleanup in updateUnits after the unit is released.
    if (state[0] <= -1)
      return;

    int idx = state[0];
    int animInstance = units[idx][13];
    short[] tableRow = unitTableScaled[units[idx][5]];
    short[] baseTable = unitTable[units[idx][5]];

    if (idx >= 0 && idx < units.length) {
      int childStart = idx * 3;
      int childEnd = childStart + (drawBudget > baseTable[8] ? baseTable[8] : drawBudget);

      for (int si = childStart; si < childEnd; si++) {
        int[] child = subUnits[si];

        if (child[6] <= 0)
          continue;

        int renderType = tableRow[0];
        TileLayers anim = renderers[renderType][child[7]];

        int screenX = ResourceGameCanvas.roundFixed(child[0]) - TileLayers.getLayerX(1);
        int screenY = ResourceGameCanvas.roundFixed(child[1]) - TileLayers.getLayerY(1);

        anim.getFrameSet().resetLayerCache(animInstance);
        anim.setPosition(screenX, screenY);
        // The frame index falls as life runs out. For example, lifespan 600 over 6 frames gives
        // child[9] = 100, so 350 remaining draws frame 3.
        anim.setFrame(child[6] / child[9]);
        anim.drawSprite();

        drawCount++;
      }

    }
  }

  // parses unit generator config data
  static void loadData(byte[] data) {
    // first pass: count entries
    int idx = 0;
    int count = 0;
    int size = 0;
    int scaledSize = 0;
    int cursor = 0;

    // Each record is a tag byte (22 or 23), a count byte, then that many 16-bit values. Any other
    // byte is skipped alone. All rows take the width of the last count seen.
    while (cursor < data.length) {
      int tag = data[cursor++] & 0xFF;
      switch (tag) {
        case 22: // base units
          count++;
          size = data[cursor] & 0xFF;
          cursor += 1 + (size << 1);
          break;
        case 23: // scaled sets
          scaledSize = data[cursor] & 0xFF;
          cursor += 1 + (scaledSize << 1);
          break;
      }
    }

    // allocate tables
    unitTable = new short[count][size];
    unitTableScaled = new short[count][scaledSize];

    // second pass: parse values
    int wp = 0;
    int row = 0;
    while (wp < data.length) {
      int parsed = data[wp++] & 0xFF;
      switch (parsed) {
        case 22: // base unit row
          idx = row++;
          parsed = data[wp++] & 0xFF;
          int i = 0;
          while (i < parsed) {
            // Values are little-endian: the bytes 0x2C 0x01 read as 300.
            unitTable[idx][i] = (short) ((data[wp + 1] & 0xFF) << 8 | data[wp] & 0xFF);
            wp += 2;
            i++;
          }
          break;

        // A 23 record fills the row of the 22 record before it, so each 22 must come first.
        case 23: // scaled row
          parsed = data[wp++] & 0xFF;
          i = 0;
          while (i < parsed) {
            unitTableScaled[idx][i] = (short) ((data[wp + 1] & 0xFF) << 8 | data[wp] & 0xFF);
            wp += 2;
            i++;
          }

          // apply scaling
          unitTableScaled[idx][3] = (short) (unitTableScaled[idx][3] * unitTableScaled[idx][2] / 100);
          unitTableScaled[idx][5] = (short) (unitTableScaled[idx][5] * unitTableScaled[idx][4] / 100);
          break;
      }
    }
  }

  // creates helper actors for units
  static Actor[] createActors() {
    Actor[] created = new Actor[units.length];
    int i = 0;
    while (i < units.length) {
      created[i] = Actor.fromIds(new int[] { -6, -6, 0, 0, 0 });
      i++;
    }
    return created;
  }

  static void updateUnits() {
    drawCount = 0;
    // The first pass counts live children only to decide whether the budget must shrink.
    drawBudget = 3;
    int totalChildren = 0;

    for (int i = 0; i < units.length; i++) {
      if (units[i][4] != 1) // skip inactive
        continue;

      if (i >= 0 && i < units.length) {
        short[] def = unitTable[units[i][5]];
        int base = i * 3;
        int maxCount = drawBudget > def[8] ? def[8] : drawBudget;
        int childLimit = base + maxCount;

        for (int ci = base; ci < childLimit; ci++) {
          if (subUnits[ci][6] > 0)
            drawCount++;
        }
      }
      // This counts active units, not children.
      totalChildren++;
    }

    // throttle per-frame budget when too many sub-units
    if (drawCount > CHILD_RENDER_LIMIT && totalChildren > 0) {
      // Applies only when more than CHILD_RENDER_LIMIT live children were counted.
      drawBudget = CHILD_RENDER_LIMIT / totalChildren;
    }

    drawCount = 0;

    // main update loop
    for (int i = 0; i < units.length; i++) {
      if (units[i][4] != 1)
        continue;

      int dt = ResourceGameCanvas.frameDelta;
      if (i >= 0 && i < units.length) {
        short[] def = unitTable[units[i][5]];
        int base = i * 3;

        // decrease unit timer
        if (units[i][3] > 0) {
          // The value is clamped at 0 because exactly 0 switches the unit from emitting to the
          // cleanup branch.
          units[i][3] -= dt;
          if (units[i][3] < 0)
            units[i][3] = 0;
        }

        // update sub-units
        boolean anyActive = false;
        int limit = base + drawBudget;
        for (int ci = base; ci < limit; ci++) {
          int[] child = subUnits[ci];
          // Only negative lifespans are skipped. A child that has reached exactly 0 still moves
          // and counts as active.
          if (child[6] < 0)
            continue;

          // count down and move
          child[6] -= dt;
          child[0] += child[2] * dt;
          child[1] += child[3] * dt;
          // Integer division means small products of def[2] * dt truncate to no change.
          child[3] += def[2] * dt / 1000;

          // x velocity smoothing
          if (child[2] > 0) {
            // Drag pulls x velocity toward zero and is clamped so it never flips the sign.
            child[2] -= def[3] * dt / 1000;
            if (child[2] < 0)
              child[2] = 0;
          } else if (child[2] < 0) {
            child[2] += def[3] * dt / 1000;
            if (child[2] > 0)
              child[2] = 0;
          }

          // apply acceleration
          child[3] += child[5];
          child[2] += child[4];
          drawCount++;

          anyActive = true;
        }

        // emit new sub-units at spawn interval
        if (units[i][3] != 0) {
          units[i][2] += dt;

          if (units[i][2] >= def[7]) {
            // reset spawn timer
            units[i][2] = 0;

            // spawn new children
            if (i >= 0 && i < units.length) {
              short[] defEntry = unitTable[units[i][5]];
              short[] defScaled = unitTableScaled[units[i][5]];
              int base2 = i * 3;
              int spawnLimit = defEntry[6];
              // Fills at most min(3, def[8]) slots per emission, and stops after def[6] spawns.
              int maxSpawn = base2 + (3 > defEntry[8] ? defEntry[8] : 3);

              for (int ci = base2; ci < maxSpawn; ci++) {
                int[] child = subUnits[ci];
                child[7] = defScaled[1];

                // Only dead slots are reused. Live children keep their motion.
                if (child[6] <= 0) {
                  int spawnOffset;

                  int startX = units[i][0];
                  int startY = units[i][1];

                  // apply spawn area if radius set
                  if (units[i][9] > 0) {
                    // The offset inside the spawn width is shifted by 8 bits into the same scale
                    // as the unit position.
                    spawnOffset = ResourceGameCanvas.nextRandom() % units[i][9];
                    startY += GameScreen.quadratic(units[i][6], units[i][7], units[i][8], -spawnOffset) << 8;
                    startX = units[i][0] + (spawnOffset << 8);
                  }

                  // random angle and speed
                  // A spread or a lifespan variance of 0 adds nothing, as an acceleration variance
                  // of 0 does.
                  int angle = units[i][10] + (defEntry[1] != 0 ? ResourceGameCanvas.nextRandom() % defEntry[1] : 0);
                  int accelPercent = defScaled[4];
                  if (defScaled[5] > 0) {
                    accelPercent += ResourceGameCanvas.nextRandom() % defScaled[5];
                  }

                  child[0] = startX;
                  child[1] = startY;
                  child[2] = ResourceGameCanvas.roundFixed(defEntry[4] * ResourceGameCanvas.sine(ResourceGameCanvas.toScreenScale(angle)));
                  child[3] = ResourceGameCanvas.roundFixed(defEntry[4] * ResourceGameCanvas.cosine(ResourceGameCanvas.toScreenScale(angle)));
                  // Acceleration is a percentage of the launch velocity. For example, accelPercent
                  // 10 with vx 200 gives 20 per update.
                  child[4] = accelPercent * child[2] / 100;
                  child[5] = accelPercent * child[3] / 100;
                  child[6] = defScaled[2] + (defScaled[3] != 0 ? ResourceGameCanvas.nextRandom() % defScaled[3] : 0);
                  child[8] = 0;
                  // The frame count must not exceed the lifespan, or child[9] becomes 0 and the
                  // drawing division fails.
                  child[9] = child[6] / renderers[defScaled[0]][child[7]].getFrameCount();

                  spawnLimit--;
                  if (spawnLimit <= 0)
                    break;
                }
              }
            }
          }
        } else {
          // cleanup when lifetime ends
          if (!anyActive) {
            // The unit is released only after emission time reaches 0 and no child was updated
            // this pass.
            units[i][4] = 0; // mark inactive
            unitActors[i] = null;
            GameScreen.levelEntities[i].params[0] = -1;
          }
        }
      }
    }

    drawCount = 0;
  }
}
