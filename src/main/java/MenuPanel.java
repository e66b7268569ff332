/**
 * Builds, lays out and draws a scrollable menu of labelled boxes, and keeps a pool of reusable
 * panels. A panel gets its items either from load, which walks a MapObject tree read from the
 * shared packaged stream and filters it by bits of the shared stateBytes flags, or from setLabels
 * with ready texts. Both paths end in computeLayout, which fixes the geometry for the layout mode
 * and marks the panel for redraw. paint emits drawing ops to DisplayList for the visible window of
 * labels, while moveUp, moveDown, handleKey and scroll change focus, page and marquee offset
 * between paints. initialize must finish before load, since it sets the stream, key table, seed
 * offset and flag bytes that item resolution reads; obtain hands out a pooled panel whose mode is
 * negative and marks it taken by setting mode to 0.
 */
public final class MenuPanel {

   private char[] title = null;
   /**
    * Panel rectangle returned by DisplayList.layoutPanel; setTitle adjusts elements 1 to 3 in mode
    * 3 and paint passes it to drawTitle.
    */
   private short[] layout;
   /**
    * Key of the root item last built; load compares the incoming key with it to decide between
    * re-creating the root and only checking watched flags.
    */
   private int key = -1;
   /**
    * Set by paint to the pool index of the panel being painted.
    */
   public static int currentIndex = -1;
   /**
    * Game state seen by the last paint, left unchanged while the state is 25 or 26.
    */
   public static int lastState = -1;

   /**
    * Copy of stateBytes taken on each rebuild in load; compared bit by bit against the live flags
    * for the bits named in signature.
    */
   private byte[] snapshot = null;
   /**
    * Flag bit numbers whose change forces load to rebuild the items of an unchanged key.
    */
   private byte[] signature = null;
   private MapObject root = null;

   /**
    * Items of type 5 and 9 in tree order; when built by load it runs parallel to labels,
    * labelWidths and disabled.
    */
   private MapObject[] visibleItems = null;
   /**
    * Items of type 6; handleKey selects one whose value equals the pressed action.
    */
   private MapObject[] commands = null;
   private char[][] labels = null;
   /**
    * Line data from DisplayList.wrapLines with an unbounded width, so each label is one line read
    * through lineWidth(..., 0).
    */
   private int[][] labelWidths = null;
   /**
    * Line data of the title wrapped by setTitle, used by paint in mode 3.
    */
   private int[] wrapWidths = null;
   private boolean[] disabled = null;

   /**
    * Set by computeLayout; until then setLabels allocates its arrays and takes the new mode, and
    * setLabels and buildLabels rebuild every slot instead of only the changed ones.
    */
   private boolean initialized = false;

   /**
    * Only ever raised, by setLabel, so it keeps the widest label seen since the panel was created.
    */
   private int maxWidth = -1; // width of the widest label
   private int itemWidth = Integer.MAX_VALUE; // width of an item in px
   /**
    * Rows shown at once: the smaller of maxVisible and the label count.
    */
   private byte visibleCount = -1;
   /**
    * Absolute index into labels, unlike cursor, which is the row within the visible window; -1
    * while no item is enabled.
    */
   public byte focusIndex = -1; // focused item
   private boolean needsRedraw = true;
   /**
    * Horizontal shift of the focused label; scroll only decreases it and wraps it by the label
    * width plus 16.
    */
   private short scrollOffset = 0;
   private boolean dirty = false;

   /**
    * Timer restarted on every layout and focus change; scroll waits until it reaches 3000 before
    * moving the label.
    */
   private short timerId = DisplayList.allocTimer();
   /**
    * Ticks not yet turned into whole pixels of marquee movement.
    */
   private int idleTicks = 0;
   /**
    * True once the 3000 delay has passed since the last reset.
    */
   private boolean timedOut = false;

   private short rowStep; // gap between items in px
   /**
    * Left margin of the first item in mode 3; 0 in the vertical modes.
    */
   private short firstOffset;
   /**
    * Vertical position of the bar in mode 3: itemSize + 2 above the screen bottom.
    */
   private short offsetY;
   /**
    * Height of the list area: all visible rows in modes 1 and 2, one item in mode 3.
    */
   private short itemSpan;
   private boolean verticalLayout = false;
   /**
    * In the pool, -1 marks a free panel and 0 a panel handed out by obtain but not yet filled.
    */
   private byte mode = -1; // layout mode (1, 2: vertical list; 3: horizontal bar)

   private byte cursor = 0;
   /**
    * Row drawn in the previous paint as focused, repainted in its normal colors; -1 when no such
    * row needs repainting.
    */
   private byte previousCursor = 0;
   /**
    * Label index shown in the first row; paint takes it modulo the label count, so the window
    * wraps past the end.
    */
   private byte pageOffset = 0;
   /**
    * Forces paint to redraw every row after the window moved.
    */
   private boolean pageChanged = false;

   /**
    * For a font line height of 12 this is 16; each row in the vertical modes then advances 17
    * pixels, the item plus the 1-pixel gap.
    */
   private static final byte itemSize = (byte)(Renderer.font.lineHeight + 4); // fixed height of an item
   /**
    * Computed once by the first computeLayout and shared by all panels.
    */
   private static byte maxVisible = -1; // max. number of visible rows
   /**
    * Slot of this panel in the pool; stays -1 for a panel created outside it.
    */
   private int index = -1;
   private static CacheEntry stream = null;
   private static MenuPanel[] instances = null;
   private static short[] keyTable = null;
   /**
    * Stream position just after the 12 key shorts; added to every item index before
    * MapObject.create.
    */
   private static int seedOffset = 0;
   /**
    * Shared flag bits read by item filtering, toggle labels and slot enabling.
    */
   public static byte[] stateBytes = null;



