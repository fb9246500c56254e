/*
 * Implements a scrollable menu list for an LCDUI canvas. Items are kept in parallel per-index
 * arrays, each holding a label, an icon or animated sprite, and for option items a set of choices.
 * layoutContent packs positions into itemLayout, paint draws the list, and tick and handleKey
 * drive it. MODE_TEXT shows one fixed-height row per item with a moving selection, while
 * MODE_GRAPHIC word-wraps labels on a line grid and scrolls by pixels. The usual call order is
 * setArrowSheets (initItems copies those sheets), then initItems, the item and title setters, then
 * relayout or setAnchor, before tick and paint. handleKey queues at most one action, which the
 * next tick returns once; fonts, arrows, skin and highlight sprites and wrapFont are static and
 * shared by every list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
  /**
   * Style ids for setStyle; each sets the background gradient, title bar, frame and auto-scroll
   * flags, and a framed style uses 1 px padding instead of 3.
   */
  private static final int STYLE_BACKGROUND = 1;
  private static final int STYLE_OVERLAY = 2;
  private static final int STYLE_FRAME_WITHOUT_TITLE = 3;
  private static final int STYLE_FRAME_WITH_SEPARATE_TITLE = 4;
  private static final int STYLE_FLOATING_FRAME = 5;

  /**
   * MODE_TEXT gives one row per item with a moving selection; MODE_GRAPHIC wraps labels over
   * several lines and scrolls the whole content by pixels instead of selecting.
   */
  private static final int MODE_TEXT = 0;
  private static final int MODE_GRAPHIC = 1;

  /**
   * Event kinds passed as the action argument of handleKey; any other value matches no case in its
   * switch and has no effect.
   */
  private static final int KEY_PRESSED = 0;
  private static final int KEY_RELEASED = 1;
  private static final int KEY_UP = 3;

  // Key actions as returned by Screen.getKeyAction
  private static final int UP = 50;
  private static final int LEFT = 52;
  private static final int FIRE = 53;
  private static final int RIGHT = 54;
  private static final int DOWN = 56;

  /**
   * Stored in pendingAction[0]; with ACTION_SELECT, pendingAction[1] holds the selected item's
   * value, and with ACTION_BACK it holds a key code.
   */
  private static final int ACTION_BACK = 0;
  private static final int ACTION_SELECT = 1;

  // Arrow sprite templates; each list copies them in initItems.
  private static SequencePlayer upArrowSheet;
  private static SequencePlayer downArrowSheet;
  // Arrow sprites copied from the templates.
  private static SequencePlayer upArrow;
  private static SequencePlayer downArrow;

  /**
   * Tallest sequence of each arrow sheet plus 2 px, found by setArrowSheets; layoutContent
   * reserves these heights above and below the viewport when arrows are shown.
   */
  private static int upArrowMaxHeight;
  private static int downArrowMaxHeight;

  // Scroll state, arrow placement and shared marquee state.
  private int scrollDirection;
  private int scrollOffset;
  private int scrollAccum;
  private int contentHeight;
  private int arrowCenterX;
  private int upArrowY;
  private int downArrowY;
  /**
   * Coordinates key press, release and tick: 0 after a press, 1 once tick has scrolled, 2 when the
   * release came before any tick, so the next tick scrolls one step and then stops.
   */
  private int scrollLock;
  /**
   * Scratch state for updateMarquee: tick loads the title's or the selected item's marquee fields
   * here, calls it, then copies them back, so one routine serves both.
   */
  private int marqueePosition;
  private int marqueeDirection;
  private int marqueeTick;

  // Default fonts given to new lists
  private static BitmapFont defaultTitleFont;
  private static BitmapFont defaultItemFont;
  private static BitmapFont defaultFallbackFont;

  // Main title text font
  private BitmapFont titleFont;
  // Main title text font height
  private int titleFontHeight;

  // Main item text font
  private BitmapFont itemFont;
  // Main item text font height
  private int itemFontHeight;

  // Font used in MODE_TEXT if no font is specified for an item
  private BitmapFont fallbackFont;
  private int fallbackFontHeight;

  /**
   * Font read by the static wrapLines; it has to be set before each call, and wrapLines sets it
   * back to null before returning.
   */
  private static BitmapFont wrapFont;

  /**
   * Created lazily by setItemFont; a null entry makes getItemFont fall back to fallbackFont in
   * MODE_TEXT or to itemFont otherwise.
   */
  private BitmapFont[] itemFonts;

  // Use the per item fonts for measuring and wrapping.
  public boolean usePerItemFont;

  // Style parameters
  private int style;
  private boolean drawBackground;
  private boolean framed;
  /**
   * When set, the title bar is drawn at the screen origin across screenWidth instead of at the
   * list's own origin and width, and measureWidth leaves the title out.
   */
  private boolean titleOverlay;
  private boolean drawTitleBar;
  private int bgColorTop;
  private int bgColorBottom;
  private int titleColorTop;
  private int titleColorBottom;
  /**
   * When set, layoutContent also reserves arrow space for content that fits, provided at least
   * three rows fit in the smaller arrow viewport.
   */
  private boolean autoScroll;

  // Size of padding
  private int paddingX;
  private int paddingY;

  // The screen size we're over.
  private int screenWidth;
  private int screenHeight;
  /**
   * Height from Screen.getBarHeight, taken off screenHeight to bound how tall the content area may
   * grow.
   */
  private int reservedHeight;

  // Layout mode, MODE_TEXT or MODE_GRAPHIC
  private int layoutMode;

  // Anchor coordinates used by paintAtAnchor
  private int anchorX;
  private int anchorY;

  // Dimensions without the frame.
  private int width;
  private int height;

  /**
   * Length of every per-item array; fixed by initItems.
   */
  private int itemCount;

  // Screen placement coordinates when drawing
  private int cursorX;
  /**
   * Integer.MAX_VALUE after a committed layout, the anchor after setAnchor, and the final drawing
   * origin after each paint.
   */
  private int cursorY;

  // Title alignment
  private int titleAlign;

  // Title marquee state
  private int titleScrollPosition;
  private int titleScrollDirection;
  private int titleScrollTick;

  // Title extra values
  private int titleOffsetX;
  /**
   * The larger of the title font height and the icon or sprite height, plus 4 px; zero without a
   * title.
   */
  private int titleHeight;
  private int titleTextWidth;
  private int titleIconWidth;

  // Content placement variables
  private int contentLeft;
  /**
   * Offset of the first item row from the list origin; paint adds it to y0, and arrows and
   * line-grid centring shift it during layout.
   */
  private int contentTop;
  private int contentWidth;
  /**
   * Pixel height in which items are drawn and scrolled; scrollOffset is clamped to contentHeight
   * minus this value.
   */
  private int viewportHeight;

  // Item content alignment
  private int itemAlign;

  // Selected item properties
  private int selectedIndex;
  /**
   * Whole MODE_TEXT rows that fit in the viewport; focusItem uses it to centre the selection.
   */
  private int visibleRows;
  /**
   * Uniform MODE_TEXT row height: the tallest icon or item font plus 4 px.
   */
  private int rowHeight;
  private int itemScrollPosition;
  private int itemScrollDirection;
  private int itemScrollTick;
  /**
   * Milliseconds masked to 28 bits so it stays non-negative; isBlinkOff takes it modulo the blink
   * period.
   */
  private int frameCounter;

  // Pending input action
  private boolean hasPendingAction;

  // Pending input action parameters
  private final int[] pendingAction = new int[2];

  // Movement key cooldowns
  public int upMoveTime;
  /**
   * tick lowers both by delta only while positive, so after the 175 ms set on a move they end at
   * or slightly below zero.
   */
  public int downMoveTime;

  // Left and right softkey key codes.
  private final int[] softKeyCodes = new int[2];

  // Title properties
  private boolean hasTitle;
  /**
   * Raw title text; layoutContent turns it into titleLines, and a committed layout clears it so
   * later layouts reuse titleLines.
   */
  private String title;
  private String[] titleLines;
  private Image titleIcon;
  private SequencePlayer titleSprite;

  // Item data properties
  private int[] itemTypes;
  /**
   * Four ints per item starting at i*4: x offset in the content area from alignment, y offset from
   * contentTop, total width, and height.
   */
  private int[] itemLayout;
  /**
   * In MODE_GRAPHIC, how many wrapped text lines the item's icon spans; those lines are narrowed
   * by the icon width.
   */
  private int[] itemIconRows;
  private int[] itemTextWidths;
  private int[] itemIconWidths;
  /**
   * Per-item images indexed by the frame chosen in paintItemIcon (0 normal, 1 selected, 2
   * disabled, 3 option at choice 0); MODE_GRAPHIC layout measures only entry 0.
   */
  private Image[][] itemImages;
  private SequencePlayer[] itemSprites;
  private String[] itemLabels;
  /**
   * Lines produced by layout: one line per item in MODE_TEXT, word-wrapped lines in MODE_GRAPHIC.
   */
  public String[][] itemWrappedLines;

  /**
   * A value of 1 blocks FIRE, softkey select and option cycling on the selected item; any nonzero
   * value paints icon frame 2.
   */
  private int[] itemDisabled;
  /**
   * Copied into pendingAction[1] when the item is selected.
   */
  private int[] itemValues;

  // Option item data properties
  private int[] optionTextWidths;
  private int[] optionImageWidths;
  /**
   * Current choice of each option item, wrapped modulo optionCounts when cycled.
   */
  private int[] optionIndices;
  /**
   * Number of choices: the largest of the label count, the image count and the option sprite's
   * sequence count.
   */
  private int[] optionCounts;
  private String[][] optionLabels;
  private Image[][] optionImages;
  private SequencePlayer[] optionSprites;

  // Per item blinking pattern.
  private int[][] itemFrameSequences;

  // Indicator sprites.
  private static SequencePlayer[] indicatorSprites;
  /**
   * Row of skinSprites used for the frame; 0 unless enableSkin sets it to 1.
   */
  private int skinVariant;
  /**
   * Frame tiles per variant, placed by paint: 0 and 3 tiled along the top and bottom, 6 and 7 down
   * the left and right, 1 and 2 the top corners, 4 and 5 the bottom corners.
   */
  private static SequencePlayer[][] skinSprites;
  /**
   * Selection bar for MODE_TEXT: 0 the left cap, 1 the tile repeated across, 2 the right cap.
   */
  private static SequencePlayer[] highlightSprites;

  /**
   * Read only by initItems, so they apply to lists initialised afterwards; a null argument leaves
   * that list's font unchanged.
   */
  public static void setDefaultFonts(BitmapFont titleFontArg, BitmapFont itemFontArg, BitmapFont fallbackFontArg) {
    defaultTitleFont = titleFontArg;
    defaultItemFont = itemFontArg;
    defaultFallbackFont = fallbackFontArg;
  }

  /**
   * Steps through every sequence of both sheets to find the tallest frame; for example, heights 7
   * and 9 give a reserve of 11. It needs to run before initItems, which copies these sheets.
   */
  public static void setArrowSheets(SequencePlayer upSheet, SequencePlayer downSheet) {
    upArrowSheet = upSheet;
    downArrowSheet = downSheet;
    upArrowMaxHeight = 0;
    for (int i = 0; i < upSheet.getSequenceCount(); i++) {
      upSheet.select(i, -1, true);
      upArrowMaxHeight = Math.max(upArrowMaxHeight, upSheet.getBoundsHeight() + 2);
    }
    downArrowMaxHeight = 0;
    for (int i = 0; i < downSheet.getSequenceCount(); i++) {
      downSheet.select(i, -1, true);
      downArrowMaxHeight = Math.max(downArrowMaxHeight, downSheet.getBoundsHeight() + 2);
    }
  }

  /**
   * Resets a list for count items. Every slot starts empty (type -1), the selection is cleared,
   * fonts come from the defaults, arrows are copied from the shared sheets, and the style becomes
   * STYLE_OVERLAY.
   */
  public final void initItems(int layout, int count, int align) {
    layoutMode = layout;
    selectedIndex = -1;
    scrollOffset = 0;
    scrollDirection = 0;
    itemAlign = align;
    scrollAccum = 0;
    titleAlign = align;
    itemTypes = new int[count];
    for (int i = 0; i < count; i++)
      itemTypes[i] = -1;
    itemLabels = new String[count];
    itemWrappedLines = new String[count][];
    itemValues = new int[count];
    itemDisabled = new int[count];
    itemImages = new Image[count][];
    itemSprites = new SequencePlayer[count];
    // Copies give this list its own arrow animation state; the result is stored in the static
    // fields, so the newest list's arrows are the ones ticked and drawn.
    upArrow = upArrowSheet.copy();
    downArrow = downArrowSheet.copy();
    itemCount = count;
    titleScrollDirection = 1;
    hasTitle = false;
    itemScrollDirection = 1;
    softKeyCodes[0] = -1;
    softKeyCodes[1] = -1;
    if (defaultTitleFont != null) {
      titleFont = defaultTitleFont;
      titleFontHeight = defaultTitleFont.getHeight();
    }
    if (defaultItemFont != null) {
      itemFont = defaultItemFont;
      itemFontHeight = defaultItemFont.getHeight();
    }
    if (defaultFallbackFont != null) {
      fallbackFont = defaultFallbackFont;
      fallbackFontHeight = defaultFallbackFont.getHeight();
    }
    // Also sets the padding back to 3, since the overlay style is unframed.
    setStyle(STYLE_OVERLAY);
    screenWidth = Screen.getWidth();
    screenHeight = Screen.getHeight();
    // Screen size is captured once here; layout uses these values for overlay title width and the
    // usable height.
    reservedHeight = Screen.getBarHeight();
  }

  /**
   * Slot 0 is the left softkey (select in MODE_TEXT, back on FIRE in MODE_GRAPHIC) and slot 1
   * gives back in MODE_TEXT; flushKeys registers both with Screen.
   */
  public final void setSoftKey(int key, int slot) {
    softKeyCodes[slot] = key;
  }

  /**
   * An unknown style changes no flags but still stores the value and sets the padding from the
   * current framed flag.
   */
  public final void setStyle(int style) {
    switch (style) {
      case STYLE_BACKGROUND:
        drawBackground = true;
        bgColorTop = 0xffffff;
        bgColorBottom = 0xffffff;
        titleOverlay = false;
        drawTitleBar = false;
        framed = false;
        autoScroll = true;
        break;
      case STYLE_OVERLAY:
        drawBackground = false;
        titleOverlay = true;
        framed = false;
        autoScroll = true;
        break;
      case STYLE_FRAME_WITHOUT_TITLE:
        drawBackground = true;
        bgColorTop = 0xccffcc;
        bgColorBottom = 0x99ff99;
        titleOverlay = false;
        drawTitleBar = true;
        titleColorTop = 0xccccff;
        titleColorBottom = 0x9999ff;
        framed = true;
        autoScroll = true;
        break;
      case STYLE_FRAME_WITH_SEPARATE_TITLE:
        drawBackground = true;
        bgColorTop = 0xccffcc;
        bgColorBottom = 0x99ff99;
        titleOverlay = true;
        drawTitleBar = true;
        titleColorTop = 0xccccff;
        titleColorBottom = 0x9999ff;
        framed = true;
        autoScroll = false;
        break;
      case STYLE_FLOATING_FRAME:
        drawBackground = true;
        bgColorTop = 0xccffcc;
        bgColorBottom = 0x99ff99;
        titleOverlay = false;
        drawTitleBar = true;
        framed = true;
        autoScroll = false;
        break;
    }
    // Framed styles lose 8 px of width and height in layoutContent for the border, so they use
    // less inner padding.
    if (framed) {
      paddingX = 1;
      paddingY = 1;
    } else {
      paddingX = 3;
      paddingY = 3;
    }
    this.style = style;
  }

  public final int getStyle() {
    return style;
  }

  /**
   * The title counts as present if it has text or an icon. titleLines is cleared so the next
   * layout rebuilds it, and the alignment replaces the one set by initItems.
   */
  public final void setTitle(String titleText, Image icon, int align) {
    hasTitle = (titleText != null) || (icon != null);
    this.title = titleText;
    titleLines = null;
    titleIcon = icon;
    titleAlign = align;
  }

  /**
   * Icon is passed as null, so only the sprite or the text can make the title present; the
   * sprite's bounds size the icon area in layout.
   */
  public final void setTitleSprite(String titleText, SequencePlayer sprite, int align) {
    setTitle(titleText, null, align);
    hasTitle = hasTitle || sprite != null;
    this.titleSprite = sprite;
  }

  /**
   * A slot already in use is cleared first, which releases its sprites and may move the selection.
   * Type 0 is selectable, type 5 is an option item, and any other type is shown but skipped by
   * selection.
   */
  public final void setItem(int index, int type, String label, Image[] images, int value) {
    if (itemTypes[index] != -1)
      clearItem(index);

    itemTypes[index] = type;
    itemValues[index] = value;
    itemImages[index] = images;
    itemLabels[index] = label;
  }

  /**
   * setItem stores no images, so the sprite alone provides the icon.
   */
  public final void setItemSprite(int index, int type, String label, SequencePlayer sprite, int value) {
    setItem(index, type, label, null, value);
    itemSprites[index] = sprite;
  }

  /**
   * Makes slot index an option item (type 5) with choice 0 shown, allocating the option arrays on
   * first use. The choice count is the longer of labels and optImages; for example, 3 labels and 2
   * images give 3.
   */
  public final void setOption(int index, String label, Image[] images, String[] labels, Image[] optImages, int value) {
    setItem(index, 5, label, images, value);

    if (optionIndices == null) {
      optionIndices = new int[itemCount];
      optionCounts = new int[itemCount];
    }

    optionIndices[index] = 0;
    optionCounts[index] = labels != null ? labels.length : 0;

    if (optionLabels == null)
      optionLabels = new String[itemCount][];
    optionLabels[index] = labels;
    optionCounts[index] = Math.max(optionCounts[index], optImages != null ? optImages.length : 0);

    if (optionImages == null)
      optionImages = new Image[itemCount][];
    optionImages[index] = optImages;

    if (optionSprites == null) {
      optionSprites = new SequencePlayer[itemCount];
    }
  }

  /**
   * Also counts the option sprite's sequences; for example, 2 labels and a 4-sequence sprite give
   * 4 choices, each choice painted as the matching sequence.
   */
  public final void setOptionSprite(int index, String label, SequencePlayer sprite, String[] labels, SequencePlayer optSprite, int value) {
    setOption(index, label, null, labels, null, value);
    optionCounts[index] = Math.max(optionCounts[index], optSprite != null ? optSprite.getSequenceCount() : 0);
    itemSprites[index] = sprite;
    optionSprites[index] = optSprite;
  }

  /**
   * If the cleared slot is selected, the selection moves to the next selectable item; if that
   * wrapped to a lower index, it moves to the previous selectable item instead. Sprites are
   * released, and the slot's type becomes -1.
   */
  private void clearItem(int index) {
    if (itemTypes[index] != -1 && selectedIndex == index) {
      selectedIndex = nextSelectableIndex(index);
      if (selectedIndex < index)
        selectedIndex = prevSelectableIndex(index);
    }
    if (itemImages != null)
      itemImages[index] = null;
    if (optionImages != null)
      optionImages[index] = null;
    if (itemSprites != null && itemSprites[index] != null) {
      itemSprites[index].release();
      itemSprites[index] = null;
    }
    if (optionSprites != null && optionSprites[index] != null) {
      optionSprites[index].release();
      optionSprites[index] = null;
    }
    itemLabels[index] = null;
    itemWrappedLines[index] = null;
    itemTypes[index] = -1;
    if (optionLabels != null)
      optionLabels[index] = null;
  }

  /**
   * Runs a layout that keeps state and has unbounded height, then returns the widest item plus
   * both paddings, or the non-overlay title width if wider. For example, an unframed list with
   * padding 3 and a widest item of 100 gives 106; framed lists add 8 back.
   */
  public final int measureWidth(int availWidth) {
    layoutContent(availWidth, Integer.MAX_VALUE, true);

    int titleWidth = 0;
    if (!titleOverlay) {
      titleWidth = Math.max(0, titleTextWidth + titleIconWidth);
    }

    int maxItemWidth = 0;
    for (int i = 0; i < itemCount; i++)
      maxItemWidth = Math.max(maxItemWidth, itemLayout[(i << 2) + 2]);

    // width minus the unused part of contentWidth equals maxItemWidth plus twice paddingX.
    int result = Math.max(titleWidth, width - (contentWidth - maxItemWidth));
    if (framed)
      result += 8;
    return result;
  }

  /**
   * Runs a layout that keeps state, then trims the unused part of the viewport from the height.
   * MODE_TEXT rounds down to whole rows (viewport 100 with rows of 14 gives 98). MODE_GRAPHIC
   * rounds up to the line step (100 with step 11 gives 110).
   */
  public final int measureHeight(int availWidth, int availHeight) {
    layoutContent(availWidth, availHeight, true);

    int visibleHeight = Math.min(viewportHeight, height);
    if (layoutMode == MODE_GRAPHIC) {
      boolean anyLines = false;
      int i = itemCount;
      while (--i >= 0)
        anyLines = anyLines || itemWrappedLines[i] != null;
      if (anyLines) {
        int step = itemFontHeight + 1;
        int rounded;
        if ((rounded = visibleHeight / step * step) < visibleHeight)
          rounded += step;
        visibleHeight = rounded;
      }
    } else if (layoutMode == MODE_TEXT) {
      visibleHeight = visibleHeight / rowHeight * rowHeight;
    }

    int result = height - (viewportHeight - visibleHeight);
    if (framed)
      result += 8;
    return result;
  }

  /**
   * Committing layout: labels and title text are dropped after wrapping, the selection is
   * normalised, and scroll is reset.
   */
  public final void relayout(int availWidth, int availHeight) {
    layoutContent(availWidth, availHeight, false);
  }

  /**
   * With keepState true it only measures. Otherwise it also discards raw labels and title text
   * after wrapping, moves the selection to a selectable item, scrolls to it, and resets the
   * cursor.
   */
  private void layoutContent(int availWidth, int availHeight, boolean keepState) {
    // Framed lists keep 4 px on each side for the frame that paint draws outside the content.
    if (framed) {
      availWidth -= 8;
      availHeight -= 8;
    }

    this.width = availWidth;
    this.height = availHeight;
    contentLeft = paddingX;
    contentWidth = availWidth - (paddingX << 1);

    if (hasTitle) {
      int iconW = 0, iconH = 0;
      if (this.titleIcon != null) {
        iconW = this.titleIcon.getWidth() + 6;
        iconH = this.titleIcon.getHeight();
      }
      // A title sprite takes precedence over a title icon when sizing the icon area.
      if (titleSprite != null) {
        iconW = titleSprite.getBoundsWidth() + 6;
        iconH = titleSprite.getBoundsHeight();
      }

      titleIconWidth = iconW;
      titleHeight = Math.max(titleFontHeight, iconH) + 4;
      int barWidth;

      // An overlay title spans the whole screen, so its alignment is worked out against
      // screenWidth.
      barWidth = titleOverlay ? screenWidth : this.width;

      // While raw text is held, it becomes a single title line each layout; the title is never
      // wrapped.
      if (title != null)
        titleLines = new String[] { title };

      int maxTextW = 0;
      boolean hasLines = false;
      if (titleLines != null) {
        for (int i = 0; i < titleLines.length; i++)
          maxTextW = Math.max(maxTextW, titleFont.measureWidth(titleLines[i]));
        hasLines = true;
        if (!keepState)
          this.title = null;
      }

      if (hasLines) {
        // Text width is capped at the bar width minus the icon area and a 6 px margin, then gets 6
        // px padding. For example, bar 176, icon 20 (26 with margin) and text 200 give min(200,
        // 144) + 6 = 150.
        titleTextWidth = Math.min(maxTextW, barWidth - iconW - 6) + 6;
        iconW += titleTextWidth;
      } else
        titleTextWidth = 0;
      titleOffsetX = 0;
      // Alignment bit 1 centres and bit 4 right-aligns; otherwise the title is left-aligned. For
      // example, bar 176 and total 100 centred give an offset of 38.
      if ((titleAlign & 1) != 0)
        titleOffsetX = (barWidth - iconW) >> 1;
      else if ((titleAlign & 4) != 0)
        titleOffsetX = barWidth - iconW;
    } else {
      titleHeight = 0;
    }

    int topY;

    if (hasTitle) {
      topY = titleHeight;
      if (titleOverlay)
        topY += paddingY;
    } else
      topY = paddingY;

    contentTop = topY;
    // Content may not extend below the screen minus the reserved bar height.
    int usableH = screenHeight - reservedHeight;

    int maxH;
    int viewMax;
    int viewH;

    // Viewport without arrows, limited by the list height less top and bottom padding and by the
    // usable screen. For example, height 200, contentTop 20, padding 3 and usable 188 give
    // min(177, 168) = 168.
    maxH = Math.min((viewH = height) - contentTop - paddingY, usableH - contentTop);
    // Viewport with arrows, which also loses the down-arrow and up-arrow reserves. For example, 10
    // px each, height 200 and padding 3 give min(187, 188) - 20 - 10 = 157.
    viewMax = Math.min(viewH - paddingY - downArrowMaxHeight, usableH) - contentTop - upArrowMaxHeight;

    int maxIconWidth = 0, maxIconHeight = 0;
    boolean anyOptions = false;
    // MODE_TEXT finds the largest icon over all items, including option images and sprites, so
    // every row shares one icon column and height (+6 px width, +4 px height).
    if (layoutMode == MODE_TEXT) {
      for (int i = 0; i < itemCount; i++) {
        Image[] images;
        if ((images = itemImages[i]) != null) {
          for (int j = 0; j < images.length; j++)
            if (images[j] != null) {
              maxIconWidth = Math.max(maxIconWidth, images[j].getWidth() + 6);
              maxIconHeight = Math.max(maxIconHeight, images[j].getHeight() + 4);
            }
        }
        SequencePlayer sprite;
        if ((sprite = itemSprites[i]) != null) {
          for (int j = 0; j < sprite.getSequenceCount(); j++) {
            // Each sequence is selected in turn so the bounds of every frame set are measured.
            sprite.select(j, -2, true);
            maxIconWidth = Math.max(maxIconWidth, sprite.getBoundsWidth() + 6);
            maxIconHeight = Math.max(maxIconHeight, sprite.getBoundsHeight() + 4);
          }
        }

        anyOptions = anyOptions || itemTypes[i] == 5;
        if (itemTypes[i] == 5) {
          Image[] optImages;
          if ((optImages = optionImages[i]) != null) {
            for (int j = 0; j < optImages.length; j++)
              if (optImages[j] != null)
                maxIconHeight = Math.max(maxIconHeight, optImages[j].getHeight() + 4);
          }
          SequencePlayer optSprite;
          if ((optSprite = optionSprites[i]) != null) {
            for (int j = 0; j < optSprite.getSequenceCount(); j++) {
              optSprite.select(j, -2, true);
              maxIconHeight = Math.max(maxIconHeight, optSprite.getBoundsHeight() + 4);
            }
          }
        }
      }
    }

    // Reallocated on every layout, so x offsets start at 0, which is left alignment.
    itemLayout = new int[itemCount << 2];
    itemIconWidths = new int[itemCount];
    itemTextWidths = new int[itemCount];
    if (layoutMode == MODE_GRAPHIC)
      itemIconRows = new int[itemCount];
    if (anyOptions) {
      optionImageWidths = new int[itemCount];
      optionTextWidths = new int[itemCount];
    }

    if (layoutMode == MODE_TEXT) {
      // For example, a fallback font of 10 px gives 14, and a 16 px icon raises it to 20.
      rowHeight = Math.max(maxIconHeight, fallbackFontHeight + 4);
      if (itemFonts != null) {
        for (int i = 0; i < itemCount; i++)
          if (itemFonts[i] != null)
            rowHeight = Math.max(rowHeight, itemFonts[i].getHeight() + 4);
      }
    }

    for (int i = 0; i < itemCount; i++) {

      BitmapFont font = getItemFont(i);
      int lineHeight = font.getHeight();
      int w = 0;
      int imgH = 0;
      // MODE_TEXT uses the shared icon column; MODE_GRAPHIC uses the item's first image or its
      // sprite.
      if (layoutMode == MODE_TEXT) {
        w = maxIconWidth;
        imgH = maxIconHeight;
      } else if (itemImages[i] != null) {
        w = itemImages[i][0].getWidth() + 6;
        imgH = itemImages[i][0].getHeight();
      } else if (itemSprites[i] != null) {
        w = itemSprites[i].getBoundsWidth() + 6;
        imgH = itemSprites[i].getBoundsHeight();
      }
      itemIconWidths[i] = w;

      int labelTotal = 0;
      // Option items reserve room for their widest choice image and widest choice label, measured
      // in the item's font.
      if (itemTypes[i] == 5) {
        int optImgW = 0;
        Image[] optImages;

        if ((optImages = optionImages[i]) != null) {
          for (int j = 0; j < optImages.length; j++) {
            if (optImages[j] != null)
              optImgW = Math.max(optImgW, optImages[j].getWidth() + 6);
          }
        }

        SequencePlayer optSprite;
        if ((optSprite = optionSprites[i]) != null) {
          for (int j = 0; j < optSprite.getSequenceCount(); j++) {
            optSprite.select(j, -2, true);
            optImgW = Math.max(optImgW, optSprite.getBoundsWidth() + 6);
          }
        }

        optionImageWidths[i] = optImgW;

        int textW = 0;
        if (optionLabels[i] != null) {
          for (int j = 0; j < optionLabels[i].length; j++)
            if (optionLabels[i][j] != null)
              textW = Math.max(textW, font.measureWidth(optionLabels[i][j]));
          textW += 6;
        }
        optionTextWidths[i] = textW;

        labelTotal = labelTotal + (optImgW + textW);
      }

      int imgW = 0;
      int imgRows = 0;
      // Counts the text lines the icon spans on the line grid; for example, a 24 px image with a
      // 10 px font (step 11) gives (23 / 11) + 1 = 3 rows.
      if (layoutMode == MODE_GRAPHIC) {
        int fontHeight = itemFontHeight;
        if (usePerItemFont) {
          fontHeight = getItemFont(i).getHeight();
        }
        if (itemImages[i] != null) {
          imgW = itemImages[i][0].getWidth() + 6;
          int imgHeight = itemImages[i][0].getHeight();
          imgRows = (imgHeight - 1) / (fontHeight + 1) + 1;
        } else if (itemSprites[i] != null) {
          imgW = itemSprites[i].getBoundsWidth() + 6;
          int spriteH = itemSprites[i].getBoundsHeight();
          imgRows = (spriteH - 1) / (fontHeight + 1) + 1;
        }
        itemIconRows[i] = imgRows;
      } else if (layoutMode == MODE_TEXT) {
        // In MODE_TEXT the icon column always adds to the row width; MODE_GRAPHIC adds it only for
        // items without text.
        labelTotal += w;
      }

      // Starts from the stored lines, so a layout after a committing one reuses them without
      // re-wrapping.
      String[] wrapped = itemWrappedLines[i];

      String lbl;
      if ((lbl = itemLabels[i]) != null) {
        if (layoutMode == MODE_TEXT) {
          // MODE_TEXT never wraps; a label too wide for its row scrolls as a marquee when
          // selected.
          wrapped = new String[] { lbl };
        } else {
          // wrapFont is itemFont here unless usePerItemFont selects the item's own font.
          wrapFont = layoutMode == MODE_TEXT ? font : itemFont;
          if (usePerItemFont) {
            wrapFont = getItemFont(i);
          }
          // The available width leaves a 6 px margin and any option columns, and the first imgRows
          // lines are narrowed by imgW so text flows beside the icon.
          wrapped = wrapLines(lbl, contentWidth - 6 - labelTotal, imgW, imgRows);
        }
      }

      if (wrapped != null) {
        BitmapFont measureFont = itemFont;
        if (layoutMode == MODE_TEXT) {
          measureFont = font;
        } else if (usePerItemFont) {
          measureFont = getItemFont(i);
        }
        int maxLineW = 0;
        for (int k = 0; k < wrapped.length; k++) {
          int lineW = measureFont.measureWidth(wrapped[k]);
          // Lines beside the icon include its width when the widest line is measured.
          if (k < imgRows) {
            lineW = lineW + imgW;
          }
          maxLineW = Math.max(maxLineW, lineW);
        }
        // The text block is capped at the content width left after options, and 6 px padding is
        // added.
        int textBlockW = Math.min(maxLineW, contentWidth - labelTotal - 6);

        itemTextWidths[i] = textBlockW + 6;
        labelTotal += itemTextWidths[i];

        // MODE_TEXT rows hold one line plus 4 px; MODE_GRAPHIC blocks are lines times (font height
        // + 1), for example 3 lines of 10 px give 33.
        int blockH;
        if (layoutMode == MODE_TEXT)
          blockH = lineHeight + 4;
        else {
          int fontHeight = itemFontHeight;
          if (usePerItemFont)
            fontHeight = getItemFont(i).getHeight();
          blockH = (fontHeight * wrapped.length) + 1 * wrapped.length;
        }
        imgH = Math.max(imgH, blockH);
        // A committing layout drops the raw label, so later layouts keep these wrapped lines.
        if (!keepState)
          itemLabels[i] = null;
        itemWrappedLines[i] = wrapped;
      } else if (itemImages[i] != null || itemSprites[i] != null) {
      } else {
        // Items with no text, image or sprite take no height.
        imgH = 0;
      }

      // A MODE_GRAPHIC item without text is as wide as its icon.
      if (layoutMode == MODE_GRAPHIC && wrapped == null)
        labelTotal += w;
      // A committing layout stretches option rows to the full content width, so paintItemGraphic
      // puts their choice column at the right edge.
      if (!keepState && itemTypes[i] == 5)
        labelTotal = contentWidth;
      // Every visible MODE_TEXT row gets the uniform rowHeight.
      if (layoutMode == MODE_TEXT && imgH > 0)
        imgH = rowHeight;

      itemLayout[(i << 2) + 2] = labelTotal;
      itemLayout[(i << 2) + 3] = imgH;
    }

    // Alignment bit 1 centres and bit 4 right-aligns each item; for example, contentWidth 170 and
    // item width 100 centred give an x offset of 35.
    for (int i = 0; i < itemCount; i++) {
      if ((itemAlign & 1) != 0)
        itemLayout[(i << 2)] = (contentWidth - itemLayout[(i << 2) + 2]) >> 1;
      else {
        if ((itemAlign & 4) != 0)
          itemLayout[(i << 2)] = contentWidth - itemLayout[(i << 2) + 2];
      }
    }

    // First pass uses the full viewport. If the content overflows, or autoScroll holds and at
    // least three rows fit with arrows, a second pass reserves the arrow strips, and the loop ends
    // after that pass.
    boolean withArrows = false;
    do {
      if (withArrows) {
        contentTop = topY + upArrowMaxHeight;
        viewportHeight = viewMax;
        arrowCenterX = width >> 1;
        // Arrows are centred on the list width, in the middle of the strips above and below the
        // viewport.
        upArrowY = (contentTop - upArrowMaxHeight) + (upArrowMaxHeight >> 1);
        downArrowY = contentTop + viewportHeight + (downArrowMaxHeight >> 1);
      } else {
        viewportHeight = maxH;
      }

      // MODE_GRAPHIC insets 2 px at top and bottom. A committing layout then trims the viewport to
      // whole lines and centres the leftover; for example, 100 px at step 11 keeps 99 and shifts
      // by 0.
      if (layoutMode == MODE_GRAPHIC) {
        contentTop += 2;
        viewportHeight -= 4;

        if (!keepState) {
          boolean anyLines = false;
          int k = itemCount;

          while (--k >= 0)
            anyLines = anyLines || itemWrappedLines[k] != null;

          if (anyLines) {
            int step = itemFontHeight + 1;
            contentTop += (viewportHeight % step) >> 1;
            viewportHeight = viewportHeight / step * step;
          }
        }
      }

      // Items are stacked from 0. In MODE_GRAPHIC each next item starts on the line grid; for
      // example, step 11 and a running height of 24 round up to 33. With usePerItemFont the grid
      // uses item 0's font.
      int runningY = 0;
      for (int i = 0; i < itemCount; i++) {
        itemLayout[(i << 2) + 1] = runningY;
        runningY += itemLayout[(i << 2) + 3];

        int fontHeight = itemFontHeight;
        if (usePerItemFont) {
          fontHeight = getItemFont(0).getHeight();
        }
        if (layoutMode == MODE_GRAPHIC && runningY != 0) {
          runningY = (1 + ((runningY - 1) / (fontHeight + 1))) * (fontHeight + 1);
        }
      }

      // With no items, contentHeight keeps its previous value.
      if (itemCount > 0)
        contentHeight = itemLayout[(itemCount - 1 << 2) + 1] + itemLayout[(itemCount - 1 << 2) + 3];

      if (withArrows) {
        withArrows = false;
      } else if (contentHeight > viewportHeight) {
        withArrows = true;
      } else if (autoScroll) {
        int fontHeight = itemFontHeight;
        if (usePerItemFont) {
          fontHeight = getItemFont(0).getHeight();
        }
        if (layoutMode == MODE_TEXT) {
          // For example, viewMax 157 and rowHeight 20 fit 7 rows, so the arrow pass runs.
          withArrows = (viewMax / rowHeight) >= 3;
        } else if (layoutMode == MODE_GRAPHIC) {
          withArrows = (viewMax / (fontHeight + 1)) >= 3;
        }
      }
    } while (withArrows);

    // Measuring calls stop here, leaving selection, scroll and cursor unchanged.
    if (keepState) {
      return;
    } else {
      if (layoutMode == MODE_TEXT) {
        // When scrolling, the part of the viewport not filled by whole rows is split above and
        // below; for example, 157 px with rows of 20 gives 7 rows and shifts by 8.
        visibleRows = viewportHeight / rowHeight;
        if (viewportHeight < contentHeight)
          contentTop += (viewportHeight - visibleRows * rowHeight) >> 1;
      }

      // Keeps the selection if selectable; otherwise the search goes back to the nearest
      // selectable item before it, wrapping. For example, with selectable items 1 and 3 and a
      // start at 0, next gives 1 and prev wraps to 3.
      if (selectedIndex == -1)
        selectedIndex = 0;

      selectedIndex = nextSelectableIndex(selectedIndex);

      if (selectedIndex != -1)
        selectedIndex = prevSelectableIndex(selectedIndex);

      scrollOffset = 0;
      if (selectedIndex != -1)
        focusItem(selectedIndex);

      // Marks the position unknown until setAnchor or paint sets it.
      cursorX = Integer.MAX_VALUE;
      cursorY = Integer.MAX_VALUE;
    }
  }

  /**
   * Commits a layout of w by h, then records (ax, ay) as both the paintAtAnchor origin and the
   * cursor.
   */
  public final void setAnchor(int ax, int ay, int w, int h) {
    anchorX = anchorY = 0;
    cursorX = cursorY = 0;
    layoutContent(w, h, false);

    anchorX = ax;
    anchorY = ay;
    cursorX = ax;
    cursorY = ay;
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final int getCursorX() {
    return cursorX;
  }

  public final int getCursorY() {
    return cursorY;
  }

  /**
   * Re-registers the softkeys, stops continuous scrolling, restarts the title marquee and blink
   * timing, and puts both arrows back on sequence 0.
   */
  public final void resetState() {
    flushKeys();
    scrollDirection = 0;
    titleScrollTick = 0;
    titleScrollPosition = 0;
    frameCounter = 0;

    upArrow.select(0, -1, true);
    downArrow.select(0, -1, true);
  }

  /**
   * Advances timers, scrolling, marquees and animations by delta milliseconds, then returns the
   * queued action array once, or null if none is pending.
   */
  public final int[] tick(int delta) {
    if (upMoveTime > 0)
      upMoveTime -= delta;
    if (downMoveTime > 0)
      downMoveTime -= delta;

    frameCounter = (frameCounter + delta) & 0xFFFFFFF;

    if (scrollDirection != 0 && contentHeight > viewportHeight) {
      scrollAccum += delta;
      int fontHeight = itemFontHeight;
      if (usePerItemFont) {
        fontHeight = getItemFont(0).getHeight();
      }
      // Scrolls one text line (font height + 1) per 300 ms and keeps the remainder in scrollAccum.
      // For example, a 10 px font and a 50 ms tick give 550 / 300 = 1 px, with 50 - 27 = 23 ms
      // carried over.
      int steps = (scrollAccum * (fontHeight + 1)) / 300;
      scrollAccum -= ((steps * 300) / (fontHeight + 1));

      // Direction 2 scrolls toward the top and 1 toward the bottom.
      if (scrollDirection == 2)
        scrollOffset -= steps;
      else if (scrollDirection == 1)
        scrollOffset += steps;

      // A release that came before this tick (lock 2) still allows this one step and then stops
      // scrolling.
      if (scrollLock == 2)
        scrollDirection = 0;
      else
        scrollLock = 1;

      scrollOffset = Math.max(scrollOffset, 0);
      scrollOffset = Math.min(scrollOffset, contentHeight - viewportHeight);
    }

    if (hasTitle) {
      if (titleSprite != null)
        titleSprite.advance(delta);

      if (titleLines != null) {
        marqueeTick = titleScrollTick;
        marqueePosition = titleScrollPosition;
        marqueeDirection = titleScrollDirection;
        // The title marquee travels the gap between the line width and the text box minus its 6 px
        // margin.
        updateMarquee(delta, titleFont.measureWidth(titleLines[0]), titleTextWidth - 6);
        titleScrollPosition = marqueePosition;
        titleScrollDirection = marqueeDirection;
        titleScrollTick = marqueeTick;
      }
    }

    for (int i = 0; i < itemCount; i++) {
      if (itemSprites[i] != null)
        itemSprites[i].advance(delta);
      if (optionSprites != null && optionSprites[i] != null)
        optionSprites[i].advance(delta);
      // Only the selected item's first line scrolls; other items keep their marquee still.
      if (i == selectedIndex && itemWrappedLines[i] != null) {
        marqueeTick = itemScrollTick;
        String[] lines;
        if ((lines = itemWrappedLines[i]) != null) {
          marqueePosition = itemScrollPosition;
          marqueeDirection = itemScrollDirection;
          updateMarquee(delta, getItemFont(i).measureWidth(lines[0]), itemTextWidths[i] - 6);
          itemScrollPosition = marqueePosition;
          itemScrollDirection = marqueeDirection;
        }
        itemScrollTick = marqueeTick;
      }
    }

    upArrow.advance(delta);

    downArrow.advance(delta);

    // In MODE_GRAPHIC each arrow shows sequence 2 while scrolling its way and 0 otherwise. In
    // MODE_TEXT the one-shot sequence 1 started on a move returns to 0 once finished.
    if (layoutMode == MODE_GRAPHIC) {
      int upState;
      if ((upState = scrollDirection == 2 ? 2 : 0) != upArrow.getSequenceIndex())
        upArrow.select(upState, -1, true);

      int downState;
      if ((downState = scrollDirection == 1 ? 2 : 0) != downArrow.getSequenceIndex())
        downArrow.select(downState, -1, true);
    } else {
      if (upArrow.isFinished())
        upArrow.select(0, -1, true);

      if (downArrow.isFinished())
        downArrow.select(0, -1, true);
    }

    // The same array is reused, so a later queued action overwrites what the caller received.
    if (hasPendingAction) {
      hasPendingAction = false;
      return pendingAction;
    }

    return null;
  }

  /**
   * Sequence 1 counts as scrollable so the press animation still shows after reaching the top.
   */
  private boolean canScrollUp() {
    if (contentHeight > viewportHeight)
      return (scrollOffset > 0) || upArrow.getSequenceIndex() == 1;

    return false;
  }

  private boolean canScrollDown() {
    if (contentHeight > viewportHeight)
      return scrollOffset + viewportHeight < contentHeight || downArrow.getSequenceIndex() == 1;

    return false;
  }

  /**
   * Draws the title bar and background gradients, the frame skin, the title, the items clipped to
   * the viewport, then the arrows under the caller's clip. It restores that clip at the end and
   * records the origin used.
   */
  public final void paint(Graphics graphics, int x0, int y0) {
    // Content is inset 4 px so the frame can surround it.
    if (framed) {
      x0 += 4;
      y0 += 4;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    int titleX = 0;
    int titleY = 0;
    int titleW = 0;
    int titleH = 0;

    int bodyX = x0;
    int bodyY = y0;
    int bodyW = this.width;
    int bodyH = this.height;
    if (hasTitle) {
      if (titleOverlay) {
        titleX = 0;
        titleY = 0;
        titleW = screenWidth;
      } else {
        titleX = x0;
        titleY = y0;
        titleW = this.width;
      }

      titleH = titleHeight;
    }

    // The background is drawn below the title bar and shortened by its height.
    if (hasTitle && drawTitleBar) {
      graphics.setClip(titleX, titleY, titleW, titleH);
      drawGradient(graphics, titleX, titleY, titleW, titleH, titleColorTop, titleColorBottom, 2);
      bodyY += titleH;
      bodyH -= titleH;
    }

    if (drawBackground) {
      graphics.setClip(bodyX, bodyY, bodyW, bodyH);
      drawGradient(graphics, bodyX, bodyY, bodyW, bodyH, bgColorTop, bgColorBottom, 3);
    }

    // Framed styles only
    if (framed) {
      // For a non-overlay title, the frame is made to enclose the title bar as well; it then grows
      // 4 px on each side to the border area.
      if (!titleOverlay && drawTitleBar) {
        bodyY -= titleH;
        bodyH += titleH;
      }
      bodyX -= 4;
      bodyY -= 4;
      bodyW += 8;
      bodyH += 8;

      int savedClipX = graphics.getClipX();
      int savedClipY = graphics.getClipY();
      int savedClipW = graphics.getClipWidth();
      int savedClipH = graphics.getClipHeight();
      // Inner edges come from the corner tile sizes of the active skin variant.
      int innerX = bodyX + skinSprites[skinVariant][4].getBoundsWidth();
      int innerW = bodyW - (skinSprites[skinVariant][4].getBoundsWidth() + skinSprites[skinVariant][5].getBoundsWidth());
      int innerRight = innerX + innerW;
      int innerY = bodyY + skinSprites[skinVariant][1].getBoundsHeight();
      int innerH = bodyH - (skinSprites[skinVariant][4].getBoundsHeight() + skinSprites[skinVariant][1].getBoundsHeight());
      int innerBottom = innerY + innerH;

      // When the frame is shorter than its corners, each half is clipped at the vertical middle so
      // the top and bottom tiles do not overlap.
      if (innerH < 0) {
        graphics.setClip(innerX, bodyY + bodyH / 2, innerW, Screen.getHeight() - bodyY + bodyH / 2);
        for (int px = innerX; px < innerRight; px += skinSprites[skinVariant][0].getBoundsWidth()) {
          skinSprites[skinVariant][3].paint(graphics, px, bodyY + bodyH - skinSprites[skinVariant][3].getBoundsHeight());
        }
        graphics.setClip(innerX, 0, innerW, bodyY + bodyH / 2);
        for (int px = innerX; px < innerRight; px += skinSprites[skinVariant][0].getBoundsWidth()) {
          skinSprites[skinVariant][0].paint(graphics, px, bodyY + skinSprites[skinVariant][0].getBoundsHeight());
        }
        graphics.setClip(0, bodyY + bodyH / 2, Screen.getWidth(), Screen.getHeight() - bodyY + bodyH / 2);
        skinSprites[skinVariant][4].paint(graphics, bodyX + skinSprites[skinVariant][4].getBoundsWidth(), bodyY + bodyH - skinSprites[skinVariant][4].getBoundsHeight());
        skinSprites[skinVariant][5].paint(graphics, bodyX + bodyW - skinSprites[skinVariant][5].getBoundsWidth(), bodyY + bodyH - skinSprites[skinVariant][5].getBoundsHeight());
        graphics.setClip(0, 0, Screen.getWidth(), bodyY + bodyH / 2);
        skinSprites[skinVariant][1].paint(graphics, bodyX + skinSprites[skinVariant][1].getBoundsWidth(), bodyY + skinSprites[skinVariant][1].getBoundsHeight());
        skinSprites[skinVariant][2].paint(graphics, bodyX + bodyW - skinSprites[skinVariant][2].getBoundsWidth(), bodyY + skinSprites[skinVariant][1].getBoundsHeight());
      } else {
        graphics.setClip(innerX, 0, innerW, Screen.getHeight());
        for (int px = innerX; px < innerRight; px += skinSprites[skinVariant][0].getBoundsWidth()) {
          skinSprites[skinVariant][0].paint(graphics, px, bodyY + skinSprites[skinVariant][0].getBoundsHeight());
          skinSprites[skinVariant][3].paint(graphics, px, bodyY + bodyH - skinSprites[skinVariant][3].getBoundsHeight());
        }

        graphics.setClip(0, innerY, Screen.getWidth(), innerH);
        for (int py = innerY; py < innerBottom; py += skinSprites[skinVariant][6].getBoundsHeight()) {
          skinSprites[skinVariant][6].paint(graphics, bodyX + skinSprites[skinVariant][6].getBoundsWidth(), py);
          skinSprites[skinVariant][7].paint(graphics, bodyX + bodyW - skinSprites[skinVariant][7].getBoundsWidth(), py);
        }

        graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
        skinSprites[skinVariant][4].paint(graphics, bodyX + skinSprites[skinVariant][4].getBoundsWidth(), bodyY + bodyH - skinSprites[skinVariant][4].getBoundsHeight());
        skinSprites[skinVariant][5].paint(graphics, bodyX + bodyW - skinSprites[skinVariant][5].getBoundsWidth(), bodyY + bodyH - skinSprites[skinVariant][5].getBoundsHeight());
        skinSprites[skinVariant][1].paint(graphics, bodyX + skinSprites[skinVariant][1].getBoundsWidth(), bodyY + skinSprites[skinVariant][1].getBoundsHeight());
        skinSprites[skinVariant][2].paint(graphics, bodyX + bodyW - skinSprites[skinVariant][2].getBoundsWidth(), bodyY + skinSprites[skinVariant][1].getBoundsHeight());
        // Fills the area inside the frame tiles with a solid colour, over the body gradient drawn
        // earlier.
        graphics.setColor(0x4cd294);
        graphics.fillRect(innerX, innerY, innerW, innerH);
      }

      graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    int listY = y0;

    // The title icon or sprite comes first and the text follows it, both offset by the alignment
    // offset; items start below the title.
    if (hasTitle) {
      int tx = titleX + titleOffsetX;
      graphics.setClip(tx, titleY, titleW, titleHeight);
      paintItemIcon(graphics, -2, tx, titleY, titleIconWidth, titleH);
      paintItemText(graphics, -2, tx + titleIconWidth, titleY, titleTextWidth, titleH);

      listY += titleHeight;
    }

    graphics.setClip(x0, listY, width, height - titleHeight);
    // When content is shorter than the viewport, alignment bit 2 centres it and bit 8 drops it to
    // the bottom; for example, viewport 160 and content 100 centred shift by 30.
    if (contentHeight < viewportHeight) {
      if ((itemAlign & 2) != 0)
        y0 += (viewportHeight - contentHeight) >> 1;
      else if ((itemAlign & 8) != 0)
        y0 += viewportHeight - contentHeight;
    }

    // MODE_TEXT draws only rows wholly inside the viewport, so a partly scrolled row is skipped
    // rather than cut.
    if (layoutMode == MODE_TEXT) {
      for (int i = 0; i < itemCount; i++) {
        int rowX = x0 + contentLeft + itemLayout[(i << 2)];
        int rowY = itemLayout[(i << 2) + 1] - scrollOffset;
        int rowW = itemLayout[(i << 2) + 2];
        int rowHt = itemLayout[(i << 2) + 3];

        if (rowY >= 0 && rowY + rowHt <= viewportHeight) {
          int drawY = rowY + (y0 + contentTop);
          graphics.setClip(x0 + contentLeft, y0 + contentTop, contentWidth, viewportHeight);
          paintItemGraphic(graphics, i, rowX, drawY, rowW, rowHt, x0);
        }
      }
    } else if (layoutMode == MODE_GRAPHIC) {
      for (int i = 0; i < itemCount; i++) {
        int rowX = contentLeft + itemLayout[(i << 2)];
        int rowY = contentTop + itemLayout[(i << 2) + 1] - scrollOffset;
        int rowW = itemLayout[(i << 2) + 2];
        int rowHt = itemLayout[(i << 2) + 3];

        // MODE_GRAPHIC draws any row overlapping the viewport, and the clip cuts its overhang.
        if (rowY + rowHt >= contentTop && rowY < contentTop + viewportHeight) {
          graphics.setClip(x0 + contentLeft, y0 + contentTop, contentWidth, viewportHeight);
          paintItemGraphic(graphics, i, x0 + rowX, y0 + rowY, rowW, rowHt, x0);
        }
      }
    }

    // Arrows lie outside the viewport, so they are drawn with the caller's clip, centred on their
    // reserved points.
    if (canScrollUp()) {
      int cx = x0 + arrowCenterX;
      int cy = y0 + upArrowY;
      int ux = cx - (upArrow.getBoundsWidth() >> 1);
      int uy = cy - (upArrow.getBoundsHeight() >> 1);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      upArrow.paint(graphics, ux + upArrow.getBoundsX(), uy + upArrow.getBoundsY());
    }

    if (canScrollDown()) {
      int cx = x0 + arrowCenterX;
      int cy = y0 + downArrowY;
      int dx = cx - (downArrow.getBoundsWidth() >> 1);
      int dy = cy - (downArrow.getBoundsHeight() >> 1);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      downArrow.paint(graphics, dx + downArrow.getBoundsX(), dy + downArrow.getBoundsY());
    }

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    // Recorded after the frame inset and the vertical alignment shift.
    cursorX = x0;
    cursorY = y0;
  }

  public final void paintAtAnchor(Graphics graphics) {
    paint(graphics, anchorX, anchorY);
  }

  /**
   * Ignores all input while an action is queued. A release ends continuous scrolling, a press
   * moves the selection, cycles options or starts scrolling, and KEY_UP handles softkeys; any
   * resulting action is queued for tick.
   */
  public final void handleKey(int key, int action) {
    int actionType = -1;

    if (!hasPendingAction) {
      switch (action) {
        case KEY_RELEASED:
          if (scrollLock == 1)
            scrollDirection = 0;
          else
            scrollLock = 2;
          break;

        case KEY_PRESSED: {
          int gameAction = Screen.mapKey(key);

          // Any press on an enabled option row is checked for LEFT or RIGHT, and the choice wraps
          // around; for example, 3 choices at 0 with LEFT go to (-1 + 3) % 3 = 2.
          if (layoutMode == MODE_TEXT && selectedIndex != -1 && itemTypes[selectedIndex] == 5
              && itemDisabled[selectedIndex] != 1) {
            int oldIdx = optionIndices[selectedIndex];
            if (gameAction == LEFT)
              optionIndices[selectedIndex]--;
            else if (gameAction == RIGHT)
              optionIndices[selectedIndex]++;
            optionIndices[selectedIndex] = (optionIndices[selectedIndex] + optionCounts[selectedIndex]) % optionCounts[selectedIndex];
            if (optionIndices[selectedIndex] != oldIdx)
              actionType = ACTION_SELECT;
          }

          // In MODE_TEXT, FIRE selects a type 0 item, or advances a type 5 item's choice and
          // selects it. In MODE_GRAPHIC it acts as the left softkey and reports back with that key
          // code.
          if (gameAction == FIRE) {
            if (layoutMode == MODE_TEXT) {
              if (selectedIndex != -1 && itemDisabled[selectedIndex] != 1) {
                if (itemTypes[selectedIndex] == 0) {
                  actionType = ACTION_SELECT;
                } else if (itemTypes[selectedIndex] == 5) {
                  optionIndices[selectedIndex] = (optionIndices[selectedIndex] + 1) % optionCounts[selectedIndex];
                  actionType = ACTION_SELECT;
                }
              }
            } else {
              // Left softkey
              if (softKeyCodes[0] != -1) {
                actionType = ACTION_BACK;
                key = softKeyCodes[0];
              }
            }
          } else if (gameAction == UP) {
            if (layoutMode == MODE_TEXT) {
              // Moves to the previous selectable item, wrapping. If more content lies above, the
              // up arrow plays sequence 1 once, and flushKeys updates the softkeys for the new
              // item.
              int prevIdx = prevSelectableIndex(selectedIndex);
              upMoveTime = 175;
              if (prevIdx != -1) {
                focusItem(prevIdx);
                RaceGame.setSpritesState(true, false, false);
                if (canScrollUp())
                  upArrow.select(1, 1, true);
                flushKeys();
              }
            } else if (layoutMode == MODE_GRAPHIC) {
              // MODE_GRAPHIC starts continuous scrolling, which tick applies until the key is
              // released.
              scrollDirection = 2;
              scrollLock = 0;
            }
          } else if (gameAction == DOWN) {
            if (layoutMode == MODE_TEXT) {
              int nextIdx = nextSelectableIndex(selectedIndex);
              downMoveTime = 175;
              if (nextIdx != -1) {
                focusItem(nextIdx);
                RaceGame.setSpritesState(false, false, true);
                if (canScrollDown())
                  downArrow.select(1, 1, true);
                flushKeys();
              }
            } else if (layoutMode == MODE_GRAPHIC) {
              scrollDirection = 1;
              scrollLock = 0;
            }
          }
          break;
        }
        case KEY_UP:
          // In MODE_TEXT, the right softkey gives back. The left softkey on an enabled selection
          // selects, advancing an option's choice first, and overrides back when both codes match.
          // In MODE_GRAPHIC any KEY_UP gives back.
          if (layoutMode == MODE_TEXT) {
            if (key == softKeyCodes[1])
              actionType = ACTION_BACK;
            if (selectedIndex != -1 && itemDisabled[selectedIndex] != 1 && key == softKeyCodes[0]) {
              if (itemTypes[selectedIndex] == 5)
                optionIndices[selectedIndex] = (optionIndices[selectedIndex] + 1) % optionCounts[selectedIndex];
              actionType = ACTION_SELECT;
            }
          } else {
            actionType = ACTION_BACK;
          }
          break;
      }
    }

    // A select reports the item's value; a back reports the key code.
    if (actionType != -1) {
      hasPendingAction = true;
      pendingAction[0] = actionType;
      if (actionType == ACTION_SELECT) {
        pendingAction[1] = itemValues[selectedIndex];
      } else {
        pendingAction[1] = key;
      }
    }
  }

  /**
   * Selects index if it is selectable, otherwise the next selectable item, and restarts its
   * marquee. In MODE_TEXT with overflow it scrolls by whole rows so the target row sits near the
   * middle, clamped to the content. For example, 7 visible rows of 20 px in 12 rows with target
   * row 9 give min(9 - 3, 12 - 7) = 5, an offset of 100.
   */
  public final void focusItem(int index) {
    selectedIndex = nextSelectableIndex(index - 1);
    if (selectedIndex == -1)
      return;
    itemScrollTick = 0;
    itemScrollPosition = 0;
    itemScrollDirection = 0;

    if (layoutMode == MODE_TEXT && contentHeight > viewportHeight) {
      int curTop = scrollOffset / rowHeight;
      int curBottom = contentHeight / rowHeight;
      int rowStart = itemLayout[(index << 2) + 1] / rowHeight;
      scrollOffset = Math.min(Math.max(Math.min(Math.max(curTop, rowStart - (visibleRows >> 1)), rowStart - (visibleRows - 1 >> 1)), 0), curBottom - visibleRows) * rowHeight;
    } else {
      scrollOffset = 0;
    }
    itemScrollDirection = 0;
    itemScrollPosition = 0;
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * The value indexes optionLabels, optionImages and the option sprite's sequence when painted.
   */
  public final void setOptionIndex(int index, int value) {
    optionIndices[index] = value;
  }

  public final int getOptionIndex(int index) {
    return optionIndices[index];
  }

  /**
   * Fills h pixels in bands of band px, each coloured by linear interpolation at its top offset
   * over h - 1, with the last band shortened to fit. For example, top 0xccffcc, bottom 0x99ff99
   * and h 4 give red 204 at offset 0 and 204 - 34 = 170 at offset 2. Equal colours use one fill.
   */
  public static void drawGradient(Graphics graphics, int x, int y, int w, int h, int colorTop, int colorBottom, int band) {
    if (colorTop != colorBottom) {
      int r1 = (colorTop >> 16) & 0xFF;
      int g1 = (colorTop >> 8) & 0xFF;
      int b1 = colorTop & 0xFF;
      int dr = ((colorBottom >> 16) & 0xFF) - r1;
      int dg = ((colorBottom >> 8) & 0xFF) - g1;
      int db = (colorBottom & 0xFF) - b1;
      for (int off = 0; off < h; off += band) {
        if (off + band > h)
          band = h - off;
        graphics.setColor(r1 + (off * dr) / (h - 1), g1 + (off * dg) / (h - 1), b1 + (off * db) / (h - 1));
        graphics.fillRect(x, y + off, w, band);
      }
    } else {
      graphics.setColor(colorTop);
      graphics.fillRect(x, y, w, h);
    }
  }

  /**
   * Public wrapping with no icon indent; the given font is used for this call only.
   */
  public static String[] wrapText(String text, BitmapFont font, int maxWidth) {
    wrapFont = font;
    return wrapLines(text, maxWidth, 0, 0);
  }

  /**
   * A per-item font wins; otherwise MODE_TEXT uses fallbackFont and MODE_GRAPHIC uses itemFont.
   */
  private BitmapFont getItemFont(int index) {
    if (itemFonts != null && itemFonts[index] != null)
      return itemFonts[index];

    if (layoutMode == MODE_TEXT)
      return fallbackFont;

    return itemFont;
  }

  /**
   * Allocated on first use with itemCount entries, so it follows initItems.
   */
  public final void setItemFont(int index, BitmapFont font) {
    if (itemFonts == null)
      itemFonts = new BitmapFont[itemCount];
    itemFonts[index] = font;
  }

  // Advances the shared marquee state for text wider than the available width.
  private void updateMarquee(int delta, int textWidth, int availWidth) {
    int range;
    if ((range = textWidth - availWidth) <= 0) {
      marqueePosition = 0;
    } else {
      // The position bounces one pixel per 40 ms between -25 and range + 25. paintItemText shifts
      // only at non-negative positions and caps the shift at the overflow, so text pauses at both
      // ends. For example, text 120 in 100 px gives bounds -25 and 45.
      range += 25;
      marqueeTick -= delta;
      // Loops so a long delta advances several pixels.
      while (marqueeTick < 0) {
        if (marqueeDirection == 1)
          marqueePosition++;
        else
          marqueePosition--;
        if (marqueePosition > range) {
          marqueePosition = range;
          marqueeDirection = 0;
        } else if (marqueePosition < -25) {
          marqueePosition = -25;
          marqueeDirection = 1;
        }
        marqueeTick += 40;
      }
    }
  }

  public static void setIndicatorSprites(SequencePlayer[] sprites) {
    indicatorSprites = sprites;
  }

  public static void setSkinSprites(SequencePlayer[][] sprites) {
    skinSprites = sprites;
  }

  /**
   * The frame is drawn from row 1 of skinSprites afterwards.
   */
  public final void enableSkin() {
    skinVariant = 1;
  }

  public static void setHighlightSprites(SequencePlayer[] sprites) {
    highlightSprites = sprites;
  }

  /**
   * Paints the selection bar for the selected MODE_TEXT row. Unless the item is blinked off, it
   * then paints the icon, the text and, for option items, the current choice. In MODE_GRAPHIC an
   * item with text has no icon gap, because paintItemText indents the lines beside the icon.
   */
  private void paintItemGraphic(Graphics graphics, int index, int x, int y, int w, int h, int originX) {
    int itemW = itemTextWidths[index];
    int itemGap = itemIconWidths[index];

    if (layoutMode == MODE_GRAPHIC && itemW > 0) {
      itemGap = 0;
    } else if (layoutMode == MODE_TEXT && index == selectedIndex) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      // The bar spans the content width less 3 px on each side; for example, origin 0, contentLeft
      // 3 and contentWidth 170 give x 6 to 170.
      int cxStart, cxEnd = (cxStart = originX + contentLeft + 3) + contentWidth - 6;

      // Middle tiles are clipped to the span, and the caps are drawn at its ends with a
      // full-screen clip.
      graphics.setClip(cxStart, 0, contentWidth - 6, Screen.getHeight());
      int midY = y + (h / 2) + 1;
      for (int px = cxStart; px < cxEnd; px += highlightSprites[1].getBoundsWidth())
        highlightSprites[1].paint(graphics, px, midY);

      graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
      highlightSprites[0].paint(graphics, cxStart, midY);
      highlightSprites[2].paint(graphics, cxEnd, midY);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // A blinked-off item hides its content, but its selection bar is still drawn.
    if (isBlinkOff(index))
      return;

    int iconX = x;
    int labelX = x + itemGap;

    // With right alignment, MODE_TEXT puts the text before the icon at the row's right end;
    // MODE_GRAPHIC keeps the text at x and moves the icon to the right edge.
    if ((itemAlign & 4) != 0) {
      if (layoutMode == MODE_TEXT) {
        labelX = x + w - itemW - itemGap;
        iconX = labelX + itemW;
      } else {
        labelX = x;
        iconX = x + w - itemIconWidths[index];
      }
    }

    paintItemIcon(graphics, index, iconX, y, itemIconWidths[index], h);
    paintItemText(graphics, index, labelX, y, itemW, h);

    // The choice column sits at the row's right end, or at its left when right-aligned. The image
    // or sprite is centred in the image width, and the label follows 3 px later, vertically
    // centred.
    if (itemTypes[index] == 5) {
      int textW = optionTextWidths[index];
      int imgW = optionImageWidths[index];
      int ox = x + w - textW - imgW;
      if ((itemAlign & 4) != 0)
        ox = x;
      int cur = optionIndices[index];
      if (optionImages[index] != null) {
        Image image;

        if ((image = optionImages[index][cur]) != null)
          graphics.drawImage(image, ox + (imgW >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
      } else if (optionSprites[index] != null) {
        SequencePlayer sprite = optionSprites[index];
        if (cur != sprite.getSequenceIndex())
          sprite.select(cur, -2, true);
        sprite.paint(graphics, ox + sprite.getBoundsX() + ((imgW - sprite.getBoundsWidth()) >> 1), y + sprite.getBoundsY() + ((h - sprite.getBoundsHeight()) >> 1));
      }

      if (optionLabels[index] != null) {
        BitmapFont font;
        int lineH = (font = getItemFont(index)).getHeight();
        String optLabel;
        if ((optLabel = optionLabels[index][cur]) != null)
          font.drawString(graphics, optLabel, ox + imgW + 3, y + ((h - lineH) >> 1), Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  // index -2 paints the title icon.
  private void paintItemIcon(Graphics graphics, int index, int x, int y, int w, int h) {
    // The title icon is drawn with a full-screen clip, restored afterwards, so it is not cut by
    // the title clip.
    boolean isTitle = index == -2;
    int saveX = 0, saveY = 0, saveW = 0, saveH = 0;

    if (isTitle) {
      saveX = graphics.getClipX();
      saveY = graphics.getClipY();
      saveW = graphics.getClipWidth();
      saveH = graphics.getClipHeight();
      graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
    }

    // Title and MODE_GRAPHIC use frame 0. MODE_TEXT uses 1 when selected and enabled, 0 when
    // unselected, and 2 when disabled, while option items at choice 0 use frame 3.
    int frame;
    if (isTitle || layoutMode == MODE_GRAPHIC)
      frame = 0;
    else {
      if (itemDisabled[index] == 0)
        frame = (selectedIndex == index) ? 1 : 0;
      else {
        frame = 2;
      }
      if (itemTypes[index] == 5 && optionIndices[index] == 0)
        frame = 3;
    }

    Image image = null;
    if (isTitle)
      image = titleIcon;
    else if (itemImages[index] != null) {
      image = itemImages[index][frame];
    }
    if (image != null) {
      int ix = x + ((w - image.getWidth()) >> 1);
      int iy = y;
      // Centred vertically for the title and MODE_TEXT. In MODE_GRAPHIC, when text continues past
      // the icon rows, it is centred on those rows; for example, 3 rows of 10 px give a span of
      // 32, so a 30 px image moves down 1.
      if (isTitle || layoutMode == MODE_TEXT)
        iy += (h - image.getHeight()) >> 1;
      else if (itemWrappedLines[index] != null && itemWrappedLines[index].length > itemIconRows[index]) {
        int fontHeight = itemFontHeight;
        if (usePerItemFont)
          fontHeight = getItemFont(index).getHeight();

        int span = itemIconRows[index] * (fontHeight + 1) - 1;
        if (image.getHeight() > span)
          span++;

        iy += (span - image.getHeight()) >> 1;
      }
      graphics.drawImage(image, ix, iy, Graphics.TOP | Graphics.LEFT);
    }

    SequencePlayer sprite;
    if (isTitle)
      sprite = titleSprite;
    else
      sprite = itemSprites[index];
    if (sprite != null) {
      // The sprite's sequence follows the same frame choice as images.
      if (frame != sprite.getSequenceIndex())
        sprite.select(frame, -2, true);
      int ix = x + ((w - sprite.getBoundsWidth()) >> 1);
      int iy = y;
      if (isTitle || layoutMode == MODE_TEXT)
        iy += (h - sprite.getBoundsHeight()) >> 1;
      else if (itemWrappedLines[index] != null && itemWrappedLines[index].length > itemIconRows[index]) {
        int fontHeight = itemFontHeight;
        if (usePerItemFont)
          fontHeight = getItemFont(index).getHeight();

        int span = itemIconRows[index] * (fontHeight + 1) - 1;
        if (sprite.getBoundsHeight() > span)
          span++;
        iy += (span - sprite.getBoundsHeight()) >> 1;
      }
      sprite.paint(graphics, ix + sprite.getBoundsX(), iy + sprite.getBoundsY());
    }

    if (isTitle)
      graphics.setClip(saveX, saveY, saveW, saveH);
  }

  // index -2 paints the title text.
  private void paintItemText(Graphics graphics, int index, int x, int y, int w, int h) {
    String[] lines;
    if (index == -2)
      lines = titleLines;
    else {
      lines = itemWrappedLines[index];
    }

    if (lines != null) {
      x += 3;
      int fontHeight = itemFontHeight;
      BitmapFont font = itemFont;
      if (index == -2) {
        fontHeight = titleFontHeight;
        font = titleFont;
      } else if (layoutMode == MODE_TEXT) {
        fontHeight = (font = getItemFont(index)).getHeight();
      } else if (usePerItemFont) {
        fontHeight = (font = getItemFont(index)).getHeight();
      }
      // MODE_GRAPHIC draws only the lines inside the clip. For example, startY 50, clip 80 to 140
      // and step 11 give first row 2 and up to 7 rows, ending at row 9 or at the number of lines.
      if (index != -2 && layoutMode == MODE_GRAPHIC) {
        int step = fontHeight + 1;
        int startY = y;
        int clipY0 = graphics.getClipY();
        int clipH0 = graphics.getClipHeight();
        int firstRow = 0;
        if (startY < clipY0) {
          firstRow = (clipY0 - startY) / step;
        }
        int endRow;
        int limit = Math.min(firstRow + ((endRow = (clipY0 + clipH0) - (startY + firstRow * step)) == 0 ? 0 : ((endRow - 1) / step) + 1), itemWrappedLines[index].length);

        int indentWidth = 0;
        int indentRows = 0;
        if (layoutMode == MODE_GRAPHIC) {
          indentWidth = itemIconWidths[index];
          indentRows = itemIconRows[index];
        }
        for (int r = firstRow; r < limit; ++r) {
          String line = itemWrappedLines[index][r];
          int lx = x;
          int ly = startY + step * r;
          // Lines beside the icon are shifted past it, or stop before it when right-aligned; other
          // lines follow centre or right alignment.
          if (r < indentRows) {
            if ((itemAlign & 4) != 0)
              lx += w - font.measureWidth(line) - 3 - indentWidth;
            else
              lx += indentWidth;
          } else if ((itemAlign & 1) != 0)
            lx += ((w - font.measureWidth(line)) >> 1) - 3;
          else if ((itemAlign & 4) != 0)
            lx += w - font.measureWidth(line) - 3;
          font.drawString(graphics, line, lx, ly, Graphics.LEFT | Graphics.TOP);
        }
      } else {
        // A single line centred vertically; if it is wider than the box less 6 px, it is clipped
        // to that box and shifted left by the marquee position. For example, text 150 in a box of
        // 106 shifts at most 50.
        int ty = y + ((h - fontHeight) >> 1);
        int textWidth;
        boolean fits = (textWidth = font.measureWidth(lines[0])) <= w - 6;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (!fits) {
          int right = clipX + clipWidth;
          int bottom = clipY + clipHeight;
          int clipLeft = Math.max(clipX, x);
          int clipTop = Math.max(clipY, y);
          // The new clip is the intersection with the current clip, with width and height kept at
          // zero or more.
          graphics.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(right, x + (w - 6))) - clipLeft, Math.max(clipTop, Math.min(bottom, y + h)) - clipTop);
          if (index == -2) {
            if (titleScrollPosition >= 0)
              x -= Math.min((textWidth - (titleTextWidth - 6)), titleScrollPosition);
          } else if (index == selectedIndex && itemScrollPosition >= 0)
            x -= Math.min((textWidth - (itemTextWidths[index] - 6)), itemScrollPosition);
        }

        font.drawString(graphics, lines[0], x, ty, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }

  /**
   * Re-registers the softkeys with Screen, offering the left one only when the selected item is
   * not disabled. It sends MODE_GRAPHIC back to the top and restarts the item marquee timing.
   */
  private void flushKeys() {
    Screen.clearCommands();
    int selectedDisabled = 0;
    // The selection may be -1 or out of range, in which case the item counts as enabled.
    if (itemDisabled != null && selectedIndex < itemDisabled.length) {
      if (selectedIndex != -1)
        selectedDisabled = itemDisabled[selectedIndex];
    }
    if (softKeyCodes[0] != -1 && selectedDisabled != 1)
      Screen.setCommand(softKeyCodes[0], 0);
    if (softKeyCodes[1] != -1)
      Screen.setCommand(softKeyCodes[1], 0);
    if (layoutMode == MODE_GRAPHIC)
      scrollOffset = 0;
    itemScrollTick = 0;
  }

  /**
   * Searches cyclically after index and may return index itself when it is the only selectable
   * item; returns -1 if none is selectable, and -1 as input starts at 0. For example, 5 items with
   * 1 and 3 selectable give 1 after 3.
   */
  public final int nextSelectableIndex(int index) {
    if (itemCount == 0)
      return -1;
    int remaining = itemCount;

    do {
      index = (index + 1) % itemCount;
      if (remaining-- <= 0)
        return -1;
    } while (!isSelectable(index));
    return index;
  }

  /**
   * -1 is treated as 0, so the search starts at the last item; otherwise it searches cyclically
   * before index.
   */
  public final int prevSelectableIndex(int index) {
    if (itemCount == 0)
      return -1;

    if (index == -1)
      index = 0;

    int remaining = itemCount;
    do {
      index = (index + itemCount - 1) % itemCount;
      if (remaining-- <= 0)
        return -1;
    } while (!isSelectable(index));
    return index;
  }

  public static void paintIndicator(Graphics graphics, int x, int y, int index, int frame) {
    if (indicatorSprites != null) {
      indicatorSprites[index].setFrame(Math.min(frame, indicatorSprites[index].getFrameCount()));
      indicatorSprites[index].paint(graphics, x, y);
    }
  }

  /**
   * Only types 0 and 5 can be selected; disabled items remain selectable.
   */
  private boolean isSelectable(int index) {
    if (itemTypes[index] == 0 || itemTypes[index] == 5)
      return true;
    else
      return false;
  }

  // The first indentLines lines are made indentWidth narrower.
  private static String[] wrapLines(String text, int maxWidth, int indentWidth, int indentLines) {
    // Characters after which a word without spaces may be broken.
    char[] breaks = { '.', '/' };
    BitmapFont font;
    // Fonts whose image is null and whose hasBorder flag is set get 2 px less room.
    int effWidth = maxWidth - (((font = wrapFont).image == null && font.hasBorder) ? 2 : 0);
    int lineStart = 0;
    int lineEnd = 0;
    int length = text.length();
    Vector vector = new Vector();
    int lineCount = 0;

    // Empty text yields a single empty line.
    if (text.length() == 0)
      vector.addElement(text);

    while (lineEnd < length) {
      // Splits on the two-character sequence backslash-n, which is skipped after the last line of
      // each segment.
      if ((lineEnd = text.indexOf("\\n", lineStart)) == -1)
        lineEnd = length;

      boolean lineDone = false;

      while (!lineDone) {
        int cursor = lineStart;
        int lineWidth = 0;
        int lastSpace = -1;
        int limit = effWidth;
        if (lineCount < indentLines)
          limit -= indentWidth;

        // Adds character widths until the line exceeds the limit, remembering the position after
        // the last space; for example, 8 px characters with a 40 px limit break "hello world" into
        // "hello" and "world".
        while (lineWidth <= limit && cursor < lineEnd) {
          char ch = text.charAt(cursor);
          lineWidth += wrapFont.charWidth(ch);
          cursor++;
          if (ch == ' ')
            lastSpace = cursor;
        }

        // The rest of the segment fits, so this is its last line.
        if (cursor == lineEnd && lineWidth <= limit) {
          lineDone = true;
        } else if (lastSpace != -1) {
          // Breaks before the last space, which is then skipped.
          cursor = lastSpace - 1;
        } else {
          // Drops the overflowing character, then breaks after the last '.' or '/' if there is
          // one, otherwise mid-word.
          cursor--;
          boolean found = false;
          for (int k = cursor; k > lineStart && !found; k--) {
            char ch = text.charAt(k);
            int bi = breaks.length;
            while (--bi >= 0)
              if (!found && ch == breaks[bi]) {
                cursor = k + 1;
                found = true;
              }
          }
        }

        vector.addElement(text.substring(lineStart, cursor));
        lineCount++;

        if (lineDone && cursor < length)
          cursor += 2;
        else if (lastSpace != -1)
          cursor++;
        lineStart = cursor;
      }
    }
    String[] result = new String[vector.size()];
    for (int k = 0; k < result.length; k++)
      result[k] = (String)vector.elementAt(k);

    // Cleared so every caller has to set the font again.
    wrapFont = null;
    return result;
  }

  /**
   * Empties every slot, releasing item and option sprites, and releases the title sprite; the
   * array sizes stay the same.
   */
  public final void clearItems() {
    if (itemTypes != null)
      for (int i = 0; i < itemCount; i++)
        clearItem(i);
    if (titleSprite != null) {
      titleSprite.release();
      titleSprite = null;
    }
  }

  /**
   * Durations in milliseconds alternating shown and hidden, starting with shown, for isBlinkOff.
   */
  public final void setItemFrames(int index, int[] frames) {
    if (itemFrameSequences == null)
      itemFrameSequences = new int[itemCount][];
    itemFrameSequences[index] = frames;
  }

  /**
   * Finds where frameCounter falls in the pattern's period; odd-indexed spans are hidden. For
   * example, {500, 200} at 1300 ms is phase 600, inside span 1, so the item is hidden.
   */
  public final boolean isBlinkOff(int index) {
    if (itemFrameSequences == null)
      return false;
    int[] frames;
    if ((frames = itemFrameSequences[index]) == null)
      return false;

    int total = 0;
    for (int k = 0; k < frames.length; k++)
      total += frames[k];
    int phase = frameCounter % total;

    int acc = 0;
    for (int k = 0; k < frames.length; k++) {
      acc += frames[k];

      if (phase < acc) {
        if ((k & 0x1) == 1)
          return true;

        return false;
      }
    }
    return false;
  }

  /**
   * Stops continuous scrolling without moving the content.
   */
  public final void resetScroll() {
    scrollDirection = 0;
  }

  /**
   * Sets the frame of item 1's sprite only, taken modulo its frame count; it does nothing when
   * that sprite is absent.
   */
  public final void setSpriteFrame(int frame) {
    if (itemSprites != null && 1 < itemSprites.length && itemSprites[1] != null) {
      itemSprites[1].setFrame(frame % itemSprites[1].getFrameCount());
      return;
    }
  }
}
