/**
 * Central store of the game's fixed values: byte codes for kinds, states, modes, types,
 * alignments, groups and flags, int limits and capacities, resource name strings and a few lookup
 * tables. Java inlines the scalar constants into every class that reads them, so changing one
 * means recompiling its users. The arrays are public and mutable, so a write through any reference
 * changes them for all code. StageController picks from unitTypeGroups when it builds the type
 * list for its two fixed levels.
 */
public final class GameConstants {
  /**
   * The kind codes run from -2 down to -11 with no gaps, and no two share a value.
   */
  public static final byte kindAbort = -2;
  public static final byte kindDelay = -3;
  public static final byte kindNext = -4;
  public static final byte kindElse = -5;
  public static final byte kindCase = -6;
  public static final byte kindWait = -7;
  public static final byte kindJump = -8;
  public static final byte kindNull = -9;
  public static final byte kindByte = -10;
  public static final byte kindApply = -11;
  /**
   * State codes run from -1 to 4, with stateNone one below stateIdle.
   */
  public static final byte stateNone = -1;
  public static final byte stateIdle = 0;
  public static final byte stateRun = 1;
  public static final byte stateStop = 2;
  public static final byte stateWait = 3;
  public static final byte stateDone = 4;
  /**
   * Mode values are not contiguous: 0 to 11, then 40 to 47. modeNine and modeNineB are both 9, so
   * one switch statement cannot use both as case labels.
   */
  public static final byte modeZero = 0;
  public static final byte modeOne = 1;
  public static final byte modeNew = 2;
  public static final byte modeLoop = 3;
  public static final byte modeFour = 4;
  public static final byte modeFive = 5;
  public static final byte modeSix = 6;
  public static final byte modeNine = 9;
  public static final byte modeSeven = 7;
  public static final byte modeEight = 8;
  public static final byte modeNineB = 9;
  public static final byte modeTen = 10;
  public static final byte modeEleven = 11;
  public static final byte modeForty = 40;
  public static final byte modeFortyOne = 41;
  public static final byte modeFortyTwo = 42;
  public static final byte modeFortyThree = 43;
  public static final byte modeFortyFour = 44;
  public static final byte modeFortyFive = 45;
  public static final byte modeFortySix = 46;
  public static final byte modeFortySeven = 47;
  /**
   * typeSix and typeSixB share 6, and typeTwo and typeTwoB share 2, so code comparing against
   * these names cannot tell those pairs apart.
   */
  public static final byte typeTwo = 2;
  public static final byte typeFour = 4;
  public static final byte typeSix = 6;
  public static final byte typeEight = 8;
  public static final byte typeTen = 10;
  public static final byte typeThree = 3;
  public static final byte typeFive = 5;
  public static final byte typeSixB = 6;
  public static final byte typeOne = 1;
  public static final byte typeTwoB = 2;
  public static final int levelOne = 1;
  public static final int levelTwo = 2;
  public static final byte alignZero = 0;
  public static final byte alignOne = 1;
  public static final byte alignTwo = 2;
  public static final byte alignThree = 3;
  public static final byte alignFour = 4;
  public static final int timeLimit = 60;
  public static final int retryCount = 2;
  public static final int scoreLimit = 158;
  public static final int playerLimit = 2;
  public static final byte groupSix = 6;
  public static final byte groupFive = 5;
  /**
   * Three consecutive capacities, 50 to 52.
   */
  public static final int capacityFifty = 50;
  public static final int capacityFiftyOne = 51;
  public static final int capacityFiftyTwo = 52;
  public static final int indexZero = 0;
  public static final byte flagZero = 0;
  public static final byte flagOne = 1;
  public static final byte flagTwo = 2;
  public static final int countOne = 1;
  /**
   * Resource base names with no extension. RspImageLoader.loadImage, given such a name, appends
   * .rsp before looking it up on the classpath.
   */
  public static final String imageTitle = "title";
  public static final String imagePress = "press";
  public static final String imageBg = "bg";
  public static final String imageUiKuang2 = "ui_kuang2";
  public static final String imageUiBg = "ui_bg";
  public static final String imageUiBg2 = "ui_bg2";
  public static final String imageUiKuang = "ui_kuang";
  public static final String imageWord = "word";
  public static final String imageFuhao = "fuhao";
  public static final String imageNumber = "number";
  public static final String imageDitu = "ditu";
  public static final String imageChuan = "chuan";
  public static final String imageQicao = "qicao";
  public static final String imageYun = "yun";
  public static final String imageAnniu = "anniu";
  public static final String imageGameover = "gameover";
  public static final String imageShuapin = "shuapin";
  public static final String imageShuiliu = "shuiliu";
  public static final String imageJinbi = "jinbi";
  public static final String imageFuhao2 = "fuhao2";
  public static final String imageJiangbei = "jiangbei";
  public static final String imageXianjie = "xianjie";
  public static final String imageTouxiang = "touxiang";
  public static final String imageTouxiang2 = "touxiang2";
  public static final String imageEnd = "end";

