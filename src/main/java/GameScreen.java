/*
 * Drives a card game's screens on top of GameCanvasBase: switchScreen builds each screen's menu
 * and state, handleKey and handleEvent route input and frame ticks by screen number, and
 * paintScreen draws them. During play, GameState produces packed events that processQueue applies
 * and forwards to the three Player2 opponents and to processEvent. processEvent pushes the screens
 * for human passing (9), human play (10), computer turns (11) or results (13). Long-lived progress
 * (stats, sample history, seats and options in slots, shown-hint bits) goes through
 * saveState/loadState, and a running game through saveGame/restoreGame; each pair must read
 * exactly what it writes, in the same order. TableScreen receives this object and the GameState in
 * the constructor and does most of the drawing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvasBase
{
  /**
   * Two soft-key images built in the constructor from loaded palettes; refreshButtons puts
   * panels[1] in the icon slot and panels[0] behind the action button.
   */
  private static Sprite[] panels;
  public static int panelWidth;
  public static int panelHeight;
  /**
   * Loaded once in prepareScreen; loadStrings formats entries 104 and 83 in place, so the null
   * check there keeps that substitution from being applied twice.
   */
  public static String[] labels;
  public static String[] messages;
  /**
   * Per-character rows: column 0 picks the reel sprite shown in the carousel and column 1 the
   * skill handed to an opponent in dealHands.
   */
  public static int[][] levelData;
  /**
   * Scripted tutorial data: row 0 holds the card the human must play at each trick, row seat+1
   * holds that seat's three passed cards in columns 0 to 2 followed by its trick plays from column
   * 3, and row 5 the expected event sequence checked by advanceTutorial.
   */
  public static int[][] presetData;
  private boolean initialized;
  public boolean inGame;
  private boolean canReturn;
  /**
   * Persistent counters, 14 entries: 0 games started, 1 wins, 2 current winning run, 3 longest
   * run, 4/5/6 games by kind (target 25, challenge, hot seat), 7 rounds scored, 8 rounds with no
   * own points, 9 and 10 rounds counted after threatB/threatA, 11 largest recorded sample, 12
   * sample count and 13 samples per history bucket, kept at least 1 because recordSample divides
   * by it.
   */
  private static int[] stats;
  private Menu resultMenu;
  /**
   * Twenty buckets of averaged samples written by recordSample and read back by computeHistogram;
   * saved and loaded with the settings.
   */
  public static int[] history;
  /**
   * Milliseconds spent on screens 7 to 12, grown in handleEvent; lastTimer marks how much of it
   * accumulateTime has already paid out as points.
   */
  private int timer;
  private int lastTimer;
  /**
   * Set by the first menu choice other than 32 so that later choices go straight through
   * handleMenuAction; persisted in saveState.
   */
  private boolean busy;
  /**
   * Bit mask of hint numbers already shown by buildHint, so each hint appears once across
   * sessions.
   */
  private int shownHints;
  /**
   * Six persisted bytes: entries 0 to 3 are the hot-seat seat characters (-1 empty), 4 the chosen
   * level and 5 the target-score choice from the options screen.
   */
  private byte[] slots;
  private int mode;
  private int selectedSlot;
  /**
   * Scratch card list: holds the human's pass selection on screen 9 and the cards an opponent
   * picks in choosePass.
   */
  public int[][] hand;
  private int emptyStreak;
  private int pendingDir;
  private final GameState gameState;
  /**
   * Marks seats whose turns go through the human screens 9 and 10 instead of screen 11; resetFlags
   * sets all four in hot seat, otherwise only seat 0.
   */
  public boolean[] flagged=new boolean[4];
  private Player2[] players;
  private int turnCounter;
  public int cursor;
  public int pageIndex;
  public boolean showTutorial;
  public boolean needsReset;
  private int pendingMenu;
  public int focusIndex;
  private int nextScreen;
  private boolean hasMore;
  public int[][] boardRows;
  public String[] rightLabels;
  public int lastLevel;
  /**
   * Carousel state for the character pickers on screens 7 and 22, driven through ArrayUtil with
   * positions 0 to 15.
   */
  private int[] carousel;
  private ReelState currentSprite;
  private ReelState previousSprite;
  private int scrollTarget;
  private int scrollMax;
  private int scrollPos;
  private int scrollDir;
  private int scrollRemainder;
  private String pendingText;
  /**
   * Position in the tutorial script (presetData[5]); -1 before the first matched event, and 65535
   * makes handleEvent end the game.
   */
  private int eventIndex;
  /**
   * Milliseconds screen 28 stays up over a message shown with a positive delay.
   */
  private int pendingDelay;
  /**
   * Target scores per tier; the row is chosen through tierIndex by level and the column by
   * slots[5]. For level 2, tierIndex gives row 1, so the choices are 25, 50 and 100.
   */
  private static final int[][] priceTable={{15,25,50},{25,50,100},{100,200,400}};
  private static final int[] tierIndex={0,1,1,2,0,1,1};
  public String[] tierNames;
  /**
   * Both arrays are passed unchanged to the base class constructor.
   */
  private static final int[] pageIds={3,2};
  private static final int[] sideIds={82,83};
  /**
   * Reusable list filled with the current trick cards when painting the final challenge trick, and
   * searched by pickAction.
   */
  public int[][] grid=ArrayUtil.newList();
  public boolean sortMode;
  public int sortCursor;
  /**
   * Raised by checkAutoAction when a shooter or sweeper is found and cleared when screen 13 counts
   * the matching stat, so each raise adds at most one count.
   */
  public boolean threatA=false;
  public boolean threatB=false;
  /**
   * Lets the help menu's new-game item save the running game only once; closing the help screen
   * sets it back.
   */
  private boolean firstRun=true;

  /**
   * Registers the GameState and this screen in TableScreen's static fields, then loads settings
   * before anything reads stats, slots or history; three board-row scrollers are made for the
   * option labels on screen 3.
   */
  public GameScreen()
  {
    super(5,25,112,pageIds,sideIds);
    gameState=new GameState();
    TableScreen.session=gameState;
    TableScreen.texts=this;
    loadState();
    panels=new Sprite[2];
    short[] palette=Sprite.loadPalette(131102);
    panels[0]=new Sprite(new short[][] {palette,palette,null},false);
    short[] palette1=Sprite.loadPalette(131128);
    panels[1]=new Sprite(new short[][] {palette1,palette1,null},false);
    hand=ArrayUtil.newList();
    rightLabels=new String[3];
    boardRows=new int[3][];
    for(int row=0; row<3; row++) boardRows[row]=ArrayUtil.newScroller(2000,1000,66);
  }
  /**
   * Staged loading: each call does one part and returns, and getMenuCount reports three parts.
   * With load true, parts 0 to 2 load game data, labels and messages, each skipped when already
   * present; with load false, part 0 creates opponents and table graphics, part 1 the image assets
   * (four blank 21x23 images later painted by refreshSlots) and part 2 resets portraits.
   */
  public final void prepareScreen(boolean load,int part)
  {
    if(load)
    {
      if(part==0&&!initialized)
      {
        initGame();
        return;
      }
      if(part==1&&labels==null)
      {
        loadStrings(0);
        return;
      }
      if(part==2&&messages==null)
      {
        loadStrings(1);
        return;
      }
    } else
    {
      if(part==0)
      {
        initPlayers();
        TableScreen.loadGraphics();
        return;
      }
      if(part==1)
      {
        if(Assets.sprites[103]==null) Assets.sprites[103]=DrawUtil.loadImage(65648);
        for(int slot=0; slot<4; slot++)
        {
          if(Assets.sprites[107+slot]==null) Assets.sprites[107+slot]=Image.createImage(21,23);
        }
      } else if(part==2)
        {
          TableScreen.resetPortraits();
          TableScreen.refresh();
        }
    }
  }
  public final int getMenuCount(boolean load)
  {
    return 3;
  }
  /**
   * Loads level and tutorial data, sizes tierNames to one entry per price column and makes sure
   * stats[13] is nonzero, since recordSample divides by it. Slot tables are created only when
   * loadState found none.
   */
  private void initGame()
  {
    levelData=(int[][])GameCanvasBase.loadResource(4);
    presetData=(int[][])GameCanvasBase.loadResource(0);
    tierNames=new String[priceTable[0].length];
    TableScreen.init();
    if(stats[13]==0) stats[13]=1;
    if(gameState.slotCounts==null||gameState.slotScores==null)
    {
      gameState.initSlots();
    }
    carousel=ArrayUtil.newCarousel(16);
    initialized=true;
  }
  /**
   * Seat 0 has no Player2; only seats 1 to 3 get computer players. Returns early while they exist,
   * so restoreGame can call it and then read into the same objects.
   */
  private void initPlayers()
  {
    if(players!=null) return;
    Player2.loadTables();
    players=new Player2[4];
    for(int seat=1; seat<4; seat++) players[seat]=new Player2(seat);
  }
  private static void loadStrings(int which)
  {
    if(which==0)
    {
      labels=(String[])GameCanvasBase.loadResource(1);
      labels[104]=DrawUtil.format(labels[104],new String[] {labels[120]});
      labels[83]=DrawUtil.format(labels[83],new String[] {labels[120]});
      return;
    }
    if(which==1)
    {
      messages=(String[])GameCanvasBase.loadResource(2);
    }
  }
  public final void releaseResources()
  {
    super.releaseResources();
    Player2.unloadTables();
    players=null;
  }
  /**
   * Starting at leftOf(localPlayer), steps one seat backwards modulo playerCount until the seat is
   * in range and not the local one; with two players, local seat 0 and a start of 3, it goes 3, 0,
   * 1. The bubble text is messages[35] for passDirection 1, messages[36] for 2, and so on.
   */
  private void announceTurn()
  {
    int seat=GameState.leftOf(GameState.localPlayer);
    while(seat>=GameState.playerCount||seat==GameState.localPlayer) seat=(seat+(GameState.playerCount-1))%GameState.playerCount;
    int message=35+gameState.passDirection-1;
    TableScreen.showBubble(messages[message],seat,true);
  }
  /**
   * Entered whenever a screen becomes current; resumed is true when it is revealed again rather
   * than newly shown. Soft keys are cleared first so each case sets only its own, and a menu built
   * in a case is stored in menus[screen] at the end before layout and repaint.
   */
  public final void switchScreen(int screen,boolean resumed)
  {
    leftSoftKey=-1;
    rightSoftKey=-1;
    dirty=true;
    TableScreen.elapsed=0;
    Menu menu=null;
    switch(screen)
    {
      case 0:
        {
          // On return to the root menu it is rebuilt only when canReturn was set by finishTurn;
          // otherwise the existing menu stays.
          if(resumed&&!canReturn) break;
          menu=createMenu(DrawUtil.text(3),6,0,13);
          Image[] images={
            Assets.sprites[5],Assets.sprites[5],Assets.sprites[5]
          };
          menu.setItem(2,0,DrawUtil.text(26),images,26);
          Image[] images1={
            Assets.sprites[4],Assets.sprites[4],Assets.sprites[4]
          };
          menu.setItem(3,0,DrawUtil.text(31),images1,31);
          menu.setItem(5,0,DrawUtil.text(32),images1,32);
          Image[] images2={
            Assets.sprites[10],Assets.sprites[10],Assets.sprites[10]
          };
          menu.setItem(4,0,DrawUtil.text(27),images2,27);
          if(super.hasSavedGame())
          {
            Image[] images3={
              Assets.sprites[8],Assets.sprites[8],Assets.sprites[8]
            };
            menu.setItem(1,0,DrawUtil.text(29),images3,29);
          }
          canReturn=false;
          break;
        }
      case 1:
        menu=new Menu();
        menu.setup(2,1,0);
        menu.setTitle(DrawUtil.text(76),(Image)null,1);
        menu.setSoftKey(2,0);
        menu.setSoftKey(7,1);
        menu.setItem(0,1,DrawUtil.text(77),(Image[])null,0);
        break;
      case 3:
        if(!resumed)
        {
          GameState.playerCount=4;
          String[] names=new String[7];
          // The level names are labels 0 to 6, matching tierIndex's seven entries.
          for(int level=0; level<7; level++) names[level]=labels[level];
          menu=createMenu(DrawUtil.text(43),3,0,5);
          Image[] images={
            Assets.sprites[8],Assets.sprites[8],Assets.sprites[6]
          };
          menu.setItem(0,0,DrawUtil.text(28),images,28);
          Image[] images1={
            Assets.sprites[9],Assets.sprites[9],Assets.sprites[9]
          };
          menu.setChoice(1,DrawUtil.text(44),images1,names,null,44);
          menu.setChoice(2,DrawUtil.text(45),images1,tierNames,null,44);
          menu.setChoiceIndex(1,slots[4]);
          menu.setChoiceIndex(2,slots[5]);
          lastLevel=-1;
          // Stored before updateOptions runs because that method reads menus[currentScreen()];
          // lastLevel -1 forces the right-hand labels to be rebuilt.
          menus[3]=menu;
          updateOptions(0);
          tryShowHint(7);
        }
        break;
      case 5:
        // needsReset comes from menu action 26. The order is: clear state, reset seat flags,
        // refresh the table, then newDeal; a challenge outside tutorial and hot seat first goes
        // through the character picker on screen 7, which calls dealHands once a character is
        // confirmed.
        if(needsReset)
        {
          GameState.configure(4,25,1,-1);
          needsReset=false;
        }
        clearState();
        resetFlags();
        TableScreen.refresh();
        gameState.newDeal();
        if(!GameState.isTutorial()&&!GameState.isHotSeat())
        {
          if(GameState.challenge!=-1)
          {
            replaceScreen(7);
          } else
          {
            dealHands();
          }
        } else
        {
          dealHands();
        }
        if(GameState.isHotSeat())
        {
          setPendingDir(GameState.startingPlayer,true);
        }
        saveState();
        refreshButtons();
        break;
      case 6:
        {
          String text;
          if(GameState.isTutorial())
          {
            text=DrawUtil.text(25);
          } else
          {
            text=DrawUtil.text(23);
          }
          menu=new Menu();
          menu.setup(2,1,3);
          menu.setSoftKey(2,0);
          menu.setSoftKey(7,1);
          menu.setItem(0,1,text,(Image[])null,0);
          break;
        }
      case 7:
        {
          if(!resumed)
          {
            // On first show the carousel starts at the last unlocked character, capped at position
            // 15.
            int position=ArrayUtil.min(15,gameState.unlockIndex(-1));
            ArrayUtil.setPosition(carousel,position);
          }
          int index=ArrayUtil.position(carousel);
          int character=gameState.characterAt(index);
          currentSprite=TableScreen.loadReel(levelData[character][0]);
          previousSprite=currentSprite;
          menu=createDialog(null,labels[42+character],false);
          menu.setSoftKey(0,0);
          break;
        }
      case 8:
        inGame=true;
        leftSoftKey=9;
        rightSoftKey=27;
        if(!GameState.isTutorial())
        {
          beginPlay();
        }
        break;
      case 9:
        leftSoftKey=9;
        // The commit key (10) is offered only when exactly three cards are selected and the
        // selection is not being edited.
        rightSoftKey=ArrayUtil.size(hand)==3&&!sortMode?10:0;
        if(!resumed)
        {
          cursor=gameState.handSize(GameState.localPlayer)>>1;
        }
        ArrayUtil.fillFlags(gameState.playable,true);
        TableScreen.updateHand(false,false);
        announceTurn();
        break;
      case 10:
        leftSoftKey=9;
        rightSoftKey=27;
        gameState.updatePlayable();
        // moveCursor(-1,true) undoes one step before its loop, so it tests the current card first
        // and then walks backwards with wrap-around; a cursor of -1 starts from the last card.
        if(cursor!=-1&&gameState.playable[cursor]) break;
        moveCursor(-1,true);
        break;
      case 11:
        leftSoftKey=9;
        rightSoftKey=27;
        turnCounter=0;
        gameState.beginAiTurn(Player2.thinkDelay(),selectedSlot);
        break;
      case 12:
        leftSoftKey=1;
        break;
      case 13:
        leftSoftKey=1;
        rightSoftKey=9;
        pageIndex=0;
        TableScreen.setLastPage(false);
        // Round statistics are kept only outside hot seat and tutorial. A pile of 13*playerCount
        // cards means seat 0 took every card; otherwise own==total means it took all points, and
        // own==0 that it took none. A threat flag is cleared when it is counted.
        if(isIdle())
        {
          stats[7]++;
          int[][] pile;
          int own=GameState.pointsOf(pile=gameState.taken[0]);
          int total=0;
          for(int player=0; player<GameState.playerCount; player++)
          {
            total+=GameState.pointsOf(gameState.taken[player]);
          }
          if(ArrayUtil.size(pile)==13*GameState.playerCount)
          {
            if(threatA)
            {
              threatA=false;
              stats[10]++;
            }
          } else if(own==total)
            {
              if(threatB)
              {
                threatB=false;
                stats[9]++;
              }
            } else if(own==0)
              {
                stats[8]++;
              }
        }
        // Shows hint 11 once; if it was already shown, tryShowHint(-1) may show the shooter or
        // sweeper hint instead.
        if(!tryShowHint(11))
        {
          tryShowHint(-1);
        }
        break;
      case 14:
        leftSoftKey=1;
        if(gameState.standings[0]==0&&!resumed)
        {
          DrawUtil.playSound(65660,1);
        }
        break;
      case 15:
        if(!resumed)
        {
          menu=new Menu();
          menu.setup(2,4,3);
          menu.setTitle(DrawUtil.text(80),(Image)null,1);
          menu.setSoftKey(1,0);
          int[][] changes;
          // Each change row shows a name from labels[8+id] and a signed amount: id 2 with +3 gives
          // labels[10], two spaces and "+3"; negative amounts keep their own minus sign.
          if((changes=gameState.unlockChanges())!=null)
          {
            for(int row=0; row<changes.length; row++)
            {
              String name=labels[8+changes[row][0]];
              String spaced=new StringBuffer().append(name).append("  ").toString();
              String signed=new StringBuffer().append(spaced).append(changes[row][1]>0?"+":"").toString();
              menu.setItem(row,1,new StringBuffer().append(signed).append(changes[row][1]).toString(),(Image[])null,0);
            }
            int remaining;
            // The condition holds only when exactly one step remains, that is when unlockIndex(-1)
            // is 16.
            if((remaining=17-gameState.unlockIndex(-1))>=1&&remaining<=1)
            {
              unlockAward(0,true);
            }
            saveState();
            tryShowHint(12);
            break;
          }
          // With no changes the rules screen opens in its tutorial form, whose confirm returns to
          // the root menu.
          showTutorial=true;
          showScreen(19);
        }
        break;
      case 16:
        menu=createDialog(DrawUtil.text(84),DrawUtil.text(85),true);
        break;
      case 17:
        if(!resumed&&pendingDelay>0)
        {
          showScreen(28);
        }
        break;
      case 19:
        {
          TableScreen.setTitle(DrawUtil.text(32));
          leftSoftKey=showTutorial?1:5;
          // The rules view is 16 lines plus 32 pixels tall. The start position centres row
          // 16-unlockIndex in the view and is clamped to 0..scrollMax-scrollTarget; with
          // lineHeight 10, scrollTarget 100 and row 6 it is 6*12+5-50=27.
          scrollMax=16*TableScreen.lineHeight+32;
          if(scrollMax<TableScreen.minViewHeight)
          {
            scrollTarget=TableScreen.minViewHeight;
          } else
          {
            scrollTarget=TableScreen.viewHeight;
          }
          int row=16-gameState.unlockIndex(-1);
          scrollDir=0;
          scrollRemainder=0;
          scrollPos=row*(TableScreen.lineHeight+2)+(TableScreen.lineHeight>>1)-(scrollTarget>>1);
          scrollPos=ArrayUtil.max(scrollPos,0);
          scrollPos=ArrayUtil.min(scrollPos,scrollMax-scrollTarget);
          tryShowHint(10);
          break;
        }
      case 20:
        if(!resumed)
        {
          menu=createMenu(DrawUtil.text(27),6,0,5);
          Image[] images={
            Assets.sprites[8],Assets.sprites[8],Assets.sprites[8]
          };
          menu.setItem(0,0,DrawUtil.text(28),images,28);
          menus[20]=menu;
          // The seat picker edits gameState.seats; slots keeps the persisted copy, and each edit
          // copies seats back into slots.
          System.arraycopy(slots,0,gameState.seats,0,4);
          tryShowHint(9);
        }
        refreshSlots();
        GameState.challenge=-1;
        refreshButtons();
        break;
      case 21:
        menu=createDialog(DrawUtil.text(27),DrawUtil.text(40),false);
        break;
      case 22:
        {
          int character;
          // An empty seat gets a random character not used by any earlier seat; later seats are
          // not compared. Setting the carousel to unlockIndex(character)-1 then shows that
          // character.
          if((character=gameState.seats[getSlotCursor()])<0)
          {
            int unique;
            do
            {
              character=nextRandom(16);
              unique=1;
              for(int slot=0; slot<getSlotCursor(); slot++) unique&=gameState.seats[slot]!=character?1:0;
            }
            while(unique==0);
          }
          ArrayUtil.setPosition(carousel,gameState.unlockIndex(character)-1);
          currentSprite=TableScreen.loadReel(levelData[character][0]);
          previousSprite=currentSprite;
          menu=createDialog(null,labels[42+character],false);
          menu.setSoftKey(0,0);
          break;
        }
      case 23:
        TableScreen.setTitle(DrawUtil.text(27));
        if(!resumed)
        {
          DrawUtil.playSound(65661,1);
        }
        break;
      case 24:
        if(!resumed)
        {
          menu=createMenu(DrawUtil.text(30),9,0,5);
          // Topic t (0 to 6) uses labels[59+2t] as its title and is skipped when that label is
          // empty; its action number 1+t later selects the dialog built in handleEvent.
          for(int topic=0; topic<7; topic++)
          {
            String title;
            if((title=labels[58+(topic<<1)+1])!=null&&title.length()>0)
            {
              menu.setItem(1+topic,0,title,(Image[])null,1+topic);
            }
          }
          menu.setItem(0,0,DrawUtil.text(34),(Image[])null,0);
          if(!GameState.isTutorial())
          {
            menu.setItem(8,0,DrawUtil.text(33),(Image[])null,8);
          }
        }
        break;
      case 27:
        if(!resumed)
        {
          // The seat view gets an empty dialog whose text moveSlot fills; inputFlags bits 2 and 4
          // are set here and cleared in closeSlotView, and bit 2 makes paintScreen skip the table.
          menus[27]=createDialog(null,"",false);
          focusIndex=0;
          moveSlot(0);
          TableScreen.inputFlags|=6;
        }
        break;
      case 28:
        leftSoftKey=9;
        rightSoftKey=27;
        break;
      case 29:
        leftSoftKey=1;
        rightSoftKey=9;
        TableScreen.showBubble(messages[38],gameState.passTargetOf(GameState.localPlayer),true);
        TableScreen.updateHand(true,true);
        break;
      default:
        break;
    }
    // Cases that store their menu themselves (3, 20, 27) leave menu null, so nothing is
    // overwritten here.
    if(menu!=null) menus[screen]=menu;
    layoutMenu();
    Screens.getInstance().requestRepaint();
  }
  /**
   * A key of -1 or a null title leaves that part of the menu unset.
   */
  private static Menu createMenu(String title,int style,int leftKey,int rightKey)
  {
    Menu menu=new Menu();
    menu.setup(0,style,0);
    if(leftKey!=-1) menu.setSoftKey(leftKey,0);
    if(rightKey!=-1) menu.setSoftKey(rightKey,1);
    if(title!=null) menu.setTitle(title,(Image)null,1);
    return menu;
  }
  /**
   * A one-item text dialog; closable dialogs get soft key 1 on the left, others soft key 5 on the
   * right.
   */
  public static Menu createDialog(String title,String text,boolean closable)
  {
    Menu menu=new Menu();
    menu.setup(2,1,0);
    if(title!=null) menu.setTitle(title,(Image)null,1);
    if(closable)
    {
      menu.setSoftKey(1,0);
    } else
    {
      menu.setSoftKey(5,1);
    }
    menu.setItem(0,1,text,(Image[])null,0);
    return menu;
  }
  /**
   * Places the current screen's menu: pickers just above the soft keys, options at 66% and
   * messages at 50% of the panel height, the seat view at the right edge and never closer than 38
   * pixels to the top, and all others through placeMenu's default.
   */
  private void layoutMenu()
  {
    int screen=currentScreen();
    Menu menu;
    if((menu=menus[screen])==null) return;
    if(screen==7||screen==22)
    {
      int top=DrawUtil.screenHeight()-DrawUtil.softKeyHeight()-4-122;
      placeMenu(menu,panelWidth,top);
    } else if(screen==3)
      {
        placeMenu(menu,panelWidth,panelHeight*66/100);
        menu.layout();
      } else if(screen==17)
        {
          placeMenu(menu,panelWidth,panelHeight*50/100);
        } else if(screen==20)
          {
            placeMenu(menu,panelWidth,panelHeight);
          } else if(screen==27)
            {
              int left=width-29-10;
              int top;
              if((top=height*35/100)<38) top=38;
              placeMenu(menu,left,top);
            } else if(screen==23)
              {
                placeMenu(menu,0,0);
                menu.setPosition(panelWidth,panelHeight-menu.titleHeight-42);
                menu.layout();
              } else
    {
      placeMenu(menu,0,0);
    }
  }
  /**
   * An x of 0 means the default: the menu is positioned by panel size and laid out, and y is
   * ignored; any other x is used with y as given, without a new layout.
   */
  public static void placeMenu(Menu menu,int x,int y)
  {
    if(menu==null) return;
    if(x==0)
    {
      menu.setPosition(panelWidth,panelHeight);
      menu.layout();
    } else
    {
      menu.setPosition(x,y);
    }
  }
  /**
   * Action 0 is a press, 1 a release, 3 a soft-key command, and 2 is ignored, as is everything
   * while screenTime is negative. Commands 9, 27, 13 and 5 are handled before the per-screen
   * switch; afterwards key 49 toggles the seat view, and the menu of the screen the key arrived on
   * receives the key last.
   */
  public final void handleKey(int screen,int action,int key)
  {
    if(screenTime<0||action==2) return;
    boolean pressed=action==0;
    boolean command=action==3;
    int code=DrawUtil.keyCode(key);
    // Confirm is either a press of code 53 or one of the commands 0, 1, 2 or 4.
    boolean confirm=pressed&&code==53||command&&(key==1||key==0||key==4||key==2);
    int dx=directionX(code);
    int dy=directionY(code);
    if(command)
    {
      if(key==9)
      {
        setActive(true);
        return;
      }
      if(key==27)
      {
        showScreen(24);
        return;
      }
      if(key==13||key==5)
      {
        if(screen==27)
        {
          closeSlotView(false);
          return;
        }
        // From the option, hot-seat and screen 2 menus, back returns to the root; elsewhere it
        // closes only the top screen.
        if(screen!=2&&screen!=20&&screen!=3)
        {
          if(screen==24)
          {
            firstRun=true;
          }
          closeScreen();
          return;
        }
        returnTo(0);
        return;
      }
    }
    switch(currentScreen())
    {
      case 1:
        if(confirm)
        {
          // If the saved game loads, finishTurn(false) settles its statistics and time points and
          // clears inGame without navigating; the pending choice then replaces this prompt either
          // way.
          if(restoreGame(false))
          {
            inGame=true;
            finishTurn(false);
          }
          replaceScreen(nextScreen);
          return;
        }
        if(command&&key==7)
        {
          closeScreen();
          return;
        }
        break;
      case 4:
      case 12:
      case 26:
        if(confirm&&hasMore) closeScreen();
        break;
      case 6:
        if(!confirm&&(!command||key!=2))
        {
          if(command&&key==7)
          {
            closeScreen();
            setActive(true);
          }
          break;
        }
        closeScreen();
        finishTurn(true);
        break;
      case 7:
        if(confirm&&!gameState.isLocked(ArrayUtil.position(carousel)))
        {
          gameState.chooseCharacter(ArrayUtil.position(carousel));
          dealHands();
          break;
        }
        if(pressed&&dx!=0)
        {
          selectTile(carousel,dx,true);
        }
        break;
      case 8:
      case 11:
        if(pressed)
        {
          if(code==50)
          {
            TableScreen.stopAnimations();
            break;
          }
          if(!gameState.isPassPhase()&&dx!=0)
          {
            moveCursor(dx,false);
          }
        }
        break;
      case 9:
        // Screen 9 is the human pass selection: left and right move the hand cursor or, in sort
        // mode, the cursor over picked cards; up or down switches between them while cards are
        // picked; confirm picks the card under the cursor (up to three) or puts the picked one
        // back.
        if(confirm&&rightSoftKey==10||command&&key==10)
        {
          TableScreen.stopAnimations();
          setSlotMode(4);
          break;
        }
        if(!confirm&&(!command||key!=0))
        {
          if(pressed&&dx!=0)
          {
            if(!sortMode)
            {
              cursor=ArrayUtil.wrap(cursor+dx,gameState.handSize(GameState.localPlayer));
              TableScreen.updateHand(false,false);
            } else if(ArrayUtil.size(hand)>1)
              {
                sortCursor=ArrayUtil.wrap(sortCursor+dx,ArrayUtil.size(hand));
              }
          } else if(pressed&&dy!=0)
            {
              sortMode=!sortMode;
              if(sortMode&&ArrayUtil.size(hand)==0) sortMode=false;
            }
        } else
        {
          int selected=ArrayUtil.size(hand);
          TableScreen.playSelect();
          if(sortMode)
          {
            setSlotMode(1);
          } else if(selected<3)
            {
              setSlotMode(3);
            }
        }
        rightSoftKey=ArrayUtil.size(hand)==3&&!sortMode?10:0;
        dirty=true;
        break;
      case 10:
        if(pressed)
        {
          if(code==53)
          {
            TableScreen.stopAnimations();
            // A card is played only on the local player's turn. In the tutorial it must be
            // presetData[0][trick-1]; otherwise labels[105+trick] is shown and nothing is played.
            if(screen==10&&gameState.currentPlayer()==GameState.localPlayer&&screenTime>=0)
            {
              int card=gameState.cardAt(GameState.localPlayer,cursor);
              if(GameState.isTutorial()&&card!=presetData[0][gameState.trick-1])
              {
                showMessage(labels[105+gameState.trick],0);
                break;
              }
              gameState.playCard(GameState.localPlayer,card);
              closeScreen();
            }
            break;
          }
          if(dx!=0)
          {
            moveCursor(dx,false);
          }
        }
        break;
      case 13:
        if(confirm)
        {
          // Results are paged: 10 lines at 4 per page give (10-1)/4+1=3 pages. pageIndex counts up
          // to pages before the outcome picks the next step: 0 closes, 1 opens screen 16, 2
          // replaces with screen 14.
          int pages=(GameState.lineCount()-1)/TableScreen.linesPerPage+1;
          if(pageIndex<pages)
          {
            pageIndex++;
            TableScreen.elapsed=0;
            TableScreen.setLastPage(pageIndex==pages);
            break;
          }
          switch(gameState.outcome())
          {
            case 0:
              closeScreen();
              break;
            case 1:
              showScreen(16);
              break;
            case 2:
              replaceScreen(14);
              break;
            default:
              break;
          }
        }
        break;
      case 14:
        if(confirm)
        {
          finishTurn(true);
        }
        break;
      case 15:
        if(confirm)
        {
          showTutorial=true;
          showScreen(19);
        }
        break;
      case 16:
        if(confirm)
        {
          returnTo(8);
        }
        break;
      case 17:
        if(confirm)
        {
          // Confirm restarts the timer and shows the next ### page of the message, closing only
          // when none is left.
          screenTime=0;
          if(!flushPendingText()) closeScreen();
        }
        break;
      case 18:
        if(confirm)
        {
          closeScreen();
        }
        break;
      case 19:
        if(pressed)
        {
          if(code==50)
          {
            scrollDir=2;
          } else if(code==56)
            {
              scrollDir=1;
            }
        }
        if(action==1)
        {
          scrollDir=0;
        }
        if(showTutorial&&confirm)
        {
          returnTo(0);
        }
        break;
      case 20:
        // Command 8 removes the selected seat by shifting later seats left and emptying seat 3:
        // seats {1,4,7,-1} with seat 1 removed become {1,7,-1,-1}.
        if(command&&key==8)
        {
          int slot=getSlotCursor();
          if(slot<countFilledSlots())
          {
            System.arraycopy(gameState.seats,slot+1,gameState.seats,slot,3-slot);
            gameState.seats[3]=-1;
            System.arraycopy(gameState.seats,0,slots,0,4);
            refreshSlots();
          }
        }
        break;
      case 22:
        if(pressed&&dx!=0)
        {
          selectTile(carousel,dx,false);
          break;
        }
        if(confirm)
        {
          gameState.seats[getSlotCursor()]=(byte)gameState.characterAt(ArrayUtil.position(carousel));
          System.arraycopy(gameState.seats,0,slots,0,4);
          closeScreen();
        }
        break;
      case 23:
        if(confirm)
        {
          closeScreen();
          // Past the first trick, confirming starts the next round and returns to the table; on
          // trick 1 with passing still pending for the local player, it marks the pass done and
          // shows the passed cards on screen 29.
          if(gameState.trick>1)
          {
            gameState.nextRound();
            if(currentScreen()!=8&&hasScreen(8))
            {
              returnTo(8);
            }
            TableScreen.setDimmed(false);
            TableScreen.resetTable();
            showConfirm(true);
            break;
          }
          if(gameState.trick==1&&gameState.passDirection!=0&&!gameState.passed[GameState.localPlayer])
          {
            cursor=-1;
            ArrayUtil.fillFlags(gameState.playable,false);
            gameState.passed[GameState.localPlayer]=true;
            showScreen(29);
          }
        }
        break;
      case 27:
        if(pressed&&dx!=0)
        {
          moveSlot(dx);
        }
        break;
      case 28:
        if(pressed)
        {
          closeScreen();
        }
        break;
      case 29:
        if(confirm)
        {
          TableScreen.stopAnimations();
          closeScreen();
          TableScreen.resetHand(false,false,false);
        }
        break;
      default:
        break;
    }
    // Key code 49 opens the seat view from play screens 8 to 11, and on the seat view closes it
    // together with a help screen below it.
    if(pressed&&code==49)
    {
      if(screen==27)
      {
        closeSlotView(true);
      } else if(screen>=8&&screen<=11)
        {
          showScreen(27);
        }
    }
    Menu menu;
    if((menu=menus[screen])!=null)
    {
      menu.handleKey(key,action);
      // The options are resynced after every key, passing the vertical direction so screen 20 can
      // wrap its selection.
      updateOptions(pressed?directionY(code):0);
    }
  }
  /**
   * Screen 3 stores the two choices in slots, rewrites tierNames with the level's prices and
   * configures GameState with the chosen target: level 5 uses two players, level 6 passes 0 as the
   * third argument, and the rest four players and 1. The right-hand labels and their scrollers
   * change only when the level does.
   */
  private void updateOptions(int direction)
  {
    int screen=currentScreen();
    Menu menu=menus[screen];
    if(screen==3&&menu!=null)
    {
      slots[4]=(byte)menu.choiceIndex(1);
      slots[5]=(byte)menu.choiceIndex(2);
      byte level=slots[4];
      int[] prices=priceTable[tierIndex[level]];
      for(int tier=0; tier<prices.length; tier++)
      {
        tierNames[tier]=Integer.toString(prices[tier]);
      }
      int target=prices[slots[5]];
      switch(level)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          GameState.configure(4,target,1,level);
          break;
        case 5:
          GameState.configure(2,target,1,level);
          break;
        case 6:
          GameState.configure(4,target,0,level);
          break;
        default:
          break;
      }
      // levels 5 and 6 stay locked until enough progress was made
      boolean locked=level>=5&&(level!=5||unlockLevel<1)&&(level!=6||unlockLevel<2);
      menus[3].setItemState(0,locked?1:0);
      if(level!=lastLevel)
      {
        lastLevel=level;
        rightLabels[0]=labels[level];
        rightLabels[1]=labels[GameState.isTeamGame()?116:117];
        rightLabels[2]=labels[87+level];
        for(int row=0; row<3; row++)
        {
          ArrayUtil.setScroll(boardRows[row],TableScreen.accentColor,Assets.textWidth(rightLabels[row],1));
        }
      }
    } else if(screen==20)
      {
        // Screen 20 lists a start entry and filled+1 seat entries; a selection beyond them wraps
        // to the last shown seat when moving up and to the start entry when moving down. Seat
        // entries offer remove (8) only for an occupied seat.
        int filled=countFilledSlots();
        int selected;
        if((selected=menu.selected)>filled+1)
        {
          selected=direction<=0?filled+1:0;
          menu.select(selected);
        }
        if(selected>=1)
        {
          menu.setSoftKey(4,0);
          menu.setSoftKey(gameState.seats[selected-1]!=-1?8:-1,1);
        } else
        {
          menu.setSoftKey(0,0);
          menu.setSoftKey(5,1);
        }
        dirty=true;
      }
  }
  /**
   * Moves the cursor by step with wrap-around. On the local player's turn it keeps stepping until
   * a playable card is found, so at least one playable entry must exist; on other turns it takes a
   * single step. retry backs up one step first so the current card is tested too.
   */
  private void moveCursor(int step,boolean retry)
  {
    if(!gameState.canMoveCursor()) return;
    if(retry) cursor-=step;
    do
    {
      cursor+=step;
      if(cursor<0)
      {
        cursor=gameState.handSize(GameState.localPlayer)-1;
      } else if(cursor>gameState.handSize(GameState.localPlayer)-1)
        {
          cursor=0;
        }
    }
    while(!gameState.playable[cursor]&&gameState.currentPlayer()==GameState.localPlayer);
    TableScreen.updateHand(false,false);
  }
  /**
   * Called each frame: keeps the idle timer at zero on picker, rules and help screens, forwards
   * menu selection events (event[0]==1, action in event[1]), then advances table animation and
   * game logic. Screen 11 runs the opponent every frame, other table screens drain the event
   * queue.
   */
  public final void handleEvent(int screen,int time,int delta)
  {
    Menu menu=menus[screen];
    if(appState==4&&(screen==7||screen>=19&&screen<=22||screen==26||hasScreen(19)))
    {
      idleTime=0;
    }
    int[] event;
    if(menu!=null&&(event=menu.tick(delta))!=null&&event[0]==1)
    {
      int action=event[1];
      switch(currentScreen())
      {
        case 0:
          handleMenuAction(action);
          break;
        case 3:
          if(action==28)
          {
            // Item state 0 means updateOptions found the chosen level unlocked.
            if(menus[3].itemState(0)==0)
            {
              showScreen(5);
              break;
            }
            showMessage(labels[121],-1);
          }
          break;
        case 20:
          if(action==28)
          {
            int filled;
            // Hot seat needs at least two filled seats, and the game is configured for exactly
            // that many players.
            if((filled=countFilledSlots())<2)
            {
              showScreen(21);
              break;
            }
            GameState.configure(filled,25,1,254);
            replaceScreen(5);
            break;
          }
          showScreen(22);
          break;
        case 24:
          {
            if(action==8)
            {
              if(firstRun)
              {
                firstRun=false;
                saveGame();
              }
              startNewGame();
              break;
            }
            if(action==0)
            {
              showScreen(27);
              break;
            }
            // Help topics map to label pairs: action 3 gives entry 58+4=62, so labels[63] is the
            // title and labels[62] the body.
            int entry=58+(action-1<<1);
            menus[25]=createDialog(labels[entry+1],labels[entry],false);
            showScreen(25);
            break;
          }
        default:
          break;
      }
    }
    if(screen>=5&&screen<19)
    {
      TableScreen.update(time,delta,screen);
      if(screen==11)
      {
        handleSlotAction();
      } else
      {
        processQueue();
      }
    } else if(screen==22)
      {
        TableScreen.update(time,delta,screen);
        ArrayUtil.animate(carousel,512,256);
      } else if(screen==27)
        {
          TableScreen.elapsed+=delta;
        } else if(screen==19)
          {
            updateScroll(delta);
          } else if(screen==3)
            {
              for(int row=0; row<3; row++)
              {
                ArrayUtil.scrollBy(boardRows[row],delta);
              }
            }
    // Play time counts only on screens 7 to 12; screen 18 closes itself after 2000 ms and screen
    // 28 after pendingDelay.
    if(screen>=7&&screen<13)
    {
      timer+=delta;
      ArrayUtil.animate(carousel,512,256);
    } else if(screen==18)
      {
        if(screenTime>2000) closeScreen();
      } else if(screen==28)
        {
          TableScreen.update(time,delta,screen);
          if(screenTime>pendingDelay) closeScreen();
        } else if(screen==29)
          {
            TableScreen.update(time,delta,screen);
          }
    // advanceTutorial sets this value after the last scripted step.
    if(eventIndex==65535)
    {
      finishTurn(true);
    }
  }
  /**
   * While busy is false, any choice but the rules (32) saves, remembers itself in pendingMenu and
   * starts a new game instead; finishTurn replays it when that game ends in tutorial mode. Later
   * choices set nextScreen, and when a saved game exists the resume prompt on screen 1 comes
   * first.
   */
  private void handleMenuAction(int action)
  {
    pendingMenu=-1;
    if(!busy&&action!=32)
    {
      busy=true;
      saveState();
      pendingMenu=action;
      startNewGame();
      return;
    }
    switch(action)
    {
      case 26:
        needsReset=true;
        nextScreen=5;
        break;
      case 27:
        nextScreen=20;
        break;
      case 29:
        restartGame();
        return;
      case 31:
        nextScreen=3;
        break;
      case 32:
        showTutorial=false;
        nextScreen=19;
        break;
      default:
        break;
    }
    if(super.hasSavedGame()&&nextScreen!=19)
    {
      showScreen(1);
      return;
    }
    showScreen(nextScreen);
  }
  /**
   * Runs one opponent step per frame. In mode 0 choosePass fills hand with three picks; in the
   * play modes chooseCard gets the number of frames already waited. A negative result means no
   * decision yet, so the screen stays and is retried next frame; the tutorial takes its moves from
   * presetData instead.
   */
  private void handleSlotAction()
  {
    if(mode==0)
    {
      int result=0;
      if(!GameState.isTutorial())
      {
        ArrayUtil.clear(hand);
        result=players[selectedSlot].choosePass(hand);
      }
      if(result>=0)
      {
        for(int pick=0; pick<3; pick++)
        {
          int card;
          if(GameState.isTutorial())
          {
            card=presetData[selectedSlot+1][pick];
          } else
          {
            card=ArrayUtil.get(hand,pick);
          }
          gameState.passCard(selectedSlot,card);
        }
        closeScreen();
      }
    } else
    {
      int card;
      if(GameState.isTutorial())
      {
        int column=3+gameState.trick-1;
        card=presetData[selectedSlot+1][column];
      } else
      {
        card=players[selectedSlot].chooseCard(turnCounter);
      }
      if(card>=0)
      {
        gameState.playCard(selectedSlot,card);
        closeScreen();
      }
    }
    turnCounter++;
  }
  /**
   * Events are applied only while the table is idle and screen 8 is on top, so any screen pushed
   * by processEvent stops the loop. Each event updates GameState first, is then shown to opponents
   * 1 to 3 outside hot seat, handled here, passed to TableScreen and checked against the tutorial
   * script; an empty queue with no animation lets GameState continue.
   */
  private void processQueue()
  {
    while(gameState.hasEvents()&&!TableScreen.isAnimating()&&currentScreen()==8)
    {
      int event=gameState.nextEvent();
      gameState.applyEvent(event,true);
      if(!GameState.isHotSeat())
      {
        for(int seat=0; seat<players.length; seat++)
        {
          if(seat!=0)
          {
            players[seat].observe(event);
          }
        }
      }
      processEvent(event);
      TableScreen.onEvent(event);
      if(GameState.isTutorial())
      {
        advanceTutorial(event);
      }
    }
    if(!TableScreen.isAnimating()&&!gameState.hasEvents())
    {
      gameState.continuePlay();
    }
  }
  private void processEvent(int event)
  {
    // an event packs its type in the top byte, a player in the next 12 bits and a value in the low 12 bits
    int type=event&~0xffffff;
    // With event 0x2005 the player is 2 and the value 5.
    int player=(event&0xfff000)>>12;
    int value=(event&0xfff)>>0;
    switch(type)
    {
      // At game start the timers reset and the game is counted in stats 6, 5 or 4 for hot seat,
      // challenge or target 25; tutorial games are not counted.
      case 33554432:
        timer=0;
        lastTimer=0;
        if(GameState.isHotSeat())
        {
          stats[6]++;
        } else if(!GameState.isTutorial())
          {
            stats[0]++;
            if(GameState.challenge!=-1)
            {
              stats[5]++;
            } else if(GameState.targetScore==25)
              {
                stats[4]++;
              }
          }
        if(!GameState.isHotSeat()&&!GameState.isTutorial())
        {
          tryShowHint(GameState.challenge!=-1?GameState.challenge:8);
        }
        emptyStreak=0;
        return;
      case 50331648:
        cursor=-1;
        TableScreen.updateHand(true,false);
        return;
      case 67108864:
        if(GameState.autoPlay)
        {
          cursor=-1;
          gameState.updatePlayable();
          moveCursor(1,true);
          showConfirm(false);
          return;
        }
        setPendingDir(player,gameState.waitingCount>0);
        return;
      case 83886080:
        {
          // Here the player field selects the phase: 0 asks seat value to pass, 1 or 2 to play.
          // Human seats get screen 9 or 10, computer seats get screen 11 with mode and
          // selectedSlot recorded for handleSlotAction.
          int seat=value;
          if(player==0)
          {
            if(flagged[seat])
            {
              setSlotMode(0);
              showScreen(9);
            } else
            {
              mode=0;
              selectedSlot=seat;
              showScreen(11);
            }
          } else if(player==1||player==2)
            {
              if(seat==gameState.leader&&(!GameState.isHotSeat()||!GameState.autoPlay))
              {
                TableScreen.showBubble(messages[0],seat,false);
              }
              if(flagged[seat])
              {
                if(!GameState.isHotSeat()||!GameState.autoPlay)
                {
                  gameState.updatePlayable();
                  moveCursor(1,true);
                  showScreen(10);
                }
              } else
              {
                mode=player;
                selectedSlot=seat;
                showScreen(11);
              }
            }
          setPendingDir(seat,false);
          return;
        }
      case 100663296:
        if(value>0)
        {
          pickAction();
          return;
        }
        if(gameState.lastEventType==100663296&&!GameState.isHotSeat()&&gameState.passDirection!=0)
        {
          gameState.passed[GameState.localPlayer]=true;
          showScreen(29);
          return;
        }
        break;
      case 134217728:
        checkAutoAction();
        return;
      case 150994944:
        if(GameState.isHotSeat()&&!GameState.autoPlay)
        {
          setPendingDir(-1,true);
        } else
        {
          showScreen(13);
        }
        if(!GameState.autoPlay)
        {
          DrawUtil.playSound(65659,1);
          return;
        }
        break;
      case 184549376:
        if(!GameState.autoPlay)
        {
          DrawUtil.playSound(65658,1);
        }
        // Keeps the cursor inside the local hand after it shrinks: cursor 4 with 4 cards left
        // becomes 3.
        if(player==GameState.localPlayer&&cursor>=gameState.handSize(player))
        {
          cursor=ArrayUtil.max(0,gameState.handSize(player)-1);
          return;
        }
        break;
      case 251658240:
        if(GameState.isHotSeat())
        {
          gameState.advanceViewer();
        }
        break;
      case 805306368:
        // Once three cards are selected the local hand is locked: no cursor and nothing playable.
        if(gameState.selectedCount(GameState.localPlayer)==3)
        {
          cursor=-1;
          TableScreen.updateHand(true,true);
          ArrayUtil.fillFlags(gameState.playable,false);
          return;
        }
        break;
      case 1073741824:
        {
          String line;
          if(!GameState.isHotSeat()&&!GameState.isTutorial()&&(line=TableScreen.avatars[0].nextComment())!=null&&line.length()>0)
          {
            TableScreen.showTimedBubble(line,0,4000);
            return;
          }
          break;
        }
      default:
        break;
    }
  }
  private static boolean isIdle()
  {
    return !GameState.isHotSeat()&&!GameState.isTutorial();
  }
  private void pickAction()
  {
    boolean own=true;
    int points=gameState.trickPoints();
    int line;
    if(GameState.challenge==4&&gameState.trick==gameState.targetTrick)
    {
      line=41;
      own=false;
    } else if(points>0)
      {
        if(ArrayUtil.indexOf(grid,0,76)>=0&&GameState.ownerOf(76)>0)
        {
          line=39;
          own=false;
        } else if(gameState.trick!=13||gameState.trickWinner!=GameState.findSweeper(gameState.taken))
          {
            line=18;
          } else
          {
            line=1;
          }
      } else if(ArrayUtil.indexOf(grid,0,59)>=0&&GameState.ownerOf(59)<0)
        {
          line=40;
          own=false;
        } else
        {
          line=1;
        }
    if(line==1&&gameState.seats[gameState.trickWinner]==6&&gameState.humanCount()<=1)
    {
      own=false;
      line+=16;
    }
    if(line!=-1)
    {
      TableScreen.showSeatBubble(gameState.trickWinner,line,own);
      if(line==41)
      {
        TableScreen.holdBubble(5000);
      }
    }
  }
  /**
   * Flags a shooter or, failing that, a sweeper and shows the matching bubble. Outside hot seat
   * and tutorial, three of these events in a row with no points in seat 0's pile give
   * unlockAward(1,false) and restart the count.
   */
  private void checkAutoAction()
  {
    int shooter=GameState.findShooter(gameState.taken);
    int sweeper=GameState.findSweeper(gameState.taken);
    if(shooter>=0)
    {
      threatA=true;
      TableScreen.showSeatBubble(shooter,43,false);
    } else if(sweeper>=0)
      {
        threatB=true;
        TableScreen.showSeatBubble(sweeper,42,false);
      }
    if(isIdle())
    {
      emptyStreak=GameState.pointsOf(gameState.taken[0])==0?emptyStreak+1:0;
      if(emptyStreak>=3)
      {
        emptyStreak=0;
        unlockAward(1,false);
      }
    }
  }
  /**
   * Only hot seat without autoPlay uses handover prompts; elsewhere this does nothing.
   */
  private void setPendingDir(int player,boolean force)
  {
    if(GameState.isHotSeat()&&!GameState.autoPlay)
    {
      pendingDir=player;
      showDirPrompt(force);
    }
  }
  /**
   * A negative pendingDir shows text 42. Otherwise the viewing player becomes pendingDir and the
   * prompt names it counting from 1, but only when it changes or force is set. Menu 23 is created
   * once and its text replaced each time.
   */
  private void showDirPrompt(boolean force)
  {
    String text=null;
    if(pendingDir<0)
    {
      text=DrawUtil.text(42);
    } else if(pendingDir!=GameState.localPlayer||force)
      {
        GameState.localPlayer=pendingDir;
        text=DrawUtil.format(DrawUtil.text(41),new String[] {Integer.toString(1+GameState.localPlayer)});
      }
    if(text==null) return;
    Menu menu;
    if((menu=menus[23])==null)
    {
      menu=new Menu();
      menu.setup(2,1,3);
      menu.setSoftKey(1,0);
      menus[23]=menu;
    }
    menu.setItem(0,1,text,(Image[])null,0);
    showScreen(23);
  }
  /**
   * Re-shows the handover prompt unless it is already on top, optionally closing a help dialog
   * first.
   */
  private void closePrompt(boolean closeHelp)
  {
    if(closeHelp&&currentScreen()==25) closeScreen();
    if(currentScreen()!=23)
    {
      showDirPrompt(true);
    }
  }
  /**
   * Picks the dialog by context: closable screen 26 over the hot-seat setup, screen 4 over the
   * menus (closable when delay >= 0), otherwise the paged screen 17, which pushes screen 28 for a
   * positive delay.
   */
  private void showMessage(String text,int delay)
  {
    int screen;
    if((screen=currentScreen())==20)
    {
      menus[26]=createDialog(DrawUtil.text(27),text,true);
      showScreen(26);
      hasMore=true;
      return;
    }
    if(screen<5)
    {
      hasMore=delay>=0;
      menus[4]=createDialog(DrawUtil.text(31),text,hasMore);
      showScreen(4);
      return;
    }
    pendingText=text;
    if(flushPendingText())
    {
      pendingDelay=delay;
      showScreen(17);
    }
  }
  /**
   * Takes the next page up to the first ###, so "A###B" shows A and keeps B; returns false when
   * nothing is left, which screen 17 uses to close.
   */
  private boolean flushPendingText()
  {
    if(pendingText==null) return false;
    String page;
    int separator;
    if((separator=pendingText.indexOf("###"))==-1)
    {
      page=pendingText;
      pendingText=null;
    } else
    {
      page=pendingText.substring(0,separator);
      pendingText=pendingText.substring(separator+"###".length());
    }
    Menu menu=createDialog(null,page,true);
    menu.setSoftKey(1,0);
    menu.setSoftKey(9,1);
    menus[17]=menu;
    layoutMenu();
    dirty=true;
    return true;
  }
  /**
   * Advances when the event matches presetData[5][eventIndex] in type, player and value, or is the
   * game-start event. Steps 0 to 10 each show labels[94+step] with an 800 ms delay; after the
   * eleventh, 65535 makes handleEvent end the tutorial.
   */
  private void advanceTutorial(int event)
  {
    int type=event&~0xffffff;
    int player=(event&0xfff000)>>12;
    int value=(event&0xfff)>>0;
    // Before the first step eventIndex is -1 and the expected event is 0.
    int expected=eventIndex>=0?presetData[5][eventIndex]:0;
    int expectedPlayer=(expected&0xfff000)>>12;
    int expectedValue=(expected&0xfff)>>0;
    // 4095 in a scripted step matches any player or value
    if(type==33554432||type==(expected&~0xffffff)&&(expectedPlayer==4095||expectedPlayer==player)&&(expectedValue==4095||expectedValue==value))
    {
      eventIndex++;
      if(eventIndex<11)
      {
        showMessage(labels[94+eventIndex],800);
        return;
      }
      eventIndex=65535;
    }
  }
  /**
   * Draws in layers: background, then table and hands unless bit 2 of inputFlags is set or a
   * message covers the rules, then the screen's own content, then the current screen's menu in a
   * style that depends on the screen.
   */
  public final void paintScreen(int screen,Assets renderer)
  {
    TableScreen.canvas=renderer;
    if(screen<5)
    {
      renderer.fillGradient(12285730,10699793);
      switch(screen)
      {
        case 3:
          TableScreen.drawBackdrop(menus[screen].height,screenTime>=400);
          break;
        default:
          break;
      }
    } else
    {
      boolean overlay=screen==17&&hasScreen(19);
      boolean finalTrick=GameState.challenge==4&&gameState.trick==gameState.targetTrick;
      boolean showHands=true;
      // Hands are hidden on the confirm screen and during hot-seat autoplay.
      if(screen==18||GameState.isHotSeat()&&GameState.autoPlay)
      {
        showHands=false;
      }
      if(screen>=20&&screen<=23||screen==26||screen==6)
      {
        renderer.fillGradient(12285730,10699793);
      } else if(screen!=7&&screen!=19)
        {
          TableScreen.drawBackground();
          if((TableScreen.inputFlags&2)==0&&!overlay)
          {
            if(screen==10)
            {
              TableScreen.drawSelection();
            }
            TableScreen.drawTable();
            if(showHands)
            {
              TableScreen.drawHands();
            }
          }
        }
      switch(screen)
      {
        case 7:
        case 22:
          TableScreen.drawCarousel(carousel,currentSprite,previousSprite,screen);
          break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 17:
        case 28:
          if(screen==17&&overlay)
          {
            break;
          }
          if(gameState.isPassPhase())
          {
            if(gameState.passDirection!=0&&screen==9&&gameState.currentPlayer()==GameState.localPlayer)
            {
              TableScreen.drawPassHint();
            }
          } else
          {
            TableScreen.drawPlayers();
            // In challenge 4's target trick the trick cards are collected into grid and drawn
            // along the panel top.
            if(finalTrick)
            {
              ArrayUtil.clear(grid);
              for(int player=0; player<GameState.playerCount; player++)
              {
                ArrayUtil.add(grid,gameState.trickCards[player]);
              }
              TableScreen.drawCards(grid,GameState.playerCount,TableScreen.panelTop,false,true,16);
            }
            TableScreen.drawTrick();
          }
          painter.flush();
          TableScreen.drawOverlay();
          break;
        case 13:
          TableScreen.drawResults(pageIndex);
          break;
        case 14:
          TableScreen.drawSummary();
          break;
        case 19:
          TableScreen.drawBackground();
          TableScreen.drawRules(scrollPos,scrollMax);
          break;
        case 27:
          TableScreen.drawSeat(focusIndex);
          break;
        case 29:
          if(gameState.trick==0||GameState.isHotSeat())
          {
            TableScreen.drawCards(gameState.passedCards[GameState.localPlayer],3,TableScreen.panelTop,false,true,13);
          }
          if(GameState.isHotSeat())
          {
            TableScreen.drawSeat(GameState.localPlayer);
          }
          break;
        default:
          break;
      }
    }
    Menu menu;
    if((menu=menus[currentScreen()])==null) return;
    renderer.reset();
    if(screen==3)
    {
      renderer.drawMenu(menu,0,TableScreen.selectWidth,17,screenTime,400);
    } else if(screen==7||screen==22)
      {
        renderer.drawMenu(menu,0,-DrawUtil.softKeyHeight()-4,33,screenTime,400);
      } else if(screen==17)
        {
          TableScreen.drawPopup(menu,7,screenTime,400);
        } else if(screen==23)
          {
            TableScreen.drawPrompt(menu,gameState.humanCount()==0?-1:GameState.localPlayer,screenTime);
          } else if(screen==18)
            {
              renderer.drawMenu(menu,0,0,3,0,0);
            } else if(screen==27)
              {
                int top=height-menu.height;
                painter.fillGradientRect(0,top,width,menu.height,10397814,12632627);
                menu.paint(painter.graphics,width-menu.width,top);
                boolean team;
                // Team games show the total for the focused seat's parity.
                int score=(team=GameState.isTeamGame())?gameState.totals[focusIndex&1]:gameState.totals[focusIndex];
                TableScreen.drawScoreRow(0,top,focusIndex,!team,false,team,score);
                // The arrow x shifts by 0, 2, 4 or 6 pixels, changing every 128 ms of screenTime.
                TableScreen.canvas.drawArrows(width>>1,height>>1,width-32+((screenTime>>7)%4<<1),8,16771101,16771101,1);
              } else
    {
      renderer.drawMenu(menu,0,0,3,screenTime,400);
    }
  }
  /**
   * Panels take 80% of each screen dimension; width 240 gives pulseColor 96 and accentColor 139,
   * the latter also used as the scroll width of the option labels.
   */
  public final void onSizeChanged()
  {
    panelWidth=DrawUtil.screenWidth()*80/100;
    panelHeight=DrawUtil.screenHeight()*80/100;
    if(super.layoutCount>0) layoutMenu();
    TableScreen.screenWidth=width;
    TableScreen.screenHeight=height;
    TableScreen.pulseColor=(width<<1)/5;
    TableScreen.accentColor=width-TableScreen.pulseColor-5;
    if(appState==4) TableScreen.relayout();
  }
  /**
   * Settings record: a flag int, 17 slot counts and 17 slot scores when present, score,
   * unlockLevel, 20 history ints, busy as a byte, shownHints, 14 stats and the 6 slot bytes. On an
   * exception savedSettings keeps its previous value.
   */
  public final void saveState()
  {
    try
    {
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(bytes);
      if(gameState.slotCounts==null)
      {
        out.writeInt(0);
      } else
      {
        out.writeInt(1);
        for(int slot=0; slot<gameState.slotCounts.length; slot++)
        {
          out.writeInt(gameState.slotCounts[slot]);
        }
        for(int slot=0; slot<gameState.slotScores.length; slot++)
        {
          out.writeInt(gameState.slotScores[slot]);
        }
      }
      out.writeInt(score);
      out.writeInt(unlockLevel);
      for(int sample=0; sample<history.length; sample++)
      {
        out.writeInt(history[sample]);
      }
      out.writeByte(busy?1:0);
      out.writeInt(shownHints);
      for(int stat=0; stat<14; stat++)
      {
        out.writeInt(stats[stat]);
      }
      out.write(slots);
      savedSettings=bytes.toByteArray();
    } catch(Exception ex)
    {
    }
  }
  /**
   * Defaults come first so absent settings leave a fresh state; a read that fails part-way keeps
   * what was read before the failure. The slot arrays are read as 17 entries each.
   */
  private void loadState()
  {
    resetState();
    try
    {
      DataInputStream in;
      if((in=openSettings())==null) return;
      if(in.readInt()>0)
      {
        gameState.slotCounts=new int[17];
        for(int slot=0; slot<gameState.slotCounts.length; slot++)
        {
          gameState.slotCounts[slot]=in.readInt();
        }
        gameState.slotScores=new int[17];
        for(int slot=0; slot<gameState.slotScores.length; slot++)
        {
          gameState.slotScores[slot]=in.readInt();
        }
      }
      score=in.readInt();
      unlockLevel=in.readInt();
      for(int sample=0; sample<history.length; sample++)
      {
        history[sample]=in.readInt();
      }
      busy=in.readByte()==1;
      shownHints=in.readInt();
      for(int stat=0; stat<14; stat++)
      {
        stats[stat]=in.readInt();
      }
      in.readFully(slots);
    } catch(Exception ex)
    {
    }
  }
  private void resetState()
  {
    score=0;
    unlockLevel=0;
    busy=false;
    shownHints=0;
    stats=new int[14];
    history=new int[20];
    stats[13]=1;
    slots=new byte[6];
    for(int slot=0; slot<4; slot++)
    {
      slots[slot]=-1;
    }
  }
  /**
   * Ends a game: clears the tutorial step, marks play as over, drops the snapshot outside
   * tutorial, updates the win stats, saves settings and pays time points. With close set it then
   * navigates away.
   */
  private void finishTurn(boolean close)
  {
    eventIndex=-1;
    inGame=false;
    canReturn=true;
    if(!GameState.isTutorial())
    {
      savedGame=null;
    }
    if(!GameState.isHotSeat()&&!GameState.isTutorial())
    {
      // Counts as a win when the outcome is 2 and either standings[0] is 0 (non-team) or seats 0+2
      // total less than seats 1+3 (team). stats[1] counts wins, stats[2] is the current run and
      // stats[3] the longest run.
      if(gameState.outcome()==2&&(!GameState.isTeamGame()&&gameState.standings[0]==0
          ||GameState.isTeamGame()&&gameState.totals[0]+gameState.totals[2]<gameState.totals[1]+gameState.totals[3]))
      {
        stats[1]++;
        stats[2]++;
        if(stats[2]>stats[3])
        {
          stats[3]=stats[2];
        }
      } else
      {
        stats[2]=0;
      }
    }
    saveState();
    if(gameState.standings!=null)
    {
      accumulateTime();
      // bonus percentage for the time played, depending on how clearly the game was won
      int bonus;
      if(!GameState.isTeamGame())
      {
        if(gameState.standings[0]==0)
        {
          // Opponent total 60 against own 30 reaches 200% of 30, giving 250.
          if(gameState.totals[gameState.standings[1]]>=gameState.totals[0]*200/100)
          {
            bonus=250;
          } else if(gameState.totals[gameState.standings[1]]>=gameState.totals[0]*175/100)
          {
            bonus=220;
          } else if(gameState.totals[gameState.standings[1]]>=gameState.totals[0]*150/100)
          {
            bonus=200;
          } else
          {
            bonus=175;
          }
        } else if(gameState.standings[1]==0)
          {
            bonus=150;
          } else if(gameState.standings[2]==0)
            {
              bonus=130;
            } else if(gameState.standings[2]<gameState.standings[3]*50/100)
              {
                bonus=100;
              } else
              {
                bonus=110;
              }
      } else
      {
        int ours=gameState.totals[0]+gameState.totals[2];
        int theirs=gameState.totals[1]+gameState.totals[3];
        if(ours<theirs)
        {
          if(theirs>=ours*200/100)
          {
            bonus=250;
          } else if(theirs>=ours*175/100)
          {
            bonus=220;
          } else if(theirs>=ours*150/100)
          {
            bonus=200;
          } else
          {
            bonus=175;
          }
        } else if(theirs<ours*50/100)
        {
          bonus=100;
        } else
        {
          bonus=125;
        }
      }
      // Pays (bonus-60)/60 per whole second played: 600 s at bonus 250 gives 600*190/60=1900
      // points.
      addPoints(timer/1000*(bonus-60)/60,true);
    }
    if(!close) return;
    if(GameState.isTutorial())
    {
      if(hasSavedGame())
      {
        restartGame();
        return;
      }
      if(pendingMenu>0)
      {
        handleMenuAction(pendingMenu);
        return;
      }
      returnTo(0);
      return;
    }
    if(GameState.isHotSeat())
    {
      returnTo(0);
      return;
    }
    // Only a challenge ending on screen 14 goes on to the unlock changes on screen 15.
    if(GameState.challenge==-1||currentScreen()!=14)
    {
      returnTo(0);
      return;
    }
    showScreen(15);
  }
  /**
   * Pays one point per whole second since the previous call, without the flag addPoints gets in
   * finishTurn; 2500 ms gives 2.
   */
  private void accumulateTime()
  {
    int elapsed=timer-lastTimer;
    lastTimer=timer;
    addPoints(elapsed/1000*60/60,false);
  }
  /**
   * Snapshot of a running game: base state, GameState, players 1 to 3, then the fields below, with
   * the picked cards as a count byte and one byte per card. restoreGame reads in exactly this
   * order. Tutorials are never saved, and outside a running game the snapshot is cleared.
   */
  private void saveGame()
  {
    accumulateTime();
    if(GameState.isTutorial()) return;
    if(!inGame)
    {
      savedGame=null;
      return;
    }
    try
    {
      ByteArrayOutputStream bytes=new ByteArrayOutputStream();
      DataOutputStream out=new DataOutputStream(bytes);
      super.writeState(out);
      gameState.write(out);
      for(int seat=1; seat<4; seat++)
      {
        players[seat].write(out);
      }
      out.writeInt(cursor);
      out.writeInt(mode);
      out.writeInt(selectedSlot);
      out.writeInt(timer);
      out.writeInt(lastTimer);
      out.writeInt(TableScreen.inputFlags);
      out.writeInt(pendingDir);
      int count=ArrayUtil.size(hand);
      out.writeByte(count);
      for(int card=0; card<count; card++)
      {
        out.writeByte((byte)ArrayUtil.get(hand,card));
      }
      out.writeInt(emptyStreak);
      savedGame=bytes.toByteArray();
    } catch(Exception ex)
    {
    }
  }
  /**
   * Reads the snapshot in saveGame's order, recreating players first if they were released. Any
   * exception returns false, possibly after part of the state was replaced. When resuming hot seat
   * the handover prompt is shown again.
   */
  private boolean restoreGame(boolean resume)
  {
    try
    {
      DataInputStream in=openSavedGame();
      super.readState(in,resume);
      gameState.reset();
      gameState.read(in);
      initPlayers();
      for(int seat=1; seat<4; seat++)
      {
        players[seat].read(in);
      }
      cursor=in.readInt();
      mode=in.readInt();
      selectedSlot=in.readInt();
      timer=in.readInt();
      lastTimer=in.readInt();
      TableScreen.inputFlags=in.readInt();
      pendingDir=in.readInt();
      byte count=in.readByte();
      ArrayUtil.clear(hand);
      for(int card=0; card<count; card++)
      {
        ArrayUtil.add(hand,in.readByte());
      }
      emptyStreak=in.readInt();
      if(resume&&GameState.isHotSeat())
      {
        closePrompt(true);
      }
      return true;
    } catch(Exception ex)
    {
      return false;
    }
  }
  public final void onCommand(int[] command)
  {
    if(command[0]==1&&command[1]==0)
    {
      showScreen(6);
      setActive(false);
    }
  }
  /**
   * With false, forces a redraw and relayout and, in a running hot-seat game, brings back the
   * handover prompt. With true, unwinds to and closes screen 6 if present, saves a running game
   * and refreshes the soft keys.
   */
  public final void setActive(boolean suspended)
  {
    super.setActive(suspended);
    if(!suspended)
    {
      dirty=true;
      layoutMenu();
      if(GameState.isHotSeat()&&inGame&&currentScreen()!=6)
      {
        closePrompt(false);
      }
    }
    if(suspended)
    {
      if(hasScreen(6))
      {
        returnTo(6);
      }
      if(currentScreen()==6)
      {
        closeScreen();
      }
      if(inGame)
      {
        saveGame();
      }
      if(softKeys!=null) softKeys.refresh();
    }
  }
  public final void onPause()
  {
    super.onPause();
  }
  /**
   * Clears progress; without level data only the stored settings and slot tables are dropped,
   * otherwise fresh slot tables are made and saved.
   */
  public final void resetGame()
  {
    resetState();
    if(levelData==null)
    {
      savedSettings=null;
      gameState.slotCounts=null;
      gameState.slotScores=null;
      return;
    }
    gameState.initSlots();
    saveState();
  }
  public final int getScreenType()
  {
    return 3;
  }
  /**
   * Builds the statistics dialog; page 0 has seven text rows, pages 1 and 2 only a title because
   * paintResults draws their charts. Percentages are 0 when no games or rounds exist.
   */
  public final void showStats(int page)
  {
    prepareOverlay();
    screenTime=0;
    resultMenu=new Menu();
    resultMenu.setup(1,7,0);
    String title=null;
    switch(page)
    {
      case 0:
        {
          title=DrawUtil.text(514);
          String row=DrawUtil.text(111);
          addStatRow(resultMenu,0,row,DrawUtil.text(113),Integer.toString(stats[0]));
          // 3 wins out of 8 games gives 3*100/8=37%.
          int wins=stats[0]==0?0:stats[1]*100/stats[0];
          addStatRow(resultMenu,1,row,DrawUtil.text(114),new StringBuffer().append(wins).append("%").toString());
          addStatRow(resultMenu,2,row,DrawUtil.text(115),Integer.toString(stats[2]));
          addStatRow(resultMenu,3,row,DrawUtil.text(116),Integer.toString(stats[3]));
          int clean=stats[7]==0?0:stats[8]*100/stats[7];
          addStatRow(resultMenu,4,row,DrawUtil.text(117),new StringBuffer().append(clean).append("%").toString());
          addStatRow(resultMenu,5,row,DrawUtil.text(118),Integer.toString(stats[9]));
          addStatRow(resultMenu,6,row,DrawUtil.text(119),Integer.toString(stats[10]));
          break;
        }
      case 1:
        title=DrawUtil.text(113);
        break;
      case 2:
        title=DrawUtil.text(120);
        break;
      default:
        break;
    }
    if(title!=null) resultMenu.setTitle(title,(Image)null,1);
    resultMenu.setPosition(previousScreen.centerX,previousScreen.centerY);
  }
  private static void addStatRow(Menu menu,int row,String pattern,String label,String value)
  {
    menu.setItem(row,1,DrawUtil.format(pattern,new String[] {label,value}),(Image[])null,0);
  }
  public final void setResultsCursor(int action,int key)
  {
    if(resultMenu==null) return;
    resultMenu.handleKey(key,action);
  }
  public final void scrollResults(int delta)
  {
    if(resultMenu==null) return;
    screenTime+=delta;
    resultMenu.tick(delta);
  }
  /**
   * Draws the menu and, once its 400 ms opening has passed, the chart for page 1 or 2 in the area
   * under the title.
   */
  public final void paintResults(Graphics graphics,int page)
  {
    if(resultMenu==null) return;
    painter.begin(graphics,DrawUtil.screenWidth(),DrawUtil.screenHeight());
    painter.drawMenuAt(resultMenu,0,3,screenTime,400);
    if(screenTime<400) return;
    int menuWidth=resultMenu.width;
    int menuHeight=resultMenu.height;
    int left=DrawUtil.screenWidth()-menuWidth>>1;
    int top=DrawUtil.screenHeight()-menuHeight>>1;
    int areaHeight=menuHeight-resultMenu.titleHeight;
    int areaTop=top+resultMenu.titleHeight;
    if(page==1)
    {
      int[] counts=new int[3];
      String[] names=new String[3];
      int count=0;
      // Only game kinds with at least one game become slices, in the order stats 4, 5, 6.
      if(stats[4]>0)
      {
        counts[0]=stats[4];
        names[0]=DrawUtil.text(26);
        count++;
      }
      if(stats[5]>0)
      {
        counts[count]=stats[5];
        names[count]=DrawUtil.text(31);
        count++;
      }
      if(stats[6]>0)
      {
        counts[count]=stats[6];
        names[count]=DrawUtil.text(27);
        count++;
      }
      int[] slices=new int[count];
      String[] sliceNames=new String[count];
      System.arraycopy(counts,0,slices,0,count);
      System.arraycopy(names,0,sliceNames,0,count);
      if(count>0)
      {
        int total=0;
        for(int slice=0; slice<count; slice++)
        {
          total+=slices[slice];
        }
        for(int slice=0; slice<count; slice++)
        {
          int percent=ArrayUtil.toFixed(100*slices[slice])/total;
          sliceNames[slice]=new StringBuffer().append(sliceNames[slice]).append(" ").append(ArrayUtil.formatFixed(percent+4096)).append("%")
                            .toString();
        }
      }
      drawRewardSheet(graphics,left,areaTop,menuWidth,areaHeight,slices,sliceNames);
      return;
    }
    if(page==2)
    {
      int[] samples;
      computeHistogram(samples=new int[10]);
      drawHistogram(graphics,left,areaTop+2+10,menuWidth-5,areaHeight-14,samples);
    }
  }
  /**
   * Tracks the largest value and a bucketed history. Each bucket sums stats[13] samples and
   * becomes their average when full. When bucket 20 would be needed, pairs are averaged into the
   * first ten buckets and the size doubles: the 21st sample at size 1 shrinks history to ten
   * averages, sets size 2 and goes into bucket 10.
   */
  public static void recordSample(int value)
  {
    stats[11]=ArrayUtil.max(value,stats[11]);
    int bucket;
    // when all 20 buckets are used, pairs are merged and each bucket covers twice as many samples
    if((bucket=stats[12]/stats[13])==20)
    {
      stats[13]<<=1;
      int from=0;
      int to=0;
      while(from<20)
      {
        history[to]=history[from]+history[from+1];
        history[to]>>=1;
        from+=2;
        to++;
      }
      for(int rest=10; rest<20; rest++)
      {
        history[rest]=0;
      }
      bucket>>=1;
    }
    history[bucket]+=value;
    stats[12]++;
    if(stats[12]%stats[13]==0)
    {
      history[bucket]/=stats[13];
    }
  }
  /**
   * Samples ten columns evenly over all recorded samples; with fewer than 10 samples the buckets
   * are copied as they are. A column in the last, partly filled bucket divides its raw sum by that
   * bucket's sample count: 25 samples at size 2 put column 9 in bucket 12, holding one sample.
   */
  private static void computeHistogram(int[] out)
  {
    ArrayUtil.fillInts(out,0);
    if(stats[12]<10)
    {
      System.arraycopy(history,0,out,0,stats[12]);
      return;
    }
    int count=stats[12];
    int perBucket=stats[13];
    for(int column=0; column<10; column++)
    {
      int sample=(column+1)*count/10-1;
      int value=history[sample/perBucket];
      if(sample/perBucket==count/perBucket) value/=count%perBucket;
      out[column]=value;
    }
  }
  private int countFilledSlots()
  {
    int filled=0;
    for(int slot=0; slot<4; slot++)
    {
      if(gameState.seats[slot]>=0) filled++;
    }
    return filled;
  }
  /**
   * Redraws the four seat images and menu entries 1 to 4: an occupied seat shows its portrait and
   * player number, an empty one a placeholder and text 37, and all entries after the first empty
   * seat are removed. The selection is restored and the soft keys updated afterwards.
   */
  private void refreshSlots()
  {
    Menu menu=menus[20];
    int selected=menu.selected;
    for(int slot=0; slot<4; slot++)
    {
      Image image=Assets.sprites[107+slot];
      painter.begin(image.getGraphics(),image.getWidth(),image.getHeight());
      String label;
      if(gameState.seats[slot]>=0&&gameState.seats[slot]<16)
      {
        TableScreen.drawImage(104,1+gameState.seats[slot],0,0);
        label=DrawUtil.format(DrawUtil.text(36),new String[] {Integer.toString(slot+1)});
      } else
      {
        TableScreen.drawImage(104,17,0,0);
        label=DrawUtil.text(37);
      }
      menu.setItem(slot+1,0,label,new Image[] {
              Assets.sprites[107+slot],Assets.sprites[107+slot],Assets.sprites[107+slot]}
            ,slot);
      if(gameState.seats[slot]<0)
      {
        slot++;
        for(; slot<4; slot++)
        {
          menu.removeItem(slot+1);
        }
      }
    }
    layoutMenu();
    menu.select(selected);
    updateOptions(0);
  }
  /**
   * Menu entry 0 is the start item, so entry n edits seat n-1.
   */
  private int getSlotCursor()
  {
    return menus[20].selected-1;
  }
  /**
   * Does nothing when the carousel cannot move. Otherwise starts a slide of one screen width
   * opposite to the step, keeps the previous reel for the transition and sets the caption; with
   * checkLock a locked character shows text 94 instead of its name.
   */
  private void selectTile(int[] positions,int step,boolean checkLock)
  {
    if(!ArrayUtil.moveBy(positions,step))
    {
      return;
    }
    TableScreen.pendingTurn=-step*width;
    TableScreen.animOffset=0;
    previousSprite=currentSprite;
    int index=ArrayUtil.position(positions);
    int character=gameState.characterAt(index);
    currentSprite=TableScreen.loadReel(levelData[character][0]);
    if(checkLock&&gameState.isLocked(index))
    {
      menus[currentScreen()].setItem(0,1,DrawUtil.text(94),(Image[])null,0);
    } else
    {
      menus[currentScreen()].setItem(0,1,labels[42+character],(Image[])null,0);
    }
    layoutMenu();
  }
  /**
   * Cycles the focused seat with wrap-around (0 with step -1 and four players gives 3) and
   * captions it with the player number in hot seat or the character name otherwise.
   */
  private void moveSlot(int step)
  {
    focusIndex=(focusIndex+step+GameState.playerCount)%GameState.playerCount;
    byte character=gameState.seats[focusIndex];
    String label;
    if(GameState.isHotSeat())
    {
      label=DrawUtil.format(DrawUtil.text(36),new String[] {Integer.toString(focusIndex+1)});
    } else
    {
      label=labels[8+character];
      if(labels[42+character]!=null)
      {
        label=DrawUtil.format(DrawUtil.text(111),new String[] {label,labels[42+character]});
      }
    }
    menus[27].setItem(0,1,label,(Image[])null,0);
    layoutMenu();
  }
  /**
   * Stops table animations if a game is running, configures a four-player game to 25 at round 1
   * and resets the tutorial position. From the menus the deal screen is pushed; during play the
   * stack is unwound to the table, which is then replaced.
   */
  private void startNewGame()
  {
    if(inGame) TableScreen.stopAnimations();
    GameState.configure(4,25,1,255);
    GameState.setRound(1);
    eventIndex=-1;
    if(currentScreen()<5)
    {
      showScreen(5);
      return;
    }
    returnTo(8);
    replaceScreen(5);
  }
  /**
   * Outside hot seat, gives each opponent the skill of its seat's character, or 0 for an empty
   * seat, then swaps in the table screen.
   */
  private void dealHands()
  {
    if(!GameState.isHotSeat())
    {
      for(int seat=1; seat<4; seat++)
      {
        int skill=0;
        if(gameState.seats[seat]>=0)
        {
          skill=levelData[gameState.seats[seat]][1];
        }
        players[seat].setSkill(skill);
      }
    }
    replaceScreen(8);
  }
  /**
   * Rebuilds the screen stack from the saved game; if that fails the snapshot is discarded and the
   * root menu shown.
   */
  private void restartGame()
  {
    int screen=currentScreen();
    clearState();
    if(restoreGame(true))
    {
      resetFlags();
      super.restoreStack(screen,currentScreen());
      refreshButtons();
      TableScreen.refresh();
      return;
    }
    savedGame=null;
    returnTo(0);
  }
  private void clearState()
  {
    pendingText=null;
    gameState.reset();
    gameState.chooseCharacter(-1);
  }
  private void resetFlags()
  {
    ArrayUtil.fillFlags(flagged,GameState.isHotSeat());
    flagged[0]=true;
    TableScreen.resetPortraits();
  }
  public final void endGame()
  {
    super.endGame();
    inGame=false;
  }
  /**
   * Hint -1 picks the shooter hint 14 or the sweeper hint 13; a shown hint is saved at once so its
   * bit persists.
   */
  private boolean tryShowHint(int hint)
  {
    String text=null;
    if(hint==-1)
    {
      int shooter;
      if((shooter=GameState.findShooter(gameState.taken))!=-1)
      {
        text=buildHint(14,(String)null);
      } else
      {
        int sweeper;
        if((sweeper=GameState.findSweeper(gameState.taken))!=-1)
        {
          text=buildHint(13,(String)null);
        }
      }
    } else
    {
      text=buildHint(hint,(String)null);
    }
    if(text!=null)
    {
      showMessage(text,0);
      saveState();
      return true;
    }
    return false;
  }
  /**
   * Returns prefix unchanged when the hint was shown before; otherwise sets its bit and returns
   * labels[72+hint], after prefix and a ### page break when one is given. Hint numbers must stay
   * below 32 to fit the int mask.
   */
  private String buildHint(int hint,String prefix)
  {
    int bit=1<<hint;
    if((shownHints&bit)!=0) return prefix;
    shownHints|=bit;
    String head;
    if(prefix!=null)
    {
      head=new StringBuffer().append(prefix).append("###").toString();
    } else
    {
      head="";
    }
    return new StringBuffer().append(head).append(labels[72+hint]).toString();
  }
  /**
   * Menu 18 is built once and reused; handleEvent closes screen 18 after 2000 ms.
   */
  private void showConfirm(boolean held)
  {
    Menu menu;
    if((menu=menus[18])==null)
    {
      menu=new Menu();
      menu.setup(2,1,3);
      menu.setSoftKey(1,0);
      menus[18]=menu;
    }
    menu.setItem(0,1,DrawUtil.text(held?38:39),(Image[])null,0);
    showScreen(18);
  }
  private void refreshButtons()
  {
    int label=GameState.isTutorial()?24:22;
    softKeys.setIcon(0,panels[1]);
    softKeys.setButton(actionKeySlot,0,DrawUtil.text(label),panels[0],0);
    softKeys.setPosition(previousScreen.centerX,previousScreen.centerY);
  }
  private void closeSlotView(boolean closeHelp)
  {
    closeScreen();
    TableScreen.inputFlags&=~6;
    if(closeHelp&&currentScreen()==24)
    {
      closeScreen();
    }
  }
  /**
   * Scrolls one line height per 300 ms while an arrow is held and carries the unused time: with
   * lineHeight 15 and 50 ms it moves 2 pixels and keeps 10 ms.
   */
  private void updateScroll(int delta)
  {
    scrollRemainder+=delta;
    int lines=scrollRemainder*TableScreen.lineHeight/300;
    scrollRemainder-=lines*300/TableScreen.lineHeight;
    if(scrollDir==2)
    {
      scrollPos-=lines;
    } else if(scrollDir==1)
      {
        scrollPos+=lines;
      }
    scrollPos=ArrayUtil.max(scrollPos,0);
    scrollPos=ArrayUtil.min(scrollPos,scrollMax-scrollTarget);
    if(TableScreen.popup!=null)
    {
      TableScreen.popup.tick(delta);
    }
  }
  /**
   * Edits the pass selection. 0 clears it; 1 puts the card under sortCursor back into the current
   * hand, re-sorts that hand and moves the cursor onto it; 2 puts all cards back; 3 moves the card
   * under the cursor into the selection; 4 commits the three cards through passCard. In the
   * tutorial, a commit missing any scripted card returns all of them and shows labels[105].
   */
  private void setSlotMode(int step)
  {
    if(step==0)
    {
      ArrayUtil.clear(hand);
      sortMode=false;
      sortCursor=0;
      return;
    }
    if(step==1)
    {
      int card=ArrayUtil.removeAt(hand,sortCursor);
      // Keeps sortCursor on a valid entry; an emptied selection leaves sort mode.
      if(sortCursor==ArrayUtil.size(hand))
      {
        sortCursor--;
      }
      if(sortCursor<0)
      {
        sortCursor=0;
        sortMode=false;
      }
      int player=gameState.currentPlayer();
      ArrayUtil.add(gameState.hands[player],card);
      ArrayUtil.sort(ArrayUtil.items(gameState.hands[player]),0,ArrayUtil.size(gameState.hands[player])-1);
      int index;
      if((index=ArrayUtil.indexOf(gameState.hands[player],0,card))!=-1)
      {
        cursor=index;
      }
      TableScreen.updateHand(false,false);
      return;
    }
    if(step==2)
    {
      while(ArrayUtil.size(hand)>0)
      {
        sortMode=true;
        setSlotMode(1);
      }
    } else
    {
      if(step==4)
      {
        if(GameState.isTutorial())
        {
          for(int pick=0; pick<3; pick++)
          {
            int card=presetData[1][pick];
            if(ArrayUtil.indexOf(hand,0,card)==-1)
            {
              setSlotMode(2);
              showMessage(labels[105],0);
              return;
            }
          }
        }
        for(int pick=0; pick<3; pick++)
        {
          int card=ArrayUtil.get(hand,pick);
          ArrayUtil.add(gameState.hands[gameState.currentPlayer()],card);
          gameState.passCard(gameState.currentPlayer(),card);
        }
        closeScreen();
        return;
      }
      if(step==3)
      {
        int previous=cursor;
        int before=ArrayUtil.size(hand);
        int card=ArrayUtil.removeAt(gameState.hands[gameState.currentPlayer()],cursor);
        // Taking the last card moves the cursor to the new last one.
        if(cursor==gameState.handSize(gameState.currentPlayer()))
        {
          cursor--;
        }
        ArrayUtil.add(hand,card);
        sortCursor=ArrayUtil.size(hand)-1;
        TableScreen.animatePick(before,previous);
        TableScreen.updateHand(false,false);
      }
    }
  }
  /**
   * Clears the sign bit so the result lies in 0..limit-1; limit must be positive.
   */
  public static int nextRandom(int limit)
  {
    return (random.nextInt()&0x7fffffff)%limit;
  }
}
