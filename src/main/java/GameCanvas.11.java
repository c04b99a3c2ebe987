import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {

    private static int[] frameCodes = {
        42994, 68150, 31922, 31084, 30716, 8897, 22170, 48826, 50190, 9425, 71647,
        39492, 45767, 9424, 57609, 66116, 50448, 31592
    };

    private static int[] altTable = { 5918, 6851, 6803, 6833, 6493, 6261 };

    private int lapCount;
    private int emitTimer;
    private int clockTick;
    private int fadeY;
    private int currentPos;
    private int hitCount;
    private int currentCount;
    private boolean paused;
    private int cameraX3;
    private int cameraY3;
    private int cameraZoom2;
    private int cameraX2;
    private int cameraY2;
    private int cameraZoom1;
    private int offsetX;
    private int offsetY;
    private int fadeLevel;
    private int lapTime;
    private boolean flagC2;
    private byte[] animFrames;

    /* State machine */
    private int currentStage;
    private int mapWidth;
    private boolean actionPending;
    private boolean falling;
    private boolean endingUnlocked;
    private int spawnCount;
    private int bonusTimer;

    /* Playfield */
    private int[] boardCells;
    private int[] cellTypes;
    private int bgOffset;
    private int bgSpeed;
    private int current;

    /* The cell the player stands on */
    private int playerEntity;
    private int cursorRow;

    /* Drawing */
    private Graphics screenGraphics;
    private int animFrame;
    private int currentMode;
    private int nextState;

    /* Keys and handler state */
    private int keysDown;
    private int invertedKeys;
    private int keysPressed;
    private int keysReleased;

    /* Music blocks loaded from /sound.dat */
    private Player midiPlayer;
    private final byte[][] frameData2 = new byte[19][];

    /* Sound options */
    private boolean hasOptionA;
    private boolean hasOptionB;

    /* Deferred music start */
    private boolean pendingMusic;
    private int pendingTrackId;
    private boolean pendingLoop;
    private boolean resumeDone;

    private boolean notifyFlag;
    private Image bgImage;
    private Image backImage;
    private byte[] borderData;
    private Image backgroundImage;
    private Graphics bufferGraphics2;
    private Image overlayImage;
    private boolean flagT3;
    private int returnTarget;
    private boolean hasPendingInput;
    private int loadStep;
    private int delayUntil;
    private int introStep;

    /* Language handling */
    private int languageIndex;
    private int langSetting;

    /* Menu / dialog state: menuPage selects the page, fadeX the highlighted row */
    private int fadeX;
    private int menuPage;
    private int dialogTimer;

    /* Save data bytes */
    private final byte[] saveData = new byte[40];
    private int battleAction;

    private boolean demoMode;
    private String demoUrl;

    protected final void paint(Graphics p_graphics)
    {
        this.screenGraphics = p_graphics;
        this.animFrame++;

        this.invertedKeys = ~this.keysDown;
        // On entry, keysPressed holds the keys that were up at the end of the last frame (it is
        // set at the bottom of this method). ANDing it with the keys down now leaves only the keys
        // newly pressed since that frame. keysReleased works the same way with the inverted mask.
        this.keysPressed &= this.keysDown;
        this.keysReleased &= this.invertedKeys;

        // This runs before the mode switch, so every mode sees its assets already prepared for
        // this frame.
        this.loadScreenAssets();

        // Mode handlers only set nextState; the actual switch of modes is expected to happen
        // outside this switch, so currentMode stays fixed for the rest of this frame.
        switch ( this.currentMode )
        {
            case 1:
              // The music load and the save-byte decode run once, on the 24th frame of mode 1,
              // with animFrame counting the frames painted so far.
              if ( 24 == this.animFrame )
              {
                try
                {
                  InputStream in = this.getClass().getResourceAsStream("/sound.dat");
                  // Reads 18 length-prefixed blocks in order, each a big-endian 16-bit length then
                  // that many bytes; for example the bytes 0x01 0x2C give a block of 300 bytes.
                  // The loop stops at 18, so the last of the 19 slots in frameData2 is never
                  // filled here.
                  for ( int track = 0; track != 18; track++ )
                  {
                    // read an unsigned 16-bit length, then that many bytes
                    int length = in.read() << 8 | in.read();
                    this.frameData2[track] = new byte[length];
                    // A single read(byte[]) call is not guaranteed to fill the array, so a block
                    // can end up shorter in content than its declared length.
                    in.read(this.frameData2[track]);
                  }
                  in.close();
                  // Only the first block is turned into a player at load time; the other blocks
                  // stay as raw bytes in frameData2.
                  this.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(this.frameData2[0]), "audio/midi");
                }
                catch ( Throwable e )
                {
                  // ignore missing/corrupt music data
                }

                // Bit 3 of the second save byte holds notifyFlag, and its low three bits hold the
                // language setting, where 0 means none has been chosen yet.
                this.notifyFlag = 0 != (8 & this.saveData[1]);
                this.langSetting = 7 & this.saveData[1];

                if ( 0 == this.langSetting )
                {
                    // No language saved yet: preselect one from the platform's locale.
                    this.nextState = 2;
                    String locale = System.getProperty("microedition.locale");
                    String language;
                    if ( null != locale )
                    {
                      // Only the first two characters of the locale are compared. A locale string
                      // shorter than two characters would make substring throw here.
                      language = locale.substring(0, 2);
                      // Languages that do not match keep the current languageIndex, which is the
                      // preselected row on the language screen.
                      if ( "fr".equals(language) )
                        this.languageIndex = 1;
                      else if ( "it".equals(language) )
                        this.languageIndex = 2;
                      else if ( "de".equals(language) || "ge".equals(language) )
                        this.languageIndex = 3;
                      else if ( "es".equals(language) || "sp".equals(language) )
                        this.languageIndex = 4;
                      else if ( "pt".equals(language) )
                        this.languageIndex = 5;
                    }
                }
                else
                {
                    // The stored setting is one-based because 0 means unset, so a stored 3 selects
                    // language index 2.
                    this.setLanguage(this.langSetting - 1);
                    this.nextState = 3;
                }
              }
              break;
            case 2:
              // The masks group key codes by role: 0x110020 confirms, 0x100e moves up or left,
              // 0x8380 moves down or right, and 0xe0000 goes back.
              if ( 0 != (this.keysPressed & 0x110020) )
              {
                // Confirm the highlighted language row
                this.setLanguage(this.fadeX);
                this.reloadSave();
                this.nextState = 3;
              }
              else if ( 0 != (this.keysPressed & 0x100e) )
              {
                // Adding 6 before subtracting 1 keeps the value non-negative, so moving up from
                // row 0 wraps to row 5.
                this.fadeX = (this.fadeX + 6 - 1) % 6; // 6 languages to choose from
              }
              else if ( 0 != (this.keysPressed & 0x8380) )
              {
                this.fadeX = (this.fadeX + 1) % 6;
              }
              break;
            case 3:
              if ( 0 != (this.keysPressed & 0x110020) )
              {
                if ( 0 == this.fadeX )
                {
                  // When bit 4 of the second save byte is clear, the first row turns music on;
                  // when it is set, the first row turns on sound effects and plays a test sound.
                  if ( 0 == (this.saveData[1] & 16) )
                  {
                    this.enableMusic();
                  }
                  else
                  {
                    this.enableSfx();
                    this.vibrate(14, false);
                  }
                }
                this.reloadSave();
                this.nextState = 4;
              }
              else if ( 0 != (this.keysPressed & 0x938e) )
              {
                this.fadeX = 1 - this.fadeX; // toggle between the two rows
              }
              else if ( 0 == this.langSetting && 0 != (this.keysPressed & 0xe0000) )
              {
                this.nextState = 2;
              }
              break;
            case 4:
              // The splash screen ends on frame 72 or on any newly pressed key.
              if ( 72 == this.animFrame || 0 != this.keysPressed )
              {
                // A nonzero third save byte makes loading start from map 1 instead of the default.
                if ( 0 != this.saveData[2] )
                  this.mapWidth = 1;
                this.nextState = 5;
              }
              break;
            case 5:
              this.runLoadStep();
              break;
            case 6:
              switch ( this.battleAction )
              {
                case 7:
                  if ( 0 != (this.keysPressed & 0xe0000) )
                    this.closeDialog();
                  break;
                case 6:
                  // Mask 0x150020 covers the confirm keys plus 0x40000; only a press that includes
                  // 0x40000 takes the leave path, and the others call backOut.
                  if ( 0 != (this.keysPressed & 0x150020) )
                  {
                    if ( 0 == (this.keysPressed & 0x40000) )
                    {
                      this.backOut();
                    }
                    else
                    {
                      int fireCode = 13;
                      this.vibrate(fireCode, false);
                      this.battleAction = 0;
                      this.flagT3 = false;
                      // Stage 1 re-runs the pending action in place, while the other stages reload
                      // at map 1 through state 5.
                      if ( 1 == this.currentStage )
                      {
                        this.introStep = 0;
                        this.actionPending = true;
                      }
                      else
                      {
                        this.mapWidth = 1;
                        this.nextState = 5;
                      }
                    }
                  }
                  else if ( 0 != (this.keysPressed & 0xa0000) )
                  {
                    this.closeDialog();
                  }
                  break;
                case 5:
                case 2:
                case 1:
                  if ( 0 != (this.keysPressed & 0xe0000) )
                  {
                    this.vibrate(13, false);
                    this.battleAction = 0;
                    this.flagT3 = false;
                    if ( 1 == this.currentStage )
                    {
                      this.introStep = 0;
                      this.actionPending = true;
                    }
                    else
                    {
                      this.mapWidth = 1;
                      this.nextState = 5;
                    }
                  }
                  break;
                case 4:
                  if ( 0 != (this.keysPressed & 0x110020) )
                  {
                    this.backOut();
                  }
                  else if ( 0 != (this.keysPressed & 0xe0000) )
                  {
                    this.vibrate(13, false);
                    this.mapWidth = 1;
                    this.nextState = 5;
                  }
                  break;
                case 3:
                  if ( 0 != (this.keysPressed & 0x110020) )
                  {
                    this.vibrate(13, false);
                    this.mapWidth = 2;
                    this.nextState = 5;
                  }
                  else if ( 0 != (this.keysPressed & 0xa0000) )
                  {
                    this.closeDialog();
                  }
                  else if ( 0 != (this.keysPressed & 0x40000) )
                  {
                    this.vibrate(13, false);
                    this.battleAction = 0;
                  }
                  break;
                default:
                  // The board logic runs unless the in-game menu is open and dialogTimer equals 4;
                  // in that case the menu handling below runs instead.
                  if ( !this.flagT3 || 4 != this.dialogTimer )
                  {
                    int off;

                    // Each row of the cell arrays takes 33 entries, so row bgOffset starts at
                    // index bgOffset * 33; for example row 3 starts at index 99.
                    off = this.bgOffset * 33;
                    int v794_main = off;
                    if (this.paused == true) {
                        if (0 == this.introStep && 0 == this.dialogTimer) {
                            if (0 == this.introStep) {
                                if (this.falling && 0 != (this.keysPressed & 0x150020)) {
                                    int off_dup_0 = 13;

                                    this.vibrate(off_dup_0, false);
                                    // In demo mode, finishing a stage opens a dialog, whose kind
                                    // depends on whether demoUrl is set, rather than advancing.
                                    if (this.demoMode) {
                                        if (null == this.demoUrl) {
                                            this.battleAction = 5;
                                        } else {
                                            this.battleAction = 4;
                                        }
                                        break;
                                    }
                                    // Stage 17 is the last one: finishing it moves to the ending
                                    // state, starting at step 27.
                                    if (17 == this.currentStage) {
                                        this.nextState = 7;
                                        this.introStep = 27;
                                        break;
                                    }
                                    // The next map is currentStage + 1 taken modulo 18, so it
                                    // stays within 0 to 17.
                                    this.mapWidth = (this.currentStage + 1) % 18;
                                    this.nextState = 5;
                                    break;
                                }

                                // Mask 0x140000 opens the in-game menu. returnTarget records the
                                // frame it opened on, and the audio stops while the menu is shown.
                                if (0 != (this.keysPressed & 0x140000)) {
                                    this.flagT3 = true;
                                    this.returnTarget = this.animFrame;
                                    this.fadeX = 0;
                                    this.menuPage = 0;
                                    this.stopAudio();
                                }

                                this.updateEntity(this.cursorRow);
                                int cell = v794_main;
                                // The player's row is updated first, on its own line above, and
                                // then skipped in this loop so it is not updated twice in one
                                // frame.
                                for (int index = this.bgOffset; index != this.bgSpeed; index++) {
                                    if (
                                        (index != this.playerEntity) &&
                                        this.hasFlag(cell, 0xFFFF)
                                    ) {
                                        this.updateEntity(cell);
                                    }
                                    // cell moves one row stride forward each time, keeping it
                                    // equal to index * 33.
                                    cell += 33;
                                }
                            }
                        } else {
                            if (0 != (this.keysPressed & 0x110020)) {
                                if (82 == this.introStep) {
                                    this.introStep = 83;
                                    this.resetSave();
                                    this.vibrate(4, false);
                                } else if ((32 == this.introStep) || (30 == this.introStep)) {
                                    this.closeDialog();
                                } else if (87 == this.introStep) {
                                    this.cameraX3 = 0x39;
                                    this.cameraY3 = 0x39;
                                    this.cameraZoom2 = 0x80;
                                    this.mapWidth = 0;
                                    this.nextState = 5;
                                } else if ((89 <= this.introStep) && (this.introStep < 105)) {
                                    // Steps 89 to 104 choose maps 2 to 17 directly; for example
                                    // step 92 loads map 5.
                                    this.mapWidth = (this.introStep - 87);
                                    this.nextState = 5;
                                } else if (0 != this.introStep) {
                                    // Only step 83, which is reached right after a save reset,
                                    // sets actionPending when its dialog is dismissed.
                                    this.actionPending = (83 == this.introStep);
                                    if ((125 == this.introStep) || ((6 <= this.introStep) && (this.introStep < 12))) {
                                        this.reloadSave();
                                    }
                                    this.introStep = 0;
                                    // delayUntil holds off further handling for 6 frames after a
                                    // dialog closes.
                                    this.delayUntil = this.animFrame + 6;
                                    this.vibrate(13, false);
                                }
                            } else if (0 != (this.keysPressed & 0xe0000)) {
                                if (82 == this.introStep) {
                                    this.introStep = 0;
                                    this.actionPending = true;
                                    this.vibrate(13, false);
                                } else if ((30 == this.introStep) || (32 == this.introStep)) {
                                    this.introStep = 0;
                                    this.actionPending = true;
                                    this.vibrate(13, false);
                                } else if ((87 <= this.introStep) && (this.introStep < 105)) {
                                    this.introStep = 0;
                                    this.delayUntil = (this.animFrame + 6);
                                    this.vibrate(13, false);
                                }
                            } else if (125 == this.introStep) {
                                if (0 != (this.keysPressed & 0x938e)) {
                                    // nextStep is computed but not used; loadStep is set to 0.
                                    int nextStep = this.loadStep + 1;
                                    this.loadStep = 0;
                                    this.vibrate(14, false);
                                } else if (1 != this.loadStep) {
                                    if (this.hasOptionA) {
                                        if (0 != (this.keysPressed & 0x2092)) {
                                            this.disableSfx();
                                        } else if (0 != (this.keysPressed & 0x4248)) {
                                            this.enableMusic();
                                            this.resumeMusic();
                                        }
                                    } else if (this.hasOptionB) {
                                        if (0 != (this.keysPressed & 0x2092)) {
                                            this.enableSfx();
                                            this.vibrate(14, true);
                                        } else if (0 != (this.keysPressed & 0x4248)) {
                                            this.disableMusic();
                                        }
                                    } else {
                                        if (0 != (this.keysPressed & 0x2092)) {
                                            this.enableMusic();
                                            this.resumeMusic();
                                        } else if (0 != (this.keysPressed & 0x4248)) {
                                            this.enableSfx();
                                            this.vibrate(14, true);
                                        }
                                    }
                                }
                            } else if ((46 <= this.introStep) && (this.introStep < 75)) {
                                // 29 entries cycled, entry 23 is skipped
                                if (0 != (this.keysPressed & 0x100e)) {
                                    // With 29 entries starting at 46 and entry 23 skipped, step 69
                                    // is never shown. Moving up from 70 goes to 68, and moving
                                    // down from 68 goes to 70.
                                    this.introStep = 46 + (this.introStep - 46 + 29 - 1) % 29;
                                    if (this.introStep == 69) {
                                        this.introStep -= 1;
                                    }
                                    this.vibrate(14, false);
                                } else if (0 != (this.keysPressed & 0x8380)) {
                                    this.introStep = 46 + (this.introStep - 46 + 1) % 29;
                                    if (this.introStep == 69) {
                                        this.introStep += 1;
                                    }
                                    this.vibrate(14, false);
                                }
                            } else if (
                                (
                                    (0x0E <= this.introStep) &&
                                    (this.introStep < 0x12)
                                ) ||
                                (
                                    (0x14 <= this.introStep) &&
                                    (this.introStep < 0x19)
                                )
                            ) {
                                if (0 != (this.keysPressed & 0x100e)) {
                                    // These steps form one ring of nine entries, 14 to 17 followed
                                    // by 20 to 24. Steps 18 and 19 are stepped over, and the ends
                                    // wrap between 14 and 24.
                                    if (0x0E == this.introStep) {
                                        this.introStep = 0x18;
                                    } else if (0x14 == this.introStep) {
                                        this.introStep = 0x11;
                                    } else {
                                        this.introStep -= 1;
                                    }
                                    this.vibrate(14, false);
                                } else if (0 != (this.keysPressed & 0x8380)) {
                                    if (0x11 == this.introStep) {
                                        this.introStep = 0x14;
                                    } else if (0x18 == this.introStep) {
                                        this.introStep = 0x0E;
                                    } else {
                                        this.introStep = (this.introStep + 1);
                                    }
                                    this.vibrate(14, false);
                                }
                            } else if (
                                (0x06 <= this.introStep) &&
                                (this.introStep < 0x0C)
                            ) {
                                if (0 != (this.keysPressed & 0x100e)) {
                                    // Steps 6 to 11 map onto the six languages, and each change is
                                    // applied at once so it can be previewed.
                                    this.introStep = 6 + (this.introStep - 6 + 6 - 1) % 6;
                                    this.setLanguage(this.introStep - 0x06);
                                    this.vibrate(14, false);
                                } else if (0 != (this.keysPressed & 0x8380)) {
                                    this.introStep = 6 + (this.introStep - 6 + 1) % 6;
                                    this.setLanguage(this.introStep - 0x06);
                                    this.vibrate(14, false);
                                }
                            }

                            // end is the start index of row bgSpeed, so this loop covers the same
                            // rows as the index loop above.
                            int end = v794_main + ((this.bgSpeed - this.bgOffset) * 33);
                            for (int cell = v794_main; end != cell; cell += 33) {
                                if (
                                    !isMovingType1(this.cellTypes[cell]) &&
                                    this.hasFlag(cell, 0xFFFF)
                                ) {
                                    this.updateEntity(cell);
                                }
                            }

                            if (
                                this.hasPendingInput &&
                                (
                                    (this.introStep < 87) ||
                                    (104 < this.introStep)
                                )
                            ) {
                                this.current = this.cursorRow;
                                this.updatePhysics();
                            }
                        }
                    } else {
                        if (0x0 != this.keysPressed) {
                            // When hitCount has caught up with currentCount, the intro images are
                            // released and play begins. Setting those fields to null lets the
                            // images be garbage collected before the board is used.
                            if (this.hitCount == this.currentCount) {
                                this.overlayImage = null;
                                this.backImage = null;
                                this.bgImage = null;
                                this.borderData = null;
                                this.backgroundImage = null;
                                this.bufferGraphics2 = null;
                                this.paused = true;

                                if (0x0 == this.currentStage) {
                                    // Stage 0 starts in phase 0x6D when the intro ends.
                                    this.setPhase(0x6D);
                                }
                            } else {
                                this.fadeY = this.currentPos;
                                this.hitCount = this.currentCount;
                            }
                        }
                    }

                    this.refreshCache();

                    // linkSprite reads current, so it has to point at the player's row before that
                    // call and then step through each row in turn.
                    this.current = (this.cursorRow);
                    this.linkSprite(this.playerEntity);
                    this.current = v794_main;

                    int i_220_2 = this.bgOffset;
                    while (i_220_2 != (this.bgSpeed)) {
                        if (i_220_2 != (this.playerEntity)) {
                            this.linkSprite(i_220_2);
                        }
                        // current advances 33 per row even when the player's row is skipped, so it
                        // stays in step with the row index.
                        this.current += 33;
                        i_220_2 += 1;
                    }
                  }
                  else
                  {
                    // In-game menu
                    switch ( this.menuPage )
                    {
                      case 0:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.closeMenu();
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          switch ( this.fadeX )
                          {
                            case 0:
                              this.closeMenu();
                              break;
                            case 1:
                              // Restarting on stage 0 or 1 re-runs the action directly; later
                              // stages ask for confirmation on page 3 first.
                              if ( this.currentStage < 2 )
                              {
                                this.closeMenu();
                                this.actionPending = true;
                              }
                              else
                              {
                                this.menuPage = 3;
                              }
                              break;
                            case 2:
                              this.menuPage = 1;
                              this.fadeX = 0;
                              break;
                            case 3:
                              this.menuPage = 2;
                              this.fadeX = 0;
                              break;
                            case 4:
                              if ( 0 == this.currentStage )
                              {
                                this.vibrate(13, false);
                                this.mapWidth = 1;
                                this.nextState = 5;
                              }
                              else if ( 1 == this.currentStage )
                              {
                                this.closeMenu();
                                this.actionPending = true;
                              }
                              else
                              {
                                this.menuPage = 4;
                              }
                              break;
                            default:
                              this.menuPage = 7;
                              break;
                          }
                        }
                        else if ( 0 != (this.keysPressed & 0x100e) )
                        {
                          this.fadeX = (this.fadeX + 6 - 1) % 6;
                        }
                        else if ( 0 != (this.keysPressed & 0x8380) )
                        {
                          this.fadeX = (this.fadeX + 1) % 6;
                        }
                        break;
                      case 1:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                          this.fadeX = 2;
                        }
                        else if ( 0 != (this.keysPressed & 0x100e) )
                        {
                          // 29 entries cycled, entry 23 is skipped
                          this.fadeX = (this.fadeX + 29 - 1) % 29;
                          // This is the same 29-entry list as the help steps, with entry 23
                          // stepped over in both directions.
                          if ( this.fadeX == 23 )
                            this.fadeX--;
                        }
                        else if ( 0 != (this.keysPressed & 0x8380) )
                        {
                          this.fadeX = (this.fadeX + 1) % 29;
                          if ( this.fadeX == 23 )
                            this.fadeX++;
                        }
                        break;
                      case 2:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                          this.fadeX = 3;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          if ( 0 == this.fadeX )
                          {
                            if ( this.hasOptionA )
                            {
                              this.enableMusic();
                              this.playMidi(0, false);
                            }
                            else if ( this.hasOptionB )
                            {
                              this.disableMusic();
                            }
                            else
                            {
                              this.enableSfx();
                              this.vibrate(14, false);
                            }
                          }
                          else
                          {
                            // Each confirm on the language row moves to the next of the six
                            // languages, wrapping from 5 back to 0.
                            this.setLanguage((this.languageIndex + 1) % 6);
                          }
                        }
                        else if ( 0 != (this.keysPressed & 0x100e) )
                        {
                          this.fadeX = (this.fadeX + 2 - 1) % 2;
                        }
                        else if ( 0 != (this.keysPressed & 0x8380) )
                        {
                          this.fadeX = (this.fadeX + 1) % 2;
                        }
                        break;
                      case 3:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          this.closeMenu();
                          this.actionPending = true;
                        }
                        break;
                      case 4:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          this.vibrate(13, false);
                          // Past stage 1 in demo mode, quitting shows a dialog instead of
                          // reloading map 1.
                          if ( this.demoMode && 1 < this.currentStage )
                          {
                            if ( null == this.demoUrl )
                              this.battleAction = 5;
                            else
                              this.battleAction = 4;
                          }
                          else
                          {
                            this.mapWidth = 1;
                            this.nextState = 5;
                          }
                        }
                        break;
                      case 7:
                        if ( 0 != (this.keysPressed & 0xe0000) )
                        {
                          this.menuPage = 0;
                        }
                        else if ( 0 != (this.keysPressed & 0x110020) )
                        {
                          if ( this.demoMode && 1 < this.currentStage )
                          {
                            if ( null == this.demoUrl )
                              this.battleAction = 7;
                            else
                              this.battleAction = 6;
                          }
                          else
                          {
                            this.closeDialog();
                          }
                        }
                        break;
                      default:
                        break;
                    }
                  }

                  // When flagC2 is set and dialogTimer equals 8, the options screen opens and the
                  // pending action waits for a later frame.
                  if (this.flagC2 && (8 == this.dialogTimer)) {
                      this.openOptions();
                  } else {
                      if (this.actionPending && (
                          (0 == this.dialogTimer) || (4 == this.dialogTimer)
                      )) {
                          this.moveCursor(0);
                          // The last byte of animFrames gives the music track for the stage.
                          this.playMidi(this.animFrames[this.animFrames.length - 1], true);
                      }
                  }
                  break;
              }
              break;
            case 7:
                if (0 != (this.keysPressed & 0x150020)) {
                    if (0 == this.introStep) {
                        this.mapWidth = 1;
                        this.nextState = 5;
                    } else if (27 == this.introStep) {
                        this.introStep = 28;
                    } else {
                        if (!this.endingUnlocked) {
                            this.playMidi(2, true);
                        }
                        this.introStep = 0;
                        // replay from start
                        this.animFrame = 0;
                    }
                } else if (this.endingUnlocked && (0 == this.introStep)) {
                    if (12 == this.animFrame) {
                        this.playMidi(1, false);
                    } else if (36 == this.animFrame) {
                        this.playMidi(2, true);
                    }
                }
                break;
            default:
              break;
        }

        this.paintScreen();
        // What is stored here is the inverted key state, which the top of the next frame turns
        // into a mask of new presses.
        this.keysPressed = this.invertedKeys;
        this.keysReleased = this.keysDown;
        // Music that was requested during this frame starts only after the screen has been drawn.
        if ( this.pendingMusic )
        {
          this.pendingMusic = false;
          this.resumeDone = false;
          this.playMidi(this.pendingTrackId, this.pendingLoop);
        }
        try
        {
          // The 20 ms sleep followed by repaint() drives the game loop, so each paint call is one
          // frame of the game.
          Thread.sleep(20L);
        }
        catch ( Throwable e )
        {
        }

        this.repaint();
    }

    protected final void showNotify()
    {
        // Resume the music when coming back to a screen that plays it.
        if ( 5 == this.currentMode || 4 == this.currentMode || (!this.paused && 6 == this.currentMode) )
        {
          this.resumeMusic();
        }
        // Clearing the keys stops a key that was held while the screen was hidden from counting as
        // a fresh press.
        this.clearKeys();
        this.repaint();
    }
}
