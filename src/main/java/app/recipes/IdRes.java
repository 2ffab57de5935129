/*
 * Exposes int values as public, non-final static fields of an abstract class, read through the
 * class name and open to reassignment by any code. Fields are grouped by name pattern. viewIdA–Z,
 * viewIdLowA–Z and the last group each copy an R.id entry once, when the class is initialized. The
 * 0- and 1-suffixed groups hold fixed literals, and nothing ties them to R.
 */
package app.recipes;

public abstract class IdRes {
  /**
   * The field letter says nothing about which R.id entry a field reads: viewIdA reads
   * R.id.toolbarLayout and viewIdZ reads R.id.progressBar, so check the right-hand side before
   * reusing a field.
   */
  public static int viewIdA = R.id.toolbarLayout;
  /**
   * viewIdB and viewIdC read two separate R.id entries whose names differ only at the end.
   */
  public static int viewIdB = R.id.reciepeActivityAbowe;
  public static int viewIdC = R.id.reciepeActivityButtom;
  public static int viewIdD = R.id.ingredientsCardExpandLayout;
  public static int viewIdE = R.id.buttom_part_linear_layout;
  public static int viewIdF = R.id.pictureProgressBarBhkground;
  public static int viewIdG = R.id.author_log_out_button;
  public static int viewIdH = R.id.backLayout;
  public static int viewIdI = R.id.publishsContainer;
  public static int viewIdJ = R.id.backProgrBarRoot;
  public static int viewIdK = R.id.addFragmentContainer;
  public static int viewIdL = R.id.ingredientsCardViewHeader;
  public static int viewIdM = R.id.partCardViewHeader;
  /**
   * R.id.recycleView is a different entry from R.id.recyclerView, which the recyclerView field
   * reads, and from R.id.snapRecycleView, which viewIdLowD reads.
   */
  public static int viewIdN = R.id.recycleView;
  public static int viewIdO = R.id.callorias_and_author_cardview_root;
  public static int viewIdP = R.id.background_cardview_root;
  public static int viewIdQ = R.id.progress_bar_root_adding_fragment;
  public static int viewIdR = R.id.first_host_edit_text;
  public static int viewIdS = R.id.stepBackground;
  public static int viewIdT = R.id.ingredientsView;
  public static int viewIdU = R.id.partsView;
  public static int viewIdV = R.id.instructionsView;
  public static int viewIdW = R.id.callories_root_layout;
  public static int viewIdX = R.id.author_root_layout;
  public static int viewIdY = R.id.pictureFrame;
  public static int viewIdZ = R.id.progressBar;

  /**
   * viewIdA0 to viewIdZ0 rise strictly from 2131362516 to 2131362662. The sequence skips values:
   * 2131362519, between viewIdC0 and viewIdD0, is held by no field, so a neighbouring value cannot
   * be inferred from the letter.
   */
  public static int viewIdA0 = 2131362516;
  public static int viewIdB0 = 2131362517;
  public static int viewIdC0 = 2131362518;
  public static int viewIdD0 = 2131362520;
  public static int viewIdE0 = 2131362522;
  public static int viewIdF0 = 2131362527;
  public static int viewIdG0 = 2131362528;
  public static int viewIdH0 = 2131362529;
  public static int viewIdI0 = 2131362531;
  public static int viewIdJ0 = 2131362532;
  public static int viewIdK0 = 2131362534;
  public static int viewIdL0 = 2131362541;
  public static int viewIdM0 = 2131362565;
  public static int viewIdN0 = 2131362566;
  public static int viewIdO0 = 2131362582;
  public static int viewIdP0 = 2131362603;
  public static int viewIdQ0 = 2131362630;
  public static int viewIdR0 = 2131362636;
  public static int viewIdS0 = 2131362650;
  public static int viewIdT0 = 2131362655;
  public static int viewIdU0 = 2131362657;
  public static int viewIdV0 = 2131362658;
  public static int viewIdW0 = 2131362659;
  public static int viewIdX0 = 2131362660;
  public static int viewIdY0 = 2131362661;
  public static int viewIdZ0 = 2131362662;

  /**
   * Only five upper-case fields carry the 1 suffix. They rise from 2131362752 to 2131362776 and
   * are the highest literals in the class.
   */
  public static int viewIdA1 = 2131362752;
  public static int viewIdB1 = 2131362754;
  public static int viewIdC1 = 2131362755;
  public static int viewIdD1 = 2131362771;
  public static int viewIdE1 = 2131362776;

