/*
 * Shows the user's favorite verses in a list fed by a CursorLoader over
 * FavoritesTable.CONTENT_URI, and lets each row be opened, copied, shared, favorited, color-marked
 * or annotated. onCreate builds the toolbar, a loading overlay, a list header and a
 * VerseCursorAdapter whose getView turns each row's raw cursor values into display text and a
 * background color. onLoadFinished hides the overlay and swaps the cursor in. Context-menu actions
 * read the row's values back out of its TextViews, write through the BibleDatabase opened in
 * onCreate and closed in onDestroy, and restart loader 112 so the list is queried again. Color
 * marking takes two steps: showMarkSheet stores the verse id and list position in
 * SharedPreferences and opens a bottom sheet, then pheadsYourselves, called from the sheet's color
 * buttons, reads both back and stores the chosen color.
 */
package renbevia.bible.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
 * Every initLoader and restartLoader call in this activity uses loader id 112, so each restart
 * re-runs the same favorites query through the callbacks below.
 */
public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set to this activity in onCreate and passed to the AppUtils helpers that need a Context.
     */
    public Context context;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils utils = AppUtils.INSTANCE;
    // Configuração
    private SharedPreferences prefs;
    /**
     * Recomputed on every getView call as the row's current pixel text size divided by the
     * display's scaledDensity, giving a value in sp.
     */
    private float verseTextSp;
    private float bookTextSp;
    /**
     * Read from the "fontSize" preference with a default of 0. At 0 the rows keep their layout
     * text sizes; above 0 it sets the verse size, and book, chapter and number get it plus 2.
     */
    private int fontSize;
    /**
     * Same object as this activity, kept so LoaderManager.getInstance can be called from anonymous
     * listeners where "this" means the listener.
     */
    private AppCompatActivity loaderOwner;
    // Tela de carregamento
    private RelativeLayout loadingLayout;
    // Cores
    private int whiteColor;
    /**
     * Background for rows whose mark column holds 1. Rows holding 0 get whiteColor, and any other
     * stored value is used as the color itself.
     */
    private int markColor;
    // Banco de dados para favoritos e cores marcadas
    private BibleDatabase verseDb;
    // Note Editor
    private NoteEditor noteEditor = new NoteEditor(this);
    // Versículos no cursor
    private ListView versesList;
    private VerseCursorAdapter adapter;
    /**
     * These row views are reassigned on every getView call, so between calls they point at the
     * last row bound, not at any selected row.
     */
    private TextView verseIdText;
    private TextView verseText;
    private TextView verseNumText;
    private TextView chapterText;
    private TextView bookText;
    private TextView bookIdText;
    // Versão da Bíblia
    private String versionId;
    // BottomSheet de marcação
    private com.google.android.material.bottomsheet.BottomSheetDialog markSheet;
    // Título custom na Toolbar
    private TextView toolbarTitle;
    private TextView markText;
    // String Projection
    String[] projection = new String[]{"_id", "texto", "numero", "capitulo", "libro", "mark"};
    int[] viewIds = new int[]{R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};
    // Ao pressionar 'back'
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling to replace the close animation with a left-to-right
        // slide.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    // Menu de opções
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // targetView is the long-pressed or menu-button row. Its position counts the header view
        // added in onCreate, which is the same numbering getViewByPosition receives later through
        // showMarkSheet.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemPosition = info.position;
        RelativeLayout verseHolder = (RelativeLayout) info.targetView;
        TextView verseIdText = verseHolder.findViewById(R.id.ver_id);
        TextView verseNumText = verseHolder.findViewById(R.id.ver_num);
        TextView verseText = verseHolder.findViewById(R.id.ver_texto);
        TextView chapterText = verseHolder.findViewById(R.id.ver_chap);
        TextView bookText = verseHolder.findViewById(R.id.ver_book);
        TextView markText = verseHolder.findViewById(R.id.ver_mark);
        String verseId = String.valueOf(verseIdText.getText());
        String verseNum = String.valueOf(verseNumText.getText());
        String chapter = String.valueOf(chapterText.getText());
        String verseTxt = String.valueOf(verseText.getText());
        String book = String.valueOf(bookText.getText());
        String verseMark = String.valueOf(markText.getText());
        // The row's text views already hold display values here. Example: book "Genesis", chapter
        // "1:" (getView appended the colon) and number "3" give "✝ Genesis 1:3". The verse text
        // follows in quotes, then the app title and a store address built from the package name.
        String bookName = "✝ " + book;
        String txt = bookName + " " + chapter + verseNum + "\n\n\"" + verseTxt + "\"\n\n" + getResources().getString(R.string.title) + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();

        switch (item.getItemId()) {
            case R.id.copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // If the clipboard service is unavailable, nothing is copied and no snackbar
                // appears, but the item still counts as handled.
                if (clipboard != null) {
                    clipboard.setText(txt);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;
            case R.id.share:
                Intent send = new Intent();
                send.setAction(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                send.putExtra(Intent.EXTRA_TEXT, txt);
                send.setType("text/plain");
                Intent shareIntent = Intent.createChooser(send, getResources().getString(R.string.share));
                startActivity(shareIntent);
                return true;
            case R.id.whats:
                Intent whats = new Intent();
                whats.setAction(Intent.ACTION_SEND);
                // Limits the send intent to one app's package. The menu item is only visible when
                // utils.isWhatsAppInstalled reports the app present, so this branch is reached
                // only in that case.
                whats.setPackage("com.whatsapp");
                whats.putExtra(Intent.EXTRA_TEXT, txt);
                whats.setType("text/plain");
                startActivity(whats);
                return true;
            case R.id.fav:
                // A true result shows the fav_ok message and false shows fav_ok_del. The loader
                // restart that follows re-runs the favorites query so the list matches the
                // database.
                if (verseDb.toggleFavorite(verseId)) {
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.mark:
                // The cast depends on getView having set the row background with
                // setBackgroundColor, which produces a ColorDrawable. The current color is the
                // start point for the fade back to white.
                int verseColor = ((ColorDrawable) verseHolder.getBackground()).getColor();
                // A mark value of "0" means the row is unmarked, so the color sheet opens and the
                // database write waits for a color choice. Any other value is cleared to 0 at once
                // and the row fades to white.
                if (verseMark.equals("0")) {
                    showMarkSheet(verseId, itemPosition);
                } else {
                    verseDb.setMark(verseId, 0);
                    utils.animateBackground(context, verseHolder, verseColor, whiteColor,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // Runs in both branches, including the one that has only opened the sheet.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            case R.id.note:
                // Integer.parseInt throws NumberFormatException if the hidden id view does not
                // hold a plain integer.
                noteEditor.show(Integer.parseInt(verseId));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dont_yahwehs);
        context = this;
        // Both fields point at this activity; loaderOwner serves the anonymous listeners created
        // below.
        loaderOwner = this;
        // Configura a janela
        utils.setupWindow(this,getWindow());
        // Cria barra de título
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater mInflater = LayoutInflater.from(this);
            // The inflated custom toolbar supplies toolbarTitle, because the default title is
            // switched off just above.
            View mCustomView = mInflater.inflate(R.layout.brothers_received, null);
            toolbarTitle = mCustomView.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(mCustomView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Registra a tela
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }
        // Título personalizado na barra de título
        toolbarTitle.setText(getResources().getString(R.string.favorites));

        // Configuração
        prefs = getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // Obtém a versão da Bíblia
        versionId = utils.getBibleVersion(context);
        // Obtém o tamanho da fonte
        fontSize = prefs.getInt("fontSize", 0);
        // Inicia o loader
        LoaderManager.getInstance(this).initLoader(112, null, this);
        // Cores
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        // Banco de dados de versículos
        verseDb = new BibleDatabase(this);
        // This database stays open for the activity's lifetime and is closed in onDestroy. The
        // adapter, the menus and the mark handlers all go through it.
        verseDb.open();
        // Componentes da UI
        versesList = findViewById(R.id.versiculosList);

        // Tela de carregamento
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // These MATCH_PARENT params are replaced by the 100 by 100 centered params when the
        // spinner is added to the overlay below.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);

        // The same spinner is the list's empty view, so ListView toggles its visibility by whether
        // the adapter has rows.
        versesList.setEmptyView(progressBar);

        RelativeLayout.LayoutParams loadingLayoutParms = new RelativeLayout.LayoutParams(100, 100);
        loadingLayoutParms.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, loadingLayoutParms);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);

        
        // Cabeçalho da lista
        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.favorites));
        header.setTextSize(34f);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.setPadding(utils.dpToPx(context, 15), utils.dpToPx(context, 15), 0, utils.dpToPx(context, 15));
        header.setGravity(Gravity.START);
        // A newly created TextView has no layout params yet, so the else branch normally runs. A
        // ListView header needs AbsListView.LayoutParams.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(params);
        versesList.addHeaderView(header, null, false);

        // Cursor adapter
        adapter = new VerseCursorAdapter(FavoritesActivity.this, R.layout.saying_stones, null, projection, viewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call binds the raw cursor values listed in projection. The lines below
                // rewrite several of those views in place for display.
                View view = super.getView(position, convertView, parent);
                // Encontre os Views
                verseIdText = view.findViewById(R.id.ver_id);
                verseText = view.findViewById(R.id.ver_texto);
                verseNumText = view.findViewById(R.id.ver_num);
                markText = view.findViewById(R.id.ver_mark);
                chapterText = view.findViewById(R.id.ver_chap);
                bookText = view.findViewById(R.id.ver_book);
                bookIdText = view.findViewById(R.id.book_id);
                ImageView contextMenuButton = view.findViewById(R.id.ver_menu);
                // Obtém o nome do livro
                int bookPos = Integer.parseInt(bookText.getText().toString());
                String book = verseDb.getBookName(bookPos);
                String chapter = chapterText.getText().toString();

                // Formata os textos para a versão
                String bName = utils.formatText(book, versionId);
                String verse = utils.formatText(verseText.getText().toString(), versionId);
                String mark = String.valueOf(markText.getText());
                // Seta os valores
                bookIdText.setText(bookText.getText().toString());
                verseText.setText(Html.fromHtml(verse));
                bookText.setText(bName);
                // The trailing colon builds references such as "1:" followed by the verse number.
                // The click handler strips it again with extractNumber.
                chapterText.setText(chapter + ":");
                // Cor de fundo da marcação (1 usa a cor padrão de marcação)
                int rowColor = Integer.parseInt(mark);
                switch (Integer.parseInt(mark)) {
                    case 1:
                        rowColor = markColor;
                        break;
                }
                view.setBackgroundColor((mark.equals("0")) ? whiteColor : rowColor);
                // Tenha certeza que vamos trabalhar com SP para o tamanho do texto
                // Obtém o tamanho atual da fonte do texto
                verseTextSp = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSp = bookText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                // Aplica o tamanho da fonte para o cursor
                if (fontSize > 0) {
                    bookText.setTextSize(fontSize + 2);
                    chapterText.setTextSize(fontSize + 2);
                    verseNumText.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);
                }
                // Ao clicar no versículo
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView verseNumText = view.findViewById(R.id.ver_num);
                        TextView bookText = view.findViewById(R.id.ver_book);
                        TextView chapterText = view.findViewById(R.id.ver_chap);
                        TextView bookIdText = view.findViewById(R.id.book_id);
                        String book = bookText.getText().toString();
                        int chapter = Integer.parseInt(utils.extractNumber(chapterText.getText().toString()));
                        int bookId = Integer.parseInt(bookIdText.getText().toString());
                        int numVerse = Integer.parseInt(verseNumText.getText().toString());
                        int chapterCount = verseDb.getChapterCount(bookId);
                        // Opened as a plain entry, not as the daily verse (Daily 0).
                        utils.openChapter(context, book, chapter, bookId, numVerse, chapterCount, 0);
                    }
                });
                // Menu de contexto
                contextMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });
                return view;
            }
        };
        versesList.setAdapter(adapter);
        // Menu de contexto
        registerForContextMenu(versesList);
        // Ao clicar no item
        versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // Encontre os Views
                RelativeLayout verseHolder = view.findViewById(R.id.ver_holder);
                TextView verseIdText = verseHolder.findViewById(R.id.ver_id);
                view.setSelected(true);
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, FavoritesActivity.this);
            }
        });
    }
    // Cria o menu de contexto do versículo
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Inflates the verse menu, then adjusts it per row. The listen item is always hidden, the
        // messaging item is shown only when installed, and the favorite and mark titles switch to
        // their remove wording for favorited or colored rows.
        inflater.inflate(R.menu.feet_fortified, menu);
        // Muda o título dependendo se o versículo está no fav ou não
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem listenItem = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout verseHolder = (RelativeLayout) info.targetView;
        TextView verseIdText = verseHolder.findViewById(R.id.ver_id);
        String verseId = String.valueOf(verseIdText.getText());
        listenItem.setVisible(false);
        // Mostra ou oculta o WhatsApp
        if (utils.isWhatsAppInstalled(context)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }
        if (verseDb.isFavorite(verseId)) {
            favItem.setTitle(getResources().getText(R.string.fav_del));
        }
        // The mark title is chosen by the row's background and not by its mark value. A white
        // background gives the "mark" title and any other color gives "mark_del".
        int verseColor = ((ColorDrawable) verseHolder.getBackground()).getColor();
        int markTitle = R.string.mark_del;
        if (verseColor == whiteColor) {
            markTitle = R.string.mark;
        }
        markItem.setTitle(getResources().getText(markTitle));
    }
    @Override
    public void onDestroy() {
        // Closes the database opened in onCreate before the superclass teardown runs.
        verseDb.close();
        super.onDestroy();
    }
    // Método do botão <-
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar up arrow finishes the activity, and the item is still passed to the
            // superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    // Método retornado ao app
    @Override
    public void onResume() {
        super.onResume();
        // Limpa preferencia ExtraData
        prefs.edit()
                .putString("ExtraData", "")
                .apply();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    // Marcar versiculo
    public void pheadsYourselves(View colorButton) {
        // ID do versículo a ser marcado
        String verseId = prefs.getString("ver_id_color", "1");

        // Posição do item selecionado na lista
        int itemPosition = prefs.getInt("ver_position_color", 0);
        // Obtém o versículo
        View verseHolder = utils.getViewByPosition(itemPosition, versesList);
        // Cores da marcação de cor
        int gray = getResources().getColor(R.color.hwithoutEshcol);
        int blue = getResources().getColor(R.color.pserveLingered);
        int green = getResources().getColor(R.color.vdisobediencePraise);
        int skyBlue = getResources().getColor(R.color.dfamiliesEarth);
        int marineBlue = getResources().getColor(R.color.jissacharProvide);
        int pink = getResources().getColor(R.color.umountainWhich);
        int yellow = getResources().getColor(R.color.cfriendsFinished);
        int orange = getResources().getColor(R.color.jpriestsBrother);
        int violet = getResources().getColor(R.color.esunshineDesire);
        int brown = getResources().getColor(R.color.frevealedContain);
        // Obtém o ID do item clicado
        switch (colorButton.getId()) {
            // Each color case follows the same pattern: setMark stores the color, and on true the
            // row fades from white to that color with a confirmation. On false it fades from the
            // color back to white without a message.
            case R.id.gray:
                if (verseDb.setMark(verseId, gray)) {
                    utils.animateBackground(context, verseHolder, whiteColor, gray,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, gray, whiteColor,300, 0);
                }
                break;
            case R.id.blue:
                if (verseDb.setMark(verseId, blue)) {
                    utils.animateBackground(context, verseHolder, whiteColor, blue,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, blue, whiteColor,300, 0);
                }
                break;
            case R.id.green:
                if (verseDb.setMark(verseId, green)) {
                    utils.animateBackground(context, verseHolder, whiteColor, green,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, green, whiteColor,300, 0);
                }
                break;
            case R.id.yellow:
                if (verseDb.setMark(verseId, yellow)) {
                    utils.animateBackground(context, verseHolder, whiteColor, yellow,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, yellow, whiteColor,300, 0);
                }
                break;
            case R.id.orange:
                if (verseDb.setMark(verseId, orange)) {
                    utils.animateBackground(context, verseHolder, whiteColor, orange,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");

                } else {
                    utils.animateBackground(context, verseHolder, orange, whiteColor,300, 0);
                }
                break;
            case R.id.pink:
                if (verseDb.setMark(verseId, pink)) {
                    utils.animateBackground(context, verseHolder, whiteColor, pink,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, pink, whiteColor,300, 0);
                }
                break;
            case R.id.marineblue:
                if (verseDb.setMark(verseId, marineBlue)) {
                    utils.animateBackground(context, verseHolder, whiteColor, marineBlue,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, marineBlue, whiteColor,300, 0);
                }
                break;
            case R.id.brown:
                if (verseDb.setMark(verseId, brown)) {
                    utils.animateBackground(context, verseHolder, whiteColor, brown,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, brown, whiteColor,300, 0);
                }
                break;
            case R.id.violet:
                if (verseDb.setMark(verseId, violet)) {
                    utils.animateBackground(context, verseHolder, whiteColor, violet,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, violet, whiteColor,300, 0);
                }
                break;
            case R.id.skyblue:
                if (verseDb.setMark(verseId, skyBlue)) {
                    utils.animateBackground(context, verseHolder, whiteColor, skyBlue,300, 0);
                    utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    utils.animateBackground(context, verseHolder, skyBlue, whiteColor,300, 0);
                }
                break;
        }
        colorButton.setSelected(true);
        // Restarts the loader so rows are bound again with the newly stored mark.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
        // Null only if no sheet has been opened yet; otherwise this closes the sheet the button
        // belongs to.
        if (markSheet != null) {
            markSheet.dismiss();
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Uses the provider's default columns, filter and order. The returned cursor must contain
        // every column named in projection for the adapter to bind rows.
        Uri uri = FavoritesTable.CONTENT_URI;
        return new CursorLoader(this, uri, null, null, null, null);
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // INVISIBLE hides the overlay but keeps its space in the layout.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(cursor);
        // With no favorites the list stays empty and a long snackbar says so.
        if (cursor.getCount() == 0) {
            // Nenhum favorito salvo
            utils.showSnackbar(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }
    /**
     * Starts the first step of color marking. apply updates the in-memory preferences at once, so
     * pheadsYourselves reads these values even before the disk write finishes.
     */
    public void showMarkSheet(String verseId, int itemPosition) {
        // Salva o ID do versículo a ser marcado
        SharedPreferences.Editor editor = prefs.edit();
        // pheadsYourselves reads these two keys back, so their names must match there.
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", itemPosition);
        editor.apply();
        // Mostra a gaveta com as cores para marcação
        View bottomSheet = getLayoutInflater().inflate(R.layout.devour_sprinkle, null);
        // A new dialog is built on every call, and the field keeps the latest one so
        // pheadsYourselves can dismiss it.
        markSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        markSheet.setContentView(bottomSheet);
        markSheet.show();
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so it no longer reads from a cursor
        // the loader is releasing.
        adapter.swapCursor(null);
    }
}