   /**
    * Panels are created only through obtain and allocateInstances.
    */
   private MenuPanel() {}

   /**
    * Fills the panel from the item tree under key. With the same key, the items are rebuilt only
    * when one of the watched bits differs from the snapshot; with an empty signature the loop does
    * not run and the rebuild always happens. A new key resets the mode to 1 and re-creates the
    * root.
    */
   public final void load(byte menuType, int key, byte[] signature) {
      int i;
      if (key == this.key) { // same key: keep the items unless a watched flag changed
         // Walks the watched bits from the last to the first; the return at i == 0 is reached only
         // after every bit matched. E.g. signature {3, 7}: bit 7 checked, then bit 3, and if both
         // match nothing changes; a difference in bit 7 breaks out to rebuild.
         for(i = this.signature.length - 1; i >= 0; --i) {
            byte bit = this.signature[i];
            if (Util.getBit(MenuPanel.stateBytes, bit) != Util.getBit(this.snapshot, bit)) {
               break;
            }

            if (i == 0) {
               return;
            }
         }
      } else {
         this.mode = (byte) 1;
         this.key = key;
         this.root = MapObject.create(MenuPanel.stream, keyTable, key, MenuPanel.seedOffset);
         this.signature = signature;
      }

      // The snapshot is allocated once and refreshed on every rebuild, so the next same-key call
      // compares against the flags in use now.
      if (this.snapshot == null) {
         this.snapshot = new byte[MenuPanel.stateBytes.length];
      }
      System.arraycopy(MenuPanel.stateBytes, 0, this.snapshot, 0, MenuPanel.stateBytes.length);
      // One slot per root parameter; a slot stays null when its branch resolves to nothing.
      MapObject[] mapobjects = new MapObject[this.root.params.length];
      int visibleCount = 0;
      int toggleCount = 0;
      int commandCount = 0;

      // resolve and count the items
      for(i = 0; i < this.root.params.length; ++i) {
         // resolveItem returns null for a type 10 item whose flag does not match, which ends the
         // loop and leaves the slot empty.
         mapobjects[i] = resolveItem(this.root.params[i]);
         // follow the tree until an item of type 5, 6 or 9 is found
         while(mapobjects[i] != null && mapobjects[i].type != 5 && mapobjects[i].type != 9 && mapobjects[i].type != 6) {
            mapobjects[i] = resolveChild(mapobjects[i]);
         }

         if (mapobjects[i] != null) {
            // Type 5 items whose text equals this literal are neither counted nor shown.
            if (mapobjects[i].type == 5 && !mapobjects[i].text.equals("+ De Jeux")) {
               ++visibleCount;
            } else if (mapobjects[i].type == 9) {
               ++toggleCount;
            } else if (mapobjects[i].type == 6) {
               ++commandCount;
            }
         }
      }

      // Sized from the exact counts of the first pass, so the second pass, which applies the same
      // tests in the same order, fills both arrays without gaps.
      this.visibleItems = new MapObject[visibleCount + toggleCount];
      this.commands = new MapObject[commandCount];
      // Remembers where each toggle landed so its label can be chosen by its flag after all labels
      // are set.
      int[] toggleSlots = new int[toggleCount]; // offsets of the toggle items in the visibleItems array
      int toggleIndex = 0;
      int visibleIndex = 0;
      int commandIndex = 0;

      // sort the items into the command list and the visible list
      for(i = 0; i < mapobjects.length; ++i) {
         if (mapobjects[i] != null && mapobjects[i].type == 5) {
            if (!mapobjects[i].text.equals("+ De Jeux")) {
               this.visibleItems[visibleIndex] = mapobjects[i];
               ++visibleIndex;
            }
         } else if (mapobjects[i] != null && mapobjects[i].type == 9) {
            this.visibleItems[visibleIndex] = mapobjects[i];
            toggleSlots[toggleIndex] = visibleIndex;
            ++visibleIndex;
            ++toggleIndex;
         } else if (mapobjects[i] != null && mapobjects[i].type == 6) {
            this.commands[commandIndex] = mapobjects[i];
            ++commandIndex;
         }
      }

      this.labels = new char[this.visibleItems.length][];
      this.labelWidths = new int[this.visibleItems.length][];
      this.disabled = new boolean[this.visibleItems.length];
      this.pageOffset = 0;
      // Reset so the first enabled item becomes the focus; if every item is disabled it stays -1.
      this.focusIndex = -1;

      for(i = 0; i < this.visibleItems.length; ++i) {
         // setLabel also raises maxWidth to this label's width.
         this.setLabel(i, this.visibleItems[i].text.toCharArray());
         this.disabled[i] = this.visibleItems[i].disabled;
         if (this.focusIndex < 0 && !this.disabled[i]) {
            this.focusIndex = (byte)i;
         }
      }

      // take the wider of both texts of a toggle item, so maxWidth covers both
      for(i = 0; i < toggleSlots.length; ++i) {
         int slot = toggleSlots[i];
         char[] alternate = this.visibleItems[slot].label.toCharArray();
         char[] current = this.labels[slot];
         // setLabel is called only when the alternate text is wider, so maxWidth takes in the
         // wider of the two versions before the flag picks the shown one.
         if (Renderer.measureText(alternate, 0, alternate.length) > Renderer.measureText(current, 0, current.length)) {
            this.setLabel(slot, alternate);
         }
      }

      // set the toggle labels by their flag
      for(i = 0; i < toggleSlots.length; ++i) {
         int slot = toggleSlots[i];
         MapObject item = this.visibleItems[slot];
         // The flag bit numbered by the item's value selects text when set and label when clear.
         if (Util.getBit(MenuPanel.stateBytes, item.value)) {
            this.setLabel(slot, item.text.toCharArray());
         } else {
            this.setLabel(slot, item.label.toCharArray());
         }
      }

      // With pageOffset 0 the focused label sits in the row of the same number; previousCursor -1
      // means no stale row is repainted.
      this.cursor = this.focusIndex;
      this.previousCursor = -1;
      this.computeLayout();
   }

