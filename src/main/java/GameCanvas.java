/*
 * Runs a fixed-rate screen state machine for a game on a 176x208 canvas. Each pass of run() hands
 * the queued key events to the current screen's handlers. When nextState differs from currentState
 * it calls the outgoing screen's exit hook and the incoming screen's entry hook, then ticks the
 * current screen, repaints, and waits until 100 ms have passed since the frame began. Handlers
 * never switch screens directly; they write nextState, and the switch happens at the next
 * exitState/changeState pair. Gameplay lives in the shared GameScreen held in stage. Volume, stage
 * progress, unlock counters and both score tables persist through saveData/loadData in record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as both the drawing surface and the Runnable for the frame loop; this class starts no
 * thread itself, and run() returns once running is false.
 */
public class GameCanvas extends Canvas implements Runnable { // 主游戏画面
    /**
     * Read only by quitApp, which calls destroyApp(true) on it to end the program.
     */
    private Main midlet; // 游戏主类引用
    Display display; // 显示设备

    // ===== 应用状态字段 =====
    // Application state fields
    public static Random random; // 全局随机数生成器
    /**
     * Checked at the top of every loop iteration, so clearing it ends run() after the current
     * frame.
     */
    public boolean running; // 游戏线程是否运行

    /**
     * Written by hideNotify/showNotify on the platform's callback thread and read by the loop
     * thread; volatile makes the change visible, so the loop skips frame work as soon as the app
     * is hidden.
     */
    public volatile boolean paused; // 游戏是否暂停
    /**
     * Counts ticks from 0, is reset on each screen change and wraps to 0 after 25200; drawing code
     * takes blink and wave phases from it with modulo, e.g. frameCounter % 10 < 5 shows the press
     * image on five frames of every ten.
     */
    public static int frameCounter; // 通用帧计数器
    /**
     * Ticks since the logo screen began; every 60 ticks updateLogo loads the next numbered logo
     * image, and drawLogo animates within that 60-tick window.
     */
    public static int logoFrame; // Logo动画帧计数器

    // ===== 图片/精灵 =====
    // Images
    private Image titleImage; // 标题图片
    private Image pressImage; // 按键提示图片
    public Image bannerImage; // 过渡条图片
    public Image wordImage; // 文字图集
    public Image symbolImage; // 符号图集
    public Image numberImage; // 数字图集
    public Image shipImage; // 船图片
    private Image logoImage; // Logo图片

    /**
     * Border image used by drawBackdrop and the pause-menu tiler; outside a run it stays loaded
     * between menu screens, while the overlay screens drop it on exit only during a run, because
     * the pause menu loads a different frame image each time.
     */
    public Image frameImage; // 边框图片
    public Image spareImage; // 备用图片
    public Image bgImage; // 背景图片
    /**
     * Loaded lazily by initMenu and enterStageIntro, shared by the stage-select page, the map and
     * the intro, and dropped by startGame before play begins.
     */
    public Image mapImage; // 地图图片
    public Image trophyImage; // 奖杯图片
    public Image avatarImage; // 头像图片

    // ===== 核心系统对象 =====
    // Core system objects
    public static int nextState; // 下一个状态
    /**
     * Screen codes used by every switch here: -2 logo, -3 loading, -4 menu, -5 game, -6 quit
     * confirm, -7 quit, -8 about, -9 ranking, -10 sound prompt, -11 paid-message dialog, 0 title,
     * 1 help, 2 volume, 3 stage map, 4 story intro; -1 is only the initial value and matches none
     * of them.
     */
    public static int currentState; // 当前状态
    /**
     * Set by changeState to the screen being left; the quit dialog returns to it when the player
     * answers no.
     */
    public int previousState; // 上一个状态

    /**
     * Static loader used for every image by name; a null result matters for the logo sequence,
     * where the first image that fails to load ends it.
     */
    public static RspImageLoader imageCache; // 图片资源管理器
    /**
     * Created once in the constructor and shared by every screen; menu, map and dialog code write
     * its score, lives, mode and related fields directly before switching to -5.
     */
    public static GameScreen stage; // 主游戏画面对象
    /**
     * One TextBox shared by the help, about, intro, quit and message screens; each entry method
     * sets its size, text and usually its font again, because the previous screen's settings are
     * still in it.
     */
    public TextBox textRenderer; // 文本渲染器

    // ===== 音频相关 =====
    // Audio fields
    public static SoundPlayer sound; // 声音播放器
    /**
     * Created in initRecordsAndSound during the loading state; saveData and loadData both use it,
     * so neither may run before then.
     */
    public static RecordStoreHelper recordStore; // 记录存储助手

    // ===== 字体 =====
    // Font fields
    public Font font; // 游戏字体

    // ===== 资源加载进度 =====
    // Resource loading progress tracker
    public int loadStep; // 加载步骤
    public int loadIndex; // 当前加载序号
    public int loadCount; // 已加载数量

    // ===== 按键事件队列 =====
    // Key input event queue
    private int inputIndex; // 当前处理的输入索引
    /**
     * Number of filled slots in keyEvents, at most 6; key callbacks append while it is below 6,
     * and processKeys sets it back to 0 once the frame's events are handled.
     */
    private int keyCount; // 当前缓冲区中的按键事件数
    private int[][] keyEvents; // 按键事件缓冲区 [序号][0]=1按下/2释放, [序号][1]=动作码

    // ===== 菜单 =====
    // Menu
    public int selection = 1; // 当前选中项
    /**
     * Highlight in the quit dialog; entry sets it false and the back key forces it false before
     * closing, so the run ends only when confirm is pressed with yes highlighted.
     */
    public boolean quitYesFocused; // 退出确认框中是否选中"是"
    /**
     * True while background track 0 is meant to be playing; entry methods test it so music is
     * started only when off and stopped only when on. The sound prompt also uses it as its yes/no
     * highlight.
     */
    public boolean soundOn; // 声音是否开启
    
    public byte mode; // 模式
    /**
     * Moves in steps of 2 from 0 to 10 on the volume screen, or is set to 6 or 0 by the sound
     * prompt; drawVolume fills volume>>1 bars, and it is the first byte saved.
     */
    public byte volume; // 当前音量
    /**
     * True from the start of a run until the quit dialog ends it; it turns screen -4 into the
     * pause menu and makes startGame resume instead of resetting stage.
     */
    public static boolean inGame; // 游戏是否正在进行中
    /**
     * Set at the start of each frame's work; run() waits until 100 ms have passed since this
     * value.
     */
    private static long frameStartTime; // 每帧开始时间戳
    public long timestamp; // 时间戳

    /**
     * Page of textRenderer shown by the help, about and intro screens; help and about wrap it with
     * left/right.
     */
    public int pageIndex = 0; // 当前文本页码(从0开始)
    /**
     * Used only by the intro: it starts at 1, moves with pageIndex and becomes -1 once it passes
     * the last page.
     */
    public int cursor = -1; // 文本当前行游标

    public int animStep = 0; // 文本动画步骤
    public int animLength = 0; // 当前段动画长度
    public int slideDirection = 0; // 文本翻页滑动方向
    /**
     * Index of the selected map stage, 0 to 19; left/right on the map keep it within 0..min(19,
     * maxStage).
     */
    public byte currentStage = 0; // 当前关卡编号
    /**
     * Saved. Highest stage reached; it limits how far map selection and marker drawing go, and 0
     * hides the first entry of the stage-select page.
     */
    public byte maxStage = 0; // 已到达的最大关卡
    /**
     * Saved. Stages whose index is at most progress can be started from the map; each completed
     * unlock message adds 1, and while it is below 19 the map shows the unlock banner and accepts
     * the star key.
     */
    public byte progress = 1; // 已开通的关卡上限
    /**
     * Saved. Each mode-one start from the menu subtracts 1 while the count is positive, and play
     * begins only if it is still positive, so the default 2 gives one start before the dialog;
     * -100, set by a completed unlock, is never decremented.
     */
    public byte retryCount = 2; // 模式一剩余次数(-100=已开通)
    /**
     * Follows the same rules as retryCount, for mode two and dialog type 2.
     */
    public byte reviveCount = 2; // 模式二剩余次数(-100=已开通)
    /**
     * Values 20-24 are reached only when the intro sets 20 for kinds 2-5; the reveal itself jumps
     * from the end of a 4-stage group straight to 25.
     */
    public byte mapStep = 0; // 关卡地图动画步骤(0-19=逐关展开,20-24=停顿,25=定位到选中关)
    /**
     * Horizontal map offset in pixels, kept within 0..mapImage width - 176 by updateMapScroll; the
     * map and the intro both draw the map image at -scrollX.
     */
    public int scrollX = 0; // 关卡地图横向滚动偏移
    /**
     * Entry count and positions for each page come from GameStrings.menuWordRows[menuPage] and
     * GameConstants.pathPoints[menuPage].
     */
    public byte menuPage = 0; // 菜单页(0=主菜单, 1=选关页)
    /**
     * Chosen by handleMenuKey when an entry is confirmed and run after the exit slide: 0/1 show
     * that menu page, 2 map, 3 help, 4 about, 5 volume, 6 quit, 7 mode one, 8 ranking, 9 new
     * story, 10 mode two.
     */
    public byte pendingAction = 0; // 延迟执行的动作指令码，由handleMenuAction读取
    /**
     * Menu slide clock: 6 counting down to 0 is the entry slide, 0 is at rest and the only value
     * at which main-menu keys act, and -1 counting down to -7 is the exit slide, after which
     * pendingAction runs.
     */
    public byte transitionTimer = 0; // 界面过渡动画计时器
    /**
     * Ship position on the menu; drawMenuPage moves it 2 px per frame toward the selected entry,
     * so it glides instead of jumping.
     */
    public short cursorX = 0; // 菜单船图标X坐标
    public short cursorY = 50; // 菜单船图标Y坐标

    /**
     * Animation counter whose meaning depends on the screen: 1 rising to 10 reveals help, about,
     * volume and ranking; 10 falling to 0, then -1 to -10, runs the intro curtains; 1 to 6 opens
     * the quit dialog and 7 to 12 closes it.
     */
    byte transition = 0; // 过渡动画计数

    static final byte MAX_SELECTIONS = 6;
    static final byte FULL_FRAMES = 10;
    /**
     * Selects the intro text GameStrings.storyLines[stageKind - 1] and its layout; enterStageIntro
     * and updateStageIntro handle values 1 to 6.
     */
    byte stageKind = 0; // 当前剧情类型
    Sprite storySprite; // 剧情精灵

    // ===== 菜单动画精灵 =====
    // Menu animation sprites
    Sprite[] sprites; // 背景动画精灵
    AnimationLoader bubbleLoader; // 背景精灵动画加载器
    AnimationLoader storyLoader; // 剧情精灵动画加载器

    // ===== 排名/分数 =====
    // Ranking / score data
    int[] scores = {8000, 7000, 6000, 5000, 4000}; // 第一页排行榜分数
    int[] scoresHard = {10000, 8000, 6000, 5000, 4000}; // 第二页排行榜分数
    String[] names = {"COM", "COM", "COM", "COM", "COM"}; // 第一页记录者名字
    String[] namesHard = {"COM", "COM", "COM", "COM", "COM"}; // 第二页记录者名字
    byte editIndex = -1; // 正在编辑的排名项（-1=不编辑）
    byte tabIndex = 0; // 排名界面页签（0/1）
    /**
     * While true, tick does nothing, paint shows only the resume message, and key presses other
     * than action 10 are dropped rather than queued.
     */
    boolean pausedPrompt = false; // 切屏暂停时是否显示提示
    /**
     * Set by hideNotify when the app is hidden on the game screen while stage.prevState is 40.
     */
    boolean exitPending = false; // 切后台时处于特殊游戏状态的标记
    /**
     * When true, run() starts the next frame at once instead of waiting out the 100 ms.
     */
    boolean fastForward = false; // 是否跳过帧率等待(快速模式)
    /**
     * Scratch state for drawWaveHorizontal/drawWaveVertical, recomputed from frameCounter at the
     * start of each call.
     */
    int waveOffset = 0; // 波浪偏移量
    boolean waveForward = false; // 当前动画方向(向前/向后)

    // ===== 波浪动画 =====
    // Wave animation
    short countdown = 0; // 剧情文本倒计时
    /**
     * 1-based position after the last letter of the edited name, i.e. name length + 1; keys 5/6
     * add letters only while it is below 5.
     */
    byte inputCaret = 0; // 输入光标位置
    byte dialogState = 0; // 确认框状态(0=关闭,1=选中确定,2=选中返回)
    /**
     * Index into GameStrings.upperCaseLetters of the letter about to be added; up/down step it,
     * and digit keys jump within keypad groups.
     */
    int charIndex = 0; // 当前选中的字符索引

    /**
     * Copies of the confirmed ranking entry, filled when the name dialog is confirmed with yes.
     */
    int targetScore = 0; // 提交的分数
    String nameBuffer = ""; // 提交的名字

    // ===== 短信发送 =====
    // SMS sending
    int sendTimer; // 发送倒计时
    /**
     * True after the player confirms the paid-message dialog; it switches drawing to the progress
     * bar and makes updateMessageConfirm count sendTimer instead of the revive countdown.
     */
    boolean sending; // 是否正在发送中

    /**
     * Yes/no highlight of the paid-message dialog, set to yes on entry and toggled by left/right.
     */
    public boolean soundYesFocused; // 对话框中"是"按钮是否选中

    // ===== 对话框文本 =====
    // Dialog messages (SMS text for different dialog types)
    public static final String[] messages = {"发送本条短信您可以继续更精彩下一关游戏!资费:本条一元.",
        "发送本条短信您可以开通一个新模式!资费:本条一元.",
        "发送本条短信您可以开通一个新模式!资费:本条一元.",
        "发本条短信可恢复生命值一次继续游戏！资费:本条一元.",
        "发送本条短信您可以上传积分。"};
    /**
     * Revive countdown: 100 frames for dialog type 3, shown as messageTimer/10 (10 down to 0), and
     * -1 for the other types, which hides the number and disables the timeout.
     */
    public short messageTimer; // 对话框计时器
    /**
     * Cleared on entering the dialog; the reward is applied only if it is true on every one of the
     * 80 sending frames, otherwise the dialog drops back to the question.
     */
    public static boolean sendResponded; // 短信发送结果标志

    // ===== 对话框类型 =====
    // Dialog type identifier
    public int dialogType = 0; // 对话框类型(0=开通关卡, 1/2=开通模式, 3=恢复生命, 4=上传积分)
    /**
     * Digit strip loaded only for dialog type 3 and released by exitMessageConfirm.
     */
    public Image countdownImage; // 倒计时数字图片

