/*
 * Holds int values as public, non-final static fields of an abstract class, reached through the
 * class name and open to reassignment by any code. There are 132 fixed literals in six name
 * groups. The other 80 fields each copy an R.string entry once, when the class is initialized in
 * declaration order. The literals and the copies are independent, so changing an R.string entry
 * never changes a literal field.
 */
package app.recipes;

public abstract class StringRes {

  /**
   * stringIdA to stringIdZ rise strictly from 2131951849 to 2131952086 but skip values;
   * 2131951850, between stringIdA and stringIdB, is held by no field, so a neighbouring value
   * cannot be inferred from the letter.
   */
  public static int stringIdA = 2131951849;
  public static int stringIdB = 2131951861;
  public static int stringIdC = 2131951862;
  public static int stringIdD = 2131951863;
  public static int stringIdE = 2131951864;
  public static int stringIdF = 2131951865;
  public static int stringIdG = 2131951866;
  public static int stringIdH = 2131951867;
  public static int stringIdI = 2131951868;
  public static int stringIdJ = 2131951869;
  public static int stringIdK = 2131951870;
  public static int stringIdL = 2131951871;
  public static int stringIdM = 2131951874;
  public static int stringIdN = 2131951877;
  public static int stringIdO = 2131951878;
  public static int stringIdP = 2131951881;
  /**
   * The group jumps here: stringIdQ is 2131951939 and stringIdR is 2131952051, and no field in the
   * class holds a value between them.
   */
  public static int stringIdQ = 2131951939;
  public static int stringIdR = 2131952051;
  public static int stringIdS = 2131952060;
  public static int stringIdT = 2131952061;
  public static int stringIdU = 2131952062;
  public static int stringIdV = 2131952063;
  public static int stringIdW = 2131952078;
  public static int stringIdX = 2131952084;
  public static int stringIdY = 2131952085;
  public static int stringIdZ = 2131952086;

  /**
   * stringIdA0 to stringIdZ0 rise from 2131952153 to 2131952204, starting one above stringIdLowZ0,
   * which is 2131952152.
   */
  public static int stringIdA0 = 2131952153;
  public static int stringIdB0 = 2131952154;
  public static int stringIdC0 = 2131952155;
  public static int stringIdD0 = 2131952156;
  public static int stringIdE0 = 2131952157;
  public static int stringIdF0 = 2131952158;
  public static int stringIdG0 = 2131952159;
  public static int stringIdH0 = 2131952160;
  public static int stringIdI0 = 2131952161;
  public static int stringIdJ0 = 2131952162;
  public static int stringIdK0 = 2131952165;
  public static int stringIdL0 = 2131952166;
  public static int stringIdM0 = 2131952171;
  public static int stringIdN0 = 2131952172;
  public static int stringIdO0 = 2131952173;
  public static int stringIdP0 = 2131952174;
  public static int stringIdQ0 = 2131952181;
  public static int stringIdR0 = 2131952186;
  public static int stringIdS0 = 2131952187;
  public static int stringIdT0 = 2131952193;
  public static int stringIdU0 = 2131952197;
  public static int stringIdV0 = 2131952200;
  public static int stringIdW0 = 2131952201;
  public static int stringIdX0 = 2131952202;
  public static int stringIdY0 = 2131952203;
  public static int stringIdZ0 = 2131952204;
  /**
   * Only two upper-case fields carry the 1 suffix. stringIdA1 and stringIdB1, at 2131952260 and
   * 2131952261, are the two highest literals in the class.
   */
  public static int stringIdA1 = 2131952260;
  public static int stringIdB1 = 2131952261;

