/*
 * Holds 62 fixed int literals in three name groups and 19 fields that each copy the R.layout entry
 * of the same name when the class is initialized. All are public, non-final static fields of an
 * abstract class. Nothing links the literals to R, so renaming or removing a layout entry affects
 * only the copying fields.
 */
package app.recipes;

public abstract class LayoutRes {
  /**
   * layoutIdA stands alone at 2131558502. No field holds 2131558503, and layoutIdB resumes at
   * 2131558504.
   */
  public static int layoutIdA = 2131558502;

  /**
   * layoutIdB to layoutIdZ rise strictly to 2131558529, with one more skip: 2131558520, between
   * layoutIdQ and layoutIdR, is held by no field.
   */
  public static int layoutIdB = 2131558504;
  public static int layoutIdC = 2131558505;
  public static int layoutIdD = 2131558506;
  public static int layoutIdE = 2131558507;
  public static int layoutIdF = 2131558508;
  public static int layoutIdG = 2131558509;
  public static int layoutIdH = 2131558510;
  public static int layoutIdI = 2131558511;
  public static int layoutIdJ = 2131558512;
  public static int layoutIdK = 2131558513;
  public static int layoutIdL = 2131558514;
  public static int layoutIdM = 2131558515;
  public static int layoutIdN = 2131558516;
  public static int layoutIdO = 2131558517;
  public static int layoutIdP = 2131558518;
  public static int layoutIdQ = 2131558519;
  public static int layoutIdR = 2131558521;
  public static int layoutIdS = 2131558522;
  public static int layoutIdT = 2131558523;
  public static int layoutIdU = 2131558524;
  public static int layoutIdV = 2131558525;
  public static int layoutIdW = 2131558526;
  public static int layoutIdX = 2131558527;
  public static int layoutIdY = 2131558528;
  public static int layoutIdZ = 2131558529;

  /**
   * The lower-case fields are declared in pairs, plain then 0. Read separately, layoutIdLowA–Z
   * rise from 2131558428 to 2131558501, just below layoutIdA. The ten 0 fields rise from
   * 2131558530, just above layoutIdZ, to 2131558675.
   */
  public static int layoutIdLowA = 2131558428;
  public static int layoutIdLowA0 = 2131558530;
  public static int layoutIdLowB = 2131558429;
  public static int layoutIdLowB0 = 2131558531;
  public static int layoutIdLowC = 2131558431;
  public static int layoutIdLowC0 = 2131558532;
  public static int layoutIdLowD = 2131558432;
  public static int layoutIdLowD0 = 2131558533;
  public static int layoutIdLowE = 2131558433;
  /**
   * The 0 series jumps here from 2131558533 to 2131558668.
   */
  public static int layoutIdLowE0 = 2131558668;
  public static int layoutIdLowF = 2131558434;
  public static int layoutIdLowF0 = 2131558669;
  public static int layoutIdLowG = 2131558435;
  public static int layoutIdLowG0 = 2131558671;
  public static int layoutIdLowH = 2131558436;
  public static int layoutIdLowH0 = 2131558673;
  public static int layoutIdLowI = 2131558437;
  public static int layoutIdLowI0 = 2131558674;
  public static int layoutIdLowJ = 2131558438;
  public static int layoutIdLowJ0 = 2131558675;
  /**
   * From layoutIdLowK on, no field has a 0 partner; the 0 series ends at layoutIdLowJ0.
   */
  public static int layoutIdLowK = 2131558439;
  public static int layoutIdLowL = 2131558440;
  public static int layoutIdLowM = 2131558464;
  public static int layoutIdLowN = 2131558465;
  public static int layoutIdLowO = 2131558490;
  public static int layoutIdLowP = 2131558491;
  public static int layoutIdLowQ = 2131558492;
  public static int layoutIdLowR = 2131558493;
  public static int layoutIdLowS = 2131558494;
  public static int layoutIdLowT = 2131558495;
  public static int layoutIdLowU = 2131558496;
  public static int layoutIdLowV = 2131558497;
  public static int layoutIdLowW = 2131558498;
  public static int layoutIdLowX = 2131558499;
  public static int layoutIdLowY = 2131558500;
  public static int layoutIdLowZ = 2131558501;

  /**
   * The fields below are in name order, compared character by character, and each reads R.layout
   * when the class is initialized.
   */
  public static int activityCategory = R.layout.activityCategory;
  public static int activityWriteReview = R.layout.activityWriteReview;
  public static int activity_send_recipe = R.layout.activity_send_recipe;
  public static int adsDialog = R.layout.adsDialog;
  public static int darkModeDialog = R.layout.darkModeDialog;
  public static int dialog_photo_source = R.layout.dialog_photo_source;
  public static int fragmentRecipes = R.layout.fragmentRecipes;
  public static int fragmentShoppingList = R.layout.fragmentShoppingList;
  public static int itemRecipesList = R.layout.itemRecipesList;
  /**
   * item_dir_for_send and item_ing_for_send read two distinct entries.
   */
  public static int item_dir_for_send = R.layout.item_dir_for_send;
  public static int item_ing_for_send = R.layout.item_ing_for_send;
  public static int listFooter = R.layout.listFooter;
  /**
   * recipeListFragment and recipeListItem are separate entries from fragmentRecipes and
   * itemRecipesList above.
   */
  public static int recipeListFragment = R.layout.recipeListFragment;
  public static int recipeListItem = R.layout.recipeListItem;
  public static int shopListGroup = R.layout.shopListGroup;
  public static int shopListItem = R.layout.shopListItem;
  public static int spinnerDropdownItem = R.layout.spinnerDropdownItem;
  public static int spinnerItem = R.layout.spinnerItem;
  public static int tabItem = R.layout.tabItem;
}
