/**
 * Holds the game's fixed text and lookup tables as public static constants, all final and used by
 * code elsewhere through their names or indices; it has no methods or state that changes, and the
 * Chinese strings give menu prompts, soft-key labels, help text, credits and story lines.
 */
public final class GameStrings {
    /**
     * The two rows differ in length, eight entries and two, so code that walks them has to use
     * each row's own length rather than a shared width.
     */
    public static final byte[][] menuWordRows = { { 0, 1, 13, 4, 5, 6, 7, 8 },
        { 9, 3 } };

    /**
     * Five entries, read by position, so their order matters.
     */
    public static final byte[] pauseMenuWordRows = { 2, 5, 6, 7, 8 };

    /**
     * "正在加载" 
     */
    public static final String loadingText = "正在加载";

    /**
     * "是否要打开声音？"  
     */
    public static final String soundPrompt = "是否要打开声音？";

    /**
     * "结束当前游戏？" 
     */
    public static final String quitPrompt = "结束当前游戏？";
    /**
     * "是"  
     */
    public static final String yesText = "是";
    /**
     * "否"  
     */
    public static final String noText = "否";
    /**
     * "选择关卡" 
     */
    public static final String selectLevelText = "选择关卡";

    /**
     * "按左软键继续" 
     */
    public static final String pressLeftToContinue = "按左软键继续";

    /**
     * "确定"  
     */
    public static final String okText = "确定";

    /**
     * "返回" 
     */
    public static final String backText = "返回";

    /**
     * "发送短信开通下一关" 
     */
    public static final String sendSmsNextLevel = "发送短信开通下一关";

    /**
     * "按*键短信开通关卡"  
     */
    public static final String sendSmsStarLevel = "按*键短信开通关卡";

    /**
     * The 26 capitals run in alphabetical order, so an index is the letter's offset from 'A'; for
     * example, index 2 gives 'C'.
     */
    public static final char[] upperCaseLetters = { 'A', 'B', 'C', 'D', 'E', 'F',
        'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
        'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
    /**
     * "音量设置"   
     */
    public static final String volumeSettingsText = "音量设置";
    
    /**
     * The markers /n and /p are plain slash-and-letter pairs, not Java escape sequences, so
     * whatever draws this text has to find and act on them itself.
     */
    public static final String storyText = "[故事内容]/n" +
    		"为了寻找创说中埋葬在绝望之海的宝藏，小猪乔巴开始了他在四" +
    		"大海域中的冒险历程！" +
    		"/p" +
    		"[操作说明]/n" +
    		"左软键 - 开启菜单/确定/n" +
    		"右软键 - 取消/n" +
    		"/n" +
    		"导航键上/数字键2 - 上移/n" +
    		"导航键下/数字键8 - 下移/n" +
    		"导航键左/数字键4 - 左移/n" +
    		"导航键右/数字键6 - 右移/n"
    		;
    
    /**
     * Uses the same literal /n markers as storyText, including a leading one that puts a blank
     * break before the content-provider heading.
     */
    public static final String creditsText = "疯狂潜水员/n"
            + "版本号 1.0/n"
            + "Copyright:/n"
            + "NORTHWIND STUDIO/n"
            + "/n内容提供:/n"
            + "北风工作室/n"
            + "www.northwind.example/n"
            + "info@northwind.example/n"
            + "(c) 2007 NORTHWIND";
    
    /**
     * There are 22 entries; the first six tell the story in order from the opening legend to
     * finding the treasure, and the rest are play hints and item messages.
     */
    public static final String[] storyLines = {
		"传说中在大海中有一个称为绝望之海的地方，那里埋藏着海贼遗留的巨大宝藏，然而没有人知道这片海的位置所在，据说所有的线索都蕴藏在四大海域之中。无数的冒险者为此疯狂寻觅甚至付出了生命，小猪乔巴也怀着无限的憧憬开始了他的冒险生涯。",
		"好奇怪的罗盘哦~看来要解开它的秘密，你还要去其它海域探索一番。南海海域中有条巨大的怪鱼，你可要小心啊！",
		"多美的两块宝石啊！这些宝石似乎是开启罗盘秘密的钥匙之一，快去东海寻找其它的钥匙吧！",
		"现在有三块宝石了，加油小子！最后的宝石应该就在北海中！注意那些让人头疼的狭小管道。",
		"乔巴把四个宝石放入圆孔，罗盘打开了，出现了绝望之海的海图...",
		"乔巴终于找到了海贼的宝藏，虽然没有传说中巨大，但是对于他来说，冒险之旅中获得的智慧和勇气是一笔更加巨大的财富...",
		"在水中空气是不停消耗的，当上方气槽的空气耗尽时，人物就会死亡。只有获得气泡可以恢复空气。",
		"水中有各种钱币，累计到一定程度可以换取一个空气棒，在空气耗尽时会自动恢复50%的空气。",
		"注意下面的鱼，碰到会损耗空气。如果一关中没有受到任何伤害，也会有奖励分哦。",
		"注意水蛇，碰到这写固定的怪物会造成更高的空气损耗。",
		"被章鱼之类的缠住，会损失金钱，只有快速按键才能摆脱！",
		"被水母蜇到后，在一定时间内所有按键功能都是反向运作的。",
		"像海星这些胖胖的东西，靠近后是会爆炸的。",
		"注意漩涡，它会把你往中心吸！",
		"这些急速的水流会改变你的行进路线。",
		"注意，当发现小鱼群时，表明会有剑鱼到来，那可是能直接杀死你的家伙！",
		"获得潜水头盔后，在一段时间内的下潜将不会消耗空气",
		"注意从上方压下的危险物，碰到也会损耗空气哦！",
		"在空气耗尽前，潜到更深的深度！",
		"在空气耗尽前，获得尽可能多的钱币！",
		"在危机时刻，使用了一个救命空气瓶",
		"得到空气瓶"			
    };
    
    /**
     * Three short exclamation strings, kept apart from the longer text above.
     */
    public static final String hoorayText = "偶~耶!";
    public static final String ahText = "啊~~~";
    public static final String wowText = "哇~~~";
    

}
