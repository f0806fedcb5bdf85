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

  private final void refreshVisible()
  {
    int total = 0;
    for (int p = 0; p < game_Grid.totalCells; p++) {
    	
      if (blockCells[p].state > 0) {
    	  blockCells[p].MoveBound();
        int lx = game_Grid.screenX(blockCells[p]);
        int ly = game_Grid.screenY(blockCells[p]);
        
        if (lx > -game_Grid.gCb && lx < game_Grid.width && ly > -game_Grid.cellSize && ly < game_Grid.height)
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

  public final boolean hasRunned()
  {
    return run;
  }

  private final boolean hasVisibleParticles()
  {
    int total = 0;
    
    for (int p = 0; p < game_Grid.totalCells; p++) {
    	
      if (blockCells[p].state > 0) {
        int lx = game_Grid.screenX(blockCells[p]);
        int ly = game_Grid.screenY(blockCells[p]);
        if (lx > -game_Grid.gCb && lx < game_Grid.width && ly > -game_Grid.cellSize && ly < game_Grid.height)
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

  private final void updateDrops()
  {
    int total = 0;
    for (int p = 0; p < game_Grid.totalCells; p++) {
      Mover part;
      if ((part = blockCells[p]).state <= 0) continue;
      part.y_ += part.spdY;

      if (part.y_ > part.y1)
      {
        total++;
      }
      else part.y_ = part.y1;

    }

    if (total < 1) run = false;
  }

  private final void advanceRow()
  {
    if (rcnt >= 0) {
    	
      for (int nc = 0; nc < game_Grid.colCount; nc++) {
        Mover part;
        if ((part = blockCells[rcnt * game_Grid.colCount + nc]).state > 0)
        {
          part.spdX = 0;
          part.spdY = 15;
          part.accel_x = 0;
          part.accel_y = 5;
        }
      }
    }
    rcnt--;
    refreshVisible();
  }

  private final void updateBounce()
  {
    int total = 0;
    
    for (int p = 0; p < game_Grid.totalCells; p++) {
    	
      Mover part;
      if ((part = blockCells[p]).state <= 0) continue;
      part.x_ += part.side;

      // stop each cell once it has reached its original column
      if (part.side > 0)
      {
        if (part.x_ > part.x1)
        {
          part.x_ = part.x1;
        }
        else total++;
      }
      else {
        if (part.x_ < part.x1)
        {
          part.x_ = part.x1;
        }
        else total++;
      }

    }

    if (total < 1) run = false;
  }

  public final void tick()
  {
	  
	int milisSinceLastTick = TinyCat.getMilis();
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
      tick = 0;
    }
  }

  private final void updateWave()
  {
    for (int p = 0; p < game_Grid.totalCells; p++) {
      Mover part;
      if ((part = blockCells[p]).state > 0) {
        if (frame > 10) part.accel_y = 1;
        part.x_ = (short)(part.x1 + TinyCat.mulSin(part.angle, part.amplitude));
        part.y_ += part.spdY;
        part.spdY += part.accel_y;
        if (part.spdY > 6) part.spdY = 6;
        part.angle += part.yDir;
        if (part.angle < 0) part.angle += 360;
        if (part.angle >= 360) part.angle -= 360;
      }
    }
    if(!hasVisibleParticles()) run=false;
    frame += 1;
  }

  private final void randomizeDirections()
  {
    for (int r = 0; r < game_Grid.rowCount; r++)
      for (int c = 0; c < game_Grid.colCount; c++) {
        Mover part;
        if ((part = blockCells[r * game_Grid.colCount + c]).state > 0)
        {
          int ox = TinyCat.getRandomNumber(2) - 1;
          int oy = TinyCat.getRandomNumber(2) - 1;
          if (ox == 0) ox = 1;
          if (oy == 0) oy = 1;
          part.accel_x = (byte)(ox > 0 ? 1 : -1);
          part.accel_y = (byte)(oy > 0 ? 1 : -1);

          part.spdX = (byte)ox;
          part.spdY = (byte)oy;

          part.spdX *= 1;
          part.spdY *= 1;

        }
        else {
          part.accel_x = 0;
          part.accel_y = 0;
          part.spdX = 0;
          part.spdY = 0;
        }
      }
  }

  private final void resetPositions()
  {
    int md = game_Grid.height + 10;
    for (int p = 0; p < game_Grid.totalCells; p++) {
      Mover part;
      if ((part = blockCells[p]).state > 0) {
        part.y1 = part.y_;
        part.y_ = (short)(part.y1 + md);
        part.spdY = ((byte)TinyCat.getRandomNumber(20));
        if (part.spdY < 10) part.spdY = 10;
        part.spdY = ((byte)-part.spdY);
      }
    }
  }

  private final void clearRows()
  {
    rcnt = (game_Grid.rowCount - 1);

    int nfd = 0;
    
    for (int p = 0; p < game_Grid.totalCells; p++) {
    	
      if (blockCells[p].state <= 0)
        continue;
      blockCells[p].spdX = 0;
      blockCells[p].spdY = 0;
      blockCells[p].accel_x = 0;
      blockCells[p].accel_y = 0;
    }
    // find the lowest row that still holds an active cell
    while (nfd == 0)
    {
      for (int nc = 0; nc < game_Grid.colCount; nc++) {
        if (blockCells[rcnt * game_Grid.colCount + nc].state > 0) {
          nfd = 1;
          break;
        }
      }
      rcnt -= 1;
    }
    rcnt += 1;
  }

  private final void setupSweep()
  {
    int md = (game_Grid.colCount + 10) * game_Grid.cellWidth;
    for (int r = 0; r < game_Grid.rowCount; r++) {
      int dl = (dl = TinyCat.getRandomNumber(2)) == 0 ? -1 : 1;

      for (int c = 0; c < game_Grid.colCount; c++) {
        Mover part;
        if ((part = blockCells[r * game_Grid.colCount + c]).state > 0)
        {
          part.x1 = part.x_;
          part.x_ = (short)(part.x_ + dl * md);
          part.side = (byte)(-10 * dl);
        }
      }
    }
  }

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
    
    for (int p = 0; p < game_Grid.totalCells; p++) {
    	
      Mover part;
      if ((part = blockCells[p]).state > 0) {
        part.spdY = 0;
        part.accel_y = 0;
        part.amplitude = 50;
        part.x1 = part.x_;
        part.angle = 0;
        part.yDir = (short)(byte)(TinyCat.getRandomNumber(16) + 2);
        if (TinyCat.getRandomNumber(100) > 50) part.yDir *= -1;
      }
    }
  }

  Mover[] blockCells;

  GameCanvas2 game_Grid;

  int mode;

  int tick;

  int rcnt;

  private boolean run;

  int frame;
}
