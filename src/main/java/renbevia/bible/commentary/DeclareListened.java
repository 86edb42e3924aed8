/*
 * Shows a list of verses loaded by a CursorLoader from VersesTable.CONTENT_URI, with each row
 * drawn by an anonymous VerseCursorAdapter that turns the stored book number into a name, formats
 * the text and adds a colored block when the row's mark is not "0". A long press on a row or a tap
 * on its menu icon opens a context menu for sharing, copying, favorites, notes and marks, and
 * every action reads the verse back from the row's hidden text views. Marking takes two steps:
 * showColorPicker saves the verse id and list position in SharedPreferences, and pheadsYourselves
 * reads them back when a color button in the sheet is tapped. Each change to favorites or marks
 * restarts loader 112, so onLoadFinished swaps a fresh cursor into the adapter. highlightStore is
 * opened in onCreate and closed in onDestroy, and row binding and menu actions query it in
 * between.
 */
package renbevia.bible.commentary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

/**
 * The loader callbacks are onLoadFinished, onCreateLoader and onLoaderReset below; 112 is the
 * loader id this screen uses everywhere.
 */
public class DeclareListened extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Overlay that onCreate places over the whole content view; onLoadFinished makes it invisible.
     */
    private RelativeLayout loadingContainer;
    private VerseCursorAdapter adapter;
    /**
     * Database used for book names, chapter counts, favorites and marks; it must stay open for as
     * long as rows can be bound or menu actions run.
     */
    private BibleDatabase highlightStore;
    public Context context;
    /**
     * These are reassigned on every getView call, so they point only at the row bound most
     * recently; the click handlers look up their own row's views instead of using these.
     */
    private TextView verseTextView, verseNumView, verseIdView, bookView, bookIdView, chapterView, markView;
    private float verseTextSp;
    private float bookTextSp;
    /**
     * Built when the field is initialized, with this activity; show takes the verse id as an int.
     */
    private NoteEditor noteDialog = new NoteEditor(this);
    /**
     * Holds the color picker sheet last created by showColorPicker so pheadsYourselves can dismiss
     * it; it stays null until the picker is first opened.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet;
    private ListView verseList;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final Analytics tracker = Analytics.INSTANCE;
    /**
     * Set to this in onCreate so the anonymous listeners can reach the LoaderManager.
     */
    private AppCompatActivity lifecycleOwner;
    private SharedPreferences prefs;
    /**
     * Paired with viewIds by index, so cursor column i is bound to view viewIds[i]: _id goes to
     * ver_id, texto to ver_texto, and libro to ver_book, which therefore starts out holding the
     * book number.
     */
    String[] columns = new String[]{"_id","texto", "numero", "capitulo", "libro", "mark"};
    int[] viewIds = new int[]{R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};
    private String version;
    /**
     * Read once in onCreate. A value of 0 keeps the layout's text sizes; any positive value sets
     * the verse text to that size and the labels two sp larger.
     */
    private int fontSize;
    /**
     * Background of an unmarked row; onCreateContextMenu compares a row's background with it to
     * pick the mark menu title.
     */
    private int darkGrayColor;
    /**
     * Drawn in place of a stored mark of 1 when getView colors the block.
     */
    private int markColor;
    private TextView toolbarTitle;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after the back handling finishes the activity, so the slide pair becomes its exit
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every value below comes from the pressed row's views, not from the cursor, so it depends
        // on getView having already rewritten them; the book view then holds the formatted name,
        // with the block prefix if the row is marked.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        RelativeLayout row = (RelativeLayout) info.targetView;

        TextView idTextView = row.findViewById(R.id.ver_id);
        TextView verseNumView = row.findViewById(R.id.ver_num);
        TextView verseTextView = row.findViewById(R.id.ver_texto);
        TextView verseChapView = row.findViewById(R.id.ver_chap);
        TextView verseBookView = row.findViewById(R.id.ver_book);
        TextView verseMarkView = row.findViewById(R.id.ver_mark);

        String idString = String.valueOf(idTextView.getText());
        String verseNum = String.valueOf(verseNumView.getText());
        String chapNum = String.valueOf(verseChapView.getText());
        String verseString = String.valueOf(verseTextView.getText());
        String bookNum = String.valueOf(verseBookView.getText());
        String markValue = String.valueOf(verseMarkView.getText());

        // Marked rows show a colored block before the book name, and here it is swapped for a
        // cross so the shared text carries no block glyph.
        bookNum = bookNum.replace("█","✝");

        // The first line joins book, chapter and verse; the chapter view already ends in a colon,
        // so book "John", chapter "3:" and verse "16" give "John 3:16". Then come the quoted
        // verse, the app title and a store link built from the package name.
        String verseShareStr = bookNum + " " + chapNum + verseNum + "\n\n\"" + verseString + "\"" + "\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId())
        {
            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT,verseShareStr);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,getResources().getString(R.string.share)));
                return true;
            // Sends straight to one messaging app's package; onCreateContextMenu shows this item
            // only when that app is found installed.
            case R.id.whats:
                Intent sendIntentWhats = new Intent();
                sendIntentWhats.setAction(Intent.ACTION_SEND);
                sendIntentWhats.setPackage("com.whatsapp");
                sendIntentWhats.putExtra(Intent.EXTRA_TEXT,verseShareStr);
                sendIntentWhats.setType("text/plain");
                startActivity(sendIntentWhats);
                return true;
            case R.id.fav:
                // The boolean returned by toggleFavorite picks the message: true shows the added
                // text and false the removed text. The restart then rebuilds the list.
                if(highlightStore.toggleFavorite(idString))
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.fav_ok)),"SHORT");
                else
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.fav_ok_del)),"SHORT");
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112,null,this);
                return true;
            case R.id.mark:
                // The cast needs the row background to be a ColorDrawable; its color is the
                // starting point of the fade back to dark gray.
                int currentColor = ((ColorDrawable) row.getBackground()).getColor();
                // A mark of "0" means the verse is unmarked, so the picker opens; any other value
                // resets the mark to 0 and fades the row to dark gray.
                if(markValue.equals("0"))
                    showColorPicker(idString,position);
                else {
                    highlightStore.setMark(idString, 0);
                    appUtils.animateBackground(context,row,currentColor,darkGrayColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok_del)),"SHORT");
                }
                // The restart also runs when only the picker was opened; pheadsYourselves restarts
                // the loader again once a color is chosen.
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112,null,this);
                return true;
            case R.id.note:
                // parseInt throws if the hidden id view does not hold an integer.
                noteDialog.show(Integer.parseInt(idString));
                return true;
            case R.id.copy:
                // This is the android.text ClipboardManager, whose setText stores plain text; when
                // the service is missing, nothing is copied and no message appears.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(verseShareStr);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.copy_ok)),"SHORT");
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initLoader runs before the adapter and loadingContainer exist, and onLoadFinished uses
        // both, so this relies on results arriving after this method returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anointed_manasseh);
        context = this;
        lifecycleOwner = this;

        appUtils.setupWindow(DeclareListened.this, getWindow());

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            // The default title is turned off and a custom view is put in so that toolbarTitle can
            // be filled in below.
            ab.setDisplayShowTitleEnabled(false);
            @SuppressLint("InflateParams") View titleView = LayoutInflater.from(this)
                    .inflate(R.layout.brothers_received, null);

            toolbarTitle = titleView.findViewById(R.id.toolbar_title);
            ab.setCustomView(titleView);
            ab.setDisplayShowCustomEnabled(true);
        }


        if(tracker!=null){
            tracker.trackScreen(DeclareListened.this,"Highlighted");
        }
        toolbarTitle.setText(getResources().getString(R.string.highlighted));

        // The same preferences file carries the color picker handoff keys that showColorPicker
        // writes.
        prefs = getSharedPreferences("BiblePreferences",MODE_PRIVATE);
        version = appUtils.getBibleVersion(context);
        // A missing key gives 0, which getView treats as keeping the layout sizes.
        fontSize = prefs.getInt("fontSize",0);

        LoaderManager.getInstance(this).initLoader(112,null,this);

        darkGrayColor = getResources().getColor(R.color.colorDarkGray);
        markColor = getResources().getColor(R.color.colorMark);

        highlightStore = new BibleDatabase(this);
        highlightStore.open();

        verseList = findViewById(R.id.versiculosList);

        // Full-screen spinner shown until the loader delivers the verses
        loadingContainer = new RelativeLayout(this);
        loadingContainer.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new android.view.ViewGroup.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same ProgressBar is made the list's empty view and is then placed inside
        // loadingContainer, which covers the content until the first load finishes.
        verseList.setEmptyView(progressBar);
        // Centers the spinner at 100 by 100 pixels; addView uses these params in place of the
        // match-parent ones set above.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100,100);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.addView(progressBar,relativeParams);
        ViewGroup vg = findViewById(android.R.id.content);
        vg.addView(loadingContainer);

        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.highlighted));
        headerTextView.setTextSize(34);
        headerTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        headerTextView.setPadding(appUtils.dpToPx(context,15),appUtils.dpToPx(context,15),0,appUtils.dpToPx(context,15));
        headerTextView.setGravity(Gravity.START);

        // A TextView with no parent yet returns null here, so the else branch normally builds the
        // AbsListView params that a ListView header needs.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams)headerTextView.getLayoutParams();
        if(lp!=null) {
            lp.width = AbsListView.LayoutParams.MATCH_PARENT;
            lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
        }else
            lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            );

        headerTextView.setLayoutParams(lp);
        // Added as a header that cannot be selected. List positions count it, so the first verse
        // is at position 1; showColorPicker stores these list positions and getViewByPosition
        // later uses them on the same list.
        verseList.addHeaderView(headerTextView, null, false);


        // The superclass binds columns to views; the override then rewrites the bound text and
        // attaches the row listeners.
        adapter = new VerseCursorAdapter(this, R.layout.saying_stones, null, columns, viewIds, 0){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View fila = super.getView(position, convertView, parent);

                verseIdView = fila.findViewById(R.id.ver_id);
                verseTextView = fila.findViewById(R.id.ver_texto);
                verseNumView = fila.findViewById(R.id.ver_num);
                markView = fila.findViewById(R.id.ver_mark);
                chapterView = fila.findViewById(R.id.ver_chap);
                bookView = fila.findViewById(R.id.ver_book);
                bookIdView = fila.findViewById(R.id.book_id);
                ImageView contextMenu = fila.findViewById(R.id.ver_menu);


                // At this point ver_book holds the libro number. It is parsed, looked up as a name
                // and replaced, and bookIdView keeps the number for the click handler.
                int bookId = Integer.parseInt(bookView.getText().toString());
                String bookName = highlightStore.getBookName(bookId);
                String chap = chapterView.getText().toString();
                String bookFormatted = appUtils.formatText(bookName,version);
                String fullVerse = appUtils.formatText(verseTextView.getText().toString(),version);
                String markCheck = String.valueOf(markView.getText());
                // A stored mark is 0, 1, or a color saved by pheadsYourselves; 1 becomes
                // markColor, and any other nonzero value is used as the color as it is.
                int rowColor = Integer.parseInt(markCheck);
                if(rowColor == 1)
                    rowColor = markColor;

                bookIdView.setText(bookView.getText().toString());
                verseTextView.setText(Html.fromHtml(fullVerse));
                bookView.setTypeface(Typeface.DEFAULT);
                // Marked rows get a block character in rowColor before the name; the click handler
                // strips this prefix and the share text swaps it out.
                if(!markCheck.equals("0"))
                    bookView.setText(appUtils.colorize("█ " + bookFormatted,"█",rowColor));
                else
                    bookView.setText(bookFormatted);
                // The colon is added here, which is why the click handler pulls out the digits and
                // the share text puts no separator between chapter and verse.
                chapterView.setText(chap.concat(":"));


                verseTextSp = verseTextView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSp = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // The labels are 2 sp larger than the verse text; fontSize 16 gives 18 sp for
                // book, chapter and verse number and 16 sp for the text.
                if(fontSize>0){
                    bookView.setTextSize(fontSize+2);
                    chapterView.setTextSize(fontSize+2);
                    verseNumView.setTextSize(fontSize+2);
                    verseTextView.setTextSize(fontSize);
                }

                // The listener is replaced on every bind, so a recycled row always opens the verse
                // it currently shows.
                fila.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(final View fila) {
                        TextView verseNumView = fila.findViewById(R.id.ver_num);
                        TextView bookView = fila.findViewById(R.id.ver_book);
                        TextView chapterView = fila.findViewById(R.id.ver_chap);
                        TextView bookIdView = fila.findViewById(R.id.book_id);

                        String bookName = bookView.getText().toString();
                        // extractNumber drops the added colon before parsing; "3:" gives 3.
                        int chap = Integer.parseInt(appUtils.extractNumber(chapterView.getText().toString()));
                        int book = Integer.parseInt(bookIdView.getText().toString());
                        int verse = Integer.parseInt(verseNumView.getText().toString());
                        final int chapterCount = highlightStore.getChapterCount(book);
                        // Removes the "█ " prefix so the chapter screen gets the plain book name.
                        appUtils.openChapter(context,bookName.replace("█ ",""),chap,book,verse,chapterCount,0);
                    }
                });

                contextMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        // The request from the icon reaches the registered list, which supplies
                        // the row's AdapterContextMenuInfo, so the menu is the same as for a long
                        // press.
                        openContextMenu(v);
                    }
                });


                return fila;
            }
        };



        verseList.setAdapter(adapter);
        // Registration is what lets a long press or an icon request build the
        // AdapterContextMenuInfo that both context menu methods cast and read.
        registerForContextMenu(verseList);

        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> arg0, View view, int posicion, long id) {
                RelativeLayout llItem = view.findViewById(R.id.ver_holder);

                TextView verseIdView = llItem.findViewById(R.id.ver_id);
                view.setSelected(true);
                LoaderManager.getInstance(lifecycleOwner).restartLoader(112,null,DeclareListened.this);
            }});


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Adjusts the inflated menu for the pressed row: listen is always hidden, the messaging
        // item follows the install check, and the favorite and mark titles change with the row's
        // state.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feet_fortified, menu);
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem listenItem = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        RelativeLayout row = (RelativeLayout) info.targetView;
        TextView idTextView = row.findViewById(R.id.ver_id);

        String idString = String.valueOf(idTextView.getText());
        listenItem.setVisible(false);
        if(appUtils.isWhatsAppInstalled(context))
            whatsItem.setVisible(true);
        else
            whatsItem.setVisible(false);

        if(highlightStore.isFavorite(idString)){
            favItem.setTitle(getResources().getText(R.string.fav_del));
        }
        // The mark title comes from the row's current background, not from the stored mark: dark
        // gray offers marking, and any other color offers removal.
        int currentColor = ((ColorDrawable) row.getBackground()).getColor();
        if(currentColor == darkGrayColor)
            markItem.setTitle(getResources().getText(R.string.mark));
        else
            markItem.setTitle(getResources().getText(R.string.mark_del));
    }

    @Override
    public void onDestroy() {
        // Matches the open call in onCreate.
        highlightStore.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if(item.getItemId()==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onResume() {
        super.onResume();
        // Resets ExtraData to an empty string every time this screen comes back to the foreground.
        prefs.edit().putString("ExtraData", "").apply();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    // onClick handler of the color buttons in the color picker sheet
    public void pheadsYourselves(View v){

        // Reads the verse chosen in showColorPicker; if the keys were never written, the defaults
        // are id "1" and position 0.
        String verseId = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // The stored position counts the header, as the context menu supplied it; this is the row
        // whose background fades.
        View verseRow = appUtils.getViewByPosition(position,verseList);

        int grayColor = getResources().getColor(R.color.hwithoutEshcol);
        int violetColor = getResources().getColor(R.color.esunshineDesire);
        int brownColor = getResources().getColor(R.color.frevealedContain);
        int skyBlueColor = getResources().getColor(R.color.dfamiliesEarth);
        int greenColor = getResources().getColor(R.color.vdisobediencePraise);
        int pinkColor = getResources().getColor(R.color.umountainWhich);
        int yellowColor = getResources().getColor(R.color.cfriendsFinished);
        int blueColor = getResources().getColor(R.color.pserveLingered);
        int orangeColor = getResources().getColor(R.color.jpriestsBrother);
        int marineBlueColor = getResources().getColor(R.color.jissacharProvide);

        // In each color case the color itself is stored as the mark. On success the row fades from
        // dark gray to that color and a message appears; otherwise it fades back to dark gray with
        // no message.
        switch (v.getId()){
            case R.id.gray:
                if(highlightStore.setMark(verseId,grayColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,grayColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,grayColor,darkGrayColor,300,0);
                break;
            case R.id.green:
                if(highlightStore.setMark(verseId,greenColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,greenColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,greenColor,darkGrayColor,300,0);
                break;
            case R.id.yellow:
                if(highlightStore.setMark(verseId,yellowColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,yellowColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,yellowColor,darkGrayColor,300,0);
                break;
            case R.id.blue:
                if(highlightStore.setMark(verseId,blueColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,blueColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,blueColor,darkGrayColor,300,0);
                break;
            case R.id.orange:
                if(highlightStore.setMark(verseId,orangeColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,orangeColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,orangeColor,darkGrayColor,300,0);
                break;
            case R.id.violet:
                if(highlightStore.setMark(verseId,violetColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,violetColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,violetColor,darkGrayColor,300,0);
                break;
            case R.id.brown:
                if(highlightStore.setMark(verseId,brownColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,brownColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,brownColor,darkGrayColor,300,0);
                break;
            case R.id.skyblue:
                if(highlightStore.setMark(verseId,skyBlueColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,skyBlueColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,skyBlueColor,darkGrayColor,300,0);
                break;
            case R.id.pink:
                if(highlightStore.setMark(verseId,pinkColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,pinkColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,pinkColor,darkGrayColor,300,0);
                break;
            case R.id.marineblue:
                if(highlightStore.setMark(verseId,marineBlueColor)) {
                    appUtils.animateBackground(context,verseRow,darkGrayColor,marineBlueColor,300,0);
                    appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.mark_ok)),"SHORT");
                } else
                    appUtils.animateBackground(context,verseRow,marineBlueColor,darkGrayColor,300,0);
                break;
            default:
                break;
        }
        v.setSelected(true);

        // The reload redraws every row from the stored marks, and the sheet is then closed if one
        // was shown.
        LoaderManager.getInstance(lifecycleOwner).restartLoader(112,null,this);
        if(bottomSheet !=null)
            bottomSheet.dismiss();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hides the overlay and gives the cursor to the adapter; swapCursor does not close the old
        // cursor, and the loader keeps managing it.
        loadingContainer.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
        // An empty result produces a long message telling the user there is nothing to show.
        if(data.getCount() == 0){
            appUtils.showSnackbar(context,findViewById(android.R.id.content),String.valueOf(getResources().getText(R.string.highlighted_empty)),"LONG");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = VersesTable.CONTENT_URI;
        // A null projection, selection and sort order ask the provider for all of its rows and
        // columns for this URI; the names in columns must be among them for binding to work.
        return new CursorLoader(this,uri,null,null,null,null);
    }

    // Remembers the chosen verse and opens the color picker sheet
    public void showColorPicker(String id, int position){

        // The id and position go through preferences because the color buttons call
        // pheadsYourselves with only the clicked view.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", id);
        editor.putInt("ver_position_color", position);
        editor.apply();
        View view = getLayoutInflater().inflate(R.layout.devour_sprinkle, null);
        // Each call creates a new sheet and keeps it in bottomSheet so a color tap can dismiss it.
        bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }
}