  /**
   * Like the first group, these fields copy R.id entries whose names do not follow the field
   * letters; viewIdLowA, for example, reads R.id.my_toolbar.
   */
  public static int viewIdLowA = R.id.my_toolbar;
  public static int viewIdLowB = R.id.wievpager;
  public static int viewIdLowC = R.id.wievSelectRecipeButtom;
  public static int viewIdLowD = R.id.snapRecycleView;
  public static int viewIdLowE = R.id.pics_recycle;
  public static int viewIdLowF = R.id.second_host;
  public static int viewIdLowG = R.id.choose_photo_button;
  public static int viewIdLowH = R.id.button_photo_progress_bar;
  public static int viewIdLowI = R.id.search;
  public static int viewIdLowJ = R.id.chooseListContainer;
  public static int viewIdLowK = R.id.about_self;
  public static int viewIdLowL = R.id.edit_name_author_edit_text;
  public static int viewIdLowM = R.id.fats;
  /**
   * R.id.my_awesome_toolbar, R.id.my_toolbar, R.id.toolbar and R.id.toolbarLayout are four
   * different entries, read by viewIdLowN, viewIdLowA, toolbar and viewIdA.
   */
  public static int viewIdLowN = R.id.my_awesome_toolbar;
  public static int viewIdLowO = R.id.refCodeChefsRecomendetionsActiity;
  public static int viewIdLowP = R.id.deleate;
  public static int viewIdLowQ = R.id.visit_count;
  public static int viewIdLowR = R.id.ingredientQuantity;
  public static int viewIdLowS = R.id.item_image_view;
  public static int viewIdLowT = R.id.like_button;
  public static int viewIdLowU = R.id.barrierPartView;
  public static int viewIdLowV = R.id.verticalItem;
  public static int viewIdLowW = R.id.headerRoot;
  public static int viewIdLowX = R.id.mainRootAuthorRecipeRecyclerView;
  public static int viewIdLowY = R.id.contentRoot;
  public static int viewIdLowZ = R.id.profileRoot;

  /**
   * viewIdLowA0 to viewIdLowZ0 rise strictly from 2131362291 to 2131362515, all below viewIdA0.
   * Letter order across groups is therefore not numeric order: viewIdLowZ0 is 2131362515, and
   * viewIdA0 holds the next value, 2131362516.
   */
  public static int viewIdLowA0 = 2131362291;
  public static int viewIdLowB0 = 2131362292;
  public static int viewIdLowC0 = 2131362296;
  public static int viewIdLowD0 = 2131362297;
  public static int viewIdLowE0 = 2131362298;
  public static int viewIdLowF0 = 2131362299;
  public static int viewIdLowG0 = 2131362305;
  public static int viewIdLowH0 = 2131362319;
  public static int viewIdLowI0 = 2131362322;
  public static int viewIdLowJ0 = 2131362323;
  public static int viewIdLowK0 = 2131362324;
  public static int viewIdLowL0 = 2131362325;
  public static int viewIdLowM0 = 2131362412;
  public static int viewIdLowN0 = 2131362441;
  public static int viewIdLowO0 = 2131362442;
  public static int viewIdLowP0 = 2131362443;
  public static int viewIdLowQ0 = 2131362444;
  public static int viewIdLowR0 = 2131362445;
  public static int viewIdLowS0 = 2131362451;
  public static int viewIdLowT0 = 2131362464;
  public static int viewIdLowU0 = 2131362495;
  public static int viewIdLowV0 = 2131362496;
  public static int viewIdLowW0 = 2131362502;
  public static int viewIdLowX0 = 2131362505;
  public static int viewIdLowY0 = 2131362514;
  public static int viewIdLowZ0 = 2131362515;