   /**
    * Sets labels from ready texts. Mode 2 shows a slot list whose rows are enabled by slot kinds
    * and flags; any other mode shows the texts as given and focuses the first one. The arrays are
    * allocated only while the panel is uninitialized, so later calls reuse them and expect texts
    * of the same length.
    */
   public final void setLabels(byte newMode, char[][] texts) {
      if (!this.initialized) {
         this.labels = new char[texts.length][];
         this.labelWidths = new int[texts.length][];
         this.disabled = new boolean[texts.length];
         this.mode = newMode;
      }

      switch(this.mode) {
         case 2:
            this.focusIndex = -1;
            if (!this.initialized) {
               this.setLabel(0, texts[0]);
               // On the first call the first row is disabled whatever the flags say; flag 2 is
               // consulted only on later calls.
               this.disabled[0] = true;
            } else {
               if (Util.getBit(MenuPanel.stateBytes, 2)) {
                  this.disabled[0] = false;
                  this.focusIndex = 0;
               } else {
                  this.disabled[0] = true;
               }
            }

            byte kind;
            for(int i = 1; i < this.labels.length; ++i) {
               kind = GameScreen2.getSlotValue(i - 1);
               // Level.instance.extraData caches the last kind of each slot, so a row's text is
               // replaced only when its kind changed; buildLabels compares against the same cache
               // without updating it, so it has to run before this call for the same change.
               if (!this.initialized || kind != Level.instance.extraData[i - 1]) {
                  this.setLabel(i, texts[i]);
                  Level.instance.extraData[i - 1] = kind;
               }
               // The && binds first: a row is enabled when its kind is 0 to 4, or when it is the
               // row numbered boardCount and flag 3 is set. E.g. kind 5 disables the row unless it
               // is that row.
               if (kind > -1 && Level.instance.extraData[i - 1] < 5 || i == Level.instance.boardCount && Util.getBit(MenuPanel.stateBytes, 3)) {
                  this.disabled[i] = false;
                  if (this.focusIndex == -1) {
                     this.focusIndex = (byte)i;
                  }
               } else {
                  this.disabled[i] = true;
               }
            }

            // computeLayout runs before paging because it sets visibleCount. If focusIndex is -1
            // it is below visibleCount, so the cursor becomes -1.
            this.previousCursor = -1;
            this.computeLayout();
            if (this.focusIndex < this.visibleCount) {
               this.pageOffset = 0;
               this.cursor = this.focusIndex;
               return;
            }

            // Puts the focus on the bottom row. E.g. visibleCount 5 and focusIndex 7 give
            // pageOffset 3 and cursor 4, so rows show labels 3 to 7.
            this.pageOffset = (byte)(this.focusIndex - this.visibleCount + 1);
            this.cursor = (byte)(this.visibleCount - 1);
            return;
         default:
            // Default modes focus label 0 when texts is not empty and leave the disabled entries
            // untouched.
            this.pageOffset = 0;
            this.focusIndex = -1;

            for(int i = 0; i < texts.length; ++i) {
               this.setLabel(i, texts[i]);
               if (this.focusIndex < 0) {
                  this.focusIndex = (byte)i;
               }
            }

            this.cursor = this.focusIndex;
            this.previousCursor = -1;
            this.computeLayout();
      }
   }

   /**
    * Builds the slot-list texts: row 0 from text 1204, middle rows from pattern 1211 with '_'
    * replaced by the slot number, the last row from text 1235, and in each slot row the '?'
    * replaced by line kind of text 1006. Only slots whose kind changed are rebuilt once the panel
    * is initialized, so a previous array must be passed in to keep the others; with a new array
    * those rows stay null.
    */
   public final char[][] buildLabels(char[][] result) {
      char[] textT = null;
      int[][] spans = null;
      char[] pattern = null;

      // create the array if none is given
      if (result == null) {
         char[][] created;
         (created = new char[Level.instance.extraData.length + 1][])[0] = DisplayList.loadText(1204);
         result = created;
      }

      for(int i = 1; i < result.length; ++i) {
         byte kind = GameScreen2.getSlotValue(i - 1);
         if (!this.initialized || kind != Level.instance.extraData[i - 1]) {
            // load the texts on first need
            if (pattern == null) {
               // Text 1006 is wrapped to the screen width once per call and only if some slot
               // needs it; spans gives one line per kind.
               spans = DisplayList.wrapLinesWithSpans((textT = DisplayList.loadText(1006)), textT.length, DisplayList.screenWidth);
               pattern = DisplayList.loadText(1211);
            }

            char[] number;
            if (i < result.length - 1) {
               // Numbers below 10 get a leading space so all numbers take two characters: 7
               // becomes " 7", 12 stays "12".
               if (i < 10) {
                  (number = new char[2])[0] = ' ';
                  number[1] = DisplayList.formatInt(i, (char[])null, 0)[0];
               } else {
                  number = DisplayList.formatInt(i, (char[])null, 0);
               }
               result[i] = DisplayList.replaceToken(pattern, '_', number);
            } else {
               result[result.length - 1] = DisplayList.loadText(1235);
            }
            if (kind >= 0 && kind < 5) {
               // Kinds 0 to 4 insert their line without its last character; kind 5 inserts the
               // whole line, and other kinds keep the '?' as it is.
               number = DisplayList.copySpan(textT, spans[kind], 0, DisplayList.lineLength(spans[kind], 0) - 1);
               result[i] = DisplayList.replaceToken(result[i], '?', number);
            } else if (kind == 5) {
               number = DisplayList.copyLine(textT, spans[kind], 0);
               result[i] = DisplayList.replaceToken(result[i], '?', number);
            }
         }
      }
      return result;
   }