    // =============================================
    // ===== 构造函数 =====
    // Constructor - 初始化canvas, 加载基础图片
    // =============================================
    public GameCanvas(Main midlet, Display display) {
        this.display = display; // 保存显示引用
        this.midlet = midlet; // 保存MIDlet引用
        // -1 matches no screen, so on the first frame exitState calls no exit hook and changeState
        // runs the logo entry for -2.
        currentState = -1; // 初始状态: 无
        nextState = -2; // 第一个状态: Logo界面
        keyCount = 0; // 按键事件计数清零
        // Six slots: key events beyond six in one frame are dropped by keyPressed/keyReleased.
        keyEvents = new int[6][2]; // 按键事件缓冲区
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 加载系统字体(小号)
        imageCache = new RspImageLoader(); // 初始化图片资源加载器
        inGame = false; // 当前不在游戏中
        this.textRenderer = new TextBox(); // 初始化文本渲染器
        this.setFullScreenMode(true); // 全屏模式
        random = new Random(); // 初始化随机数
        // GameScreen receives this canvas and exists before any screen runs.
        stage = new GameScreen(this); // 创建游戏画面
        mode = 0;
        // These four images stay loaded for the whole session; every screen draws captions,
        // soft-key icons, digits or transition banners from them.
        this.wordImage = imageCache.loadImage("word"); // 加载文字图集
        this.symbolImage = imageCache.loadImage("fuhao"); // 加载符号图集
        this.numberImage = imageCache.loadImage("number"); // 加载数字图集
        this.bannerImage = imageCache.loadImage("shuapin"); // 加载过渡条图片
        // Only sets running and paused; no thread is started here.
        this.startRunning(); // 设置运行标志
    }

    // =============================================
    // ===== 资源释放 =====
    // =============================================
    public void release() {
    }

    // =============================================
    // ===== 游戏循环控制 =====
    // Game loop control
    // =============================================
    public void startRunning() // 启动游戏循环
    {
        this.running = true; // 设为运行中
        this.paused = false; // 取消暂停
    }

    public void stopRunning() // 停止游戏循环
    {
        this.running = false; // 设为非运行(让run()退出循环)
    }

    // =============================================
    // ===== 切后台/切前台 =====
    // =============================================
    protected void hideNotify() { // 切到后台时调用(来电/锁屏/切到其他app)
        // The loop thread keeps running but skips all frame work until showNotify clears this.
        this.paused = true; // 暂停游戏逻辑(不更新画面但线程还在)
        if (inGame) { // 如果在游戏中
            this.selection = 1; // 重置选中项
            // Unless the paid-message dialog is open, or the game screen is up with
            // stage.prevState 40 or 44, a hidden run comes back as the pause menu with music
            // stopped; those cases keep their screen.
            if (currentState != -11 && (currentState != -5 || (stage.prevState != 40 && stage.prevState != 44))) {
                nextState = -4; // 切换到主菜单(暂停)
                // With stage.prevState 46, the score goes back to stage.startScore before pausing.
                if (stage.prevState == 46) {
                    stage.score = stage.startScore;
                }
                if (this.soundOn) { // 如果声音正在播放
                    this.soundOn = false; // 关闭声音标志
                    sound.stop(); // 停止背景音乐
                    sound.rewind(); // 倒带
                }
            } else if (currentState == -5 && stage.prevState == 40) {
                // With prevState 40 the screen is kept and only exitPending is recorded.
                this.exitPending = true;
            }
        } else if ((currentState == 4 || currentState == -4 || currentState == 3
                || currentState == 0 || currentState == 1 || currentState == -8
                || currentState == -9 || currentState == 2) && this.soundOn) { // 在菜单类界面
            // Outside a run, only the listed menu-side screens with music on show the resume
            // prompt; keyPressed restarts track 0 when the player presses action 10 and volume is
            // above 0.
            this.pausedPrompt = true; // 显示暂停提示
            this.soundOn = false; // 关闭声音
            sound.stop(); // 停止背景音乐
            sound.rewind(); // 倒带
        }
    }

    protected void showNotify() { // 切回前台时调用
        this.paused = false; // 恢复游戏逻辑
        if (sound != null) {
            // A fresh player is built on every return to the foreground; the null check skips the
            // release when loading has not yet created one.
            sound.release(); // 释放旧播放器
        }
        sound = null;
        sound = new SoundPlayer(1, 2); // 重新创建播放器
        // The new player needs the saved volume; music is not restarted here, since hiding cleared
        // soundOn and the next code that starts track 0 does so.
        sound.setVolume(this.volume); // 恢复音量
    }

    // =============================================
    // ===== 游戏主循环 =====
    // Main game loop - 每帧至少100ms, 处理状态切换与渲染
    // =============================================
    public void run() {
        while (this.running) { // 游戏线程主循环
            // While paused, nothing in the frame runs and the loop checks the flag again straight
            // away.
            if (!this.paused) {
                frameStartTime = System.currentTimeMillis(); // 记录帧开始时间
                // Order matters: key handlers may write nextState, exitState and changeState then
                // apply it in the same frame, and tick runs the new screen at once.
                processKeys(); // 处理按键队列
                this.exitState(); // 处理当前状态"退出"逻辑
                this.changeState(); // 状态变化时切换并调用进入方法
                this.tick(); // 更新当前状态的逻辑
                this.repaint(); // 请求重绘(调用paint())
                try {
                    // Blocks until paint has finished, so painting never overlaps the next frame's
                    // state changes; any exception is ignored.
                    this.serviceRepaints(); // 确保重绘完成
                }
                catch (Exception ex) {
                }
                if (!this.fastForward) {
                    // Frames are paced from their start: a frame whose work took 30 ms yields for
                    // about 70 ms, and one that took over 100 ms starts the next at once with no
                    // catch-up.
                    while (System.currentTimeMillis() - frameStartTime < 100L) {
                        Thread.yield(); // 等帧时间: 100ms
                    }
                }
            }
        }
    }

    // =============================================
    // ===== 状态变化控制 =====
    // State change control
    // =============================================
    public void changeState() {
        // Runs on every frame in which nextState is -5, before the no-change check, so
        // stage.enterState is called on each game frame and not only on entry.
        if ((nextState == -5) && (stage != null)) { // 下一个状态为游戏
            stage.enterState();
        }
        if (nextState == currentState) { // 状态没变
            return; // 无需切换
        }
        // Restarting the counter starts each screen's animations from phase 0.
        frameCounter = 0; // 帧计数清零
        switch (nextState) { // 根据下一个状态调用对应的进入方法
            case -2: { // Logo界面
                this.resetLogoTimer();
                break;
            }
            case -3: { // 加载初始化
                this.resetLoadState();
                break;
            }
            case -4: { // 主菜单
                this.initMenu();
                break;
            }
            case -5: { // 游戏画面
                this.startGame();
                break;
            }
            case -6: { // 退出确认
                this.enterQuitConfirm();
                break;
            }
            case -7: { // 退出游戏
                this.enterQuitScreen();
                break;
            }
            case -8: { // 关于
                this.enterAbout();
                break;
            }
            case -9: { // 排名
                this.enterRanking();
                break;
            }
            case -10: { // 声音提示
                this.enterSoundPrompt();
                break;
            }
            case -11: { // 短信对话框
                this.enterMessageConfirm();
                break;
            }
            case 0: { // 标题画面
                this.enterTitleScreen();
                break;
            }
            case 1: { // 游戏说明
                this.enterStoryScreen();
                break;
            }
            case 2: { // 音量设置
                this.enterVolume();
                break;
            }
            case 3: { // 关卡地图
                this.enterStageMap();
                break;
            }
            case 4: { // 剧情动画
                this.enterStageIntro();
                break;
            }

        }
        // The entry methods above still see the old currentState; previousState is written only on
        // a real change.
        previousState = currentState; // 记录旧状态
        currentState = nextState; // 更新当前状态
    }

    // =============================================
    // ===== 状态逻辑更新 =====
    // State logic update
    // =============================================
    public void tick() {
        // The resume prompt freezes every screen, frameCounter included.
        if (this.pausedPrompt) { // 如果显示暂停提示
            return; // 不更新游戏逻辑
        }
        // Counts up to 25200, then the following tick sets it to 0.
        if (frameCounter < 25200) { // 每25200帧重置计数器
            ++frameCounter; // 帧计数递增
        } else {
            frameCounter = 0; // 重置帧计数
        }
        switch (currentState) { // 根据当前状态路由到对应的逻辑更新
            case 4: { // 剧情动画
                this.updateStageIntro();
                break;
            }
            case 3: { // 关卡地图
                this.updateMapScroll();
                break;
            }
            case 2: { // 音量设置
                this.updateVolumeFade();
                break;
            }
            case 1: { // 游戏说明
                this.updateStoryScreen();
                break;
            }
            case 0: { // 标题画面
                this.updateSprites();
                break;
            }
            case -4: { // 主菜单
                this.handleMenuAction();
                break;
            }
            case -2: { // Logo界面
                this.updateLogo();
                break;
            }
            case -3: { // 加载初始化
                this.initAndStart();
                break;
            }
            case -5: { // 游戏画面
                this.updateGame();
                break;
            }
            case -6: { // 退出确认
                this.updateQuitConfirm();
                break;
            }
            case -7: { // 退出游戏
                this.quitApp();
                break;
            }
            case -8: { // 关于
                this.updateAboutFade();
                break;
            }
            case -9: { // 排名
                this.updateRankingFade();
                break;
            }
            case -10: { // 声音提示
                this.updateSoundPrompt();
                break;
            }
            case -11: { // 短信对话框
                this.updateMessageConfirm();
                break;
            }
        }
    }

    // =============================================
    // ===== 渲染 =====
    // Paint/rendering - draws the current state's UI
    // =============================================
    @Override
    protected void paint(Graphics graphics) {
        // Every layout coordinate here assumes a 176x208 screen; each screen's draw method then
        // sets its own clips.
        graphics.setClip(0, 0, 176, 208); // 设置剪切区域为全屏
        if (this.pausedPrompt) { // 如果显示暂停提示
            graphics.setColor(744305); // 深色背景(0x0B5B71)
            graphics.fillRect(0, 0, 176, 208); // 填充整屏
            graphics.setColor(10079487); // 浅蓝色文字(0x99CCFF)
            // Anchor 17 is TOP|HCENTER, so the text is centred on x=88.
            graphics.drawString("按左软键继续", 88, 96, 17); // "PRESS LEFT SOFT KEY TO CONTINUE"
        } else {
            switch (currentState) {
                case 4: { // 剧情动画
                    this.drawStageIntro(graphics);
                    break;
                }
                case 3: { // 关卡地图
                    this.drawStageMap(graphics);
                    break;
                }
                case 2: { // 音量设置
                    this.drawVolume(graphics);
                    break;
                }
                case 1: { // 游戏说明
                    this.drawStoryScreen(graphics);
                    break;
                }
                case 0: { // 标题画面
                    this.drawTitle(graphics);
                    break;
                }
                case -4: { // 主菜单
                    this.drawMainMenu(graphics);
                    break;
                }
                case -2: { // Logo界面
                    this.drawLogo(graphics);
                    break;
                }
                case -3: { // 加载初始化
                    this.drawBlank(graphics);
                    break;
                }
                case -5: { // 游戏画面
                    this.drawGame(graphics);
                    break;
                }
                case -6: { // 退出确认
                    this.drawQuitConfirm(graphics);
                    break;
                }
                case -7: { // 退出游戏
                    this.drawQuitScreen(graphics);
                    break;
                }
                case -8: { // 关于
                    this.drawAbout(graphics);
                    break;
                }
                case -9: { // 排名
                    this.drawRanking(graphics);
                    break;
                }
                case -10: { // 声音提示
                    this.drawSoundPrompt(graphics);
                    break;
                }
                case -11: { // 短信对话框
                    this.drawMessageConfirm(graphics);
                    break;
                }
            }
        }
    }

    // =============================================
    // ===== 状态退出处理 =====
    // State exit handling
    // =============================================
    public void exitState() {
        // Runs before changeState, so the outgoing screen's exit hook drops its images before the
        // incoming entry method loads new ones.
        if (nextState == currentState) { // 状态没变
            return; // 无需处理退出
        }
        switch (currentState) { // 根据当前状态调用对应的退出方法
            case 4: { // 剧情动画
                this.exitStageIntro();
                break;
            }
            case 3: { // 关卡地图
                this.releaseStageMap();
                break;
            }
            case 2: { // 音量设置
                this.exitVolume();
                break;
            }
            case 1: { // 游戏说明
                this.exitStoryScreen();
                break;
            }
            case 0: { // 标题画面
                this.exitTitle();
                break;
            }
            case -4: { // 主菜单
                this.releaseMenuImages();
                break;
            }
            case -2: { // Logo界面
                this.exitLogo();
                break;
            }
            case -3: { // 加载初始化
                this.exitLoadState();
                break;
            }
            case -5: { // 游戏画面
                this.exitGame();
                break;
            }
            case -6: { // 退出确认
                this.exitQuitConfirm();
                break;
            }
            case -7: { // 退出游戏
                this.exitQuitScreen();
                break;
            }
            case -8: { // 关于
                this.exitAbout();
                break;
            }
            case -9: { // 排名
                this.exitRanking();
                break;
            }
            case -10: { // 声音提示
                this.exitSoundPrompt();
                break;
            }
            case -11: { // 短信对话框
                this.exitMessageConfirm();
                break;
            }
        }
    }

    public void keyPressed(final int n) {
        // While the resume prompt is up, presses bypass the queue; only action 10 clears it,
        // restarting track 0 when volume is above 0.
        if (this.pausedPrompt) {
            if (KeyUtil.toGameAction(n) == 10) { // 确定键
                if (this.volume > 0) {
                    this.soundOn = true;
                    sound.select(0);
                    sound.play(-1);
                }
                this.pausedPrompt = false;
            }
        } else if (this.keyCount < 6) { // 如果事件缓冲区未满
            this.keyEvents[this.keyCount][0] = 1; // 标记为按下
            this.keyEvents[this.keyCount++][1] = KeyUtil.toGameAction(n); // 将键码转为游戏动作码
        }
    }

    /**
     * Releases are queued even while the resume prompt is shown, and processKeys passes them to
     * the current screen's release handler.
     */
    public void keyReleased(final int n) {
        if (this.keyCount < 6) { // 如果事件缓冲区未满
            this.keyEvents[this.keyCount][0] = 2; // 标记为释放
            this.keyEvents[this.keyCount++][1] = KeyUtil.toGameAction(n); // 将键码转为游戏动作码
        }
    }

