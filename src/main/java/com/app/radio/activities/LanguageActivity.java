/*
 * Lets the user pick a country from a searchable list and reports the pick back to the calling
 * screen. onCreate loads the entries and builds the list right away. The preselected row is the
 * stored "country" path if there is one, otherwise the device locale's country. When nothing is
 * stored, a background lookup fetches a country code over the network and, on success, rebuilds
 * the list on the UI thread with that code. A tap stores the entry's path, returns its name as the
 * result, finishes and calls Synchronisation.
 */
package com.app.radio.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.adapters.LanguagesAdapter;
import com.app.radio.sharing.Constant;
import com.app.radio.sharing.Language;
import com.app.radio.sharing.LanguageHelper;
import com.app.radio.sync.Synchronisation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LanguageActivity extends AppCompatActivity {

    /**
     * Full entry list loaded in onCreate. Search filtering only hands subsets to the adapter and
     * never changes this list, so an empty query can restore it.
     */
    ArrayList<Language> languages = new ArrayList<>();
    LanguagesAdapter languagesAdapter;

    /**
     * Callback for the network lookup. It receives the lowercased code and is only invoked on the
     * UI thread.
     */
    private interface FinCheckCountry {
        void changeCountry(String countryCode);
    }

    /**
     * Reads the whole response on a new thread, parses it as JSON and takes its "countryCode"
     * string. Only a non-empty code reaches the callback, through runOnUiThread, so view work
     * stays on the main thread. Any failure (network, malformed JSON, a missing key, a non-string
     * value) is printed and the callback never runs, which leaves the locale-based selection in
     * place.
     */
    private void checkCountryAsynchronously(FinCheckCountry countryBlock) {
        new Thread(() -> {
        try {
            StringBuilder response = new StringBuilder();
            URL url = new URL(Constant.INSTANCE.getCOUNTRY_LOOKUP_URL());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // readLine drops line breaks, so the lines are joined into one string before JSON
            // parsing. The 8192 is the reader's buffer size in characters.
            try (BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8192)) {
                String strLine = null;
                while ((strLine = input.readLine()) != null) {
                    response.append(strLine);
                }
            } finally {
                // Disconnecting in finally releases the connection even when reading throws.
                urlConnection.disconnect();
            }

            JSONObject json = new JSONObject(response.toString());
            String contryCode = (String) json.get("countryCode");

            if (contryCode.length() > 0){
                // Lowercased because countryForCode compares it against lowercased entry codes.
                runOnUiThread(() -> countryBlock.changeCountry(contryCode.toLowerCase()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }).start();
    }

    /**
     * Selection precedence: a stored "country" path wins, then the passed code, then the default
     * locale's country. Example: nothing stored, null code and locale country "FR" gives "fr",
     * matched against each entry's lowercased code. Each call builds a new adapter and click
     * listener, so the second call from the network lookup replaces the first list.
     */
    private void configureView(String countryCode) {
        SharedPreferences prefs = getSharedPreferences("selectedLanguage", MODE_PRIVATE);
        Language language = null;
        String country = prefs.getString("country", null);
        if (country == null) {
            if (countryCode == null) {
                // locale
                countryCode = Locale.getDefault().getCountry().toLowerCase();
                language = countryForCode(languages, countryCode);
            } else {

                language = countryForCode(languages, countryCode);
            }
        } else {
            language = countryForPath(languages, country);
        }

        RecyclerView recyclerView = findViewById(R.id.countriesRecycleView);
        recyclerView.setHasFixedSize(true);
        // A one-span grid lays rows out like a vertical list. It is typed as LinearLayoutManager
        // so scrollToPositionWithOffset can be called below.
        LinearLayoutManager manager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(manager);

        languagesAdapter = new LanguagesAdapter(LanguageActivity.this, languages);
        languagesAdapter.setSelectedLanguage(language);
        recyclerView.setAdapter(languagesAdapter);
        languagesAdapter.setRecycleViewClickListener((position, item) -> {
            Language selectedLanguage = (Language) item;
            // Saves the entry's path, not its name, under "country". That makes later launches
            // take the stored-path branch and skip the network lookup.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("country", selectedLanguage.path);
            editor.apply();

            Intent intent = new Intent();
            intent.putExtra("country", selectedLanguage.name);
            setResult(RESULT_OK, intent);

            // finish() only schedules the activity's end, so the synchronisation call after it
            // still runs.
            finish();
            startSynchronisation();
        });

        languagesAdapter.notifyDataSetChanged();
        // The selected entry always comes from languages, so indexOf finds it. The list scrolls so
        // that row sits 20 pixels below the top.
        manager.scrollToPositionWithOffset(languages.indexOf(language), 20);
    }

    /**
     * Linear scan that lowercases each entry's code but not the argument, so callers must pass a
     * lowercase code. With no match it falls back to the first entry. An empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    private Language countryForCode(ArrayList<Language> languages, String countryCode) {

        for (Language language: languages) {
            if (language.code.toLowerCase().equals(countryCode)) {
                return language;
            }
        }
        return languages.get(0);
    }

    /**
     * Same scan as countryForCode, but both sides are lowercased, so the stored path matches
     * case-insensitively. path must be non-null.
     */
    private Language countryForPath(ArrayList<Language> languages, String path) {

        for (Language language: languages) {
            if (language.path.toLowerCase().equals(path.toLowerCase())) {
                return language;
            }
        }
        return languages.get(0);
    }

    private void initSearchView(SearchView searchView) {
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(
                ((SearchManager)getSystemService(Context.SEARCH_SERVICE))
                        .getSearchableInfo(getComponentName()));
        searchView.setSuggestionsAdapter(null);
        searchView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
        // Whether focus is gained or lost, the search view is kept visible.
        searchView.setOnQueryTextFocusChangeListener((view, b) -> searchView.setVisibility(View.VISIBLE));
        // Returning false lets SearchView carry out its default close behaviour.
        searchView.setOnCloseListener(() -> false);

        // The hint is wrapped in a font tag so it renders in white.
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getResources().getString(R.string.search) + "</font>"));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to SearchView's default handling. Filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on every keystroke. Returning false does not consume the event.
                updateLanguagesFromQuery(s);
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller receives the default cancelled result.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The up arrow closes the screen like back, and the item is still passed on to super.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startSynchronisation() {

        // Reads the "path" key, defaulting to an empty string when it is absent.
        SharedPreferences prefs = getSharedPreferences("selectedLanguage", MODE_PRIVATE);
        String countryPath = prefs.getString("path", "");

        List<String> listCode = new ArrayList<>();
        listCode.add(countryPath);
        listCode.add("World");

        // Calls changeTimeTooZero on the shared Synchronisation instance with this activity as
        // context.
        Synchronisation.Companion.sharedInsance().changeTimeTooZero(LanguageActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        // The code assumes the theme supplies an action bar. A null here would throw on the next
        // line.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.select_your_country));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Must run before configureView, which reads languages both to choose the selection and to
        // build the adapter.
        languages = LanguageHelper.languages(this);
        configureView(null);

        SharedPreferences prefs = getSharedPreferences("selectedLanguage", MODE_PRIVATE);

        String country = prefs.getString("country", null);
        // Runs the network lookup only when the user has never chosen an entry. A successful
        // result rebuilds the view with the looked-up code.
        if (country == null) {
            checkCountryAsynchronously(countryCode -> LanguageActivity.this.configureView(countryCode));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        // Get the SearchView and set the searchable configuration
        // Assumes current activity is the searchable activity
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        initSearchView(searchView);

        return true;
    }

    /**
     * A null or empty query restores the full list. Otherwise entries are kept whose name or
     * nativeName contains the query, ignoring case. Example: "ind" keeps an entry named "India".
     * Because of the else-if, an entry matching both fields is added only once.
     */
    private void updateLanguagesFromQuery(String query) {
        ArrayList<Language> newLanguages = new ArrayList<>();

        if (query == null || query.length() == 0) {
            newLanguages = languages;
        } else {
            for (Language language: languages) {
                if (language.name != null && language.name.toLowerCase().contains(query.toLowerCase())) {
                    newLanguages.add(language);
                } else if (language.nativeName != null && language.nativeName.toLowerCase().contains(query.toLowerCase())) {
                    newLanguages.add(language);
                }
            }
        }

        // The adapter already exists here, because onCreate calls configureView before any menu or
        // search callback can fire.
        languagesAdapter.setLanguages(newLanguages);
        languagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard when leaving, but only if the layout contains a view with this
        // id.
        View v = findViewById(R.id.searchView);
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        super.onStop();
    }
}
