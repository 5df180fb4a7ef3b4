/**
 * Simulates one enemy on the level: placing it, moving it each tick, reacting to hits, waking
 * triggered kinds and choosing its sprite frame. The numeric kind picks the behaviour and also
 * indexes the shared static stats and frames tables, so when one kind turns into another it also
 * switches to that kind's rows. settle must run once before update, because the constructor leaves
 * the horizontal range as the single point x. Collision tests, random numbers, the player position
 * and projectile spawning all go through GameScreen statics.
 */
final class Enemy
{
  /**
   * Patrol bounds in pixels. minX and maxX clamp horizontal walking. minY and maxY serve kind 10's
   * vertical patrol and kind 7's retreat. prevX holds posX from before the last move step.
   */
  int minX,
      maxX,
      prevX,
      minY,
      maxY;
  
  /**
   * 1 moves right (down for kind 10) and -1 moves left (up). For kinds 11, 12 and 16 to 18 the
   * starting -1 also marks an enemy that activate has not set up yet.
   */
  public int direction = -1;
  
  /**
   * frame cycles from 0 to 11 and picks the sprite column. delay is a count of ticks to stand
   * still. While dead it counts ticks since death, and kind 8 uses negative values while aggro.
   * subpixel accumulates speed in units of 1/speedDivisor px.
   */
  int posX,
      posY,
      frame = 0,
      delay = 0,
      subpixel;
  
  /**
   * aggro means chasing: it selects stats column 3 as the speed, the chase sprite row and shooting
   * at frame 6.
   */
  boolean aggro = false;
  boolean dead = false;
  
  int kind;


  //parametry rodzajów: wymiary, szybkość i zasięg
  public static int[][] layout = null;
  /**
   * Per-kind rows: column 0 is width and column 1 is height in px (settle uses width/2 as the
   * half-width). Column 2 is patrol speed and column 3 is chase speed, both in 1/speedDivisor px
   * per tick. Column 5 is chase distance in 24-px tiles. These must be filled before settle or
   * update runs.
   */
  public static byte[][] stats = null;
  
  /**
   * Six rows per kind, starting at kind*6: offsets 0 to 2 face right (walking, resting, chasing)
   * and offsets 3 to 5 are the same facing left. Each row is indexed by frame 0 to 11.
   */
  public static byte[][] frames = null;
  
  /**
   * Example with speed 15. Tick one gives subpixel 15, moves 1 px and keeps 5. Tick two gives 20,
   * moves 2 px and keeps 0. That averages 1.5 px per tick.
   */
  public static int speedDivisor = 10;
  
  
  Enemy(int x, int y, int type)
  {
    posX = x;
    posY = y;
    kind = type;
    minX = maxX = x;
  }
  