    public void processKeys() {
        // Events are replayed in arrival order: a flag of 1 goes to the screen's press handler,
        // anything else to its release handler.
        this.inputIndex = 0;
        switch (currentState) {
            case 4: { // 剧情动画
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleStageIntroKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onStageIntroKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case 3: { // 关卡地图
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleStageMapKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onMapKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case 2: { // 音量设置
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleVolumeKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onVolumeKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case 1: { // 游戏说明
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleStoryScreenKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onStoryScreenKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            // The title screen has no release handler, so releases there are only skipped.
            case 0: { // 标题画面
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleTitleKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        ++this.inputIndex;
                    }
                }
                break;
            }
            case -4: { // 主菜单
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleMenuKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onMenuKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -2: { // Logo界面
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleLogoKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onLogoKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -5: { // 游戏画面
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleGameKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onGameKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -6: { // 退出确认
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleQuitConfirmKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onQuitConfirmKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -8: { // 关于
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleAboutKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onAboutKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -9: { // 排名
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleRankingKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onRankingKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -10: { // 声音提示
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleSoundPromptKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onSoundPromptKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
            case -11: { // 短信对话框
                while (this.inputIndex < this.keyCount) {
                    if (this.keyEvents[this.inputIndex][0] == 1) {
                        this.handleMessageConfirmKey(this.keyEvents[this.inputIndex++][1]);
                    } else {
                        this.onMessageKeyUp(this.keyEvents[this.inputIndex++][1]);
                    }
                }
                break;
            }
        }
        // States -3 and -7 have no case above, so their queued events are discarded by this reset.
        this.keyCount = 0; // 重置按键事件计数
    }


    /**
     * Clips a row, cutting off the part above the reveal line revealY. Example: row at y=32,
     * height 32 and line at 40 clip from 40 with height 24. A row fully above the line gets
     * height 0.
     */
    private void setClipSlide(final Graphics graphics, final int x, final int y, final int width, final int height, final int revealY) {
        if (revealY > y) {
            if (height - (revealY - y) > -1) {
                graphics.setClip(x, revealY, width, height - (revealY - y));
            } else {
                graphics.setClip(x, revealY, width, 0);
            }
        } else {
            // Rows that start at or below the line are shown whole.
            graphics.setClip(x, y, width, height);
        }
    }
    /**
     * Draws the 208px frame as seven 32px rows from an image whose top and bottom rows are the
     * caps. A positive spread splits the rows, pushing the caps out 6px per step and the middle
     * halves sideways. The clip starts at x=100 for the right half.
     */
    private void drawBackdrop(final Graphics graphics, final Image image, int spread, final int revealY) {
        // drawMainMenu passes -transitionTimer, which is negative during the entry slide; clamping
        // keeps the frame closed then and lets it open by 1 to 7 steps during the exit slide.
        if (spread < 0) {
            spread = 0;
        }
        for (int i = 0; i < 7; ++i) {
            if (i == 0) {
                // The top cap comes from the image's first 32 rows and rises 6 px per spread step;
                // spread 3 puts it at y=-18.
                setClipSlide(graphics, 0, 0 - spread * 6, 176, 32, revealY);
                graphics.drawImage(image, 0, 0 - spread * 6, 0);
            } else if (i == 6) {
                setClipSlide(graphics, 0, 176 + spread * 6, 176, 32, revealY);
                // The image is drawn 64 px above the clip, so its rows from 64 form the bottom
                // cap, which sits at y=176 when closed.
                graphics.drawImage(image, 0, 112 + spread * 6, 0);
            } else if (spread == 0) {
                setClipSlide(graphics, 0, 32 * i, 176, 32, revealY);
                // Middle rows are drawn 32 px above their clip, so each of rows 1 to 5 shows the
                // image's band 32-63; the image is thus read as three 32 px bands: 0-31, 32-63 and
                // 64-95.
                graphics.drawImage(image, 0, 32 * i - 32, 0);
            } else {
                // When split, each middle row is drawn twice, with the left half moved left and
                // the right half moved right by spread, and revealY is not applied.
                graphics.setClip(-spread, 32 * i, 88, 32);
                graphics.drawImage(image, -spread, 32 * i - 32, 0);
                graphics.setClip(100, 32 * i, 176, 32);
                graphics.drawImage(image, spread, 32 * i - 32, 0);
            }
        }
    }

    /**
     * Draws the image in vertical strips n5 wide, each raised by a triangle-wave offset between 0
     * and n6, so the picture ripples. n and n2 place the image, n3 and n4 give the clip band's top
     * and height, and n7 sets the speed: a negative value multiplies frameCounter, a positive one
     * divides it, and 0 steps once per frame.
     */
    public void drawWaveHorizontal(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n7 < 0) {
            // The phase runs over 2*n6 values; the first half counts up and the second half is
            // mirrored back down.
            this.waveOffset = frameCounter * -n7 % (n6 * 2);
        } else if (n7 > 0) {
            this.waveOffset = frameCounter / n7 % (n6 * 2);
        } else {
            this.waveOffset = frameCounter % (n6 * 2);
        }
        // Example with n6=4, n7=0, frameCounter=6: 6%8=6 exceeds 3, so the offset becomes 8-6=2,
        // moving forward, and the strips get 2, 3, 4, 3, 2, 1, 0, 1.
        if (this.waveOffset > n6 - 1) {
            this.waveOffset = n6 * 2 - this.waveOffset;
            this.waveForward = true;
        } else {
            this.waveForward = false;
        }
        // Width/n5 + 1 strips also cover a partial last strip.
        for (int i = 0; i < image.getWidth() / n5 + 1; ++i) {
            // Clip and image move together, so each strip's window follows its content.
            graphics.setClip(n + i * n5, n3 - this.waveOffset, n5, n4);
            graphics.drawImage(image, n, n2 - this.waveOffset, 0);
            if (this.waveForward) {
                ++this.waveOffset;
                if (this.waveOffset > n6) {
                    this.waveOffset = n6 * 2 - this.waveOffset;
                    this.waveForward = false;
                }
            } else {
                --this.waveOffset;
                // After passing 0, the offset restarts at 1 and moves forward.
                if (this.waveOffset < 0) {
                    this.waveOffset = 1;
                    this.waveForward = true;
                }
            }
        }
    }

    /**
     * The same wave turned sideways: rows n5 high, starting at y=n2, are shifted left by the
     * offset; n places the image, and n3/n4 are the clip's left edge and width. drawLogo uses 1 px
     * rows, amplitude 15 and speed -3, so the phase moves three steps per frame.
     */
    public void drawWaveVertical(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n7 < 0) {
            this.waveOffset = frameCounter * -n7 % (n6 * 2);
        } else if (n7 > 0) {
            this.waveOffset = frameCounter / n7 % (n6 * 2);
        } else {
            this.waveOffset = frameCounter % (n6 * 2);
        }
        if (this.waveOffset > n6 - 1) {
            this.waveOffset = n6 * 2 - this.waveOffset;
            this.waveForward = true;
        } else {
            this.waveForward = false;
        }
        for (int i = 0; i < image.getHeight() / n5 + 1; ++i) {
            graphics.setClip(n3 - this.waveOffset, n2 + i * n5, n4, n5);
            graphics.drawImage(image, n - this.waveOffset, n2, 0);
            if (this.waveForward) {
                ++this.waveOffset;
                if (this.waveOffset > n6) {
                    this.waveOffset = n6 * 2 - this.waveOffset;
                    this.waveForward = false;
                }
            } else {
                --this.waveOffset;
                // At the left end the offset restarts at 0 and moves forward.
                if (this.waveOffset < 0) {
                    this.waveOffset = 0;
                    this.waveForward = true;
                }
            }
        }
    }

    // =============================================
    // MAIN MENU / 主菜单
    // =============================================
    private void initMenu() {
        // In a run this is the pause menu: it swaps in its own frame image and silences music,
        // leaving the sprites and menu state untouched.
        if (inGame) {
            this.frameImage = imageCache.loadImage("ui_kuang2");
            if (this.soundOn) {
                this.soundOn = false;
                sound.stop(); // 停止播放
                sound.rewind(); // 重置到开头(为下次播放准备)
            }
        } else {
            // Outside a run, music restarts from the beginning only if it is off, so moving
            // between menu screens does not restart it.
            if (this.volume > 0 && !this.soundOn) {
                this.soundOn = true;
                sound.select(0);
                sound.seekTo(0L);
                sound.play(-1);
            }
            // stage.enemyTimers is cleared whenever the main menu opens outside a run.
            this.stage.enemyTimers = null;
            // Frame and map images are reused if still loaded; bgImage and shipImage are reloaded
            // because releaseMenuImages drops them on exit.
            if (this.frameImage == null) {
                this.frameImage = imageCache.loadImage("ui_kuang");
            }
            if (this.mapImage == null) {
                this.mapImage = imageCache.loadImage("ditu");
            }
            this.bgImage = imageCache.loadImage("ui_bg");
            this.shipImage = imageCache.loadImage("chuan");
            this.transitionTimer = 6; // 入场动画起始值
            // Sprites are built here only if the title screen never made them; otherwise the
            // existing four are scattered again.
            if (this.bubbleLoader == null) {
                this.bubbleLoader = new AnimationLoader(null);
                final short[] entityTypes = new short[2];
                entityTypes[0] = 8;
                entityTypes[1] = 9;
                this.bubbleLoader.load(2, entityTypes);
                this.sprites = new Sprite[4];
                for (int i = 0; i < 4; ++i) {
                    // i/2 gives types 8, 8, 9, 9, matching the two types loaded into bubbleLoader.
                    this.sprites[i] = new Sprite((short)(8 + i / 2), this.stage);
                    this.sprites[i].attachTo(this.bubbleLoader);
                    this.sprites[i].status = 1;
                    this.sprites[i].originX = GraphicsUtil.randomInt(176);
                    // Each sprite starts below the bottom edge, at 208 plus a random amount, and
                    // rises moveSpeed pixels per frame.
                    this.sprites[i].originY = 208 + GraphicsUtil.randomInt(150);
                    this.sprites[i].moveSpeed = (byte)(3 + GraphicsUtil.randomInt(2));
                    this.sprites[i].setFrame(1);
                }
            } else {
                for (int i = 0; i < 4; ++i) {
                    this.sprites[i].status = 1;
                    this.sprites[i].originX = GraphicsUtil.randomInt(176);
                    this.sprites[i].originY = 208 + GraphicsUtil.randomInt(150);
                    this.sprites[i].moveSpeed = (byte)(3 + GraphicsUtil.randomInt(2));
                    this.sprites[i].setFrame(1);
                }
            }
        }
    }

    // Main menu pending handler
    private void handleMenuAction() {
        // The pause menu needs no per-frame work; keys alone drive it.
        if (!inGame) {
            for (int i = 0; i < 4; ++i) {
                this.sprites[i].update();
                this.sprites[i].originY -= this.sprites[i].moveSpeed;
                // Once above -20 the sprite is off the top edge and is moved back below the screen
                // with a new position and speed.
                if (this.sprites[i].originY < -20) {
                    this.sprites[i].originX = GraphicsUtil.randomInt(176);
                    this.sprites[i].originY = 208 + GraphicsUtil.randomInt(150);
                    this.sprites[i].moveSpeed = (byte)(3 + GraphicsUtil.randomInt(2));
                }
            }
            if (this.transitionTimer > 0) { // 入场动画未完继续
                --this.transitionTimer;
            } else if (this.transitionTimer < -6) { // 退场动画已完成, 执行待办动作
                switch (this.pendingAction) {
                    // Case 0 has an empty body and falls into case 1, so both store pendingAction
                    // in menuPage and replay the entry slide.
                    case 0: { // 切换菜单页
                    }
                    case 1: {
                        this.transitionTimer = 6;
                        this.menuPage = this.pendingAction;
                        if (this.menuPage == 1) {
                            // Reloads saved progress; with maxStage 0 the first entry of this page
                            // is hidden, so selection moves to entry 2.
                            this.loadData();
                            if (this.maxStage == 0) {
                                this.selection = 2;
                            }
                        }
                        break;
                    }
                    case 2: { // 进入关卡地图
                        this.nextState = 3;
                        this.mapStep = 0;
                        // The map opens on the furthest saved stage, capped at index 19.
                        this.currentStage = (byte)Math.min(19, this.maxStage);
                        this.scrollX = 0;
                        // Setting all five thresholdLifePending flags together with score and lives
                        // zeroed starts a fresh run.
                        for (int j = 0; j < 5; ++j) {
                            this.stage.thresholdLifePending[j] = true;
                        }
                        this.stage.score = 0;
                        this.stage.lives = 0;
                        break;
                    }
                    case 3: { // 游戏说明
                        this.nextState = 1;
                        break;
                    }
                    case 4: { // 关于
                        this.nextState = -8;
                        break;
                    }
                    case 5: { // 音量设置
                        this.nextState = 2;
                        break;
                    }
                    case 6: { // 退出游戏
                        this.nextState = -7;
                        break;
                    }
                    // Trace from the default 2: the first start leaves 1 and plays, the second
                    // leaves 0 and opens dialog type 1; the count is saved either way.
                    case 7: { // 模式一
                        if (this.retryCount > 0) {
                            --this.retryCount;
                        }
                        if (this.retryCount > 0 || this.retryCount == -100) {
                            this.stage.mode = -1;
                            this.nextState = -5;
                            this.stage.score = 0;
                        } else {
                            this.dialogType = 1;
                            this.nextState = -11;
                        }
                        this.saveData();
                        break;
                    }
                    case 8: { // 排行榜
                        this.nextState = -9;
                        this.tabIndex = 0;
                        break;
                    }
                    case 9: { // 从头开始
                        // A new story begins with intro kind 1, which leads to the map's reveal
                        // from stage 0; handleMenuKey has already zeroed maxStage and
                        // currentStage.
                        this.nextState = 4;
                        this.stageKind = 1;
                        this.stage.score = 0;
                        this.stage.lives = 0;
                        for (int j = 0; j < 5; ++j) {
                            this.stage.thresholdLifePending[j] = true;
                        }
                        break;
                    }
                    case 10: { // 模式二
                        if (this.reviveCount > 0) {
                            --this.reviveCount;
                        }
                        if (this.reviveCount > 0 || this.reviveCount == -100) {
                            this.stage.mode = -2;
                            this.nextState = -5;
                            this.stage.score = 0;
                        } else {
                            this.dialogType = 2;
                            this.nextState = -11;
                        }
                        this.saveData();
                        break;
                    }
                }
            } else if (this.transitionTimer < 0) { // 退场动画进行中
                --this.transitionTimer;
            }
        }
    }

    // Draw the ship and the menu entries of one menu page (positions from pathPoints)
    private void drawMenuPage(final Graphics graphics, final int page, final int timer, final int timerLength) {
        // pathPoints[page] holds three values per entry: text x, the y shared by text and ship,
        // and ship x. The ship moves 2 px per frame toward the selected entry and snaps once
        // within 2 px, so x 50 heading for 57 goes 52, 54, 56, then 57.
        if (this.cursorX > GameConstants.pathPoints[page][(this.selection - 1) * 3 + 2] + 2) {
            this.cursorX -= 2;
        } else if (this.cursorX < GameConstants.pathPoints[page][(this.selection - 1) * 3 + 2] - 2) {
            this.cursorX += 2;
        } else {
            this.cursorX = GameConstants.pathPoints[page][(this.selection - 1) * 3 + 2];
        }
        if (this.cursorY > GameConstants.pathPoints[page][(this.selection - 1) * 3 + 1] + 2) {
            this.cursorY -= 2;
        } else if (this.cursorY < GameConstants.pathPoints[page][(this.selection - 1) * 3 + 1] - 2) {
            this.cursorY += 2;
        } else {
            this.cursorY = GameConstants.pathPoints[page][(this.selection - 1) * 3 + 1];
        }
        byte shipFrame;
        // shipFrame alternates 0,0,1,1 every four frames and picks one of two 24px-wide ship frames
        // from the strip.
        shipFrame = (byte)(frameCounter % 4 / 2);
        // No ship is drawn on the stage-select page.
        if (this.menuPage != 1) {
            graphics.setClip(this.cursorX, this.cursorY - 10, 24, 24);
            graphics.drawImage(this.shipImage, this.cursorX - shipFrame * 24, this.cursorY - 10, 0);
        }
        for (int j = 0; j < GameStrings.menuWordRows[page].length; ++j) {
            // The first entry of the stage-select page is skipped while maxStage is 0, matching
            // the selection rule in handleMenuKey.
            if (j != 0 || this.maxStage != 0 || page != 1) {
                // Entries are drawn only while the timer is below 6; for negative timers (exit
                // animation) slide grows with the timer, sliding even rows right and odd rows left.
                // Example: x=88, word width 120, timerLength=6, timer=-3 gives
                // slide = (176-88+120)/6*-3 = -102.
                if (timer < timerLength) {
                    int slide;
                    if (j % 2 == 0) {
                        // On entry the timer runs down from 5 to 1, so entries start far to one
                        // side and settle at slide 0; timer 6 draws nothing.
                        slide = (176 - GameConstants.pathPoints[page][j * 3] + this.wordImage.getWidth()) / timerLength * timer;
                    } else {
                        slide = -((GameConstants.pathPoints[page][j * 3] + this.wordImage.getWidth()) / timerLength * timer);
                    }
                    // Only the selected entry at rest (timer 0) gets the wave effect; all others
                    // are clipped to a 16px row of the word atlas, whose row index comes from
                    // menuWordRows.
                    if (timer == 0 && this.selection == j + 1) {
                        this.drawWaveHorizontal(graphics, this.wordImage, GameConstants.pathPoints[page][j * 3] - this.wordImage.getWidth() / 2, GameConstants.pathPoints[page][j * 3 + 1] - GameStrings.menuWordRows[page][j] * 16, GameConstants.pathPoints[page][j * 3 + 1], 16, 4, 4, 0);
                    } else {
                        // The clip is centred on the entry's x using the atlas width, and the
                        // image is raised by row*16 so the wanted 16 px row lands inside it;
                        // anchor 17 centres the image on x + slide.
                        graphics.setClip(GameConstants.pathPoints[page][j * 3] - this.wordImage.getWidth() / 2 + slide, GameConstants.pathPoints[page][j * 3 + 1], this.wordImage.getWidth(), 16);
                        graphics.drawImage(this.wordImage, GameConstants.pathPoints[page][j * 3] + slide, GameConstants.pathPoints[page][j * 3 + 1] - GameStrings.menuWordRows[page][j] * 16, 17);
                    }
                }
            }
        }
    }

    private void drawMainMenu(final Graphics graphics) {
        if (inGame) {
            // The pause menu is drawn over the frozen game scene.
            this.stage.paintBackground(graphics);
            final int n = 28;
            final int n2 = 30;
            GraphicsUtil.drawTiledBackground(graphics, this.frameImage, n, n2, 120, 147);
            graphics.setColor(9622015);
            // Entry b sits at y = 55 + 20*b and the bar at 35 + 20*selection, so selection 1 puts
            // the bar at 55, under entry 0.
            graphics.fillRect(n + 7, n2 + 5 + this.selection * 20, 106, 16); // 选中行高亮(左右各留7px边距)
            for (byte b = 0; b < GameStrings.pauseMenuWordRows.length; ++b) {
                // The wave stops as soon as nextState leaves -4, so the chosen entry freezes on
                // the frame the menu is left.
                if (this.selection == b + 1 && nextState == -4) {
                    this.drawWaveHorizontal(graphics, this.wordImage, n + 60 - this.wordImage.getWidth() / 2, n2 + 25 + b * 20 - 16 * GameStrings.pauseMenuWordRows[b], n2 + 25 + b * 20, 16, 4, 4, 0);
                } else {
                    graphics.setClip(n, n2 + 25 + b * 20, 120, 16);
                    graphics.drawImage(this.wordImage, n + 60, n2 + 25 + b * 20 - 16 * GameStrings.pauseMenuWordRows[b], 17);
                }
            }
        } else {
            if (this.menuPage == 1) { // 选关页
                // Anchor 6 is VCENTER|LEFT, so the map is vertically centred on the screen.
                graphics.drawImage(this.mapImage, 0, 104, 6);
            } else {
                // The main page shows bgImage in the band 46-100, then two wave passes over two
                // other bands of the same image at different amplitudes and speeds.
                graphics.setClip(0, 46, 176, 55);
                graphics.drawImage(this.bgImage, 0, 0, 0);
                this.drawWaveHorizontal(graphics, this.bgImage, 0, 0, 0, 50, 3, 3, 2);
                this.drawWaveHorizontal(graphics, this.bgImage, 0, 0, 100, 120, 5, 1, 3);
                for (int k = 0; k < 4; ++k) {
                    this.sprites[k].paint(graphics, 0, 0);
                }
            }
            this.drawMenuPage(graphics, this.menuPage, this.transitionTimer, 6);
            // Only when heading to the map does the frame split open during the exit slide; other
            // actions keep it closed.
            if (this.pendingAction == 2) {
                drawBackdrop(graphics, this.frameImage, -this.transitionTimer, 0);
            } else {
                drawBackdrop(graphics, this.frameImage, 0, 0);
            }
            graphics.setClip(0, 0, 176, 16);
            // Anchor 17 centres the atlas, and offset -160 puts its row 10 (rows are 16 px) into
            // the 16 px caption clip.
            graphics.drawImage(this.wordImage, 88, -160, 17);
        }
        // Soft-key icons appear only while the main menu is at rest, and always in the pause menu.
        if (this.transitionTimer == 0 || inGame) {
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
            if (inGame || this.menuPage == 1) {
                GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
            }
        }
    }

    private void releaseMenuImages() {
        this.bgImage = null;
        this.shipImage = null;
    }

    private void handleMenuKey(final int n) {
        switch (n) {
            case 2: { // 上
                // The pause menu wraps over the pauseMenuWordRows entries and ignores
                // transitionTimer.
                if (inGame) {
                    if (this.selection > 1) {
                        --this.selection;
                    } else {
                        this.selection = GameStrings.pauseMenuWordRows.length;
                    }
                } else if (this.transitionTimer == 0) {
                    if (this.selection > 1) {
                        --this.selection;
                    } else {
                        this.selection = GameStrings.menuWordRows[this.menuPage].length;
                    }
                    // With no saved progress, the stage-select page keeps entry 2 selected
                    // whatever the key.
                    if (this.maxStage == 0 && this.menuPage == 1) {
                        this.selection = 2;
                    }
                }
                break;
            }
            case 3: { // 右软键(返回)
                // Back resumes the run from the pause menu and leaves the stage-select page for
                // the main page; on the main page it does nothing.
                if (inGame) {
                    nextState = -5;
                } else if (this.menuPage == 1 && this.transitionTimer == 0) {
                    this.transitionTimer = -1;
                    this.pendingAction = 0;
                    this.selection = 1;
                }
                break;
            }
            case 8: { // 下
                if (inGame) {
                    if (this.selection < GameStrings.pauseMenuWordRows.length) {
                        ++this.selection;
                    } else {
                        this.selection = 1;
                    }
                } else if (this.transitionTimer == 0) {
                    if (this.selection < GameStrings.menuWordRows[this.menuPage].length) {
                        ++this.selection;
                    } else {
                        this.selection = 1;
                    }
                    if (this.maxStage == 0 && this.menuPage == 1) {
                        this.selection = 2;
                    }
                }
                break;
            }
            case 10: { // 确定
                if (inGame) {
                    // Pause-menu confirm switches screen at once, without a slide.
                    switch (this.selection) {
                        case 1: {  // 继续游戏
                            nextState = -5;
                            break;
                        }
                        case 2: { // 游戏说明
                            nextState = 1;
                            break;
                        }
                        case 3: { // 关于
                            nextState = -8;
                            break;
                        }
                        case 4: { // 音量设置
                            nextState = 2;
                            break;
                        }
                        case 5: { // 退出确认
                            nextState = -6;
                            break;
                        }
                    }
                } else if (this.transitionTimer == 0) {
                    // 开始退场动画, 结束后由handleMenuAction执行pendingAction
                    switch (this.selection) {
                        // Entry 1 opens the map from the stage-select page, or the stage-select
                        // page itself from the main page; stage.settled is cleared so the map
                        // accepts stage changes.
                        case 1: {
                            if (this.menuPage == 1) {
                                this.transitionTimer = -1;
                                this.pendingAction = 2;
                                this.stage.settled = false;
                                this.loadData();
                                break;
                            }
                            this.transitionTimer = -1;
                            this.pendingAction = 1;
                            break;
                        }
                        case 2: {
                            if (this.menuPage == 1) {
                                // A new story zeroes maxStage and currentStage in memory before
                                // the intro; they reach the record only when a later saveData
                                // runs.
                                this.maxStage = 0;
                                this.currentStage = 0;
                                transitionTimer = -1;
                                this.pendingAction = 9;
                                break;
                            }
                            this.transitionTimer = -1;
                            this.pendingAction = 7;
                            break;
                        }
                        // Main-page entries 3 to 8 lead to mode two, ranking, help, about, volume
                        // and quit.
                        case 3: {
                            this.transitionTimer = -1;
                            this.pendingAction = 10;
                            break;
                        }
                        case 4: {
                            this.transitionTimer = -1;
                            this.pendingAction = 8;
                            break;
                        }
                        case 5: {
                            this.transitionTimer = -1;
                            this.pendingAction = 3;
                            break;
                        }
                        case 6: {
                            this.transitionTimer = -1;
                            this.pendingAction = 4;
                            break;
                        }
                        case 7: {
                            this.transitionTimer = -1;
                            this.pendingAction = 5;
                            break;
                        }
                        case 8: {
                            this.transitionTimer = -1;
                            this.pendingAction = 6;
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    private void onMenuKeyUp(final int n) {
    }

    private void enterStageMap() {
        // Music starts only if it is off; the map keeps whatever scroll and reveal state the
        // caller set.
        if (this.volume > 0 && !this.soundOn) {
            this.soundOn = true;
            sound.select(0);
            sound.seekTo(0L);
            sound.play(-1);
        }
    }

    private void updateMapScroll() {
        if (this.mapStep < 20) { // 逐关展开动画
            // coordinates holds an x,y pair per stage; the target offset puts the stage at screen
            // x 88 and is clamped to 0..mapWidth - 176.
            int n = GameConstants.coordinates[this.mapStep * 2] - 88; // 水平居中
            if (n < 0) { // 限制滚动范围不越边
                n = 0;
            } else if (n > this.mapImage.getWidth() - 176) {
                n = this.mapImage.getWidth() - 176;
            }
            // The camera moves 4 px per frame and snaps when within 4 px, after which the next
            // stage is revealed.
            if (this.scrollX < n - 4) { // 目标在镜头右侧
                this.scrollX += 4;
            } else if (this.scrollX > n + 4) { // 目标在镜头左侧
                this.scrollX -= 4;
            } else { // 已到达，下一步
                this.scrollX = n;
                ++this.mapStep; // 前进到下一关
                // The reveal ends with the 4-stage group holding currentStage: for currentStage 6
                // the limit is (1+1)*4-1 = 7, so once stage 7 is reached mapStep jumps to 25.
                if (this.mapStep > (this.currentStage / 4 + 1) * 4 - 1) { // 当前段完成
                    this.mapStep = 25; // 跳到定位状态
                }
            }
        } else if (this.mapStep < 25) { // 稍微停顿
            ++this.mapStep;
        } else { // 镜头对准当前关卡
            // From step 25 the camera follows currentStage directly each frame, so left/right move
            // it without easing.
            this.scrollX = GameConstants.coordinates[(this.currentStage) * 2] - 88;
            if (this.scrollX < 0) { // 限制滚动范围不越边
                this.scrollX = 0;
            } else if (this.scrollX > this.mapImage.getWidth() - 176) {
                this.scrollX = this.mapImage.getWidth() - 176;
            }
        }
    }

    private void drawStageMap(final Graphics graphics) {
        // Anchor 6 is VCENTER|LEFT, which centres the map vertically at y=104.
        graphics.drawImage(this.mapImage, -scrollX, 104, 6);
        byte n2 = 0;
        byte b;
        // Markers are drawn for the stages revealed so far, at most 20.
        if (this.mapStep < 20) {
            b = this.mapStep;
        } else {
            b = 20;
        }
        // 绘制标志点
        for (int i = 0; i < b; ++i) {
            if (i == this.currentStage) { // 当前关卡
                // During the pause after an intro, a marker from the third symbol cell is drawn 12
                // px up and to the left of the previous stage, and the current stage uses the
                // second cell.
                if (this.mapStep > 19 && this.mapStep < 25) {
                    graphics.setClip(GameConstants.coordinates[(i - 1) * 2] - n2 - 12 - scrollX, GameConstants.coordinates[(i - 1) * 2 + 1] - n2 - 12, 16, 16);
                    graphics.drawImage(this.symbolImage, GameConstants.coordinates[(i - 1) * 2] - n2 - 12 - 32 - scrollX, GameConstants.coordinates[(i - 1) * 2 + 1] - n2 - 12, 0);
                    graphics.setClip(GameConstants.coordinates[i * 2] - scrollX, GameConstants.coordinates[i * 2 + 1], 16, 16);
                    graphics.drawImage(this.symbolImage, GameConstants.coordinates[i * 2] - scrollX - 16, GameConstants.coordinates[i * 2 + 1], 0);
                } else {
                    if (b == 20) { // 当前关卡标记跳动
                        // frameCounter%8/2 gives 0,0,1,1,2,2,3,3; clamping 3 to 1 makes the marker
                        // bob 0, 1, 2, 1 px.
                        byte b2 = (byte)(frameCounter % 8 / 2);
                        if (b2 > 2) {
                            b2 = 1;
                        }
                        graphics.setClip(GameConstants.coordinates[i * 2] - b2 - 12 - scrollX, GameConstants.coordinates[i * 2 + 1] - b2 - 12, 16, 16);
                        graphics.drawImage(this.symbolImage, GameConstants.coordinates[i * 2] - b2 - 12 - 32 - scrollX, GameConstants.coordinates[i * 2 + 1] - b2 - 12, 0);
                        if (!this.stage.settled && this.maxStage > 0) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(16777215);
                            // The arrow's span runs from |4-(fc&7)| to 9-|4-(fc&7)|: nine lines
                            // when fc&7 is 4 and none when it is 0, so it pulses every 8 frames.
                            for (int j = Math.abs(4 - (frameCounter & 7)); j < 9 - Math.abs(4 - (frameCounter & 7)); ++j) { // 左右箭头
                                graphics.drawLine(32, 198, 38, 194 + j);
                                graphics.drawLine(144, 198, 138, 194 + j);
                            }
                            graphics.setColor(16777215);
                            graphics.drawString("选择关卡", 88, 193, 17);
                        }
                        // Once all 20 are revealed, the current stage's marker alternates each
                        // frame between the first two symbol cells; during the reveal it stays on
                        // the second.
                        n2 = (byte)(frameCounter % 2); // 闪烁: 0、1
                    } else {
                        n2 = 1;
                    }
                    graphics.setClip(GameConstants.coordinates[i * 2] - scrollX, GameConstants.coordinates[i * 2 + 1], 16, 16);
                    graphics.drawImage(this.symbolImage, GameConstants.coordinates[i * 2] - scrollX - 16 * n2, GameConstants.coordinates[i * 2 + 1], 0);
                }
            } else if (i < this.maxStage) { // 已到达的关卡
                graphics.setClip(GameConstants.coordinates[i * 2] - scrollX, GameConstants.coordinates[i * 2 + 1], 16, 16);
                // Reached stages use the first 16 px cell of the symbol atlas, unreached ones the
                // second.
                graphics.drawImage(this.symbolImage, GameConstants.coordinates[i * 2] - scrollX, GameConstants.coordinates[i * 2 + 1], 0);
            } else { // 未到达
                graphics.setClip(GameConstants.coordinates[i * 2] - scrollX, GameConstants.coordinates[i * 2 + 1], 16, 16);
                graphics.drawImage(this.symbolImage, GameConstants.coordinates[i * 2] - 16 - scrollX, GameConstants.coordinates[i * 2 + 1], 0);
            }
            // Drawing stops at the end of the first 4-stage group that goes past maxStage: with
            // maxStage 5, stage 7 is the last marker.
            if ((i + 1) % 4 == 0 && i + 1 > this.maxStage) {
                break;
            }
        }
        // While stages remain to unlock, a black band at the top points to the star key.
        if (this.progress < 19) {
            graphics.setColor(0);
            graphics.setClip(0, 10, 176, 20);
            graphics.fillRect(0, 10, 176, 20);
            graphics.setColor(16777215);
            graphics.drawString("按*键短信开通关卡", 88, 13, 17); // Press * to unlock levels by SMS
        }
        GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
        GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
    }

    private void releaseStageMap() {
    }

    private void handleStageMapKey(final int n) {
        switch (n) {
            case 3: { // 右软键(返回)
                // Reloading restores the saved maxStage before the menu's default entry is chosen:
                // 2 when there is no progress, otherwise 1.
                this.loadData();
                if (this.maxStage == 0) {
                    this.selection = 2;
                } else {
                    this.selection = 1;
                }
                nextState = -4;
                break;
            }
            case 4: { // 左
                // Selection moves only while stage.settled is false, staying within 0..min(19,
                // maxStage).
                if (this.currentStage > 0 && !this.stage.settled) {
                    --this.currentStage;
                }
                break;
            }
            case 6: { // 右
                if (this.currentStage < Math.min(19, this.maxStage) && !this.stage.settled) {
                    ++this.currentStage;
                }
                break;
            }
            case 42: { // 星号键*
                if (this.progress < 19) {
                    this.dialogType = 0;
                    this.nextState = -11;
                }
                break;
            }
            case 10: { // 确定
                // A confirm during the reveal only skips to step 25; the next one starts the stage
                // if its index is within progress, otherwise it asks to unlock.
                if (this.mapStep != 25) {
                    this.mapStep = 25; // 跳过动画
                } else if (this.progress >= this.currentStage) {
                    // Stage play passes the stage index as stage.mode, while modes one and two use
                    // -1 and -2.
                    this.stage.mode = this.currentStage;
                    nextState = -5;
                } else {
                    // 关卡未开通
                    this.dialogType = 0;
                    this.nextState = -11;
                }
                break;
            }
        }
    }

    private void onMapKeyUp(final int n) {
    }

    private void enterStageIntro() {
        // The curtain opens over 10 frames before any text moves.
        this.transition = 10;
        switch (this.stageKind) {
            case 6:
            case 1: {
                // Kinds 1 and 6 scroll a tall text block; countdown 74 plus the 3 added below
                // gives 77 lead-in frames, moving the text from y=184 to 30.
                this.textRenderer.setSize(156, 148);
                this.animLength = 74;
                this.countdown = (short)this.animLength;
                break;
            }
            case 2:
            case 3:
            case 4: {
                // Kinds 2-4 show a speaker image with a short box; countdown -5000 + 3 = -4997
                // selects page mode.
                this.avatarImage = imageCache.loadImage("touxiang2");
                this.textRenderer.setSize(137, 30);
                this.animLength = 5;
                this.countdown = -5000;
                break;
            }
            case 5: {
                // exitStageIntro releases and drops this loader, so kind 5 builds a new one on
                // each entry and loads type 50 into it.
                if (this.storyLoader == null) {
                    this.storyLoader = new AnimationLoader(null);
                }
                final short[] entityTypes = new short[1];
                entityTypes[0] = 50;
                this.storyLoader.load(1, entityTypes);
                this.storySprite = new Sprite((short)50, this.stage);
                this.storySprite.attachTo(this.storyLoader);
                this.storySprite.status = 1;
                this.storySprite.originX = 88;
                this.storySprite.originY = 104;
                this.storySprite.setFrame(1);
                this.textRenderer.setSize(151, 30);
                this.animLength = 5;
                this.countdown = -5000;
                break;
            }
        }
        this.textRenderer.setText(GameStrings.storyLines[this.stageKind - 1]); // 设置当前剧情文本
        this.textRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)); // 小号字体
        this.pageIndex = 0; // 重置页索引
        this.cursor = 1; // 重置行游标
        // With a one-page text, cursor starts at -1.
        if (this.cursor > this.textRenderer.getPageCount() - 1) {
            this.cursor = -1;
        }
        this.animStep = 0;
        this.slideDirection = 0;
        this.countdown += 3;
        if (this.mapImage == null) {
            this.mapImage = imageCache.loadImage("ditu");
        }
        if (this.volume > 0 && !this.soundOn) {
            this.soundOn = true;
            sound.select(0);
            sound.seekTo(0L);
            sound.play(-1);
        }
    }

    private void updateStageIntro() {
        if (this.transition > 0) { // 入场过渡
            --this.transition;
        } else if (this.transition < 0) { // 出场过渡
            // The closing curtain runs from -1 to -10; at -10 the next screen is chosen by
            // stageKind.
            if (this.transition > -10) {
                --this.transition;
            } else {
                switch (this.stageKind) {
                    case 1: {
                        // Kind 1 leads to the map with the reveal from stage 0.
                        this.nextState = 3;
                        this.mapStep = 0;
                        this.scrollX = 0;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        // Kinds 2-5 go to the map's pause step, skipping the reveal.
                        this.nextState = 3;
                        this.mapStep = 20;
                        break;
                    }
                    case 6: {
                        // Kind 6 starts play directly with stage.state 44 and marks the run as
                        // started.
                        this.nextState = -5;
                        this.stage.state = 44;
                        inGame = true;
                        break;
                    }
                }
            }
        } else if (this.countdown > 0) {
            --this.countdown;
        } else if (this.countdown == -4997) { // 逐页显示模式
            if (this.stageKind == 5) {
                this.storySprite.update();
            }
            if (this.animStep != 0) {
                if (this.animStep < 4) {
                    ++this.animStep;
                } else { // 翻到下一页
                    this.animStep = 0;
                    ++this.pageIndex;
                    ++this.cursor;
                    if (this.cursor > this.textRenderer.getPageCount() - 1) {
                        this.cursor = -1;
                    }
                    if (this.pageIndex >= this.textRenderer.getPageCount()) { // 文本已结束
                        this.transition = -1; // 开始出场过渡
                    }
                }
            }
        } else if (this.animStep < this.animLength - 1 && this.cursor > 0) {
            ++this.animStep;
        } else if (this.pageIndex < this.textRenderer.getPageCount() - 1) {
            ++this.pageIndex;
            if (this.cursor < this.textRenderer.getPageCount() - 1) {
                ++this.cursor;
                this.animStep = 0;
            } else {
                this.cursor = -1;
            }
        } else if (this.pageIndex == this.textRenderer.getPageCount() - 1) {
            // On the last page the text keeps rising 2 px per frame until countdown passes minus
            // half the page height; a 100 px page stops at -52, after 52 more frames.
            --this.countdown;
            if (this.countdown < -(this.textRenderer.getPageHeight(this.pageIndex) / 2) - 1) {
                this.transition = -1;
            }
        }
    }

    /**
     * Draws top and bottom bars. Opening, the height 30*(10-transition)/10 grows from 0 to 30 as
     * transition falls from 10 to 0; closing, 30*(10+transition)/10 shrinks from 27 to 0 as it
     * falls from -1 to -10.
     */
    private void drawCurtain(final Graphics graphics) {
        graphics.setColor(1330551);
        if (this.transition < 0) {
            graphics.fillRect(0, 0, 176, 30 * (10 + this.transition) / 10);
            graphics.fillRect(0, 208 - 30 * (10 + this.transition) / 10, 176, 30 * (10 + this.transition) / 10);
        } else {
            graphics.fillRect(0, 0, 176, 30 * (10 - this.transition) / 10);
            graphics.fillRect(0, 208 - 30 * (10 - this.transition) / 10, 176, 30 * (10 - this.transition) / 10);
        }
    }

    private void drawStageIntro(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208); // 先设剪切区
        graphics.drawImage(this.mapImage, -scrollX, 104, 6);
        // Text appears only while neither curtain animation runs; otherwise only the bars are
        // drawn.
        if (this.transition == 0) {
            switch (this.stageKind) {
                case 6:
                case 1: {
                    this.textRenderer.paint(graphics, 10, 30 + this.countdown * 2, 16777215, -1, this.pageIndex, this.cursor, this.animStep, this.animLength, this.slideDirection, false, false);
                    // Bars drawn after the scrolling text cover it in the top and bottom 30 px.
                    this.drawCurtain(graphics);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    graphics.setClip(0, 112, 64, 66);
                    // -(frameCounter%4)/2 truncates toward zero, giving 0, 0, -1, -1, so the 64 px
                    // speaker frames alternate every two ticks.
                    graphics.drawImage(this.avatarImage, -(frameCounter % 4) / 2 * 64, 112, 0);
                    graphics.setClip(0, 0, 176, 208);
                    // Here the bars are drawn before the caption, so the text at y=178 sits on the
                    // lower bar.
                    this.drawCurtain(graphics);
                    this.textRenderer.paint(graphics, 30, 178, 16777215, -1, this.pageIndex, this.cursor, this.animStep, this.animLength, this.slideDirection, true, true);
                    break;
                }
                case 5: {
                    this.drawCurtain(graphics);
                    this.storySprite.paint(graphics, 0, 0);
                    this.textRenderer.paint(graphics, 20, 178, 16777215, -1, this.pageIndex, this.cursor, this.animStep, this.animLength, this.slideDirection, true, true);
                    break;
                }
            }
        } else {
            this.drawCurtain(graphics);
        }
        GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
    }

    private void exitStageIntro() {
        if (this.storyLoader != null) {
            this.storyLoader.releaseArrays();
            this.storyLoader = null;
        }
        this.storySprite = null;
        this.avatarImage = null;
    }

    private void handleStageIntroKey(final int n) {
        switch (n) {
            case 10: { // 确定
                // In page mode, any key starts a page turn when none is running; in scroll mode
                // only confirm acts, closing the curtain at once.
                if (this.transition == 0) {
                    if (this.countdown == -4997) {
                        if (this.animStep == 0 && this.transition == 0) {
                            this.animStep = 1; // 开始翻页
                        }
                        break;
                    }
                    if (this.transition >= 0) {
                        this.transition = -1; // 跳过剧情, 开始出场过渡
                    }
                }
                break;
            }
            default: {
                if (this.transition == 0 && this.countdown == -4997 && this.animStep == 0 && this.transition == 0) {
                    this.animStep = 1; // 开始翻页
                }
                break;
            }
        }
    }

    private void onStageIntroKeyUp(final int n) {
    }

    private void resetLogoTimer() {
        logoFrame = 0;
    }

    private void updateLogo() {
        // Every 60 ticks the next image is loaded, named "Logo" plus 1, 2 and so on; the first one
        // that loads as null moves on to the loading state.
        if (logoFrame % 60 == 0) {
            this.logoImage = imageCache.loadImage("Logo" + (logoFrame / 60 + 1));
            if (this.logoImage == null) {
                nextState = -3;
            }
        }
        ++logoFrame;
    }

    private void drawLogo(final Graphics graphics) {
        if (this.logoImage == null) {
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        // In each 60-tick window, ticks 0-19 widen a wavy, centred clip from 0 to 176 px, ticks
        // 20-39 show the image still, and ticks 40-59 narrow it again; at tick 10 the clip is 88
        // px wide from x=44.
        if (logoFrame % 60 < 20) {
            this.drawWaveVertical(graphics, this.logoImage, (176 - this.logoImage.getWidth() >> 1) + 10, 208 - this.logoImage.getHeight() >> 1, 88 - logoFrame % 60 * 176 / 2 / 20, logoFrame % 60 * 176 / 20, 1, 15, -3);
        } else if (logoFrame % 60 < 40) {
            graphics.drawImage(this.logoImage, 176 - this.logoImage.getWidth() >> 1, 208 - this.logoImage.getHeight() >> 1, 20);
        } else {
            this.drawWaveVertical(graphics, this.logoImage, (176 - this.logoImage.getWidth() >> 1) + 10, 208 - this.logoImage.getHeight() >> 1, 88 - (60 - logoFrame % 60) * 176 / 2 / 20, (60 - logoFrame % 60) * 176 / 20, 1, 15, -3);
        }
    }

    private void exitLogo() {
    }

    private void handleLogoKey(final int n) {
        // Any action other than -1 skips the remaining logos.
        if (n != -1) {
            this.nextState = -3;
        }
    }

    private void onLogoKeyUp(final int n) {
    }

    private void enterSoundPrompt() {
        // 进入声音提示界面时默认选中"是"
        this.soundOn = true;
    }

    private void updateSoundPrompt() {
    }

    private void drawSoundPrompt(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString("是否要打开声音？", 88, 74, 17);
        graphics.drawString("是", 88, 104, 17);
        graphics.drawString("否", 88, 124, 17);
        graphics.setColor(16777215);
        if (this.soundOn) {
            for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); ++i) { // 箭头
                graphics.drawLine(64, 108, 58, 104 + i);
            }
        } else {
            for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); ++i) { // 箭头
                graphics.drawLine(64, 128, 58, 124 + i);
            }
        }
        GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
    }

    private void exitSoundPrompt() {
    }

    private void handleSoundPromptKey(final int n) {
        switch (n) {
            case 2: // 上
            case 8: { // 下
                this.soundOn = !this.soundOn;
                break;
            }
            case 10: { // 确定
                // Confirm always moves on to the title. Yes keeps a saved volume above 0 or sets
                // 6, no sets 0, and the choice is saved; soundOn keeps the chosen value, so
                // enterTitleScreen starts music only after yes.
                nextState = 0;
                if (this.soundOn) {
                    if (this.volume == 0) {
                        this.volume = 6;
                    }
                } else {
                    this.volume = 0;
                }
                sound.setVolume(this.volume);
                this.saveData();
                break;
            }
        }
    }

    private void onSoundPromptKeyUp(final int n) {
    }

    private void resetLoadState() {
        loadStep = 4;
        this.loadIndex = 0;
        this.loadCount = 0;
    }

    private void initAndStart() {
        // 初始化存档与声音
        this.initRecordsAndSound();

        // Loading finishes inside one tick, so -3 lasts a single frame.
        nextState = -10; // 进入声音提示界面
    }

    private void drawBlank(final Graphics graphics) {
        // 空白界面，不绘制任何内容
    }

    private void exitLoadState() {
    }

    public void initRecordsAndSound() {
        recordStore = new RecordStoreHelper("Game"); // 初始化记录存储
        // The record store has to exist before loadData; the volume read here reaches the player
        // when the sound prompt is confirmed.
        this.loadData(); // 加载存档数据
        if (sound != null) {
            sound.release(); // 释放旧播放器
        }
        sound = new SoundPlayer(1, 2); // 创建声音播放器
    }

    ///////////////////////////////////////////////////////////
    ////////////////////////// DATA //////////////////////////
    /////////////////////////////////////////////////////////
    ///// 存档保存与读取 /////
    ///////////////////////////////////////////////////////

    public void saveData() {
        // Record layout: bytes for volume, maxStage, progress, retryCount and reviveCount, then
        // five rounds of int score, int hard score, UTF name and UTF hard name; loadData reads the
        // same order, so both must change together.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteStream);
        try {
            output.writeByte(this.volume);
            output.writeByte(this.maxStage);
            output.writeByte(this.progress);
            output.writeByte(this.retryCount);
            output.writeByte(this.reviveCount);
            for (int i = 0; i < 5; ++i) {
                output.writeInt(this.scores[i]);
                output.writeInt(this.scoresHard[i]);
                output.writeUTF(this.names[i]);
                output.writeUTF(this.namesHard[i]);
            }
            output.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
        byte[] byteArray = byteStream.toByteArray();
        // Record 1 holds the whole save and is rewritten on every call.
        recordStore.saveRecord(1, byteArray);
    }
    public void loadData() {
        final byte[] byteArray = recordStore.loadRecord(1);
        // With no record yet, the in-memory defaults are written as the first save.
        if (byteArray != null) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(byteArray));
            try {
                this.volume = in.readByte();
                this.maxStage = in.readByte();
                this.progress = in.readByte();
                this.retryCount = in.readByte();
                this.reviveCount = in.readByte();
                for (int i = 0; i < 5; ++i) {
                    this.scores[i] = in.readInt();
                    this.scoresHard[i] = in.readInt();
                    this.names[i] = in.readUTF();
                    this.namesHard[i] = in.readUTF();
                }
            } catch (Exception err) {
                // If reading fails partway, fields read so far keep their new values, maxStage is
                // set to 0, and this mixed state is saved over the record.
                this.maxStage = 0;
                this.saveData();
                err.printStackTrace();
            }
        } else {
            this.saveData();
        }
    }
    ////////////////////////////////////////////
    ///////////// 标题/开始页 /////////////
    //////////////////////////////////////////
    private void enterTitleScreen() {
        // drawTitle draws a placeholder word when titleImage is null.
        this.titleImage = imageCache.loadImage("title");
        this.pressImage = imageCache.loadImage("press");
        if (this.bubbleLoader == null) {
            this.bubbleLoader = new AnimationLoader(null);
        }
        final short[] entityTypes = new short[2];
        entityTypes[0] = 8;
        entityTypes[1] = 9;
        // Sprites are rebuilt on every title entry; initMenu then reuses them.
        this.bubbleLoader.load(2, entityTypes);
        this.sprites = new Sprite[4];
        for (int i = 0; i < 4; ++i) {
            this.sprites[i] = new Sprite((short)(8 + i / 2), this.stage);
            this.sprites[i].attachTo(this.bubbleLoader);
            this.sprites[i].status = 1;
            this.sprites[i].originX = GraphicsUtil.randomInt(176);
            this.sprites[i].originY = 208 + GraphicsUtil.randomInt(150);
            this.sprites[i].moveSpeed = (byte)(3 + GraphicsUtil.randomInt(2));
            this.sprites[i].setFrame(1);
        }
        // Music starts here only when the sound prompt ended on yes.
        if (this.soundOn) {
            sound.select(0);
            sound.play(-1);
        }
    }

    private void updateSprites() {
        for (int i = 0; i < 4; ++i) {
            this.sprites[i].update();
            this.sprites[i].originY -= this.sprites[i].moveSpeed;
            if (this.sprites[i].originY < -20) {
                this.sprites[i].originX = GraphicsUtil.randomInt(176);
                this.sprites[i].originY = 208 + GraphicsUtil.randomInt(150);
                this.sprites[i].moveSpeed = (byte)(3 + GraphicsUtil.randomInt(2));
            }
        }
    }

    private void drawTitle(final Graphics graphics) { // 标题画面
        if (this.titleImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.drawString("Title", 88, 104, 33);
        } else {
            // Anchor 20 is TOP|LEFT; the offsets centre the image on the screen.
            graphics.drawImage(this.titleImage, 176 - this.titleImage.getWidth() >> 1, 208 - this.titleImage.getHeight() >> 1, 20);
        }
        for (int i = 0; i < 4; ++i) {
            this.sprites[i].paint(graphics, 0, 0);
        }
        if (frameCounter % 10 < 5) {
            graphics.setClip(0, 183, 176, 14);
            graphics.drawImage(this.pressImage, 88, 183, 17);
        }
    }

    private void exitTitle() {
        this.titleImage = null;
        this.pressImage = null;
    }

    private void handleTitleKey(final int n) {
        // Any action except -1 opens the main menu on its first entry.
        if (n != -1) {
            this.selection = 1;
            nextState = -4;
        }
    }

    /////////////////////////////
    //////// 游戏说明 ////////
    /////////////////////////////
    private void enterStoryScreen() {
        // updateStoryScreen raises transition from 1 to 10, revealing the screen from the bottom
        // over nine frames.
        this.transition = 1;
        this.bgImage = imageCache.loadImage("ui_bg2");
        this.frameImage = imageCache.loadImage("ui_kuang");
        this.textRenderer.setSize(152, 128);
        this.textRenderer.setText("[故事内容]/n为了寻找创说中埋葬在绝望之海的宝藏，小猪乔巴开始了他在四大海域中的冒险历程！/p[操作说明]/n左软键 - 开启菜单/确定/n右软键 - 取消/n/n导航键上/数字键2 - 上移/n导航键下/数字键8 - 下移/n导航键左/数字键4 - 左移/n导航键右/数字键6 - 右移/n");
        this.textRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.pageIndex = 0;
    }

    private void updateStoryScreen()
    {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawStoryScreen(final Graphics graphics)
    {
        // The visible band spans from 208 - 208*transition/10 to the bottom: transition 5 shows y
        // 104 to 208.
        graphics.setClip(0, 208 - 208 * this.transition / 10, 176, 208 * this.transition / 10);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        for (int i = 0; i < 208 / this.bgImage.getHeight() + 1; ++i) {
            graphics.drawImage(this.bgImage, 0, this.bgImage.getHeight() * i, 0);
        }
        int n = 0;
        // Scanlines on every other row shift by one pixel every three frames.
        if (frameCounter % 6 < 3) {
            n = 0;
        } else {
            n = 1;
        }
        for (int j = 0; j < 104; ++j) {
            graphics.setColor(744305);
            graphics.drawLine(0, j * 2 + n, 176, j * 2 + n);
        }
        this.textRenderer.paint(graphics, 12, 45, 10079487, -1, this.pageIndex, -1, 0, 0, 0, false, false);
        // The border uses the same reveal line, so it rises with the content.
        drawBackdrop(graphics, this.frameImage, 0, 208 - 208 * this.transition / 10);
        graphics.setClip(0, 192, 176, 16);
        graphics.setColor(16777215);
        graphics.drawString(this.pageIndex + 1 + " / " + this.textRenderer.getPageCount(), 88, 192, 17);
        for (int j = Math.abs(4 - (frameCounter & 7)); j < 9 - Math.abs(4 - (frameCounter & 7)); ++j) { // 左右箭头
            graphics.drawLine(52, 198, 58, 194 + j);
            graphics.drawLine(124, 198, 118, 194 + j);
        }
        // Once fully revealed, the caption comes from atlas row 5; during the reveal, five 42 px
        // banner images ride 22 px above the edge instead.
        if (this.transition == 10) {
            graphics.setClip(0, 0, 176, 16);
            graphics.drawImage(this.wordImage, 88, -80, 17);
        } else {
            graphics.setClip(0, 208 - 208 * this.transition / 10 - 22, 176, 208 * this.transition / 10 + 22);
            for (int i = 0; i < 5; ++i) { // 5幅过渡条图横向排列
                graphics.drawImage(this.bannerImage, i * 42, 208 - 208 * this.transition / 10 - 22, 0);
            }
        }
        // The back icon is hidden on the frame the screen is being left.
        if (nextState == 1) {
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
        }
    }

    private void exitStoryScreen()
    {
        this.bgImage = null;
        // Outside a run the main menu reuses frameImage, so it is kept; in a run the pause menu
        // loads its own.
        if (inGame) {
            this.frameImage = null;
        }
    }

    private void handleStoryScreenKey(final int n)
    {
        // Keys act only after the reveal has finished.
        if (this.transition == 10) {
            switch (n) {
                case 3: { // 右软键(返回)
                    nextState = -4;
                    break;
                }
                case 4: { // 左: 上一页(循环)
                    // Adding count - 1 steps back with wrap: with 3 pages, page 0 goes to page 2.
                    this.pageIndex = (this.pageIndex + (this.textRenderer.getPageCount() - 1)) % this.textRenderer.getPageCount();
                    break;
                }
                case 6: { // 右: 下一页(循环)
                    this.pageIndex = (this.pageIndex + 1) % this.textRenderer.getPageCount();
                    break;
                }
            }
        }
    }

    private void onStoryScreenKeyUp(final int n) {
    }

    /////////////////////////////
    //////////// 音量 ////////////
    /////////////////////////////
    private void enterVolume() {
        this.transition = 1;
        this.bgImage = imageCache.loadImage("ui_bg2");
        this.frameImage = imageCache.loadImage("ui_kuang");
    }

    private void updateVolumeFade() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawVolume(final Graphics graphics) {
        graphics.setClip(0, 208 - 208 * this.transition / 10, 176, 208 * this.transition / 10);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        for (int i = 0; i < 208 / this.bgImage.getHeight() + 1; ++i) {
            graphics.drawImage(this.bgImage, 0, this.bgImage.getHeight() * i, 0);
        }
        int n = 0;
        if (frameCounter % 6 < 3) {
            n = 0;
        } else {
            n = 1;
        }
        for (int j = 0; j < 104; ++j) {
            graphics.setColor(744305);
            graphics.drawLine(0, j * 2 + n, 176, j * 2 + n);
        }
        graphics.setColor(16768895);
        graphics.drawString("音量设置", 88, 64, 17);
        for (int i = 0; i < 5; ++i) {
            // Bar i is filled when i < volume/2 and is 12*(i+1) px tall, so volume 6 fills the
            // three shortest bars.
            if (i < this.volume >> 1) {
                graphics.fillRect(48 + (i << 4) + 1, 141 - (i + 1) * 12, 13, (i + 1) * 12);
            }
            graphics.drawLine(48 + (i << 4) + 1, 142, 48 + (i << 4) + 15, 142);
            graphics.drawLine(48 + (i << 4) + 15, 142, 48 + (i << 4) + 15, 142 - (i + 1) * 12 + 2);
        }
        drawBackdrop(graphics, this.frameImage, 0, 208 - 208 * this.transition / 10);
        if (this.transition == 10) {
            graphics.setClip(0, 0, 176, 16);
            graphics.drawImage(this.wordImage, 88, -112, 17);
        } else {
            graphics.setClip(0, 208 - 208 * this.transition / 10 - 22, 176, 208 * this.transition / 10 + 22);
            for (int i = 0; i < 5; ++i) { // 5幅过渡条图横向排列
                graphics.drawImage(this.bannerImage, i * 42, 208 - 208 * this.transition / 10 - 22, 0);
            }
        }
        if (nextState == 2) {
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
        }
    }

    private void exitVolume() {
        this.bgImage = null;
        if (inGame) {
            this.frameImage = null;
        }
    }

    private void handleVolumeKey(final int n) {
        if (this.transition == 10) {
            switch (n) {
                case 4: { // 左
                    if (this.volume > 0) {
                        // Each press moves the volume by 2 within 0..10 and applies it to the
                        // player at once.
                        this.volume -= 2;
                        sound.setVolume(this.volume);
                    }
                    break;
                }
                case 6: { // 右
                    if (this.volume < 10) {
                        this.volume += 2;
                        sound.setVolume(this.volume);
                    }
                    break;
                }
                case 10: { // 确定
                    // Confirm saves and returns to the menu: above 0 and outside a run, music
                    // starts if it is off; at 0 it stops.
                    if (this.volume > 0) {
                        if (!inGame && !this.soundOn) {
                            this.soundOn = true;
                            sound.select(0);
                            sound.seekTo(0L);
                            sound.play(-1);
                        }
                    } else {
                        this.soundOn = false;
                        sound.stop();
                        sound.rewind();
                    }
                    this.saveData();
                    nextState = -4;
                    break;
                }
            }
        }
    }

    private void onVolumeKeyUp(final int n) {
    }

    /////////////////////////////
    //////////// 关于 ////////////
    /////////////////////////////
    private void enterAbout() {
        this.transition = 1;
        this.bgImage = imageCache.loadImage("ui_bg2");
        this.frameImage = imageCache.loadImage("ui_kuang");
        this.textRenderer.setSize(152, 142);
        this.textRenderer.setText("疯狂潜水员/n版本号 1.0/nCopyright:/nSAMPLE STUDIO/n/n内容提供:/n示例游戏工作室/nwww.sample-studio.example/ninfo@sample-studio.example/n(c) 2007 SAMPLE STUDIO");
        this.textRenderer.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.pageIndex = 0;
    }

    private void updateAboutFade() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    /**
     * Uses the same reveal, scanline and page layout as drawStoryScreen, with the text 8 px higher
     * and the caption from atlas row 6.
     */
    private void drawAbout(final Graphics graphics) {
        graphics.setClip(0, 208 - 208 * this.transition / 10, 176, 208 * this.transition / 10);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        for (int i = 0; i < 208 / this.bgImage.getHeight() + 1; ++i) {
            graphics.drawImage(this.bgImage, 0, this.bgImage.getHeight() * i, 0);
        }
        int n = 0;
        if (frameCounter % 6 < 3) {
            n = 0;
        } else {
            n = 1;
        }
        for (int j = 0; j < 104; ++j) {
            graphics.setColor(744305);
            graphics.drawLine(0, j * 2 + n, 176, j * 2 + n);
        }
        this.textRenderer.paint(graphics, 12, 37, 10079487, -1, this.pageIndex, -1, 0, 0, 0, false, false);
        drawBackdrop(graphics, this.frameImage, 0, 208 - 208 * this.transition / 10);
        graphics.setClip(0, 192, 176, 16);
        graphics.setColor(16777215);
        graphics.drawString(this.pageIndex + 1 + " / " + this.textRenderer.getPageCount(), 88, 192, 17);
        for (int j = Math.abs(4 - (frameCounter & 7)); j < 9 - Math.abs(4 - (frameCounter & 7)); ++j) { // 左右箭头
            graphics.drawLine(52, 198, 58, 194 + j);
            graphics.drawLine(124, 198, 118, 194 + j);
        }
        if (this.transition == 10) {
            graphics.setClip(0, 0, 176, 16);
            graphics.drawImage(this.wordImage, 88, -96, 17);
        } else {
            graphics.setClip(0, 208 - 208 * this.transition / 10 - 22, 176, 208 * this.transition / 10 + 22);
            for (int i = 0; i < 5; ++i) { // 5幅过渡条图横向排列
                graphics.drawImage(this.bannerImage, i * 42, 208 - 208 * this.transition / 10 - 22, 0);
            }
        }
        if (nextState == -8) {
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
        }
    }

    private void exitAbout() {
        this.bgImage = null;
        if (inGame) {
            this.frameImage = null;
        }
    }

    private void handleAboutKey(final int n) {
        if (this.transition == 10) {
            switch (n) {
                case 3: { // 右软键(返回)
                    nextState = -4;
                    break;
                }
                case 4: { // 左: 上一页(循环)
                    this.pageIndex = (this.pageIndex + (this.textRenderer.getPageCount() - 1)) % this.textRenderer.getPageCount();
                    break;
                }
                case 6: { // 右: 下一页(循环)
                    this.pageIndex = (this.pageIndex + 1) % this.textRenderer.getPageCount();
                    break;
                }
            }
        }
    }

    private void onAboutKeyUp(final int n) {
    }

    /////////////////////////////
    //////////// 排名 ///////////
    /////////////////////////////
    private void enterRanking() {
        // Resets the picker and the reveal; editIndex is left as it was, so a value set before
        // switching here opens the screen in editing mode.
        this.dialogState = 0;
        this.inputCaret = 1;
        this.charIndex = 0;
        this.transition = 1;
        this.bgImage = imageCache.loadImage("ui_bg2");
        this.frameImage = imageCache.loadImage("ui_kuang");
        this.trophyImage = imageCache.loadImage("jiangbei");
    }

    private void updateRankingFade() {
        if (this.transition > 0 && this.transition < 10) {
            ++this.transition;
        }
    }

    private void drawRanking(final Graphics graphics) {
        graphics.setClip(0, 208 - 208 * this.transition / 10, 176, 208 * this.transition / 10);
        for (int i = 0; i < 208 / this.bgImage.getHeight() + 1; ++i) {
            graphics.drawImage(this.bgImage, 0, this.bgImage.getHeight() * i, 0);
        }
        int n = 0;
        if (frameCounter % 6 < 3) {
            n = 0;
        } else {
            n = 1;
        }
        for (int j = 0; j < 104; ++j) {
            graphics.setColor(744305);
            graphics.drawLine(0, j * 2 + n, 176, j * 2 + n);
        }

        int[] array;
        String[] array2;
        // tabIndex 0 shows scores and names, 1 shows scoresHard and namesHard.
        if (this.tabIndex == 0) {
            array = this.scores;
            array2 = this.names;
        } else {
            array = this.scoresHard;
            array2 = this.namesHard;
        }
        int n2 = 0;
        final int n3 = 70;
        graphics.setColor(10278120);
        // Two rules and a filled band frame the table from y 46 to 167.
        graphics.fillRect(0, n3 - 24, 176, 2);
        graphics.fillRect(0, n3 + 96, 176, 2);
        graphics.setColor(2904419);
        graphics.fillRect(0, n3 - 22, 176, 118);
        graphics.setColor(16777215);
        for (int i = 0; i < 5; ++i) {
            graphics.drawString("" + (i + 1), n2 + 30, i * 20 + n3, 20);
            // Anchor 24 is TOP|RIGHT, which right-aligns scores at x=103; names start at x=118.
            graphics.drawString("" + array[i], n2 + 88 + 15, i * 20 + n3, 24);
            graphics.drawString(array2[i], n2 + 88 + 30, i * 20 + n3, 20);
        }
        if (this.editIndex > -1) { // 正在编辑名字
            if (frameCounter % 2 == 0) { // 画光标
                // The caret line blinks on even frames under position inputCaret; with caret 1 it
                // spans x 118-127, under the first letter, where the pending letter is also drawn.
                graphics.drawLine(n2 + 88 + 21 + this.inputCaret * 9, this.editIndex * 20 + n3 + 16, n2 + 88 + 30 + this.inputCaret * 9, this.editIndex * 20 + n3 + 16);
            }
            graphics.drawString("" + GameStrings.upperCaseLetters[this.charIndex], n2 + 88 + 21 + this.inputCaret * 9, this.editIndex * 20 + n3, 0);
        }

        graphics.drawImage(this.trophyImage, 88, n3 - 40, 17);
        drawBackdrop(graphics, this.frameImage, 0, 208 - 208 * this.transition / 10);
        graphics.setClip(0, 0, 176, 208);
        if (this.editIndex < 0) {
            // The page indicator and arrows are hidden while editing.
            graphics.drawString((this.tabIndex + 1) + " / 2", 88, 192, 17);
            for (int j = Math.abs(4 - (frameCounter & 7)); j < 9 - Math.abs(4 - (frameCounter & 7)); ++j) { // 左右箭头
                graphics.drawLine(52, 198, 58, 194 + j);
                graphics.drawLine(124, 198, 118, 194 + j);
            }
        }
        if (this.transition == 10) {
            // The two tabs take their captions from atlas rows 1 and 13.
            if (this.tabIndex == 0) {
                graphics.setClip(28, 0, 120, 16);
                graphics.drawImage(this.wordImage, 28, -16, 0);
            } else {
                graphics.setClip(28, 0, 120, 16);
                graphics.drawImage(this.wordImage, 28, -208, 0);
            }
        } else {
            graphics.setClip(0, 208 - 208 * this.transition / 10 - 22, 176, 208 * this.transition / 10 + 22);
            for (int i = 0; i < 5; ++i) { // 5幅过渡条图横向排列
                graphics.drawImage(this.bannerImage, i * 42, 208 - 208 * this.transition / 10 - 22, 0);
            }
        }
        // Confirm box drawn over the table, with the chosen option highlighted.
        if (this.dialogState != 0) { // 确认框
            final int n4 = 18;
            this.drawPanel(graphics, n4, 79, 140, 50);
            graphics.setColor(11723519);
            if (this.dialogState == 1) {
                graphics.fillRect(n4 + 3, 88, 136, 15);
            } else {
                graphics.fillRect(n4 + 3, 108, 136, 15);
            }
            GraphicsUtil.drawOutlinedString(graphics, "确定", 88, 90, 17, 16777215, 0);
            GraphicsUtil.drawOutlinedString(graphics, "返回", 88, 110, 17, 16777215, 0);
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
        }
        if (nextState == -9) {
            if (this.editIndex < 0) {
                GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
            } else {
                GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
            }
        }
    }

    private void exitRanking() {
        this.bgImage = null;
        if (inGame) {
            this.frameImage = null;
        }
        this.trophyImage = null;
    }

    private void handleRankingKey(final int n) {
        if (this.transition == 10) {
            // Keys act only after the reveal; editing has two modes, the confirm box and the
            // letter picker.
            if (this.editIndex > -1) {
                if (this.dialogState != 0) { // 确认框打开
                    switch (n) {
                        case 2:
                        case 8:
                        case 50:
                        case 56: { // 上下切换选项
                            if (this.dialogState == 1) {
                                this.dialogState = 2;
                                break;
                            }
                            this.dialogState = 1;
                            break;
                        }
                        // Confirm appended a letter without moving the caret, so cutting to
                        // inputCaret-1 characters removes just that letter: "AB" with caret 3
                        // became "ABC" on confirm and is back to "AB" here.
                        case 3: { // 取消: 去掉刚加入的字符
                            this.dialogState = 0;
                            if (this.tabIndex == 1) {
                                this.namesHard[this.editIndex] = this.namesHard[this.editIndex].substring(0, (this.inputCaret - 1));
                                break;
                            }
                            names[this.editIndex] = names[this.editIndex].substring(0, (this.inputCaret - 1));
                            break;
                        }
                        case 10: {
                            // Yes saves the edited table, copies the entry into targetScore and
                            // nameBuffer, ends editing, and returns to the main menu on entry 4
                            // with its entry slide.
                            if (this.dialogState == 1) {
                                this.saveData();
                                if (this.tabIndex == 1) {
                                    this.targetScore = this.scoresHard[this.editIndex];
                                    this.nameBuffer = this.namesHard[this.editIndex];
                                } else {
                                    this.targetScore = scores[this.editIndex];
                                    this.nameBuffer = names[this.editIndex];
                                }
                                this.editIndex = -1;
                                this.menuPage = 0;
                                this.pendingAction = 0;
                                this.transitionTimer = 6;
                                this.selection = 4;
                                nextState = -4; // 返回主菜单
                                break;
                            }
                            this.dialogState = 0;
                            if (this.tabIndex == 1) {
                                this.namesHard[this.editIndex] = this.namesHard[this.editIndex].substring(0, (this.inputCaret - 1));
                                break;
                            }
                            names[this.editIndex] = names[this.editIndex].substring(0, (this.inputCaret - 1));
                            break;
                        }
                    }
                } else {
                    String[] array;
                    if (this.tabIndex == 1) {
                        array = this.namesHard;
                    } else {
                        array = names;
                    }
                    switch (n) {
                        case 2: { // 上: 上一个字符
                            if (this.charIndex > 0) {
                                --this.charIndex;
                            }
                            break;
                        }
                        case 4: { // 左: 删除一个字符
                            // Left removes the last letter: after the caret moves back, substring
                            // keeps inputCaret-1 characters.
                            if (this.inputCaret > 1) {
                                --this.inputCaret;
                                array[this.editIndex] = array[this.editIndex].substring(0, (this.inputCaret - 1));
                            }
                            this.charIndex = 0;
                            break;
                        }
                        case 5:
                        case 6: { // 加入当前字符
                            // With an empty name this allows four letters: the caret goes 1, 2, 3,
                            // 4, 5 and then stops.
                            if (this.inputCaret < 5) { // 最大长度限制
                                array[this.editIndex] += GameStrings.upperCaseLetters[this.charIndex];
                                this.inputCaret = (byte) (array[this.editIndex].length() + 1);
                                this.charIndex = 0;
                            }
                            break;
                        }
                        case 8: { // 下: 下一个字符
                            if (this.charIndex < GameStrings.upperCaseLetters.length - 1) {
                                ++this.charIndex;
                            }
                            break;
                        }
                        case 10: { // 加入当前字符并打开确认框
                            // Confirm appends the letter without the length check and opens the
                            // box with yes selected.
                            array[this.editIndex] += GameStrings.upperCaseLetters[this.charIndex];
                            this.dialogState = 1;
                            break;
                        }
                        // 数字键按手机键盘方式循环选择字母
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        // Codes 50 to 54 each cycle three indices from (n-50)*3; code 50 from
                        // index 0 gives 1, then 2, then 0.
                        case 54: {
                            this.charIndex = (n - 50) * 3 + ++this.charIndex % 3;
                            break;
                        }
                        case 55: {
                            // Code 55 cycles the four indices 15-18; a result below 15, as when
                            // coming from another group, is raised to 15: from index 0, (1-15)%4 =
                            // -2 gives 13, which becomes 15.
                            this.charIndex = (n - 50) * 3 + (++this.charIndex - (n - 50) * 3) % 4;
                            if (this.charIndex < (n - 50) * 3) {
                                this.charIndex = (n - 50) * 3;
                            }
                            break;
                        }
                        case 56: {
                            // Code 56 cycles the three indices 19-21, with the same raise for
                            // values below the group.
                            this.charIndex = (n - 50) * 3 + 1 + (++this.charIndex - ((n - 50) * 3 + 1)) % 3;
                            if (this.charIndex < (n - 50) * 3 + 1) {
                                this.charIndex = (n - 50) * 3 + 1;
                            }
                            break;
                        }
                        case 57: {
                            // Code 57 cycles the four indices 22-25, so keys 7 and 9 carry four
                            // letters each, as on a phone keypad.
                            this.charIndex = (n - 50) * 3 + 1 + (++this.charIndex - ((n - 50) * 3 + 1)) % 4;
                            if (this.charIndex < (n - 50) * 3 + 1) {
                                this.charIndex = (n - 50) * 3 + 1;
                            }
                            break;
                        }
                    }
                }
            } else {
                switch (n) {
                    // Outside editing, back returns to the main menu on entry 4, and left/right or
                    // their digit keys switch tabs.
                    case 3: { // 右软键(返回)
                        this.menuPage = 0;
                        this.pendingAction = 0;
                        this.transitionTimer = 6;
                        this.selection = 4;
                        nextState = -4; // 返回主菜单
                        break;
                    }
                    case 4:
                    case 6:
                    case 52:
                    case 54: { // 切换页签
                        if (this.tabIndex == 1) {
                            this.tabIndex = 0;
                            break;
                        }
                        this.tabIndex = 1;
                        break;
                    }
                }
            }
        }
    }

    private void onRankingKeyUp(final int n) {
    }

    private void startGame() {
        // Music is always stopped when play is entered.
        this.soundOn = false;
        sound.stop();
        sound.rewind();
        // Menu-side images are dropped; the menu and the map load them again when needed.
        this.mapImage = null;
        this.frameImage = null;
        if (inGame) {
            // Resuming only sets stage.prevState to -1 and keeps the run.
            this.stage.prevState = -1;
            return;
        }
        // A new run resets stage and enters its state; changeState's preamble has already called
        // stage.enterState once this frame.
        this.stage.resetState();
        this.stage.enterState();
        inGame = true;
    }

    private void updateGame() {
        // All gameplay logic runs inside stage.updateState.
        this.stage.updateState();
    }

    private void drawGame(final Graphics graphics) {
        this.stage.paintState(graphics);
    }

    private void exitGame() {
    }

    private void handleGameKey(final int n) {
        // Gameplay keys are passed straight to stage.
        this.stage.keyPressed(n);
    }

    private void onGameKeyUp(final int n) {
        this.stage.keyReleased(n);
    }

    public void enterQuitConfirm() {
        // Opens over six frames with no highlighted.
        this.transition = 1;
        this.textRenderer.setSize(144, 122);
        this.textRenderer.setText("结束当前游戏？");
        this.textRenderer.setFont(this.font);
        this.quitYesFocused = false; // 默认选中"否"
    }

    public void updateQuitConfirm() {
        // Transition rises from 1 to 6, where the dialog waits for a key; a key sets 7, frames 7
        // to 12 close it, and at 13 the answer is applied.
        if (this.transition > 0 && this.transition < 6) { // 展开动画
            ++this.transition;
        } else if (this.transition > 6) { // 收起动画
            ++this.transition;
            if (this.transition >= 13) {
                this.transition = 0;
                if (this.quitYesFocused) { // 选中"是"
                    // Yes ends the run and returns to the main menu, page 0, entry 1, with the
                    // entry slide.
                    this.exitGame();
                    inGame = false;
                    nextState = -4;
                    this.menuPage = 0;
                    this.pendingAction = 0;
                    this.transitionTimer = 6;
                    this.selection = 1;
                } else { // 选中"否" - 返回上一个状态
                    // No returns to the screen the dialog was opened from.
                    nextState = this.previousState;
                }
            }
        }
    }

    public void exitQuitConfirm() {
        // Dropping frameImage makes the pause menu or main menu load its frame again.
        this.frameImage = null;
    }

    // 绘制带边框的面板, 并把剪切区设为面板内部
    public void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Panels larger than 14 px in both directions get a three-line border, smaller ones a
        // single line; the final clip is the inner area inset 2 px, so (18, 79, 140, 50) leaves
        // (20, 81, 136, 46).
        if (width > 14 && height > 14) {
            graphics.setClip(x, y, width + 1, height + 1);
            graphics.setColor(31443);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(9622015);
            graphics.drawRect(x, y, width, height);
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
            graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        } else if (width > 0 && height > 0) {
            graphics.setClip(x, y, width + 1, height + 1);
            graphics.setColor(31443);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(9622015);
            graphics.drawRect(x, y, width, height);
        }
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
    }

    public void drawQuitConfirm(final Graphics graphics) {
        final int n = 18;
        final int n2 = 68;
        // The box sits over the in-game menu; the frame on which "yes" ends the run skips it.
        if (inGame) {
            this.drawMainMenu(graphics);
        }
        if (this.transition > 6) {
            // Height is 72*(12-transition)/6 while closing and 72*transition/6 while opening,
            // centred on y 104: transition 3 gives 36 px starting at y 86.
            this.drawPanel(graphics, n, n2 + (72 - 72 * (12 - this.transition) / 6) / 2, 140, 72 * (12 - this.transition) / 6);
        } else {
            this.drawPanel(graphics, n, n2 + (72 - 72 * this.transition / 6) / 2, 140, 72 * this.transition / 6);
        }
        this.textRenderer.paint(graphics, 16, n2 + 18, 9622015, -1, 0, -1, 0, 0, 0, false, false);
        graphics.setColor(11723519);
        // The bar lies under the first answer at y 102 or the second at y 120.
        if (this.quitYesFocused) {
            graphics.fillRect(n + 3, 102, 136, 15);
        } else {
            graphics.fillRect(n + 3, 120, 136, 15);
        }
        GraphicsUtil.drawOutlinedString(graphics, "是", 88, 104, 17, 16777215, 3368601);
        GraphicsUtil.drawOutlinedString(graphics, "否", 88, 122, 17, 16777215, 3368601);
        GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
        GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 2);
    }

    // Quit Confirmation
    public void handleQuitConfirmKey(final int n) {
        switch (n) {
            case 2: // 上
            case 8: { // 下
                // Keys act only when the dialog is fully open; back forces no before closing.
                if (this.transition == 6) {
                    if (this.quitYesFocused) {
                        this.quitYesFocused = false;
                    } else {
                        this.quitYesFocused = true;
                    }
                }
                break;
            }
            case 3: { // 右软键(返回)
                if (this.transition == 6) {
                    this.quitYesFocused = false;
                    this.transition = 7; // 开始收起动画
                }
                break;
            }
            case 10: { // 确定
                if (this.transition == 6) {
                    this.transition = 7; // 开始收起动画
                }
                break;
            }
        }
    }

    public void onQuitConfirmKeyUp(final int n) {
    }

    // Quit

    private void enterQuitScreen() {
    }

    private void quitApp() {
        // Stops music, ends the loop after this frame, and asks the MIDlet to destroy itself.
        sound.stop();
        sound.rewind();
        this.release();
        this.stopRunning();
        this.midlet.destroyApp(true); // 退出程序
    }

    private void drawQuitScreen(final Graphics graphics) {
    }

    private void exitQuitScreen() {
    }

    // SMS dialog: enterMessageConfirm -> updateMessageConfirm -> exitMessageConfirm
    public void enterMessageConfirm() {
        // 停止背景音乐
        if (this.soundOn) {
            this.soundOn = false;
            sound.stop(); // 停止播放
            sound.rewind(); // 重置到开头(为下次播放准备)
        }
        // Drops the last logo image and requests garbage collection before the dialog is set up.
        this.logoImage = null;
        System.gc();
        this.soundYesFocused = true; // 默认选中"是"
        sendResponded = false; // 重置发送结果标志
        this.textRenderer.setSize(140, 160);
        this.textRenderer.setText(messages[this.dialogType]);
        if (this.dialogType == 3) { // 恢复生命时显示倒计时
            // 100 frames, at least 10 s given the 100 ms frame minimum, drawn as messageTimer/10.
            this.messageTimer = 100;
            this.countdownImage = imageCache.loadImage("number1");
        } else {
            this.messageTimer = -1;
        }
        // Sending always starts from a full 80-frame timer.
        this.sendTimer = 80;
        this.sending = false;
    }

    public void updateMessageConfirm() {
        if (sending) {
            if (this.sendTimer > 0) {
                --this.sendTimer; // 等待动画
                // If sendResponded is false on any sending frame, the bar resets and the question
                // returns; the reward needs it true through all 80 frames.
                if (!sendResponded) { // 没有发送结果则回到确认界面
                    this.sending = false;
                    this.sendTimer = 80;
                }
            } else if (this.sendTimer <= 0) {
                switch (this.dialogType) {
                    case 0: {
                        // Type 0 adds 1 to progress, raises maxStage to match, and opens the map
                        // on the newly unlocked stage.
                        ++this.progress; // 开通下一关
                        if (this.maxStage < this.progress) {
                            this.maxStage = this.progress;
                        }
                        this.currentStage = this.progress;
                        this.nextState = 3; // 关卡地图
                        break;
                    }
                    case 1: {
                        // Types 1 and 2 mark their mode as unlimited with -100.
                        this.retryCount = -100;
                        nextState = -4; // 返回主菜单
                        break;
                    }
                    case 2: {
                        this.reviveCount = -100;
                        nextState = -4;
                        break;
                    }
                    case 3: {
                        // 恢复玩家并清除屏幕内的敌人
                        this.stage.map.units[this.stage.map.selected].slot = this.stage.map.units[this.stage.map.selected].maxHp;
                        this.stage.damageFlash = 0;
                        this.stage.hitCooldown = 40;
                        this.stage.reverseTimer = 0;
                        this.stage.stunTimer = 0;
                        for (int i = 0; i < this.stage.visibleCount; ++i)
                        {
                            // Only the first visibleCount entries of enemyOrder that have status 1
                            // and originY < cameraY + 208 are cleared.
                            if (this.stage.map.units[this.stage.enemyOrder[i]].status != 0 && this.stage.map.units[this.stage.enemyOrder[i]].status == 1
                                    && this.stage.map.units[this.stage.enemyOrder[i]].originY < this.stage.cameraY + 208) {
                                this.stage.map.units[this.stage.enemyOrder[i]].status = 0;
                            }
                        }
                        this.nextState = -5;
                        break;
                    }
                    case 4: {
                        nextState = -4;
                        break;
                    }
                }
                // Every reward is saved.
                this.saveData();
            }
        } else if (messageTimer > 0) {
            --messageTimer;
            // When the countdown reaches 0 unanswered, the selected unit is put in state 7 with a
            // cry text and play resumes, as when the player answers no.
            if (messageTimer == 0) { // 倒计时结束, 玩家死亡
                this.stage.setSpriteState(this.stage.map.selected, (byte) 7);
                this.stage.addText("哇~~~", this.stage.map.units[this.stage.map.selected].originX, this.stage.map.units[this.stage.map.selected].originY - 14, 0, false);
                nextState = -5;
            }
        }
    }

    public void exitMessageConfirm() {
        // 释放倒计时数字图片
        this.countdownImage = null;
    }

    public void drawMessageConfirm(final Graphics graphics) {
        if (!this.sending) {
            graphics.setColor(5337734);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(11570518);
            if (this.soundYesFocused) {
                graphics.fillRect(42, 184, 32, 20);
            } else {
                graphics.fillRect(101, 184, 32, 20);
            }
            graphics.setColor(15920323);
            this.textRenderer.paint(graphics, 20, 30, 16777215, -1, 0, -1, 0, 0, 0, false, false);
            graphics.drawString("是", 58, 185, 17);
            graphics.drawString("否", 117, 185, 17);
            if (this.messageTimer >= 0) { // 等于-1时不显示
                // Shows the countdown as messageTimer/10 from the digit strip, with 32x32 digits
                // at (104, 143).
                this.stage.drawNumber(graphics, this.countdownImage, 104, 143, (this.messageTimer / 10), 32, 32);
            }
            GraphicsUtil.drawSoftKeyIcon(graphics, this.symbolImage, 1);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(5337734);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(393471);
            graphics.drawString("正在发送！请等待...", 88, 178, 17); // SENDING
            // The bar grows 1 px per frame up to 80 px inside an 82x12 outline.
            graphics.fillRect(48, 69, 80 - this.sendTimer, 10);
            graphics.setColor(16777215);
            graphics.drawRect(47, 68, 82, 12);
        }
    }

    // 短信对话框
    public void handleMessageConfirmKey(final int n) {
        switch (n) {
            case 4: // 左
            case 6: // 右
                // Left/right toggle the highlight only while not sending.
                if (!this.sending) {
                    if (this.soundYesFocused) {
                        this.soundYesFocused = false;
                    } else {
                        this.soundYesFocused = true;
                    }
                }
                break;
            case 10: { // 确定
                if (!this.sending) {
                    if (this.soundYesFocused) {
                        // sending is set before the request; the outcome arrives through
                        // sendResponded.
                        this.sending = true;
                        switch (this.dialogType) {
                            case 0: // 开通关卡
                                SmsSender.sendSms("SMS_SERVICE_CODE", "SMS_SERVICE_NUMBER");
                                break;
                            case 1: // 开通模式
                                SmsSender.sendSms("SMS_SERVICE_CODE", "SMS_SERVICE_NUMBER");
                                break;
                            case 2: // 开通模式
                                SmsSender.sendSms("SMS_SERVICE_CODE", "SMS_SERVICE_NUMBER");
                                break;
                            case 3: // 恢复生命
                                SmsSender.sendSms("SMS_SERVICE_CODE", "SMS_SERVICE_NUMBER");
                                break;
                            case 4: // 积分上传
                                SmsSender.sendSms("SMS_SERVICE_CODE", "SMS_SERVICE_NUMBER");
                                break;
                        }
                    } else {
                        // Declining: type 0 returns to the map, types 1, 2 and 4 to the menu, and
                        // type 3 ends the player's life as the timeout does.
                        switch (this.dialogType) {
                            case 0: {
                                this.nextState = 3;
                                break;
                            }
                            case 1: {
                                nextState = -4; // 返回主菜单
                                break;
                            }
                            case 2: {
                                nextState = -4;
                                break;
                            }
                            case 3: { // 放弃复活, 玩家死亡
                                this.stage.setSpriteState(this.stage.map.selected, (byte) 7);
                                this.stage.addText("哇~~~", this.stage.map.units[this.stage.map.selected].originX, this.stage.map.units[this.stage.map.selected].originY - 14, 0, false);
                                this.nextState = -5;
                                break;
                            }
                            case 4: {
                                this.nextState = -4;
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    public void onMessageKeyUp(final int n) {
    }

}
