/*
 * Shows the user's noted verses in a list and lets them favourite, annotate, colour-mark, share or
 * copy each one. A CursorLoader queries NotesProvider and hands the cursor to a
 * VerseCursorAdapter, whose getView turns stored numbers into display text, row colour and click
 * handlers. Long-press or the row's menu icon opens a context menu whose actions write through a
 * BibleDatabase held open from onCreate to onDestroy. Marking is split in two steps:
 * showColorSheet saves the verse id and list position in SharedPreferences, and pheadsYourselves
 * reads them back when a colour is tapped. After favourite and mark changes the loader is
 * restarted so the list is requeried and redrawn from the stored values.
 */
package renbevia.bible.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The activity is both the loader owner and the loader callback, so onCreateLoader, onLoadFinished
 * and onLoaderReset below are called by the LoaderManager for id 112.
 */
public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Shared singleton; onCreate still checks it for null before tracking the screen.
     */
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Built with the activity itself when the activity object is created, so it exists before any
     * context menu item can be chosen.
     */
    private NoteEditor noteEditor;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    /**
     * Reassigned in getView for every row bound, so these refer only to the row most recently
     * bound and are read within that same getView call.
     */
    private TextView verseMarkView,verseIdView, verseTextView, bisView, numberView, chapterView , bookView , bookIdView, toolbarTitleView;
    /**
     * Set to this in onCreate and used for snackbars and utility calls, including inside the
     * adapter and click listeners.
     */
    public Context context;
    /**
     * Opened in onCreate and closed in onDestroy; getView, the context menu and the colour handler
     * all call it between those points.
     */
    private BibleDatabase notesStore;
    private SharedPreferences prefs;
    private VerseCursorAdapter adapter;
    /**
     * Read from the "fontSize" preference with default 0; a value of 0 or less leaves the layout's
     * own text sizes.
     */
    private int fontSize;
    /**
     * whiteColor is the unmarked background and the end of every clearing fade;
     * onCreateContextMenu compares a row's background with it to pick the mark title.
     */
    private int whiteColor, markColor;
    /**
     * Passed to formatText for both the book name and the verse text of every row.
     */
    private String versionCode;
    private ListView listView;
    private RelativeLayout loadingLayout;
    /**
     * Same object as this, kept so inner listener classes can reach LoaderManager.getInstance
     * without a qualified this.
     */
    private AppCompatActivity loaderOwner;
    /**
     * The most recently shown colour sheet; null until showColorSheet first runs, and dismissed by
     * pheadsYourselves.
     */
    private BottomSheetDialog colorSheet;
    /**
     * Column i of this array is bound to view id i of viewIds, for example "numero" to ver_num and
     * "mark" to ver_mark, so both arrays must keep the same order and length of nine.
     */
    String[] projection = {"_id", "texto", "numero", "capitulo",
            "libro", "mark", "bis", "notas","date"};
    int []viewIds = new int[]{R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark,
    R.id.ver_bis, R.id.ver_nota,R.id.note_date};
    /**
     * Recomputed for every row as pixel size divided by scaledDensity, for example 32 px at a
     * scaled density of 2 gives 16 sp.
     */
    float verseTextSizeSp, bookTextSizeSp;

    public NotesActivity() {
        this.noteEditor = new NoteEditor(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must follow the finish done by super so the slide-out pair replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu's target row is read back from its views, so these values carry what getView
        // wrote: the book is the display name and the chapter ends with ":".
        String verseIdContext, verseSelected, chapterSelected, textSelected, bookSelected, markSelected;
        int colorValue,position;
        
        // The cast holds because the menu is registered on listView, which supplies adapter menu
        // info for the long-pressed or icon-opened row.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // This position counts the list header, so the first note is at position 1; it is later
        // given back to getViewByPosition with the same list.
        position = adapterContextMenuInfo.position;
        // Cast relies on the row layout's root being a RelativeLayout.
        RelativeLayout resultadoContext = (RelativeLayout) adapterContextMenuInfo.targetView;
        TextView verId = resultadoContext.findViewById(R.id.ver_id);
        TextView verNum = resultadoContext.findViewById(R.id.ver_num);
        TextView verText = resultadoContext.findViewById(R.id.ver_texto);
        TextView verChap = resultadoContext.findViewById(R.id.ver_chap);
        TextView verBook = resultadoContext.findViewById(R.id.ver_book);
        TextView verMark = resultadoContext.findViewById(R.id.ver_mark);
        verseIdContext = String.valueOf(verId.getText());
        verseSelected = String.valueOf(verNum.getText());
        chapterSelected = String.valueOf(verChap.getText());
        textSelected =  String.valueOf(verText.getText());
        bookSelected = String.valueOf(verBook.getText());
        markSelected = String.valueOf(verMark.getText());
        // For book "Juan", chapter "3:" and verse "16" the reference ends in "Juan 3:16", after
        // the leading symbol and a space.
        String refe = "\u271d " + bookSelected + " " + chapterSelected + verseSelected;
        String quot = "\"" + textSelected + "\"" + "\n\n" + getResources().getString(R.string.title);
        // Built before the switch, so every action pays for it; the share, send and copy actions
        // all use this same text, which ends with the app's store page for this package.
        String shareText = refe + "\n\n" + quot + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
        switch (item.getItemId()) {
            case R.id.fav:
                // The return value of toggleFavorite selects the message: true shows fav_ok, false
                // shows fav_ok_del.
                if (notesStore.toggleFavorite(verseIdContext)) {
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                // The same id 112 is used in onCreate, pheadsYourselves and the item click. Keep
                // them equal.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.note:
                // The id text must be numeric or parseInt throws; the loader is not restarted for
                // notes here.
                noteEditor.show(Integer.parseInt(verseIdContext));
                return true;
            case R.id.mark:
                // The cast relies on the row background being a ColorDrawable, as
                // setBackgroundColor in getView produces.
                colorValue = ((ColorDrawable)resultadoContext.getBackground()).getColor();
                // A mark of "0" opens the colour sheet, which saves the id and position and
                // finishes in pheadsYourselves. Any other mark is cleared to 0 and the row fades
                // from its current colour to white.
                if (markSelected.equals("0")) {
                    showColorSheet(verseIdContext,position);
                } else {
                    notesStore.setMark(verseIdContext, 0);
                    appUtils.animateBackground(context, resultadoContext, colorValue, whiteColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // Also runs right after the colour sheet opens, before a colour is chosen;
                // pheadsYourselves restarts the loader again once it stores the mark.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.share:
                // A chooser lets the user pick any app that accepts text/plain.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
                return true;
            case R.id.whats:
                // Sent straight to one messaging package without a chooser; onCreateContextMenu
                // shows this item only when the installed-app check succeeds.
                Intent w = new Intent();
                w.setAction(Intent.ACTION_SEND);
                w.setPackage("com.whatsapp");
                w.putExtra(Intent.EXTRA_TEXT, shareText);
                w.setType("text/plain");
                startActivity(w);
                return true;
            case R.id.copy:
                // If the clipboard service is null nothing is copied and no message is shown, but
                // the item still counts as handled.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(shareText);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            default:
                // Items this switch does not handle go to the superclass, which returns its own
                // result.
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prophets_covenant);
        context = this;
        loaderOwner = this;
        appUtils.setupWindow(this,getWindow());
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            View v = LayoutInflater.from(this).inflate(R.layout.brothers_received, null);
            toolbarTitleView = v.findViewById(R.id.toolbar_title);
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }
        if (analytics != null) {
            analytics.trackScreen(this, "Notes");
        }
        toolbarTitleView.setText(getResources().getString(R.string.notes));
        // Preferences and version must be ready before any row is bound, since getView reads
        // fontSize and versionCode.
        prefs = appUtils.getPreferences(context);
        versionCode = appUtils.getBibleVersion(context);
        fontSize = prefs.getInt("fontSize",0);
        // Starts the notes loader, or reconnects to an existing one; onCreateLoader builds the
        // query and onLoadFinished fills the adapter.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        // Opened here and closed only in onDestroy, the paired release.
        notesStore = new BibleDatabase(this);
        notesStore.open();
        listView = findViewById(R.id.versiculosList);
        // White overlay added over the whole content area so the list stays hidden until the first
        // load finishes.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same progress bar is the list's empty view and also sits inside loadingLayout, which
        // onLoadFinished hides once results arrive.
        listView.setEmptyView(progressBar);
        // The progress bar is 100 by 100 pixels, centred in the overlay.
        RelativeLayout.LayoutParams progressBarLayout = new RelativeLayout.LayoutParams(100, 100);
        progressBarLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, progressBarLayout);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);
        // A large title row placed above the notes as a list header.
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.notes));
        textView.setTextSize(34);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        textView.setPadding(appUtils.dpToPx(context,15.0f),appUtils.dpToPx(context,15.0f),0, appUtils.dpToPx(context,15.0f));
        textView.setGravity(Gravity.START);
        // A TextView created in code has no layout params yet, so this returns null and the else
        // branch builds AbsListView params, the type a list header needs.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) textView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        textView.setLayoutParams(params);
        // The header is not selectable, and it shifts every note's list position up by one.
        listView.addHeaderView(textView, null, false);
        // Starts with no cursor; swapCursor in onLoadFinished supplies the rows and onLoaderReset
        // removes them.
        adapter = new VerseCursorAdapter(this, R.layout.hundreds_worshiped, null, projection, viewIds, 0) {
            @Override
            public View getView(int pos, View view, ViewGroup parent) {
                // The superclass fills the views from the projection columns; the code below reads
                // those raw values and replaces them with display forms.
                View v = super.getView(pos, view, parent);
                verseIdView = v.findViewById(R.id.ver_id);
                verseTextView = v.findViewById(R.id.ver_texto);
                numberView = v.findViewById(R.id.ver_num);
                verseMarkView = v.findViewById(R.id.ver_mark);
                chapterView = v.findViewById(R.id.ver_chap);
                bookView = v.findViewById(R.id.ver_book);
                bookIdView = v.findViewById(R.id.book_id);
                ImageView verseImageView = v.findViewById(R.id.ver_menu);
                bisView = v.findViewById(R.id.ver_bis);
                // The book column must hold a number or parseInt throws; it is looked up in
                // notesStore for the book name.
                int bookNumber = Integer.parseInt(bookView.getText().toString());
                String currentBook = notesStore.getBookName(bookNumber);
                String chapter = chapterView.getText().toString();
                String bookName = appUtils.formatText(currentBook, versionCode);
                String verseText = appUtils.formatText(verseTextView.getText().toString(),versionCode);
                String bis = String.valueOf(bisView.getText());
                String mark = String.valueOf(verseMarkView.getText());
                // The numeric book id is copied to a separate view before bookView is overwritten
                // with the name, so the click handler can read both.
                bookIdView.setText(bookView.getText().toString());
                // The formatted verse text is rendered as HTML.
                verseTextView.setText(Html.fromHtml(verseText));
                bookView.setText(bookName);
                // A ":" is appended here, so a chapter of 3 shows as "3:". The click handler
                // removes it through extractNumber, and the share text relies on it, so keep both
                // sides in step.
                chapterView.setText(chapter + ":");
                // A mark of 0 means unmarked and shows white. A mark of 1 maps to markColor. Any
                // other value is used directly as an ARGB colour, matching what pheadsYourselves
                // stores. Text that is not numeric throws NumberFormatException.
                int color = Integer.parseInt(mark);
                if(color == 1){
                    color = markColor;
                }
                v.setBackgroundColor(mark.equals("0") ? whiteColor : color);
                // Only "1" gives italics; the else branch resets to normal so a reused row view
                // does not keep italics from an earlier verse.
                if (bis.equals("1")) {
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseTextView.setTypeface(null, Typeface.NORMAL);
                }
                verseTextSizeSp = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSizeSp = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // With fontSize 16, book, chapter and number get 18 sp and the verse text 16 sp,
                // since setTextSize without a unit is in sp.
                if(fontSize > 0){
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    numberView.setTextSize(fontSize + 2);
                    verseTextView.setTextSize(fontSize);
                }
                // Set on each bind, replacing any listener from a previous verse shown in this
                // view.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView verseNumberView = v.findViewById(R.id.ver_num);
                        TextView verseBookView = v.findViewById(R.id.ver_book);
                        TextView chap = v.findViewById(R.id.ver_chap);
                        TextView bookIdView = v.findViewById(R.id.book_id);
                        String book = verseBookView.getText().toString();
                        int chapter = Integer.parseInt(appUtils.extractNumber(chap.getText().toString()));
                        // The numeric id comes from book_id, not from ver_book, which now holds
                        // the display name.
                        int bookId = Integer.parseInt(bookIdView.getText().toString());
                        int verse = Integer.parseInt(verseNumberView.getText().toString());
                        // The chapter count for the book is read from notesStore at click time and
                        // passed along with the reference.
                        appUtils.openChapter(context, book, chapter, bookId, verse, notesStore.getChapterCount(bookId), 0);
                    }
                });

                // Opening the menu from the icon lets the list resolve the icon to its row, so
                // onContextItemSelected receives the same menu info as a long-press.
                verseImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });
                return v;
            }
        };
        listView.setAdapter(adapter);
        // Makes long-press on a row build the menu in onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout vHolder = view.findViewById(R.id.ver_holder);
                TextView verseIdView = vHolder.findViewById(R.id.ver_id);
                // Marks the clicked row selected, then requeries the notes.
                view.setSelected(true);
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, NotesActivity.this);
            }
        });
    }

    /**
     * Inflates the verse menu and adjusts it for the target row before it is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feet_fortified, menu);
        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem listenItem = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout resultadoContext = (RelativeLayout) adapterContextMenuInfo.targetView;
        TextView verId = resultadoContext.findViewById(R.id.ver_id);
        String verseIdContext = String.valueOf(verId.getText());
        // The listen item is always hidden in this screen.
        listenItem.setVisible(false);
        if (appUtils.isWhatsAppInstalled(context)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }
        // Only a favourite changes the title to fav_del; otherwise the inflated title stays.
        if (notesStore.isFavorite(verseIdContext)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        // The title follows the drawn background, while onContextItemSelected acts on the stored
        // mark text; both agree when the background came from getView.
        int colorValue = ((ColorDrawable)resultadoContext.getBackground()).getColor();
        mark.setTitle(colorValue == whiteColor ? getResources().getText(R.string.mark) : getResources().getText(R.string.mark_del));
    }

    @Override
    public void onDestroy() {
        // Closed before super so the database is released while the activity is still torn down.
        notesStore.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and still passes the item to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the "ExtraData" preference on each resume.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Click handler for the color buttons of the mark bottom sheet.
    public void pheadsYourselves(View view) {
        int blueColor, greenColor, grayColor, pinkColor, brownColor, skyblueColor, marineblueColor, violetColor, orangeColor, yellowColor;
        // Values saved by showColorSheet; if absent, the id defaults to "1" and the position to 0.
        String verseIdContext = prefs.getString("ver_id_color","1");
        int position  = prefs.getInt("ver_position_color",0);
        // The saved position and the list are given to getViewByPosition, and the returned view is
        // the one the fades animate.
        View selectedView = appUtils.getViewByPosition(position, listView);
        // The ten palette colours are read from resources on every call.
        grayColor = getResources().getColor(R.color.hwithoutEshcol);
        blueColor = getResources().getColor(R.color.pserveLingered);
        greenColor = getResources().getColor(R.color.vdisobediencePraise);
        skyblueColor = getResources().getColor(R.color.dfamiliesEarth);
        marineblueColor = getResources().getColor(R.color.jissacharProvide);
        pinkColor = getResources().getColor(R.color.umountainWhich);
        yellowColor = getResources().getColor(R.color.cfriendsFinished);
        orangeColor = getResources().getColor(R.color.jpriestsBrother);
        violetColor = getResources().getColor(R.color.esunshineDesire);
        brownColor = getResources().getColor(R.color.frevealedContain);
        // Each case applies the same pattern with its own colour; an id matching no case stores
        // nothing but still selects the view, restarts the loader and dismisses the sheet.
        switch (view.getId()) {
            case R.id.gray:
                // The result of setMark picks the fade direction. True fades white to the
                // chosen colour and shows mark_ok. False fades back to white without a message.
                if(notesStore.setMark(verseIdContext,grayColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, grayColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, grayColor, whiteColor, 300, 0);
                }
                break;
            case R.id.blue:
                if(notesStore.setMark(verseIdContext,blueColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, blueColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, blueColor, whiteColor, 300, 0);
                }
                break;
            case R.id.green:
                if(notesStore.setMark(verseIdContext,greenColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, greenColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, greenColor, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if(notesStore.setMark(verseIdContext,skyblueColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, skyblueColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, skyblueColor, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if(notesStore.setMark(verseIdContext,marineblueColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, marineblueColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, marineblueColor, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:
                if(notesStore.setMark(verseIdContext,pinkColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, pinkColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, pinkColor, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:
                if(notesStore.setMark(verseIdContext,brownColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, brownColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, brownColor, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:
                if(notesStore.setMark(verseIdContext,violetColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, violetColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, violetColor, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:
                if(notesStore.setMark(verseIdContext,orangeColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, orangeColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, orangeColor, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if(notesStore.setMark(verseIdContext,yellowColor)){
                    appUtils.animateBackground(context, selectedView, whiteColor, yellowColor, 300, 0);
                    appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, selectedView, yellowColor, whiteColor, 300, 0);
                }
                break;
        }
        // Marks the tapped colour button as selected.
        view.setSelected(true);
        // Requeries so getView repaints every row from the stored marks.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        // Null if this handler runs before showColorSheet has ever created a sheet.
        if(colorSheet != null) {
            colorSheet.dismiss();
        }
    }

    // Loader finished: hide the progress overlay and show the notes.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        // The loader owns the cursor, so the adapter only switches to it.
        adapter.swapCursor(data);
        // An empty result keeps the list empty and shows the notes_empty message for the long
        // duration.
        if (data.getCount() == 0) {
            appUtils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)), "LONG");
        }
    }

    /**
     * Called from the mark action with the verse id and its list position, which includes the
     * header.
     */
    public void showColorSheet(String verseIdContext,int position){
        // Saved for pheadsYourselves. apply() updates the in-memory preferences at once, so the
        // later read sees these values even before the disk write ends.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color",verseIdContext);
        editor.putInt("ver_position_color",position);
        editor.apply();
        View view = getLayoutInflater().inflate(R.layout.devour_sprinkle, null);
        // A new dialog is built on each call and replaces the reference pheadsYourselves
        // dismisses.
        colorSheet = new BottomSheetDialog(this);
        colorSheet.setContentView(view);
        colorSheet.show();
    }

    // Creates the cursor loader that queries the notes.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or sort order is given, so the provider decides columns and
        // order; the id and args are ignored, so each restart runs the same query.
        return new CursorLoader(this, NotesProvider.CONTENT_URI, null, null, null, null);
    }

    // Loader reset: release the adapter's cursor.
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor.
        adapter.swapCursor(null);
    }

}