  /**
   * Three names, so the valid indexes are 0 to 2.
   */
  public static final String[] waterImageNames = {"yanshi", "dushui", "tieban"};
  /**
   * Two rows of unequal length, 24 and 6 values, so any reader must bound its index by the row it
   * uses.
   */
  public static final short[][] pathPoints = {{94, 39, 24, 64, 55, 6, 104, 71, 36, 88, 91, 20, 73, 107, 32, 90, 123, 44, 82, 139, 30, 76, 155, 30}, {105, 70, 30, 74, 110, 15}};
  /**
   * Twenty scores. The largest, 10000, still fits the short range.
   */
  public static final short[] bonusScores = {200, 500, 100, 1000, 600, 900, 100, 4000, 1200, 1800, 100, 6000, 5000, 100, 100, 8000, 2000, 100, 6000, 10000};
  public static final short[] coordinates = {26, 92, 35, 100, 36, 112, 31, 121, 64, 135, 74, 140, 84, 147, 73, 152, 187, 172, 185, 161, 194, 155, 204, 160, 107, 44, 118, 42, 130, 46, 140, 41, 135, 81, 147, 81, 154, 93, 143, 102};
  /**
   * Three groups of 3, 4 and 4 type IDs. StageController.initLevelA and initLevelB add one ID from
   * each group, taking randomInt(400) modulo the group length: a draw of 7 picks index 3 of the
   * second group, type 30. configureUnit handles each of the first two groups in one case, and the
   * third in two cases: types 4 and 25, and types 6 and 18.
   */
  public static final byte[][] unitTypeGroups = {{3, 26, 27}, {5, 17, 19, 30}, {4, 25, 6, 18}};
  /**
   * typeKeys skips 29. Values from it are not matched to imageNames positions one for one.
   */
  public static final byte[] typeKeys = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 30, 31, 32, 33, 34, 35, 36, 50};
  /**
   * 37 entries, the same count as typeKeys.
   */
  public static final String[] imageNames = {"hero", "shitou1", "shitou2", "bianyu", "shuimu", "ciyu", "zhangyu", "xuanwo", "paopao1", "paopao2", "jinbi", "yinbi", "texiao1", "texiao2", "haishe1", "haishe2", "zhuanshi", "dianman", "nianye", "haiguyu", "jijuxie", "gangguan1", "gangguan2", "dianjibang1", "dianjibang2", "duyaopao", "haixing", "shuilei", "shuiguan", "shirenyu", "toukui", "jianyuda", "jianyuxiao", "baoxiang", "jiantou", "texiao4", "luopan"};
  public static final String[] blankNames = {""};
  public static final int zeroValue = 0;
  /**
   * 100 fits a byte, whose top value is 127.
   */
  public static final byte hundred = 100;
  public static final int oneValue = 1;
}