  /**
   * Returns false only for kind 12, which ignores hits. Kinds 2, 3 and 4 survive but become kinds
   * 5, 0 and 6. Kind 7 gets delay 100, which update spends retreating. Every other kind dies, and
   * delay is reset so the death animation counts from 0.
   */
  public final boolean onHit()
  {
    //zwraca, czy trafienie zadziałało
    switch(kind)
    {
      case 12: return false;
      case  2: kind = 5; break;
      case  3: kind = 0; break;
      case  4: kind = 6; break;
      case  7: delay = 100; break;
      default: dead = true; aggro = false; delay = 0;
    }
    
    return true;
  }
  
  
  /**
   * The direction == -1 tests let the setup run only while direction still holds its starting
   * value. Kind 14 gets a 5-tick rest on every call, and all other kinds ignore the call.
   */
  public final void activate()
  {
    switch(kind)
    {
      case 18:
      case 17:
      case 16:
        if(direction == -1)
        {
          direction = 1;
          // update turns these kinds once delay drops below 0, which happens on the 41st update
          // after activation.
          delay = 40;
        }
        return;
      
      case 11:
      case 12:
        if(direction == -1)
        {
          direction = 1;
          delay = 0;
        }
        return;
        
      case 14:
        delay = 5;
        return;
    }

  }
  
  
  public final void update()
  {
    // Any posX below -1000 stops all updating, including the death fall.
    if(posX < -1000) return;
  
    if(dead)
    {
      // The enemy rises 8 px on death ticks 0 to 3 (32 px in all), then falls 12 px per tick. posY
      // is capped at 10000 so it stays bounded while falling.
      if(delay < 4) posY -= 8;
      else posY += 12;
      
      delay++;
      
      if(posY > 10000) posY = 10000;
      
      return;
    }
    
    switch(kind)
    {
      // Dormant kinds 16, 17 and 18 stand still until activated. After the countdown they become
      // kinds 3, 2 and 4, shift down 12 px and use the standard behaviour from the next tick on.
      case 16:
        if(direction == 1)
        {
          delay--;
          if(delay < 0)
          {
            kind = 3;
            posY += 12;
          }
        }
        return;
        
      case 17:
        if(direction == 1)
        {
          delay--;
          if(delay < 0)
          {
            kind = 2;
            posY += 12;
          }
        }
        return;
        
      case 18:
        if(direction == 1)
        {
          delay--;
          if(delay < 0)
          {
            kind = 4;
            posY += 12;
          }
        }
        return;
        
      // Kind 10 never chases. Hitting either vertical bound clamps posY, reverses direction and
      // drops leftover subpixels.
      case 10:
        prevX = posX;
        subpixel += stats[kind][2];
        posY += direction * (subpixel / speedDivisor);
        subpixel %= speedDivisor;
        
        if(posY < minY)
        {
          posY = minY;
          direction = 1;
          subpixel = 0;
        }
        
        if(posY > maxY)
        {
          posY = maxY;
          direction = -1;
          subpixel = 0;
        }
      
        return;
        
      case 8:

        // While aggro, kind 8 stands still. A negative delay counts up and clears aggro at zero,
        // while a zero or positive delay keeps it frozen.
        if(aggro)
        {
          if(delay < 0)
          {
            delay++;
            
            if(delay == 0) aggro = false;
          }
          return;
        }
        
        if(delay > 0)
        {
          delay--;
          return;
        }
        
        frame++;
        if(frame > 11) frame = 0;
        
        if(!aggro)
        {
          subpixel += stats[kind][2];
        }
        
        posX += direction * (subpixel / speedDivisor);
        subpixel %= speedDivisor;
        
        if(posX < minX)
        {
          // At either end it turns and rests for GameScreen.randomInt(100) ticks.
          posX = minX;
          direction = 1;
          delay = GameScreen.randomInt(100);
          subpixel = 0;
        }
        
        if(posX > maxX)
        {
          posX = maxX;
          delay = GameScreen.randomInt(100);
          direction = -1;
          subpixel = 0;
        }
        
        return;
    }
    
    //standardowe zachowanie
    
    frame++;
    // On each wrap of the 12-frame cycle, kinds other than 7, 14 and 9 start a 50-tick rest
    // whenever randomInt(16) returns 0.
    if(frame > 11)
    {
      frame = 0;
      
      if( (kind != 7) && (kind != 14) && (kind != 9) )
      {
        if(GameScreen.randomInt(16) == 0) delay = 50;
      }
    }
    
    // Kinds 10 and 8 have already returned above, so in effect this excludes only kind 9.
    if( (kind != 9) && (kind != 10) && (kind != 8) )
    {
      int dx = Math.abs(GameScreen.playerPixelX - posX);
      
      // On level 1 these enemies never chase. Otherwise the player must be less than
      // stats[kind][5] tiles away, so 4 means under 96 px, and within 24 px of 48 px above posY.
      if( (midlet.level == 1) || (
           (dx >= stats[kind][5] * 24) ||
           (Math.abs(posY - GameScreen.playerPixelY - 48) >= 24) ) )
      {
        // Only this branch clears aggro. Once set, aggro stays on while the player stays close,
        // even after the player leaves minX..maxX.
        aggro = false;
      }
      else
      {
        //rodzaj 7 reaguje na gracza tylko, gdy nie czeka
        if( (kind != 7) || (delay == 0) )
        {
          //rodzaj 1 rusza w pogoń dopiero z bliska
          if( (kind != 1) || (dx < 24) )
          {
            //stwór goni tylko, gdy gracz jest w jego zakresie ruchu
            if( (GameScreen.playerPixelX > minX) && (GameScreen.playerPixelX < maxX) ) aggro = true;
          }
  
          //jeśli aggro to ustaw kierunek
          if(aggro)
          {
            // Starting or continuing a chase cancels any rest.
            delay = 0;
            
            // Between these two tests lies a 12-px band. With the player at 100, posX 90 matches
            // neither test and keeps its direction.
            if(posX < GameScreen.playerPixelX - 12)
            {
              direction = 1;
              subpixel = 0;
            }
            
            if(posX >= GameScreen.playerPixelX)
            {
              direction = -1;
              subpixel = 0;
            }
          }
         
          //tuż przy graczu przystaje na chwilę
          if( ((kind == 0) || (kind == 6) || (kind == 5)) && (Math.abs(GameScreen.playerPixelX - posX) < 6) ) delay = 2;
        }
      }
    }
    
    // Recorded before the step below, so prevX equals posX on any tick the enemy rests.
    prevX = posX;
    
    //jeśli stwór chce zrobić sobie przerwę...
    if( ( (kind == 7) && (delay > 0) ) )
    {
      //..niech się cofnie
      posY += 6;
      // Kind 7 moves down 6 px per tick toward maxY, which settle set to ground level.
      if(posY > maxY) posY = maxY;
      delay--;
      return;
    }
    
    // Any other rest only uses up the tick. frame has already advanced, so the animation keeps
    // cycling during rests.
    if(delay > 0)
    {
      delay--;
      return;
    }
    
    //porusza się
    int speedMul = 2;
    if(aggro) speedMul++;

    subpixel += stats[kind][speedMul];
    posX += direction * (subpixel / speedDivisor);
    subpixel %= speedDivisor;

    if(posX < minX)
    {
      posX = minX;
      direction = 1;
      subpixel = 0;
    }
    
    if(posX > maxX)
    {
      posX = maxX;
      direction = -1;
      subpixel = 0;
    }
    
    //w połowie cyklu animacji goniący stwór wypuszcza obiekt
    if(aggro)
    {
      // Frame 6 comes once per 12-frame cycle, so a chasing enemy fires at most once a cycle, and
      // only on a tick when it moved.
      if(frame != 6) return;
      
      switch(kind)
      {
        // Each shooter spawns at its own height above its feet, with a different type argument for
        // each facing. Kind 7 fires only when randomInt(3) returns 0, and spawns 36 px ahead of
        // itself.
        case 2:
          if(direction > 0) GameScreen.spawnProjectile(posX, posY - 33, 10, false);
          else GameScreen.spawnProjectile(posX, posY - 33, 13, false);
        return;
        case 3:
          if(direction > 0) GameScreen.spawnProjectile(posX, posY - 27, 4, false);
          else GameScreen.spawnProjectile(posX, posY - 27, 7, false);
        break;
        case 4:
          if(direction > 0) GameScreen.spawnProjectile(posX, posY - 27, 2, false);
          else GameScreen.spawnProjectile(posX, posY - 27, 3, false);
          return;
        case 7:
          if(GameScreen.randomInt(3) != 0) return;
          if(direction > 0) GameScreen.spawnProjectile(posX + 36, posY - 35, 27, false);
          else GameScreen.spawnProjectile(posX - 36, posY - 35, 16, false);
          return;
      }
    }
  }
  
  
  /**
   * A rest takes priority over aggro. Example: kind 2 chasing leftwards with delay 0 gives row 12
   * + 2 + 3 = 17.
   */
  public final int getFrame()
  {
    int f = frame;
    int offset = kind * 6;
    
    if(delay > 0) offset++;
    else if(aggro) offset += 2;
    
    if(direction == -1) offset += 3;
    
    return frames[offset][f];
  }
  
  
  /**
   * The meaning of left and right depends on kind. They are pixel bounds for kinds 11, 12, 13 and
   * 15. They are counts of 24-px tiles either side of posX for kind 9, or of posY for kind 10.
   * Kinds 9 and 10 return before the drop, so they keep their placed height.
   */
  public final void settle(int left, int right)
  {
    if( (kind == 11) && (posY > 24) ) posY -= 12;
    
    switch(kind)
    {
      case 15:
      case 13:
      case 12:
      case 11:
        minX = left;
        maxX = right;
        break;
    }
    
    if(kind == 9)
    {
      //ustawia zakres ruchu w lewo i w prawo
      minX = posX - (left * 24);
      maxX = posX + (right * 24);
      return;
    }
    if(kind == 10)
    {
      //ustawia zakres ruchu w górę i w dół
      minY = posY - (left * 24);
      maxY = posY + (right * 24);
      return;
    }
    
    // Kind 7 keeps its placed height as minY. The ground height found below becomes maxY, and posY
    // is restored at the end.
    if(kind == 7)
    {
      minY = posY;
    }
    
    //opuszcza obiekt aż do podłoża
    while( (posY + 1 <= GameScreen.maxPixelY) && (!GameScreen.isSolidAt(posX, posY + 1) ) )
    {
      // Drops 1 px at a time until the pixel under posY is solid. Reaching the map bottom clamps
      // posY to maxPixelY - 1.
      posY++;
      if(posY >= GameScreen.maxPixelY)
      {
        posY = GameScreen.maxPixelY - 1;
        break;
      }
    }
    
    if(kind == 11) posY += 3;
    
    //te rodzaje mają zakres ruchu podany z góry
    if( (kind == 11) || (kind == 12) || (kind == 13) || (kind == 15) ) return;

    if(kind == 14) return;

    //rozszerza zakres w lewo, dopóki jest wolne miejsce i podłoże
    while(minX - 1 - (stats[kind][0] / 2) > 0)
    {
      // Each step tests the next column past the half-width edge. That column must be free at foot
      // level and at head height (posY minus height), and the current edge must stand on solid
      // ground, so the range stops at walls and ledges.
      if(GameScreen.isSolidAt(minX - 1 - (stats[kind][0] / 2), posY)) break;
      if(GameScreen.isSolidAt(minX - 1 - (stats[kind][0] / 2), posY - stats[kind][1]) ) break;
      if(!GameScreen.isSolidAt(minX - (stats[kind][0] / 2), posY + 1) ) break;

      // A ground tile whose tileMasks entry 8 equals 2 also ends the range. The lookup runs only
      // for cell indices under 10000.
      if(posY + 1 < GameScreen.maxPixelY)
      {
        int mapIndex = GameScreen.pixelToCell(minX - 1 - (stats[kind][0] / 2), posY + 1);
        
        if(mapIndex < 10000)
        {
          byte tileIndex = GameScreen.tileTypes[mapIndex];
          
          if(tileIndex >= 0)
          {
            int graphicType = GameScreen.spriteTable[tileIndex][1];
            if(GameScreen.tileMasks[graphicType][8] == 2) break;
          }
        }
      }

      // With width 20, the loop runs only while minX exceeds 11, so minX stops at 11.
      minX--;
      if(minX - (stats[kind][0] / 2) < 0) minX = stats[kind][0] / 2;
    }

    //rozszerza zakres w prawo, dopóki jest wolne miejsce i podłoże
    while(true)
    {
      if(GameScreen.isSolidAt(maxX + 1 + (stats[kind][0] / 2), posY) ) break;
      if(GameScreen.isSolidAt(maxX + 1 + (stats[kind][0] / 2), posY - stats[kind][1]) ) break;
      if(!GameScreen.isSolidAt(maxX + (stats[kind][0] / 2), posY + 1) ) break;

      if(posY + 1 < GameScreen.maxPixelY)
      {
        int mapIndex = GameScreen.pixelToCell(maxX + 1 + (stats[kind][0] / 2), posY + 1);
        
        if(mapIndex < 10000)
        {
          byte tileIndex = GameScreen.tileTypes[mapIndex];
          
          if(tileIndex >= 0)
          {
            int graphicType = GameScreen.spriteTable[tileIndex][1];
            if(GameScreen.tileMasks[graphicType][8] == 2) break;
          }
        }
      }

      maxX++;
      // The right side has no loop bound of its own. It ends at an obstacle, or clamps maxX when
      // the body edge would pass maxPixelX - 1.
      if(maxX + (stats[kind][0] / 2) > GameScreen.maxPixelX - 1)
      {
        maxX = GameScreen.maxPixelX - (stats[kind][0] / 2) - 1;
        break;
      }
    }
    
    if(kind == 7)
    {
      //konwertuj formę usadzania na zakres ruchu
      maxY = posY;
      posY = minY;
    }
  }
}