  /**
   * The lower-case fields are declared letter by letter, and each letter has a plain, a 0 and a 1
   * field. Read by suffix, each group rises strictly: plain from 2131951643 to 2131951844, 0 from
   * 2131952087 to 2131952152, and 1 from 2131952205 to 2131952254.
   */
  public static int stringIdLowA = 2131951643;
  public static int stringIdLowA0 = 2131952087;
  public static int stringIdLowA1 = 2131952205;
  public static int stringIdLowB = 2131951646;
  public static int stringIdLowB0 = 2131952088;
  public static int stringIdLowB1 = 2131952207;
  public static int stringIdLowC = 2131951647;
  public static int stringIdLowC0 = 2131952093;
  public static int stringIdLowC1 = 2131952214;
  public static int stringIdLowD = 2131951648;
  public static int stringIdLowD0 = 2131952094;
  public static int stringIdLowD1 = 2131952217;
  public static int stringIdLowE = 2131951649;
  public static int stringIdLowE0 = 2131952095;
  public static int stringIdLowE1 = 2131952220;
  public static int stringIdLowF = 2131951650;
  public static int stringIdLowF0 = 2131952096;
  public static int stringIdLowF1 = 2131952221;
  public static int stringIdLowG = 2131951709;
  public static int stringIdLowG0 = 2131952105;
  public static int stringIdLowG1 = 2131952223;
  public static int stringIdLowH = 2131951710;
  public static int stringIdLowH0 = 2131952117;
  public static int stringIdLowH1 = 2131952225;
  public static int stringIdLowI = 2131951713;
  public static int stringIdLowI0 = 2131952118;
  public static int stringIdLowI1 = 2131952226;
  /**
   * Here the J fields are declared 0, 1, then plain. Their values are unaffected, because each is
   * a standalone literal that refers to no other field.
   */
  public static int stringIdLowJ0 = 2131952125;
  public static int stringIdLowJ1 = 2131952228;
  public static int stringIdLowJ = 2131951714;
  public static int stringIdLowK = 2131951715;
  public static int stringIdLowK0 = 2131952126;
  public static int stringIdLowK1 = 2131952229;
  public static int stringIdLowL = 2131951717;
  public static int stringIdLowL0 = 2131952128;
  public static int stringIdLowL1 = 2131952230;
  public static int stringIdLowM = 2131951735;
  public static int stringIdLowM0 = 2131952129;
  public static int stringIdLowM1 = 2131952231;
  public static int stringIdLowN = 2131951737;
  public static int stringIdLowN0 = 2131952132;
  public static int stringIdLowN1 = 2131952233;
  public static int stringIdLowO = 2131951738;
  public static int stringIdLowO0 = 2131952138;
  public static int stringIdLowO1 = 2131952234;
  public static int stringIdLowP = 2131951739;
  public static int stringIdLowP0 = 2131952140;
  public static int stringIdLowP1 = 2131952235;
  public static int stringIdLowQ = 2131951746;
  public static int stringIdLowQ0 = 2131952141;
  public static int stringIdLowQ1 = 2131952236;
  public static int stringIdLowR = 2131951803;
  public static int stringIdLowR0 = 2131952142;
  public static int stringIdLowR1 = 2131952238;
  public static int stringIdLowS = 2131951806;
  public static int stringIdLowS0 = 2131952143;
  public static int stringIdLowS1 = 2131952240;
  public static int stringIdLowT = 2131951814;
  public static int stringIdLowT0 = 2131952144;
  public static int stringIdLowT1 = 2131952245;
  public static int stringIdLowU = 2131951815;
  public static int stringIdLowU0 = 2131952147;
  public static int stringIdLowU1 = 2131952247;
  public static int stringIdLowV = 2131951817;
  public static int stringIdLowV0 = 2131952148;
  public static int stringIdLowV1 = 2131952248;
  public static int stringIdLowW = 2131951818;
  public static int stringIdLowW0 = 2131952149;
  public static int stringIdLowW1 = 2131952250;
  public static int stringIdLowX = 2131951819;
  public static int stringIdLowX0 = 2131952150;
  public static int stringIdLowX1 = 2131952251;
  public static int stringIdLowY = 2131951825;
  public static int stringIdLowY0 = 2131952151;
  public static int stringIdLowY1 = 2131952252;
  /**
   * The six literal groups never overlap. In numeric order they run plain lower-case, upper-case,
   * lower-case 0, upper-case 0, lower-case 1, upper-case 1, each starting above the last value of
   * the one before. stringIdLowZ is 2131951844 and stringIdA is 2131951849, so all 132 literals
   * are distinct.
   */
  public static int stringIdLowZ = 2131951844;
  public static int stringIdLowZ0 = 2131952152;
  public static int stringIdLowZ1 = 2131952254;