   /**
    * Sets the geometry for the current mode and resets marquee and repaint state. maxVisible
    * example: screen height 320 and line height 12 give (320 + 1 - 51 - 4) / 17 = 15 rows. Modes
    * other than 1 to 3 keep their old geometry but still get the reset.
    */
   private void computeLayout() { // used by load() and setLabels()
      if (MenuPanel.maxVisible == -1) {
         MenuPanel.maxVisible = (byte)((DisplayList.screenHeight + 1 - 51 - 4) / (Renderer.font.lineHeight + 4 + 1));
      }

      this.visibleCount = (byte)Math.min(MenuPanel.maxVisible, this.labels.length);
      switch(this.mode) {
         case 1:
         case 2:
            this.itemWidth = this.mode == 1 ? 57 : 74;
            // Rows step itemSize + 1, minus the trailing gap: 5 rows of 16 give 5 * 17 - 1 = 84.
            this.itemSpan = (short)(this.visibleCount * (MenuPanel.itemSize + 1) - 1);
            this.verticalLayout = true;
            this.firstOffset = 0;
            this.offsetY = 0;
            this.rowStep = 1;
            break;
         case 3:
            this.itemWidth = 57;
            this.itemSpan = (short)MenuPanel.itemSize;
            this.verticalLayout = false;
            this.offsetY = (short)(DisplayList.screenHeight - (MenuPanel.itemSize + 2));
            // Two items of 57 take 114 pixels; the rest is shared by the left margin, the gap and
            // the right margin.
            this.rowStep = (short)(DisplayList.screenWidth - 114);
            // split the free width into the left margin and the gaps
            switch(this.rowStep % 3) {
            case 0:
               this.firstOffset = this.rowStep /= 3;
               break;
            case 1:
               this.firstOffset = (short)(this.rowStep / 3);
               this.rowStep = (short)(this.firstOffset + 1);
               break;
            case 2:
               this.rowStep /= 3;
               this.firstOffset = (short)(this.rowStep + 1);
            default:
               break;
            }
      }

      // Any layout change restarts the marquee delay and forces a full redraw of the rows.
      this.needsRedraw = true;
      this.scrollOffset = 0;
      this.dirty = true;
      DisplayList.resetTimer(this.timerId);
      this.timedOut = false;
      this.idleTicks = 0;
      this.initialized = true;
   }

   /**
    * Stores the title and, in mode 3 only, wraps it and sizes the title box. The box keeps a 16:10
    * ratio, is at least half the screen in each direction and at most the free area above the bar.
    */
   public final void setTitle(char[] text) {
      this.title = text;
      int boxWidth;
      switch(this.mode) {
      case 3:
         byte margin = -2;
         // Shift binds after the sums, so this is screenWidth - 12; likewise boxHeight is
         // screenHeight - 16 - itemSize.
         boxWidth = DisplayList.screenWidth - (Math.abs(margin) + 2 + 2 << 1);
         int boxHeight = DisplayList.screenHeight - (Math.abs(margin) + 2 + 4 << 1) - MenuPanel.itemSize;
         short halfWidth = (short)(DisplayList.screenWidth >> 1);
         short halfHeight = (short)(DisplayList.screenHeight >> 1);
         this.wrapWidths = DisplayList.wrapLines(this.title, this.title.length, boxWidth - 10);
         this.layout = DisplayList.layoutPanel(null, this.wrapWidths);
         this.layout[2] = (short)Math.max(this.layout[2], halfWidth);
         this.layout[3] = (short)Math.max(this.layout[3], halfHeight);
         // The side bounded by the smaller free extent is fitted first. E.g. 240 x 320 with
         // itemSize 16: limits 228 x 288; a box raised to 120 x 160 becomes 228 wide (160 * 16 /
         // 10 = 256, clamped), then stays 160 high since 228 * 10 >> 4 = 142.
         if (boxHeight > boxWidth) {
            this.layout[2] = (short)Math.min(Math.max(this.layout[2], (this.layout[3] << 4) / 10), boxWidth);
            this.layout[3] = (short)Math.min(Math.max(this.layout[3], this.layout[2] * 10 >> 4), boxHeight);
         } else {
            this.layout[3] = (short)Math.min(Math.max(this.layout[3], this.layout[2] * 10 >> 4), boxHeight);
            this.layout[2] = (short)Math.min(Math.max(this.layout[2], (this.layout[3] << 4) / 10), boxWidth);
         }
         // Element 1 is decreased by half an item plus 2, 10 for an itemSize of 16.
         this.layout[1] -= (MenuPanel.itemSize >> 1) + 2;
      default:
      }
   }

   private final void setLabel(int index, char[] label) {
      this.labels[index] = label;
      // The width limit of 2147483647 keeps the label on one line, which lineWidth(..., 0) then
      // measures.
      this.labelWidths[index] = DisplayList.wrapLines(label, label.length, 2147483647);
      this.maxWidth = Math.max(this.maxWidth, DisplayList.lineWidth(this.labelWidths[index], 0));
   }

   // creates the item at the given index; type 10 is dropped when its flag does not match, type 11 resolves to its first child
   private static final MapObject resolveItem(int index) {
      MapObject item = null;
      // Indexes are relative to the first item after the key table, hence the added seedOffset.
      if ((item = MapObject.create(MenuPanel.stream, keyTable, index + MenuPanel.seedOffset, MenuPanel.seedOffset)).type == 10) {
         if (Util.getBit(MenuPanel.stateBytes, item.value) != item.visible) {
            item = null;
         }
      } else if (item.type == 11) {
         // The replacement item gets its disabled value from the wrapper's flag test, overwriting
         // its own.
         boolean flag = Util.getBit(MenuPanel.stateBytes, item.value) == item.visible;
         item = MapObject.create(MenuPanel.stream, MenuPanel.keyTable, item.params[0] + MenuPanel.seedOffset, MenuPanel.seedOffset);
         item.disabled = !flag;
      }
      return item;
   }

