/*
 * Runs once per process, before any screen, as the Android Application: it keeps itself in a
 * static field, points Parse at the configured server with automatic users turned on, reads the
 * live query URL, records each newly created screen for InternetConnection and assigns the system
 * typefaces. Everything else is static and shared by all screens: Parse class and column names
 * (many aliases sharing one text), mutable screen state that lives until the process ends, and
 * helpers. One static slot holds the modal progress dialog, so every showProgressDialog must be
 * followed by dismissProgress on every path. formatTimeAgo, loadParseImage and scaleBitmap are
 * stateless.
 */
package com.galvora.tech.getlanadating.utils;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galvora.tech.getlanadating.R;
import com.google.android.gms.maps.model.LatLng;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

/**
 * The application class: starts Parse and holds the Parse class and column names, the shared
 * values and the dialog helpers the screens use. Names joined in a comment hold the same value
 * because one screen writes what another reads. No field may be called R: AdsListActivity
 * imports these members with a star import and uses its own R.
 */
public class Configs extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the Application has been created.
     */
    private static Configs instance;

    public static Configs getInstance() {
        return instance;
    }

    // Parse keys; the chat messages are also encrypted with them, so they must never change
    public static final String serviceAppId = "datingAppId";
    public static final String serviceSecret = "datingClientKey";
    public static final String CHAT_ENCRYPTION_KEY = serviceSecret;
    public static final String CHAT_ENCRYPTION_IV = serviceAppId;

    // Read from R.string.parse_live_query_url in onCreate
    public static String liveQueryUrl;

    // Typefaces: the app ships no font files, so system faces are loaded in onCreate
    public static Typeface heavitasFont;
    public static Typeface titilliumRegular;
    public static Typeface titilliumSemibold;
    public static Typeface titilliumBlack;
    public static Typeface titilliumLight;
    public static Typeface quicksandBold;
    public static Typeface labelTypeface;
    public static Typeface inputTypeface;
    public static Typeface termsTypeface;
    public static Typeface titleTypeface;

    // Category labels, stored in the user's status column and in the categories' category column
    public static final String labelTrain = "Entrenar";
    public static final String labelDate = "Noviar";
    public static final String labelSex = "Sexo";
    public static final String labelWalk = "Pasear";
    public static final String labelExplore = "Explorar";
    public static final String labelExit = "Salir";
    public static final String labelAnything = "Lo que sea";
    /**
     * Each CATEGORY_ name holds the same text as its label, so a user's status value equals the
     * category column of the matching Categories row.
     */
    public static final String CATEGORY_TRAINING = labelTrain;
    public static final String CATEGORY_NEWING = labelDate;
    public static final String CATEGORY_SEXING = labelSex;
    public static final String CATEGORY_GOING = labelWalk;
    public static final String CATEGORY_EXPLORE = labelExplore;
    public static final String CATEGORY_LEAVING = labelExit;
    /**
     * Also the starting value of selectedCategory.
     */
    public static final String CATEGORY_ALL = labelAnything;

    // Genders
    public static final String genderMan = "Hombre";
    public static final String genderWoman = "Mujer";
    public static final String genderOther = "Otro";
    /**
     * This is not one of the three gender values above; it is the starting value of defaultGender.
     */
    public static final String labelBoth = "Ambos";
    public static final String CATEGORY_MALE = genderMan;
    public static final String CATEGORY_FEMALE = genderWoman;

    // Shared screen state
    public static String selectedCategory = CATEGORY_ALL;
    /**
     * These fields are static and not final, so a value one screen sets is what the next screen
     * reads, until the process is restarted.
     */
    public static String defaultGender = labelBoth;
    public static int selectedDistance = 100;
    public static boolean profileEdited = false;
    public static boolean logEnabled = false;
    /**
     * Both age bounds start at 0 until a screen assigns them.
     */
    public static int selectedMinAge = 0;
    public static int selectedMaxAge = 0;
    /**
     * Final and shared: defaultLocation refers to this same LatLng object.
     */
    public static final LatLng defaultLatLng = new LatLng(-34.6037, -58.3816);
    public static final LatLng defaultLocation = defaultLatLng;

    // Class names
    public static final String classUser = "_User";
    /**
     * "_User" is Parse's built-in user class, so queries on these names read the same table that
     * ParseUser saves to.
     */
    public static final String USER_CLASS_NAME = classUser;
    public static final String userClassName = classUser;
    public static final String USER_LINKED_OBJECT = classUser;
    public static final String classChats = "Chats";
    public static final String CHATS_CLASS_NAME = classChats;
    public static final String classInbox = "Inbox";
    public static final String classActivity = "Activity";
    public static final String classRelationsLike = "RelationsLike";
    public static final String REQUESTS_CLASS_NAME = classRelationsLike;
    public static final String LikeRequests = classRelationsLike;
    public static final String classLikes = "Likes";
    /**
     * Rating names the Likes class, while LikeRequests and REQUESTS_CLASS_NAME name RelationsLike.
     * These are two different classes.
     */
    public static final String Rating = classLikes;
    /**
     * Unlike the like names, this class has no alias, yet its columns (the Dislike names below)
     * reuse the like column texts.
     */
    public static final String DislikeRequests = "DislikeRequests";
    public static final String classHistorialInterest = "HistorialInterest";
    public static final String INTERESTS_CLASS_NAME = classHistorialInterest;
    public static final String classCrashReports = "CrashReports";
    public static final String ERRORS_CLASS_NAME = classCrashReports;
    public static final String ErroresApp = classCrashReports;
    public static final String NOTIFICATIONS_CLASS_NAME = "Notifications";
    public static final String Notifications = NOTIFICATIONS_CLASS_NAME;
    public static final String ACCEPTS_CLASS_NAME = "Accepts";
    public static final String REJECTS_CLASS_NAME = "Rejects";
    public static final String classComments = "Comments";
    public static final String classPeople = "People";
    public static final String classSmileys = "Smileys";
    public static final String classContinentsCountries = "ContinentsCountries";
    public static final String classContinentsCities = "ContinentsCities";
    public static final String classCountryKeyword = "CountryKeyword";
    public static final String classHistorialLocation = "HistorialLocation";
    public static final String classHistorialPreferencias = "HistorialPreferencias";
    public static final String classCategories = "Categories";

    // Common columns
    public static final String keyObjectId = "objectId";
    public static final String UserObjectId = keyObjectId;
    /**
     * Every sort key listed below is this one column, so changing it changes the order on all
     * those screens at once.
     */
    public static final String keyCreatedAt = "createdAt";
    public static final String keyCreatedAtDefault = keyCreatedAt;
    public static final String keyCreatedAtItem = keyCreatedAt;
    public static final String keyCreatedAtSnapshot = keyCreatedAt;
    public static final String REQUESTS_SORT_FIELD = keyCreatedAt;
    public static final String AdsOrderKey = keyCreatedAt;
    public static final String keyUpdatedAt = "updatedAt";

    // _User columns
    public static final String keyUsername = "username";
    public static final String UserUsername = keyUsername;
    public static final String USER_PUSH_TARGET = keyUsername;
    public static final String USER_DEBUG_FIELD = keyUsername;
    public static final String keyFullName = "fullName";
    public static final String USER_FULL_NAME = keyFullName;
    public static final String UserFullName = keyFullName;
    public static final String keyAvatar = "avatar";
    public static final String USER_AVATAR = keyAvatar;
    public static final String UserAvatar = keyAvatar;
    /**
     * The first photo slot is the avatar column itself; there is no "image1" column, and slots 2
     * to 6 have their own names.
     */
    public static final String keyImage1 = keyAvatar;
    public static final String keyImage2 = "image2";
    public static final String keyImage3 = "image3";
    public static final String USER_IMAGE2 = keyImage2;
    public static final String USER_IMAGE3 = keyImage3;
    public static final String USER_IMAGE4 = "image4";
    public static final String USER_IMAGE5 = "image5";
    public static final String USER_IMAGE6 = "image6";
    public static final String keyAboutMe = "aboutMe";
    public static final String USER_ABOUT = keyAboutMe;
    public static final String USER_WORK = "work";
    public static final String USER_STUDIES = "studies";
    public static final String keyAgeReal = "age";
    public static final String USER_AGE = keyAgeReal;
    public static final String UserAge = keyAgeReal;
    public static final String keyGender = "gender";
    public static final String UserGender = keyGender;
    public static final String keyGenderLooking = "genderLooking";
    /**
     * Holds the chosen category label. UserCategory reads this column, whereas UserStatus below
     * reads estadoText, so the names do not match the columns they read.
     */
    public static final String keyStatus = "status";
    public static final String UserCategory = keyStatus;
    public static final String keyEstadoText = "estadoText";
    public static final String UserStatus = keyEstadoText;
    public static final String keyCity = "city";
    public static final String keyCountry = "country";
    public static final String keyLocation = "location";
    public static final String keyGpsDetected = "gpsDetected";
    public static final String keyLocationChange = "locationChange";
    public static final String keyProfileCompleted = "profileCompleted";
    public static final String USER_PROFILE_COMPLETE = keyProfileCompleted;
    public static final String UserProfileCompleted = keyProfileCompleted;
    public static final String USER_PROFILE_SAVED = "profileSaved";
    public static final String USER_PROFILE_PENDING = "profilePending";
    public static final String USER_PROFILE_ACTIVE = "profileActive";
    /**
     * One flag per registration step. Birthday sets the page-two flag to true in the same save as
     * the birthday.
     */
    public static final String keyRegisterPageOne = "registerPageOne";
    public static final String keyRegisterPageTwo = "registerPageTwo";
    public static final String keyRegisterPageThree = "registerPageThree";
    public static final String keyRegisterPageFour = "registerPageFour";
    public static final String keyHasBlocked = "hasBlocked";
    public static final String keyIsReported = "isReported";
    public static final String UserIsReported = keyIsReported;
    public static final String keyIsReportedField = keyIsReported;
    public static final String keyProfileDeleted = "profileDeleted";
    /**
     * UserIsBanned reads and writes the profileDeleted column; there is no separate banned column.
     */
    public static final String UserIsBanned = keyProfileDeleted;
    public static final String keyUserSystem = "userSystem";
    /**
     * Likewise UserIsHidden reads userSystem, and both UserIsBlocked and USER_SWITCH_DISABLED read
     * isNotShow.
     */
    public static final String UserIsHidden = keyUserSystem;
    public static final String keyIsNotShow = "isNotShow";
    public static final String UserIsBlocked = keyIsNotShow;
    public static final String USER_SWITCH_DISABLED = keyIsNotShow;
    public static final String keyLookingAgeMin = "lookingAgeMin";
    public static final String keyLookingAgeMax = "lookingAgeMax";
    public static final String UserMinAge = keyLookingAgeMin;
    public static final String UserMaxAge = keyLookingAgeMax;
    public static final String keyLookingDistance = "lookingDistance";
    /**
     * LikedUsers, keyLikedBy and keyLikedByList are one column. LikesCount is the "likes" column,
     * while DislikesCount has its own "dislikes" column with no other alias.
     */
    public static final String keyLikedByList = "likedBy";
    public static final String LikedUsers = keyLikedByList;
    public static final String keyLikedBy = keyLikedByList;
    public static final String keyDislikedBy = "dislikedBy";
    public static final String DislikedUsers = keyDislikedBy;
    public static final String keyLikesList = "likes";
    public static final String LikesCount = keyLikesList;
    public static final String keyLikes = keyLikesList;
    public static final String DislikesCount = "dislikes";
    public static final String keyUserMapMode = "mapMode";
    public static final String keyUserPremium = "premium";
    public static final String keyPremiumVerification = "premiumVerification";
    public static final String keyPhotoVerified = "photoVerified";
    public static final String keyNoAgeShow = "noAgeShow";
    public static final String keyNoDistanceShow = "noDistanceShow";
    public static final String keyUnlimitedLikes = "unlimitedLikes";
    public static final String keyLikeLimitTime = "likeLimitTime";
    public static final String keyLikeLimit = "likeLimit";
    public static final String keyUserPoints = "points";
    public static final String keyUserPlay = "play";
    public static final String keyUserPlayActive = "playActive";
    public static final String keyUserPhoneVerified = "phoneVerified";
    public static final String keyWelcomePending = "welcomePending";
    /**
     * Birthday stores a "yyyy-MM-dd HH:mm:ss" string here, not a Date, so readers must parse the
     * text.
     */
    public static final String keyBirthday = "birthday";
    public static final String keyAgeNote = "ageNote";
    public static final String keyCategoryHidden = "categoryHidden";

    // Installation columns
    public static final String keyGcmSenderId = "GCMSenderId";
    public static final String keyInstallationUserId = "userID";

    // Chats
    public static final String keyChatId = "chatID";
    public static final String CHATS_ID = keyChatId;
    public static final String keyUserPointerChat = "userPointer";
    public static final String CHATS_SENDER = keyUserPointerChat;
    public static final String keyOtherUserChat = "otherUser";
    public static final String CHATS_RECEIVER = keyOtherUserChat;
    public static final String keyLastMessage = "lastMessage";
    public static final String CHATS_MESSAGE = keyLastMessage;
    /**
     * CHATS_IS_NEW is the same toDelete column, so writing either name sets the same field on a
     * chat row.
     */
    public static final String keyToDeleteFlag = "toDelete";
    public static final String CHATS_IS_NEW = keyToDeleteFlag;
    /**
     * The pointer column that Chats queries include, which is the sender column.
     */
    public static final String keyIncludedChatPointer = keyUserPointerChat;

    // Inbox
    public static final String keyInboxId = "inboxID";
    public static final String keySender = "sender";
    public static final String keyReceiver = "receiver";
    public static final String keyMessage = "message";
    public static final String keyChatImage = "image";

    // Activity feed
    public static final String keyCurrUserActivity = "currUser";
    /**
     * Holds the same text as keyOtherUserChat but is declared on its own, so renaming one leaves
     * the other unchanged.
     */
    public static final String keyOtherUser = "otherUser";
    public static final String keyText = "text";
    public static final String keyType = "type";

    // Like requests
    public static final String keyCurrUser = "currUser";
    public static final String REQUESTS_FROM_USER = keyCurrUser;
    public static final String LikeSender = keyCurrUser;
    public static final String keyUserLike = "userLike";
    public static final String REQUESTS_TO_USER = keyUserLike;
    public static final String LikeReceiver = keyUserLike;
    /**
     * Same text as keyMessage in Inbox, but an independent constant.
     */
    public static final String keyMessageLike = "message";
    public static final String LikeContent = keyMessageLike;
    public static final String keyCondicion = "isPending";
    public static final String REQUESTS_IS_PENDING = keyCondicion;
    public static final String LikeUnread = keyCondicion;
    /**
     * Same text as keyToDeleteFlag in Chats. LikeActive reads this column.
     */
    public static final String keyToDelete = "toDelete";
    public static final String LikeActive = keyToDelete;

    // Dislike requests
    public static final String DislikeSender = keyCurrUser;
    public static final String DislikeReceiver = keyUserLike;
    public static final String DislikeContent = keyMessageLike;
    public static final String DislikeUnread = keyCondicion;

    // Like tallies
    public static final String keyUserCurrent = "userCurrent";
    public static final String RatingObjectKey = keyUserCurrent;

    // Request answers
    public static final String ACCEPTS_BY_USER = "byUser";
    public static final String ACCEPTS_USER = "user";
    public static final String ACCEPTS_STATUS = "status";
    /**
     * Rejects rows keep the Accepts column names, so only the class name tells the two apart.
     */
    public static final String REJECTS_BY_USER = ACCEPTS_BY_USER;
    public static final String REJECTS_USER = ACCEPTS_USER;
    public static final String REJECTS_STATUS = ACCEPTS_STATUS;

    // Notifications
    public static final String NOTIFICATIONS_TO_USER = "toUser";
    /**
     * NotiHeader is the text column and NotiContent the type column.
     */
    public static final String NotiReceiver = NOTIFICATIONS_TO_USER;
    public static final String NOTIFICATIONS_FROM_USER = "fromUser";
    public static final String NotiSender = NOTIFICATIONS_FROM_USER;
    public static final String NOTIFICATIONS_TEXT = "text";
    public static final String NotiHeader = NOTIFICATIONS_TEXT;
    public static final String NOTIFICATIONS_TYPE = "type";
    public static final String NotiContent = NOTIFICATIONS_TYPE;

    // Error log
    public static final String keyPage = "page";
    /**
     * ERRORS_SOURCE and ActividadError both name the page column of a CrashReports row; the
     * message column has two aliases as well.
     */
    public static final String ERRORS_SOURCE = keyPage;
    public static final String ActividadError = keyPage;
    public static final String keyMensajeCrash = "message";
    public static final String ERRORS_MESSAGE = keyMensajeCrash;
    public static final String ErrorApp = keyMensajeCrash;

    // Interests
    public static final String keyCurrUserInterest = "currUser";
    public static final String INTERESTS_USER = keyCurrUserInterest;
    public static final String keyActiveInterest = "active";
    public static final String INTERESTS_ENABLED = keyActiveInterest;
    public static final String keyInterestPointer = "interest";
    public static final String INTERESTS_TYPE = keyInterestPointer;
    public static final String INTEREST_ART = "Arte";
    public static final String INTEREST_CULTURE = "Cultura";
    public static final String INTEREST_ENTERTAINMENT = "Entretenimiento";
    public static final String INTEREST_MUSIC = "Música";
    public static final String INTEREST_DATING = "Citas";
    public static final String INTEREST_TRAVEL = "Viajes";
    public static final String INTEREST_LEISURE = "Ocio";
    public static final String INTEREST_SPORT = "Deporte";
    public static final String INTEREST_OUTDOORS = "Aire libre";
    /**
     * Same text as labelSex, but a separate constant: changing one does not change the other.
     */
    public static final String INTEREST_SEX = "Sexo";
    public static final String INTEREST_GASTRONOMY = "Gastronomía";
    public static final String INTEREST_PETS = "Mascotas";

    // Categories
    public static final String keyCategoryActive = "active";
    public static final String keyCategoryImage = "image";
    public static final String keyCategoryName = "category";

    // Smileys
    public static final String defaultActiveKey = "active";
    public static final String keySmileyImage = "image";

    // Countries and cities
    public static final String keyCountryName = "name";
    public static final String keyCityName = "name";
    public static final String keyCountryCountries = "country";
    public static final String keyLocationCountries = "location";

    // Location and preference history
    public static final String keyLocationHistory = keyLocation;
    public static final String keyCityHistory = keyCity;
    public static final String keyCountryHistory = keyCountry;
    public static final String keyCurrUserLocation = "currUser";
    public static final String keyMaxAgeLooking = keyLookingAgeMax;
    public static final String keyMinAgeLooking = keyLookingAgeMin;
    public static final String keyDistanceLooking = keyLookingDistance;
    public static final String keyGenderLookingPref = keyGenderLooking;
    public static final String keyCurrUserPref = "currUser";

    // Reports (ReportAdOrUserActivity); the server marks the reported user on each new row
    public static final String classReports = "Reports";
    public static final String keyReportedUser = "reportedUser";
    public static final String keyReportedBy = "reportedBy";
    public static final String keyReportType = "reportType";
    public static final String keyReportReason = "reason";

    // Comments and ad records
    public static final String keyTitle = "title";
    public static final String keyCurrency = "currency";
    public static final String keyPrice = "price";
    public static final String keyImage = "image";
    public static final String keyCategory = "category";
    public static final String keyUserPointer = "userPointer";
    public static final String keyUserPointerComment = "userPointer";
    public static final String keyAdPointer = "adPointer";
    public static final String keyComment = "comment";
    public static final String keyComments = "comments";

    /**
     * One slot for the whole app. A new dialog replaces the old one, and dismissProgress empties
     * the slot.
     */
    private static ProgressDialog progressDialog;

    /**
     * Runs before any activity, so the Parse setup and every static field below are ready when the
     * first screen reads them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance works even while the remaining setup runs.
        instance = this;

        // Parse must be initialized before any ParseUser or ParseObject call; the server URL comes
        // from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(serviceAppId)
                .clientKey(serviceSecret)
                .server(getString(R.string.parse_server_url))
                .build());
        // With automatic users, ParseUser.getCurrentUser returns an anonymous user when no one is
        // logged in, which is why Birthday uses it without a null check.
        ParseUser.enableAutomaticUser();

        liveQueryUrl = getString(R.string.parse_live_query_url);

        // InternetConnection asks which screen opened it: the last one created before it
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                // Only the latest creation is kept, so a screen created after the notice replaces
                // opener. The notice itself is skipped, otherwise opener would always name
                // InternetConnection.
                if (!(activity instanceof InternetConnection)) InternetConnection.opener = activity.getClass();
            }
            // The interface requires these callbacks; none of them does anything.
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });

        heavitasFont = Typeface.DEFAULT_BOLD;
        titilliumRegular = Typeface.DEFAULT;
        titilliumSemibold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        titilliumBlack = Typeface.create("sans-serif-black", Typeface.NORMAL);
        titilliumLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        quicksandBold = Typeface.DEFAULT_BOLD;
        // These role names point at the same Typeface objects as the faces above, so a role
        // changes when its face is reassigned here.
        labelTypeface = heavitasFont;
        inputTypeface = titilliumRegular;
        termsTypeface = titilliumLight;
        titleTypeface = heavitasFont;
    }

    /**
     * Shows the message in the app's alert (title, logo, OK). A context that is not a running
     * activity cannot hold a dialog, so the message is shown as a toast instead.
     */
    public static void showErrorDialog(String message, Context context) {
        // A finishing activity can no longer attach a dialog window, so it falls through to the
        // toast like any non-activity context.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            // A null listener on OK just closes the alert.
            alert.setMessage(message)
                    .setTitle(R.string.app_name)
                    .setPositiveButton("OK", null)
                    .setIcon(R.drawable.logo);
            alert.create().show();
        } else if (context != null) {
            // The application context lets the toast outlive the caller.
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These three alternate names only forward, so every error path ends in the same
     * alert-or-toast choice.
     */
    public static void showErrorAlert(String message, Context context) {
        showErrorDialog(message, context);
    }

    public static void showAlert(String message, Context context) {
        showErrorDialog(message, context);
    }

    public static void showError(String message, Context context) {
        showErrorDialog(message, context);
    }

    /**
     * Shows a modal progress dialog with the message. A dialog still showing from an earlier call
     * is dismissed first, so only one is ever on screen.
     */
    public static void showProgressDialog(String message, Context context) {
        // Runs before any check, so a call with a non-activity context still clears a dialog left
        // from an earlier screen.
        dismissProgress();
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setIndeterminate(false);
        progressDialog.setIcon(R.drawable.logo);
        progressDialog.setMessage(message);
        // Back and outside taps cannot close it; only dismissProgress does, so a callback that
        // forgets it leaves the screen blocked.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException windowGone) {
                // its screen closed while it showed, and the window went with it
            }
            // Emptied even when dismiss failed, so the next show starts clean and a second dismiss
            // does nothing.
            progressDialog = null;
        }
    }

    /**
     * showLoading and hideLoading are the same pair under other names and share the one slot.
     */
    public static void showLoading(String message, Context context) {
        showProgressDialog(message, context);
    }

    public static void hideLoading() {
        dismissProgress();
    }

    /**
     * Builds a loading dialog (title, logo, spinner) that the caller shows and dismisses.
     */
    public static AlertDialog createLoadingDialog(Context context) {
        // Not stored in progressDialog, so dismissProgress never closes it; the caller that
        // created it must dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name)
                .setIcon(R.drawable.logo)
                .setView(new ProgressBar(context))
                .setCancelable(false);
        return builder.create();
    }

    /**
     * Time since the date, as "hace 5 min" or "hace 2 días". An unsaved object has no date yet,
     * which gives an empty text.
     */
    public static String formatTimeAgo(Date date) {
        if (date == null) {
            return "";
        }
        // Integer division truncates, and a date in the future gives a negative count, which falls
        // into "Ahora".
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (seconds < 60) {
            return "Ahora";
        }
        // For example, 7,500 seconds gives 125 minutes, then 2 hours, so the text is "hace 2 h".
        long minutes = seconds / 60;
        if (minutes < 60) {
            return "hace " + minutes + " min";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return "hace " + hours + " h";
        }
        long days = hours / 24;
        // Months are counted as 30 days, so 45 days gives "hace 1 mes", and 360 to 364 days give
        // "hace 12 meses" rather than a year.
        if (days < 30) {
            return "hace " + days + (days == 1 ? " día" : " días");
        }
        if (days < 365) {
            long months = days / 30;
            return "hace " + months + (months == 1 ? " mes" : " meses");
        }
        // Years are 365 days: 730 days gives "hace 2 años", 729 gives "hace 1 año".
        long years = days / 365;
        return "hace " + years + (years == 1 ? " año" : " años");
    }

    /**
     * Loads the image file stored under key into the view. With no object or no file the view is
     * left as it is.
     */
    public static void loadParseImage(final ImageView imageView, ParseObject object, String key) {
        if (object == null) {
            return;
        }
        ParseImageUtils.loadImage(object, key, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Scales the bitmap so its longer side is at most maxSize, keeping the aspect ratio. A bitmap
     * that already fits is returned as it is, and null gives null.
     */
    public static Bitmap scaleBitmap(int maxSize, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Both sides must fit. For example, 800×1200 at 1000 still scales, because its height
        // exceeds the limit.
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        int newWidth;
        int newHeight;
        // Square images take this branch. For example, 2000×1500 at 1000 gives 1000 and
        // round(1500·1000/2000) = 750, that is, 1000×750.
        if (width >= height) {
            newWidth = maxSize;
            // Casting to float before multiplying keeps the product from overflowing int and keeps
            // the fraction for rounding. The minimum of 1 stops very thin images from reaching
            // zero: 4000×1 at 1000 would round to 0, and createScaledBitmap rejects a size of
            // zero.
            newHeight = Math.max(1, Math.round((float) height * maxSize / width));
        } else {
            newHeight = maxSize;
            newWidth = Math.max(1, Math.round((float) width * maxSize / height));
        }
        // A new bitmap is returned, with filtering for smoother downscaling; the input bitmap is
        // left as it is.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
