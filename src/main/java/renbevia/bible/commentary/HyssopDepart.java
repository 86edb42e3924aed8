/*
 * Shows one Bible verse over a background image, lets the user share that view as a JPEG, and
 * fills an ad area below it. onCreate reads the verse from the launching intent, from saved state
 * or from the database, then renders it and starts the ad path chosen by the provider setting. The
 * ad loaders form a fallback cycle: Facebook native, then AdMob native, then AdMob banner, then
 * Facebook again. They share the adAttempts counter and switch to a WebView page once it passes 6.
 * Each share button first checks for storage permission; the request code it sends is answered in
 * the permission callbacks, and every path ends in shareImage.
 */
package renbevia.bible.commentary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implementing EasyPermissions.PermissionCallbacks lets onRequestPermissionsResult hand the
 * outcome of the permission dialog back to onPermissionsGranted and onPermissionsDenied in this
 * activity.
 */
public class HyssopDepart extends BaseActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * Assigned to this activity in onCreate before any helper, analytics or string lookup uses it;
     * those calls rely on it being set.
     */
    private Context context;
    private final AppUtils helper = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    /**
     * The verse location is filled in onCreate from extras, saved state or the database.
     * onSaveInstanceState and the reload button write it back under the same keys.
     */
    private int bookId;
    private int chapterNumber;
    private int verseNumber;
    private int chapterCount;

    private String verseText;
    private String bookName;
    /**
     * Reference such as "John 3:16", built in onCreate; it is shown under the verse and passed to
     * saveShareImage.
     */
    private String verseReference;
    /**
     * Base name for the saved share image: the package name, an underscore, then bookId,
     * chapterNumber and verseNumber joined with no separator. For example, book 43, chapter 3,
     * verse 16 gives the package name followed by "_43316".
     */
    private String shareFileBase;
    /**
     * Value handed to helper.getBackgroundDrawable. It comes from extras or saved state, or from
     * helper.getBackgroundImage when the verse is read from the database.
     */
    private int backgroundImage;
    /**
     * The view whose bitmap is shared; every share path passes this layout to shareImage.
     */
    private RelativeLayout verseImageLayout;
    /**
     * Extra "ref". When it is null or empty, back navigation opens MainActivity instead of only
     * finishing.
     */
    private String referrer;

    /**
     * Container R.id.afterAds. Its measured height drives heightCheckRunnable, and AdMob native
     * and banner views are added to it.
     */
    private LinearLayout adContainer;
    /**
     * Starts at 12 and is set to 15 in onCreate before getFittingTextSize reads it;
     * heightCheckRunnable later overwrites it.
     */
    private int verseTextSize;
    private AdView adBannerView;
    /**
     * Posted to adContainer so it runs after layout. It is removed in onPause and onDestroy so a
     * pending check does not run on a paused or destroyed activity.
     */
    private Runnable heightCheckRunnable;
    private UnifiedNativeAdView admobNativeAdView;
    private LinearLayout fbAdView;
    private WebView iframeWebView;
    private MediaView admobMediaView;

    /**
     * True only when the verse came from the database. In that case reload sends no extras, so the
     * new instance reads the database again.
     */
    private boolean usingDefaultVerse;

    private NativeAd facebookNativeAd;
    private NativeAdListener facebookAdListener;
    /**
     * Layout ids that are inflated when an AdMob or Facebook native ad arrives. They are set in
     * onCreate and replaced by heightCheckRunnable according to the container height.
     */
    private int admobLayoutId;
    private int fbLayoutId;
    /**
     * Counts failed or skipped ad steps, starting at 1; every loader checks it first and switches
     * to loadIframeContent once it exceeds 6. Trace with Facebook unavailable and AdMob off:
     * Facebook counts 2, AdMob native 3, Facebook 4, AdMob 5, Facebook 6, AdMob 7, and the next
     * Facebook call sees 7 and loads the WebView page.
     */
    private int adAttempts = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, so this stays ahead of the
        // layout choice below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        int layout = 0;

        // Picks the layout by API level: Lollipop and up use dothan_himself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) layout = R.layout.dothan_himself;
        else layout = R.layout.clothes_disappointed;

        setContentView(layout);

        final ActionBar actionBar = getSupportActionBar();

        verseImageLayout = findViewById(R.id.verseImg);
        adContainer = findViewById(R.id.afterAds);

        helper.setupWindow(context, getWindow());

        // Defaults so an ad that arrives before heightCheckRunnable runs still has valid layouts;
        // these match the 151 to 190 dp bucket of that check.
        admobLayoutId = R.layout.gathered_prophesied; fbLayoutId = R.layout.wonder_bread; verseTextSize = 12;

        ThroughHindered verseTextView = findViewById(R.id.verseTitle);
        TextView verseNumberView = findViewById(R.id.verseNumber);
        TextView pkgNameTv = findViewById(R.id.pkgName);

        String pkgNameString = getPackageName();
        pkgNameTv.setText(pkgNameString);

        verseTextSize = 15;

        // The action bar is hidden rather than removed, and getSupportActionBar may return null,
        // hence the check.
        if(actionBar != null) actionBar.hide();

        if(analytics != null) analytics.trackScreen(this, "After");

        // Both flags default to false, so ads are loaded unless one of them was stored as true.
        SharedPreferences preferences = helper.getPreferences(context);
        final boolean isPurchased = preferences.getBoolean("isPurchased", false);
        final boolean isNoBanner = preferences.getBoolean("noBanner", false);

        // Ads are skipped entirely when offline, when noBanner is set or after a purchase; the ad
        // area then stays empty.
        if(helper.isOnline(context) && !isNoBanner && !isPurchased)
        {
            switch(helper.getAdProvider(this))
            {
                // Provider 0 clears the container and, having no break, continues into case 1 and
                // loads the Facebook native ad. Any value outside 0 to 3 loads nothing.
                case 0:
                    if(adContainer != null) adContainer.removeAllViews();
                case 1:
                    loadFacebookNativeAd();
                    break;
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 3:
                    loadIframeContent();
                    break;
            }
        }

        Bundle extras = getIntent().getExtras();
        // Launch extras take priority over saved state. Saved state is read only when the intent
        // carries no extras.
        if(extras != null)
        {
            verseText = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verseNumber = extras.getInt("v_number");
            chapterNumber = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            chapterCount = extras.getInt("ChapQuant");
            backgroundImage = extras.getInt("imgBg");
            referrer = extras.getString("ref");
            extras.getString("from");
        }
        else if(savedInstanceState != null)
        {
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundImage = savedInstanceState.getInt("imgBg");
            referrer = savedInstanceState.getString("ref");
        }
        else
        {
            // Marks that no caller supplied the verse, which changes how the reload button builds
            // its intent.
            usingDefaultVerse = true;
            BibleDatabase bibleDb = new BibleDatabase(context);
            bibleDb.open();
            ArrayList<String> verse = bibleDb.getVerse();
            // getVerse returns fields by position: 0 is the verse number, 1 the book id, 2 the
            // chapter, 3 the book name and 4 the text. An empty list leaves the text and name null
            // and the numbers at 0, so the reference built below reads "null 0:0".
            if (verse.size() > 0)
            {
                verseText = verse.get(4);
                bookName = verse.get(3);
                verseNumber = Integer.parseInt(verse.get(0));
                chapterNumber = Integer.parseInt(verse.get(2));
                bookId = Integer.parseInt(verse.get(1));
                // The chapter count is not part of getVerse's result, so it is looked up
                // separately. The lookup must happen before bibleDb.close.
                chapterCount = bibleDb.getChapterCount(bookId);
                backgroundImage = helper.getBackgroundImage(context);
            }
            bibleDb.close();
        }
        String verseString = bookName + " " + chapterNumber + ":" + verseNumber + " \"" + verseText + "\"";
        shareFileBase = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        // The background drawable is applied and faded in with R.anim.fade_in before the verse
        // text is set.
        verseImageLayout.setBackground(helper.getBackgroundDrawable(context, backgroundImage));
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        verseImageLayout.startAnimation(fadeIn);

        String verseTextString = "\"" + verseText + "\"";
        verseReference = bookName + " " + chapterNumber + ":" + verseNumber;

        // The quoted text is fitted starting from verseTextSize, and the result is applied in sp
        // units.
        float actualSize = helper.getFittingTextSize(verseTextSize, verseTextString);

        verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, actualSize);
        verseTextView.setText(verseTextString);
        verseNumberView.setText(verseReference);

        // Both the verse and its reference open the chapter at this verse through
        // helper.openChapter with identical arguments, ending in 1.
        verseTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                helper.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount,1);
            }
        });

        verseNumberView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                helper.openChapter(context, bookName, chapterNumber, bookId, verseNumber, chapterCount,1);
            }
        });

        // Pick ad layouts and verse text size from the ad container's height in dp
        heightCheckRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // getHeight is only meaningful after layout, which is why this code runs through
                // adContainer.post. The buckets in dp are up to 150, 151 to 190, 191 to 200, and
                // above 200. For example, a 170 dp container picks gathered_prophesied,
                // wonder_bread and size 12; exactly 200 dp falls in the third bucket.
                int height = helper.pxToDp(context, adContainer.getHeight());

                if(height <= 150)
                {
                    // Only fields change here. The new layout ids apply to ad views inflated after
                    // this runs.
                    admobLayoutId = R.layout.dreamed_what; fbLayoutId = R.layout.wilderness_levites; verseTextSize = 9;
                }
                else if(height > 150 && height <= 190)
                {
                    admobLayoutId = R.layout.gathered_prophesied; fbLayoutId = R.layout.wonder_bread; verseTextSize = 12;
                }
                else if(height > 190 && height <= 200)
                {
                    admobLayoutId = R.layout.jerubbaal_mourning; fbLayoutId = R.layout.children_yourself; verseTextSize = 13;
                }
                else
                {
                    admobLayoutId = R.layout.said_truth; fbLayoutId = R.layout.whatever_after; verseTextSize = 17;
                }
            }
        };

        // Queues the height check behind the first layout pass, when adContainer has a measured
        // height.
        adContainer.post(heightCheckRunnable);
    }

    /**
     * Renders the view to a bitmap, saves it through helper.saveShareImage and sends the result
     * with ACTION_SEND. The values "wp", "fb" and "ig" each try to pin the intent to one app; any
     * other value, such as "all", leaves the package unset. When saving returns no Uri, nothing is
     * sent.
     */
    private void shareImage(View view, boolean isStoragePermissionGranted, String shareType)
    {
        Bitmap b = helper.getBitmapFromView(view);
        Uri uri = helper.saveShareImage(context, b, isStoragePermissionGranted, verseReference, verseText, shareFileBase, "",true);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        if (uri != null)
        {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));

            // A package set on the intent narrows the chooser to that app. When the app check
            // fails, the intent goes out unpinned and the chooser lists every app that accepts
            // JPEG images.
            switch (shareType)
            {
                case "wp":
                    if (helper.isWhatsAppInstalled(context))
                    {
                        try
                        {
                            if (analytics != null)
                            {
                                analytics.trackEvent(context, "After",
                                        "Share image", "Whatsapp");
                            }

                            shareIntent.setPackage("com.whatsapp");
                        }
                        catch (ActivityNotFoundException ignored)
                        {

                        }
                    }
                    break;
                case "fb":
                    if (helper.isFacebookAvailable(context))
                    {
                        if (analytics != null)
                        {
                            analytics.trackEvent(context, "After",
                                    "Share image", "Facebook");
                        }

                        // The Facebook packages are tried in this order and the first installed
                        // one wins. If none is installed, the package stays unset even though the
                        // availability check passed.
                        if (helper.isPackageInstalled(context, "com.facebook.katana"))
                        {
                            shareIntent.setPackage("com.facebook.katana");
                        }
                        else if (helper.isPackageInstalled(context, "com.facebook.orca"))
                        {
                            shareIntent.setPackage("com.facebook.orca");
                        }
                        else if (helper.isPackageInstalled(context, "com.facebook.android"))
                        {
                            shareIntent.setPackage("com.facebook.android");
                        }
                        else if (helper.isPackageInstalled(context, "com.facebook.lite"))
                        {
                            shareIntent.setPackage("com.facebook.lite");
                        }
                    }
                    break;
                case "ig":
                    if (helper.isInstagramAvailable(context))
                    {
                        try
                        {
                            if (analytics != null)
                            {
                                analytics.trackEvent(context, "After",
                                        "Share image", "Instagram");
                            }

                            shareIntent.setPackage("com.instagram.android");
                        } catch (ActivityNotFoundException ignored)
                        {
                        }
                    }
                    break;
                default:
            }

            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }
    }

    /**
     * Maps the clicked view to an action in two steps. The first switch folds bibleName into
     * imgVerse and turns unknown ids into 0, which the second switch ignores.
     */
    public void afterClick(View v)
    {
        int id;
        int anim_in;
        int anim_out;

        switch (v.getId())
        {
            case R.id.bibleName:
            case R.id.imgVerse:
                id = R.id.imgVerse;
                break;
            case R.id.btn_face:
                id = R.id.btn_face;
                break;
            case R.id.btn_whats:
                id = R.id.btn_whats;
                break;
            case R.id.btn_ig:
                id = R.id.btn_ig;
                break;
            case R.id.btn_share:
                id = R.id.btn_share;
                break;
            case R.id.btn_reload:
                id = R.id.btn_reload;
                break;
            default:
                id = 0;
                break;
        }

        switch (id)
        {
            case R.id.imgVerse:
                // Opens MainActivity with a slide from the left; unlike reload, this activity is
                // not finished.
                Intent mainIntent = new Intent(this, MainActivity.class);
                startActivity(mainIntent);
                anim_in = R.anim.slide_in_left;
                anim_out = R.anim.slide_out_right;
                overridePendingTransition(anim_in, anim_out);
                break;
            case R.id.btn_ig:
                // The request codes 12 to 15 passed here must match the cases in
                // onPermissionsGranted and onPermissionsDenied, which finish the same share after
                // the permission dialog.
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) shareImage(verseImageLayout, true, "ig");
                else EasyPermissions.requestPermissions(buildPermissionRationale(15, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            case R.id.btn_share:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) shareImage(verseImageLayout, true, "all");
                else EasyPermissions.requestPermissions(buildPermissionRationale(12, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            case R.id.btn_whats:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    shareImage(verseImageLayout, true, "wp");
                }
                else EasyPermissions.requestPermissions(buildPermissionRationale(14, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            case R.id.btn_face:
                if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) shareImage(verseImageLayout, true, "fb");
                else EasyPermissions.requestPermissions(buildPermissionRationale(13, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                break;
            case R.id.btn_reload:
                // Restarts this activity with CLEAR_TOP, then finishes the current instance so
                // only the new one remains.
                final Intent reload = new Intent(this, HyssopDepart.class);
                reload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A verse supplied by a caller is passed back as extras so the same verse
                // reappears; a database verse sends none. The background comes from
                // helper.getBackgroundImage rather than backgroundImage. No "ref" is sent, so back
                // from the new instance opens MainActivity.
                if(!usingDefaultVerse)
                {
                    reload.putExtra("ChapQuant", chapterCount);
                    reload.putExtra("v_text", verseText);
                    reload.putExtra("b_name", bookName);
                    reload.putExtra("v_number", verseNumber);
                    reload.putExtra("c_number", chapterNumber);
                    reload.putExtra("b_id", bookId);
                    reload.putExtra("imgBg", helper.getBackgroundImage(context));
                }
                startActivity(reload);
                finish();
                anim_in = android.R.anim.fade_in;
                anim_out = android.R.anim.fade_out;
                overridePendingTransition(anim_in, anim_out);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Without a referrer, MainActivity is started with NEW_TASK and CLEAR_TOP and slides in
        // before this activity finishes. With a referrer, the activity only finishes.
        if (referrer == null || referrer.equals(""))
        {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        finish();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Sends the toolbar up arrow through the same referrer check as the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // These keys match the ones read in onCreate's saved-state branch; renaming one side
        // without the other loses that field when the activity is recreated.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("ChapQuant", chapterCount);
        savedInstanceState.putString("v_text", verseText);
        savedInstanceState.putString("b_name", bookName);
        savedInstanceState.putInt("v_number", verseNumber);
        savedInstanceState.putInt("c_number", chapterNumber);
        savedInstanceState.putInt("b_id", bookId);
        savedInstanceState.putInt("imgBg", backgroundImage);
        savedInstanceState.putString("ref", referrer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Codes 12 to 15 map to "all", "fb", "wp" and "ig", the same targets afterClick used when
        // asking. The flag passed to saveShareImage is false here, while afterClick passes true
        // when the permission was already held.
        analytics.trackEvent(context, "Permission", "Write external", "Granted");

        switch (requestCode)
        {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // A denial still shares, with the same arguments as a grant; only the analytics label
        // differs.
        analytics.trackEvent(context, "Permission", "Write external", "Denied");

        switch (requestCode)
        {
            case 12:
                shareImage(verseImageLayout, false, "all");
                break;
            case 13:
                shareImage(verseImageLayout, false, "fb");
                break;
            case 14:
                shareImage(verseImageLayout, false, "wp");
                break;
            case 15:
                shareImage(verseImageLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onResume()
    {
        // The banner is resumed whenever it exists, but the WebView only while online; pause
        // applies the same conditions in mirror order.
        if(adBannerView != null) adBannerView.resume();

        if(helper.isOnline(this))
        {
            if (iframeWebView != null)
                iframeWebView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        if(helper.isOnline(this))
        {
            if (iframeWebView != null)
                iframeWebView.onPause();
        }

        if(adBannerView != null) adBannerView.pause();

        // Drops a height check that has not run yet, so it cannot fire while the activity is
        // paused.
        if(adContainer != null) adContainer.removeCallbacks(heightCheckRunnable);

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases each ad view that was created; all of these fields stay null for ad paths that
        // never ran.
        if(admobNativeAdView != null) admobNativeAdView.destroy();

        if(adBannerView != null) adBannerView.destroy();

        if(iframeWebView != null) iframeWebView.destroy();

        if (admobMediaView != null) admobMediaView.removeAllViews();

        if(adContainer != null) adContainer.removeCallbacks(heightCheckRunnable);

        if(adContainer != null) adContainer.removeAllViews();

        // The Facebook ad is destroyed, its views are unregistered and the field is nulled. A late
        // onAdLoaded then takes the null branch.
        if (facebookNativeAd != null)
        {
            facebookNativeAd.destroy();
            facebookNativeAd.unregisterView();
            facebookNativeAd = null;
        }

        if (facebookAdLayout != null)
        {
            facebookAdLayout.removeAllViews();
            facebookAdLayout = null;
        }

        if (facebookAdListener != null) facebookAdListener = null;

        // The Facebook icon and media views are destroyed after the ad that used them.
        if(fbIconView != null) fbIconView.destroy();
        if(fbMediaView != null) fbMediaView.destroy();
    }

    //=================All Ad Stuff======================

    //Native Facebook
    private NativeAdLayout facebookAdLayout;
    private com.facebook.ads.MediaView fbIconView;
    private com.facebook.ads.MediaView fbMediaView;

    /**
     * First step of the cycle; it runs only when Facebook is available, Facebook ads are enabled
     * and adContainer exists. Every failure path, including the skip below, onError and the null
     * case in onAdLoaded, continues with loadAdmobNativeAd.
     */
    private void loadFacebookNativeAd()
    {
        // This guard is shared by all three loaders: past six counted attempts, the cycle ends
        // with the WebView page.
        if(adAttempts > 6)
        {
            loadIframeContent();
            return;
        }
        if (helper.isFacebookAvailable(this) && AppState.facebookAdsEnabled && adContainer != null)
        {
            facebookNativeAd = new NativeAd(this, getString(R.string.fb_native));

            facebookAdListener = new NativeAdListener()
            {
                @Override
                public void onMediaDownloaded(Ad ad){}

                @Override
                public void onError(Ad ad, AdError adError)
                {
                    analytics.trackEvent(context, "Facebook",
                            "Native", "Error: " + adError.getErrorMessage());
                    // Removes any earlier Facebook view from adContainer before counting the
                    // failure and moving on.
                    adContainer.removeView(fbAdView);
                    incrementAdAttempts();
                    loadAdmobNativeAd();
                }

                @Override
                public void onAdLoaded(Ad ad)
                {
                    // facebookNativeAd is null once onDestroy has run. That case logs and moves to
                    // AdMob without counting an attempt.
                    if(facebookNativeAd != null)
                    {
                        // Clears any earlier registration before views from a newly inflated
                        // layout are registered.
                        facebookNativeAd.unregisterView();

                        // The Facebook ad goes into native_banner_ad_container, looked up on the
                        // activity, not into adContainer; that container is made visible first.
                        facebookAdLayout = findViewById(R.id.native_banner_ad_container);
                        facebookAdLayout.setVisibility(View.VISIBLE);

                        LayoutInflater inflater = LayoutInflater.from(HyssopDepart.this);
                        // Inflated with fbLayoutId, so the layout depends on whether
                        // heightCheckRunnable has run. attachToRoot is false because the view is
                        // added explicitly below.
                        fbAdView = (LinearLayout) inflater.inflate(fbLayoutId, facebookAdLayout, false);

                        if(fbAdView != null && facebookAdLayout != null)
                        {
                            facebookAdLayout.addView(fbAdView);

                            fbIconView = fbAdView.findViewById(R.id.native_ad_icon);
                            TextView nativeAdTitle = fbAdView.findViewById(R.id.native_ad_title);
                            TextView nativeAdBody = fbAdView.findViewById(R.id.native_ad_body);
                            fbMediaView = fbAdView.findViewById(R.id.native_ad_media);
                            Button nativeAdCallToAction = fbAdView.findViewById(R.id.native_ad_call_to_action);

                            nativeAdTitle.setText(facebookNativeAd.getAdvertiserName());
                            nativeAdBody.setText(facebookNativeAd.getAdBodyText());
                            nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());

                            LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
                            // The options icon is built for this ad and replaces whatever
                            // ad_choices_container held.
                            AdOptionsView adOptionsView = new AdOptionsView(HyssopDepart.this, facebookNativeAd, facebookAdLayout);
                            adOptionsView.setIconColor(ContextCompat.getColor(context, R.color.colorPrimary));
                            adOptionsView.setSingleIcon(true);
                            adOptionsView.setIconSizeDp(15);
                            adChoicesContainer.removeAllViews();
                            adChoicesContainer.addView(adOptionsView, 0);

                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(fbIconView);
                            clickableViews.add(nativeAdTitle);
                            clickableViews.add(nativeAdBody);
                            clickableViews.add(nativeAdCallToAction);
                            // Only the icon, title, body and button respond to clicks. Registering
                            // also gives the SDK fbMediaView and fbIconView to fill.
                            facebookNativeAd.registerViewForInteraction(fbAdView, fbMediaView, fbIconView, clickableViews);
                        }
                    }
                    else
                    {
                        analytics.trackEvent(context, "Facebook",
                                "Native", "Error: null onAdLoaded");
                        adContainer.removeView(fbAdView);
                        loadAdmobNativeAd();
                    }
                }

                @Override
                public void onAdClicked(Ad ad)
                {
                    analytics.trackEvent(context, "Facebook",
                            "Native", "Click");
                }

                @Override
                public void onLoggingImpression(Ad ad){}
            };

            // The listener is attached through the load config, so every result of this request
            // arrives in the callbacks above.
            facebookNativeAd.loadAd(facebookNativeAd.buildLoadAdConfig()
                    .withAdListener(facebookAdListener)
                    .build());
        }
        else
        {
            incrementAdAttempts();
            loadAdmobNativeAd();
        }
    }
    //Banner admob
    private AdSize getBannerAdSize()
    {
        // Converts the display width from pixels to dp for an anchored adaptive banner. For
        // example, 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds the EasyPermissions request with the no_permission rationale, the exit_yes and
     * exit_no button labels and the popup theme. The request code returns in the permission
     * callbacks to choose the share target.
     */
    private PermissionRequest buildPermissionRationale(int requestCode, String... perms)
    {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(this, requestCode, perms);

        builder.setRationale(context.getString(R.string.no_permission));
        builder.setPositiveButtonText(context.getString(R.string.exit_yes));
        builder.setNegativeButtonText(context.getString(R.string.exit_no));
        builder.setTheme(R.style.popupRationaleStyle);

        return builder.build();
    }

    private void incrementAdAttempts()
    {
        adAttempts++;
    }

    /**
     * Final fallback, and the direct path for provider 3. It shows R.id.iframe_view and loads a
     * page from the server. It does nothing when offline or when the current layout lacks that
     * view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadIframeContent()
    {
        if(helper.isOnline(this))
        {
            iframeWebView = findViewById(R.id.iframe_view);

            if (iframeWebView != null)
            {
                iframeWebView.setVisibility(View.VISIBLE);

                // A hardware layer is used from KitKat on and a software layer below it.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    iframeWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                }
                else
                {
                    iframeWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }

                WebSettings webSettings = iframeWebView.getSettings();

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // The per-WebView third-party cookie setting exists only from Lollipop, hence
                    // the version check.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(iframeWebView, true);
                }

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);

                iframeWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {

                        // http, https and market links go to helper.openUrl, and returning true
                        // keeps the WebView on its page. Any other scheme, or a null url, returns
                        // false so the WebView loads it itself.
                        if (url != null && (url.startsWith("http://") ||
                                url.startsWith("https://") || url.startsWith("market://")))
                        {
                           helper.openUrl(context, url);
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                });

                // The address is server_url followed by "a/", the package name and ".banner.html".
                iframeWebView.loadUrl(getResources().getString(R.string.server_url) +
                        "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * The asset views must be registered on adView before the getters below are used. setNativeAd
     * comes last, after every asset is filled.
     */
    private void populateAdmobNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView)
    {
        // Set the media view.
        adView.setMediaView(admobMediaView = adView.findViewById(R.id.admobnativead_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));

        // With no icon, the first of the ad's images is used. With neither an icon nor an image,
        // the icon view keeps whatever the layout gave it.
        if (nativeAd.getIcon() == null)
        {
            List<com.google.android.gms.ads.formats.NativeAd.Image> images = nativeAd.getImages();
            if(images.size() > 0) ((ImageView) adView.getIconView()).setImageDrawable(images.get(0).getDrawable());
        }
        else((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());


        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // INVISIBLE rather than GONE keeps the space, so the layout does not shift when the body
        // or button text is missing.
        if(nativeAd.getBody() == null)
        {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        }
        else
        {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null)
        {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        }
        else
        {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // admobMediaView is the field assigned at the top of this method; onDestroy clears its
        // children.
        admobMediaView.setMediaContent(nativeAd.getMediaContent());
        admobMediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Second step of the cycle. With AdMob enabled and native type 1, it requests a unified native
     * ad. With any other native type, it goes straight to loadAdmobBanner without counting an
     * attempt. With AdMob disabled or no container, it counts one and returns to
     * loadFacebookNativeAd.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd()
    {
        if(adAttempts > 6)
        {
            loadIframeContent();
            return;
        }
        if (AppState.admobAdsEnabled && adContainer != null)
        {
            if(helper.getNativeAdType(context) == 1)
            {
                AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), context.getString(R.string.admob_native))
                        .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener()
                        {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd)
                            {
                                // Inflated with admobLayoutId and no parent; the view receives its
                                // layout params when added to adContainer.
                                admobNativeAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(admobLayoutId, null);
                                populateAdmobNativeAd(unifiedNativeAd, admobNativeAdView);
                                adContainer.addView(admobNativeAdView);
                            }
                        })
                        .withAdListener(new AdListener()
                        {
                            @Override
                            public void onAdClicked()
                            {
                                analytics.trackEvent(context, "Admob",
                                        "Native", "Click");
                            }

                            @Override
                            public void onAdClosed()
                            {
                                analytics.trackEvent(context, "Admob",
                                        "Native", "Closed");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError)
                            {
                                // Removes any native view already added, counts the failure and
                                // continues with the banner.
                                adContainer.removeView(admobNativeAdView);
                                analytics.trackEvent(context, "Admob",
                                        "Native", "Error: " + adError.toString());
                                incrementAdAttempts();
                                loadAdmobBanner();
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                                .build())
                        .build();

                AdRequest.Builder adBuilder = new AdRequest.Builder();

                // Location is added to the request only when AppState holds one; the banner
                // request below follows the same rule.
                if (AppState.userLocation != null)
                {
                    adBuilder.setLocation(AppState.userLocation);
                }

                adLoader.loadAd(adBuilder.build());
            }
            else
            {
                loadAdmobBanner();
            }
        }
        else
        {
            incrementAdAttempts();
            loadFacebookNativeAd();
        }
    }

    /**
     * Third step of the cycle; on failure, it removes the banner, counts an attempt and returns to
     * loadFacebookNativeAd. With AdMob disabled, it goes to Facebook without counting.
     */
    private void loadAdmobBanner()
    {
        if(adAttempts > 6)
        {
            loadIframeContent();
            return;
        }
        if (AppState.admobAdsEnabled && adContainer != null)
        {
            adBannerView = new AdView(getApplicationContext());
            // The width comes from getBannerAdSize, so the banner spans the screen width in the
            // current orientation.
            adBannerView.setAdSize(getBannerAdSize());
            adBannerView.setAdUnitId(context.getString(R.string.admob_banner));
            adContainer.setGravity(Gravity.CENTER);

            AdRequest.Builder builder = new AdRequest.Builder();

            if (AppState.userLocation != null)
            {
                builder.setLocation(AppState.userLocation);
            }

            // The banner is placed in the centered container before its request is sent.
            adContainer.addView(adBannerView);
            adBannerView.loadAd(builder.build());

            adBannerView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded(){}

                @Override
                public void onAdClosed()
                {
                    analytics.trackEvent(context, "Admob",
                            "Banner", "Closed");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    adContainer.removeView(adBannerView);
                    analytics.trackEvent(context, "Admob",
                            "Banner", "Error: " + adError.toString());
                    incrementAdAttempts();
                    loadFacebookNativeAd();
                }

                @Override
                public void onAdOpened(){}

                @Override
                public void onAdClicked()
                {
                    analytics.trackEvent(context, "Admob",
                            "Banner", "Click");
                }

                @Override
                public void onAdLeftApplication(){}
            });
        }
        else
        {
            loadFacebookNativeAd();
        }
    }
}