   // returns the first resolvable child, digging deeper into children of type 10
   private static MapObject resolveChild(MapObject item) {
      int i = 0;
      MapObject temp;
      do {
         // params[0] is read before any length check, so the item needs at least one parameter;
         // null is returned when none resolves.
         if ((temp = resolveItem(item.params[i])) != null && temp.type == 10) {
            temp = resolveChild(temp);
         }
         ++i;
      } while(temp == null && i < item.params.length);
      return temp;
   }

   /**
    * Emits drawing ops only when the panel changed or a full repaint is pending. Each op 17
    * emitted is matched by an 18 and each 19 by a 20 before paint ends, in each branch and inside
    * each row, so new ops must keep those pairs balanced.
    */
   public final void paint() {
      MenuPanel.currentIndex = index;

      switch(GameController.instance.state) {
      case 25:
      case 26:
         break;
      default:
         MenuPanel.lastState = GameController.instance.state;
         break;
      }

      if (!this.needsRedraw && !this.dirty && !DisplayList.fullRepaint) {
         return;
      }

      switch(this.mode) {
         case 1:
         case 2:
         case 3:
            // modes 1 and 2 draw a vertical list, mode 3 a title box with a horizontal bar
            if(this.mode != 3) {
                  DisplayList.drawHeaderBar();
                  DisplayList.emitOp((byte)17);
                  DisplayList.shortArgs[0] = 0;
                  DisplayList.shortArgs[1] = 55;
                  DisplayList.shortArgs[2] = (short) DisplayList.screenWidth;
                  DisplayList.shortArgs[3] = (short) (DisplayList.screenHeight - 51 - 4);
                  DisplayList.shortArgs[4] = 0;
                  DisplayList.pushArg((Object) DisplayList.shortArgs);
                  DisplayList.emitOp((byte)19);
                  DisplayList.byteArgs[0] = 34;
                  DisplayList.pushArg((Object) DisplayList.byteArgs);
                  DisplayList.emitOp((byte)17);
                  DisplayList.shortArgs[0] = 0;
                  DisplayList.shortArgs[1] = 0;
                  DisplayList.shortArgs[2] = (short) itemWidth;
                  DisplayList.shortArgs[3] = itemSpan;
                  DisplayList.shortArgs[4] = 1;
                  DisplayList.pushArg((Object) DisplayList.shortArgs);
                  // draw the scroll arrows when not all labels fit
                  if(DisplayList.fullRepaint && labels.length > visibleCount) {
                        // top arrow
                        DisplayList.emitOp((byte)19);
                        DisplayList.byteArgs[0] = 20;
                        DisplayList.pushArg((Object) DisplayList.byteArgs);
                        DisplayList.emitOp((byte)5);
                        DisplayList.shortArgs[0] = DisplayList.resourceIds[2];
                        DisplayList.shortArgs[1] = 0;
                        DisplayList.shortArgs[2] = 0;
                        DisplayList.shortArgs[3] = (short)7;
                        DisplayList.shortArgs[4] = (short)7;
                        DisplayList.shortArgs[5] = 0;
                        DisplayList.shortArgs[6] = -8;
                        DisplayList.shortArgs[7] = 0;
                        DisplayList.pushArg((Object) DisplayList.shortArgs);
                        DisplayList.emitOp((byte)20);
                        // bottom arrow
                        DisplayList.emitOp((byte)19);
                        DisplayList.byteArgs[0] = 68;
                        DisplayList.pushArg((Object) DisplayList.byteArgs);
                        DisplayList.emitOp((byte)5);
                        DisplayList.shortArgs[0] = DisplayList.resourceIds[2];
                        DisplayList.shortArgs[1] = 7;
                        DisplayList.shortArgs[2] = 0;
                        DisplayList.shortArgs[3] = (short)7;
                        DisplayList.shortArgs[4] = (short)7;
                        DisplayList.shortArgs[5] = 0;
                        DisplayList.shortArgs[6] = -8;
                        DisplayList.shortArgs[7] = 0;
                        DisplayList.pushArg((Object) DisplayList.shortArgs);
                        DisplayList.emitOp((byte)20);
                  }
                  DisplayList.emitOp((byte)19);
                  DisplayList.byteArgs[0] = 17;
                  DisplayList.pushArg((Object)DisplayList.byteArgs);
            } else {
                  if(DisplayList.fullRepaint) {
                     DisplayList.drawTiles(DisplayList.resourceIds[13], (short)0, (short)0, DisplayList.screenWidth, DisplayList.screenHeight, (short)1);
                     DisplayList.drawTitle(layout, title, wrapWidths);
                  }
                  DisplayList.emitOp((byte)17);
                  DisplayList.shortArgs[0] = firstOffset;
                  DisplayList.shortArgs[1] = offsetY;
                  DisplayList.shortArgs[2] = (short)(DisplayList.screenWidth - (firstOffset << 1));
                  DisplayList.shortArgs[3] = (short)MenuPanel.itemSize;
                  DisplayList.shortArgs[4] = 0;
                  DisplayList.pushArg((Object)DisplayList.shortArgs);
            }

            short x = 0, y = 0;
            // x and y advance for skipped rows too, so each row keeps its place whether or not it
            // is redrawn.
            for(int i = 0; i < this.visibleCount; ++i) {
               // redraw all rows with gradient or after a page change, else only the cursor rows
               if (DisplayList.fullRepaint || this.pageChanged || i == this.cursor || this.needsRedraw && i == this.previousCursor) {
                  // E.g. 8 labels, pageOffset 6 and 5 rows show labels 6, 7, 0, 1, 2.
                  byte j = (byte)((this.pageOffset + i) % this.labels.length);
                  // box color
                  DisplayList.emitOp((byte)11);
                  // The focused row swaps fill and border colors and draws its text dark on the
                  // light fill.
                  if (i == this.cursor) {
                     DisplayList.intArgs[0] = this.disabled[j] ? 0xAAAAAA : 0xFEFEFE;
                  } else {
                     DisplayList.intArgs[0] = this.disabled[j] ? 0x555555 : 0x010101;
                  }
                  DisplayList.pushArg((Object) DisplayList.intArgs);
                  DisplayList.emitOp((byte)0);
                  DisplayList.shortArgs[0] = x;
                  DisplayList.shortArgs[1] = y;
                  DisplayList.shortArgs[2] = (short)this.itemWidth;
                  DisplayList.shortArgs[3] = (short)MenuPanel.itemSize;
                  DisplayList.pushArg((Object) DisplayList.shortArgs);

                  // border color and text color
                  DisplayList.emitOp((byte)11);
                  int colorFocused = 0xFEFEFE;
                  if (i == this.cursor) {
                     DisplayList.intArgs[0] = this.disabled[j] ? 0x555555 : 0x010101;
                     colorFocused = 0x010101;
                  } else {
                     DisplayList.intArgs[0] = this.disabled[j] ? 0xAAAAAA : 0xFEFEFE;
                  }
                  DisplayList.pushArg((Object) DisplayList.intArgs);
                  DisplayList.emitOp((byte)2);
                  DisplayList.pushArg((Object) DisplayList.shortArgs);
                  DisplayList.emitOp((byte)16);
                  DisplayList.emitOp((byte)16);
                  // label area inside the box
                  DisplayList.emitOp((byte)17);
                  DisplayList.shortArgs[0] = (short)(x + 2);
                  DisplayList.shortArgs[1] = (short)(y + 2);
                  DisplayList.shortArgs[2] = (short)(itemWidth - 4);
                  DisplayList.shortArgs[3] = (short)(MenuPanel.itemSize - 4);
                  DisplayList.shortArgs[4] = 0;
                  DisplayList.pushArg((Object) DisplayList.shortArgs);
                  short labelLineWidth = (short)DisplayList.lineWidth(this.labelWidths[j], 0);
                  // labels that fit get their own alignment, except in mode 2
                  if (mode != 2 && labelLineWidth < (short)(this.itemWidth - 4)) {
                     DisplayList.emitOp((byte)19);
                     DisplayList.byteArgs[0] = (byte)18;
                     DisplayList.pushArg((Object) DisplayList.byteArgs);
                  }
                  DisplayList.emitOp((byte)13);
                  DisplayList.intArgs[0] = colorFocused;
                  DisplayList.pushArg((Object) DisplayList.intArgs);
                  DisplayList.boolArgs[0] = false;
                  DisplayList.boolArgs[1] = true;
                  DisplayList.pushArg(DisplayList.boolArgs);
                  if (i == this.cursor) {
                     // the focused label is drawn shifted by the scroll offset
                     short dx = (short)(0 + this.scrollOffset);
                     DisplayList.emitOp((byte)14);
                     DisplayList.pushArg((Object) this.labels[j]);
                     DisplayList.pushArg((Object) this.labelWidths[j]);
                     DisplayList.shortArgs[0] = dx;
                     DisplayList.shortArgs[1] = 0;
                     DisplayList.shortArgs[2] = 0;
                     DisplayList.pushArg((Object) DisplayList.shortArgs);
                     // draw it a second time behind the first when its end has scrolled into view
                     if (this.scrollOffset < 0 && DisplayList.lineWidth(this.labelWidths[j], 0) + this.scrollOffset < this.itemWidth - 4) {
                        // The copy follows at the label width plus 16, the same distance scroll
                        // wraps by, so the loop looks seamless. E.g. width 100, inner width 53,
                        // offset -60: 100 - 60 = 40 < 53, copy drawn at 56.
                        dx = (short)(dx + (DisplayList.lineWidth(this.labelWidths[j], 0) + 16));
                        DisplayList.emitOp((byte)14);
                        DisplayList.pushArg((Object) this.labels[j]);
                        DisplayList.pushArg((Object) this.labelWidths[j]);
                        DisplayList.shortArgs[0] = dx;
                        DisplayList.shortArgs[1] = 0;
                        DisplayList.shortArgs[2] = 0;
                        DisplayList.pushArg((Object) DisplayList.shortArgs);
                     }
                  } else {
                     DisplayList.emitOp((byte)14);
                     DisplayList.pushArg((Object) this.labels[j]);
                     DisplayList.pushArg((Object) this.labelWidths[j]);
                     DisplayList.shortArgs[0] = 0;
                     DisplayList.shortArgs[1] = 0;
                     DisplayList.shortArgs[2] = 0;
                     DisplayList.pushArg((Object) DisplayList.shortArgs);
                  }
                  DisplayList.emitOp((byte)18);
                  if (mode != 2 && labelLineWidth < (short)(this.itemWidth - 4)) {
                     DisplayList.emitOp((byte)20);
                  }
               }
               if(verticalLayout) {
                  y += MenuPanel.itemSize + rowStep;
               } else {
                  x += (short)itemWidth + rowStep;
               }
            }
            DisplayList.emitOp((byte)18);
            if(this.mode != 3) {
               DisplayList.emitOp((byte)20);
               DisplayList.emitOp((byte)18);
               DisplayList.emitOp((byte)20);
            }
            break;
         default:
      }

      // Cleared after drawing, and also in modes that draw nothing.
      this.needsRedraw = false;
      this.dirty = false;
      this.pageChanged = false;
   }

