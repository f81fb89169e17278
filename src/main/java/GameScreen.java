/*
 * Runs a level as a state machine with codes 40 to 47: loading, play, game-over title drop, game
 * over, end picture, score table update, settlement panel and dialog. enterState does entry work
 * when state differs from prevState, then stores it in prevState. updateState, paintState and the
 * key handlers dispatch on prevState, so a state written mid-frame takes effect after the next
 * enterState. A play frame rebuilds the visible sprite list, ticks sprites and timers, steers the
 * character, resolves flows, hints, sprite movement and contact, then scrolls the camera. All
 * steps share the StageController units, whose map.selected slot is the character, and the camera
 * offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{

  /** 父画布，提供图片缓存、文本渲染器和全局游戏数据。 */
  GameCanvas game;

  private int pendingAction;
  /** 当前逻辑状态（40~47）。 */
  protected int state;
  /** 已进入的状态，用于判断状态是否发生切换。 */
  protected int prevState;
  /** 游戏模式：非负数为剧情关索引，-1 与 -2 为两种特殊模式。 */
  public int mode = 0;
  /** 关卡控制器，持有所有精灵与特效槽。 */
  public StageController map = null;
  /** 两侧边缘贴图。 */
  public Image sideImage = null;
  /** 平铺背景贴图，也用于结局画面。 */
  public Image tileImage = null;
  /** HUD 顶栏贴图。 */
  public Image topBarImage = null;
  /** 方向颠倒时角色头顶的云朵动画贴图。 */
  public Image cloudImage = null;
  /** 角色头像贴图，按状态分帧。 */
  public Image avatarImage = null;
  /** 按钮提示动画贴图，也用于眩晕动画。 */
  public Image buttonImage = null;
  /** 游戏结束标题贴图。 */
  public Image gameOverImage = null;
  /** 水流贴图。 */
  public Image waterImage = null;
  /** 结算面板的金币图标。 */
  public Image coinImage = null;
  /** 结算面板的符号图集。 */
  public Image symbolImage = null;
  /** 底部水面使用的贴图。 */
  public Image effectImage = null;
  /** 关卡交界处的贴图。 */
  public Image borderImage = null;
  /** 当前总分。 */
  public int score = 0;
  /** 每章奖励生命的分数阈值。 */
  public final int[] scoreThresholds = {2000, 6000, 15000, 30000, 50000};
  /** 每章是否还能通过分数获得奖励生命。 */
  public boolean[] thresholdLifePending = {false, false, false, false, false};
  /** 本次结算是否尚未奖励生命。 */
  public boolean lifeAwardPending = true;
  /** 玩家剩余生命数量。 */
  public byte lives = 0;
  /** 模式 -1 的入场提示是否尚未显示。 */
  public boolean noticePendingA = true;
  /** 模式 -2 的入场提示是否尚未显示。 */
  public boolean noticePendingB = true;
  /** 每个剧情关使用的背景编号。 */
  public byte[] stageBackgrounds =
  {
    0, 0, 3, 0, 0, 1,
    1, 1, 0, 2, 2, 0,
    3, 3, 3, 0, 4, 3,
    4, 4
  };
  /** 各剧情关的滚屏速度（十分之一像素/帧）。 */
  public byte[] stageScrollSpeeds =
  {
    20, 20, 20, 20, 20, 20,
    20, 20, 21, 22, 23, 24,
    26, 26, 28, 30, 30, 32,
    32, 35
  };
  /** 相机在世界坐标中的 X 偏移。 */
  public int cameraX = 0;
  /** 相机在世界坐标中的 Y 偏移。 */
  public int cameraY = 0;
  /** 当前滚屏速度（十分之一像素/帧）。 */
  public byte scrollSpeed = 10;
  /** 普通精灵的生成间隔（帧），模式 -2 中也影响生成概率。 */
  public short spawnInterval = 40;
  /** 模式 -2 中强化精灵的生成间隔（帧）。 */
  public short strongSpawnInterval = 40;
  /** 每次生成后继续追加生成的概率（百分比）。 */
  public byte spawnChance = 10;
  /** 模式 -2 中各精灵的存在时长计数。 */
  public short[] enemyTimers;
  /** 方向键状态：0 未按下，1 按下，2 被反方向键压制。四个方向依次为上/右/下/左。 */
  public byte[] keyStates = {0, 0, 0, 0};
  /** 当前视野内精灵的索引列表，以 -1 结尾。 */
  public int[] enemyOrder;
  /** 本帧可视精灵的数量，配合 enemyOrder 使用。 */
  public int visibleCount = 0;
  /** 角色的水平速度（像素/帧）。 */
  public int steerX = 0;
  /** 角色的垂直速度，向上为负。 */
  public int velocityY = 0;
  public final byte spriteKind;
  /** 角色受击后的无敌计时，期间不再扣血并闪烁。 */
  public byte hitCooldown;
  /** 方向颠倒状态的剩余帧数。 */
  public byte reverseTimer;
  /** 眩晕状态的剩余持续时间。 */
  public byte stunTimer;
  /** 护盾剩余帧数，期间不会持续掉血。 */
  public short shieldTimer;
  /** 眩晕累计计数器，用于周期性扣血逻辑。 */
  public byte stunCounter;
  /** HUD 生命条上最近损失部分的宽度。 */
  public byte damageFlash;
  /** 游戏结束标题的下落速度。 */
  public byte titleSpeed;
  /** 游戏结束标题的 Y 坐标。 */
  public short titleY;
  /** 当前水面的显示高度。 */
  public short waterHeight;
  /** 水面的目标高度。 */
  public short waterTarget;
  /** 水面贴图编号，-1 表示无。 */
  public byte waterKind;
  /** 本关水位变化点的数量。 */
  public byte waterPointCount;
  /** 各水位变化点触发时的相机 Y 坐标，-1 表示已触发。 */
  public short[] waterPointY;
  /** 各水位变化点的水面高度（屏幕高度的百分比）。 */
  public short[] waterPointHeights;
  /** 水流动画计数器。 */
  public int tickCounter;
  /** 水流带数量。 */
  public byte flowCount;
  /** 水流带的 Y 坐标。 */
  public short[] flowY;
  /** 水流带的高度。 */
  public short[] flowHeight;
  /** 水流方向：1 向右推，其余向左推。 */
  public byte[] flowDirection;
  /** 剧情提示触发点数量。 */
  public byte hintCount;
  /** 提示触发点的 Y 坐标；<=0 表示已触发。 */
  public short[] hintY;
  /** 提示文本索引。 */
  public byte[] hintLine;
  /** 三类收集物（类型 10、11、16）的拾取数量。 */
  byte killCountA;
  /**
   * Counts category-2 pickups of type 11; settlement compares it with killThresholdB to decide the
   * second bonus.
   */
  byte killCountB;
  /**
   * Counts category-2 pickups of type 16; settlement compares it with killThresholdC to decide the
   * third bonus.
   */
  byte killCountC;
  /** 第一类收集物的目标数量，0 表示未启用。 */
  byte killThresholdA;
  /** 第二类收集物的目标数量，0 表示未启用。 */
  byte killThresholdB;
  /** 第三类收集物的目标数量，0 表示未启用。 */
  byte killThresholdC;
  /** 本关是否未被精灵伤害过。 */
  boolean unhurt;
  /** 结算是否已执行过，避免重复加载地图。 */
  boolean settled;
  /** 加载阶段的节拍计数，控制进度条与分步加载。 */
  byte loadTick;
  /** 结算时尚未计入总分的奖励分。 */
  int bonusScore;
  /**
   * Score at the moment settlement began, before any bonus points were counted in.
   */
  int startScore;
  /** 本帧是否已被水流或推力推动。 */
  boolean pushedThisFrame;

  /**
   * Fills each per-level table with a five-entry zeroed array, so a stage has room for five water
   * points, five flow bands and five hints; the loops that read them stop at waterPointCount,
   * flowCount and hintCount. The six pictures used in every level are loaded here through the
   * shared cache and kept until releaseImages, while stage-specific pictures are loaded at loading
   * tick 19. resetState comes last so that the first enterState call starts loading.
   */
  public GameScreen(GameCanvas game)
  {
    this.spriteKind = 20;
    this.hitCooldown = 0;
    this.reverseTimer = 0;
    this.stunTimer = 0;
    this.shieldTimer = 0;
    this.stunCounter = 0;
    this.damageFlash = 0;
    this.titleSpeed = 0;
    this.titleY = 0;
    this.waterHeight = 0;
    this.waterTarget = 0;
    // -1 means no water picture; updateLoading resets it to -1 at tick 0 and, when it holds a
    // value above -1 at tick 19, uses it to index GameConstants.waterImageNames.
    this.waterKind = -1;
    this.waterPointCount = 0;
    this.waterPointY = new short[]
    {
      0, 0, 0, 0, 0
    };
    this.waterPointHeights = new short[]
    {
      0, 0, 0, 0, 0
    };
    this.tickCounter = 0;
    this.flowCount = 0;
    this.flowY = new short[]
    {
      0, 0, 0, 0, 0
    };
    this.flowHeight = new short[]
    {
      0, 0, 0, 0, 0
    };
    this.flowDirection = new byte[]
    {
      0, 0, 0, 0, 0
    };
    this.hintCount = 0;
    this.hintY = new short[]
    {
      0, 0, 0, 0, 0
    };
    this.hintLine = new byte[]
    {
      0, 0, 0, 0, 0
    };
    this.killCountA = 0;
    this.killCountB = 0;
    this.killCountC = 0;
    this.killThresholdA = 0;
    this.killThresholdB = 0;
    this.killThresholdC = 0;
    this.unhurt = false;
    this.settled = false;
    this.loadTick = 0;
    this.bonusScore = 0;
    this.startScore = 0;
    this.pushedThisFrame = false;
    this.game = game;
    this.topBarImage = GameCanvas.imageCache.loadImage("qicao");
    this.cloudImage = GameCanvas.imageCache.loadImage("yun");
    this.buttonImage = GameCanvas.imageCache.loadImage("anniu");
    this.gameOverImage = GameCanvas.imageCache.loadImage("gameover");
    this.waterImage = GameCanvas.imageCache.loadImage("shuiliu");
    this.avatarImage = GameCanvas.imageCache.loadImage("touxiang");
    this.resetState();
  }

  /**
   * 重置状态机到初始加载状态，并清空各计时器。
   */
  public void resetState()
  {
    // -1 matches no state code, so the next enterState sees a change and runs enterLoading even
    // when state was already 40.
    this.prevState = -1;
    this.state = 40;
    this.hitCooldown = 0;
    this.reverseTimer = 0;
    this.stunTimer = 0;
    this.shieldTimer = 0;
    this.stunCounter = 0;
    this.damageFlash = 0;
  }

  /**
   * 释放主要贴图。
   */
  public void releaseImages()
  {
    // Only the six pictures loaded by the constructor are dropped; the stage pictures (sideImage,
    // tileImage, effectImage, borderImage) and the settlement panel pictures keep their
    // references.
    this.topBarImage = null;
    this.cloudImage = null;
    this.buttonImage = null;
    this.gameOverImage = null;
    this.waterImage = null;
    this.avatarImage = null;
  }

  /**
   * 根据 state 变更调用一次性初始化。
   *
   * 每次状态真正切换后仅执行一次。
   */
  public void enterState()
  {
    // Entry work runs once per change: while state equals prevState this returns before the
    // switch, so a state that lasts many frames does nothing here after its first frame.
    if (this.state == this.prevState)
    {
      return;
    }

    switch (this.state)
    {
      case 40:
        this.enterLoading();
        break;
      case 41:
        this.enterPlay();
        break;
      case 42:
        this.startTitleDrop();
        break;
      case 43:
        this.enterGameOver();
        break;
      case 44:
        this.loadEndImage();
        break;
      case 45:
        this.enterRank();
        break;
      case 46:
        this.enterSettlement();
        break;
      case 47:
        this.startDialog();
    }

    // prevState takes whatever `state` holds after the handler ran. enterPlay can move
    // state to 47 and set up the dialog itself. In that case prevState becomes 47 at once, and
    // startDialog is not run a second time.
    this.prevState = this.state;
  }

  /**
   * 针对 prevState 执行每帧逻辑。
   *
   * 与 enterState 区分的是即便状态未切换也要持续推进的逻辑。
   */
  public void updateState()
  {
    // Dispatches on prevState rather than state: a handler that sets state, such as a hint opening
    // the dialog or a goal starting settlement, keeps running the old state's step until
    // enterState picks up the change.
    switch (this.prevState)
    {
      case 40:
        this.updateLoading();
        break;
      case 41:
        this.updateWorld();
        break;
      case 42:
        this.updateTitleDrop();
        break;
      case 43:
        this.updateGameOver();
        break;
      case 44:
        this.updateEnd();
        break;
      case 45:
        // State 45 has no separate update; saveScore is its per-frame step, and every call ends by
        // setting GameCanvas.nextState, either to -9 after inserting a table entry or to -4.
        this.saveScore();
        break;
      case 46:
        this.updateSettlement();
        break;
      case 47:
        this.updateDialog();
    }

  }

  /**
   * 依据当前状态绘制对应画面。
   */
  public void paintState(Graphics g)
  {
    // Painting also follows prevState, so a frame drawn between a state write and the next
    // enterState still shows the old screen.
    switch (this.prevState)
    {
      case 40:
        this.paintLoading(g);
        break;
      case 41:
        this.paintBackground(g);
        break;
      case 42:
        this.paintTitleDrop(g);
        break;
      case 43:
        this.paintGameOver(g);
        break;
      case 44:
        this.paintEnd(g);
        break;
      case 45:
        this.paintRank(g);
        break;
      case 46:
        this.paintSettlement(g);
        break;
      case 47:
        this.paintDialog(g);
    }

  }

  /**
   * 输入入口：分发到具体状态的处理函数。
   */
  public void keyPressed(int keyCode)
  {
    // Key codes reach the handler of the entered state; the loading, title-drop and score-table
    // handlers are empty, so those states ignore keys.
    switch (this.prevState)
    {
      case 40:
        this.onLoadingKey(keyCode);
        break;
      case 41:
        this.onPlayKey(keyCode);
        break;
      case 42:
        this.onTitleDropKey(keyCode);
        break;
      case 43:
        this.handleGameOverKey(keyCode);
        break;
      case 44:
        this.handleEndKey(keyCode);
        break;
      case 45:
        this.onRankKey(keyCode);
        break;
      case 46:
        this.onSettlementKey(keyCode);
        break;
      case 47:
        this.onDialogKey(keyCode);
    }

  }

  /**
   * 按键松开事件同样需要按照状态拆分处理。
   */
  public void keyReleased(int keyCode)
  {
    switch (this.prevState)
    {
      case 40:
        this.onLoadingKeyRelease(keyCode);
        break;
      case 41:
        // Only the play state reacts to releases; that is where a key suppressed by its opposite
        // direction becomes active again.
        this.releaseDirectionKey(keyCode);
        break;
      case 42:
        this.onTitleDropKeyRelease(keyCode);
        break;
      case 43:
        this.onGameOverKeyRelease(keyCode);
        break;
      case 44:
        this.onEndKeyRelease(keyCode);
        break;
      case 45:
        this.onRankKeyRelease(keyCode);
        break;
      case 46:
        this.onSettlementKeyRelease(keyCode);
        break;
      case 47:
        this.onDialogKeyRelease(keyCode);
    }

  }

  /**
   * 若开启了声音且音乐未在播放，则从头循环播放背景音乐。
   */
  void playStageMusic()
  {
    // soundOn is set before the calls, so the entry handlers that call this (play, title drop,
    // game over, settlement, dialog) start the track only once, and a volume of zero leaves music
    // off. handleGameOverKey and finishLevel clear soundOn when they stop the music, so the next
    // call here restarts the track from position zero.
    if (this.game.volume > 0 && !this.game.soundOn)
    {
      this.game.soundOn = true;
      GameCanvas.sound.select(1);
      GameCanvas.sound.seekTo(0L);
      GameCanvas.sound.play(-1);
    }
  }

  /**
   * 进入运行状态：清空按键；若有退出请求则返回菜单，否则播放音乐，并在特殊模式首次进入时显示提示。
   */
  public void enterPlay()
  {
    // Clearing all four directions on every entry to play means a key still held when a dialog
    // closed or loading ended does not keep steering.
    for (int i = 0; i < 4; ++i)
    {
      this.keyStates[i] = 0;
    }

    // A pending exit request leaves play at once through canvas state -4 with selection 1, the
    // same values the back key sets in onPlayKey; the flag is cleared first so it fires only once.
    if (this.game.exitPending)
    {
      this.game.exitPending = false;
      this.game.selection = 1;
      GameCanvas.nextState = -4;
      return;
    }

    this.playStageMusic();
    // Each special mode shows its notice on the first entry only, because nothing in this class
    // sets noticePendingA or noticePendingB back to true. spawnEnemies runs first so the visible
    // sprite list is filled for the world drawn behind the notice.
    if (this.mode == -1 && this.noticePendingA)
    {
      this.spawnEnemies();
      this.game.textRenderer.setSize(152, 60);
      this.game.textRenderer.setText(GameStrings.storyLines[18]);
      this.game.textRenderer.setFont(this.game.font);
      this.state = 47;
      this.startDialog();
      this.noticePendingA = false;
    } else if (this.mode == -2 && this.noticePendingB)
    {
      this.spawnEnemies();
      this.game.textRenderer.setSize(152, 60);
      this.game.textRenderer.setText(GameStrings.storyLines[19]);
      this.game.textRenderer.setFont(this.game.font);
      this.state = 47;
      this.startDialog();
      this.noticePendingB = false;
    }

  }

  /**
   * 每帧更新玩家、精灵和相机。
   */
  private void updateWorld()
  {
    // Cleared first because the flow bands in checkCollisions and the push sprites in
    // interactSprite both test it, which limits the character to one push source per frame.
    this.pushedThisFrame = false;
    // spawnEnemies must run before updateSprites: it refreshes enemyOrder and visibleCount, which
    // every later step of the frame iterates.
    this.spawnEnemies();
    this.updateSprites();
    // updateWorld is reached with prevState 41, 42, 43 or 46, and only 41 steers, resolves contact
    // and scrolls. In settlement (46) the character sinks 6 px per frame until it is 30 px below
    // the screen bottom at cameraY + 238; after that, as in states 42 and 43, only updateEnemyAI
    // runs, so sprites keep moving behind the title or panel.
    if (this.prevState != 43 && this.prevState != 42 && this.prevState != 46)
    {
      this.updateSteering();
      this.checkCollisions();
      this.updateCamera();
      // Status 7 is the dead character. This extra non-collecting contact pass runs after
      // updateCamera, which may have pushed the character down to the water line, so blocking
      // sprites move it back out.
      if (this.map.units[this.map.selected].status != 7)
      {
        this.interactSprite(this.map.selected, false);
      }
    } else if (this.prevState == 46 && this.map.units[this.map.selected].originY < this.cameraY + 208 + 30)
    {
      this.map.units[this.map.selected].originY += 6;
    } else
    {
      this.updateEnemyAI();
    }

    // 角色被挤出屏幕顶部时直接死亡
    if (this.cameraY + 5 + this.waterHeight > this.map.units[this.map.selected].originY)
    {
      // Source -2 with -10000 is doubled by applyDamage to -20000; it also clears hitCooldown so
      // the hit is not ignored, and skips the extra-life branch, so being crushed can never be
      // absorbed by a spare life. The 5 px margin lies inside the 10 px floor that updateCamera
      // enforces, so it trips only when the character ends above that floor after the camera step
      // or when the camera step did not run.
      this.applyDamage(this.map.selected, -2, -10000);
    }

  }

  /**
   * 绘制游戏画面；运行状态下在特定全局状态时叠加图标。
   */
  public void paintBackground(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    g.setColor(0xff0000);
    this.paintWorld(g);
    // The soft-key icon is added only while this screen is in play and the canvas reports state
    // -5; the other states that reuse this painter draw their own overlays afterwards.
    if (this.prevState == 41)
    {
      if (GameCanvas.currentState == -5)
      {
        GraphicsUtil.drawSoftKeyIcon(g, this.game.symbolImage, 1);
      }
    }
  }

  /**
   * 按世界坐标绘制矩形边框。
   */
  public void drawBox(Graphics g, int[] rect)
  {
    // rect is {x, y, width, height} in world coordinates; subtracting the camera offset turns its
    // corner into screen coordinates, and the clip is reset to the full screen first so an earlier
    // sprite clip cannot hide the box.
    g.setClip(0, 0, 176, 208);
    g.setColor(0xff0000);
    g.drawRect(rect[0] - this.cameraX, rect[1] - this.cameraY, rect[2], rect[3]);
  }

  /**
   * 绘制世界对象：背景、精灵、水面、侧边、特效、水流带和关卡交界。
   */
  public void paintWorld(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    // Mode -2 draws one large picture moved by both camera axes. Other modes tile the picture
    // vertically at a quarter of the scroll speed: with a 64 px tile and cameraY 300, 300 % 256 =
    // 44 and 44 / 4 = 11, so tiles start at -11, 53, 117 and so on, and 208 / 64 + 2 = 5 tiles
    // cover the screen. Taking the modulo over four tile heights before dividing keeps the offset
    // inside one tile.
    if (this.mode == -2)
    {
      g.drawImage(this.tileImage, 0 - this.cameraX, -this.cameraY, 0);
    } else
    {
      for (int i = 0; i < 208 / this.tileImage.getHeight() + 2; ++i)
      {
        g.drawImage(this.tileImage, 0 - this.cameraX, i * this.tileImage.getHeight() - this.cameraY % (this.tileImage.getHeight() * 4) / 4, 0);
      }
    }

    // A dead character (status 7) is drawn before the other sprites so it lies beneath them; a
    // living one is drawn after them.
    if (this.map.units[this.map.selected].status == 7)
    {
      this.map.units[this.map.selected].paint(g, this.cameraX, this.cameraY);
    }

    for (int i = 0; i < this.visibleCount; ++i)
    {
      // In mode -2 a sprite whose age in enemyTimers passes 180 frames is drawn one frame in
      // three, a flicker before spawnEnemies starts removing sprites older than 200 that sit at
      // their home point.
      if (this.enemyOrder[i] != this.map.selected && this.map.units[this.enemyOrder[i]].status != 0)
      {
        if (this.mode != -2)
        {
          this.map.units[this.enemyOrder[i]].paint(g, this.cameraX, this.cameraY);
        } else if (this.enemyTimers[this.enemyOrder[i]] > 180)
        {
          if (GameCanvas.frameCounter % 3 == 0)
          {
            this.map.units[this.enemyOrder[i]].paint(g, this.cameraX, this.cameraY);
          }
        } else
        {
          this.map.units[this.enemyOrder[i]].paint(g, this.cameraX, this.cameraY);
        }
      }
    }

    if (this.map.units[this.map.selected].status != 7 && this.map.units[this.map.selected].status != 0)
    {
      // Drawn only on even hitCooldown values, so the character blinks during the 20-frame
      // cooldown that applyDamage sets after a hit.
      if (this.hitCooldown % 2 == 0)
      {
        this.map.units[this.map.selected].paint(g, this.cameraX, this.cameraY);
      }

      // The cloud shows for the whole reverse period but blinks in its last seven frames, where
      // only odd counts draw. Its 24 px frames are chosen by frameCounter % 3 and placed in a 24
      // by 24 box 30 px above the character's origin.
      if (this.reverseTimer > 0 && (this.reverseTimer >= 8 || this.reverseTimer % 2 != 0))
      {
        g.setClip(this.map.units[this.map.selected].originX - this.cameraX - 12, this.map.units[this.map.selected].originY - this.cameraY - 30, 24, 24);
        g.drawImage(this.cloudImage, this.map.units[this.map.selected].originX - this.cameraX - 12 - GameCanvas.frameCounter % 3 * 24, this.map.units[this.map.selected].originY - this.cameraY - 30, 0);
      }

      // The stun icon takes priority over the shield icon and alternates two 16 px frames from
      // buttonImage; the shield icon is the 22 by 16 part of game.symbolImage that starts 96 px
      // in.
      if (this.stunTimer > 0)
      {
        g.setClip(this.map.units[this.map.selected].originX - this.cameraX - 8, this.map.units[this.map.selected].originY - this.cameraY - 35, 16, 24);
        g.drawImage(this.buttonImage, this.map.units[this.map.selected].originX - this.cameraX - 8 - GameCanvas.frameCounter % 2 * 16, this.map.units[this.map.selected].originY - this.cameraY - 35, 0);
      } else if (this.shieldTimer > 0)
      {
        g.setClip(this.map.units[this.map.selected].originX - this.cameraX - 12, this.map.units[this.map.selected].originY - this.cameraY - 2, 22, 16);
        g.drawImage(this.game.symbolImage, this.map.units[this.map.selected].originX - this.cameraX - 12 - 96, this.map.units[this.map.selected].originY - this.cameraY - 2, 0);
      }
    }

    if (this.waterHeight > 0)
    {
      // frame runs 0, 0, 1, 1 with the frame counter, but only water kind 1 animates; every other
      // kind keeps frame 0.
      int frame = GameCanvas.frameCounter % 4 / 2;
      if (this.waterKind != 1)
      {
        frame = 0;
      }

      // The top strip of the water is 48 px drawn at waterHeight - 44. Once waterHeight is above
      // 44, whole 32 px rows fill the space above it. For example, waterHeight 110 gives
      // (66 / 32) + 1 = 3 rows.
      if (this.waterHeight > 44)
      {
        for (int row = 0; row < (this.waterHeight - 44) / 32 + 1; ++row)
        {
          // Columns start at -cameraX % 32 so the water tiles stay fixed to the world while the
          // camera moves sideways; seven 32 px columns cover the 176 px width plus a partial tile.
          for (int col = 0; col < 7; ++col)
          {
            g.setClip(-this.cameraX % 32 + col * 32, this.waterHeight - 44 - 32 * (row + 1), 32, 32);
            g.drawImage(this.effectImage, -this.cameraX % 32 + col * 32 - 32 * frame, this.waterHeight - 44 - 32 * (row + 1), 0);
          }
        }
      }

      // The 48 px top strip starts at waterHeight - 44, so its lower edge lies 4 px below the
      // water height measured from the screen top.
      for (int col = 0; col < 7; ++col)
      {
        g.setClip(-this.cameraX % 32 + col * 32, this.waterHeight - 44, 32, 48);
        g.drawImage(this.effectImage, -this.cameraX % 32 + col * 32 - 32 * frame, this.waterHeight - 44, 0);
      }
    }

    if (this.sideImage != null)
    {
      // Side strips mark world x 0 to 24 and 216 to 240. The left one is visible only while
      // cameraX is under 24; the right one, clipped at 216 - cameraX, enters the screen only when
      // that is below 176, that is when cameraX exceeds 40. Unlike the tiled background, the
      // strips scroll at the full camera speed.
      if (this.cameraX < 24)
      {
        g.setClip(0 - this.cameraX, 0, 24, 208);

        for (int i = 0; i < 208 / this.sideImage.getHeight() + 2; ++i)
        {
          g.drawImage(this.sideImage, 0 - this.cameraX, i * this.sideImage.getHeight() - this.cameraY % this.sideImage.getHeight(), 0);
        }
      }

      if (this.cameraX > 40)
      {
        g.setClip(216 - this.cameraX, 0, 24, 208);

        for (int i = 0; i < 208 / this.sideImage.getHeight() + 2; ++i)
        {
          // The picture is drawn 24 px left of the clip, so the right strip shows the 24 px of
          // sideImage that start 24 px in, while the left strip shows its first 24 px.
          g.drawImage(this.sideImage, 216 - this.cameraX - 24, i * this.sideImage.getHeight() - this.cameraY % this.sideImage.getHeight(), 0);
        }
      }
    }

    for (int i = 0; i < 6; ++i)
    {
      // Mode 0 marks a free effect slot, the same test addEffect, addText and addEffectAt use when
      // they look for room.
      if (this.map.effects[i].mode != 0)
      {
        this.map.effects[i].render(g, this.cameraX, this.cameraY);
      }
    }

    // tickCounter drives the flow animation and advances only while the canvas is in state -5
    // during play or settlement, so the bands freeze in every other state; it wraps to 0 after
    // 4000.
    if (GameCanvas.currentState == -5 && (this.prevState == 41 || this.prevState == 46))
    {
      if (this.tickCounter < 4000)
      {
        ++this.tickCounter;
      } else
      {
        this.tickCounter = 0;
      }
    }

    for (int i = 0; i < this.flowCount; ++i)
    {
      // A band is drawn only when its y range meets the screen's y range; both rectangles share x
      // 0 and width 20, so only the vertical overlap decides.
      if (GraphicsUtil.collides(new int[]
      {
        0, this.cameraY, 20, 208
      }, new int[]
      {
        0, this.flowY[i], 20, this.flowHeight[i]
      }) == 1)
      {
        // Each band is drawn as rows of 32 px (a 70 px band gives 70 / 32 + 1 = 3 rows) with a
        // streak every 40 px. The streak moves 2 px per tick over 20 ticks, exactly one 40 px
        // spacing, so the pattern repeats without a jump; direction 1 moves it right and any other
        // value left. Its two 8 px frames alternate every two ticks through tickCounter % 4 / 2,
        // and anchor 20 is TOP | LEFT.
        for (int row = 0; row < this.flowHeight[i] / 32 + 1; ++row)
        {
          for (int col = 0; col < 7; ++col)
          {
            if (this.flowDirection[i] == 1)
            {
              // The last row of a band is clipped to the remainder, flowHeight % 32. This keeps
              // the drawing from running past the band's end.
              if (row == this.flowHeight[i] / 32)
              {
                g.setClip(this.tickCounter % 20 * 2 + col * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + row * 32, 8, this.flowHeight[i] % 32);
              } else
              {
                g.setClip(this.tickCounter % 20 * 2 + col * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + row * 32, 8, 32);
              }

              g.drawImage(this.waterImage, this.tickCounter % 20 * 2 + col * 40 - this.cameraX - 8 - 8 * (this.tickCounter % 4 / 2), this.flowY[i] - this.cameraY + row * 32, 20);
            } else
            {
              if (row == this.flowHeight[i] / 32)
              {
                g.setClip(40 - this.tickCounter % 20 * 2 + col * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + row * 32, 8, this.flowHeight[i] % 32);
              } else
              {
                g.setClip(40 - this.tickCounter % 20 * 2 + col * 40 - this.cameraX - 8, this.flowY[i] - this.cameraY + row * 32, 8, 32);
              }

              g.drawImage(this.waterImage, 40 - this.tickCounter % 20 * 2 + col * 40 - this.cameraX - 8 - 8 * (this.tickCounter % 4 / 2), this.flowY[i] - this.cameraY + row * 32, 20);
            }
          }
        }
      }
    }

    // The border strip sits 30 px above the stage end at mapHeight * 16. It is drawn once that
    // point is within 32 px below the screen.
    if (this.cameraY > this.map.mapHeight * 16 - 208 - 32 && this.borderImage != null)
    {
      g.setClip(0, this.map.mapHeight * 16 - 30 - this.cameraY, 176, 32);
      g.drawImage(this.borderImage, -this.cameraX, this.map.mapHeight * 16 - 30 - this.cameraY, 0);
    }

    // The HUD is painted last so it stays above water, strips, effects and flow bands.
    this.paintHud(g);
  }

  /**
   * 绘制 HUD：得分、头像、生命条以及剩余生命。
   */
  public void paintHud(Graphics g)
  {
    // The score is right-aligned at x 174 using 11 by 15 digit glyphs.
    this.drawNumber(g, this.game.numberImage, 174, 2, this.score, 11, 15);
    int avatarFrame = 0;
    g.setClip(0, 0, 176, 208);
    g.drawImage(this.topBarImage, 32, 0, 0);
    // Low health means under 25 percent in integer terms: slot 240 of maxHp 1000 gives 24 and
    // triggers it, 250 gives 25 and does not. While low and alive the bar blinks every other
    // frame, and for four frames in every eight a health figure (slot / 10), red marks beside the
    // bar and a warning icon above the character appear; the avatar uses frame 3, the same frame
    // as death.
    if (100 * this.map.units[this.map.selected].slot / this.map.units[this.map.selected].maxHp < 25 && this.map.units[this.map.selected].status != 7)
    {
      if (GameCanvas.frameCounter % 2 == 0)
      {
        this.paintEnergyBar(g);
      }

      if (GameCanvas.frameCounter % 8 / 4 == 0 && this.map.units[this.map.selected].status > 0)
      {
        GraphicsUtil.drawOutlinedString(g, "" + this.map.units[this.map.selected].slot / 10, this.map.units[this.map.selected].originX - this.cameraX, this.map.units[this.map.selected].originY - 25 - this.cameraY, 17, 16777215, 0);
        g.setColor(0xff0000);
        g.fillRect(86, 1, 4, 6);
        g.fillRect(85, 2, 1, 4);
        g.fillRect(90, 2, 1, 4);
        g.fillRect(86, 12, 4, 6);
        g.fillRect(85, 13, 1, 4);
        g.fillRect(90, 13, 1, 4);
        g.setClip(this.map.units[this.map.selected].originX - this.cameraX - 8, this.map.units[this.map.selected].originY - this.cameraY - 12, 16, 16);
        g.drawImage(this.game.symbolImage, this.map.units[this.map.selected].originX - this.cameraX - 8 - 80, this.map.units[this.map.selected].originY - this.cameraY - 12, 0);
      }

      avatarFrame = 3;
    } else
    {
      this.paintEnergyBar(g);
      // Avatar priority outside low health is dead (frame 3), then hit cooldown (frame 1), then
      // reversed or stunned (frame 2), otherwise frame 0.
      if (this.map.units[this.map.selected].status == 7)
      {
        avatarFrame = 3;
      } else if (this.hitCooldown != 0)
      {
        avatarFrame = 1;
      } else if (this.reverseTimer > 0 || this.stunTimer > 0)
      {
        avatarFrame = 2;
      }

    }

    // Avatar frames are 36 px wide and chosen by shifting the picture left by 36 px per frame
    // inside a 36 by 32 clip.
    g.setClip(0, 0, 36, 32);
    g.drawImage(this.avatarImage, -avatarFrame * 36, 0, 0);

    // One 16 px life icon per remaining life, starting at x 40, taken from game.symbolImage 120 px
    // in.
    for (int i = 0; i < this.lives; ++i)
    {
      g.setClip(40 + 16 * i, 17, 16, 16);
      g.drawImage(this.game.symbolImage, 40 + 16 * i - 120, 17, 0);
    }

  }

  /**
   * 绘制头像旁的生命条。
   */
  public void paintEnergyBar(Graphics g)
  {
    // Bar length is 44 * slot / maxHp: slot 500 of 1000 gives 22 px. A 1 px highlight row and a 2
    // px body row change colour while a shield is active. The damageFlash segment follows the
    // bar's end in a third colour; a 200 point loss on maxHp 1000 sets it to 44 * 200 / 1000 = 8
    // px, and updateSprites shrinks it by 1 px per frame.
    if (this.shieldTimer > 0)
    {
      g.setColor(16776960);
    } else
    {
      g.setColor(4258040);
    }

    g.fillRect(36, 8, 44 * this.map.units[this.map.selected].slot / this.map.units[this.map.selected].maxHp, 1);
    if (this.shieldTimer > 0)
    {
      g.setColor(16777195);
    } else
    {
      g.setColor(4241656);
    }

    g.fillRect(36, 9, 44 * this.map.units[this.map.selected].slot / this.map.units[this.map.selected].maxHp, 2);
    g.setColor(9778492);
    g.fillRect(36 + 44 * this.map.units[this.map.selected].slot / this.map.units[this.map.selected].maxHp, 8, this.damageFlash, 3);
  }

  /**
   * 运行状态下的方向键与返回键处理；眩晕时按键会缩短眩晕时间。
   */
  private void onPlayKey(int keyCode)
  {
    // Direction keys count only when not stunned. Codes 2, 4, 6 and 8 set up, left, right and
    // down; pressing one while its opposite is held marks the opposite 2 so the newer key wins,
    // and releaseDirectionKey later turns that 2 back into 1.
    if (this.stunTimer < 1)
    {
      switch (keyCode)
      {
        case 2:
          this.keyStates[0] = 1;
          if (this.keyStates[2] != 0)
          {
            this.keyStates[2] = 2;
          }
          break;
        case 4:
          this.keyStates[3] = 1;
          if (this.keyStates[1] != 0)
          {
            this.keyStates[1] = 2;
          }
          break;
        case 6:
          this.keyStates[1] = 1;
          if (this.keyStates[3] != 0)
          {
            this.keyStates[3] = 2;
          }
          break;
        case 8:
          this.keyStates[2] = 1;
          if (this.keyStates[0] != 0)
          {
            this.keyStates[0] = 2;
          }
      }
    }

    // Every key press while stunned, the back key included, takes 2 off stunTimer, and this is the
    // only place in this class that lowers it, so tapping is what ends a stun. The byte can go
    // below zero (1 becomes -1); every test uses > 0 or < 1, so any non-positive value means not
    // stunned.
    if (this.stunTimer > 0)
    {
      this.stunTimer -= 2;
    }

    // 返回键：清空按键并回到菜单
    if (keyCode == 10)
    {
      // The back key works even while stunned; clearing the keys keeps a held direction from
      // carrying over when play resumes.
      for (int i = 0; i < 4; ++i)
      {
        this.keyStates[i] = 0;
      }

      this.game.selection = 1;
      GameCanvas.nextState = -4;
    }

  }

  /**
   * 方向键释放回调，恢复被压制的反方向键。
   */
  private void releaseDirectionKey(int keyCode)
  {
    // Releasing a key clears it and, if its opposite was suppressed, restores the opposite: hold
    // left, press right (left becomes 2), release right, and left is 1 again so the character
    // resumes moving left.
    switch (keyCode)
    {
      case 2:
        this.keyStates[0] = 0;
        if (this.keyStates[2] == 2)
        {
          this.keyStates[2] = 1;
        }
        break;
      case 4:
        this.keyStates[3] = 0;
        if (this.keyStates[1] == 2)
        {
          this.keyStates[1] = 1;
        }
        break;
      case 6:
        this.keyStates[1] = 0;
        if (this.keyStates[3] == 2)
        {
          this.keyStates[3] = 1;
        }
        break;
      case 8:
        this.keyStates[2] = 0;
        if (this.keyStates[0] == 2)
        {
          this.keyStates[0] = 1;
        }
    }

  }

  /**
   * 游戏结束动画开始：设置标题的初始位置与速度。
   */
  private void startTitleDrop()
  {
    // The title starts 20 px above the screen top with a fall speed of 6, and music restarts if it
    // had been stopped.
    this.titleY = -20;
    this.titleSpeed = 6;
    this.playStageMusic();
  }

  /**
   * 游戏结束动画更新：世界继续运行，标题下落并反弹，速度足够小时进入状态 43。
   */
  private void updateTitleDrop()
  {
    // The world keeps updating with prevState 42, so sprites still move but the character is
    // neither steered nor scrolled.
    this.updateWorld();
    // titleSpeed is the fall speed, which gains 2 per frame. At the floor (y 104) the speed
    // reverses and halves while it is above 6. For example, 20 becomes -10, then the title rises,
    // falls again, and settles. Once it lands at 6 or less, state 43 begins.
    this.titleY += this.titleSpeed;
    if (this.titleY < 104)
    {
      this.titleSpeed += 2;
    } else
    {
      this.titleY = (short) 104;
      if (this.titleSpeed > 6)
      {
        this.titleSpeed = (byte) (-1 * this.titleSpeed / 2);
      } else
      {
        this.state = 43;
      }
    }

  }

  /**
   * 在游戏画面上方绘制游戏结束标题。
   */
  private void paintTitleDrop(Graphics g)
  {
    this.paintBackground(g);
    g.setClip(0, 0, 176, 208);
    // Anchor 3 is HCENTER | VCENTER, so x 88 centres the title on the 176 px screen and titleY is
    // its middle; at rest that is y 104, the screen centre.
    g.drawImage(this.gameOverImage, 88, this.titleY, 3);
  }

  /**
   * 游戏结束动画期间不处理输入。
   */
  private void onTitleDropKey(int keyCode)
  {
  }

  /**
   * 对应 onTitleDropKey 的释放事件，目前为空。
   */
  private void onTitleDropKeyRelease(int keyCode)
  {
  }

  /**
   * 进入加载状态：重置加载节拍。
   */
  private void enterLoading()
  {
    // game.fastForward stays true for the whole load and is cleared at tick 20 when play begins.
    this.loadTick = 0;
    this.game.fastForward = true;
  }

  /**
   * 按节拍分步加载：
   * 第 0 拍重置状态，之后构建关卡，第 19 拍载入贴图，第 20 拍进入运行状态。
   */
  private void updateLoading()
  {
    // Loading is spread over frames: tick 0 resets per-level state, each of ticks 1 to 17 calls
    // the stage builder for the current mode, tick 18 does nothing here, tick 19 loads the stage
    // pictures and sets the mode's speeds, and tick 20 enters play. paintLoading draws loadTick /
    // 20 as the bar.
    if (this.loadTick == 0)
    {
      this.effectImage = null;
      this.borderImage = null;
      this.waterKind = 2;
      this.waterKind = -1;
      this.waterHeight = 0;
      this.waterTarget = 0;
      this.waterPointCount = 0;
      this.flowCount = 0;

      // Keys, motion, status timers, the hint count and collection counters are cleared here
      // because the same GameScreen object serves every level.
      for (int i = 0; i < 4; ++i)
      {
        this.keyStates[i] = 0;
      }

      this.steerX = 0;
      this.velocityY = 0;
      this.hitCooldown = 0;
      this.reverseTimer = 0;
      this.stunTimer = 0;
      this.shieldTimer = 0;
      this.stunCounter = 0;
      this.damageFlash = 0;
      this.hintCount = 0;
      this.killCountA = 0;
      this.killCountB = 0;
      this.killCountC = 0;
      this.killThresholdA = 0;
      this.killThresholdB = 0;
      this.killThresholdC = 0;
      // Each level starts unhurt; applyDamage clears it when a sprite with an index above 0 deals
      // damage.
      this.unhurt = true;
      this.settled = false;
      // The StageController is created once and reused by every later level.
      if (this.map == null)
      {
        this.map = new StageController(this);
      }
    } else if (this.loadTick < 18)
    {
      if (this.mode > -1)
      {
        this.map.setStage(this.mode);
      } else if (this.mode == -1)
      {
        this.map.initLevelA();
      } else if (this.mode == -2)
      {
        this.map.initLevelB();
      }
    } else if (this.loadTick == 19)
    {
      // Tick 0 set waterKind to -1, so a water picture is loaded only when a value above -1 has
      // been stored since then.
      this.cameraY = 0;
      if (this.waterKind > -1)
      {
        this.effectImage = GameCanvas.imageCache.loadImage(GameConstants.waterImageNames[this.waterKind]);
      }

      if (this.mode > -1)
      {
        // Picture names use the stage's background number plus 1: stage 2 has background 3 and so
        // loads bg4_1 and bg4_3.
        this.sideImage = GameCanvas.imageCache.loadImage("bg" + (this.stageBackgrounds[this.mode] + 1) + "_1");
        this.tileImage = GameCanvas.imageCache.loadImage("bg" + (this.stageBackgrounds[this.mode] + 1) + "_3");
        this.scrollSpeed = this.stageScrollSpeeds[this.mode];
        // A border strip is loaded only when a next stage exists (mode below 19, the last entry of
        // the 20-entry table), its background is 1 to 3 and differs from this one, that background
        // is not 2 (2 * 2 - 1 would be 3), and this is not the fourth stage of a group of four.
        // Stage 4 (background 0) followed by stage 5 (background 1) passes and loads xianjie1.
        if (this.mode < 19 && this.stageBackgrounds[this.mode + 1] > 0 && this.stageBackgrounds[this.mode + 1] < 4 && this.stageBackgrounds[this.mode + 1] != this.stageBackgrounds[this.mode] && this.stageBackgrounds[this.mode + 1] * 2 - 1 != 3 && this.mode % 4 != 3)
        {
          this.borderImage = GameCanvas.imageCache.loadImage("xianjie" + (this.stageBackgrounds[this.mode + 1] * 2 - 1));
        }

        // enemyOrder has room for up to unitIndex entries from the first scan in spawnEnemies,
        // five from its second scan, and the -1 end marker.
        this.enemyOrder = new int[this.map.unitIndex + 1 + 5];
      } else if (this.mode == -1)
      {
        // Mode -1 picks a random background, loads the water picture at index 2, and starts at
        // scroll speed 26 with a 36-frame spawn interval; updateCamera raises the difficulty from
        // here every 100 frames.
        byte background = (byte) (GraphicsUtil.randomInt(4) + 1);
        this.sideImage = GameCanvas.imageCache.loadImage("bg" + background + "_1");
        this.tileImage = GameCanvas.imageCache.loadImage("bg" + background + "_3");
        this.effectImage = GameCanvas.imageCache.loadImage(GameConstants.waterImageNames[2]);
        this.scrollSpeed = 26;
        this.spawnInterval = 36;
        this.spawnChance = 10;
        // Special modes start with no spare lives.
        this.lives = 0;
        this.enemyOrder = new int[this.map.unitIndex + 1 + 5];
      } else if (this.mode == -2)
      {
        // Mode -2 has no side strips, which paintWorld skips when sideImage is null, and one
        // picture that scrolls on both camera axes; enemyTimers is sized like enemyOrder and holds
        // each unit's age.
        this.sideImage = null;
        this.tileImage = GameCanvas.imageCache.loadImage("bg1");
        this.enemyOrder = new int[this.map.unitIndex + 1 + 5];
        this.enemyTimers = new short[this.map.unitIndex + 1 + 5];
        this.spawnInterval = 60;
        this.spawnChance = 10;
        this.strongSpawnInterval = 20;
        this.lives = 0;
      }
    } else if (this.loadTick == 20)
    {
      // Play starts with the camera centred on the character (originX - 88 on a 176 px screen),
      // clamped to 0..64 as updateCamera does outside mode -2: a character at x 200 gives 112,
      // which becomes 64.
      this.state = 41;
      this.game.fastForward = false;
      this.cameraX = this.map.units[this.map.selected].originX - 88;
      if (this.cameraX < 0)
      {
        this.cameraX = 0;
      } else if (this.cameraX > 64)
      {
        this.cameraX = 64;
      }
    }

    // The tick stops at 20, so the bar stays full until enterState switches to play.
    if (this.loadTick < 20)
    {
      ++this.loadTick;
    }

  }

  /**
   * 绘制加载进度条与提示文字。
   */
  private void paintLoading(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    // With an exit pending the screen is cleared to black under the bar; otherwise the bar draws
    // over the previous frame, and story stages add two 18 px squares in the bottom corners. Bar
    // fill is 118 * loadTick / 20: tick 10 gives 59 px.
    if (this.game.exitPending)
    {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(11206399);
      g.drawRect(27, 174, 122, 8);
      g.fillRect(29, 176, 118 * this.loadTick / 20, 5);
    } else
    {
      g.setColor(11206399);
      g.drawRect(27, 174, 122, 8);
      g.fillRect(29, 176, 118 * this.loadTick / 20, 5);
      if (this.mode > -1)
      {
        g.setColor(282364);
        g.fillRect(0, 190, 18, 18);
        g.fillRect(158, 190, 18, 18);
      }
    }

    GraphicsUtil.drawOutlinedString(g, "正在加载", 88, 158, 17, 14151165, 20619);
  }

  /**
   * 加载阶段输入无效。
   */
  private void onLoadingKey(int keyCode)
  {
  }

  /**
   * 释放键同样无需处理。
   */
  private void onLoadingKeyRelease(int keyCode)
  {
  }

  /**
   * 进入状态 43 时恢复背景音乐。
   */
  private void enterGameOver()
  {
    this.playStageMusic();
  }

  /**
   * 状态 43 中世界继续运行。
   */
  private void updateGameOver()
  {
    this.updateWorld();
  }

  /**
   * 绘制游戏结束画面：游戏画面、结束标题与图标。
   */
  private void paintGameOver(Graphics g)
  {
    this.paintBackground(g);
    this.game.drawWaveHorizontal(g, this.gameOverImage, 16, 91, 91, 25, 8, 6, 0);
    GraphicsUtil.drawSoftKeyIcon(g, this.game.symbolImage, 1);
  }

  /**
   * 确认键：停止音乐；特殊模式进入排行榜处理，剧情模式返回大地图并清空分数与生命。
   */
  private void handleGameOverKey(int keyCode)
  {
    // Only the confirm key (10) acts. Music is stopped and rewound before leaving; special modes
    // go to state 45, where saveScore updates the score tables, while story mode returns to canvas
    // state 3 with the map picture loaded and both lives and score reset to zero.
    switch (keyCode)
    {
      case 10:
        if (this.game.soundOn)
        {
          this.game.soundOn = false;
          GameCanvas.sound.stop();
          GameCanvas.sound.rewind();
        }

        if (this.mode < 0)
        {
          this.state = 45;
        } else
        {
          GameCanvas.nextState = 3;
          this.game.mapImage = GameCanvas.imageCache.loadImage("ditu");
          GameCanvas.inGame = false;
          this.lives = 0;
          this.score = 0;
        }
      default:
    }
  }

  /**
   * 无需处理。
   */
  private void onGameOverKeyRelease(int keyCode)
  {
  }

  /**
   * 载入结局画面图像。
   */
  private void loadEndImage()
  {
    // The end picture reuses tileImage, replacing the level background; handleEndKey drops it when
    // leaving.
    this.tileImage = GameCanvas.imageCache.loadImage("end");
  }

  /**
   * 结局界面无状态更新，仅等待用户按键。
   */
  private void updateEnd()
  {
  }

  /**
   * 绘制结局画面与图标。
   */
  private void paintEnd(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    g.drawImage(this.tileImage, 0, 0, 0);
    GraphicsUtil.drawSoftKeyIcon(g, this.game.symbolImage, 1);
  }

  /**
   * 结局界面确认键：返回菜单并释放结局图像。
   */
  private void handleEndKey(int keyCode)
  {
    switch (keyCode)
    {
      // Sets the same menu return values as the fallback path of saveScore.
      case 10:
        GameCanvas.nextState = -4;
        GameCanvas.inGame = false;
        this.game.menuPage = 0;
        this.game.pendingAction = 0;
        this.game.transitionTimer = 6;
        this.game.selection = 1;
        this.tileImage = null;
      default:
    }
  }

  private void onEndKeyRelease(int keyCode)
  {
  }

  private void enterRank()
  {
  }

  /**
   * 将最终得分插入排行榜。
   *
   * 1. 模式 -1 插入第一个榜单；
   * 2. 模式 -2 插入第二个榜单；
   * 3. 未进入榜单时直接返回菜单。
   */
  private void saveScore()
  {
    // The first table entry with a lower score takes the new one, so a tie goes below the existing
    // entry. The scan writes game.editIndex only when it finds a place, so this relies on
    // editIndex being -1 on entry. Lower entries shift down and the fifth drops out: table 900,
    // 700, 500, 300, 100 with score 600 gives index 2 and becomes 900, 700, 600, 500, 300, with an
    // empty name at index 2; canvas state -9 follows, with tabIndex 0 here and 1 for mode -2.
    GameCanvas.inGame = false;
    if (this.mode == -1)
    {
      for (byte i = 0; i < 5; ++i)
      {
        if (this.score > this.game.scores[i])
        {
          this.game.editIndex = i;
          break;
        }
      }

      if (this.game.editIndex > -1)
      {
        for (byte i = 4; i > this.game.editIndex; --i)
        {
          this.game.scores[i] = this.game.scores[i - 1];
          this.game.names[i] = this.game.names[i - 1];
        }

        this.game.scores[this.game.editIndex] = this.score;
        this.game.names[this.game.editIndex] = "";
        GameCanvas.nextState = -9;
        this.game.tabIndex = 0;
        return;
      }
    } else if (this.mode == -2)
    {
      for (byte i = 0; i < 5; ++i)
      {
        if (this.score > this.game.scoresHard[i])
        {
          this.game.editIndex = i;
          break;
        }
      }

      if (this.game.editIndex > -1)
      {
        for (byte i = 4; i > this.game.editIndex; --i)
        {
          this.game.scoresHard[i] = this.game.scoresHard[i - 1];
          this.game.namesHard[i] = this.game.namesHard[i - 1];
        }

        this.game.scoresHard[this.game.editIndex] = this.score;
        this.game.namesHard[this.game.editIndex] = "";
        GameCanvas.nextState = -9;
        this.game.tabIndex = 1;
        return;
      }
    }

    // Reached when the score earned no place in its table.
    GameCanvas.nextState = -4;
    this.game.menuPage = 0;
    this.game.pendingAction = 0;
    this.game.transitionTimer = 6;
    this.game.selection = 1;
  }

  /**
   * 排行榜状态无额外绘制。
   */
  private void paintRank(Graphics g)
  {
  }

  /**
   * 排行榜无键盘交互。
   */
  private void onRankKey(int keyCode)
  {
  }

  /**
   * 排行榜释放按键回调。
   */
  private void onRankKeyRelease(int keyCode)
  {
  }

  /**
   * 进入结算：加载面板贴图并按收集目标计算奖励分。
   */
  private void enterSettlement()
  {
    // lifeAwardPending starts true so at most one life can be awarded per settlement, and
    // game.transition drives the panel animation from 0. Bonus points are counted only for story
    // stages, and each collection target counts only when it is set (above 0) and reached.
    this.lifeAwardPending = true;
    this.game.frameImage = GameCanvas.imageCache.loadImage("ui_kuang2");
    this.coinImage = GameCanvas.imageCache.loadImage("jinbi");
    this.symbolImage = GameCanvas.imageCache.loadImage("fuhao2");
    this.game.transition = 0;
    this.startScore = this.score;
    this.bonusScore = 0;
    if (this.mode > -1)
    {
      if (this.killThresholdA > 0 && this.killCountA >= this.killThresholdA)
      {
        // Bonus scores come in groups of four per chapter of four stages. For example, stage 6 uses
        // entries 4 to 7: collect A, B, C, then no-damage.
        this.bonusScore += GameConstants.bonusScores[this.mode / 4 * 4];
      }

      if (this.killThresholdB > 0 && this.killCountB >= this.killThresholdB)
      {
        this.bonusScore += GameConstants.bonusScores[this.mode / 4 * 4 + 1];
      }

      if (this.killThresholdC > 0 && this.killCountC >= this.killThresholdC)
      {
        this.bonusScore += GameConstants.bonusScores[this.mode / 4 * 4 + 2];
      }

      if (this.unhurt)
      {
        this.bonusScore += GameConstants.bonusScores[this.mode / 4 * 4 + 3];
      }
    }

    this.playStageMusic();
  }

  /**
   * 结束结算：停止音乐、推进关卡进度、切换至大地图或下一个状态并存档。
   */
  void finishLevel()
  {
    // finishLevel is reached from updateSettlement once transition reaches 50, and again on each
    // later frame, and also from a key press; settled makes the work run once, so the stage
    // counter advances by exactly one. Loading tick 0 clears settled for the next level.
    if (!this.settled)
    {
      if (this.game.soundOn)
      {
        this.game.soundOn = false;
        GameCanvas.sound.stop();
        GameCanvas.sound.rewind();
      }

      this.game.mapImage = GameCanvas.imageCache.loadImage("ditu");
      this.game.frameImage = null;
      this.coinImage = null;
      this.symbolImage = null;
      GameCanvas.inGame = false;
      // currentStage moves to the next stage and maxStage keeps the furthest stage reached, which
      // saveData then stores.
      ++this.game.currentStage;
      if (this.game.currentStage > this.game.maxStage)
      {
        this.game.maxStage = this.game.currentStage;
      }

      this.game.mapStep = 20;
      // Chooses the next canvas state by stageKind, which the goal sprite set when touched.
      if (this.game.stageKind > 0)
      {
        GameCanvas.nextState = 4;
      } else
      {
        GameCanvas.nextState = 3;
      }

      this.settled = true;
      this.game.saveData();
    }

  }

  /**
   * 结算动画：
   * 1. 推进面板展开进度；
   * 2. bonusScore 分段加到总分；
   * 3. 首次达到本章阈值时追加一条命。
   */
  private void updateSettlement()
  {
    // Transition 0 to 37 opens the panel and reveals its rows. After that the bonus moves into
    // score in chunks of 321 while above 1000, 31 while at least 31, then the rest: 1500 takes two
    // 321 steps to reach 858, twenty-seven 31 steps to reach 21, and one final step, 30 frames in
    // all. Only then does transition count on to 50, where finishLevel runs.
    if (this.game.transition < 37)
    {
      ++this.game.transition;
    } else if (this.bonusScore > 0)
    {
      if (this.bonusScore > 1000)
      {
        this.score += 321;
        this.bonusScore -= 321;
      } else if (this.bonusScore >= 31)
      {
        this.score += 31;
        this.bonusScore -= 31;
      } else
      {
        this.score += this.bonusScore;
        this.bonusScore = 0;
      }
    } else if (this.game.transition == 50)
    {
      this.finishLevel();
    } else
    {
      ++this.game.transition;
    }

    // Checked every frame, so a life can be awarded in the middle of counting as score crosses the
    // chapter threshold; stage 6 is chapter 1, whose threshold is 6000. It needs the chapter's
    // flag in thresholdLifePending and fewer than 3 lives, and clears both flags so it fires once.
    if (this.lifeAwardPending && this.score >= this.scoreThresholds[this.mode / 4] && this.thresholdLifePending[this.mode / 4] && this.lives < 3)
    {
      this.thresholdLifePending[this.mode / 4] = false;
      this.lifeAwardPending = false;
      ++this.lives;
    }

    // The world keeps running with prevState 46, which makes the character sink off screen below
    // the panel.
    this.updateWorld();
  }

  /**
   * 依据 transition 逐项绘制结算面板。
   */
  private void paintSettlement(Graphics g)
  {
    this.paintBackground(g);
    // finishLevel has released the panel images; the frame it runs in draws no panel.
    if (this.settled)
    {
      return;
    }

    int left = 28;
    int top = 28;
    // For transitions 0 to 6 the panel grows from its centre: at 3 it is 120 * 3 / 7 = 51 px wide
    // and 160 * 3 / 7 = 68 px high, offset (120 - 51) / 2 = 34 px from the panel's left edge.
    if (this.game.transition < 7)
    {
      GraphicsUtil.drawTiledBackground(g, this.game.frameImage, left + (120 - 120 * this.game.transition / 7) / 2, top + (148 - 148 * this.game.transition / 7) / 2, 120 * this.game.transition / 7, 160 * this.game.transition / 7);
    } else
    {
      GraphicsUtil.drawTiledBackground(g, this.game.frameImage, left, top, 120, 160);
    }

    if (this.game.transition > 5)
    {
      g.setColor(9622015);
      g.fillRect(left + 8, top + 110, 104, 1);
      g.setColor(31443);
      g.fillRect(left + 8, top + 111, 104, 1);
    }

    // Rows appear one at a time as transition passes 10, 15, 20, 25 and 30; each early return
    // stops before the rows not yet due.
    if (this.game.transition < 10)
    {
      return;
    }

    g.setClip(left + 9, top + 12, 24, 24);
    g.drawImage(this.coinImage, left + 9 - 24, top + 12, 0);
    // Counts and targets are right-aligned, with a leading zero added below 10, so 7 draws as 07.
    // Between them the cell 110 px into numberImage, the one after the ten digit cells that
    // drawNumber uses, is drawn.
    this.drawNumber(g, this.game.numberImage, left + 57, top + 16, this.killCountA, 11, 15);
    if (this.killCountA < 10)
    {
      this.drawNumber(g, this.game.numberImage, left + 57 - 12, top + 16, 0, 11, 15);
    }

    g.setClip(left + 58, top + 16, 11, 15);
    g.drawImage(this.game.numberImage, left + 58 - 110, top + 16, 0);
    this.drawNumber(g, this.game.numberImage, left + 92, top + 16, this.killThresholdA, 11, 15);
    if (this.killThresholdA < 10)
    {
      this.drawNumber(g, this.game.numberImage, left + 92 - 12, top + 16, 0, 11, 15);
    }

    // The status icon appears only for a set target: the 16 px cell 40 px into symbolImage when
    // the count reaches it, the cell 24 px in otherwise. The same pair marks the no-damage row.
    if (this.killThresholdA > 0)
    {
      g.setClip(left + 93, top + 15, 16, 16);
      if (this.killCountA >= this.killThresholdA)
      {
        g.drawImage(this.symbolImage, left + 93 - 40, top + 15, 0);
      } else
      {
        g.drawImage(this.symbolImage, left + 93 - 24, top + 15, 0);
      }
    }

    if (this.game.transition < 15)
    {
      return;
    }

    g.setClip(left + 9, top + 35, 24, 24);
    g.drawImage(this.coinImage, left + 9, top + 35, 0);
    this.drawNumber(g, this.game.numberImage, left + 57, top + 40, this.killCountB, 11, 15);
    if (this.killCountB < 10)
    {
      this.drawNumber(g, this.game.numberImage, left + 57 - 12, top + 40, 0, 11, 15);
    }

    g.setClip(left + 58, top + 40, 11, 15);
    g.drawImage(this.game.numberImage, left + 58 - 110, top + 40, 0);
    this.drawNumber(g, this.game.numberImage, left + 92, top + 40, this.killThresholdB, 11, 15);
    if (this.killThresholdB < 10)
    {
      this.drawNumber(g, this.game.numberImage, left + 92 - 12, top + 40, 0, 11, 15);
    }

    if (this.killThresholdB > 0)
    {
      g.setClip(left + 93, top + 39, 16, 16);
      if (this.killCountB >= this.killThresholdB)
      {
        g.drawImage(this.symbolImage, left + 93 - 40, top + 39, 0);
      } else
      {
        g.drawImage(this.symbolImage, left + 93 - 24, top + 39, 0);
      }
    }

    if (this.game.transition < 20)
    {
      return;
    }

    g.setClip(left + 10, top + 61, 24, 16);
    g.drawImage(this.symbolImage, left + 10, top + 61, 0);
    g.drawImage(this.coinImage, left + 9, top + 34, 0);
    this.drawNumber(g, this.game.numberImage, left + 57, top + 64, this.killCountC, 11, 15);
    if (this.killCountC < 10)
    {
      this.drawNumber(g, this.game.numberImage, left + 57 - 12, top + 64, 0, 11, 15);
    }

    g.setClip(left + 58, top + 64, 11, 15);
    g.drawImage(this.game.numberImage, left + 58 - 110, top + 64, 0);
    this.drawNumber(g, this.game.numberImage, left + 92, top + 64, this.killThresholdC, 11, 15);
    if (this.killThresholdC < 10)
    {
      this.drawNumber(g, this.game.numberImage, left + 92 - 12, top + 64, 0, 11, 15);
    }

    if (this.killThresholdC > 0)
    {
      g.setClip(left + 93, top + 61, 16, 16);
      if (this.killCountC >= this.killThresholdC)
      {
        g.drawImage(this.symbolImage, left + 93 - 40, top + 61, 0);
      } else
      {
        g.drawImage(this.symbolImage, left + 93 - 24, top + 61, 0);
      }
    }

    if (this.game.transition < 25)
    {
      return;
    }

    g.setClip(left + 2, top + 87, 100, 16);
    g.drawImage(this.game.wordImage, left + 2, top + 87 - 192, 0);
    g.setClip(left + 93, top + 87, 16, 16);
    if (this.unhurt)
    {
      g.drawImage(this.symbolImage, left + 93 - 40, top + 87, 0);
    } else
    {
      g.drawImage(this.symbolImage, left + 93 - 24, top + 87, 0);
    }

    if (this.game.transition < 30)
    {
      return;
    }

    // The bonus still waiting to be added is drawn here, so it counts down while updateSettlement
    // moves it into score.
    g.setClip(left - 30, top + 118, 100, 16);
    g.drawImage(this.game.wordImage, left - 30, top + 118 - 176, 0);
    this.drawNumber(g, this.game.numberImage, left + 107, top + 118, this.bonusScore, 11, 15);
    if (!this.lifeAwardPending)
    {
      g.setClip(0, 0, 176, 208);
      GraphicsUtil.drawOutlinedString(g, GameStrings.storyLines[21], 88, top + 134, 17, 14151165, 20619);
    }

  }

  /**
   * 结算按键：跳过动画、立即计入奖励分或结束结算。
   */
  private void onSettlementKey(int keyCode)
  {
    // Keys 10 and 5 advance in three steps: the first press jumps the panel to transition 30 with
    // all rows shown, the next adds the whole remaining bonus at once, and the one after finishes
    // the level. When a press leaves transition under 37, automatic counting resumes from there.
    if (keyCode == 10 || keyCode == 5)
    {
      if (this.game.transition < 30)
      {
        this.game.transition = 30;
      } else if (this.bonusScore > 0)
      {
        this.score += this.bonusScore;
        this.bonusScore = 0;
      } else
      {
        this.finishLevel();
      }
    }

  }

  private void onSettlementKeyRelease(int keyCode)
  {
  }

  /**
   * 进入对话状态：重置对话框动画与翻页进度。
   */
  private void startDialog()
  {
    // transition 1 starts the five-frame opening, pageIndex 0 is the first page, animStep 0 means
    // no page turn is running, and a turn lasts animLength 4 steps. Keys are cleared so steering
    // does not carry into or out of the dialog.
    this.game.transition = 1;
    this.game.pageIndex = 0;
    this.game.animStep = 0;
    this.game.animLength = 4;

    for (int i = 0; i < 4; ++i)
    {
      this.keyStates[i] = 0;
    }

    this.playStageMusic();
  }

  /**
   * 对话框的展开、翻页与收起动画；收起后回到运行状态。
   */
  private void updateDialog()
  {
    // transition 1 to 5 opens the box, 6 is fully open, and 7 to 11 close it before play resumes
    // at 12. While open, a key press sets animStep 1, which counts to 4 and then moves to the next
    // page. Passing the last page starts closing and pins pageIndex to that page so its text stays
    // visible: with 2 pages, the second turn makes pageIndex 2, so transition becomes 7 and
    // pageIndex 1.
    if (this.game.transition > 0 && this.game.transition < 6)
    {
      ++this.game.transition;
    } else if (this.game.transition > 6)
    {
      ++this.game.transition;
      if (this.game.transition >= 12)
      {
        this.game.transition = 0;
        this.state = 41;
      }
    } else
    {
      if (this.game.animStep != 0)
      {
        if (this.game.animStep < 4)
        {
          ++this.game.animStep;
        } else
        {
          this.game.animStep = 0;
          ++this.game.pageIndex;
        }
      }

      if (this.game.pageIndex >= this.game.textRenderer.getPageCount())
      {
        this.game.transition = 7;
        this.game.pageIndex = this.game.textRenderer.getPageCount() - 1;
      }
    }

  }

  /**
   * 绘制对话框与翻页提示。
   */
  private void paintDialog(Graphics g)
  {
    this.paintBackground(g);
    int left = 0;
    int top = 72;
    // Opening scales both sides by transition / 6; closing keeps widening (176 * transition / 6)
    // while the height shrinks by (12 - transition) / 6, so at 9 the box is 264 by 32, centred
    // with an x offset of -44.
    if (this.game.transition > 6)
    {
      this.game.drawPanel(g, left + (176 - 176 * this.game.transition / 6) / 2, top + (64 - 64 * (12 - this.game.transition) / 6) / 2, 176 * this.game.transition / 6, 64 * (12 - this.game.transition) / 6);
    } else
    {
      this.game.drawPanel(g, left + (176 - 176 * this.game.transition / 6) / 2, top + (64 - 64 * this.game.transition / 6) / 2, 176 * this.game.transition / 6, 64 * this.game.transition / 6);
    }

    this.game.textRenderer.paint(g, left + 10, top + 3, 9622015, -1, this.game.pageIndex, this.game.pageIndex + 1, this.game.animStep, this.game.animLength, 0, false, false);
    // The animated prompt from buttonImage shows only while the box is fully open and waiting.
    if (this.game.transition == 6)
    {
      g.setClip(156, 104, 16, 24);
      g.drawImage(this.buttonImage, 156 - GameCanvas.frameCounter % 2 * 16, 104, 0);
    }

  }

  /**
   * 按键 3 关闭对话框，其它键翻页。
   */
  private void onDialogKey(int keyCode)
  {
    // Key 3 closes at once without the closing animation. Any other key starts a page turn only
    // when the box is fully open and no turn is running, so presses during a turn are ignored.
    switch (keyCode)
    {
      case 3:
        this.game.transition = 0;
        this.state = 41;
        break;
      default:
        if (this.game.animStep == 0 && this.game.transition == 6)
        {
          this.game.animStep = 1;
        }
    }

  }

  private void onDialogKeyRelease(int keyCode)
  {
  }

  /**
   * 清除所有正在显示的特效。
   */
  void clearEffects()
  {
    // Freeing a slot only sets its mode to 0; the slot's other contents stay until the next effect
    // overwrites them.
    for (int i = 0; i < 6; ++i)
    {
      if (this.map.effects[i].mode != 0)
      {
        this.map.effects[i].mode = 0;
      }
    }

  }

  /**
   * 寻找空闲的特效槽并注入动画效果。
   *
   * @param effectId 特效编号；
   * @param x 世界 X 位置；
   * @param y 世界 Y 位置。
   */
  public void addEffect(short effectId, int x, int y)
  {
    // The first free slot takes the effect, and when all six are busy it is dropped. This method
    // converts to screen coordinates before passing them on, while addText and addEffectAt pass
    // world coordinates.
    for (int i = 0; i < 6; ++i)
    {
      if (this.map.effects[i].mode == 0)
      {
        this.map.effects[i].startEffect(effectId, x - this.cameraX, y - this.cameraY);
        break;
      }
    }

  }

  /**
   * 在空闲特效槽显示浮动文字。
   *
   * @param text 要显示的文字；
   * @param x 世界 X；
   * @param y 世界 Y。
   */
  public void addText(String text, int x, int y, int maxWidth, boolean flag)
  {
    for (int i = 0; i < 6; ++i)
    {
      if (this.map.effects[i].mode == 0)
      {
        this.map.effects[i].showText(text, x, y, maxWidth, flag);
        break;
      }
    }

  }

  /**
   * 在空闲特效槽播放精灵动画。
   *
   * @param spriteId 动画编号；
   * @param x 世界 X；
   * @param y 世界 Y。
   */
  public void addEffectAt(short spriteId, int action, int x, int y)
  {
    for (int i = 0; i < 6; ++i)
    {
      if (this.map.effects[i].mode == 0)
      {
        this.map.effects[i].showSprite(spriteId, action, x, y);
        break;
      }
    }

  }

  /**
   * 特殊模式下随机生成精灵，并收集当前视野内的精灵索引。
   */
  public void spawnEnemies()
  {
    // Mode -1 recycles any slot from 1 up that is inactive or has scrolled more than 50 px above
    // the screen top; slot 0 is never reused. New sprites appear below the screen bottom (cameraY
    // + 208 plus 40 or 100 and a random extra), so they come into view as the camera moves down.
    // Every 50 frames a random test may add one from ids 5 or 6, at a random x or at x 32 plus a
    // multiple of 172; every 150 frames one from ids 10 to 12; and every spawnInterval frames a
    // run from ids 7 to 9.
    int i;

    if (this.map != null && this.map.units != null)
    {
      if (this.mode == -1)
      {
        if (GameCanvas.frameCounter % 50 == 0 && GraphicsUtil.randomInt(100) > 50)
        {
          if (GraphicsUtil.randomInt(100) > 35)
          {
            for (i = 1; i < this.map.unitIndex; ++i)
            {
              if (this.map.units[i].status == 0 || this.map.units[i].originY + 50 < this.cameraY)
              {
                this.map.configureUnit(this.map.units[i], this.map.ids[5 + GraphicsUtil.randomInt(100) % 2], 32 + GraphicsUtil.randomInt(172), this.cameraY + 208 + 100 + GraphicsUtil.randomInt(30));
                break;
              }
            }
          } else
          {
            for (i = 1; i < this.map.unitIndex; ++i)
            {
              if (this.map.units[i].status == 0 || this.map.units[i].originY + 50 < this.cameraY)
              {
                this.map.configureUnit(this.map.units[i], this.map.ids[5 + GraphicsUtil.randomInt(100) % 2], 32 + GraphicsUtil.randomInt(2) * 172, this.cameraY + 208 + 100 + GraphicsUtil.randomInt(30));
                break;
              }
            }
          }
        }

        if (GameCanvas.frameCounter % 150 == 0 && GraphicsUtil.randomInt(100) > 50)
        {
          for (i = 1; i < this.map.unitIndex; ++i)
          {
            if (this.map.units[i].status == 0 || this.map.units[i].originY + 50 < this.cameraY)
            {
              this.map.configureUnit(this.map.units[i], this.map.ids[10 + GraphicsUtil.randomInt(99) % 3], 32 + GraphicsUtil.randomInt(172), this.cameraY + 208 + 40 + GraphicsUtil.randomInt(30));
              break;
            }
          }
        }

        // After each spawn the loop repeats while a draw from randomInt(101) is under spawnChance,
        // so raising spawnChance in updateCamera makes longer runs.
        if (GameCanvas.frameCounter % this.spawnInterval == 0)
        {
          do
          {
            for (i = 1; i < this.map.unitIndex; ++i)
            {
              if (this.map.units[i].status == 0 || this.map.units[i].originY + 50 < this.cameraY)
              {
                this.map.configureUnit(this.map.units[i], this.map.ids[7 + GraphicsUtil.randomInt(99) % 3], 32 + GraphicsUtil.randomInt(172), this.cameraY + 208 + 40 + GraphicsUtil.randomInt(30));
                break;
              }
            }
          } while (GraphicsUtil.randomInt(101) < this.spawnChance);
        }
      } else if (this.mode == -2)
      {
        // Mode -2 ages every active sprite by one per frame and removes it once it is older than
        // 200 frames and back at its home point, or when it is more than 15 px outside the map:
        // above the top, past the left edge unless variant 2, or past the right edge unless
        // variant 4.
        for (i = 1; i < this.map.unitIndex; ++i)
        {
          if (this.map.units[i].status != 0)
          {
            ++this.enemyTimers[i];
            if (this.enemyTimers[i] > 200 && this.map.units[i].originX == this.map.units[i].homeX && this.map.units[i].originY == this.map.units[i].homeY)
            {
              this.map.units[i].status = 0;
            } else if (this.map.units[i].originY < -15)
            {
              this.map.units[i].status = 0;
            } else if (this.map.units[i].originX < -15)
            {
              if (this.map.units[i].variant != 2)
              {
                this.map.units[i].status = 0;
              }
            } else if (this.map.units[i].originX > this.map.mapWidth + 15 && this.map.units[i].variant != 4)
            {
              this.map.units[i].status = 0;
            }
          }
        }

        if (GameCanvas.frameCounter % 50 == 0)
        {
          // Type-5 units become more likely as spawnInterval falls. At 60 the roll of 0 to 99
          // never exceeds 120.
          if (GraphicsUtil.randomInt(100) > this.spawnInterval * 2)
          {
            for (i = 1; i < this.map.unitIndex; ++i)
            {
              if (this.map.units[i].status == 0)
              {
                this.map.configureUnit(this.map.units[i], this.map.ids[5], GraphicsUtil.randomInt(this.map.mapWidth), GraphicsUtil.randomInt(this.map.mapHeight));
                this.enemyTimers[i] = 0;
                this.map.units[i].slot = 9 + GraphicsUtil.randomInt(2);
                break;
              }
            }
          }
        }

        if (GameCanvas.frameCounter % this.spawnInterval == 0)
        {
          do
          {
            // A draw of 6 is turned into 5, so id 6 is never used here, and an id 5 sprite made by
            // this loop gets slot 6.
            i = 6 + GraphicsUtil.randomInt(3);

            for (int index = 1; index < this.map.unitIndex; ++index)
            {
              if (this.map.units[index].status == 0)
              {
                if (i == 6)
                {
                  i = 5;
                }

                this.map.configureUnit(this.map.units[index], this.map.ids[i], GraphicsUtil.randomInt(this.map.mapWidth), GraphicsUtil.randomInt(this.map.mapHeight));
                this.enemyTimers[index] = 0;
                if (i == 5)
                {
                  this.map.units[index].slot = 6;
                }
                break;
              }
            }
          } while (GraphicsUtil.randomInt(101) < this.spawnChance);
        }

        if (GameCanvas.frameCounter % this.strongSpawnInterval == 0)
        {
          do
          {
            // The search stops 10 slots before unitIndex, leaving the top slots to the other
            // spawns; these sprites come from ids 12 or 13.
            for (i = 1; i < this.map.unitIndex - 10; ++i)
            {
              if (this.map.units[i].status == 0)
              {
                this.map.configureUnit(this.map.units[i], this.map.ids[12 + GraphicsUtil.randomInt(2)], GraphicsUtil.randomInt(this.map.mapWidth), GraphicsUtil.randomInt(this.map.mapHeight));
                this.enemyTimers[i] = 0;
                // Health grows as the interval shortens. At spawnInterval 40, slot + 20 * slot /
                // 10 gives 3 times the base value.
                this.map.units[i].slot = this.map.units[i].slot + (60 - this.spawnInterval) * this.map.units[i].slot / 10;
                break;
              }
            }
          } while (GraphicsUtil.randomInt(101) < this.spawnChance);
        }

        // Every 200 frames an ids 11 sprite may appear when a draw from randomInt(100) is below
        // spawnInterval, so it grows rarer as spawnInterval falls from 60 toward 14.
        if (GameCanvas.frameCounter % 200 == 0 && GraphicsUtil.randomInt(100) < this.spawnInterval)
        {
          for (i = 1; i < this.map.unitIndex; ++i)
          {
            if (this.map.units[i].status == 0)
            {
              this.map.configureUnit(this.map.units[i], this.map.ids[11], GraphicsUtil.randomInt(this.map.mapWidth), GraphicsUtil.randomInt(this.map.mapHeight));
              this.enemyTimers[i] = 0;
              break;
            }
          }
        }
      }

      // The visible list holds units from 50 px above to 400 px below the screen top. The second
      // scan covers the five slots from spriteSet.ATotal that spawnSprite fills, and frees any
      // outside that window so they can be reused. The -1 after the last entry ends the list.
      this.visibleCount = 0;

      for (i = 0; i < this.map.unitIndex; ++i)
      {
        if (this.map.units[i].status != 0 && this.map.units[i].originY > this.cameraY - 50 && this.map.units[i].originY < this.cameraY + 400)
        {
          this.enemyOrder[this.visibleCount] = i;
          ++this.visibleCount;
        }
      }

      for (i = this.map.spriteSet.ATotal; i < this.map.spriteSet.ATotal + 5; ++i)
      {
        if (this.map.units[i].status != 0 && this.map.units[i].originY > this.cameraY - 50 && this.map.units[i].originY < this.cameraY + 400)
        {
          this.enemyOrder[this.visibleCount] = i;
          ++this.visibleCount;
        } else
        {
          this.map.units[i].status = 0;
        }
      }

      this.enemyOrder[this.visibleCount] = -1;
    }

  }

  /**
   * 设置精灵状态并切换对应动画。
   */
  public void setSpriteState(int index, byte status)
  {
    // Statuses 4 and 8, and any value not listed, change status without touching the animation;
    // status 3 picks its sequence from variant, and status 9 uses sequence 30 plus variant / 2, so
    // variant 4 gives 32.
    this.map.units[index].status = status;
    if (status == 0)
    {
      this.map.units[index].setFrame(0);
      this.map.units[index].grounded = false;
    } else if (status == 1)
    {
      this.map.units[index].setFrame(1);
    } else if (status == 2)
    {
      this.map.units[index].setFrame(3);
    } else if (status == 3)
    {
      switch (this.map.units[index].variant)
      {
        case 1:
          this.map.units[index].setFrame(4);
          break;
        case 2:
          this.map.units[index].setFrame(6);
          break;
        case 3:
          this.map.units[index].setFrame(5);
          break;
        case 4:
          this.map.units[index].setFrame(7);
      }
    } else if (status == 5)
    {
      this.map.units[index].setFrame(12);
      this.map.units[index].dirty = false;
    } else if (status == 6)
    {
      this.map.units[index].setFrame(13);
      this.map.units[index].dirty = false;
    } else if (status == 7)
    {
      this.map.units[index].dirty = true;
      this.map.units[index].setFrame(2);
      this.map.units[index].dirty = false;
    } else if (status == 9)
    {
      this.map.units[index].setFrame(30 + (this.map.units[index].variant >> 1));
      this.map.units[index].dirty = false;
    } else if (status == 10)
    {
      this.map.units[index].setFrame(14);
      this.map.units[index].dirty = false;
    } else if (status == 11)
    {
      this.map.units[index].setFrame(15);
      this.map.units[index].dirty = false;
    }

  }

  /**
   * 更新精灵与特效，并推进护盾、眩晕等计时器。
   */
  public void updateSprites()
  {
    // Only units in the visible list are animated by this loop, so sprites outside the camera
    // window stay frozen.
    for (int i = 0; i < this.visibleCount; ++i)
    {
      this.map.units[this.enemyOrder[i]].update();
    }

    if (this.damageFlash > 0)
    {
      --this.damageFlash;
    }

    if (this.reverseTimer > 0)
    {
      --this.reverseTimer;
    }

    // Outside settlement, once the shield runs out the character loses 1 health per frame: source
    // -1 is not doubled, does not mark the level hurt, returns before the hit reaction, and is
    // skipped during hit cooldown like any loss. With maxHp 1000 and no pickups that lasts at
    // least 1000 frames.
    if (this.prevState != 46)
    {
      if (this.shieldTimer > 0)
      {
        --this.shieldTimer;
      } else
      {
        this.applyDamage(this.map.selected, -1, -1);
      }
    }

    // While stunned, story play costs mode³ / 100 + 1 points per frame, never taking the score
    // below zero: stage 10 loses 11, stage 0 loses 1. Every 41st stunned frame also calls
    // applyDamage with source 1 and -100, which is doubled to -200, clears unhurt and takes the
    // hurt animation from unit 1's type.
    if (this.stunTimer > 0)
    {
      if (this.mode > -1 && this.prevState != 43 && this.prevState != 42 && this.prevState != 46)
      {
        this.score -= this.mode * this.mode * this.mode / 100 + 1;
        if (this.score < 0)
        {
          this.score = 0;
        }
      }

      this.map.units[this.map.selected].dirty = false;
      ++this.stunCounter;
      if (this.stunCounter > 40)
      {
        this.stunCounter = 0;
        this.applyDamage(this.map.selected, 1, -100);
      }
    }

    for (int i = 0; i < 6; ++i)
    {
      if (this.map.effects[i].mode != 0)
      {
        this.map.effects[i].update();
      }
    }

  }

  /**
   * 处理方向键输入后的移动、动画切换与碰撞。
   */
  public void updateSteering()
  {
    // Movement uses integer velocities with steps of 1 per frame: up accelerates to -4, down to 8
    // (6 in mode -2), sideways to ±5, and an axis with neither key pressed drifts back toward 0 by
    // 1 per frame. Holding right for five frames reaches 5, and releasing takes five frames to
    // stop. Only keys in state 1 count, so a suppressed opposite has no effect, and reverseTimer
    // swaps up with down and left with right.
    if (this.map.units != null && this.map.selected != -1)
    {
      if (this.map.units[this.map.selected].status == 0)
      {
        return;
      }

      // hitCooldown counts down here, so it only runs out on frames in which the character is
      // steered in play.
      if (this.hitCooldown > 0)
      {
        --this.hitCooldown;
      }

      boolean[] pressed = new boolean[4];
      if (this.reverseTimer > 0)
      {
        if (this.keyStates[0] == 1)
        {
          pressed[2] = true;
        }

        if (this.keyStates[2] == 1)
        {
          pressed[0] = true;
        }

        if (this.keyStates[1] == 1)
        {
          pressed[3] = true;
        }

        if (this.keyStates[3] == 1)
        {
          pressed[1] = true;
        }
      } else
      {
        if (this.keyStates[0] == 1)
        {
          pressed[0] = true;
        }

        if (this.keyStates[2] == 1)
        {
          pressed[2] = true;
        }

        if (this.keyStates[1] == 1)
        {
          pressed[1] = true;
        }

        if (this.keyStates[3] == 1)
        {
          pressed[3] = true;
        }
      }

      if (pressed[0])
      {
        if (this.velocityY > -4)
        {
          --this.velocityY;
        }
      } else if (!pressed[2] && this.velocityY < 0)
      {
        ++this.velocityY;
      }

      if (pressed[1])
      {
        if (this.steerX < 5)
        {
          ++this.steerX;
        }
      } else if (!pressed[3] && this.steerX > 0)
      {
        --this.steerX;
      }

      if (pressed[2])
      {
        if (this.mode == -2)
        {
          if (this.velocityY < 6)
          {
            ++this.velocityY;
          }
        } else if (this.velocityY < 8)
        {
          ++this.velocityY;
        }
      } else if (!pressed[0] && this.velocityY > 0)
      {
        --this.velocityY;
      }

      if (pressed[3])
      {
        if (this.steerX > -5)
        {
          --this.steerX;
        }
      } else if (!pressed[1] && this.steerX < 0)
      {
        ++this.steerX;
      }

      // Animation priority is reversed 16, rising 4, moving right 6, moving left 7, still 3, and
      // otherwise sinking 5; each is set only when a different sequence is playing.
      if (this.reverseTimer > 0)
      {
        if (this.map.units[this.map.selected].sequence != 16)
        {
          this.map.units[this.map.selected].setFrame(16);
        }
      } else if (this.velocityY < 0)
      {
        if (this.map.units[this.map.selected].sequence != 4)
        {
          this.map.units[this.map.selected].setFrame(4);
        }
      } else if (this.steerX > 0)
      {
        if (this.map.units[this.map.selected].sequence != 6)
        {
          this.map.units[this.map.selected].setFrame(6);
        }
      } else if (this.steerX < 0)
      {
        if (this.map.units[this.map.selected].sequence != 7)
        {
          this.map.units[this.map.selected].setFrame(7);
        }
      } else if (this.velocityY == 0)
      {
        if (this.map.units[this.map.selected].sequence != 3)
        {
          this.map.units[this.map.selected].setFrame(3);
        }
      } else if (this.map.units[this.map.selected].sequence != 5)
      {
        this.map.units[this.map.selected].setFrame(5);
      }

      // prevX and prevY record the position before this frame's moves; the blocking rollback in
      // interactSprite walks back toward them.
      if (this.map.units[this.map.selected].prevX != this.map.units[this.map.selected].originX)
      {
        this.map.units[this.map.selected].prevX = this.map.units[this.map.selected].originX;
      }

      if (this.map.units[this.map.selected].prevY != this.map.units[this.map.selected].originY)
      {
        this.map.units[this.map.selected].prevY = this.map.units[this.map.selected].originY;
      }

      // The vertical move and its contact pass run before the horizontal ones, so a blocker stops
      // each axis on its own. If the vertical move ended where it started and the speed was above
      // 2, the speed is zeroed: falling at 5 into a blocker is rolled back to prevY and stops,
      // while a speed of 2 or less keeps pressing against it.
      if (this.velocityY != 0)
      {
        this.moveTowards(this.map.selected, this.map.units[this.map.selected].originX, this.map.units[this.map.selected].originY + this.velocityY, Math.abs(this.velocityY));
      }

      this.interactSprite(this.map.selected, false);
      if (this.map.units[this.map.selected].prevY != this.map.units[this.map.selected].originY)
      {
        this.map.units[this.map.selected].prevY = this.map.units[this.map.selected].originY;
      } else if (Math.abs(this.velocityY) > 2)
      {
        this.velocityY = 0;
      }

      if (this.steerX != 0)
      {
        this.moveTowards(this.map.selected, this.map.units[this.map.selected].originX + this.steerX, this.map.units[this.map.selected].originY, Math.abs(this.steerX));
      }

      this.interactSprite(this.map.selected, false);
      if (this.map.units[this.map.selected].prevX != this.map.units[this.map.selected].originX)
      {
        this.map.units[this.map.selected].prevX = this.map.units[this.map.selected].originX;
      } else if (Math.abs(this.steerX) > 2)
      {
        this.steerX = 0;
      }

    }
  }

  /**
   * 在边界限制内让精灵向目标点移动，步距按两轴距离比例分配。
   *
   * @param index 精灵槽位；targetX 目标 X；targetY 目标 Y；maxStep 最大步距。
   * @return 移动后仍未到达目标返回 true，已在目标处、已到达或没有碰撞框时返回 false。
   */
  public boolean moveTowards(int index, int targetX, int targetY, int maxStep)
  {
    // When both axes differ the step is split by distance: stepY = |dy| * maxStep / (|dx| + |dy|)
    // and stepX gets the rest, each capped at the distance left. With dx 6, dy 2 and maxStep 4,
    // stepY is 1 and stepX 3. A frame rectangle 50 of zero width or height makes the move
    // impossible; it is logged and false is returned.
    if (this.map.units[index].originX == targetX && this.map.units[index].originY == targetY)
    {
      return false;
    } else
    {
      int[] rect = this.map.units[index].getFrameRect(50);
      if (rect[2] != 0 && rect[3] != 0)
      {
        int stepY;
        int stepX;
        if (this.map.units[index].originX == targetX)
        {
          if (maxStep < Math.abs(this.map.units[index].originY - targetY))
          {
            stepY = maxStep;
          } else
          {
            stepY = Math.abs(this.map.units[index].originY - targetY);
          }

          stepX = 0;
        } else if (this.map.units[index].originY == targetY)
        {
          if (maxStep < Math.abs(this.map.units[index].originX - targetX))
          {
            stepX = maxStep;
          } else
          {
            stepX = Math.abs(this.map.units[index].originX - targetX);
          }

          stepY = 0;
        } else
        {
          stepY = Math.abs(targetY - this.map.units[index].originY) * maxStep / (Math.abs(targetX - this.map.units[index].originX) + Math.abs(targetY - this.map.units[index].originY));
          stepX = maxStep - stepY;
          if (stepX > Math.abs(this.map.units[index].originX - targetX))
          {
            stepX = Math.abs(this.map.units[index].originX - targetX);
          }

          if (stepY > Math.abs(this.map.units[index].originY - targetY))
          {
            stepY = Math.abs(this.map.units[index].originY - targetY);
          }
        }

        int minX;
        short maxX;
        // Horizontal limits are 40..200 for background 3 stages, 10..mapWidth - 10 in mode -2, and
        // 20..220 otherwise.
        if (this.mode > -1 && this.stageBackgrounds[this.mode] == 3)
        {
          minX = 40;
          maxX = 200;
        } else if (this.mode == -2)
        {
          minX = 10;
          maxX = (short) (this.map.mapWidth - 10);
        } else
        {
          minX = 20;
          maxX = 220;
        }

        // In mode -2 only the character is clamped to the map bounds; other sprites step past them
        // and spawnEnemies removes them once they are 15 px out. In other modes every unit is
        // clamped horizontally, and a step that would reach the bound snaps to it.
        if (this.mode == -2)
        {
          if (this.map.units[index].originX > targetX)
          {
            if (this.map.units[index].originX > minX + stepX)
            {
              this.map.units[index].originX -= stepX;
            } else if (index == this.map.selected)
            {
              this.map.units[index].originX = minX;
            } else
            {
              this.map.units[index].originX -= stepX;
            }
          } else if (this.map.units[index].originX < targetX)
          {
            if (this.map.units[index].originX < maxX - stepX)
            {
              this.map.units[index].originX += stepX;
            } else if (index == this.map.selected)
            {
              this.map.units[index].originX = maxX;
            } else
            {
              this.map.units[index].originX += stepX;
            }
          }
        } else if (this.map.units[index].originX > targetX)
        {
          if (this.map.units[index].originX > minX + stepX)
          {
            this.map.units[index].originX -= stepX;
          } else
          {
            this.map.units[index].originX = minX;
          }
        } else if (this.map.units[index].originX < targetX)
        {
          if (this.map.units[index].originX < maxX - stepX)
          {
            this.map.units[index].originX += stepX;
          } else
          {
            this.map.units[index].originX = maxX;
          }
        }

        // In mode -2 the character is held within 10 px of the top and bottom map edges. Elsewhere
        // the vertical bounds follow the camera: the character stays between cameraY + 5 and
        // cameraY + 196 (208 - 12), while other sprites move freely.
        if (this.mode == -2)
        {
          int minY = 10;
          short maxY = (short) (this.map.mapHeight - 10);
          if (this.map.units[index].originY > targetY)
          {
            if (this.map.units[index].originY > minY + stepY)
            {
              this.map.units[index].originY -= stepY;
            } else if (index == this.map.selected)
            {
              this.map.units[index].originY = minY;
            } else
            {
              this.map.units[index].originY -= stepY;
            }
          } else if (this.map.units[index].originY < targetY)
          {
            if (this.map.units[index].originY < maxY - stepY)
            {
              this.map.units[index].originY += stepY;
            } else if (index == this.map.selected)
            {
              this.map.units[index].originY = maxY;
            } else
            {
              this.map.units[index].originY += stepY;
            }
          }
        } else if (this.map.units[index].originY > targetY)
        {
          if (this.map.units[index].originY > this.cameraY + stepY + 5)
          {
            this.map.units[index].originY -= stepY;
          } else if (index == this.map.selected)
          {
            this.map.units[index].originY = this.cameraY + 5;
          } else
          {
            this.map.units[index].originY -= stepY;
          }
        } else if (this.map.units[index].originY < targetY)
        {
          if (this.map.units[index].originY < this.cameraY - stepY + 208 - 12)
          {
            this.map.units[index].originY += stepY;
          } else if (index == this.map.selected)
          {
            this.map.units[index].originY = this.cameraY + 208 - 12;
          } else
          {
            this.map.units[index].originY += stepY;
          }
        }

        // A unit held back by a bound does not reach its target and keeps returning true, so a
        // path-following sprite stays on its current step until it gets there.
        if (this.map.units[index].originX == targetX && this.map.units[index].originY == targetY)
        {
          return false;
        } else
        {
          return true;
        }
      } else
      {
        System.out.println("Sprite Type " + this.map.units[index].type + " has no collision rect.");
        return false;
      }
    }
  }

  /**
   * 推进相机滚动与难度变化，更新水面高度，并把角色限制在水面之下。
   */
  public void updateCamera()
  {
    // In mode -2 difficulty rises every 100 frames: spawnInterval drops by 2 to a floor of 14 (23
    // steps from 60), spawnChance rises by 1 to 40, and strongSpawnInterval drops by 1 to 10.
    int target;
    int step;

    if (this.mode == -2)
    {
      if (GameCanvas.frameCounter % 100 == 0)
      {
        if (this.spawnInterval > 14)
        {
          this.spawnInterval -= 2;
        }

        if (this.spawnChance < 40)
        {
          ++this.spawnChance;
        }

        if (this.strongSpawnInterval > 10)
        {
          --this.strongSpawnInterval;
        }
      }

      // The camera eases toward centring the character (originY - 104) at 3 px per frame within
      // the map, then is forced so the character stays at least 10 px inside the top and bottom
      // screen edges.
      target = this.map.units[this.map.selected].originY - 104;
      if (target < 0)
      {
        target = 0;
      } else if (target > this.map.mapHeight - 208)
      {
        target = this.map.mapHeight - 208;
      }

      step = 3;
      if (this.cameraY < target - step)
      {
        this.cameraY += step;
      } else if (this.cameraY > target + step)
      {
        this.cameraY -= step;
      } else
      {
        this.cameraY = target;
      }

      if (this.cameraY > this.map.units[this.map.selected].originY - 10)
      {
        this.cameraY = this.map.units[this.map.selected].originY - 10;
      } else if (this.cameraY + 208 < this.map.units[this.map.selected].originY + 10)
      {
        this.cameraY = this.map.units[this.map.selected].originY + 10 - 208;
      }
    } else
    {
      // Story stages stop scrolling at the stage end (mapHeight * 16 - 208). Mode -1 scrolls
      // without limit.
      if (this.cameraY < this.map.mapHeight * 16 - 208 || this.mode == -1)
      {
        // Speed is in tenths: the whole part moves every frame, and a remainder r adds 1 px on
        // frames where frameCounter % (11 - r) is 0. Speed 26 therefore moves 2 px each frame plus
        // 1 px every fifth frame.
        this.cameraY += this.scrollSpeed / 10;
        if (this.scrollSpeed % 10 != 0 && GameCanvas.frameCounter % (11 - this.scrollSpeed % 10) == 0)
        {
          ++this.cameraY;
        }
      }

      // Mode -1 gets harder every 100 frames: scroll speed rises by 2 up to 42 (eight steps from
      // 26), spawnInterval drops by 2 down to 10 (thirteen steps from 36), and once that floor is
      // reached the water target becomes 29 px; spawnChance rises by 1 to 40. The score is simply
      // the distance scrolled.
      if (this.mode == -1)
      {
        if (GameCanvas.frameCounter % 100 == 0)
        {
          if (this.scrollSpeed < 42)
          {
            this.scrollSpeed += 2;
          }

          if (this.spawnInterval > 10)
          {
            this.spawnInterval -= 2;
          } else
          {
            this.waterTarget = 29;
          }

          if (this.spawnChance < 40)
          {
            ++this.spawnChance;
          }
        }

        this.score = this.cameraY;
      }
    }

    // Horizontal follow moves 1 px per frame toward centring the character, clamped to 0..64
    // outside mode -2 and to the map width in mode -2 with 3 px steps; a hard limit then keeps the
    // character 10 px inside both screen edges.
    step = 1;
    target = this.map.units[this.map.selected].originX - 88;
    if (this.mode == -2)
    {
      step = 3;
      if (target < 0)
      {
        target = 0;
      } else if (target > this.map.mapWidth - 176)
      {
        target = this.map.mapWidth - 176;
      }
    } else if (target < 0)
    {
      target = 0;
    } else if (target > 64)
    {
      target = 64;
    }

    if (this.cameraX < target - step)
    {
      this.cameraX += step;
    } else if (this.cameraX > target + step)
    {
      this.cameraX -= step;
    } else
    {
      this.cameraX = target;
    }

    if (this.cameraX > this.map.units[this.map.selected].originX - 10)
    {
      this.cameraX = this.map.units[this.map.selected].originX - 10;
    } else if (this.cameraX + 176 < this.map.units[this.map.selected].originX + 10)
    {
      this.cameraX = this.map.units[this.map.selected].originX + 10 - 176;
    }

    if (this.waterPointCount > 0 || this.mode == -1)
    {
      // A water point fires once the camera passes its y: the target becomes that percentage of
      // the 208 px screen (50 gives 104) and the point is set to -1 so it fires only once. The
      // shown water then moves 2 px per frame toward the target. Mode -1 runs this with no points,
      // driven by the target its difficulty step sets.
      for (int i = 0; i < this.waterPointCount; ++i)
      {
        if (this.waterPointY[i] > 0 && this.cameraY > this.waterPointY[i])
        {
          this.waterTarget = (short) (208 * this.waterPointHeights[i] / 100);
          this.waterPointY[i] = -1;
        }
      }

      step = 2;
      if (this.waterHeight < this.waterTarget - step)
      {
        this.waterHeight += step;
      } else if (this.waterHeight > this.waterTarget + step)
      {
        this.waterHeight -= step;
      } else
      {
        this.waterHeight = this.waterTarget;
      }
    }

    // The water surface, or 10 px below the screen top when there is no water, works as a ceiling:
    // a character above it is put back on it and given the scroll's whole-pixel speed downward.
    // With water present it also takes applyDamage with source 1 and -100, doubled to -200; the
    // 20-frame hit cooldown that follows a survived hit limits this to one hit per 20 frames.
    if (this.cameraY + 10 + this.waterHeight > this.map.units[this.map.selected].originY)
    {
      if (this.waterHeight > 0)
      {
        this.applyDamage(this.map.selected, 1, -100);
      }

      this.velocityY = this.scrollSpeed / 10;
      this.map.units[this.map.selected].originY = this.cameraY + 10 + this.waterHeight;
    }

  }

  /**
   * 处理水流推动、剧情提示触发、敌人行为、碰撞以及随机生成漂浮精灵。
   */
  public void checkCollisions()
  {
    for (int i = 0; i < this.flowCount; ++i)
    {
      // A band counts as touched when the character's ±12 px vertical extent overlaps it. It then
      // pushes 2 px per frame, and pushedThisFrame blocks the push-type sprites for this frame.
      if (this.map.units[this.map.selected].originY + 12 > this.flowY[i] && this.map.units[this.map.selected].originY - 12 < this.flowY[i] + this.flowHeight[i])
      {
        if (this.flowDirection[i] == 1)
        {
          this.moveTowards(this.map.selected, this.map.units[this.map.selected].originX + 2, this.map.units[this.map.selected].originY, 2);
        } else
        {
          this.moveTowards(this.map.selected, this.map.units[this.map.selected].originX - 2, this.map.units[this.map.selected].originY, 2);
        }

        this.pushedThisFrame = true;
        this.interactSprite(this.map.selected, false);
      }
    }

    int index = 0;

    // Only the first due hint fires per frame: its y must be positive, the character's lower edge
    // (originY + 12) must have passed it, and the character must be active and not in status 7.
    // Firing marks it -1, loads its story line into a 146 by 60 box and requests the dialog state.
    while (index < this.hintCount)
    {
      if (this.hintY[index] <= 0 || this.map.units[this.map.selected].originY + 12 <= this.hintY[index] || this.map.units[this.map.selected].status <= 0 || this.map.units[this.map.selected].status == 7)
      {
        ++index;
        continue;
      }

      this.hintY[index] = -1;
      this.game.textRenderer.setSize(146, 60);
      this.game.textRenderer.setText(GameStrings.storyLines[this.hintLine[index]]);
      this.game.textRenderer.setFont(this.game.font);
      this.state = 47;
      break;
    }

    // After sprite movement and periodic actions the character gets a collecting contact pass,
    // which applies pickups and damage and may push it, then a non-collecting pass that resolves
    // blocking again.
    this.updateEnemyAI();
    this.triggerPeriodicActions();
    this.interactSprite(this.map.selected, true);
    this.interactSprite(this.map.selected, false);
    // Every 150 frames count + 2 floating sprites are launched through spawnSprite, with count
    // drawn by randomInt(3), or randomInt(2) in mode -2.
    if (GameCanvas.frameCounter % 150 == 0)
    {
      byte count = (byte) GraphicsUtil.randomInt(3);
      if (this.mode == -2)
      {
        count = (byte) GraphicsUtil.randomInt(2);
      }

      for (int i = 0; i < count + 2; ++i)
      {
        this.spawnSprite();
      }
    }
  }

  /**
   * 遍历可见精灵，按各自的移动方式更新位置。
   */
  public void updateEnemyAI()
  {
    // Each visible sprite other than the character saves its position in prevX and prevY first, so
    // blocking can roll its move back. verticalSpeed is a hop impulse: a negative value recovers
    // by 1 per frame and any other value is cleared.
    for (int i = 0; i < this.visibleCount; ++i)
    {
      boolean checkContact = true;
      if (this.map.units[this.enemyOrder[i]].status != 0 && this.enemyOrder[i] != this.map.selected)
      {
        this.map.units[this.enemyOrder[i]].prevX = this.map.units[this.enemyOrder[i]].originX;
        this.map.units[this.enemyOrder[i]].prevY = this.map.units[this.enemyOrder[i]].originY;
        if (this.map.units[this.enemyOrder[i]].verticalSpeed < 0)
        {
          ++this.map.units[this.enemyOrder[i]].verticalSpeed;
        } else
        {
          this.map.units[this.enemyOrder[i]].verticalSpeed = 0;
        }

        // speedAdjust folds the hop into the step with v = verticalSpeed / 2 and s = moveSpeed:
        // below -2s it is v + s, from -2s up to below -s it is -s, otherwise v. With s 2 and
        // verticalSpeed -11, v is -5, speedAdjust is -3 and the step 2 - 3 = -1, so steps can be
        // zero or negative right after a hop.
        int speedAdjust;
        if (this.map.units[this.enemyOrder[i]].verticalSpeed / 2 < -this.map.units[this.enemyOrder[i]].moveSpeed * 2)
        {
          speedAdjust = this.map.units[this.enemyOrder[i]].verticalSpeed / 2 + this.map.units[this.enemyOrder[i]].moveSpeed;
        } else if (this.map.units[this.enemyOrder[i]].verticalSpeed / 2 < -this.map.units[this.enemyOrder[i]].moveSpeed)
        {
          speedAdjust = -this.map.units[this.enemyOrder[i]].moveSpeed;
        } else
        {
          speedAdjust = this.map.units[this.enemyOrder[i]].verticalSpeed / 2;
        }

        switch (this.map.units[this.enemyOrder[i]].moveMode)
        {
          // Mode 1 moves straight each frame by moveSpeed in the variant's direction: 1 up, 2
          // right, 3 down, 4 left.
          case 1:
            switch (this.map.units[this.enemyOrder[i]].variant)
            {
              case 1:
                this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].originX, this.map.units[this.enemyOrder[i]].originY - this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust);
                break;
              case 2:
                this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].originX + this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].originY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust);
                break;
              case 3:
                this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].originX, this.map.units[this.enemyOrder[i]].originY + this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust);
                break;
              case 4:
                this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].originX - this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].originY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust);
                break;
            }
            break;
          // Mode 2 walks a twelve-step zigzag out and back along pathLength from home: x passes
          // through sixths of the length, odd steps rise pathOffset above homeY and even steps
          // return to it. moveTowards returning false, meaning the point was reached, advances the
          // step; the sequence changes to 7 at the far end and to 6 back at home.
          case 2:
            switch (this.map.units[this.enemyOrder[i]].pathStep)
            {
              case 1:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength / 6, this.map.units[this.enemyOrder[i]].homeY - this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 2;
                }
                break;
              case 2:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength / 3, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 3;
                }
                break;
              case 3:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength / 2, this.map.units[this.enemyOrder[i]].homeY - this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 4;
                }
                break;
              case 4:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength * 2 / 3, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 5;
                }
                break;
              case 5:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength * 5 / 6, this.map.units[this.enemyOrder[i]].homeY - this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 6;
                }
                break;
              case 6:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 7;
                  if (this.map.units[this.enemyOrder[i]].sequence != 7)
                  {
                    this.map.units[this.enemyOrder[i]].setFrame(7);
                  }
                }
                break;
              case 7:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength * 5 / 6, this.map.units[this.enemyOrder[i]].homeY - this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 8;
                }
                break;
              case 8:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength * 2 / 3, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 9;
                }
                break;
              case 9:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength / 2, this.map.units[this.enemyOrder[i]].homeY - this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 10;
                }
                break;
              case 10:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength / 3, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 11;
                }
                break;
              case 11:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength / 6, this.map.units[this.enemyOrder[i]].homeY - this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 12;
                }
                break;
              case 12:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 1;
                  if (this.map.units[this.enemyOrder[i]].sequence != 6)
                  {
                    this.map.units[this.enemyOrder[i]].setFrame(6);
                  }
                }
            }
            break;
          // Mode 3 loops over four points: out to the far end at homeY + pathOffset, along to
          // homeY, back to home at the offset, then home. Reaching either end adds a nudge past it
          // and a hop impulse of -6 * moveSpeed; sequence 6 or 7 is set once the hop has faded to
          // exactly -moveSpeed after halving.
          case 3:
            switch (this.map.units[this.enemyOrder[i]].pathStep)
            {
              case 1:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength, this.map.units[this.enemyOrder[i]].homeY + this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 2;
                }

                if (this.map.units[this.enemyOrder[i]].verticalSpeed / 2 == -this.map.units[this.enemyOrder[i]].moveSpeed && this.map.units[this.enemyOrder[i]].sequence != 6)
                {
                  this.map.units[this.enemyOrder[i]].setFrame(6);
                }
                break;
              case 2:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX + this.map.units[this.enemyOrder[i]].pathLength, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].prevX + this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].prevY, this.map.units[this.enemyOrder[i]].moveSpeed);
                  this.map.units[this.enemyOrder[i]].verticalSpeed = (byte) (-(this.map.units[this.enemyOrder[i]].moveSpeed * 6));
                  this.map.units[this.enemyOrder[i]].pathStep = 3;
                }
                break;
              case 3:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX, this.map.units[this.enemyOrder[i]].homeY + this.map.units[this.enemyOrder[i]].pathOffset, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.map.units[this.enemyOrder[i]].pathStep = 4;
                }

                if (this.map.units[this.enemyOrder[i]].verticalSpeed / 2 == -this.map.units[this.enemyOrder[i]].moveSpeed && this.map.units[this.enemyOrder[i]].sequence != 7)
                {
                  this.map.units[this.enemyOrder[i]].setFrame(7);
                }
                break;
              case 4:
                if (!this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].homeX, this.map.units[this.enemyOrder[i]].homeY, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust))
                {
                  this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].prevX - this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].prevY, this.map.units[this.enemyOrder[i]].moveSpeed);
                  this.map.units[this.enemyOrder[i]].verticalSpeed = (byte) (-(this.map.units[this.enemyOrder[i]].moveSpeed * 6));
                  this.map.units[this.enemyOrder[i]].pathStep = 1;
                }
            }
            break;
          // Mode 4 rises by moveSpeed per frame and, like units with no mode, skips the contact
          // pass, so it passes through blockers.
          case 4:
            this.moveTowards(this.enemyOrder[i], this.map.units[this.enemyOrder[i]].originX, this.map.units[this.enemyOrder[i]].originY - this.map.units[this.enemyOrder[i]].moveSpeed, this.map.units[this.enemyOrder[i]].moveSpeed + speedAdjust);
            checkContact = false;
            break;
          default:
            checkContact = false;
        }

        // This is the sprite's own contact pass: blockers push it back and reverse its path, while
        // pickups and damage apply only to the character.
        if (checkContact)
        {
          this.interactSprite(this.enemyOrder[i], true);
        }
      }
    }

  }

  /**
   * 处理精灵与其它可见精灵的接触：拾取、眩晕、推动、阻挡与伤害。
   */
  public void interactSprite(int index, boolean collect)
  {
    // A cheap 80 px distance test on both axes runs before the rectangle test on frame rectangle
    // 50.
    if (this.map.units[index].status != 0 && this.map.units[index].status != 7)
    {
      boolean blocked = false;

      for (int i = 0; i < this.visibleCount; ++i)
      {
        if (this.map.units[this.enemyOrder[i]].status != 0 && this.enemyOrder[i] != index)
        {
          if (Math.abs(this.map.units[this.enemyOrder[i]].originX - this.map.units[index].originX) < 80 && Math.abs(this.map.units[this.enemyOrder[i]].originY - this.map.units[index].originY) < 80 && GraphicsUtil.collides(this.map.units[this.enemyOrder[i]].getFrameRect(50), this.map.units[index].getFrameRect(50)) > 0)
          {
            // Category effects apply only to the character on a collecting pass. Category 2 is a
            // pickup counted by type and worth its slot in points; 3 and 8 stun for slot frames
            // unless in hit cooldown, clear the keys and remove the sprite, 3 also dropping the
            // shield; 4 reverses controls for 70 frames unless already reversed; 6 sets the sprite
            // to status 9 and 7 removes it; 9 and 11 start settlement; 10 gives a shield lasting
            // slot frames.
            if (index == this.map.selected && collect)
            {
              switch (this.map.units[this.enemyOrder[i]].category)
              {
                case 2:
                  if (this.map.units[this.enemyOrder[i]].type == 10)
                  {
                    ++this.killCountA;
                  } else if (this.map.units[this.enemyOrder[i]].type == 11)
                  {
                    ++this.killCountB;
                  } else if (this.map.units[this.enemyOrder[i]].type == 16)
                  {
                    ++this.killCountC;
                  }

                  this.setSpriteState(this.enemyOrder[i], (byte) 0);
                  this.score += this.map.units[this.enemyOrder[i]].slot;
                  this.addEffectAt((short) 13, 1, this.map.units[this.enemyOrder[i]].originX, this.map.units[this.enemyOrder[i]].originY);
                  this.addText("+" + this.map.units[this.enemyOrder[i]].slot, this.map.units[this.enemyOrder[i]].originX, this.map.units[this.enemyOrder[i]].originY - 14, 0, false);
                  break;
                case 3:
                  if (this.hitCooldown == 0)
                  {
                    this.shieldTimer = 0;
                    this.stunTimer = (byte) this.map.units[this.enemyOrder[i]].slot;
                    this.stunCounter = 0;

                    for (int k = 0; k < 4; ++k)
                    {
                      this.keyStates[k] = 0;
                    }

                    this.setSpriteState(this.enemyOrder[i], (byte) 0);
                    if (this.map.units[index].status != 7 && this.map.units[index].status != 0)
                    {
                      this.setSpriteState(index, (byte) 10);
                    }
                  }
                  break;
                case 4:
                  if (this.hitCooldown == 0)
                  {
                    if (this.reverseTimer < 1)
                    {
                      this.reverseTimer = 70;
                    }
                  }
                  break;
                // Moves the character 2 px on each axis toward the sprite's origin, within x 10 to
                // 230 (mapWidth - 10 in mode -2) and the vertical limits, at most once per frame
                // and never on a frame a flow band already moved it.
                case 5:
                  if (!this.pushedThisFrame)
                  {
                    int maxX = 230;
                    int maxY = 500000;
                    if (this.mode == -2)
                    {
                      maxX = this.map.mapWidth - 10;
                      maxY = this.map.mapHeight - 10;
                    }

                    if (this.map.units[this.enemyOrder[i]].originX > this.map.units[index].originX + 2 && this.map.units[index].originX + 2 <= maxX)
                    {
                      this.map.units[index].originX += 2;
                    } else if (this.map.units[this.enemyOrder[i]].originX < this.map.units[index].originX - 2 && this.map.units[index].originX - 2 >= 10)
                    {
                      this.map.units[index].originX -= 2;
                    }

                    if (this.map.units[this.enemyOrder[i]].originY > this.map.units[index].originY + 2 && this.map.units[index].originY + 2 <= maxY)
                    {
                      this.map.units[index].originY += 2;
                    } else if (this.map.units[this.enemyOrder[i]].originY < this.map.units[index].originY - 2 && this.map.units[index].originY + 2 >= 16)
                    {
                      this.map.units[index].originY -= 2;
                    }

                    this.pushedThisFrame = true;
                  }
                  break;
                case 6:
                  this.setSpriteState(this.enemyOrder[i], (byte) 9);
                  break;
                case 7:
                  this.setSpriteState(this.enemyOrder[i], (byte) 0);
                  break;
                case 8:
                  if (this.hitCooldown == 0)
                  {
                    this.stunTimer = (byte) this.map.units[this.enemyOrder[i]].slot;
                    this.stunCounter = 0;

                    for (int k = 0; k < 4; ++k)
                    {
                      this.keyStates[k] = 0;
                    }

                    this.setSpriteState(this.enemyOrder[i], (byte) 0);
                    if (this.map.units[index].status != 7 && this.map.units[index].status != 0)
                    {
                      this.setSpriteState(index, (byte) 11);
                    }
                  }
                  break;
                case 9:
                  this.setSpriteState(this.enemyOrder[i], (byte) 0);
                  // Touching a goal sprite ends the level. Its slot value becomes stageKind,
                  // which decides the next screen after settlement.
                  this.state = 46;
                  this.game.stageKind = (byte) this.map.units[this.enemyOrder[i]].slot;
                  break;
                case 10:
                  this.setSpriteState(this.enemyOrder[i], (byte) 0);
                  this.shieldTimer = (short) this.map.units[this.enemyOrder[i]].slot;
                  this.addEffectAt((short) 13, 1, this.map.units[this.enemyOrder[i]].originX, this.map.units[this.enemyOrder[i]].originY);
                  break;
                case 11:
                  this.state = 46;
                  this.game.stageKind = 0;
                  break;
                default:
                  break;
              }
            }

            // 阻挡类精灵：逐像素退回到不再重叠的位置
            if (this.map.units[this.enemyOrder[i]].category == 1)
            {
              int dx = this.map.units[index].originX - this.map.units[index].prevX;
              int dy = this.map.units[index].originY - this.map.units[index].prevY;
              while (dx != 0 || dy != 0)
              {
                if (dx > 0)
                {
                  --this.map.units[index].originX;
                  --dx;
                } else if (dx < 0)
                {
                  ++this.map.units[index].originX;
                  ++dx;
                }

                if (dy > 0)
                {
                  --this.map.units[index].originY;
                  --dy;
                } else if (dy < 0)
                {
                  ++this.map.units[index].originY;
                  ++dy;
                }

                if (GraphicsUtil.collides(this.map.units[this.enemyOrder[i]].getFrameRect(50), this.map.units[index].getFrameRect(50)) == 0)
                {
                  break;
                }
              }

              // A path sprite that hits a blocker steps its path back one point, wrapping from 1
              // to 12 in mode 2 or to 4 in mode 3, swaps between sequences 6 and 7, and is removed
              // when it is within 5 px of home and more than 20 px below the screen bottom.
              if (index == this.map.selected)
              {
                blocked = true;
              } else if (this.map.units[index].moveMode == 2)
              {
                --this.map.units[index].pathStep;
                if (this.map.units[index].pathStep < 1)
                {
                  this.map.units[index].pathStep = 12;
                }

                if (this.map.units[index].sequence == 6)
                {
                  this.map.units[index].setFrame(7);
                } else if (this.map.units[index].sequence == 7)
                {
                  this.map.units[index].setFrame(6);
                }

                if (Math.abs(this.map.units[index].originX - this.map.units[index].homeX) < 5 && Math.abs(this.map.units[index].originY - this.map.units[index].homeY) < 5 && this.map.units[index].originY > this.cameraY + 208 + 20)
                {
                  this.map.units[index].status = 0;
                }
              } else if (this.map.units[index].moveMode == 3)
              {
                --this.map.units[index].pathStep;
                if (this.map.units[index].pathStep < 1)
                {
                  this.map.units[index].pathStep = 4;
                }

                if (this.map.units[index].sequence == 6)
                {
                  this.map.units[index].setFrame(7);
                } else if (this.map.units[index].sequence == 7)
                {
                  this.map.units[index].setFrame(6);
                }

                if (Math.abs(this.map.units[index].originX - this.map.units[index].homeX) < 5 && Math.abs(this.map.units[index].originY - this.map.units[index].homeY) < 5 && this.map.units[index].originY > this.cameraY + 208 + 20)
                {
                  this.map.units[index].status = 0;
                }
              }
            }

            // contactEffect goes through applyDamage on overlap when the character's maxHp is not
            // negative; negative values hurt and positive ones heal, both doubled.
            if (this.map.units[this.enemyOrder[i]].contactEffect != 0 && this.map.units[index].maxHp > -1 && index == this.map.selected && collect)
            {
              this.applyDamage(index, this.enemyOrder[i], this.map.units[this.enemyOrder[i]].contactEffect);
            }
          }

          // Frame rectangles 51 and 52 are tested even when the bodies do not overlap: touching
          // rectangle 51 applies touchEffect, and touching rectangle 52 turns the sprite into a
          // straight upward mover (moveMode 1, variant 1).
          if (index == this.map.selected && collect)
          {
            if (this.map.units[this.enemyOrder[i]].getFrameRect(51) != null && GraphicsUtil.collides(this.map.units[this.enemyOrder[i]].getFrameRect(51), this.map.units[index].getFrameRect(50)) > 0 && this.map.units[this.enemyOrder[i]].touchEffect != 0 && this.map.units[index].maxHp > -1)
            {
              this.applyDamage(index, this.enemyOrder[i], this.map.units[this.enemyOrder[i]].touchEffect);
            }

            if (this.map.units[this.enemyOrder[i]].getFrameRect(52) != null && GraphicsUtil.collides(this.map.units[this.enemyOrder[i]].getFrameRect(52), this.map.units[index].getFrameRect(50)) > 0)
            {
              this.map.units[this.enemyOrder[i]].variant = 1;
              this.map.units[this.enemyOrder[i]].moveMode = 1;
            }
          }
        }
      }

      if (!this.pushedThisFrame && blocked && index == this.map.selected)
      {
        ;
      }

    }
  }

  /**
   * 修改精灵的生命值。source 为 -1 表示持续消耗，-2 表示被挤出屏幕，非负数为造成伤害的精灵索引。
   */
  public void applyDamage(int index, int source, int amount)
  {
    // Every source except -1 doubles the amount, so -100 becomes -200. Source -2 clears the hit
    // cooldown first so the hit always lands, and only sprite indexes above 0 clear unhurt. A unit
    // at 0 health is left alone, so healing cannot revive it, and the character ignores losses
    // during hit cooldown. Health is clamped to 0..maxHp.
    if (source != -1)
    {
      amount *= 2;
    }

    int oldHp = this.map.units[index].slot;
    if (source == -2)
    {
      this.hitCooldown = 0;
    } else if (source > 0 && amount < 0)
    {
      this.unhurt = false;
    }

    if (this.map.units[index].slot <= 0 || index == this.map.selected && this.hitCooldown != 0 && amount <= 0)
    {
      ;
    } else
    {
      this.map.units[index].slot = Math.max(0, Math.min(this.map.units[index].maxHp, this.map.units[index].slot + amount));
      if (amount < 0)
      {
        // damageFlash gets the lost share of the 44 px bar: a 200 point loss on maxHp 1000 gives
        // 8.
        if (index == this.map.selected)
        {
          if (source != -1)
          {
            this.damageFlash = (byte) (44 * (oldHp - this.map.units[index].slot) / this.map.units[this.map.selected].maxHp);
          }

          // A survived hit from a sprite starts a 20-frame cooldown and a hurt animation: sequence
          // 13 when the source's type is 17, 23 or 24, otherwise sequence 12 plus effect 12. The
          // drain (-1) and crush (-2) sources return before this.
          if (this.map.units[index].slot > 0)
          {
            if (source <= -1)
            {
              return;
            }

            this.hitCooldown = 20;
            if (this.map.units[source].type == 17 || this.map.units[source].type == 23 || this.map.units[source].type == 24)
            {
              this.setSpriteState(index, (byte) 6);
            } else
            {
              this.setSpriteState(index, (byte) 5);
              this.addEffectAt((short) 12, 1, this.map.units[index].originX, this.map.units[index].originY);
            }

            this.addText("啊~~~", this.map.units[index].originX, this.map.units[index].originY - 14, 0, false);
          } else if (source != -2 && this.lives > 0)
          {
            this.map.units[index].slot = this.map.units[index].maxHp / 2;
            this.damageFlash = 0;
            --this.lives;
            this.hitCooldown = 20;
            this.game.textRenderer.setSize(152, 60);
            this.game.textRenderer.setText(GameStrings.storyLines[20]);
            this.game.textRenderer.setFont(this.game.font);
            this.state = 47;
          } else if (this.mode < 0)
          {
            this.game.dialogType = 3;
            GameCanvas.nextState = -11;
          } else
          {
            this.setSpriteState(index, (byte) 7);
            this.addText("哇~~~", this.map.units[index].originX, this.map.units[index].originY - 14, 0, false);
          }
        }
      } else
      {
        // Any amount of 0 or more reaches this branch and shows the cheer text, whatever the
        // source.
        this.addText("偶~耶!", this.map.units[index].originX, this.map.units[index].originY - 14, 0, false);
      }
    }

  }

  /**
   * 按各精灵的周期触发定时动作。
   */
  public void triggerPeriodicActions()
  {
    // A spawnKind 1 sprite switches to status 9 every spawnPeriod frames, offset by its slot index
    // so sprites sharing a period fire on different frames: with period 60, slot 7 fires when
    // frameCounter % 60 is 53.
    for (int i = 0; i < this.visibleCount; ++i)
    {
      if (this.map.units[this.enemyOrder[i]].status != 0 && this.enemyOrder[i] != this.map.selected)
      {
        switch (this.map.units[this.enemyOrder[i]].spawnKind)
        {
          case 1:
            if ((GameCanvas.frameCounter + this.enemyOrder[i]) % this.map.units[this.enemyOrder[i]].spawnPeriod == 0)
            {
              this.setSpriteState(this.enemyOrder[i], (byte) 9);
            }
            break;
          default:
        }
      }
    }

  }

  /**
   * 在精灵池中寻找空闲槽位，生成一个从屏幕下方向上移动的精灵。
   *
   * @return 生成的索引，若无空位则为 -1。
   */
  public int spawnSprite()
  {
    // The scan starts at spriteSet.ATotal and walks up to the first slot whose status is not
    // positive; running past the end of the units array throws, which the catch turns into -1.
    int index = this.map.spriteSet.ATotal;

    try
    {
      while (this.map.units[index].status > 0)
      {
        ++index;
      }
    } catch (Exception e)
    {
      return -1;
    }

    // Each launch is type 8 or 9, starts at a random x from 24 and up to 100 px below the screen
    // bottom with home set to the start, rises with moveMode 4, and is category 7, so it is
    // removed on touch. Type 8 moves faster and carries contactEffect 130, type 9 moves slower
    // with 80, and both speeds are higher in mode -2.
    byte kind = (byte) GraphicsUtil.randomInt(2);
    this.map.units[index].setType((short) (8 + kind));
    this.map.units[index].originX = 24 + GraphicsUtil.randomInt(192);
    this.map.units[index].originY = this.cameraY + 208 + GraphicsUtil.randomInt(100);
    this.map.units[index].homeX = this.map.units[index].originX;
    this.map.units[index].homeY = this.map.units[index].originY;
    this.map.units[index].moveMode = 4;
    this.map.units[index].setFrame(1);
    this.map.units[index].status = 1;
    this.map.units[index].category = 7;
    if (kind == 0)
    {
      if (this.mode == -2)
      {
        this.map.units[index].moveSpeed = 4;
      } else
      {
        this.map.units[index].moveSpeed = 2;
      }

      this.map.units[index].contactEffect = 130;
    } else
    {
      if (this.mode == -2)
      {
        this.map.units[index].moveSpeed = 3;
      } else
      {
        this.map.units[index].moveSpeed = 1;
      }

      this.map.units[index].contactEffect = 80;
    }

    // A random starting frame keeps a batch of launches from animating in step.
    byte frame = (byte) GraphicsUtil.randomInt(5);
    this.map.units[index].elapsed = frame;
    this.map.units[index].frame = frame;
    return index;
  }

  /**
   * 以 right 为右边界，从右向左逐位绘制数字。
   */
  public void drawNumber(Graphics g, Image image, int right, int y, int value, int digitWidth, int digitHeight)
  {
    // Digits are drawn right to left: 305 with 11 px glyphs puts 5 at right - 11, 0 at right - 22
    // and 3 at right - 33, each glyph chosen by shifting the strip left by digit * digitWidth
    // inside a one-glyph clip. Zero draws the single 0 glyph, and negative values draw nothing
    // because value / divisor is never above 0. Anchor 20 is TOP | LEFT.
    int divisor = 1;
    if (value == 0)
    {
      g.setClip(right - digitWidth, y, digitWidth, digitHeight);
      g.drawImage(image, right - digitWidth, y, 20);
    } else
    {
      int digit = 0;

      while (value / divisor > 0)
      {
        g.setClip(right - (digit + 1) * digitWidth, y, digitWidth, digitHeight);
        g.drawImage(image, right - (digit + 1) * digitWidth - value / divisor % 10 * digitWidth, y, 20);
        divisor *= 10;
        ++digit;
      }

    }
  }
}
