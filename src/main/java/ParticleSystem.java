/**
 * Runs timed effects on the grid's cell movers. setGrid must come first so the system shares the
 * canvas's blockCells array; setMode then prepares the active cells for one effect and sets run.
 * Each tick call advances that effect once the accumulated elapsed count exceeds 1. The step
 * functions change the Mover fields in place and clear run when no cell is still travelling or on
 * screen, and callers poll this through isRunning. Only cells whose state is above zero are
 * animated; the others are skipped or zeroed.
 */
public final class ParticleSystem
{

  public ParticleSystem()
  {
    blockCells = null;
    mode = 0;
    run = false;
    tick = 0;
    frame = 0;
  }

  /**
   * Steps every active cell, then counts those still partly on screen; run ends when none are
   * left.
   */
  private final void refreshVisible()
  {
    int total = 0;
    for (int p = 0; p < game_Grid.cellCount; p++) {
    	
      if (blockCells[p].state > 0) {
    	  blockCells[p].step();
        int lx = game_Grid.cellX(blockCells[p]);
        int ly = game_Grid.cellY(blockCells[p]);
        
        // Cells count as visible while any part can show: the left and top edges allow a margin of
        // cellDraw and cellSize.
        if (lx > -game_Grid.cellDraw && lx < game_Grid.screenWidth && ly > -game_Grid.cellSize && ly < game_Grid.screenHeight)
          total++;
      }
    }
    if (total < 1) run = false;
  }

  public final void setGrid(GameCanvas2 _grid)
  {
    game_Grid = _grid;
    blockCells = game_Grid.blockCells;
  }

  public final boolean isRunning()
  {
    return run;
  }

  /**
   * Applies the same visibility test as refreshVisible but does not step the cells.
   */
  private final boolean hasVisibleParticles()
  {
    int total = 0;
    
    for (int p = 0; p < game_Grid.cellCount; p++) {
    	
      if (blockCells[p].state > 0) {
        int lx = game_Grid.cellX(blockCells[p]);
        int ly = game_Grid.cellY(blockCells[p]);
        if (lx > -game_Grid.cellDraw && lx < game_Grid.screenWidth && ly > -game_Grid.cellSize && ly < game_Grid.screenHeight)
          total++;
      }
    }
    if (total > 0) return true;

    return false;
  }

  private final void update()
  {
    refreshVisible();
  }

  /**
   * Mode 102 pairs with resetPositions. For example, with anchorY 100, a start of 430 and velY
   * -10, the cell stops after 33 steps, when posY reaches 100 and is no longer counted.
   */
  private final void updateDrops()
  {
    int total = 0;
    for (int p = 0; p < game_Grid.cellCount; p++) {
      Mover part;
      if ((part = blockCells[p]).state <= 0) continue;
      part.posY += part.velY;

      if (part.posY > part.anchorY)
      {
        total++;
      }
      else part.posY = part.anchorY;

    }

    if (total < 1) run = false;
  }

  /**
   * Mode 1 launches one row per step, from dropRow upward. Each active cell in that row gets
   * downward speed 15 and acceleration 5. Once dropRow is negative, only refreshVisible runs.
   */
  private final void advanceRow()
  {
    if (dropRow >= 0) {
    	
      for (int nc = 0; nc < game_Grid.colCount; nc++) {
        Mover part;
        if ((part = blockCells[dropRow * game_Grid.colCount + nc]).state > 0)
        {
          part.velX = 0;
          part.velY = 15;
          part.accelX = 0;
          part.accelY = 5;
        }
      }
    }
    dropRow--;
    refreshVisible();
  }

  /**
   * Mode 101 pairs with setupSweep and moves each cell back toward anchorX by sweepStep, clamping
   * any overshoot.
   */
  private final void updateBounce()
  {
    int total = 0;
    
    for (int p = 0; p < game_Grid.cellCount; p++) {
    	
      Mover part;
      if ((part = blockCells[p]).state <= 0) continue;
      part.posX += part.sweepStep;

      // stop each cell once it has reached its original column
      if (part.sweepStep > 0)
      {
        if (part.posX > part.anchorX)
        {
          part.posX = part.anchorX;
        }
        else total++;
      }
      else {
        if (part.posX < part.anchorX)
        {
          part.posX = part.anchorX;
        }
        else total++;
      }

    }

    if (total < 1) run = false;
  }

  public final void tick()
  {
	  
	// The elapsed value from GameUtils is summed into tick until a step fires.
	int milisSinceLastTick = GameUtils.getElapsedInt();
    tick += milisSinceLastTick;
    
    // only advance the effect once enough time has accumulated
    if (tick > 1)
    {
      switch (mode)
      {
      case 0:
        update();
        break;
      case 1:
      	advanceRow();
      	break;
      case 2:
      	updateWave();
      	break;
      case 101:
      	updateBounce();
      	break;
      case 102:
      	updateDrops();
      	break;
      default:
      	break;
      }
      // Leftover time is dropped, so at most one step runs per call.
      tick = 0;
    }
  }

