/*
 * Shows one chapter as a list of verses loaded through a CursorLoader, with optional headers,
 * commentaries and notes, coloured marks, favorites, sharing, search and text-to-speech. onCreate
 * reads the Book, Chap, ChapQuant, BookName, Ver and Daily extras, opens BibleDatabase, starts
 * loader 112 and wires the adapter, buttons and swipes. Mark, favorite and search actions restart
 * loader 112, so onLoadFinished swaps in a fresh cursor. Moving to another chapter starts a new
 * instance, and display toggles save a preference and recreate. Ads cascade between three loaders
 * while adStep is at most 6, then fall back to a WebView banner.
 */
package renbevia.bible.commentary;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Chapter reader activity. It receives search text as a SearchView listener, which feeds the
 * adapter's filter, and receives the results of loader 112 as a LoaderCallbacks implementation.
 * Most state below is fixed by the launching intent's extras, and a new chapter means a new
 * instance rather than a reload in place.
 */
public class BabylonDestroyed extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Book number from the "Book" extra. navigateChapter treats 1 as the first book and bookTotal
     * as the last, and bibleDb.getBookIndex maps it to bookIndex for the per-verse lookups.
     */
    private Integer bookId;
    /**
     * Boxed chapter number from the "Chap" extra. Comparisons with chapterCount use equals,
     * because == between two Integer objects compares references once the values leave the small
     * cached range. Comparisons with int literals such as chapter == 1 unbox instead.
     */
    private Integer chapter;
    private ListView listView;
    private AppCompatActivity activity;
    private BottomSheetDialog bottomSheet;
    private LinearLayout topMenu;
    private ImageView soundIcon;
    /**
     * Value returned by bibleDb.getBookIndex(bookId). Headers, commentaries and notes are looked
     * up by this index rather than by bookId itself.
     */
    private Integer bookIndex;
    /**
     * Verse number from the "Ver" extra, 0 when the extra is absent. A nonzero value scrolls the
     * list to that verse, and with fromDaily == 1 the same verse gets the accent highlight in
     * getView.
     */
    private Integer targetVerse;
    /**
     * Book count from the "bookTotal" preference. With the default 0, a "next" step from a last
     * chapter always returns early, because any nextBook of 2 or more exceeds it.
     */
    private int bookTotal;
    /**
     * Chapter count of the current book from the "ChapQuant" extra. "next" moves to chapter 1 of
     * the following book when chapter equals it, and the value is passed on to the dialogs and the
     * image share screen.
     */
    private Integer chapterCount;
    /**
     * Language from appUtils.getLanguage. It is used only to localize the book name fetched when
     * navigation crosses into a neighbouring book.
     */
    private String language;
    /**
     * Speech language and encoded voice. Both are reread from default shared preferences on each
     * onResume and applied in the engine's init callback.
     */
    private String audioLanguage;
    private String audioVoices;
    private SharedPreferences prefs;
    private BibleDatabase bibleDb;
    private VerseCursorAdapter verseAdapter;
    /**
     * Base text size from the "fontSize" preference. 0 keeps the sizes set in the layouts; a
     * positive value becomes the base from which the title, number, header, commentary and note
     * sizes are offset in onCreate and getView.
     */
    private int fontSize;
    private String bookName;
    private ImageView numbersIcon;
    private ImageView notesIcon;
    private ImageView commentsIcon;
    private TextToSpeech tts;
    private Context appContext;
    /**
     * The three display flags are read once in onCreate. The toggle methods store the opposite
     * value and call recreate(), so within one instance these flags do not change.
     */
    private boolean showComments;
    private boolean showNumbers;
    private boolean showNotes;
    /**
     * Set when the engine's init callback reports SUCCESS. speakVerse and speakChapter do nothing
     * while it is false.
     */
    private boolean ttsReady;
    /**
     * True while the search action view is expanded or text has been typed. Both speech methods do
     * nothing while it is set, and collapsing the search clears it.
     */
    private boolean searchActive;
    /**
     * Value of the "Daily" extra, 0 when absent. With 1, onCreate stores the reading position,
     * cancels notification 3010 and enables the daily highlight. Any nonzero value makes
     * navigateChapter finish this instance before starting the next one.
     */
    private Integer fromDaily;
    private TextView titleView;
    private RelativeLayout loadingView;
    /**
     * Colour resources cached once in onCreate; colorAccent holds R.color.colorPrimary. getView
     * assigns them per row, and onCreateContextMenu compares a row's background with colorWhite to
     * choose the mark item's title.
     */
    private int colorWhite;
    private int colorMark;
    private int colorAccent;
    private int colorBlack;
    private int colorYellow;
    /**
     * Speech multipliers computed in onResume from preferences stored in tenths.
     */
    private double speechRate;
    private double speechPitch;
    /**
     * Background image value from appUtils.getBackgroundImage, forwarded as the "imgBg" extra to
     * HyssopDepart when a verse is shared as an image.
     */
    private int imageBackground;
    /**
     * Kept so releaseSpeech can drop it. onResume creates a new listener for each new engine.
     */
    private SpeechProgressListener speechListener;
    // Counts the ad sources tried; past six the iframe banner is used instead.
    private int adStep = 1;
    /**
     * Whichever ad objects were created are kept here, so onPause, onResume and onDestroy can
     * pause, resume or destroy them; each is null until its loader runs.
     */
    private NativeBannerAd fbNativeBanner;
    private LinearLayout nativeAdView;
    private NativeAdLayout fbBannerContainer;
    private LinearLayout adContainer;
    private AdView admobBanner;
    private UnifiedNativeAdView admobNativeView;
    private MediaView mediaView;
    private WebView iframeBanner;
    /**
     * Helpers built with this activity when the object is constructed. They are shown only from
     * click and menu handlers, which run after onCreate.
     */
    private final FontSettingsDialog fontDialog = new FontSettingsDialog(this);
    private final ChapterPickerDialog chapterDialog = new ChapterPickerDialog(this);
    private final NoteEditor notesDialog = new NoteEditor(this);
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    /**
     * Parallel arrays for the adapter: the column at index i fills the view at index i, so "texto"
     * goes to R.id.ver_texto and "mark" to R.id.ver_mark. The id, mark and bis views are later
     * read back as strings by getView, the context menu and the item click handler.
     */
    private final String[] verseColumns = new String[] {"_id","numero","texto","mark","bis"};
    private final int[] verseViewIds = new int[] {R.id.ver_id,R.id.ver_numero,R.id.ver_texto,R.id.ver_mark,R.id.ver_bis};

    /**
     * Routes the toolbar's up arrow through onBackPressed, so speech is released and the slide-out
     * transition applies, just as with the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * First loader of the ad cascade. While adStep is at most 6 it requests a native banner when
     * the SDK is available, the flag is on and adContainer exists; otherwise it advances the step
     * and tries loadAdmobNative. Traced with both providers off, starting at 1: 1 goes to 2 (AdMob
     * native), then 3 (Facebook), 4, 5, 6, and 7 reaches this method, which sees 7 > 6 and shows
     * the WebView banner.
     */
    private void loadFacebookBanner() {
        if (adStep <= 6) {
            if (appUtils.isFacebookAvailable(this) && AppState.facebookAdsEnabled && adContainer != null) {
                fbNativeBanner = new NativeBannerAd(appContext.getApplicationContext(), getString(R.string.fb_native));
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(com.facebook.ads.Ad ad) {
                    }

                    @Override
                    public void onError(com.facebook.ads.Ad ad, AdError adError) {
                        // On failure the inflated view, if any, is removed and the step advances
                        // before AdMob native is tried, so every failure brings the cascade closer
                        // to its limit.
                        analytics.trackEvent(appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(nativeAdView);
                        advanceAdStep();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad ad) {
                        // unregisterView detaches views bound by any earlier load before the new
                        // layout is registered for clicks and impressions.
                        if (fbNativeBanner != null) {
                            fbNativeBanner.unregisterView();

                            // The container is made visible only once an ad has arrived. The
                            // layout is inflated without attaching it to the container and then
                            // added explicitly.
                            fbBannerContainer = findViewById(R.id.native_banner_ad_container);
                            fbBannerContainer.setVisibility(View.VISIBLE);

                            LayoutInflater inflater = LayoutInflater.from(BabylonDestroyed.this);
                            nativeAdView = (LinearLayout) inflater.inflate(R.layout.shovels_between, fbBannerContainer, false);

                            if (nativeAdView != null && fbBannerContainer != null) {
                                fbBannerContainer.addView(nativeAdView);

                                com.facebook.ads.MediaView nativeAdIcon = nativeAdView.findViewById(R.id.native_ad_icon);
                                TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
                                TextView nativeAdBody = nativeAdView.findViewById(R.id.native_ad_body);
                                Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);

                                // The title shows the advertiser name rather than a headline, and
                                // body and button text come straight from the ad.
                                nativeAdTitle.setText(fbNativeBanner.getAdvertiserName());
                                nativeAdBody.setText(fbNativeBanner.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeBanner.getAdCallToAction());

                                // Old children are removed first, so repeated loads leave a single
                                // options icon in the container.
                                LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                                AdOptionsView adOptionsView = new AdOptionsView(BabylonDestroyed.this, fbNativeBanner, fbBannerContainer);
                                adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Icon, title, body and button are all registered as click targets
                                // for the ad.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);

                                fbNativeBanner.registerViewForInteraction(nativeAdView, nativeAdIcon, clickableViews);
                            }
                        } else {
                            // If the ad object is gone by the time the callback runs, the failure
                            // is logged and AdMob native is tried.
                            analytics.trackEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(nativeAdView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad ad) {
                        analytics.trackEvent(appContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad ad) {
                    }
                };
                // The listener travels in the load config, so these callbacks belong to this
                // request.
                fbNativeBanner.loadAd(fbNativeBanner.buildLoadAdConfig().withAdListener(nativeAdListener).build());
            } else {
                advanceAdStep();
                loadAdmobNative();
            }
        } else {
            loadIframeBanner();
        }
    }

    /**
     * Third loader of the cascade, reached from loadAdmobNative when the native type is not 1 or a
     * native request fails. It sizes the banner, adds it to adContainer and requests it; a failure
     * removes the view, advances adStep and returns to the Facebook loader. With AdMob off or no
     * container it goes to the Facebook loader without advancing the step, and past step 6 it
     * shows the WebView banner.
     */
    private void loadAdmobBanner(){
        if (adStep <= 6) {
            if (AppState.admobAdsEnabled && adContainer != null) {
                admobBanner = new AdView(appContext.getApplicationContext());
                // The width comes from adaptiveBannerSize, so the banner spans the screen width in
                // the current orientation.
                admobBanner.setAdSize(adaptiveBannerSize());
                admobBanner.setAdUnitId(getString(R.string.admob_banner));
                // Centres the banner inside the footer container on both axes.
                adContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                AdRequest.Builder builder = new AdRequest.Builder();
                Location location = AppState.userLocation;
                // The location is attached only when one has been stored in
                // AppState.userLocation.
                if (location != null) builder.setLocation(location);
                adContainer.addView(admobBanner);
                admobBanner.loadAd(builder.build());
                admobBanner.setAdListener(new AdListener() {
                    public void onAdLeftApplication(){}
                    public void onAdLoaded(){}
                    public void onAdOpened(){}
                    public void onAdFailedToLoad(LoadAdError error){
                        adContainer.removeView(admobBanner);
                        analytics.trackEvent(appContext, "Admob", "Banner", "Error: "+error.toString());
                        advanceAdStep();
                        loadFacebookBanner();
                    }
                    public void onAdClicked(){
                        analytics.trackEvent(appContext, "Admob", "Banner", "Click");
                    }
                    public void onAdClosed(){
                        analytics.trackEvent(appContext, "Admob", "Banner", "Closed");
                    }
                });
            } else {
                loadFacebookBanner();
            }
        } else  {
            loadIframeBanner();
        }
    }

    /**
     * Converts the display width from pixels to density-independent pixels, the unit the adaptive
     * size call expects. For example, 1080 px at density 2.625 gives 411.43, which the int cast
     * truncates to 411 dp.
     */
    private AdSize adaptiveBannerSize(){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Last fallback of the cascade and provider 3 in onCreate. It does nothing when offline or
     * when the layout has no R.id.iframe_banner view; otherwise it shows the WebView, configures
     * it for a scripted page and loads the banner page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeBanner() {
        if (appUtils.isOnline(this)) {
            iframeBanner = findViewById(R.id.iframe_banner);
            if (iframeBanner != null) {
                iframeBanner.setVisibility(View.VISIBLE);
                // Hardware layers from KitKat on, software layers below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    iframeBanner.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    iframeBanner.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = iframeBanner.getSettings();
                // Third-party cookies can be enabled per WebView only from Lollipop on, so older
                // versions skip this call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeBanner, true);
                }
                // Script, popups, DOM storage and multiple windows are enabled for the banner
                // page.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                // http, https and market URLs are handed to appUtils.openUrl and consumed by
                // returning true, so they never load inside the small banner; any other scheme
                // returns false and the WebView loads it itself.
                iframeBanner.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                        if (urlNewString != null && (urlNewString.startsWith("http://") || urlNewString.startsWith("https://") || urlNewString.startsWith("market://"))) {
                            appUtils.openUrl(appContext, urlNewString);
                            return true;
                        }
                        return false;
                    }
                });
                // The page address is built from the server_url string resource, the "a/" folder,
                // the package name and the ".banner.html" suffix.
                iframeBanner.loadUrl(getResources().getString(R.string.server_url) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Moves the cascade forward by one. The three loaders compare the result with 6 to decide
     * whether to keep trying the ad SDKs.
     */
    private void advanceAdStep(){
        adStep += 1;
    }

    /**
     * Binds a loaded AdMob native ad to the inflated native view. Each asset view is registered
     * first and then filled, and setNativeAd comes last, after all asset views are in place.
     */
    private void populateUnifiedAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        mediaView = adView.findViewById(R.id.admobnativead_media);
        adView.setMediaView(mediaView);
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        // Without an icon, the first image of the ad fills the icon view; with neither, the icon
        // view keeps whatever the layout gave it.
        if (nativeAd.getIcon() == null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            if (images.size() > 0){
                ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
            }
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // A missing body or call to action is hidden with INVISIBLE rather than GONE, so the ad
        // layout keeps its shape.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Second loader of the cascade and provider 2 in onCreate. With AdMob on and a container
     * present, native type 1 requests a unified native ad and any other type goes straight to the
     * banner without advancing adStep. With AdMob off or no container it advances the step and
     * returns to the Facebook loader.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative(){
        if (adStep <= 6) {
            if (AppState.admobAdsEnabled && adContainer != null) {
                if (appUtils.getNativeAdType(appContext) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(appContext.getApplicationContext(), getString(R.string.admob_native));
                    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Inflated with no parent, then filled by populateUnifiedAd and added
                            // to adContainer only after population.
                            admobNativeView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.brother_yahweh, null);
                            populateUnifiedAd(unifiedNativeAd, admobNativeView);
                            adContainer.addView(admobNativeView);
                        }
                    });
                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        public void onAdClicked() {
                            analytics.trackEvent(appContext, "Admob", "Native", "Click");
                        }
                        public void onAdClosed() {
                            analytics.trackEvent(appContext, "Admob", "Native", "Closed");
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // A failed native request removes any native view, advances the step
                            // and moves on to the banner loader.
                            adContainer.removeView(admobNativeView);
                            analytics.trackEvent(appContext, "Admob", "Native", "Error: " + error.toString());
                            advanceAdStep();
                            loadAdmobBanner();
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT).build()).build();
                    AdRequest.Builder request = new AdRequest.Builder();
                    // The location is attached only when AppState.userLocation holds one.
                    Location location = AppState.userLocation;
                    if (location != null) {
                        request.setLocation(location);
                    }
                    adLoader.loadAd(request.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                advanceAdStep();
                loadFacebookBanner();
            }
        } else {
            loadIframeBanner();
        }
    }

    /**
     * Stops queued speech, shuts the engine down and drops both references, so the null checks in
     * speakVerse and navigateChapter see no engine. Repeated calls from onPause, onStop,
     * onBackPressed and onDestroy do nothing after the first, and onResume builds a new engine and
     * listener.
     */
    private void releaseSpeech(){
        if (tts != null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (speechListener != null){
            speechListener = null;
        }
    }

    /**
     * Stores the opposite of showComments and recreates the activity, so onCreate reads the new
     * value and every row is rebuilt. For example, with comments shown, "showComments" becomes
     * false and the new instance hides them.
     */
    public void toggleComments() {
        boolean pre = false;
        if (showComments) {
            // The icon is tinted before recreate, so the change shows at once; the new instance
            // tints it again from the stored flag.
            commentsIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            pre = true;
        }
        prefs.edit().putBoolean("showComments", pre).apply();
        recreate();
    }

    /**
     * Acts as a play/stop toggle for one verse. The low-volume snackbar appears even when speech
     * is blocked by ttsReady or searchActive.
     */
    public void speakVerse(String verseText, String verseIndex) {
        if (appUtils.isVolumeLow(appContext)) {
            appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && !searchActive) {
            // "utteranceId" is the key the engine reads for an utterance id, and an id is what
            // makes SpeechProgressListener.onDone fire for that utterance.
            HashMap<String, String> ttsOptions = new HashMap<>();
            ttsOptions.put("utteranceId", "id");
            // If the engine is already talking, this call stops it and restores the icon instead
            // of queuing more speech.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else if(tts != null) {
                // Speaks a spoken reference, waits 1000 ms, then speaks the verse. With bookName
                // "John", chapter 3 and verse "16", the first utterance is "John 3 16".
                tts.speak(bookName +" "+chapter+" "+ verseIndex, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                tts.speak(verseText, TextToSpeech.QUEUE_ADD, ttsOptions);
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(null, TextToSpeech.QUEUE_FLUSH, ttsOptions);
            }
        }
    }

    public void toggleNumbers() {
        boolean pre = false;
        if (showNumbers) {
            numbersIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            pre = true;
        }
        prefs.edit().putBoolean("showNumbers", pre).apply();
        recreate();
    }

    /**
     * Starts a new instance for the previous or next chapter, crossing book boundaries when
     * needed; speech is stopped first. The new intents carry no "Ver" or "Daily", so the new
     * instance gets targetVerse and fromDaily as 0. Before leaving, the target chapter is stored
     * under "last" plus the target book name, so that book can reopen at that chapter.
     */
    public void navigateChapter(String action) {
        Intent mI;
        SharedPreferences.Editor prefsEditor;
        switch (action) {
            case "prev":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // From chapter 1, "prev" goes to the last chapter of the previous book; at book 1,
                // previousBook is 0 and the method returns without doing anything. For example,
                // book 5 chapter 1 opens book 4 at its final chapter, taken from
                // bibleDb.getChapterCount(4).
                if (chapter == 1) {
                    int previousBook = bookId - 1;
                    if (previousBook == 0) return;
                    // The neighbouring book's name is localized before it is used both as the
                    // preference key suffix and as the new title.
                    String nBookName = appUtils.localizeBookName(bibleDb.getBookName(previousBook), language);
                    int nChapterQuant = bibleDb.getChapterCount(previousBook);

                    prefsEditor = prefs.edit();
                    prefsEditor.putString("last" + nBookName, String.valueOf(nChapterQuant));
                    prefsEditor.apply();

                    mI = new Intent(BabylonDestroyed.this, BabylonDestroyed.class);
                    mI.putExtra("Book", previousBook);
                    mI.putExtra("Chap", nChapterQuant);
                    mI.putExtra("ChapQuant", nChapterQuant);
                    mI.putExtra("BookName",nBookName);
                    // A daily-launched instance finishes itself before the next one starts;
                    // otherwise this instance is left as it is.
                    if (fromDaily != 0) {
                        BabylonDestroyed.this.finish();
                    }
                    BabylonDestroyed.this.startActivity(mI);
                    BabylonDestroyed.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    // Within a book, only the chapter changes and the book id, count and name are
                    // passed on unchanged.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("last" + bookName, String.valueOf(chapter - 1));
                    prefsEditor.apply();

                    mI = new Intent(BabylonDestroyed.this, BabylonDestroyed.class);
                    mI.putExtra("Book", bookId);
                    mI.putExtra("Chap", chapter - 1);
                    mI.putExtra("ChapQuant", chapterCount);
                    mI.putExtra("BookName",bookName);
                    if (fromDaily != 0) {
                        BabylonDestroyed.this.finish();
                    }
                    BabylonDestroyed.this.startActivity(mI);
                    BabylonDestroyed.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;
            case "next":
                if (tts != null && tts.isSpeaking()) {
                    tts.stop();
                }
                // At the last chapter, "next" goes to chapter 1 of the following book, and returns
                // when that number exceeds bookTotal.
                if (chapter.equals(chapterCount)) {
                    int nextBook = bookId + 1;
                    if (nextBook > bookTotal) return;
                    String nBookName = appUtils.localizeBookName(bibleDb.getBookName(nextBook), language);
                    int nChapterQuant = bibleDb.getChapterCount(nextBook);

                    prefsEditor = prefs.edit();
                    // Moving forward into a new book records chapter 1 as that book's last-read
                    // chapter.
                    prefsEditor.putString("last" + nBookName, String.valueOf(1));
                    prefsEditor.apply();

                    mI = new Intent(BabylonDestroyed.this, BabylonDestroyed.class);
                    mI.putExtra("Book", nextBook);
                    mI.putExtra("Chap", 1);
                    mI.putExtra("ChapQuant", nChapterQuant);
                    mI.putExtra("BookName", nBookName);
                    if (fromDaily != 0) {
                        BabylonDestroyed.this.finish();
                    }
                    BabylonDestroyed.this.startActivity(mI);
                    // "next" slides in from the right and "prev" from the left, matching the swipe
                    // directions bound in onCreate.
                    BabylonDestroyed.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("last" + bookName, String.valueOf(chapter + 1));
                    prefsEditor.apply();

                    mI = new Intent(BabylonDestroyed.this, BabylonDestroyed.class);
                    mI.putExtra("Book", bookId);
                    mI.putExtra("Chap", chapter + 1);
                    mI.putExtra("ChapQuant", chapterCount);
                    mI.putExtra("BookName", bookName);
                    if (fromDaily != 0) {
                        BabylonDestroyed.this.finish();
                    }
                    BabylonDestroyed.this.startActivity(mI);
                    BabylonDestroyed.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
        }

    }

    /**
     * Reads a whole chapter aloud from the given cursor, normally the adapter's current cursor. It
     * speaks "bookName chapter", pauses 1000 ms, then queues each row's "texto" with an 800 ms
     * pause between verses. If the engine is already talking, the call stops it instead.
     */
    public void speakChapter(Cursor cursor) {
        if (analytics != null) {
            analytics.trackEvent(appContext, "Chapter", "TTS", bookName + " " + chapter);
        }
        if (appUtils.isVolumeLow(appContext)) {
            appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.volume_up)), "SHORT");
        }
        if (ttsReady && ! searchActive) {
            HashMap<String, String> ttsOptions = new HashMap<>();
            ttsOptions.put("utteranceId", "id");
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            } else {
                soundIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
                tts.speak(bookName + " " + chapter, TextToSpeech.QUEUE_ADD, null);
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
                // A null or closed cursor skips the verse loop, so only the spoken title is
                // queued.
                if (cursor != null && !cursor.isClosed()) {
                    if (cursor.moveToFirst()) {
                        do {
                            // The column index is resolved by name on every row; the text is
                            // spoken as stored, without the Html conversion that getView applies.
                            String vText = cursor.getString(cursor.getColumnIndex("texto"));
                            tts.speak(vText, TextToSpeech.QUEUE_ADD, ttsOptions);
                            tts.playSilence(800, TextToSpeech.QUEUE_ADD, null);
                        } while (cursor.moveToNext());
                    }
                    tts.speak(null, TextToSpeech.QUEUE_FLUSH, ttsOptions);
                }
            }
        }
    }

    /**
     * Removes the loading overlay and hands the new cursor to the adapter. swapCursor, unlike
     * changeCursor, does not close the old cursor, which the loader manages.
     */
    @Override
    public void onLoadFinished(Loader <Cursor> loader, Cursor data) {
        loadingView.setVisibility(View.INVISIBLE);
        verseAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader <Cursor> loader) {
        verseAdapter.swapCursor(null);
    }

    /**
     * Resets the speaker icon when an utterance queued with an id finishes; start and error events
     * are ignored.
     */
    public class SpeechProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // The engine calls back on its own thread, so the icon change is posted to the UI
            // thread.
            BabylonDestroyed.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
        }
    }

    /**
     * Saves the chosen verse's id, list position, current background colour, number and text in
     * shared preferences, then opens the colour and actions bottom sheet. pheadsYourselves reads
     * these keys back, since its clicks carry only the pressed view.
     */
    public void showVerseMenu(String vId, int position, int ver_prior_color, String ver_number, String ver_text ) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("ver_id_color", vId);
        editPrefs.putInt("ver_position_color", position);
        editPrefs.putInt("ver_prior_color", ver_prior_color);
        editPrefs.putString("ver_number", ver_number);
        editPrefs.putString("ver_text", ver_text);
        editPrefs.apply();

        int layout;
        // The sheet layout is chosen by platform level, one for Lollipop and above and another for
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout = R.layout.devour_sprinkle;
        } else {
            layout = R.layout.madon_returned;
        }
        View bottomSheetView = BabylonDestroyed.this.getLayoutInflater().inflate(layout, null);

        // A new dialog is built on every call; the field keeps the latest one so pheadsYourselves
        // can dismiss it.
        bottomSheet = new BottomSheetDialog(BabylonDestroyed.this);
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }

    public void toggleNotes() {
        boolean pre = false;
        if (showNotes) {
            notesIcon.setColorFilter(getResources().getColor(R.color.colorBlack));
        } else {
            pre = true;
        }
        prefs.edit().putBoolean("showNotes", pre).apply();
        recreate();
    }

    @Override
    public void onBackPressed() {
        // Speech is released first so nothing keeps talking after the screen closes. The
        // transition is set after super finishes the activity, as it applies only to a finish
        // already under way.
        releaseSpeech();
        super.onBackPressed();
        BabylonDestroyed.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Handles the long-press menu of a verse row. The row's bound values are read back from its
     * hidden views, and actions that change stored data restart loader 112 so the list redraws.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts the non-selectable title header as position 0, so the first verse
        // row is 1.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout rl = (RelativeLayout) info.targetView;
        TextView tvVerseId = rl.findViewById(R.id.ver_id);
        TextView tvNumero = rl.findViewById(R.id.ver_numero);
        TextView tvTexto = rl.findViewById(R.id.ver_texto);
        TextView tvMark = rl.findViewById(R.id.ver_mark);
        TextView tvBis = rl.findViewById(R.id.ver_bis);
        String mark = String.valueOf(tvMark.getText());
        String verseIndex = String.valueOf(tvNumero.getText());
        String verseId = String.valueOf(tvVerseId.getText());
        String verseText = String.valueOf(tvTexto.getText());
        // Three share texts are built for every item, one each for the "FB", "Other" and "WA"
        // targets, before the switch picks which one it uses.
        String fbShareText = appUtils.buildShareText(appContext, "FB", bookName, String.valueOf(chapter), verseIndex, verseText);
        String otherShareText = appUtils.buildShareText(appContext, "Other", bookName, String.valueOf(chapter), verseIndex, verseText);
        String waShareText = appUtils.buildShareText(appContext, "WA", bookName, String.valueOf(chapter), verseIndex, verseText);
        Intent mI;

        switch (item.getItemId()) {
            case R.id.listen:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Listen");
                }
                speakVerse(verseText, verseIndex);
                return true;
            case R.id.note:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Notes");
                }
                // The verse id shown in the row is parsed as an int for the note editor.
                notesDialog.show(Integer.parseInt(verseId));
                return true;
            case R.id.fav:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Favorites");
                }
                // The result of toggleFavorite picks the snackbar: true shows fav_ok and false
                // shows fav_ok_del.
                if (bibleDb.toggleFavorite(verseId)) {
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, BabylonDestroyed.this);
                return true;
            case R.id.face:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Facebook");
                }
                // The Facebook share dialog gets the verse as its quote and a store link built
                // from this package name as its content URL.
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setQuote(fbShareText);
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+ getPackageName() +"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"+ getPackageName());
                builder.setContentUrl(uri);
                ShareLinkContent content = builder.build();
                com.facebook.share.widget.ShareDialog fbDialog = new com.facebook.share.widget.ShareDialog(this);
                fbDialog.show(content);
                return true;
            case R.id.whats:
                // This runs only when appUtils reports the messaging app installed; the intent
                // targets that app's package directly, and ActivityNotFoundException is caught and
                // ignored.
                if (appUtils.isWhatsAppInstalled(appContext)) {
                    try {
                        if (analytics != null) {
                            analytics.trackEvent(appContext, "Chapter", "Menu", "Whatsapp");
                        }
                        mI = new Intent();
                        mI.setAction(android.content.Intent.ACTION_SEND);
                        mI.setPackage("com.whatsapp");
                        mI.putExtra(android.content.Intent.EXTRA_TEXT, waShareText);
                        mI.setType("text/plain");
                        startActivity(mI);
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                }
                return true;
            case R.id.mark:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Mark");
                }
                // getView sets every row's background with setBackgroundColor, which makes it a
                // ColorDrawable, so this cast holds for rows built by the adapter.
                ColorDrawable cd = (ColorDrawable) rl.getBackground();
                int ver_prior_color = cd.getColor();
                // Mark "0" means unmarked, so the colour sheet opens. Any other value clears the
                // mark to 0 and fades the row back to white over 300 ms.
                if (mark.equals("0")) {
                    showVerseMenu(verseId, position, ver_prior_color, verseIndex, verseText);
                } else {
                    bibleDb.setMark(verseId, 0);
                    appUtils.animateBackground(appContext, rl, ver_prior_color, colorWhite, 300, 0);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(activity).restartLoader(112, null, BabylonDestroyed.this);
                return true;
            case R.id.copy:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Copy");
                }
                // The legacy android.text ClipboardManager is used; it copies the "Other" share
                // text, not the bare verse.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(otherShareText);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.share_as_img:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share with img");
                }
                // Opens HyssopDepart to render the verse as an image, passing the book, chapter,
                // verse number and background.
                mI = new Intent(appContext, HyssopDepart.class);
                mI.putExtra("ChapQuant", chapterCount);
                mI.putExtra("v_text", verseText);
                mI.putExtra("b_name", bookName);
                mI.putExtra("v_number", Integer.parseInt(verseIndex));
                mI.putExtra("c_number", chapter);
                mI.putExtra("b_id", bookId);
                mI.putExtra("imgBg", imageBackground);
                mI.putExtra("ref","Verses");
                mI.putExtra("from","verse");
                // The current time in milliseconds gives each launch a distinct action string.
                mI.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(mI);
                return true;
            case R.id.share:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share");
                }
                // A plain-text send intent wrapped in a chooser, with the share_text subject and
                // the "Other" share text.
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, otherShareText);

                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reads preferences and extras, starts the ads and the verse loader, builds the list header
     * and adapter, and binds every toolbar button and gesture. Most of the setup is inside the
     * bundle check; without extras only the ad, colour and night-mode steps run before the
     * listeners after that block.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deserted_house);

        // appContext and activity both refer to this activity; they are used where a Context or
        // the activity is needed inside listeners.
        appContext = this;
        activity = this;

        // The default title is hidden and replaced by a custom view whose toolbar_title TextView
        // shows "bookName chapter".
        ActionBar supportActionBar = getSupportActionBar();
        appUtils.setupWindow(appContext, getWindow());
        topMenu = findViewById(R.id.menuTop);
        adContainer = findViewById(R.id.adLayout);
        appUtils.setupActivity(BabylonDestroyed.this);
        imageBackground = appUtils.getBackgroundImage(appContext);

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.brothers_received, null);
            titleView = v.findViewById(R.id.toolbar_title);
            supportActionBar.setCustomView(v);
            supportActionBar.setDisplayShowCustomEnabled(true);
        }
        // Missing preferences fall back to: font size 0, book total 0, comments, notes and numbers
        // shown, banner allowed, not purchased.
        prefs = appUtils.getPreferences(appContext);
        language = appUtils.getLanguage(appContext);
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        int dMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        // The key is read exactly as spelled, "ShorcutInstalled". From the second creation on,
        // counted in AppState.openCount, a shortcut is created when the stored version differs
        // from appUtils.getShortcutVersion and appUtils.canCreateShortcut allows it.
        int shortcutInstalled = prefs.getInt("ShorcutInstalled", 0);
        AppState.openCount += 1;
        if (AppState.openCount >= 2) {
            if (shortcutInstalled != appUtils.getShortcutVersion(appContext)) {
                if (appUtils.canCreateShortcut(appContext)) {
                    appUtils.createShortcut(appContext,analytics);
                }
            }
        }
        if (analytics != null){
            analytics.trackScreen(this, "Verses");
        }
        LinearLayout footer = findViewById(R.id.footer);
        LinearLayout contents = findViewById(R.id.contenido);
        // Ads load only when online with neither noBanner nor a purchase. Provider 0 first clears
        // the container, hides the footer and removes the content padding, then still calls the
        // Facebook loader; 1 starts at Facebook, 2 at AdMob native and 3 at the WebView banner.
        // Any other value loads no ad.
        if (appUtils.isOnline(appContext) && !noBanner && !isPurchased) {
            int adSource = appUtils.getAdProvider(BabylonDestroyed.this);
            switch (adSource) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        footer.setVisibility(View.GONE);
                        contents.setPadding(0, 0, 0, 0);
                    }
                    loadFacebookBanner();
                    break;
                case 1:
                    loadFacebookBanner();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    loadIframeBanner();
                    break;
            }
        }
        // Without ads, the footer is removed and the content loses the padding that kept room for
        // it.
        if (noBanner || isPurchased) {
            footer.setVisibility(View.GONE);
            contents.setPadding(0, 0, 0, 0);
        }
        colorWhite = getResources().getColor(R.color.colorWhite);
        colorBlack = getResources().getColor(R.color.colorBlack);
        colorMark = getResources().getColor(R.color.colorMark);
        colorAccent = getResources().getColor(R.color.colorPrimary);
        colorYellow = getResources().getColor(R.color.colorYellow);
        // modType defaults to MODE_NIGHT_NO, and is passed to setDefaultNightMode as it stands.
        AppCompatDelegate.setDefaultNightMode(dMode);
        // Extras missing from the bundle read as 0 for the int keys, so a launch without "Ver" or
        // "Daily" gets targetVerse and fromDaily as 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bookId = bundle.getInt("Book");
            chapter = bundle.getInt("Chap");
            targetVerse = bundle.getInt("Ver");
            chapterCount = bundle.getInt("ChapQuant");
            bookName = bundle.getString("BookName");
            fromDaily = bundle.getInt("Daily");
            // A daily launch records this chapter under "last" plus the book name and stores the
            // book under "lastBook", then cancels notification 3010.
            if (fromDaily == 1){
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("last" + bookName, String.valueOf(chapter));
                prefsEditor.putInt("lastBook", bookId);
                prefsEditor.apply();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(3010);
                }
            }
            // A white overlay with a centred 100 by 100 spinner is added over the whole content;
            // onLoadFinished hides it once the first cursor arrives. The same spinner is set as
            // the list's empty view.
            listView = findViewById(android.R.id.list);
            listView.setTextFilterEnabled(true);
            loadingView = new RelativeLayout(this);
            loadingView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressBar.setIndeterminate(true);
            listView.setEmptyView(progressBar);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100,100);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingView.addView(progressBar, lp);
            ViewGroup contentView = findViewById(android.R.id.content);
            contentView.addView(loadingView);
            // Query 112 is built by onCreateLoader from the current chapter and bookId, which must
            // be set before this line.
            LoaderManager.getInstance(this).initLoader(112, null, BabylonDestroyed.this);
            // The database is opened right after the loader starts; getView, the menus and
            // navigation query it directly.
            bibleDb = new BibleDatabase(this);
            bibleDb.open();
            titleView.setText(bookName + " " + chapter);
            bookIndex = bibleDb.getBookIndex(bookId);
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            TextView myTitle = new TextView(this);
            myTitle.setText(bookName + " " + chapter);
            // A positive font size gives the title that size plus 13, so 18 becomes 31; with 0 the
            // title uses 34.
            int titleSize = this.fontSize;
            if (titleSize > 0) {
                titleSize += 13;
                myTitle.setTextSize(titleSize);
            } else {
                myTitle.setTextSize(34f);
            }
            myTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
            myTitle.setPadding(appUtils.dpToPx(appContext, 15f), appUtils.dpToPx(appContext, 15f), 0, appUtils.dpToPx(appContext, 15f));
            myTitle.setGravity(Gravity.START);
            // A new LinearLayout has no layout params yet, so this normally builds AbsListView
            // params, the type a ListView header needs.
            AbsListView.LayoutParams lparams = (AbsListView.LayoutParams) header.getLayoutParams();
            if (lparams != null) {
                lparams.width = AbsListView.LayoutParams.MATCH_PARENT;
                lparams.height = AbsListView.LayoutParams.WRAP_CONTENT;
            } else {
                lparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            }
            header.setPadding(0, appUtils.dpToPx(appContext, 10f), 0, 0);
            header.setLayoutParams(lparams);
            header.addView(myTitle);
            // The header is added as not selectable. It takes list position 0, so list positions
            // of verse rows are one higher than their cursor positions.
            listView.addHeaderView(header, null, false);
            myTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the large title opens the chapter picker for this book, as tapping
                    // the toolbar title does.
                    chapterDialog.show(bookId, chapterCount, bookName);
                }
            });
            // Builds each verse row on top of the base binding. Rows are recycled, so every branch
            // sets visibility, colours and typeface both ways rather than only when a feature
            // applies. Headers, commentaries and notes are fetched from the database per row,
            // keyed by bookIndex, chapter and verse number.
            verseAdapter = new VerseCursorAdapter(this, R.layout.glorious_assemblies, null, verseColumns, verseViewIds, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tvVerseId = view.findViewById(R.id.ver_id);
                    TextView tvTexto = view.findViewById(R.id.ver_texto);
                    TextView tvNumero = view.findViewById(R.id.ver_numero);
                    TextView tvMark = view.findViewById(R.id.ver_mark);
                    TextView tvBis = view.findViewById(R.id.ver_bis);
                    TextView tvComm = view.findViewById(R.id.ver_com);
                    TextView tvNota = view.findViewById(R.id.ver_nota);
                    TextView tvHead = view.findViewById(R.id.ver_head);
                    ImageView imageMenu = view.findViewById(R.id.ver_menu);
                    ImageView imageFB = view.findViewById(R.id.share_fb);
                    String verseText = String.valueOf(tvTexto.getText());
                    // The stored verse text is HTML and is rendered through Html.fromHtml.
                    tvTexto.setText(Html.fromHtml(verseText));
                    imageMenu.setColorFilter(getResources().getColor(R.color.colorPrimary));
                    imageFB.setColorFilter(getResources().getColor(R.color.colorFB));
                    String mark = String.valueOf(tvMark.getText());
                    String bis = String.valueOf(tvBis.getText());
                    // Number and id are parsed from the bound text, so both columns are expected
                    // to hold integers.
                    int numero = Integer.parseInt(tvNumero.getText().toString());
                    int verse_id = Integer.parseInt(tvVerseId.getText().toString());
                    String shareText = appUtils.buildShareText(appContext,"FB", bookName, String.valueOf(chapter), String.valueOf(numero), verseText);
                    String verseHeader;
                    // Each optional line is gated by a string resource equal to "1"; a null lookup
                    // result hides the line.
                    if (getResources().getString(R.string.headers).equals("1")) {
                        verseHeader = bibleDb.getHeader(bookIndex,chapter,numero);
                        if (verseHeader != null) {
                            tvHead.setVisibility(View.VISIBLE);
                            tvHead.setText(verseHeader);
                            if (fontSize > 0) {
                                // Size offsets from fontSize: header +3, number +2, commentary and
                                // note −4. With fontSize 16 the header is 19, the number 18, the
                                // verse text 16 and commentary and notes 12.
                                tvHead.setTextSize(fontSize + 3);
                            }
                        } else {
                            tvHead.setVisibility(View.GONE);
                        }
                    } else {
                        tvHead.setVisibility(View.GONE);
                    }
                    if (getResources().getString(R.string.commentaries).equals("1")) {
                        // The commentary text gets CommentLinkMovement as its movement method for
                        // the links inside its HTML.
                        tvComm.setMovementMethod(CommentLinkMovement.getInstance());
                        String verseCom = bibleDb.getCommentary(bookIndex, chapter, numero);
                        if (verseCom != null && showComments){
                            tvComm.setVisibility(View.VISIBLE);
                            tvComm.setText(Html.fromHtml(verseCom));
                            if (fontSize > 0) {
                                tvComm.setTextSize(fontSize - 4);
                            }
                        } else {
                            tvComm.setVisibility(View.GONE);
                        }
                    } else {
                        tvComm.setVisibility(View.GONE);
                    }
                    if (getResources().getString(R.string.notary).equals("1")) {
                        String note = bibleDb.getNote(bookIndex, chapter, numero);
                        if (note != null && showNotes) {
                            tvNota.setVisibility(View.VISIBLE);
                            // Only the part before the first "|" is shown; the full note is edited
                            // through notesDialog.
                            String[] noteA = note.split("\\|");
                            tvNota.setText(noteA[0]);
                            if (fontSize > 0) {
                                tvNota.setTextSize(fontSize - 4);
                            }
                        } else {
                            tvNota.setVisibility(View.GONE);
                        }
                    } else {
                        tvNota.setVisibility(View.GONE);
                    }

                    // The daily verse is highlighted when it has no mark of its own.
                    if (fromDaily == 1 && numero == targetVerse && mark.equals("0")){
                        view.setBackgroundColor(colorAccent);
                        tvTexto.setTextColor(colorWhite);
                        tvNumero.setTextColor(colorYellow);
                        imageMenu.setColorFilter(colorYellow);
                        imageFB.setColorFilter(getResources().getColor(R.color.colorSoft));
                    } else {
                        view.setBackgroundColor(colorWhite);
                        tvTexto.setTextColor(colorBlack);
                        tvNumero.setTextColor(colorAccent);
                        imageMenu.setColorFilter(colorAccent);
                        imageFB.setColorFilter(getResources().getColor(R.color.colorFB));
                        // A mark of "1" maps to colorMark; any other nonzero mark is used directly
                        // as the colour int. For example mark "1" gives colorMark, and "0" gives
                        // white through the check below.
                        int iMark = Integer.parseInt(mark);
                        if (iMark == 1) {
                            iMark = colorMark;
                        }
                        view.setBackgroundColor(mark.equals("0") ? colorWhite : iMark);
                    }
                    if (bis.equals("1")) {
                        // A bis value of "1" sets italic text, and any other value resets it to
                        // normal for the recycled view.
                        tvTexto.setTypeface(null, Typeface.ITALIC);
                    } else {
                        tvTexto.setTypeface(null, Typeface.NORMAL);
                    }
                    if (fontSize > 0){
                        tvNumero.setTextSize(fontSize + 2);
                        tvTexto.setTextSize(fontSize);
                    }
                    // INVISIBLE keeps the number's space so the verse text does not shift. The
                    // number stays in the view: the verse menu and the sheet read it back.
                    if (!showNumbers) {
                        tvNumero.setVisibility(View.INVISIBLE);
                    }
                    tvNota.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a note opens the editor for this row's verse id, captured
                            // when the row was built.
                            notesDialog.show(verse_id);
                        }
                    });
                    imageMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu icon opens the activity's context menu from the icon view.
                            openContextMenu(v);
                        }
                    });

                    // The share text is captured per row, so the button shares the verse of the
                    // row it belongs to.
                    final String finalShareText = shareText;
                    imageFB.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (analytics != null) {
                                analytics.trackEvent(appContext, "Verse", "Menu", "Facebook");
                            }
                            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                            builder.setQuote(finalShareText);
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()+"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"+ getPackageName());
                            builder.setContentUrl(uri);
                            ShareLinkContent content = builder.build();
                            com.facebook.share.widget.ShareDialog fbDialog = new com.facebook.share.widget.ShareDialog(BabylonDestroyed.this);
                            fbDialog.show(content);
                        }
                    });
                    return view;
                }
            };
            listView.setAdapter(verseAdapter);
            // With the header at position 0, selecting position targetVerse lands on that verse
            // when rows start at verse 1 in order; for example 5 selects the fifth verse row. The
            // call is posted so it runs after the current message finishes.
            if (targetVerse != 0) {
                listView.post(new Runnable() {
                    public void run() {
                        listView.setSelection(targetVerse);
                    }
                });
            }
            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent mI = new Intent(BabylonDestroyed.this, MainActivity.class);
                    startActivity(mI);
                }
            });
            ImageView prev = findViewById(R.id.prev);
            ImageView next = findViewById(R.id.next);
            int prevColor, nextColor;
            // The arrows are only tinted gray at the very first and very last chapter; their
            // clicks still reach navigateChapter, which returns early at those ends.
            if (bookId == 1 && chapter.equals(1)) {
                prevColor = getResources().getColor(R.color.colorGray);
            } else {
                prevColor = getResources().getColor(R.color.colorPrimary);
            }
            if (bookId == bookTotal && chapter.equals(chapterCount)){
                nextColor = getResources().getColor(R.color.colorGray);
            } else {
                nextColor = getResources().getColor(R.color.colorPrimary);
            }
            prev.setColorFilter(prevColor);
            next.setColorFilter(nextColor);
            prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    navigateChapter("prev");
                }
            });
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    navigateChapter("next");
                }
            });
            soundIcon = findViewById(R.id.sound);
            soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
            soundIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Speaks whatever cursor the adapter holds at the time of the click.
                    speakChapter(verseAdapter.getCursor());
                }
            });

            commentsIcon = findViewById(R.id.comments);
            int commentsColor;
            // The comments button is removed when the commentaries resource is "0"; otherwise its
            // tint shows the current flag.
            if (getResources().getString(R.string.commentaries).equals("0")) {
                commentsIcon.setVisibility(View.GONE);
            } else {
                if (showComments) {
                    commentsColor = getResources().getColor(R.color.colorPrimary);
                } else {
                    commentsColor = getResources().getColor(R.color.colorBlack);
                }
                commentsIcon.setColorFilter(commentsColor);
                commentsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        toggleComments();
                    }
                });
            }

            notesIcon = findViewById(R.id.notes);
            int notesColor;
            // The notes button follows the same rule, driven by the notary resource.
            if (getResources().getString(R.string.notary).equals("0")) {
                notesIcon.setVisibility(View.GONE);
            } else {
                if (showNotes) {
                    notesColor = getResources().getColor(R.color.colorPrimary);
                } else {
                    notesColor = getResources().getColor(R.color.colorBlack);
                }
                notesIcon.setColorFilter(notesColor);
                notesIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        toggleNotes();
                    }
                });
            }

            numbersIcon = findViewById(R.id.numbers);
            int numbersColor;
            if (showNumbers) {
                numbersColor = getResources().getColor(R.color.colorPrimary);
            } else {
                numbersColor = getResources().getColor(R.color.colorBlack);
            }
            numbersIcon.setColorFilter(numbersColor);
            numbersIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    toggleNumbers();
                }
            });
            ImageView textSize = findViewById(R.id.text);
            textSize.setColorFilter(getResources().getColor(R.color.colorPrimary));
            textSize.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    if (analytics != null) {
                        analytics.trackEvent(appContext, "Chapter", "Click", "Font");
                    }
                    // The font dialog receives the full reading position, including targetVerse
                    // and fromDaily, alongside the book and chapter.
                    fontDialog.show(targetVerse, bookId, chapter, chapterCount, bookName, fromDaily);
                }
            });
            // Long-pressing a row opens the menu built by onCreateContextMenu; its actions are
            // handled in onContextItemSelected.
            registerForContextMenu(listView);
            // A tap on an unmarked row opens the colour sheet; a tap on a marked row clears its
            // mark, fades it to white over 300 ms and reports it. Either way loader 112 restarts
            // so the row is rebuilt from stored data.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    RelativeLayout rl = view.findViewById(R.id.ver_holder);
                    TextView tvVerseId = rl.findViewById(R.id.ver_id);
                    TextView tvMark = rl.findViewById(R.id.ver_mark);
                    TextView tvVerseText = rl.findViewById(R.id.ver_texto);
                    TextView tvVerseNumber = rl.findViewById(R.id.ver_numero);
                    String verseId = String.valueOf(tvVerseId.getText());
                    String mark = String.valueOf(tvMark.getText());
                    String ver_text = String.valueOf(tvVerseText.getText());
                    String ver_number = String.valueOf(tvVerseNumber.getText());
                    ColorDrawable cd = (ColorDrawable) view.getBackground();
                    int ver_prior_color = cd.getColor();
                    if (mark.equals("0")) {
                        showVerseMenu(verseId, position, ver_prior_color,ver_number,ver_text);
                    } else {
                        bibleDb.setMark(verseId, 0);
                        appUtils.animateBackground(appContext, rl, ver_prior_color, colorWhite, 300, fromDaily);
                        appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(activity).restartLoader(112, null, BabylonDestroyed.this);
                }
            });
        }
        // The filter keeps the current cursor for empty text, reloads the whole chapter for a
        // single character, and searches within this chapter from two characters on. For example
        // "a" shows every verse, while "lo" runs bibleDb.searchVerses.
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.length() == 0) {
                    return verseAdapter.getCursor();
                }
                if (constraint.length() > 1) {
                    return bibleDb.searchVerses(bookId, chapter, constraint.toString());
                } else {
                    return bibleDb.getVerses(bookId, chapter);
                }
            }
        });
        // Tapping the toolbar title opens the chapter picker for this book.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chapterDialog.show(bookId, chapterCount, bookName);
            }
        });
        // Horizontal swipes change chapter, left for next and right for previous; swiping down
        // shows the top menu bar and swiping up hides it.
        listView.setOnTouchListener(new SwipeListener(BabylonDestroyed.this) {
            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeDown() {
                topMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeUp() {
                topMenu.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeRight() {
               navigateChapter("prev");
            }
        });
    }

    /**
     * Shapes the long-press menu for the pressed row. The notes item is hidden when the notary
     * resource is "0", the messaging item follows appUtils.isWhatsAppInstalled, and titles reflect
     * the favorite state and whether the row's background differs from colorWhite.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feet_fortified, menu);
        MenuItem mFav = menu.findItem(R.id.fav);
        MenuItem mMark = menu.findItem(R.id.mark);
        MenuItem mWhats = menu.findItem(R.id.whats);
        MenuItem mNotes = menu.findItem(R.id.note);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout rl = (RelativeLayout) info.targetView;
        TextView tvVerseId = rl.findViewById(R.id.ver_id);
        String vId = String.valueOf(tvVerseId.getText());
        if (getResources().getString(R.string.notary).equals("0")) {
            mNotes.setVisible(false);
        }
        if (appUtils.isWhatsAppInstalled(appContext)) {
            mWhats.setVisible(true);
        } else {
            mWhats.setVisible(false);
        }
        // The favorite item's title changes only when the verse is already a favorite; otherwise
        // the inflated title stays.
        if (bibleDb.isFavorite(vId)) {
            mFav.setTitle(getResources().getText(R.string.fav_del));
        }
        ColorDrawable cd = (ColorDrawable) rl.getBackground();
        int rcolor = cd.getColor();
        if (rcolor == colorWhite) {
            mMark.setTitle(getResources().getText(R.string.mark));
        } else {
            mMark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    /**
     * Two menu resources are inflated into one menu, and the search view is set up from this
     * activity's searchable info. The toggle items get their "hide" titles when the matching flag
     * is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stands_augustan, menu);

        inflater.inflate(R.menu.sackcloth_adulteries, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        androidx.appcompat.widget.SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint names the current book and chapter, for example "… John 3...", the prefix
        // coming from the search_verse string.
        searchView.setQueryHint(getResources().getString(R.string.search_verse) + " "+ bookName + " "+ chapter + "...");
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(BabylonDestroyed.this);
        }
        menu.findItem(R.id.notes);
        MenuItem mnuComments = menu.findItem(R.id.comen);
        MenuItem mnuNotes = menu.findItem(R.id.note);
        MenuItem mnuNumbers = menu.findItem(R.id.numbers);
        if (showComments) {
            mnuComments.setTitle(getResources().getString(R.string.menu_hide_com));
        }
        if (showNotes) {
            mnuNotes.setTitle(getResources().getString(R.string.menu_hide_note));
        }
        if (showNumbers) {
            mnuNumbers.setTitle(getResources().getString(R.string.hide_num));
        }
        // Expanding search blocks speech and grays the speaker; collapsing clears the block,
        // restores the tint and restarts loader 112, which replaces any filtered cursor with the
        // full chapter.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorPrimary));
                LoaderManager.getInstance(activity).restartLoader(112, null, BabylonDestroyed.this);
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Click", "Search");
                }
                searchActive = true;
                soundIcon.setColorFilter(getResources().getColor(R.color.colorGray));
                return true;
            }
        });
        return true;
    }

    /**
     * Releases speech, destroys each ad object that was created, clears the ad container and media
     * view, and closes the database before the base class finishes teardown.
     */
    @Override
    public void onDestroy() {
        releaseSpeech();
        if (fbNativeBanner != null) {
            fbNativeBanner.destroy();
        }
        if (admobNativeView != null) {
            admobNativeView.destroy();
        }
        if (admobBanner != null){
            admobBanner.destroy();
        }
        if (iframeBanner != null){
            iframeBanner.destroy();
        }
        if (adContainer != null){
            adContainer.removeAllViews();
        }
        if (mediaView != null){
            mediaView.removeAllViews();
        }
        if (bibleDb != null){
            bibleDb.close();
        }
        super.onDestroy();
    }

    /**
     * Top menu handler: most items open another screen, and the three display toggles recreate the
     * activity through the same methods as the toolbar buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent mI;
        switch (item.getItemId()) {
            case R.id.init:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Home");
                }
                mI = new Intent(BabylonDestroyed.this, MainActivity.class);
                startActivity(mI);
                return true;
            case R.id.text_size:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Text size");
                }
                fontDialog.show(targetVerse, bookId, chapter, chapterCount, bookName, fromDaily);
                return true;
            case R.id.listen:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Listen");
                }
                // "listen" from the top menu speaks the whole chapter, unlike the row menu's
                // listen item, which speaks one verse.
                speakChapter(verseAdapter.getCursor());
                return true;
            case R.id.notes:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Notes");
                }
                mI = new Intent(BabylonDestroyed.this, NotesActivity.class);
                startActivity(mI);
                return true;
            case R.id.highlighted:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Highlighted");
                }
                mI = new Intent(BabylonDestroyed.this, DeclareListened.class);
                startActivity(mI);
                return true;
            case R.id.favorites:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Favorites");
                }
                mI = new Intent(BabylonDestroyed.this, FavoritesActivity.class);
                startActivity(mI);
                return true;
            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Settings");
                }
                mI = new Intent(BabylonDestroyed.this, SettingsActivity.class);
                startActivity(mI);
                return true;
            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Remove ads");
                }
                mI = new Intent(BabylonDestroyed.this, PurchaseActivity.class);
                startActivity(mI);
                return true;
            case R.id.chapters:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Chap modal");
                }
                chapterDialog.show(bookId, chapterCount, bookName);
                return true;
            case R.id.numbers:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show numbers");
                }
                toggleNumbers();
                return true;
            case R.id.comen:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show comments");
                }
                toggleComments();
                return true;
            case R.id.note:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Top Menu", "Show notes");
                }
                toggleNotes();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Speech is released on every pause; onResume builds a new engine. The WebView banner is
     * paused only when online, and the AdMob banner is paused whenever it exists.
     */
    @Override
    public void onPause() {
        releaseSpeech();
        if (appUtils.isOnline(this)) {
            if (iframeBanner != null) {
                iframeBanner .onPause();
            }
        }
        if (admobBanner != null){
            admobBanner.pause();
        }
        super.onPause();
    }

    /**
     * Resumes ad views, then builds a new speech engine from the current speech preferences. The
     * progress listener is attached right after construction; language, pitch, voice and rate are
     * applied later in the init callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (admobBanner != null){
            admobBanner.resume();
        }
        if (appUtils.isOnline(this)) {
            if (iframeBanner != null) {
                iframeBanner.onResume();
            }
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        audioLanguage = sharedPref.getString("pref_audio_lang", getString(R.string.tts_lang));
        audioVoices = sharedPref.getString("pref_audio_voices", null);
        // For example, a stored speed of 15 gives rate 1.5 and a stored voice of 0 gives pitch
        // 0.8.
        speechRate = sharedPref.getInt("pref_audio_speed", 0);
        speechPitch = sharedPref.getInt("pref_audio_voice", 0);
        // Stored in tenths; zero means the default value.
        speechRate = (speechRate == 0) ? 1.1 : (float) speechRate / 10;
        speechPitch = (speechPitch == 0) ? 0.8 : (float) speechPitch / 10;
        // The engine is created on the application context and bound to a named engine package;
        // ttsReady becomes true only when init reports SUCCESS.
        tts = new TextToSpeech(appContext.getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    try {
                        tts.setLanguage(new Locale(audioLanguage));
                        tts.setPitch((float) speechPitch);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The voice preference is split on ";" into the Voice constructor's
                            // arguments: name, locale as language_country, quality, latency,
                            // network flag, and a feature list whose first and last characters are
                            // stripped before splitting on ",". For example "[a,b]" becomes the
                            // features a and b.
                            if (audioVoices != null && audioVoices.contains(";")) {
                                String[] voiceString = audioVoices.split(";");
                                String[] locale = voiceString[1].split("_");
                                String[] voiceFeatures = voiceString[5].substring(1, voiceString[5].length() - 1).split(",");
                                Set<String> voiceFeaturesSet = new HashSet<>(Arrays.asList(voiceFeatures));
                                if (voiceString[0].contains("male")) {
                                    voiceFeaturesSet.add("male");
                                } else if (voiceString[0].contains("female")) {
                                    voiceFeaturesSet.add("female");
                                }
                                Voice voice = new Voice(voiceString[0],new Locale(locale[0],locale[1]),Integer.parseInt(voiceString[2]),Integer.parseInt(voiceString[3]),Boolean.parseBoolean(voiceString[4]),voiceFeaturesSet);
                                tts.setVoice(voice);
                            }
                        }
                        // The rate is applied last, after language, pitch and voice.
                        tts.setSpeechRate((float) speechRate);
                    } catch (NullPointerException ignored){}
                }
            }
        }, "com.google.android.tts");

        speechListener = new SpeechProgressListener();
        tts.setOnUtteranceProgressListener(speechListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Speech is released on stop as well as on pause; if onPause has already run, the call does
     * nothing.
     */
    @Override
    protected void onStop() {
        releaseSpeech();
        super.onStop();
    }
    // Click handler for the buttons of the verse bottom sheet.
    public void pheadsYourselves(View view) {
        // Reads back the values stored by showVerseMenu. If none were stored, the defaults are
        // verse id "1", number "1", empty text, position 0 and a white prior colour.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("ver_number", "1");
        String verseText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        int ver_prior_color = prefs.getInt("ver_prior_color", colorWhite);
        // The row view is found by the list position stored when the sheet opened; it is the
        // target of the colour animations below.
        View verseRow = appUtils.getViewByPosition(position, listView);
        String otherShareText = appUtils.buildShareText(appContext, "Other", bookName, String.valueOf(chapter), verseNumber, verseText);
        int vGray = getResources().getColor(R.color.hwithoutEshcol);
        int vBlue = getResources().getColor(R.color.pserveLingered);
        final int vGreen = getResources().getColor(R.color.vdisobediencePraise);
        int vSkyBlue = getResources().getColor(R.color.dfamiliesEarth);
        int vMarineBlue = getResources().getColor(R.color.jissacharProvide);
        int vPink = getResources().getColor(R.color.umountainWhich);
        int vYellow = getResources().getColor(R.color.cfriendsFinished);
        int vOrange = getResources().getColor(R.color.jpriestsBrother);
        final int vViolet = getResources().getColor(R.color.esunshineDesire);
        int vBrown = getResources().getColor(R.color.frevealedContain);
        // Share, copy, note, favorite and image actions mirror the long-press menu; the colour
        // buttons set a mark.
        int id = view.getId();
        switch (id) {
            case R.id.btn_share:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share");
                }
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, otherShareText);

                intent.setType("text/plain");
                Intent mI = Intent.createChooser(intent, getResources().getString(R.string.share));
                startActivity(mI);
                break;
            case R.id.btn_copy:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Copy");
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Here the bare stored verse text is copied, not the formatted share text that
                    // the long-press copy uses.
                    clipboard.setText(verseText);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;
            case R.id.btn_note:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Bottom menu", "Notes");
                }
                notesDialog.show(Integer.parseInt(verseId));
                break;
            case R.id.btn_favorites:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Bottom menu", "Favorites");
                }
                if (bibleDb.toggleFavorite(verseId)) {
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                break;
            case R.id.btn_img:
                if (analytics != null) {
                    analytics.trackEvent(appContext, "Chapter", "Menu", "Share as img");
                }
                mI = new Intent(appContext, HyssopDepart.class);
                mI.putExtra("ChapQuant", chapterCount);
                mI.putExtra("v_text", verseText);
                mI.putExtra("b_name", bookName);
                mI.putExtra("v_number", Integer.parseInt(verseNumber));
                mI.putExtra("c_number", chapter);
                mI.putExtra("b_id", bookId);
                mI.putExtra("imgBg", imageBackground);
                mI.putExtra("ref","Verses");
                mI.putExtra("from","verse");
                mI.setAction(Long.toString(System.currentTimeMillis()));
                startActivity(mI);
                break;
            // Each colour button stores that colour as the verse's mark. When setMark returns
            // true, the row fades from its prior colour to the new one over 300 ms and a snackbar
            // confirms; when it returns false, the row fades from the new colour back to the prior
            // one.
            case R.id.pink:
                if (bibleDb.setMark(verseId, vPink)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vPink, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vPink, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.brown:
                if (bibleDb.setMark(verseId, vBrown)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vBrown, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vBrown, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.green:
                if (bibleDb.setMark(verseId, vGreen)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vGreen, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vGreen, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.violet:
                if (bibleDb.setMark(verseId, vViolet)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vViolet, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vViolet, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.yellow:
                if (bibleDb.setMark(verseId, vYellow)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vYellow, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vYellow, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.blue:
                if (bibleDb.setMark(verseId, vBlue)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vBlue, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vBlue, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.orange:
                if (bibleDb.setMark(verseId, vOrange)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vOrange, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vOrange, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.skyblue:
                if (bibleDb.setMark(verseId, vSkyBlue)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vSkyBlue, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vSkyBlue, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.marineblue:
                if (bibleDb.setMark(verseId, vMarineBlue)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vMarineBlue, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vMarineBlue, ver_prior_color, 300, fromDaily);
                }
                break;
            case R.id.gray:
                if (bibleDb.setMark(verseId, vGray)) {
                    appUtils.animateBackground(appContext, verseRow, ver_prior_color, vGray, 300, fromDaily);
                    appUtils.showSnackbar(appContext, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(appContext, verseRow, vGray, ver_prior_color, 300, fromDaily);
                }
                break;
        }
        // After any button the loader restarts, so rows are rebuilt from the database, and the
        // sheet is dismissed if one was opened.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, BabylonDestroyed.this);
        if (bottomSheet != null){
            bottomSheet.dismiss();
        }
    }
    /**
     * Returning false leaves the submit action to the SearchView's default handling; filtering
     * happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
    /**
     * Each change marks search as active and runs the adapter's filter, which calls the
     * FilterQueryProvider set in onCreate.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        searchActive = true;
        verseAdapter.getFilter().filter(query);
        return true;
    }
    /**
     * Builds query 112 on the VersesTable URI, passing the chapter in the selection argument and
     * the book id in the sort-order argument. The values are read at call time, so a restart uses
     * the current chapter and bookId.
     */
    @Override
    public Loader <Cursor> onCreateLoader(int id, Bundle arg1) {
        Uri uri = VersesTable.CONTENT_URI;
        return new CursorLoader(this, uri,null, String.valueOf(chapter), null, String.valueOf(bookId));
    }
}
