/*
 * Shows a grid of wallpaper thumbnails for a category picked in a navigation drawer, behind a
 * one-time consent dialog. onCreate reads a stored flag: at 0 it shows the dialog, whose agree
 * button stores 1 and calls upDate; otherwise upDate runs at once. upDate hooks up the drawer,
 * starts loading the menu item marked checked, reads display metrics and makes grid taps open
 * ActivitySecond. LoadWallpapersTask fetches an XML list, collects the category's image links and
 * passes them through gridSetItems to ImageAdapter, which loads square thumbnails with Picasso.
 */
package com.project.user.wallpapersrussia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends AppCompatActivity {

    SharedPreferences mypref;
    /**
     * Preference file and key for the consent flag: 0, the default when nothing is stored, means
     * not yet agreed, and 1 means agreed.
     */
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PERMISSION  = "mypermission";

    /**
     * True while the consent dialog is showing; both of its buttons reset it.
     */
    public boolean alert_dialog = true;

    public ProgressBar myprogress;
    private DrawerLayout mDrawerLayout;
    PermissionDialog dialog;
    int numColumns;
    DisplayMetrics metrics;
    private int permission = 0;
    /**
     * Created by the first load that returns links and reused afterwards, with only its list
     * replaced.
     */
    private ImageAdapter imageAdapter = null;
    private boolean dialogQuestion=false;



    GridView gridview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {

            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                });
                alert_dialog = false;
            }
        }

        // Nothing is loaded until the user has agreed; upDate runs only from here or from the
        // dialog's agree button.
        permission = loadPreferences();
        if(permission == 0)
            AlertPermission();
        else {
            upDate();
        }
    }

    public void upDate(){
        //навигация
        NavigationView navigationView = findViewById(R.id.navigationView);
        if (navigationView != null)
            setupDrawerContent(navigationView);
        Resources res = getResources();
        try {
            XmlResourceParser xpp = res.getXml(R.menu.navigation_item);
            // The first next() moves past the start of the document, then the loop walks every
            // event until END_DOCUMENT.
            xpp.next();
            int eventType = xpp.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if(eventType == XmlResourceParser.START_TAG) {
                    if (xpp.getName().equals("item")) {
                        boolean check = xpp.getAttributeBooleanValue("http://schemas.android.com/apk/res/android","checked", false);
                        // Only the first item marked android:checked is loaded, and break ends the
                        // scan; with none marked, the grid stays empty until a drawer item is
                        // picked.
                        if (check) {
                            String itemName = xpp.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
                            // Starts the load before gridview and metrics are set further down;
                            // this works because onPostExecute is posted to the main thread and
                            // cannot run before upDate returns.
                            getWallpapers(itemName);
                            break;
                        }
                    }
                }
                eventType = xpp.next();
            }
            xpp.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Ошибка чтения категорий", Toast.LENGTH_SHORT).show();
        }

        //конец навигации

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.openDrawer(GravityCompat.START); //Automatic open "DrawerLayout" in main window

        Display display = getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        gridview = findViewById(R.id.grid_view);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Intent intent;
                // The whole link list goes along with the tapped position; imageAdapter is set by
                // then, since cells exist only after gridSetItems has created it.
                intent = new Intent(MainActivity.this, ActivitySecond.class);
                intent.putExtra("position", position);
                intent.putExtra("imageIDs", imageAdapter.wallpapersList);
                startActivity(intent);
            }
        });

    }

    /**
     * The dialog cannot be cancelled, so it stays until one of its buttons is pressed; its text is
     * a page loaded into a WebView from the address in a string resource.
     */
    public void AlertPermission () {

            alert_dialog = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme); // создаем диалоговое строение. Параметр R.style.MyDialogTheme служит дополнительным оформлением диалогового окна.
            alert.setTitle(getString(R.string.permission_dialog_title));// заголовок диалогового окна
            WebView wv = new WebView(this);
            wv.loadUrl(getString(R.string.permission_dialog_message));
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the link in the same view and returning true keeps navigation inside
                    // the dialog instead of handing it to another app.
                    view.loadUrl(url);

                    return true;
                }
            });
            alert.setView(wv); // присвоение веб_вью
            alert.setCancelable(false);
            String positiveText = getString(R.string.agree);
            alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //если нажата кнопка согласиться!
                    permission = 1; //положительный ответ
                    // Stored before upDate so the dialog is skipped on later launches.
                    savePreferences(permission);
                    upDate();
                    alert_dialog = false;
                }
            });
            String negativeText = getString(R.string.disagree);
            alert.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onClick(DialogInterface dialog, int which) {
                    //если нажата кнопка "Несогласен"
                    alert_dialog = false;
                    // Closes this activity and those below it in the task with the same affinity;
                    // the annotation only marks the API level the call needs.
                    finishAffinity();
                }
            });

            AlertDialog dialog = alert.create(); // создаем окно
            dialog.show(); // открываем диалоговое окно
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //Это метод для того, чтобы сохранить данные
    void savePreferences(int permission) {
        mypref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor ed = mypref.edit();
        ed.putInt(APP_PERMISSION, permission);
        // commit writes synchronously, so the flag is stored before upDate starts loading.
        ed.commit();
    }

    //Это метод для загрузки данных
    public int loadPreferences() {
        mypref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        // A missing key yields 0, so a first launch always shows the consent dialog.
        return mypref.getInt(APP_PERMISSION, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_contact_us:
                // Opens a chooser for a prefilled mail, then finish closes this screen; break
                // leads on to the default handling below.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                String[] recipients = new String[]{"support@mail.example", ""};
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wallpapers Russia");
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // задаем картинки
    public void gridSetItems(ArrayList<String> images) {
        // The first call creates the adapter with this list; later calls hand the new list to
        // setItems. The progress bar that getWallpapers showed ends up hidden when this returns.
        if (imageAdapter == null) {
            // создаем адаптер
            imageAdapter = new ImageAdapter(this, images);
            // задаем адаптер grid-у
            gridview.setAdapter(imageAdapter);
        }

        myprogress = findViewById(R.id.progressBar3); //находим прогрессбар
        myprogress.setVisibility(View.VISIBLE);
        imageAdapter.setItems(images);
        myprogress.setVisibility(View.INVISIBLE);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        // Checking the item and loading its title as the category keeps the
                        // highlight, the grid and the toolbar title in step.
                        getWallpapers(menuItem.getTitle().toString());
                        mDrawerLayout.closeDrawers();

                        setTitle(menuItem.getTitle().toString());
                        return true;
                    }
                });
    }

    /**
     * Being an inner class, it reads the activity's gridview, metrics and numColumns, so gridview
     * and metrics must be set before the first getView.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context mContext;
        private ArrayList<String> wallpapersList;

        public ImageAdapter(Context c, ArrayList<String> wp) {
            mContext = c;
            wallpapersList = wp;
            inflater = LayoutInflater.from(mContext);
        }

        /**
         * Keeps the given list itself, not a copy; notifyDataSetChanged makes the grid request its
         * views again.
         */
        private void setItems(ArrayList<String> wpList) {
            wallpapersList = wpList;
            notifyDataSetChanged();
        }

        public int getCount() {
            return wallpapersList.size();
        }

        public Object getItem(int position) {
             return mList[position];
        }

        public long getItemId(int position) {
            return 0;
        }

        private Integer[] mList;
        // создаем View для каждой картинки
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the grid offers one instead of creating a new ImageView.
            ImageView imageView;

            if (convertView == null) {
                imageView = new ImageView(mContext);
            } else {
                imageView = (ImageView) convertView;
            }

            numColumns = gridview.getNumColumns();

            String fileName = URLUtil.guessFileName(wallpapersList.get(position), null, null);
            String fileURL = URLUtil.guessUrl(wallpapersList.get(position));
            // Builds the thumbnail address by prefixing the file name found in the URL, so
            // .../img/sea.jpg becomes .../img/thumb_sea.jpg.
            fileURL = fileURL.replace(fileName, "thumb_" + fileName);
            System.out.println("Грузим картинку " + fileURL);
            // into() cancels any earlier request for the same ImageView, so a recycled cell shows
            // no stale image. The side is screen width over column count, e.g. 1080 px and 3
            // columns give 360x360, and centerCrop fills that square without distortion.
            Picasso.with(MainActivity.this)
                    .load(fileURL)
                    .placeholder(R.raw.placeholder_alfa)
                    .error(R.raw.big_problem)
                    .noFade()
                    .resize(metrics.widthPixels / numColumns, metrics.widthPixels / numColumns)
                    .centerCrop()
                    .into(imageView);
            // into() returns once the request is queued; the image arrives later.
            System.out.println("Картинка загружена!");
            // The fixed minimum size keeps the cell square while the placeholder is showing.
            imageView.setMinimumWidth(metrics.widthPixels / numColumns);
            imageView.setMinimumHeight(metrics.widthPixels / numColumns);

            return imageView;
        }
    }


    // метод получения обоев из интернета
    private String getWallpapers(String catName) {
        // Shows the progress bar and starts a new task each time, since an AsyncTask instance runs
        // only once; the results arrive later in onPostExecute.
        myprogress = findViewById(R.id.progressBar3); //находим прогрессбар
        myprogress.setVisibility(View.VISIBLE);

        new LoadWallpapersTask().execute(catName);
        return null;
    }

    public class LoadWallpapersTask extends AsyncTask<String, Void, String> {
        /**
         * Filled on the background thread and read in onPostExecute on the main thread after
         * doInBackground has finished.
         */
        public ArrayList<String> images = new ArrayList<String>();

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs = getSharedPreferences("server_settings", Context.MODE_PRIVATE);
            // The address can be overridden through the server_settings preferences; otherwise the
            // built-in default is used.
            String serverAddress = prefs.getString("serverAddress", "http://server.example/index.php");
            HttpURLConnection conn = null;
            try {
                URL url = new URL(serverAddress);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(7000);
                conn.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Entity references stay as nodes instead of being expanded into the parsed text.
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(conn.getInputStream());
                Element rootElement = doc.getDocumentElement();
                // Expects category elements with a name attribute, each holding child elements
                // whose link attribute is an image URL. Names are compared exactly with the drawer
                // title, and links from every matching category are appended.
                NodeList categoriesNodes = rootElement.getElementsByTagName("category");
                for (int i = 0; i < categoriesNodes.getLength(); i++) {
                    NamedNodeMap attrCategory = categoriesNodes.item(i).getAttributes();
                    Node categoryNode = attrCategory.getNamedItem("name");
                    if (categoryNode.getTextContent().equals(params[0])) {
                        NodeList wallpapersNode = categoriesNodes.item(i).getChildNodes();
                        // Every child element must have a "link" attribute. Text nodes, such as
                        // whitespace between tags, are skipped.
                        for (int j = 0; j < wallpapersNode.getLength(); j++) {
                            if (wallpapersNode.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                            NamedNodeMap attrImage = wallpapersNode.item(j).getAttributes();
                            Node imageNode = attrImage.getNamedItem("link");
                            images.add(imageNode.getTextContent());
                        }
                    }
                }
                    reader.close();
            } catch (Exception e) {
                // Any exception, such as a timeout or a category without a name, ends parsing but
                // keeps the links already collected; an empty list is reported by onPostExecute.
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }
            // The outcome travels in images, not in this result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty list covers both a failed request and a category with no links, and both
            // show the same toast.
            if (images.size() == 0) {
                myprogress.setVisibility(View.INVISIBLE);
                Toast.makeText(MainActivity.this, R.string.error_internet, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Guarded so that an exception while filling the grid shows the error toast.
                    gridSetItems(images); // обновляем адаптер
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, R.string.error_internet, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