   public final byte getFocusIndex() {
      // Returns -1 when the focused item is disabled.
      return this.disabled[this.focusIndex] ? -1 : this.focusIndex;
   }

   /**
    * Restarts the marquee delay and moves the label back to its start.
    */
   private void resetCursor() {
      DisplayList.resetTimer(this.timerId);
      this.needsRedraw = true;
      this.scrollOffset = 0;
      this.dirty = true;
      this.timedOut = false;
      this.idleTicks = 0;
   }

   public final void moveUp() {
      this.resetCursor();
      // Focus wraps from the first label to the last: 0 becomes labels.length - 1.
      this.focusIndex = (byte)((--this.focusIndex + this.labels.length) % this.labels.length);
      // With more labels than rows, moving up from the top row scrolls the window so the focus
      // becomes its first row; the paint wraps, so from 0 with 8 labels the rows show 7, 0, 1, 2,
      // 3. When all labels fit, the cursor moves and wraps like the focus.
      if (this.visibleCount < this.labels.length && this.cursor <= 0) {
         this.previousCursor = (byte)(this.cursor + 1);
         this.pageOffset = this.focusIndex;
         this.pageChanged = true;
      } else {
         this.previousCursor = this.cursor;
         this.cursor = (byte)((--this.cursor + this.visibleCount) % this.visibleCount);
      }
   }

