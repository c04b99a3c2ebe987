import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas { 

  private static int[] codesA = new int[] {
                                  42994, 68150, 31922, 31084, 30716,  8897, 
                                  22170, 48826, 50190,  9425, 71647, 39492, 
                                  45767,  9424, 57609, 66116, 50448, 31592 };
  private static int[] codesB = new int[] {
                                  5918, 6851, 6803, 6833, 6493, 6261 };
  private final Image     backBuffer = Image.createImage( 192, 224 );
  private final Graphics  bufferGraphics = backBuffer.getGraphics( );
  private int             cursorIndex;
  private int clockTick;
  private int fadeLevel;
  private int screenState;
  private int cameraX2;
  private int cameraY2;
  private int cameraX3;
  private int hitCount;
  private int currentPos;
  private int targetY;
  private int keyState;
  private int cameraY3;
  private boolean paused;
  private int cursorRow;
  private int cameraZoom2;
  private int heading;
  private int tileBase;
  private int energy;
  private int bonusTimer;
  private int ammo;
  private int cursorX;
  private int cursorY2;
  private boolean flagC2;
  private int entityType;
  private int entityEnd;
  private int scanStart;
  private boolean bossActive;
  private int scanEnd;
  private int spawnBase;
  private int[] entityTypes;
  private int pixelWidth;
  private int tileWidth;
  private int sectorTotal;
  private int frameCount;
  private byte[] animFrames;
  private int currentStage;
  private int mapWidth;
  private int countB;
  private int countA;
  private boolean pendingLoad;
  private boolean fadeFinished;
  private boolean cutsceneActive;
  private int bossHealth;
  private int flashTimer;
  /** Entity records, 33 ints each */
  private int[] cellTypes;
  private int frameBase;
  private int frameTotal;
  private int current;
  private int barIndex;
  private int barMax;
  private int attemptCount;
  private int menuX;
  private int inputMask;
  private int dialogX;
  private int dialogY;
  private int textX;
  private int distanceNear;
  private int itemX;
  private int distanceMid;
  private int activeIndex;
  private int animSpeed;
  private int attackerSlot;
  private int lastSector;
  private int attackRadius;
  private int playerEntity;
  private int ammoLimit;
  private int playerState;
  private final int[] animFrames2 = new int[ 3 ];
  private int facingStep;
  private int comboTimer;
  private int animTick;
  private int blinkFrame;
  private boolean dirty;
  private int skidStartX;
  private int questStep;
  private int currentEntity;
  private int[] enemyTypes;
  private int[] animData;
  private byte[] frameData;
  private byte[][] frameOffsets;
  private byte[] compressedLevel;
  private Graphics screenGraphics;
  private int nextState;
  private int itemCount;
  private int animTicks;
  private int dataPosition;
  private Player midiPlayer;
  private final byte[][] frameData2 = new byte[ 19 ][ ];
  private byte[] buffer;
  private byte[] filteredPixels;
  private Image bgImage;
  private Graphics bufferGraphics2;
  private Image backgroundImage2;
  private byte[] paletteData;
  private Image[] tileImages;
  private Image[] spriteImages;
  private final byte[] textData = new byte[ 7414 ];
  private int introStep;
  private int languageIndex;
  private int dialogTimer;
  private final byte[] saveData = new byte[ 40 ];
  private int battleAction;
  private boolean demoMode;
  private boolean hasExtraSlot;
  private final void changeState( int state ) {

    // States 9 and 13 may be re-entered while already active, so their attempt counters advance on
    // every call; any other state is applied only on a change.
    if ( state != cellTypes[ current + 1 ]

       || state == 9 || state == 13 ) {

      // Entering a state (or re-entering 9 or 13) resets slot 22 to 0 first, so each case below
      // only sets it when it needs a nonzero value.
      cellTypes[ current + 22 ] = 0;

      setFlags( 34815 );

      clearFlags( 4096 );

      switch ( state ) { 
        case 0:
          setAnim( 0, -1 );
          setSpeed( 0 );
          cellTypes[ current + 22 ] = dialogX;
					menuX = 0;
          break;
        case 1:
          setAnim( 1, 2 );
          setSpeed( 3015 );
          setTurn( textX );
					attemptCount = 0;
          if ( ( inputMask & 1 << 9 ) == 0 ) {
						clearFlags( 32768 );
          }
          if ( ( inputMask & 1 << 1 ) != 0 ) {
            cellTypes[ current + 22 ] = 6;
          } else
          if ( ( inputMask & 1 << 2 ) != 0 ) {
						menuX++;
            aimAtTarget( );
          }
          break;
        case 3:
          setSpeed( 0 );
          cellTypes[ current + 24 ] = -1;
          setAnim( 0, dialogY );
          clearFlags( ( 1 << 5 ) - 1 );
          cellTypes[ current + 22 ] = dialogY;
          break;
        case 4:
          vibrate( 10, false );
          clearFlags( 32768 );
					attemptCount = 0;
          if ( ( inputMask & 1 << 4 ) != 0 ) {
            cellTypes[ current + 22 ] = 6;
            setSpeed( 3015 );
            setTurn( itemX );
          } else
          if ( ( inputMask & 1 << 5 ) != 0 ) {
            menuX++;
            setSpeed( 3015 );
            setTurn( itemX );
          } else
          if ( ( inputMask & 1 << 6 ) != 0 ) {
            cellTypes[ current + 22 ] = 6;
            setSpeed( 0 );
            setTurn( 0 );
          }
          setAnim( 2, 0 );
          break;
        case 9:
          attemptCount++;
          if ( attemptCount <= 3 ) {
            tickTimer( );
            setSpeed( -3840 );
            cellTypes[ current + 22 ] = 6;
            setAnim( 3, -1 );
          }
          else { finishLevel();
                 return;
          }
          break;
        case 12:
          setSpeed( 0 );
          setAnim( 4, 1 );
					attemptCount++;
					// Same limit as state 9: a fourth entry leaves this state through finishLevel
					// instead of recording it.
					if ( attemptCount > 3 ) {
						finishLevel();
						return;
					}
          break;
        case 13:
          cellTypes[ current + 22 ] = 18;
          setSpeed( 0 );
          setAnim( 0, -1 );
					attemptCount++;
					if ( attemptCount > 3 ) {
						finishLevel();
						return;
					}
          break;
        case 14:
          vibrate( 12, false );
          releaseSelection( );
          setSpeed( 0 );
          clearFlags( 1 << 9 | 1 << 6 | 1 << 7 );
          setAnim( 5, 1 );
          break;
      } // switch

      // The new state is stored only after the switch, so code inside the cases still sees the
      // previous state in slot 1.
      cellTypes[ current + 1 ] = state;

    }
  }
  private final void tickTimer( ) {

    // Slot 2 counts down but never goes below zero, so the flag clear below repeats on every tick
    // once it reaches zero.
    if ( cellTypes[ current + 2 ] > 0 )
      cellTypes[ current + 2 ]--;

    if ( cellTypes[ current + 2 ] == 0 ) {

      clearFlags( 1 <<  6 | 1 <<  7 );
    }
  }
  private final boolean canReach( int target ) {

    // An entity that canAct returns true for never reaches the player, and the line-of-sight test
    // is skipped.
    if ( canAct( ) ) {
      return false;
    }

    int targetX = cellTypes[ playerEntity + 3 ];
    int targetYPos = cellTypes[ playerEntity + 4 ];

    // moveTo is called before the angle test, so slot 11 already holds the heading toward the
    // player when it is read.
    moveTo( targetX, targetYPos, true );

    int selfX = cellTypes[ current + 3 ];
    int selfY = cellTypes[ current + 4 ];

    // The difference between slot 11 and slot 10 is masked to 0..255, so angles wrap on a 256-step
    // circle, for example 250 - 10 gives 240.
    int targetAngle = ( cellTypes[ current + 11 ] - cellTypes[ current + 10 ] )
                      & 0xFF;

    if ( inRange( targetAngle, 32 )

         && isClear( selfX, selfY, targetX, targetYPos ) ) {

      return true;
    }

    return false;
  }
  private final void aimAtTarget( ) {

    int dx = cellTypes[ playerEntity + 3 ] - cellTypes[ current + 3 ];
    int dy = cellTypes[ playerEntity + 4 ] - cellTypes[ current + 4 ];

    int dist = approxHypot( dx, dy );

    // A zero distance would divide by zero, so the entity then aims straight at the player's
    // position.
    if ( dist != 0 ) {

      // The scale is 1536 << 12 divided by the distance, so moving dx * scale >> 8 units yields a
      // point about 1536 << 4 units away along the direction to the player; for example, a
      // distance of 1536 gives scale 4096, and dx * 4096 >> 8 is 16 * dx.
      int scale = (1536 << 12) / dist;

      moveTo( cellTypes[ current + 3 ] + ( dx * scale >> 8 ),
              cellTypes[ current + 4 ] + ( dy * scale >> 8 ), true );
    }
    else {
      moveTo( cellTypes[ playerEntity + 3 ], cellTypes[ playerEntity + 4 ], true );
    }
  }
  private final boolean isBehind( ) {

    int px = cellTypes[ current + 3 ];
    int py = cellTypes[ current + 4 ];

    int nx = cellTypes[ current + 13 ];
    int ny = cellTypes[ current + 14 ];

    // Dot product: positive = in front, negative = behind

    if ( nx * ( cellTypes[ current + 8 ] - px )
       + ny * ( cellTypes[ current + 9 ] - py ) < 0 ) {

      return true;
    }
    return false;
  }
  private final void finishLevel( ) {

    attemptCount = 0;

    // Mask bit 7 takes priority over bit 8; with neither set, the state is left unchanged and only
    // the counter is reset.
    if ( ( inputMask & 1 << 7 ) != 0 ) {
      changeState( 4 );
    } else
    if ( ( inputMask & 1 << 8 ) != 0 ) {
      changeState( 1 );
    }
  }
  private final void placeAtSpawn( ) {

    int spawn = spawnBase
              + ( attackerSlot << 1 ) + 1;
    byte[] animData = animFrames;
    
    // Byte coordinates are shifted by 12 and offset by 2048, so each spawn lands at the centre of
    // a 4096-unit cell; byte 3 gives 14336.
    int spawnX = ( ( animData[ spawn ++ ] & 255 ) << 12 ) + 2048;
    int spawnY = ( ( animData[ spawn ++ ] & 255 ) << 12 ) + 2048;

    moveTo( spawnX, spawnY, true );

    cellTypes[ current + 22 ] = 0;

    computeRaySteps( );  
  }
  private final void computeRaySteps( ) {

    int startX = cellTypes[ current + 8 ];
    int startY = cellTypes[ current + 9 ];

    int dirX = cosine( ( cellTypes[ ( current ) + 11 ] ) );
    int dirY = -sine( ( cellTypes[ ( current ) + 11 ] ) );

    int px = cellTypes[ current + 3 ] + ( dirX * 6144 >> 8 );
    int py = cellTypes[ current + 4 ] + ( dirY * 6144 >> 8 );

    int stepX = dirX * 3072 >> 8;
    int stepY = dirY * 3072 >> 8;

    int spare1 = 0;
    int spare2 = 0;
    int steps = 0;

    // Marching stops once the sample point passes the target in slots 8/9, measured along the
    // heading through the dot product.
    while ( ( px - startX ) * dirX
          + ( py - startY ) * dirY <= 0 ) {

      int sx = ( px >> 8 ) - cameraX2 - 2;
      int sy = ( py >> 8 ) - cameraY2 - 2;

      px += stepX;
      py += stepY;

      steps ++;

      // At most 13 steps are taken, and the march also ends once the point leaves a visible window
      // around the camera; lastSector receives the count reached.
      if ( steps < 14

         && sx > -5 && sx <= 176

         && sy > -5 && sy <= 204 ) ;
      else {
        break;
      }
    }
    lastSector = steps;
  }
  private final void clearTargets( ) {

    animSpeed = ( activeIndex = -1 );
  }
  private final void checkHits( int px, int py ) {

    int index = scanStart;

    for ( int sector = 0; sector != sectorTotal; sector ++ ) {

      // Each sector holds a count followed by records of four bounds and a type; the type decides
      // how many extra bytes follow, so skipped records must advance index by exactly that many.
      for ( int count = animFrames[ index++ ]; 0 != count; count-- ) {

        int minX = animFrames[ index++ ];
        int maxX = animFrames[ index++ ];
    
        int minY = animFrames[ index++ ];
        int maxY = animFrames[ index++ ];
    
        // Only records in the cursor's current sector can register a hit, but every sector is
        // still walked to keep index aligned.
        boolean hit = ( sector == cursorX && ( ( minX
                      <= px && px <= maxX )

                      && ( minY <= py && py <= maxY ) ) );
        int type = animFrames[ index++ ];
    
        switch ( type ) {
    
          case 0:
    
            if ( hit ) {

              if ( demoMode ) {
                setPhase( 30 );
              }
              else {
                setPhase( 32 );
              }
              return;
            }
            break;
    
          case 1:
    
            if ( hit ) {
              vibrate( 13, false );
              cursorRow = animFrames[ index++ ];
              cameraZoom2 = animFrames[ index++ ];
              heading = cellTypes[ playerEntity + 10 ];
    
              selectSlot( animFrames[ index ] );
              return;
            } else
              index += 3;
            break;
    
          case 2:
    
            if ( hit ) {

              boolean cond = 1 == currentStage && 0 == cursorX;

              if ( cond && demoMode ) {
                battleAction = 3;
                return;
              } else
              if ( cond && saveData[ 2 ] <= 2 ) {
                mapWidth = 2;
                nextState = 5;
                return;
              }
              vibrate( 13, false );
              cursorRow = animFrames[ index ++ ];
              cameraZoom2 = animFrames[ index ++ ];
              heading = animFrames[ index ++ ] & 255;
    
              selectSlot( animFrames[ index ] );
              return;
            } else
              index += 4;
            break;
    
          case 3:
    
            if ( hit ) {
              vibrate( 13, false );
              cursorRow = animFrames[ index ++ ];
              cameraZoom2 = animFrames[ index ];
              heading = cellTypes[ playerEntity + 10 ];
    
              selectSlot( cursorX );
              return;
            } else
              index += 2;
            break;
    
          case 4:
    
            if ( hit ) {
              vibrate( 13, false );
              cursorRow = animFrames[index++];
              cameraZoom2 = animFrames[index++];
              heading = ( animFrames[index] & 255 );
              selectSlot( cursorX );
              return;
            } else
              index += 3;
            break;
    
          case 5:
    
            if ( hit ) {
            
              setPhase( 82 );
              return;
            }
            break;
    
          case 6:

            if ( hit ) {
              setPhase( animFrames[ index ] );
              return;
            } else
              index ++;
            break;
        } // switch
      }
    }
    // scanEnd is written only when no record hits; every hit returns early and leaves it
    // unchanged.
    scanEnd = index;
  }
  private final void selectSlot( int slotY ) {

    cursorY2 = slotY;

    flagC2 = true;
    bossActive = false;

    // A zero timer restarts at 14; a timer below 8 is mirrored to 15 - value (3 becomes 12), and
    // values 8 and above are left alone.
    if ( 0 == dialogTimer ) {
      dialogTimer = 14;
    }
    else if ( dialogTimer < 8 ) {
      dialogTimer = 15 - dialogTimer;
    }
  }
  private final void reloadLevel( ) {
  
    if ( pendingLoad ) {
  
      // On a fresh load every entity respawns; otherwise only types that move, plus the listed
      // fixed types, are respawned.
      if ( !fadeFinished ) {
        resetState();
        countA
      = countB
      = 0;
      }

      int index = flashTimer
                + sectorTotal;
      int count = cellTypes.length / 33;
      int type;
      int x, y;
    
      current = 0;
      for ( int n = 0; n < count; n ++ ) {

        // Each entity record in the level data has one skipped byte, then big-endian 16-bit x and
        // y, each shifted left by 4.
        index ++;
        
        x = ( animFrames[ index ++ ] & 255 ) << 8 | animFrames[ index ++ ] & 255;
        x <<= 4;
        y = ( animFrames[ index ++ ] & 255 ) << 8 | animFrames[ index ++ ] & 255;
        y <<= 4;

        type = cellTypes[ current ];
    
        if ( !fadeFinished || isMovingType( type )
           || type == 10 || type == 35 || type == 29 || type == 42

             || type == 26 ) {

          spawnEntity( type, x, y );
        }
        current += 33;
      }
      updateFrame( );
      pendingLoad = false;
      fadeFinished = false;
    }
  
    activeIndex = -1;
    animSpeed = -1;
    introStep = 0;
    cursorIndex = -12;
    clockTick = -14;
    cursorX = cursorY2;
    entityType = entityTypes[ cursorY2 ];
  
    // Per-sector settings are three bytes stored backwards from entityTypes[0], with the last
    // sector nearest to it; for example, sector 0 with 4 sectors starts 12 bytes before it.
    int first = entityTypes[ 0 ]
                            - ( sectorTotal
                                  - cursorX )
                            * 3;
    tileWidth = animFrames[ first ] & 255;
    pixelWidth = tileWidth << 4;
  
    ammo = animFrames[ first + 1 ] & 255;
    bonusTimer = ammo << 4;

    bossHealth = animFrames[ first + 2 ];

    entityEnd = entityType
                          + ( energy * 3 );
    fadeLevel = 0;
  
    if ( paused ) {
      screenState = 0;
    }
    else {
      cameraX3 = 0;
      targetY = 78848;
    
      currentPos = ( cellTypes[ playerEntity + 3 ] );
      cameraY3 = ( cellTypes[ playerEntity + 4 ] );
    
      hitCount = ( currentPos
                         - cameraX3 ) / 48;
      keyState = ( cameraY3 - targetY ) / 48;
    
      screenState = -32;
    }
    int index = flashTimer;
    frameBase =
    frameTotal = 0;
  
    // This walks the frame counts up to and including the target sector, so frameBase ends as the
    // sum of the counts before that sector.
    for ( int sector = 0; sector < cursorY2 + 1; sector ++ ) {
  
      frameBase = frameTotal;
      frameCount = animFrames[ index ++ ] & 255;
      frameTotal += frameCount;
    } // for sector
  
    if ( 0 != cursorRow ) {
  
      // Tile coordinates are shifted by 4 and then by 8 to convert to fixed-point world units.
      cellTypes[ playerEntity + 3 ] = ( cursorRow << 4 ) << 8;
      cellTypes[ playerEntity + 4 ] = ( cameraZoom2 << 4 ) << 8;
      cellTypes[ playerEntity + 10 ] = heading;
      cellTypes[ playerEntity + 11 ] = heading;
      current = playerEntity;
  
      updatePhysics( );
      cursorRow = 0;
    }
    cellTypes[ playerEntity + 13 ] = 0;
    cellTypes[ playerEntity + 14 ] = 0;
    cellTypes[ playerEntity + 15 ] = 0;
    cellTypes[ playerEntity + 17 ] = 0;
    cellTypes[ playerEntity + 18 ] = 0;
    cellTypes[ playerEntity + 19 ] = 0;
    cellTypes[ playerEntity + 20 ] = 0;
  
    current = playerEntity;

    addFlags( 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 );

    if ( 0 != cursorX )
      frameCount ++;
  
    currentEntity = attackRadius;
    // enemyTypes needs two slots per 33-int entity record.
    int count = ( cellTypes.length / 33 ) << 1;
  
    for ( int i = 0; i < count; i ++ )
      enemyTypes[ i ] = -1;
  }
private static int clampBucket( int value, int limit ) {

    // Any limit above 163840 maps to bucket 0; otherwise the value is rounded into 22528-wide
    // buckets offset by 19456.
    if ( 163840 < limit ) {
      return 0;
    } else {
      return ( value + 19456 ) / 22528;
    }
  }
  private final void spawnEntity( int type, int spawnX, int spawnY ) {

    int value;
  
    // Every spawn starts with the full flag set in slot 21; the cases below clear it to 0 when the
    // entity should not be present.
    cellTypes[ current + 21 ] = 34815;
    cellTypes[ current + 24 ] = -1;
  
    switch ( type ) {
      case 1:

        ammoLimit = 32767;
        playerState = 2;
        
        blinkFrame = -1;
        comboTimer = 0;
        animTick = 0;
        dirty = false;
        
        this.skidStartX = spawnX;
        this.questStep = spawnY;
        cellTypes[ current + 23 ] = animFrames2[ 1 ];
        
        cellTypes[ current + 31 ] = 1;
        cellTypes[ current + 32 ] = 1;
        cellTypes[ current + 2 ] = ( facingStep << 1 );
        cellTypes[ current + 16 ] = 0;
        
        setAnim( 0, -1 );
        break;
      case 3:
        cellTypes[current + 2] = 255;
        cellTypes[current + 16] = 1536;
        setAnim(0, -1);
        break;
      case 12:
        value = clampBucket(spawnX, spawnY);
        if (saveData[2] < value) {
          cellTypes[current + 21] = 0;
        } 
        setAnim(0, 1);
        break;
      case 17:
          if ( !hasExtraSlot ) {
            cellTypes[ current + 21 ] = 0;
          }
          setAnim(0, 1);
        break;
      case 18:
        setAnim(0, 1);
        break;
      case 19:
          if ( !demoMode ) {
            cellTypes[ current + 21 ] = 0;
          }
          setAnim(0, -1);
        break;
      case 20:
        setAnim(0, -1);
        cellTypes[current + 27] = languageIndex;
        break;
      case 21:
        cellTypes[current + 2] = 255;
        cellTypes[current + 16] = 1152;
        setAnim(0, -1);
        break;
      case 27:
        cellTypes[current + 2] = 255;
        cellTypes[current + 16] = 1536;
        setAnim(0, -1);
        break;
      case 28:
        if (0 != (1 & saveData[slotOffset(currentStage)])) {
          cellTypes[current + 21] = 0;
        }
        setAnim(0, -1);
        break;
      case 29:
        setAnim(0, 1);
        addFlags( 34815 );
        break;
      case 30:
      case 45:
      case 46:
		  	// Stage groups of four select the tuning for this entity; group 0 and groups above 3
		  	// fall to the default.
		  	switch (currentStage >> 2) {
					case 1:
						barMax = 10;
						inputMask = 1682;
						dialogX = 6;
						dialogY = 0;
						textX = 2133;
						distanceNear = 28672;
						itemX = 1066;
						distanceMid = 12288;
						break;
					case 2:
						barMax = 10;
						inputMask = 1682;
						dialogX = 6;
						dialogY = 3;
						textX = 2133;
						distanceNear = 28672;
						itemX = 1706;
						distanceMid = 16384;
						break;
					case 3:
						barMax = 15;
						inputMask = 1698;
						dialogX = 12;
						dialogY = 3;
						textX = 2560;
						distanceNear = 40960;
						itemX = 2560;
						distanceMid = 16384;
						break;
          default:
        	barMax = 20;
        	inputMask = 332;
        	dialogX = 12;
        	dialogY = 0;
        	textX = 2133;
        	distanceNear = 0;
        	itemX = 1280;
        	distanceMid = 40960;
        	break;
		  	}
				attemptCount = 0;
        menuX = 0;
        barIndex = current;
				cellTypes[current + 2] = barMax;
        cellTypes[current + 16] = 0;
        setAnim( 0, -1 );
				break;
			case 36:
			case 44:
        setAnim( 0, 2 );
				break;
      case 40:
        cellTypes[current + 2] = 255;
        cellTypes[current + 16] = 3840;
        setAnim(0, -1);
        break;
      case 42:
        setAnim(0, -1);
        addFlags( 34815 );
        break;
      default:
        setAnim( 0, -1 );
        break;
      } // switch(type)
    // Slot 1 is set to -1 so that the first changeState call always counts as a change.
    cellTypes[ current + 1 ] = -1;
    cellTypes[ current + 3 ] = spawnX;
    cellTypes[ current + 4 ] = spawnY;
    cellTypes[ current + 5 ] = 0;
    cellTypes[ current + 6 ] = spawnX;
    cellTypes[ current + 7 ] = spawnY;
    cellTypes[ current + 8 ] = spawnX;
    cellTypes[ current + 9 ] = spawnY;
    cellTypes[ current + 10 ] = 192;
    cellTypes[ current + 11 ] = 192;
    cellTypes[ current + 12 ] = 0;
    cellTypes[ current + 13 ] = 0;
    cellTypes[ current + 14 ] = 0;
    cellTypes[ current + 15 ] = 0;
    cellTypes[ current + 17 ] = 0;
    cellTypes[ current + 18 ] = 0;
    cellTypes[ current + 19 ] = 0;
    cellTypes[ current + 20 ] = 0;
    cellTypes[ current + 22 ] = 0;
  }
  private final byte[] buildHeader( int first, int second, int length ) {

    // The output holds 40 bytes of framing around the payload; the length field stores 11 more
    // than the payload.
    byte[] data = new byte[ length + 40 ];

    System.arraycopy( buffer, 16, data, 0, 13 );

    data[ 0 ] = ( byte ) ( first >>> 24 );
    data[ 1 ] = ( byte ) ( first >> 16 );
    data[ 2 ] = ( byte ) ( first >> 8 );
    data[ 3 ] = ( byte ) first;
    data[ 4 ] = ( byte ) ( second >>> 24 );
    data[ 5 ] = ( byte ) ( second >> 16 );
    data[ 6 ] = ( byte ) ( second >> 8 );
    data[ 7 ] = ( byte ) second;

    writeCrc( data, 12, 4, 0, 13 );

    System.arraycopy( buffer, 57, data, 17, 15 );

    data[ 28 ] = ( byte ) length;
    data[ 29 ] = ( byte ) ( length >> 8 );
    data[ 30 ] = ( byte ) ~ data[ 28 ];
    data[ 31 ] = ( byte ) ~ data[ 29 ];

    length += 11;

    writeZlibStream( data, 32, length, first, second );

    data[ 17 ] = ( byte ) ( length >>> 24 );
    data[ 18 ] = ( byte ) ( length >> 16 );
    data[ 19 ] = ( byte ) ( length >> 8 );
    data[ 20 ] = ( byte ) length;

    return data;
  }
  private final Image buildImage( byte[] header, int index, byte[] body ) {

    int tailLength = body.length
                                - 17;

    // The image bytes are assembled from fixed pieces of buffer around the header slice and the
    // body.
    byte[] data = new byte[ 101 + body.length ];

    System.arraycopy( buffer, 0, data, 0, 44 );

    System.arraycopy( body, 0, data, 16, 17 );

    int unused;
    unused = 0; // Unused

    System.arraycopy( header, index * 49, data, 44, 49 );

    System.arraycopy( buffer, 44, data, 93, 13 );

    System.arraycopy( body, 17, data, 106, tailLength );

    System.arraycopy( buffer, 72, data, tailLength + 106, 12 );

    Image image = null;

    try {
      image = Image.createImage( data, 0, data.length );
    } catch ( Throwable e ) {
      // Silently ignore
    } return image;
  }
  private void loadShadows( ) {

    if ( compressedLevel == null ) {
      
      byte[] buffer = new byte[ 49 ];

      openResource( "/shadow.dat" );

      readInto( buffer, 0, 0, 45 );
      writeCrc( buffer, 37, 7, 0, 45 );

      int count = readByte( ) & 255;
      
      compressedLevel = new byte[ count << 1 ];
      spriteImages = new Image[ count ];

      for ( int i = 0; i < count; i ++ ) {

        compressedLevel[ i << 1 ] = readByte( );
        compressedLevel[ ( i << 1 ) + 1 ] = readByte( );

        int width = readByte( ) & 255;
        int height = readByte( ) & 255;

        spriteImages[ i ] = buildImage( buffer, 0, buildHeader( width, height,
                                     ( width + 1 >> 1 ) * height + height ) );
      } // for i
    }
  }
  private void loadPalettes( ) {

    int offsetA = 0;
    int offsetB = 0;
    
    filteredPixels = new byte[ 6664 ];
    
    openResource( "/palette.dat" );

    // 136 records of 45 bytes are read into 49-byte slots, leaving room for the 4 bytes written by
    // writeCrc.
    for ( int i = 0; i < 136; i++ ) {

      readInto( filteredPixels, offsetA, offsetB, 45 );
      writeCrc( filteredPixels, 37, 7, offsetA, 45 );

      offsetB += 45;
      offsetA += 45 + 4;
    } // for i

    closeResource( );
  }
  private void loadText(int lang) {
	languageIndex = lang;
    readResource("/text-" + lang + ".dat", textData, 563, codesB[lang]);
    if (1 == currentStage) {
      // This loop leaves current at the end of cellTypes, so a later caller must reset it before
      // using it.
      for (current = 0; cellTypes.length != current; current += 33) {
        if (20 == cellTypes[current]) {
          cellTypes[ current + 27 ] = languageIndex;
        }
      }
      if (6 <= introStep && introStep < 12) {
        introStep = 6 + lang;
      }
    }
  }
  private boolean loadTiles() {
	int index = this.tileBase + (this.itemCount << 1);
	
	int length;
	// About one eighth of the tiles are built per call, so loading spreads across frames; the
	// method returns true once every tile is built.
	int perPass = ( ( ( length = this.tileImages.length ) ) / 8 ) + 1;
	int pass = 0;

    while ( pass < perPass && this.itemCount < length ) {
      int palette = this.animFrames[ ( ( this.animFrames[ index ] & 0xf0 ) >> 4 ) + 1 ] & 255;
      System.arraycopy( this.filteredPixels, palette * 49, this.paletteData, 44, 49 );

      int tick;
      // The stream is skipped and re-decoded only when the 12-bit tick changes, so consecutive
      // tiles with the same tick reuse paletteData.
      if ( ( tick = ( ( this.animFrames[ index++ ] & 15 ) << 8 ) | ( this.animFrames[ index++ ] & 255 ) ) != this.animTicks ) {
        this.animTicks = tick;
        this.skipBytes( 128 * this.animTicks );
        this.writeZlibStream( this.paletteData, 121, 155, 16, 16 );
      }
      
      try {
        this.tileImages[this.itemCount] = Image.createImage( this.paletteData, 0, 285 );
      } catch ( Throwable e ) {
      }
      pass ++; this.itemCount ++;
    }

    if ( this.itemCount == length ) {
      this.closeResource();
      this.dataPosition = index;
      return true;
    }
    return false;
  }
} // class GameCanvas