  /**
   * Mode 2 swings posX around anchorX by mulSin of angle and amplitude. After 10 frames, accelY 1
   * makes cells fall, with velY capped at 6.
   */
  private final void updateWave()
  {
    for (int p = 0; p < game_Grid.cellCount; p++) {
      Mover part;
      if ((part = blockCells[p]).state > 0) {
        if (frame > 10) part.accelY = 1;
        part.posX = (short)(part.anchorX + GameUtils.mulSin(part.angle, part.amplitude));
        part.posY += part.velY;
        part.velY += part.accelY;
        if (part.velY > 6) part.velY = 6;
        part.angle += part.angleStep;
        // This keeps angle within 0 to 359. For example, 350 plus a step of 15 gives 365, which
        // wraps to 5.
        if (part.angle < 0) part.angle += 360;
        if (part.angle >= 360) part.angle -= 360;
      }
    }
    if(!hasVisibleParticles()) run=false;
    frame += 1;
  }

  /**
   * Mode 0 gives each active cell a velocity of sign ±1 per axis, and its acceleration takes the
   * same sign.
   */
  private final void randomizeDirections()
  {
    for (int r = 0; r < game_Grid.rowCount; r++)
      for (int c = 0; c < game_Grid.colCount; c++) {
        Mover part;
        if ((part = blockCells[r * game_Grid.colCount + c]).state > 0)
        {
          int ox = GameUtils.randomInt(2) - 1;
          int oy = GameUtils.randomInt(2) - 1;
          if (ox == 0) ox = 1;
          if (oy == 0) oy = 1;
          part.accelX = (byte)(ox > 0 ? 1 : -1);
          part.accelY = (byte)(oy > 0 ? 1 : -1);

          part.velX = (byte)ox;
          part.velY = (byte)oy;

        }
        else {
          part.accelX = 0;
          part.accelY = 0;
          part.velX = 0;
          part.velY = 0;
        }
      }
  }

  /**
   * Moves each active cell screenHeight+10 below its resting row and gives it an upward speed of
   * at least 10.
   */
  private final void resetPositions()
  {
    int distance = game_Grid.screenHeight + 10;
    for (int p = 0; p < game_Grid.cellCount; p++) {
      Mover part;
      if ((part = blockCells[p]).state > 0) {
        part.anchorY = part.posY;
        part.posY = (short)(part.anchorY + distance);
        part.velY = ((byte)GameUtils.randomInt(20));
        if (part.velY < 10) part.velY = 10;
        part.velY = ((byte)-part.velY);
      }
    }
  }

  /**
   * Stops all active cells, then sets dropRow to the lowest row that holds an active cell.
   */
  private final void clearRows()
  {
    dropRow = (game_Grid.rowCount - 1);

    int found = 0;
    
    for (int p = 0; p < game_Grid.cellCount; p++) {
    	
      if (blockCells[p].state <= 0)
        continue;
      blockCells[p].velX = 0;
      blockCells[p].velY = 0;
      blockCells[p].accelX = 0;
      blockCells[p].accelY = 0;
    }
    // find the lowest row that still holds an active cell
    while (found == 0)
    {
      for (int nc = 0; nc < game_Grid.colCount; nc++) {
        if (blockCells[dropRow * game_Grid.colCount + nc].state > 0) {
          found = 1;
          break;
        }
      }
      dropRow -= 1;
    }
    // For example, with 10 rows and the lowest active row 7, the loop checks rows 9, 8 and 7, ends
    // at 6, and this restores 7.
    dropRow += 1;
  }

  private final void setupSweep()
  {
    // Each row is offset by the grid width plus 10 columns. With colCount 8 and cellWidth 20, that
    // is 360 pixels, which at step 10 means 36 steps.
    int distance = (game_Grid.colCount + 10) * game_Grid.cellWidth;
    for (int r = 0; r < game_Grid.rowCount; r++) {
      int side = GameUtils.randomInt(2) == 0 ? -1 : 1;

      for (int c = 0; c < game_Grid.colCount; c++) {
        Mover part;
        if ((part = blockCells[r * game_Grid.colCount + c]).state > 0)
        {
          part.anchorX = part.posX;
          part.posX = (short)(part.posX + side * distance);
          part.sweepStep = (byte)(-10 * side);
        }
      }
    }
  }

  /**
   * Requires setGrid first. Mode 3 sets run without any setup or tick step.
   */
  public final void setMode(int _mode)
  {
    mode = _mode;
    run = true;
    switch (mode)
    {
    case 0:
      randomizeDirections();
      break;
    case 1:
      clearRows();
      break;
    case 2:
         initParticles();
         break;
    case 3:
      break;
    case 101:
      setupSweep();
      break;
    case 102:
      resetPositions();
    default:
    	break;
    }
  }
  
  private final void initParticles()
  {
    frame = 0;
    
    for (int p = 0; p < game_Grid.cellCount; p++) {
    	
      Mover part;
      if ((part = blockCells[p]).state > 0) {
        part.velY = 0;
        part.accelY = 0;
        part.amplitude = 50;
        part.anchorX = part.posX;
        part.angle = 0;
        // Each cell gets its own swing speed, and the sign is flipped at random.
        part.angleStep = (short)(GameUtils.randomInt(16) + 2);
        if (GameUtils.randomInt(100) > 50) part.angleStep *= -1;
      }
    }
  }

  /**
   * This is the same array object the grid held when setGrid was called.
   */
  Mover[] blockCells;

  GameCanvas2 game_Grid;

  int mode;

  int tick;

  /**
   * Index of the next row to drop; it goes negative once every row has been launched.
   */
  int dropRow;

  private boolean run;

  int frame;
}
