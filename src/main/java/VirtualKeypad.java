/**
 * Turns touch input into the key codes a key-driven game screen expects, using up to 15 on-screen
 * button areas and up to 20 list-row regions built for whichever screen GameCanvas.state names.
 * The touch entry points only store the latest pointer position and an action code. Each call to
 * update detects a screen change, rebuilds that screen's buttons and regions, then lets
 * handlePointer and hitTest match the stored pointer against them. A match becomes keyPressed and
 * keyReleased calls on the shared GameCanvas, and pressButton puts off the release of a fired key
 * to the next update. Many screens also write press highlights and selections straight into
 * GameCanvas layout and selection fields, and one instance is shared through getInstance.
 */
public final class VirtualKeypad implements TouchController {
   /**
    * Screen state seen by the previous update. A value that differs from GameCanvas.state makes
    * update rebuild everything for the new screen.
    */
   private int screenState = -1;
   /**
    * The change test also needs lastFrameA and lastFrameB to both be 0. Every change sets them to
    * 0, so their -1 start forces the first update to run screen set-up whatever the state is.
    */
   private int lastFrameA = -1;
   private int lastFrameB = -1;
   /**
    * Result of the latest change test. While it is true, each screen case registers its buttons
    * and regions.
    */
   private boolean stateChanged = true;
   /**
    * One flag per button row. pressButton sets it, and the next update that has no pending hold
    * releases the row's key and clears the flag.
    */
   private boolean[] pressedFlags = new boolean[15];
   /**
    * Set by pressButton so that the next non-hold update scans pressedFlags and sends the key
    * releases.
    */
   private boolean releasePending = false;
   /**
    * A deferred press. While this is true, update only counts holdTimer down, and everything else
    * waits until the timer passes below 0.
    */
   private boolean holdActive = false;
   private int holdTimer = -1;
   /**
    * Mode 1 presses the key of activeButton when the timer runs out. Mode 2 presses pendingKey.
    */
   private int holdMode = 0;
   /**
    * Per-screen touch handling runs only while this is negative. resetPointer sets it to -1, and
    * update counts it down while it is zero or more.
    */
   private int delayCounter = 0;
   private boolean tapFlag = false;
   // per button: x, y, width, height, key code, state (0 off, 1 shown, 2 pressed), mode, hold delay
   private int[][] buttons = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0}, {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0}, {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0}, {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, -9998, 0, 0, 0}};
   /**
    * Every entry is set back to null on each screen change.
    */
   private ButtonIcon[] buttonIcons = new ButtonIcon[]{null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
   /**
    * Pointer y where a drag began on state 8's scrolling area, or -1 when none has begun.
    * dragDelta holds the last distance measured from it.
    */
   private int dragStartY = -1;
   private int dragDelta = 0;
   /**
    * Button row whose key a holdMode 1 timer presses when it runs out.
    */
   private int activeButton = -1;
   /**
    * State value written back to activeButton when holdFlags bit 2 is set.
    */
   private int savedState = -1;
   /**
    * Bit 1 resets the pointer, bit 2 restores savedState, and bit 4 schedules the key's release.
    * handlePointer always sets 7, so all three run.
    */
   private int holdFlags = 0;
   /**
    * Button last marked by markHeld. isButtonDown reports it as down while pressTimer is still
    * positive, even after its state has gone back to 1.
    */
   private int lastPressedIndex = -1;
   private int pressTimer = 0;
   /**
    * Number of valid entries in regions. hitTest scans only these.
    */
   private int regionCount;
   // per region: x, y, width, height, key code
   private int[] regions = new int[100];
   /**
    * Region marked by the last action 0 or 2 that landed on a selectable row, or -1. An action 1
    * fires a region's key only if it lands on this same region.
    */
   private int hoverIndex;
   private int hitCursor = 0;
   /**
    * Key that a holdMode 2 timer presses when it runs out.
    */
   private int pendingKey = 0;
   private int frameStep;
   private GameSprite[] sprites = new GameSprite[20];
   private int prevX = -9999;
   private int prevY = -9999;
   private int selectedIndex = -1;
   private int prevDrawX = -9999;
   private int prevDrawY = -9999;
   private boolean layoutDirty = false;
   private int[] cursorPos = new int[]{0, 0, 0, 0};
   private int[] prevCursorPos = new int[]{0, 0, 0, 0};
   /**
    * Read by layoutButtons: this one places or clears button 12, and showMenuButton does the same
    * for button 13.
    */
   private boolean showBackButton = false;
   private boolean showMenuButton = false;
   /**
    * Gets every keyPressed and keyReleased this class produces. It is static and set only in the
    * constructor, so it is the canvas given to the first getInstance call.
    */
   private static GameCanvas keyHandler;
   /**
    * -1 means no action. onTouchDown stores 2, onTouchDrag 1 and onTouchUp 0. The value is not
    * cleared after handling, so the same action is handled again on each update until resetPointer
    * or a key release sets it back to -1.
    */
   private int pointerAction = -1;
   private static VirtualKeypad instance;
   private int pointerX;
   private int pointerY;

   /**
    * State 37 sends the raw coordinates to PopupScreen and leaves the stored pointer unchanged.
    * Otherwise, unlike the other two entry points, this also runs the list hit test right away
    * with action 2, so a row is hovered and selected without waiting for update.
    */
   final void onTouchDown(int x, int y) {
      if(GameCanvas.state == 37) {
         PopupScreen.onTouchDown(x, y);
      } else {
         int[] point;
         // newPoint only packs the pair into an array, so pointX and pointY equal x and y.
         int pointX = (point = newPoint(x, y))[0];
         int pointY = point[1];
         this.pointerX = pointX;
         this.pointerY = pointY;
         this.pointerAction = 2;
         this.hitTest(this.pointerX, this.pointerY, this.pointerAction);
      }
   }

   /**
    * In state 2 the touch is stored only when textCodes at textPosition is 94; in every other
    * state it always is. Action 1 is the action that handlePointer and hitTest treat as the
    * commit, so this is the path by which mode 1 buttons and list regions fire their keys.
    */
   final void onTouchDrag(int x, int y) {
      if(GameCanvas.state != 2 || GameCanvas.textCodes[GameCanvas.textPosition] == 94) {
         if(GameCanvas.state == 37) {
            PopupScreen.onTouchDrag(x, y);
         } else {
            int[] point;
            int pointX = (point = newPoint(x, y))[0];
            int pointY = point[1];
            this.pointerX = pointX;
            this.pointerY = pointY;
            this.pointerAction = 1;
         }
      }
   }

   /**
    * Action 0 is handled like action 2. Mode 1 and mode 2 buttons and list regions only show as
    * pressed or hovered, and mode 0 buttons send their key when they first go down.
    */
   final void onTouchUp(int x, int y) {
      if(GameCanvas.state == 37) {
         PopupScreen.onTouchUp(x, y);
      } else {
         int[] point;
         int pointX = (point = newPoint(x, y))[0];
         int pointY = point[1];
         this.pointerX = pointX;
         this.pointerY = pointY;
         this.pointerAction = 0;
      }
   }

   /**
    * Per-frame touch handling for state 19. It works out four slot areas and a confirm area, gives
    * press feedback by moving slot drawings and setting element values, and turns taps into
    * GameCanvas.selection and a copy of that level row. It ends with the region and button passes.
    */
   private void layoutMenu() {
      // Each slot holds x, y, width and height, in the order that isTouchInRect receives them.
      int[][] slotAreas = new int[4][4];
      short row = 0;
      int slotWidth = GameCanvas.spriteSets[4].frameWidth(32);
      int slotHeight = GameCanvas.spriteSets[4].frameHeight(32);

      for(int slot = 0; slot < slotAreas.length; ++slot) {
         for(int axis = 0; axis < 2; ++axis) {
            // x is the layout element's x unchanged, but y is raised by half the slot height. A
            // slot 60 high at element y 200 therefore spans 170 to 230.
            slotAreas[slot][axis] = axis == 0?GameCanvas.layouts[22][row + 20][axis + 2]:GameCanvas.layouts[22][row + 20][axis + 2] - (slotHeight >> 1);
            slotAreas[slot][2] = slotWidth;
            slotAreas[slot][3] = slotHeight;
         }

         ++row;
      }

      int[] firstSlot = new int[]{slotAreas[0][0], slotAreas[0][1], slotAreas[0][2], slotAreas[0][3]};
      int[] secondSlot = new int[]{slotAreas[1][0], slotAreas[1][1], slotAreas[1][2], slotAreas[1][3]};
      int[] thirdSlot = new int[]{slotAreas[2][0], slotAreas[2][1], slotAreas[2][2], slotAreas[2][3]};
      int[] fourthSlot = new int[]{slotAreas[3][0], slotAreas[3][1], slotAreas[3][2], slotAreas[3][3]};

      // Every item's drawn y is reset to the first slot's y on each frame. The press branches
      // below then lower one item by 4 pixels, so that offset lasts only while the press does.
      for(int item = 0; item < GameCanvas.itemCount; ++item) {
         GameCanvas.itemLayout[item + 1][3] = GameCanvas.layouts[22][20][3];
      }

      // Only the first slot containing the touch is handled. Pressing or holding on a slot that is
      // not selected only lowers its drawing, while a tap, or any touch on the slot already
      // selected, goes to the tap test that makes it the selection.
      if(GameCanvas.isTouchInRect(firstSlot)) {
         if(!GameCanvas.isPressed(0) && !GameCanvas.isHeld(0) || GameCanvas.selection == 0) {
            if(GameCanvas.isTapped(0)) {
               GameCanvas.selection = 0;
            }
         } else {
            GameCanvas.itemLayout[1][3] = (short)(GameCanvas.layouts[22][20][3] + 4);
         }
      } else if(GameCanvas.isTouchInRect(secondSlot)) {
         if(!GameCanvas.isPressed(0) && !GameCanvas.isHeld(0) || GameCanvas.selection == 1) {
            if(GameCanvas.isTapped(0)) {
               GameCanvas.selection = 1;
            }
         } else {
            GameCanvas.itemLayout[2][3] = (short)(GameCanvas.layouts[22][20][3] + 4);
         }
      } else if(GameCanvas.isTouchInRect(thirdSlot)) {
         if(!GameCanvas.isPressed(0) && !GameCanvas.isHeld(0) || GameCanvas.selection == 2) {
            if(GameCanvas.isTapped(0)) {
               GameCanvas.selection = 2;
            }
         } else {
            GameCanvas.itemLayout[3][3] = (short)(GameCanvas.layouts[22][20][3] + 4);
         }
      } else if(GameCanvas.isTouchInRect(fourthSlot)) {
         if(!GameCanvas.isPressed(0) && !GameCanvas.isHeld(0) || GameCanvas.selection == 3) {
            if(GameCanvas.isTapped(0)) {
               GameCanvas.selection = 3;
            }
         } else {
            GameCanvas.itemLayout[4][3] = (short)(GameCanvas.layouts[22][20][3] + 4);
         }
      } else {
         // A touch outside every slot gives button 5 an empty area at 0,0. Its state is left
         // unchanged.
         this.setButtonBounds(5, 0, 0, 0, 0);
      }

      // The confirm area is the sprite frame size centred on element 15's position.
      short[] confirmElement = GameCanvas.layouts[22][15];
      int confirmHeight = GameCanvas.spriteSets[54].frameHeight(11);
      int confirmWidth = GameCanvas.spriteSets[54].frameWidth(11);
      int confirmX = confirmElement[2] - (confirmWidth >> 1);
      int confirmY = confirmElement[3] - (confirmHeight >> 1);
      // Both element values go back to their idle values, 0 and 4, on each frame. They change to 1
      // only while the confirm area is pressed or held.
      GameCanvas.setElementValue(22, 15, 7, 0);
      GameCanvas.setElementValue(22, 14, 8, 4);
      if(GameCanvas.isTouchInArea(confirmX, confirmY, confirmWidth, confirmHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
         GameCanvas.setElementValue(22, 15, 7, 1);
         GameCanvas.setElementValue(22, 14, 8, 1);
      } else if(GameCanvas.isTouchInArea(confirmX, confirmY, confirmWidth, confirmHeight) && GameCanvas.isTapped(0)) {
         this.setButton(5, confirmX, confirmY, confirmWidth, confirmHeight, 1);
      }

      // This runs after the selection updates above, so the sound follows the newly tapped slot's
      // entry in the level table: below 5 plays sound 8, and anything else plays sound 29.
      if(GameCanvas.isTapped(0) && (GameCanvas.isTouchInRect(firstSlot) || GameCanvas.isTouchInRect(secondSlot) || GameCanvas.isTouchInRect(thirdSlot) || GameCanvas.isTouchInRect(fourthSlot))) {
         if(GameCanvas.levelTable[GameCanvas.levelRow][GameCanvas.selection] < 5) {
            GameCanvas.playSound(8, false, false, false);
         } else {
            GameCanvas.playSound(29, false, false, false);
         }

         // Copies all four values of the current level row, not only the selected one.
         for(int slot = 0; slot < 4; ++slot) {
            GameCanvas.levelValues[slot] = GameCanvas.levelTable[GameCanvas.levelRow][slot];
         }
      }

      // Regions go first and buttons second. For this screen, the buttons include the confirm
      // button 5 and the back and menu buttons.
      this.hitTestCurrent();
      this.handlePointer();
   }

   /**
    * Moves the pointer far outside the 800 by 480 area used here and clears the action, so nothing
    * matches until the next touch. Setting delayCounter to -1 also lets per-screen handling run on
    * this same update.
    */
   private void resetPointer() {
      this.pointerX = -9999;
      this.pointerY = -9999;
      this.pointerAction = -1;
      this.delayCounter = -1;
   }

   /**
    * One step of touch processing. It runs a pending deferred press, or else releases keys fired
    * on the previous update, detects a screen change and resets for it, and then runs the case for
    * the current state. A case's set-up block runs only on the change update, and its handling
    * block runs on each update while delayCounter is negative.
    */
   public final void update() {
      // While a deferred press is pending, only the timer runs. A delay of 2 fires on the third
      // update: 2 to 1, then 1 to 0, then 0 to -1.
      if(this.holdActive) {
         --this.holdTimer;
         if(this.holdTimer < 0) {
            this.holdActive = false;
            if(this.holdMode == 1) {
               int buttonIndex = this.activeButton;
               int keyCode = this.buttons[buttonIndex][4];
               keyHandler.keyPressed(keyCode);
               // handlePointer sets holdFlags to 7, so a deferred mode 1 press always resets the
               // pointer, restores the button to state 1 and schedules its release.
               if((this.holdFlags & 1) != 0) {
                  this.resetPointer();
               }

               if((this.holdFlags & 2) != 0) {
                  this.buttons[buttonIndex][5] = this.savedState;
               }

               if((this.holdFlags & 4) != 0) {
                  this.pressButton(this.buttons[buttonIndex][4]);
               }
            } else if(this.holdMode == 2) {
               int keyCode = this.pendingKey;
               keyHandler.keyPressed(keyCode);
               this.pressButton(this.pendingKey);
            }
         }
      } else {
         // Keys fired through pressButton on an earlier update are released here, before any new
         // touch is handled. Each such key therefore stays down for exactly one update.
         if(this.releasePending) {
            this.releasePending = false;

            for(int index = 0; index < 15; ++index) {
               if(this.pressedFlags[index]) {
                  int keyCode = this.buttons[index][4];
                  keyHandler.keyReleased(keyCode);
                  // Clearing the action keeps the same stored touch from firing the key again on
                  // this update.
                  this.pointerAction = -1;
                  this.pressedFlags[index] = false;
               }
            }
         }

         int currentState;
         boolean changed;
         // The screen counts as unchanged only when the state matches and both frame markers are
         // still 0. Any other combination records the new state and reports a change.
         if((currentState = GameCanvas.state) == this.screenState && this.lastFrameB == 0 && this.lastFrameA == 0) {
            changed = false;
         } else {
            this.screenState = currentState;
            this.lastFrameA = 0;
            this.lastFrameB = 0;
            changed = true;
         }

         this.stateChanged = changed;
         // On a change every button loses its area, state, mode and hold delay, and the icons are
         // dropped. Column 4 is skipped so each row keeps its key code.
         if(this.stateChanged) {
            this.resetPointer();
            this.clearRegions();

            for(int index = 0; index < this.buttons.length; ++index) {
               this.buttonIcons[index] = null;

               for(int column = 0; column < this.buttons[index].length; ++column) {
                  if(column != 4) {
                     this.buttons[index][column] = 0;
                  }
               }
            }

            this.frameStep = 0;
            // Clears GameCanvas's own touch state as well, so a press from the old screen is not
            // read by the new one.
            GameCanvas.resetInput();
            // Back and menu buttons start hidden. Each case turns them on as needed before it
            // calls layoutButtons.
            this.setOverlayFlags(false, false);

            for(int index = 0; index < this.buttons.length; ++index) {
               this.clearButton(index);
            }

            // The drawing-position fields go back to -1 rather than to the -9999 they start with.
            this.layoutDirty = false;
            this.prevX = -1;
            this.prevY = -1;
            this.selectedIndex = -1;
            this.prevDrawX = -1;
            this.prevDrawY = -1;
         } else if(this.delayCounter >= 0) {
            --this.delayCounter;
         }

         // Each case builds its buttons and regions only when stateChanged is true, then handles
         // touches while delayCounter is negative. States with no case, such as 37, get no
         // handling here.
         switch(this.screenState) {
         case 2:
            if(this.stateChanged) {
               this.tapFlag = false;
               // Button 5 covers the whole 800 by 480 area in mode 1, so an action 1 anywhere
               // fires its key.
               this.setButton(5, 0, 0, 800, 480, 1);
               // The overlay flags are still false from the reset, so this clears buttons 12 and
               // 13.
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
            }
            break;
         case 3:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               short[] listElement;
               // The list rows come from layout element fields: 9 is row height, 10 is the gap, 6
               // is the width, and 2 and 3 are the top-left corner.
               short rowHeight = (listElement = GameCanvas.layouts[11][4])[9];
               short rowGap = listElement[10];
               short rowWidth = listElement[6];
               short listX = listElement[2];
               short listY = listElement[3];
               // One region per visible row, capped at the smaller of itemCount and
               // visibleItemCount. With row height 40 and gap 10, the rows start 50 pixels apart.
               this.buildRegions(GameCanvas.itemCount < GameCanvas.visibleItemCount?GameCanvas.itemCount:GameCanvas.visibleItemCount, listX, listY, rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 4:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 800, 480, 1);
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
            }
            break;
         case 5:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // The five option areas share one size, taken from sprite frame 41, and each is
               // centred on its layout element.
               int optionWidth = GameCanvas.spriteSets[54].frameWidth(41);
               int optionHeight = GameCanvas.spriteSets[54].frameHeight(41);

               for(int option = 0; option <= 4; ++option) {
                  int optionX = GameCanvas.layouts[13][option + 5][2] - (optionWidth >> 1);
                  int optionY = GameCanvas.layouts[13][option + 5][3] - (optionHeight >> 1);
                  // Each option goes back to its idle values before the tests, so the pressed
                  // values 30 and 1 last only while the touch stays down on that option.
                  GameCanvas.setElementValue(13, option + 5, 7, 29);
                  GameCanvas.setElementValue(13, option + 10, 8, 0);
                  // A tap is tested first and a press second, so a tap sets the selection and
                  // raises itemChosen without showing the pressed look.
                  if(GameCanvas.isTouchInArea(optionX, optionY, optionWidth, optionHeight) && GameCanvas.isTapped(0)) {
                     GameCanvas.playSound(10, true, false, false);
                     GameCanvas.selection = option;
                     GameCanvas.itemChosen = true;
                  } else if(GameCanvas.isTouchInArea(optionX, optionY, optionWidth, optionHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                     GameCanvas.setElementValue(13, option + 5, 7, 30);
                     GameCanvas.setElementValue(13, option + 10, 8, 1);
                  }
               }

               // Unlike the options, the two extras use the element position as their top-left
               // corner, not as their centre.
               int extraWidth = GameCanvas.spriteSets[54].frameWidth(55);
               int extraHeight = GameCanvas.spriteSets[54].frameHeight(55);
               short firstExtraX = GameCanvas.layouts[13][17][2];
               short firstExtraY = GameCanvas.layouts[13][17][3];
               short secondExtraX = GameCanvas.layouts[13][18][2];
               short secondExtraY = GameCanvas.layouts[13][18][3];
               // A disabled extra gets neither its idle value nor any touch handling on this
               // frame.
               if(PopupScreen.isFirstExtraEnabled()) {
                  GameCanvas.setElementValue(13, 17, 7, 32);
                  if(GameCanvas.isTouchInArea(firstExtraX, firstExtraY, extraWidth, extraHeight) && GameCanvas.isTapped(0)) {
                     GameCanvas.firstExtraChosen = true;
                  } else if(GameCanvas.isTouchInArea(firstExtraX, firstExtraY, extraWidth, extraHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                     GameCanvas.setElementValue(13, 17, 7, 33);
                  }
               }

               if(PopupScreen.isSecondExtraEnabled()) {
                  GameCanvas.setElementValue(13, 18, 7, 34);
                  if(GameCanvas.isTouchInArea(secondExtraX, secondExtraY, extraWidth, extraHeight) && GameCanvas.isTapped(0)) {
                     GameCanvas.secondExtraChosen = true;
                  } else if(GameCanvas.isTouchInArea(secondExtraX, secondExtraY, extraWidth, extraHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                     GameCanvas.setElementValue(13, 18, 7, 35);
                  }
               }

               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 6:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               short[] listElement;
               short rowHeight = (listElement = GameCanvas.layouts[17][2])[9];
               short rowGap = listElement[10];
               short rowWidth = listElement[6];
               short listX = listElement[2];
               short listY = listElement[3];
               this.buildRegions(GameCanvas.itemCount < GameCanvas.visibleItemCount?GameCanvas.itemCount:GameCanvas.visibleItemCount, listX, listY, rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 7:
            if(this.stateChanged) {
               this.tapFlag = false;
               // Buttons 4 and 6 are registered with an empty area. Touch handling moves them onto
               // the arrows.
               this.setButton(6, 0, 0, 0, 0, 1);
               this.setButton(4, 0, 0, 0, 0, 1);
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // The touch area is the arrow frame plus 40 pixels, centred on the element. A 30 by
               // 30 frame therefore gives a 70 by 70 area starting 35 pixels up and left of the
               // centre.
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(60) + 40;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(60) + 40;
               short leftX = GameCanvas.layouts[16][6][2];
               short leftY = GameCanvas.layouts[16][6][3];
               short rightX = GameCanvas.layouts[16][7][2];
               short rightY = GameCanvas.layouts[16][7][3];
               int[] leftArea = new int[]{leftX - (arrowWidth >> 1), leftY - (arrowHeight >> 1), arrowWidth, arrowHeight};
               int[] rightArea = new int[]{rightX - (arrowWidth >> 1), rightY - (arrowHeight >> 1), arrowWidth, arrowHeight};
               GameCanvas.setElementValue(16, 6, 7, 45);
               GameCanvas.setElementValue(16, 7, 7, 43);
               // While an arrow is pressed, its button is moved onto it. Nothing here moves it
               // back, so it keeps that area for the later action 1 that fires the key.
               if(GameCanvas.isTouchInRect(leftArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  this.setButtonBounds(4, leftArea[0], leftArea[1], leftArea[2], leftArea[3]);
                  GameCanvas.setElementValue(16, 6, 7, 157);
               } else if(GameCanvas.isTouchInRect(rightArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  this.setButtonBounds(6, rightArea[0], rightArea[1], rightArea[2], rightArea[3]);
                  GameCanvas.setElementValue(16, 7, 7, 156);
               }

               this.hitTestCurrent();
               this.handlePointer();
            }
            break;
         case 8:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(2, 0, 0, 0, 0, 1);
               this.setButton(8, 0, 0, 0, 0, 1);
               // Coming from state 27, this screen shows the back button; from any other state it
               // shows the menu button.
               if(GameCanvas.previousState != 27) {
                  this.setOverlayFlags(false, true);
               } else {
                  this.setOverlayFlags(true, false);
               }

               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // The up and down areas use the same frame-plus-40 sizing, centred on elements 6
               // and 7.
               short[] upElement = GameCanvas.layouts[15][6];
               short[] downElement = GameCanvas.layouts[15][7];
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(58) + 40;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(58) + 40;
               int upX = upElement[2] - (arrowWidth >> 1);
               int upY = upElement[3] - (arrowHeight >> 1);
               int downX = downElement[2] - (arrowWidth >> 1);
               int downY = downElement[3] - (arrowHeight >> 1);
               int[] upArea = new int[]{upX, upY, arrowWidth, arrowHeight};
               int[] downArea = new int[]{downX, downY, arrowWidth, arrowHeight};
               GameCanvas.setElementValue(15, 6, 7, 18);
               GameCanvas.setElementValue(15, 7, 7, 16);
               if(GameCanvas.isTouchInRect(upArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  // The sound plays once per press. The flag stays set until a frame arrives with
                  // neither arrow pressed.
                  if(!GameCanvas.upArrowSounded) {
                     GameCanvas.playSound(8, true, false, false);
                  }

                  this.setButtonBounds(2, upArea[0], upArea[1], upArea[2], upArea[3]);
                  GameCanvas.upArrowSounded = true;
                  GameCanvas.setElementValue(15, 6, 7, 19);
               } else if(GameCanvas.isTouchInRect(downArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  if(!GameCanvas.downArrowSounded) {
                     GameCanvas.playSound(8, true, false, false);
                  }

                  this.setButtonBounds(8, downArea[0], downArea[1], downArea[2], downArea[3]);
                  GameCanvas.downArrowSounded = true;
                  GameCanvas.setElementValue(15, 7, 7, 17);
               } else {
                  GameCanvas.downArrowSounded = false;
                  GameCanvas.upArrowSounded = false;
               }

               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 9:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 10:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 11:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 800, 480, 1);
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 12:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               short[] listElement;
               short rowHeight = (listElement = GameCanvas.layouts[43][14])[9];
               short rowGap = listElement[10];
               short rowWidth = listElement[6];
               short listX = listElement[2];
               short listY = listElement[3];
               this.buildRegions(GameCanvas.itemCount < GameCanvas.visibleItemCount?GameCanvas.itemCount:GameCanvas.visibleItemCount, listX, listY, rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 13:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 0, 0, 1);
               this.setOverlayFlags(true, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               int itemWidth = GameCanvas.spriteSets[50].frameWidth(7);
               int itemHeight = GameCanvas.spriteSets[50].frameHeight(7);
               int firstItem;
               int endItem;
               // Six rows starting at listOffset, cut off at itemCount. With an offset of 3 and 7
               // items, rows 3 to 6 are checked.
               if((endItem = (firstItem = GameCanvas.listOffset) + 6) > GameCanvas.itemCount) {
                  endItem = GameCanvas.itemCount;
               }

               // While a scroll is running, item taps and presses are ignored.
               if(!GameCanvas.listScrolling) {
                  for(int item = firstItem; item < endItem; ++item) {
                     short itemX = GameCanvas.itemLayout[item + 1][2];
                     short itemY = GameCanvas.itemLayout[item + 1][3];
                     // itemY is read before the reset, so the hit test uses the position drawn on
                     // the last frame. That position may include the 2 pixel press offset.
                     GameCanvas.itemLayout[item + 1][3] = GameCanvas.layouts[26][9][3];
                     if(GameCanvas.isTouchInArea(itemX, itemY, itemWidth, itemHeight) && GameCanvas.isTapped(0)) {
                        GameCanvas.selection = item;
                        GameCanvas.listItemChosen = true;
                        this.setButtonBounds(5, itemX, itemY, itemWidth, itemHeight);
                     } else if(GameCanvas.isTouchInArea(itemX, itemY, itemWidth, itemHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                        GameCanvas.itemLayout[item + 1][3] = (short)(GameCanvas.layouts[26][9][3] + 2);
                     }
                  }
               }

               short[] previousElement = GameCanvas.layouts[26][17];
               short[] nextElement = GameCanvas.layouts[26][18];
               // Previous and next use fixed 50 by 50 boxes centred on their elements.
               int previousX = previousElement[2] - 25;
               int previousY = previousElement[3] - 25;
               int nextX = nextElement[2] - 25;
               int nextY = nextElement[3] - 25;
               GameCanvas.setElementValue(26, 17, 7, 45);
               GameCanvas.setElementValue(26, 18, 7, 43);
               // Stepping back needs listOffset above 0 and no scroll running. Each tap moves one
               // row and sets listScrolling, which also blocks the item taps above while it stays
               // true.
               if(GameCanvas.isTouchInArea(previousX, previousY, 50, 50) && GameCanvas.isTapped(0) && GameCanvas.listOffset > 0 && !GameCanvas.listScrolling) {
                  GameCanvas.playSound(8, false, false, false);
                  GameCanvas.scrollDirection = 0;
                  --GameCanvas.listOffset;
                  GameCanvas.listScrolling = true;
               } else if(GameCanvas.isTouchInArea(previousX, previousY, 50, 50) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0)) && GameCanvas.listOffset > 0 && !GameCanvas.listScrolling) {
                  GameCanvas.setElementValue(26, 17, 7, 157);
               }

               // Stepping forward stops at itemCount - 6. With 10 items, listOffset ranges from 0
               // to 4.
               if(GameCanvas.isTouchInArea(nextX, nextY, 50, 50) && GameCanvas.isTapped(0) && GameCanvas.listOffset < GameCanvas.itemCount - 6 && !GameCanvas.listScrolling) {
                  GameCanvas.playSound(8, false, false, false);
                  GameCanvas.scrollDirection = 1;
                  ++GameCanvas.listOffset;
                  GameCanvas.listScrolling = true;
               } else if(GameCanvas.isTouchInArea(nextX, nextY, 50, 50) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0)) && GameCanvas.listOffset < GameCanvas.itemCount - 6 && !GameCanvas.listScrolling) {
                  GameCanvas.setElementValue(26, 18, 7, 156);
               }

               this.hitTestCurrent();
               this.handlePointer();
            }
            break;
         case 14:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 0, 0, 1);
               this.setOverlayFlags(true, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               int itemWidth = GameCanvas.spriteSets[50].frameWidth(7);
               int itemHeight = GameCanvas.spriteSets[50].frameHeight(7);
               int firstItem;
               int endItem;
               // Same scheme as the list screen, but with a window of four items starting at
               // gridOffset. The scroll limit is therefore itemCount - 4.
               if((endItem = (firstItem = GameCanvas.gridOffset) + 4) > GameCanvas.itemCount) {
                  endItem = GameCanvas.itemCount;
               }

               if(!GameCanvas.listScrolling) {
                  for(int item = firstItem; item < endItem; ++item) {
                     short itemX = GameCanvas.itemLayout[item + 1][2];
                     short itemY = GameCanvas.itemLayout[item + 1][3];
                     GameCanvas.itemLayout[item + 1][3] = GameCanvas.layouts[27][16][3];
                     if(GameCanvas.isTouchInArea(itemX, itemY, itemWidth, itemHeight) && GameCanvas.isTapped(0)) {
                        GameCanvas.selection = item;
                        this.setButtonBounds(5, itemX, itemY, itemWidth, itemHeight);
                     } else if(GameCanvas.isTouchInArea(itemX, itemY, itemWidth, itemHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                        GameCanvas.itemLayout[item + 1][3] = (short)(GameCanvas.layouts[27][16][3] + 2);
                     }
                  }
               }

               // Here element 25 is previous and element 24 is next, the reverse of the index
               // order.
               short[] previousElement = GameCanvas.layouts[27][25];
               short[] nextElement = GameCanvas.layouts[27][24];
               int previousX = previousElement[2] - 25;
               int previousY = previousElement[3] - 25;
               int nextX = nextElement[2] - 25;
               int nextY = nextElement[3] - 25;
               GameCanvas.setElementValue(27, 25, 7, 45);
               GameCanvas.setElementValue(27, 24, 7, 43);
               if(GameCanvas.isTouchInArea(previousX, previousY, 50, 50) && GameCanvas.isTapped(0) && GameCanvas.gridOffset > 0 && !GameCanvas.listScrolling) {
                  GameCanvas.playSound(8, false, false, false);
                  GameCanvas.scrollDirection = 0;
                  --GameCanvas.gridOffset;
                  GameCanvas.listScrolling = true;
               } else if(GameCanvas.isTouchInArea(previousX, previousY, 50, 50) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0)) && GameCanvas.gridOffset > 0 && !GameCanvas.listScrolling) {
                  GameCanvas.setElementValue(27, 25, 7, 157);
               }

               // With 6 items, gridOffset can go from 0 to 2.
               if(GameCanvas.isTouchInArea(nextX, nextY, 50, 50) && GameCanvas.isTapped(0) && GameCanvas.gridOffset < GameCanvas.itemCount - 4 && !GameCanvas.listScrolling) {
                  GameCanvas.playSound(8, false, false, false);
                  GameCanvas.scrollDirection = 1;
                  ++GameCanvas.gridOffset;
                  GameCanvas.listScrolling = true;
               } else if(GameCanvas.isTouchInArea(nextX, nextY, 50, 50) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0)) && GameCanvas.gridOffset < GameCanvas.itemCount - 4 && !GameCanvas.listScrolling) {
                  GameCanvas.setElementValue(27, 24, 7, 156);
               }

               this.hitTestCurrent();
               this.handlePointer();
            }
            break;
         case 15:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               short[] listElement;
               short rowHeight = (listElement = GameCanvas.layouts[7][12])[9];
               short rowGap = listElement[10];
               short rowWidth = listElement[6];
               short listX = listElement[2];
               short listY = listElement[3];
               this.buildRegions(GameCanvas.itemCount < GameCanvas.visibleItemCount?GameCanvas.itemCount:GameCanvas.visibleItemCount, listX, listY, rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 16:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               short[] listElement;
               short rowHeight = (listElement = GameCanvas.layouts[8][10])[9];
               short rowGap = listElement[10];
               short rowWidth = listElement[6];
               short listX = listElement[2];
               short listY = listElement[3];
               this.buildRegions(GameCanvas.itemCount < GameCanvas.visibleItemCount?GameCanvas.itemCount:GameCanvas.visibleItemCount, listX, listY, rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 17:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 18:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 800, 480, 1);
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 19:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 0, 0, 1);
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // This screen's handling, including the button and region passes, is in layoutMenu.
               this.layoutMenu();
            }
            break;
         case 20:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 21:
            if(this.stateChanged) {
               this.tapFlag = false;
               short[] leftElement = GameCanvas.layouts[24][7];
               short[] rightElement = GameCanvas.layouts[24][6];
               // The arrows use the frame size plus 30, centred on elements 7 and 6. The same
               // areas are worked out again on every frame for the highlights.
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(111) + 30;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(111) + 30;
               int leftX = leftElement[2] - (arrowWidth >> 1);
               int leftY = leftElement[3] - (arrowHeight >> 1);
               int rightX = rightElement[2] - (arrowWidth >> 1);
               int rightY = rightElement[3] - (arrowHeight >> 1);
               this.setButton(4, leftX, leftY, arrowWidth, arrowHeight, 1);
               this.setButton(6, rightX, rightY, arrowWidth, arrowHeight, 1);
               GameCanvas.spriteSets[6].frameHeight(242);
               GameCanvas.spriteSets[6].frameWidth(242);
               this.setOverlayFlags(true, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               short[] leftElement = GameCanvas.layouts[24][7];
               short[] rightElement = GameCanvas.layouts[24][6];
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(111) + 30;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(111) + 30;
               int leftX = leftElement[2] - (arrowWidth >> 1);
               int leftY = leftElement[3] - (arrowHeight >> 1);
               int rightX = rightElement[2] - (arrowWidth >> 1);
               int rightY = rightElement[3] - (arrowHeight >> 1);
               GameCanvas.setElementValue(24, 7, 7, 45);
               GameCanvas.setElementValue(24, 6, 7, 43);
               if(GameCanvas.isTouchInArea(leftX, leftY, arrowWidth, arrowHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(24, 7, 7, 157);
               }

               if(GameCanvas.isTouchInArea(rightX, rightY, arrowWidth, arrowHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(24, 6, 7, 156);
               }

               // Six slots at elements 40 to 45, all sized from sprite frame 0 and placed by their
               // top-left corner.
               for(int slot = 0; slot < 6; ++slot) {
                  short[] slotElement = GameCanvas.layouts[24][slot + 40];
                  int slotHeight = GameCanvas.spriteSets[52].frameHeight(0);
                  int slotWidth = GameCanvas.spriteSets[52].frameWidth(0);
                  short slotX = slotElement[2];
                  short slotY = slotElement[3];
                  // Tapping a slot whose slotState for the selected item is not 2 records the item
                  // and slot and switches to state 23. update picks up the change on its next
                  // call.
                  if(GameCanvas.slotState(GameCanvas.selection, slot) != 2 && GameCanvas.isTouchInArea(slotX, slotY, slotWidth, slotHeight) && GameCanvas.isTapped(0)) {
                     GameCanvas.chosenItem = GameCanvas.selection;
                     GameCanvas.chosenSlot = slot;
                     GameCanvas.changeState(23);
                  }
               }

               this.hitTestCurrent();
               this.handlePointer();
            }
            break;
         case 22:
            if(this.stateChanged) {
               this.tapFlag = false;
               // Buttons 2, 8, 0 and 5 start with empty areas and are moved onto the tabs and the
               // action area during handling.
               this.setButton(2, 0, 0, 0, 0, 1);
               this.setButton(8, 0, 0, 0, 0, 1);
               this.setButton(0, 0, 0, 0, 0, 1);
               this.setButton(5, 0, 0, 0, 0, 1);
               short[] leftElement = GameCanvas.layouts[21][26];
               short[] rightElement = GameCanvas.layouts[21][25];
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(111) + 50;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(111) + 50;
               int leftX = leftElement[2] - (arrowWidth >> 1);
               int leftY = leftElement[3] - (arrowHeight >> 1);
               // The right arrow's area starts 39 pixels left of the element's x instead of being
               // centred like the left one.
               int rightX = rightElement[2] - 25 - 14;
               int rightY = rightElement[3] - (arrowHeight >> 1);
               this.setButton(4, leftX, leftY, arrowWidth, arrowHeight, 1);
               this.setButton(6, rightX, rightY, arrowWidth, arrowHeight, 1);
               this.setOverlayFlags(true, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // The tab height comes from field 6 of element 57 and the width from field 5 of
               // element 56. Both tabs share that size.
               short tabHeight = GameCanvas.layouts[21][57][6];
               short tabWidth = GameCanvas.layouts[21][56][5];
               short upTabX = GameCanvas.layouts[21][56][2];
               short upTabY = GameCanvas.layouts[21][56][3];
               short downTabX = GameCanvas.layouts[21][57][2];
               short downTabY = GameCanvas.layouts[21][57][3];
               int[] upArea = new int[]{upTabX, upTabY, tabWidth, tabHeight};
               int[] downArea = new int[]{downTabX, downTabY, tabWidth, tabHeight};
               GameCanvas.setElementValue(21, 54, 7, 162);
               GameCanvas.setElementValue(21, 55, 7, 160);
               if(GameCanvas.isTouchInRect(upArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(21, 54, 7, 163);
                  this.setButtonBounds(2, upArea[0], upArea[1], upArea[2], upArea[3]);
               } else if(GameCanvas.isTouchInRect(downArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(21, 55, 7, 161);
                  this.setButtonBounds(8, downArea[0], downArea[1], downArea[2], downArea[3]);
               } else {
                  // A frame with neither tab pressed empties button 5. The action-area step below
                  // then decides again which button gets that area.
                  this.setButtonBounds(5, 0, 0, 0, 0);
               }

               short[] actionElement;
               short actionX = (actionElement = GameCanvas.layouts[21][20])[2];
               short actionY = actionElement[3];
               short actionWidth = actionElement[5];
               short actionHeight = actionElement[6];
               int[] actionArea = new int[]{actionX, actionY, actionWidth, actionHeight};
               // Buttons 0 and 5 are both emptied, and then exactly one of them takes the action
               // area. An owned flag of 1 for the selected item picks button 0, and any other
               // value picks button 5.
               this.setButtonBounds(0, 0, 0, 0, 0);
               this.setButtonBounds(5, 0, 0, 0, 0);
               if(GameCanvas.ownedFlags[GameCanvas.itemIds[GameCanvas.selection]] == 1) {
                  this.setButtonBounds(0, actionX, actionY, actionWidth, actionHeight);
               } else {
                  this.setButtonBounds(5, actionX, actionY, actionWidth, actionHeight);
               }

               // While the action area is pressed, frame 63 becomes 64 and frame 28 becomes 29.
               // Other frames stay as they are.
               short actionFrame = GameCanvas.layouts[21][58][6];
               if(GameCanvas.isTouchInRect(actionArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  if(actionFrame == 63) {
                     GameCanvas.setElementValue(21, 58, 6, 64);
                  }

                  if(actionFrame == 28) {
                     GameCanvas.setElementValue(21, 58, 6, 29);
                  }
               }

               // The tap sound plays only when coins reach the selected item's stat 8.
               if(GameCanvas.isTouchInRect(actionArea) && GameCanvas.isTapped(0) && GameCanvas.coins >= GameCanvas.itemStats[GameCanvas.itemIds[GameCanvas.selection]][8]) {
                  GameCanvas.playSound(10, false, false, false);
               }

               short[] leftElement = GameCanvas.layouts[21][26];
               short[] rightElement = GameCanvas.layouts[21][25];
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(111) + 50;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(111) + 50;
               int leftX = leftElement[2] - (arrowWidth >> 1);
               int leftY = leftElement[3] - (arrowHeight >> 1);
               int rightX = rightElement[2] - (arrowWidth >> 1);
               int rightY = rightElement[3] - (arrowHeight >> 1);
               GameCanvas.setElementValue(21, 26, 7, 45);
               GameCanvas.setElementValue(21, 25, 7, 43);
               if(GameCanvas.isTouchInArea(leftX, leftY, arrowWidth, arrowHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(21, 26, 7, 157);
               }

               if(GameCanvas.isTouchInArea(rightX, rightY, arrowWidth, arrowHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(21, 25, 7, 156);
               }

               this.hitTestCurrent();
               this.handlePointer();
            }
            break;
         case 23:
            if(this.stateChanged) {
               this.tapFlag = false;
               short[] leftElement = GameCanvas.layouts[25][73];
               short[] rightElement = GameCanvas.layouts[25][72];
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(111) + 30;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(111) + 30;
               int leftX = leftElement[2] - (arrowWidth >> 1);
               int leftY = leftElement[3] - (arrowHeight >> 1);
               int rightX = rightElement[2] - (arrowWidth >> 1);
               int rightY = rightElement[3] - (arrowHeight >> 1);
               // Both arrow areas move 20 pixels outward from the centred position.
               leftX -= 20;
               rightX += 20;
               this.setButton(4, leftX, leftY, arrowWidth, arrowHeight, 1);
               this.setButton(6, rightX, rightY, arrowWidth, arrowHeight, 1);
               short[] panelElement;
               int panelX = (panelElement = GameCanvas.layouts[25][4])[2] + 60;
               short panelY = panelElement[3];
               int panelHeight = GameCanvas.spriteSets[6].frameHeight(242);
               // The panel button trims 60 pixels from each side of the frame. A 400 wide frame at
               // panel x 100 gives an area from 160 that is 280 wide.
               this.setButton(5, panelX, panelY, GameCanvas.spriteSets[6].frameWidth(242) - 120, panelHeight, 1);
               this.setOverlayFlags(true, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               short[] leftElement = GameCanvas.layouts[25][73];
               short[] rightElement = GameCanvas.layouts[25][72];
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(111) + 30;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(111) + 30;
               int leftX = leftElement[2] - (arrowWidth >> 1);
               int leftY = leftElement[3] - (arrowHeight >> 1);
               int rightX = rightElement[2] - (arrowWidth >> 1);
               int rightY = rightElement[3] - (arrowHeight >> 1);
               GameCanvas.setElementValue(25, 73, 7, 45);
               GameCanvas.setElementValue(25, 72, 7, 43);
               if(GameCanvas.isTouchInArea(leftX, leftY, arrowWidth, arrowHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(25, 73, 7, 157);
               }

               if(GameCanvas.isTouchInArea(rightX, rightY, arrowWidth, arrowHeight) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  GameCanvas.setElementValue(25, 72, 7, 156);
               }

               this.hitTestCurrent();
               this.handlePointer();
            }
            break;
         case 24:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 25:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 800, 480, 1);
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 26:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 27:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(5, 0, 0, 800, 480, 1);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 28:
            if(this.stateChanged) {
               this.tapFlag = false;
               // The back button sits on element 6 of layout 48, the same place layoutButtons uses
               // for states 28 to 30.
               this.setButton(12, GameCanvas.elementX(48, 6), GameCanvas.elementY(48, 6), GameCanvas.elementWidth(48, 6), GameCanvas.elementHeight(48, 6), 1);
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 29:
            if(this.stateChanged) {
               this.tapFlag = false;
               // Buttons 4, 6 and 8 use mode 0, so their keys stay down while the pointer stays
               // inside. Buttons 5 and 11 fire once.
               this.setButton(4, GameCanvas.elementX(48, 0), GameCanvas.elementY(48, 0), GameCanvas.elementWidth(48, 0), GameCanvas.elementHeight(48, 0), 0);
               this.setButton(6, GameCanvas.elementX(48, 1), GameCanvas.elementY(48, 1), GameCanvas.elementWidth(48, 1), GameCanvas.elementHeight(48, 1), 0);
               this.setButton(5, GameCanvas.elementX(48, 4), GameCanvas.elementY(48, 4), GameCanvas.elementWidth(48, 4), GameCanvas.elementHeight(48, 4), 1);
               this.setButton(8, GameCanvas.elementX(48, 2), GameCanvas.elementY(48, 2), GameCanvas.elementWidth(48, 2), GameCanvas.elementHeight(48, 2), 0);
               // Button 11 is a fixed 50 by 50 square in the top-right corner of the 800 wide
               // area.
               this.setButton(11, 750, 0, 50, 50, 1);
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // A full-screen overlay spreads button 5 over the whole area and empties button 6.
               // Otherwise both return to their layout elements on each frame.
               if(GameCanvas.overlayActive) {
                  if(GameCanvas.overlayFullScreen) {
                     this.setButtonBounds(5, 0, 0, 800, 480);
                     this.setButtonBounds(6, 0, 0, 0, 0);
                  } else {
                     this.setButtonBounds(5, GameCanvas.elementX(48, 4), GameCanvas.elementY(48, 4), GameCanvas.elementWidth(48, 4), GameCanvas.elementHeight(48, 4));
                     this.setButtonBounds(6, GameCanvas.elementX(48, 1), GameCanvas.elementY(48, 1), GameCanvas.elementWidth(48, 1), GameCanvas.elementHeight(48, 1));
                  }
               }

               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 30:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setOverlayFlags(true, false);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 32:
            if(this.stateChanged) {
               this.tapFlag = false;
               GameCanvas.selection = -1;
               short[] listElement;
               // This list builds a region for every item, not only the visible count. addRegion
               // still drops any past 20.
               short rowHeight = (listElement = GameCanvas.layouts[34][4])[9];
               short rowGap = listElement[10];
               int count = GameCanvas.itemCount;
               short rowWidth = listElement[6];
               this.buildRegions(count, listElement[2], listElement[3], rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 33:
            if(this.stateChanged) {
               this.tapFlag = false;
               // Entering this screen preselects entry 5.
               GameCanvas.selection = 5;
               short[] listElement;
               short rowHeight = (listElement = GameCanvas.layouts[35][3])[9];
               short rowGap = listElement[10];
               short rowWidth = listElement[6];
               short listX = listElement[2];
               short listY = listElement[3];
               this.buildRegions(GameCanvas.itemCount < GameCanvas.visibleItemCount?GameCanvas.itemCount:GameCanvas.visibleItemCount, listX, listY, rowWidth, rowHeight, 0, rowHeight + rowGap, 53);
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         case 34:
            if(this.stateChanged) {
               this.tapFlag = false;
               this.setButton(6, 0, 0, 0, 0, 1);
               this.setButton(4, 0, 0, 0, 0, 1);
               this.setOverlayFlags(false, true);
               this.layoutButtons();
               this.layoutButtons();
            }

            if(this.delayCounter < 0) {
               // Same arrow handling as state 7, using elements 3 and 4 of layout 38.
               int arrowHeight = GameCanvas.spriteSets[6].frameHeight(60) + 40;
               int arrowWidth = GameCanvas.spriteSets[6].frameWidth(60) + 40;
               short leftX = GameCanvas.layouts[38][3][2];
               short leftY = GameCanvas.layouts[38][3][3];
               short rightX = GameCanvas.layouts[38][4][2];
               short rightY = GameCanvas.layouts[38][4][3];
               int[] leftArea = new int[]{leftX - (arrowWidth >> 1), leftY - (arrowHeight >> 1), arrowWidth, arrowHeight};
               int[] rightArea = new int[]{rightX - (arrowWidth >> 1), rightY - (arrowHeight >> 1), arrowWidth, arrowHeight};
               GameCanvas.setElementValue(38, 3, 7, 45);
               GameCanvas.setElementValue(38, 4, 7, 43);
               if(GameCanvas.isTouchInRect(leftArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  this.setButtonBounds(4, leftArea[0], leftArea[1], leftArea[2], leftArea[3]);
                  GameCanvas.setElementValue(38, 3, 7, 157);
               } else if(GameCanvas.isTouchInRect(rightArea) && (GameCanvas.isPressed(0) || GameCanvas.isHeld(0))) {
                  this.setButtonBounds(6, rightArea[0], rightArea[1], rightArea[2], rightArea[3]);
                  GameCanvas.setElementValue(38, 4, 7, 156);
               }

               this.handlePointer();
               this.hitTestCurrent();
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Marks the first button row whose key code matches, so that the next update releases that key.
    * A code that no row carries is ignored, and for a repeated code only the lowest row is marked.
    */
   private void pressButton(int keyCode) {
      for(int index = 0; index < 15; ++index) {
         if(this.buttons[index][4] == keyCode) {
            this.releasePending = true;
            this.pressedFlags[index] = true;
            return;
         }
      }

   }

   /**
    * State 0 hides the button, and handlePointer skips it entirely. Area and mode are kept.
    */
   private void clearButton(int index) {
      this.buttons[index][5] = 0;
   }

   /**
    * Also sets the state to 1, so this both places and enables a button. Column 7, the hold delay,
    * is not changed.
    */
   private void setButton(int index, int x, int y, int width, int height, int mode) {
      this.buttons[index][0] = x;
      this.buttons[index][1] = y;
      this.buttons[index][2] = width;
      this.buttons[index][3] = height;
      this.buttons[index][5] = 1;
      this.buttons[index][6] = mode;
   }

   /**
    * Matches the stored pointer against every visible button and acts by mode. Mode 0 holds its
    * key down while inside and releases it on leaving. Mode 1 fires on action 1. Mode 2 fires on
    * action 2. pressTimer is counted down first, which ends the isButtonDown grace from the
    * previous pass.
    */
   private void handlePointer() {
      int x = this.pointerX;
      int y = this.pointerY;
      int action = this.pointerAction;
      if(this.pressTimer > 0) {
         --this.pressTimer;
         if(this.pressTimer == 0) {
            this.lastPressedIndex = -1;
         }
      }

      if(action != -1) {
         boolean handled = false;

         // topmost buttons are checked first
         for(int index = this.buttons.length - 1; index >= 0; --index) {
            // handled lets only the first matching button respond. Every other visible button
            // takes its outside branch, so a mode 0 button that was down gets its key released.
            int mode = this.buttons[index][6];
            if(this.buttons[index][5] > 0) {
               int keyCode;
               switch(mode) {
               case 0:
                  if(GameCanvas.state == 8) {
                     // on this screen the area scrolls the text by dragging
                     if(!handled && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                        handled = true;
                        // Action 1 ends the drag and clears the pointer. The local action becomes
                        // -1, so later buttons in this pass see no action.
                        if(action == 1) {
                           action = -1;
                           this.dragDelta = 0;
                           this.dragStartY = -1;
                           this.resetPointer();
                        } else if(action == 2) {
                           this.dragStartY = this.pointerY;
                        } else if(action == 0) {
                           if(this.dragStartY != -1) {
                              this.dragDelta = this.pointerY - this.dragStartY;
                           }

                           GameCanvas.textPosition += this.dragDelta;
                        }
                     }
                  } else {
                     // These bounds include the right and bottom edges, so an area at x 100 with
                     // width 50 accepts x from 100 to 150.
                     if(!handled && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                        handled = true;
                        // Action 1 releases the key and clears the pointer. The button stays
                        // visible in state 1.
                        if(action == 1) {
                           keyCode = this.buttons[index][4];
                           keyHandler.keyReleased(keyCode);
                           action = -1;
                           this.buttons[index][5] = 1;
                           this.resetPointer();
                        } else if(action == 2 || action == 0) {
                           // keyPressed is sent only on the change into state 2, so a touch that
                           // stays down does not repeat the key.
                           if(this.buttons[index][5] != 2) {
                              keyCode = this.buttons[index][4];
                              keyHandler.keyPressed(keyCode);
                           }

                           this.markHeld(index);
                           this.buttons[index][5] = 2;
                        }
                     } else {
                        // Leaving the area, or losing to a higher button, releases a key that was
                        // down.
                        if(this.buttons[index][5] == 2) {
                           keyCode = this.buttons[index][4];
                           keyHandler.keyReleased(keyCode);
                        }

                        this.buttons[index][5] = 1;
                     }
                  }
                  break;
               case 1:
                  if(!handled && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                     handled = true;
                     if(action == 1) {
                        // A positive hold delay defers the press to update's hold branch instead
                        // of firing now.
                        if(this.buttons[index][7] > 0) {
                           this.holdActive = true;
                           this.holdMode = 1;
                           this.holdTimer = this.buttons[index][7];
                           this.activeButton = index;
                           this.savedState = 1;
                           this.holdFlags = 7;
                        } else {
                           keyCode = this.buttons[index][4];
                           keyHandler.keyPressed(keyCode);
                           this.resetPointer();
                           this.buttons[index][5] = 1;
                           // pressButton schedules the release for the next update, and markHeld
                           // keeps the button reading as down until the next pass.
                           this.pressButton(this.buttons[index][4]);
                           this.markHeld(index);
                        }
                     } else if(action == 2 || action == 0) {
                        this.markHeld(index);
                        this.buttons[index][5] = 2;
                     }
                  } else {
                     this.buttons[index][5] = 1;
                  }
                  break;
               // Mode 2 fires on action 2 instead of waiting for action 1.
               case 2:
                  if(!handled && x >= this.buttons[index][0] && x <= this.buttons[index][0] + this.buttons[index][2] && y >= this.buttons[index][1] && y <= this.buttons[index][1] + this.buttons[index][3]) {
                     handled = true;
                     if(action == 2) {
                        if(this.buttons[index][7] > 0) {
                           this.holdActive = true;
                           this.holdMode = 1;
                           this.holdTimer = this.buttons[index][7];
                           this.activeButton = index;
                           this.savedState = 1;
                           this.holdFlags = 7;
                        } else {
                           keyCode = this.buttons[index][4];
                           keyHandler.keyPressed(keyCode);
                           this.resetPointer();
                           this.pressButton(this.buttons[index][4]);
                           this.buttons[index][5] = 1;
                        }
                     }

                     // The local action is still 2 after resetPointer, so this block also runs in
                     // the same pass and leaves the button drawn pressed.
                     if(action == 2 || action == 0) {
                        this.markHeld(index);
                        this.buttons[index][5] = 2;
                     }
                  } else {
                     // Anything outside the area, or below a button that already matched, goes
                     // back to state 1.
                     this.buttons[index][5] = 1;
                  }
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * True while the button is in state 2. It is also true for the button marked by markHeld while
    * pressTimer is positive, so a button that fires and drops back to state 1 still reads as down
    * until the next handlePointer call.
    */
   public final boolean isButtonDown(int index) {
      return this.buttons[index][5] == 2 || index == this.lastPressedIndex && this.buttons[index][5] == 1 && this.pressTimer > 0;
   }

   /**
    * Moves a button without changing its state or mode, so a button in state 0 stays inactive.
    * Screens register buttons with setButton first and then move them with this.
    */
   private void setButtonBounds(int index, int x, int y, int width, int height) {
      this.buttons[index][0] = x;
      this.buttons[index][1] = y;
      this.buttons[index][2] = width;
      this.buttons[index][3] = height;
   }

   /**
    * pressTimer of 1 lasts until the start of the next handlePointer call, which counts it to 0
    * and clears lastPressedIndex.
    */
   private void markHeld(int index) {
      this.lastPressedIndex = index;
      this.pressTimer = 1;
   }

   /**
    * Only the count and cursors are reset. Old region values remain in the array but are no longer
    * scanned.
    */
   private void clearRegions() {
      this.regionCount = 0;
      this.hoverIndex = -1;
      this.hitCursor = 0;
   }

   /**
    * Lays out count regions in one column at x, each step pixels below the last, all with the same
    * width, height and key code. Any region past the twentieth is dropped.
    */
   private void buildRegions(int count, int x, int y, int width, int height, int unused, int step, int keyCode) {
      this.clearRegions();
      int regionX = x;
      int regionY = y;

      for(int entry = 0; entry < count; ++entry) {
         int disabledBit = GameCanvas.entryFlags[entry] & Integer.MIN_VALUE;
         this.addRegion(regionX, regionY, width, height, keyCode);
         regionY += step;
      }

      this.hoverIndex = -1;
   }

   /**
    * Calls after the twentieth region are ignored without any signal.
    */
   private void addRegion(int x, int y, int width, int height, int keyCode) {
      if(this.regionCount < 20) {
         int offset = this.regionCount * 5;
         this.regions[offset] = x;
         this.regions[offset + 1] = y;
         this.regions[offset + 2] = width;
         this.regions[offset + 3] = height;
         this.regions[offset + 4] = keyCode;
         ++this.regionCount;
      }
   }

   /**
    * Uses the stored pointer and action, so it does nothing while the action is -1.
    */
   private int hitTestCurrent() {
      return this.hitTest(this.pointerX, this.pointerY, this.pointerAction);
   }

   /**
    * Returns the index of the region under the point, or -1. That index is relative to
    * GameCanvas.firstEntry. Actions 0 and 2 hover and select the row, and action 1 fires its key.
    * A touch outside every region clears an existing hover.
    */
   private int hitTest(int x, int y, int action) {
      if(action == -1) {
         return -1;
      } else {
         int hit = -1;
         int offset = 0;
         int region = 0;

         while(region < this.regionCount) {
            int regionX = this.regions[offset];
            int regionY = this.regions[offset + 1];
            int regionWidth = this.regions[offset + 2];
            int regionHeight = this.regions[offset + 3];
            offset += 5;
            // Upper bounds are exclusive here, unlike the button test. The scan stops at the first
            // region that contains the point, even when that entry cannot be selected.
            if(x >= regionX && y >= regionY && x < regionX + regionWidth && y < regionY + regionHeight) {
               // entries with the top bit set cannot be selected
               if((GameCanvas.entryFlags[region + GameCanvas.firstEntry] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  hit = region;
               }
               break;
            }

            ++region;
         }

         if(hit >= 0) {
            switch(action) {
            case 0:
            case 2:
               this.hoverIndex = hit;
               // Region indices are relative to firstEntry, so region 2 with firstEntry 10 selects
               // entry 12.
               GameCanvas.selection = hit + GameCanvas.firstEntry;
               GameCanvas.selectionChanged = true;
               break;
            case 1:
               // Action 1 fires only when it lands on the region hovered by the previous down or
               // up. Landing on a different region clears the pointer instead.
               if(this.hoverIndex == hit) {
                  int hitX = this.regions[hit * 5];
                  int hitY = this.regions[hit * 5 + 1];
                  int hitWidth = this.regions[hit * 5 + 2];
                  int hitHeight = this.regions[hit * 5 + 3];
                  // This test is strict on every side: for a region at x 100 with width 50, only x
                  // from 101 to 149 fires.
                  if(this.pointerX > hitX && this.pointerY > hitY && this.pointerX < hitX + hitWidth && this.pointerY < hitY + hitHeight) {
                     int keyCode = this.regions[hit * 5 + 4];
                     keyHandler.keyPressed(keyCode);
                     // Region codes are looked up among the button rows, so the key is released on
                     // the next update.
                     this.pressButton(this.regions[hit * 5 + 4]);
                  }
               } else {
                  this.resetPointer();
               }

               GameCanvas.selectionChanged = true;
            }
         } else if(this.hoverIndex >= 0) {
            this.hoverIndex = hit;
         }

         return hit;
      }
   }

   /**
    * Places or clears the back button 12 and the menu button 13 according to the overlay flags.
    * Both use mode 1 and sit at the bottom of the 800 by 480 area. State 22 uses 60 pixel tall
    * buttons and all other states use 100.
    */
   private void layoutButtons() {
      if(this.showBackButton) {
         int height = 100;
         if(GameCanvas.state == 22) {
            height = 60;
         }

         // With the usual height of 100 the buttons start at y 380. In state 22 they start at 420.
         int top = 480 - height;
         // States 28 to 30 place the back button on element 6 of layout 48 instead of the
         // bottom-left corner.
         switch(GameCanvas.state) {
         case 28:
         case 29:
         case 30:
            int elementWidth = GameCanvas.elementWidth(48, 6);
            int elementHeight = GameCanvas.elementHeight(48, 6);
            this.setButton(12, GameCanvas.elementX(48, 6), GameCanvas.elementY(48, 6), elementWidth, elementHeight, 1);
            break;
         default:
            this.setButton(12, 0, top, 100, height, 1);
         }
      } else {
         this.clearButton(12);
      }

      if(this.showMenuButton) {
         int height = 100;
         if(GameCanvas.state == 22) {
            height = 60;
         }

         // The menu button fills the last 100 pixels of the width, from x 700 to 800.
         this.setButton(13, 700, 480 - height, 100, height, 1);
      } else {
         this.clearButton(13);
      }

   }

   /**
    * Takes effect only at the next layoutButtons call.
    */
   private void setOverlayFlags(boolean backVisible, boolean menuVisible) {
      this.showBackButton = backVisible;
      this.showMenuButton = menuVisible;
   }

   private static int[] newPoint(int x, int y) {
      int[] point = new int[]{x, y};
      return point;
   }

   /**
    * Private so that instances come only from getInstance. Setting the pointer far off-screen
    * means no button matches before the first touch.
    */
   private VirtualKeypad(GameCanvas canvas) {
      int[][] unusedLayout = new int[][]{{-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}};
      keyHandler = canvas;
      this.pointerX = -9999;
      this.pointerY = -9999;
   }

   /**
    * Creates the shared instance on the first call. Later calls return it and ignore their
    * argument, so the first canvas stays the key handler.
    */
   public static VirtualKeypad getInstance(GameCanvas canvas) {
      if(instance == null) {
         instance = new VirtualKeypad(canvas);
      }

      return instance;
   }
}