  /**
   * viewIdLowA1 to viewIdLowZ1 rise from 2131362664 to 2131362727, which fits between viewIdZ0 at
   * 2131362662 and viewIdA1 at 2131362752. Across all four literal groups that makes 83 literals
   * whose ranges never overlap, so no two literal fields share a value.
   */
  public static int viewIdLowA1 = 2131362664;
  public static int viewIdLowB1 = 2131362666;
  public static int viewIdLowC1 = 2131362668;
  public static int viewIdLowD1 = 2131362669;
  public static int viewIdLowE1 = 2131362670;
  public static int viewIdLowF1 = 2131362671;
  public static int viewIdLowG1 = 2131362672;
  public static int viewIdLowH1 = 2131362673;
  public static int viewIdLowI1 = 2131362674;
  public static int viewIdLowJ1 = 2131362675;
  public static int viewIdLowK1 = 2131362676;
  public static int viewIdLowL1 = 2131362677;
  public static int viewIdLowM1 = 2131362678;
  public static int viewIdLowN1 = 2131362679;
  public static int viewIdLowO1 = 2131362681;
  public static int viewIdLowP1 = 2131362683;
  public static int viewIdLowQ1 = 2131362684;
  public static int viewIdLowR1 = 2131362685;
  public static int viewIdLowS1 = 2131362686;
  public static int viewIdLowT1 = 2131362688;
  public static int viewIdLowU1 = 2131362692;
  public static int viewIdLowV1 = 2131362694;
  public static int viewIdLowW1 = 2131362695;
  public static int viewIdLowX1 = 2131362698;
  public static int viewIdLowY1 = 2131362700;
  public static int viewIdLowZ1 = 2131362727;

  /**
   * In this group every field copies the R.id entry of its own name, 54 in all, listed in name
   * order compared character by character.
   */
  public static int acceptButton = R.id.acceptButton;
  public static int butDel = R.id.butDel;
  public static int buttonRemove = R.id.buttonRemove;
  public static int camera_button = R.id.camera_button;
  public static int cancelButton = R.id.cancelButton;
  public static int checkImage = R.id.checkImage;
  public static int checkLayout = R.id.checkLayout;
  public static int contentLayout = R.id.contentLayout;
  public static int countText = R.id.countText;
  public static int darkOffRadio = R.id.darkOffRadio;
  public static int darkOnRadio = R.id.darkOnRadio;
  public static int deleteGroup = R.id.deleteGroup;
  public static int directions_container = R.id.directions_container;
  public static int divider = R.id.divider;
  public static int favoriteButton = R.id.favoriteButton;
  public static int followSystemRadio = R.id.followSystemRadio;
  public static int fragmentContainer = R.id.fragmentContainer;
  public static int freeRadio = R.id.freeRadio;
  public static int gallery_button = R.id.gallery_button;
  public static int hourTitle = R.id.hourTitle;
  public static int imageRecipe = R.id.imageRecipe;
  public static int ingredientText = R.id.ingredientText;
  public static int ingredientsText = R.id.ingredientsText;
  public static int ingredients_container = R.id.ingredients_container;
  public static int input_layout = R.id.input_layout;
  public static int input_text = R.id.input_text;
  public static int mainLayout = R.id.mainLayout;
  public static int noLayout = R.id.noLayout;
  /**
   * photo, photo_placeholder and photo_view are three separate entries, read by three separate
   * fields.
   */
  public static int photo = R.id.photo;
  public static int photo_placeholder = R.id.photo_placeholder;
  public static int photo_view = R.id.photo_view;
  public static int premiumRadio = R.id.premiumRadio;
  public static int progress_layout = R.id.progress_layout;
  public static int ratingBar = R.id.ratingBar;
  public static int ratingText = R.id.ratingText;
  /**
   * imageRecipe and recipeImage, like recipeTitle and recipe_title, are distinct R.id entries, and
   * each field reads only the entry with its own name.
   */
  public static int recipeImage = R.id.recipeImage;
  public static int recipeTitle = R.id.recipeTitle;
  public static int recipe_title = R.id.recipe_title;
  public static int recyclerView = R.id.recyclerView;
  /**
   * rootLayout and root_layout read two different entries.
   */
  public static int rootLayout = R.id.rootLayout;
  public static int root_layout = R.id.root_layout;
  public static int shoppingList = R.id.shoppingList;
  public static int spinner = R.id.spinner;
  public static int spinnerText = R.id.spinnerText;
  public static int tabIcon = R.id.tabIcon;
  public static int tabTitle = R.id.tabTitle;
  public static int tabs = R.id.tabs;
  public static int textBody = R.id.textBody;
  /**
   * textIngredients, ingredientText and ingredientsText are three separate entries.
   */
  public static int textIngredients = R.id.textIngredients;
  public static int textKol = R.id.textKol;
  public static int textMark = R.id.textMark;
  public static int textTitle = R.id.textTitle;
  public static int titleText = R.id.titleText;
  public static int toolbar = R.id.toolbar;
}