   public final void moveDown() {
      this.resetCursor();
      this.focusIndex = (byte)(++this.focusIndex % this.labels.length);
      if (this.visibleCount < this.labels.length && this.cursor >= this.visibleCount - 1) {
         this.previousCursor = (byte)(this.cursor - 1);
         // Puts the focus on the bottom row: 8 labels, 5 rows, focus 4 on row 4 moves to 5 and
         // pageOffset (5 - 5 + 1 + 8) % 8 = 1, rows 1 to 5.
         this.pageOffset = (byte)((this.focusIndex - this.visibleCount + 1 + this.labels.length) % this.labels.length);
         this.pageChanged = true;
      } else {
         this.previousCursor = this.cursor;
         this.cursor = (byte)(++this.cursor % this.visibleCount);
      }
   }

   // handles the pressed key
   public final void handleKey() {
      // Only mode 1 reacts. Up and down move the focus, OK takes the focused item unless disabled,
      // and other actions match the commands, the last match in the array winning; an unmatched
      // action ticks the marquee instead.
      MapObject selected = null;
      char[] text = null;
      switch(this.mode) {
      case 1:
         switch(GameScreen.pressedAction) {
            case 1: // up
               this.moveUp();
               DisplayList.needsRedraw = true;
               break;
            case 6: // down
               this.moveDown();
               DisplayList.needsRedraw = true;
               break;
            case 8: // ok
               selected = this.disabled[this.focusIndex] ? null : this.visibleItems[this.focusIndex];
               break;
            default:
               int pressed = GameScreen.pressedAction;
               selected = null;
               int i = this.commands.length - 1;
               while(true) {
                  if (i < 0) {
                     break;
                  }
                  if (pressed == this.commands[i].value) {
                     selected = this.commands[i];
                     break;
                  }
                  --i;
               }
               if (selected == null) {
                  this.scroll();
               }
         }
         if (selected != null) {
            int[] actionTypes = new int[]{4, 8};
            MapObject target = null;
            // The search starts at the parameters of the selected item, not at the item itself;
            // nothing happens if no type 4 or 8 item is reachable.
            if ((selected = findFirstOfTypes(selected, actionTypes)) == null) {
               return;
            }
            if (selected.type == 4) {
               int[] stateTypes = new int[]{8};
               text = selected.text.toCharArray();
               target = findFirstOfTypes(selected, stateTypes);
               // A type 4 item opens a confirm dialog with its text, the value of the first type 8
               // item under it, and the current state saved as returnState before switching to
               // state 24.
               DisplayList.openConfirm((byte)0, text, target.value);
               DisplayList.setConfirmTitle(selected.text.toCharArray());
               DisplayList.returnState = GameController.instance.state;
               GameController.instance.setState(24);
               return;
            }
            if (selected.type == 8) {
               // A type 8 item switches the game to the state its value holds.
               GameController.instance.setState(selected.value);
            }
         }
      default:
      }
   }

   // scrolls a focused label that is wider than its item after a delay of 3000
   public final void scroll() {
      if (DisplayList.lineWidth(this.labelWidths[this.focusIndex], 0) > this.itemWidth - 4) {
         short tick = -1;
         if (!this.timedOut) {
            if ((tick = (short)DisplayList.updateTimer(this.timerId)) < 3000) {
               return;
            }
            // On the first pass after the delay, only the ticks beyond 3000 count; later passes
            // add DisplayList.getTicks, as tick then stays -1.
            tick = (short)(tick - 3000);
            this.timedOut = true;
         }
         if (tick >= 0) {
            this.idleTicks = tick;
         } else {
            this.idleTicks += DisplayList.getTicks();
         }
         int scaled;
         // Movement is 25 pixels per 1000 ticks, and the remainder is kept in idleTicks. E.g. 50
         // ticks: scaled 1250, step 1, and (1250 - 1000) / 25 = 10 ticks carry over.
         int step = (scaled = this.idleTicks * 25) / 1000;
         // Once the label has moved its width plus 16 it jumps back by that distance, keeping the
         // offset within one loop.
         if ((this.scrollOffset -= step) < -(DisplayList.lineWidth(this.labelWidths[this.focusIndex], 0) + 16)) {
            this.scrollOffset += DisplayList.lineWidth(this.labelWidths[this.focusIndex], 0) + 16;
         }
         // A step of 0 leaves idleTicks to accumulate until a whole pixel is due.
         if (step > 0) {
            this.idleTicks = (scaled - step * 1000) / 25;
            this.dirty = true;
            DisplayList.needsRedraw = true;
         }
      }
   }