  /**
   * From here on, each field takes the name of the R.string entry it copies, in name order
   * compared character by character, with capitals before lower case and before underscore.
   * adMobBanner and admobBannerId read two different entries despite the similar spelling.
   */
  public static int adMobBanner = R.string.adMobBanner;
  public static int adMobReward = R.string.adMobReward;
  public static int addedToFavorites = R.string.addedToFavorites;
  public static int admobBannerId = R.string.admobBannerId;
  public static int adsOff = R.string.adsOff;
  public static int appLovinBanner = R.string.appLovinBanner;
  public static int appLovinReward = R.string.appLovinReward;
  public static int appName = R.string.appName;
  /**
   * There are fourteen category fields, numbered 0 to 13. In name order, categoryTitle10 to
   * categoryTitle13 sit between categoryTitle1 and categoryTitle2, so scanning by number needs
   * care.
   */
  public static int categoryTitle0 = R.string.categoryTitle0;
  public static int categoryTitle1 = R.string.categoryTitle1;
  public static int categoryTitle10 = R.string.categoryTitle10;
  public static int categoryTitle11 = R.string.categoryTitle11;
  public static int categoryTitle12 = R.string.categoryTitle12;
  public static int categoryTitle13 = R.string.categoryTitle13;
  public static int categoryTitle2 = R.string.categoryTitle2;
  public static int categoryTitle3 = R.string.categoryTitle3;
  public static int categoryTitle4 = R.string.categoryTitle4;
  public static int categoryTitle5 = R.string.categoryTitle5;
  public static int categoryTitle6 = R.string.categoryTitle6;
  public static int categoryTitle7 = R.string.categoryTitle7;
  public static int categoryTitle8 = R.string.categoryTitle8;
  public static int categoryTitle9 = R.string.categoryTitle9;
  public static int databaseRoot = R.string.databaseRoot;
  public static int database_name = R.string.database_name;
  public static int directions_header = R.string.directions_header;
  /**
   * The six drawer fields sit together in name order, from drawerDarkMode to drawerShare.
   */
  public static int drawerDarkMode = R.string.drawerDarkMode;
  public static int drawerFeedback = R.string.drawerFeedback;
  public static int drawerMoreApps = R.string.drawerMoreApps;
  public static int drawerRate = R.string.drawerRate;
  public static int drawerRemoveAds = R.string.drawerRemoveAds;
  public static int drawerShare = R.string.drawerShare;
  public static int emailChooserTitle = R.string.emailChooserTitle;
  /**
   * firstCategoryTitle, secondCategoryTitle, thirdCategoryTitle and fourthCategoryTitle are
   * entries separate from categoryTitle0–13, spread through the list by name.
   */
  public static int firstCategoryTitle = R.string.firstCategoryTitle;
  public static int fourthCategoryTitle = R.string.fourthCategoryTitle;
  public static int ingredientsAndSteps = R.string.ingredientsAndSteps;
  public static int ingredientsCount = R.string.ingredientsCount;
  public static int ingredients_header = R.string.ingredients_header;
  public static int listSaved = R.string.listSaved;
  public static int maxBannerId = R.string.maxBannerId;
  /**
   * There are four meal fields, numbered 100 to 103, and no lower-numbered meal field exists in
   * this class.
   */
  public static int mealTitle100 = R.string.mealTitle100;
  public static int mealTitle101 = R.string.mealTitle101;
  public static int mealTitle102 = R.string.mealTitle102;
  public static int mealTitle103 = R.string.mealTitle103;
  /**
   * noInternet and no_connection read two distinct R.string entries, so replacing one with the
   * other changes which entry a caller gets.
   */
  public static int noInternet = R.string.noInternet;
  public static int noShareApp = R.string.noShareApp;
  public static int no_connection = R.string.no_connection;
  public static int photo_required = R.string.photo_required;
  public static int pressBackAgain = R.string.pressBackAgain;
  public static int rateLater = R.string.rateLater;
  public static int rateMessage = R.string.rateMessage;
  public static int rateTitle = R.string.rateTitle;
  public static int ratingRequired = R.string.ratingRequired;
  public static int ratingsNode = R.string.ratingsNode;
  public static int recipe_sent = R.string.recipe_sent;
  public static int removedFromFavorites = R.string.removedFromFavorites;
  public static int reviewSubmitted = R.string.reviewSubmitted;
  public static int rewardActive = R.string.rewardActive;
  public static int secondCategoryTitle = R.string.secondCategoryTitle;
  public static int sendReview = R.string.sendReview;
  public static int send_menu_title = R.string.send_menu_title;
  public static int send_recipe_title = R.string.send_recipe_title;
  public static int shareChooserTitle = R.string.shareChooserTitle;
  public static int shareText = R.string.shareText;
  public static int signInToAdd = R.string.signInToAdd;
  public static int sortByCount = R.string.sortByCount;
  public static int sortByRating = R.string.sortByRating;
  /**
   * There are six sort fields: by count, by rating, and by id and by name in ascending and
   * descending forms.
   */
  public static int sortIdAscending = R.string.sortIdAscending;
  public static int sortIdDescending = R.string.sortIdDescending;
  public static int sortNameAscending = R.string.sortNameAscending;
  public static int sortNameDescending = R.string.sortNameDescending;
  /**
   * There are five tab fields, each reading the R.string entry of the same name.
   */
  public static int tabCategories = R.string.tabCategories;
  public static int tabFavorites = R.string.tabFavorites;
  public static int tabHome = R.string.tabHome;
  public static int tabProfile = R.string.tabProfile;
  public static int tabShoppingList = R.string.tabShoppingList;
  /**
   * The field keeps the entry name textToManyLetters exactly, and it compiles only while R.string
   * has a member of that name.
   */
  public static int textToManyLetters = R.string.textToManyLetters;
  public static int thirdCategoryTitle = R.string.thirdCategoryTitle;
  public static int title_required = R.string.title_required;
  public static int upload_failed = R.string.upload_failed;
  public static int writeReviewTitle = R.string.writeReviewTitle;
}