   public final byte getRightIcon() {
      // root is set only by load.
      return this.root.rightIcon;
   }

   public final byte getCenterIcon() {
      return this.root.centerIcon;
   }

   /**
    * Walks each parameter of item down its chain of first resolvable children and returns the
    * first item whose type is in types, or null. Siblings deeper down are not searched, and each
    * visited child needs at least one parameter, as params[0] is read before the length check.
    */
   private static MapObject findFirstOfTypes(MapObject item, int[] types) {
      if (item != null && item.params != null) {
         MapObject child = null;
         Object next = null;

         for(int i = 0; i < item.params.length; ++i) {
            for(child = resolveItem(item.params[i]); child != null; child = (MapObject)next) {
               int j = types.length - 1;

               while(true) {
                  if (j < 0) {
                     int k = 0;
                     do {
                        next = resolveItem(child.params[k]);
                        ++k;
                     } while(next == null && k < child.params.length);
                     break;
                  }
                  if (child.type == types[j]) {
                     return child;
                  }
                  --j;
               }
            }
         }
         return null;
      }
      return null;
   }

   public final int getIndex() {
      return this.index;
   }

   /**
    * Creates the pool or grows it by one slot, then fills empty slots from count - 1 downwards,
    * stopping at the first filled one; each new panel starts with mode -1, so it is free, and
    * records its slot in index.
    */
   public static final void allocateInstances(int count) {
      if (MenuPanel.instances == null) {
         MenuPanel.instances = new MenuPanel[count];
      } else if (count > MenuPanel.instances.length) {
         MenuPanel[] previous = MenuPanel.instances;
         MenuPanel.instances = new MenuPanel[instances.length + 1];
         System.arraycopy(previous, 0, MenuPanel.instances, 0, previous.length);
      }
      for(int i = count - 1; i >= 0 && MenuPanel.instances[i] == null; --i) {
         MenuPanel.instances[i] = new MenuPanel();
         MenuPanel.instances[i].index = i;
      }
      return;
   }

   // returns a free instance, growing the pool when all are taken
   public static final MenuPanel obtain() {
      int i;
      if (MenuPanel.instances != null) {
         // Searches from the last slot down; -2 means every pooled panel is taken, -1 that no pool
         // exists yet.
         int slot = MenuPanel.instances.length - 1;
         while(true) {
            if (slot < 0) {
               i = -2;
               break;
            }
            if (MenuPanel.instances[slot].mode < 0) {
               MenuPanel.instances[slot].mode = 0;
               i = slot;
               break;
            }
            --slot;
         }
      } else {
         i = -1;
      }
      if (i < 0) {
         MenuPanel panel;
         // A full pool grows by one and the new last panel is returned; without a pool the panel
         // is created outside it and keeps index -1.
         if (i == -2) {
            i = MenuPanel.instances.length;
            allocateInstances(MenuPanel.instances.length + 1);
            panel = MenuPanel.instances[i];
         } else {
            panel = new MenuPanel();
         }
         panel.mode = 0;
         return panel;
      }
      return MenuPanel.instances[i];
   }

   public static final MenuPanel getInstance(int index) { 
      // Returns null when there is no pool or the index is out of range.
      return MenuPanel.instances == null ? null : (index >= 0 && index < MenuPanel.instances.length ? MenuPanel.instances[index] : null);
   }

   // runs the loading steps; returns true while steps are left
   public static final boolean initialize() {
      int done = 0;

      do {
         switch(DisplayList.stepIndex++) {
         case 1:
            stream = Factory.loadPackaged((short) 2, 11);
            break;
         case 2:
            keyTable = new short[12];
            break;
         case 3:
            for(int i = 0; i < 12; ++i) {
               keyTable[i] = ((ByteStream) MenuPanel.stream.data).readShort();
            }
            break;
         case 4:
            seedOffset = ((ByteStream) stream.data).getPosition();
            break;
         case 5:
            if (stateBytes == null) {
               stateBytes = Util.newFlags();
            }
            break;
         case 6:
            clearFlags();
            break;
         default:
            done = 1;
            ++DisplayList.stepsDone;
            DisplayList.stepIndex = (short)1;
         }
         ++DisplayList.turnCount;
      } while(done == 0 && !DisplayList.tryAdvance());

      return done == 0;
   }

   /**
    * Clears bits 0 and 6 to 13; bits 1 to 5, including 2 and 3 read by setLabels, keep their
    * values.
    */
   public static final void clearFlags() {
      Util.setBit(stateBytes, 0, false);
      Util.setBit(stateBytes, 6, false);
      Util.setBit(stateBytes, 7, false);
      Util.setBit(stateBytes, 8, false);
      Util.setBit(stateBytes, 9, false);
      Util.setBit(stateBytes, 10, false);
      Util.setBit(stateBytes, 11, false);
      Util.setBit(stateBytes, 12, false);
      Util.setBit(stateBytes, 13, false);
   }

   /**
    * Moves focus and cursor to the first enabled item, or -1 if none, with the window back at the
    * start so both indexes agree. The scan is bounded by visibleItems, so it fits panels built by
    * load; unlike resetCursor it does not restart the timer.
    */
   public final void resetToFirstEnabled() {
      this.pageOffset = 0;
      byte i = 0;

      byte found;
      while(true) {
         if (i >= this.visibleItems.length) {
            found = -1;
            break;
         }

         if (!this.disabled[i]) {
            found = i;
            break;
         }

         ++i;
      }

      this.focusIndex = found;
      this.cursor = found;
      this.previousCursor = -1;
      this.needsRedraw = true;
      this.scrollOffset = 0;
      this.dirty = true;
      this.timedOut = false;
      this.idleTicks = 0;
   }
}
