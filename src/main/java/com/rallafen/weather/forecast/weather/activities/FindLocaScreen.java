/*
 * Lets the user look up a place by name and pick one to add to their saved addresses. Typing is
 * debounced into a local lookup of earlier searches; an empty local result, the keyboard search
 * action or a tap on the recent-search label sends the query to the server instead. Server replies
 * are parsed, cached for later local lookups and listed if they answer the search still pending. A
 * ten-second timer falls back to a local lookup when the server does not answer. Picking a row
 * stores the address unless one with the same formatted text is already saved, then closes the
 * screen.
 */
package com.rallafen.weather.forecast.weather.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.models.Location.ResultSearch;
import com.rallafen.weather.forecast.weather.models.search.SearchAddress;
import com.rallafen.weather.forecast.weather.models.search.SearchAddressEntity;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.rallafen.weather.forecast.weather.weather.listener.BackPressListener;
import com.rallafen.weather.forecast.weather.adapter.AddressAdapter;
import com.rallafen.weather.forecast.weather.network.LatLngQuery;
import com.rallafen.weather.forecast.weather.network.LocationSource;
import com.rallafen.weather.forecast.weather.network.GeocodeRequest;
import com.realtimeforecast.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FindLocaScreen extends BaseActivity implements BackPressListener {
    private EditText et_search;
    private ListView lv_search;
    private ArrayList<Address> addresses = new ArrayList<>();
    private ImageView iv_close;
    private AddressAdapter addressAdapter;
    private TextView tv_recent_search_address;
    private io.reactivex.subjects.PublishSubject<String> searchSubject;
    private View containerSearch;
    private LinearLayout bannerBottom;
    private View progressBar;
    /**
     * Set by the layout listener from the height difference between the root view and the search
     * container; read by the close button and the delayed banner task.
     */
    private boolean visibleKeyboard = false;
    /**
     * Latest raw text of the search box, untrimmed; local results are shown only when their key
     * still equals it.
     */
    private String searchQuery = "";

    /**
     * Query sent to the server and not yet answered or timed out; empty when none is in flight.
     */
    private String pendingSearchQuery = "";

    /**
     * Creates the subject fed by onTextChanged; only the last text after a 400 ms pause in typing
     * reaches searchLocal, so each keystroke does not start a lookup.
     */
    private void bindSearchSubject() {
        searchSubject = io.reactivex.subjects.PublishSubject.create();
        // wait for typing to pause, then search locally on the main thread
        searchSubject.debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<String>() {
            @Override
            public void accept(String query) {
                if(query != null && !query.isEmpty())
                {
                    searchLocal(query);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.screen_find_location);
        initViews();
    }

    private void initViews() {
        containerSearch = findViewById(R.id.rtimecontainer_search);
        progressBar = findViewById(R.id.rtimeprogressBar);
        iv_close = findViewById(R.id.rtimeiv_close);
        tv_recent_search_address = findViewById(R.id.rtimetv_recent_address_searched);
        et_search = findViewById(R.id.rtimeet_search_location);
        lv_search = findViewById(R.id.rtimelv_search_location);
        bannerBottom = findViewById(R.id.rtimell_banner_bottom);
        // Hidden until a local lookup finds something, since it only offers a server search for
        // the current text.
        tv_recent_search_address.setVisibility(View.GONE);
        bindSearchSubject();

        registerKeyboardListener();

        // Close button acts in steps: clear non-empty text first, then on an empty box hide the
        // keyboard if it is shown, and only go back when neither applies.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (et_search.getText().toString().isEmpty()) {
                    if(visibleKeyboard) {
                        dismissLoading();
                        UtilsLib.hideKeyboard(FindLocaScreen.this, et_search);
                    }
                    else {
                        onBackPressed();
                    }
                } else {
                    et_search.setText("");
                }
            }

        });
        tv_recent_search_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_recent_search_address.setVisibility(View.GONE);
                dismissLoading();
                UtilsLib.hideKeyboard(FindLocaScreen.this, et_search);
                searchOnServer(et_search.getText().toString().trim());

            }
        });
        // Empty text clears the list at once without the debounce; any other text goes through the
        // subject.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                searchQuery = et_search.getText().toString();

                if (et_search.getText().toString().isEmpty()) {
                    tv_recent_search_address.setVisibility(View.GONE);

                    addresses.clear();
                    refreshAddressList();
                } else {
                    searchSubject.onNext(et_search.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed; returning false lets other
                // actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    tv_recent_search_address.setVisibility(View.GONE);
                    dismissLoading();
                    UtilsLib.hideKeyboard(FindLocaScreen.this, et_search);
                    searchOnServer(et_search.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        showBottomBanner();
    }

    /**
     * Layout passes are used to guess whether the soft keyboard is open, hiding the banner while
     * it is.
     */
    private void registerKeyboardListener() {
        containerSearch.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = containerSearch.getRootView().getHeight() - containerSearch.getHeight();
                // A difference above 200 pixels counts as the keyboard being open; smaller
                // differences count as closed.
                if (heightDiff > 200) {
                    visibleKeyboard = true;
                    bannerBottom.setVisibility(View.GONE);
                } else {
                    visibleKeyboard = false;
                    // Showing the banner is delayed 250 ms and checked again, so a quick
                    // closed-then-open sequence of layouts does not flash the banner.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!visibleKeyboard)
                                bannerBottom.setVisibility(View.VISIBLE);
                        }
                    }, 250);
                }
            }
        });
    }




    private void onBack() {
        finish();
    }


    /**
     * Builds a new adapter over the shared addresses list each time, so callers only mutate that
     * list and then call this.
     */
    public void refreshAddressList() {
        addressAdapter = new AddressAdapter(this, addresses,this);
        lv_search.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        lv_search.setVisibility(View.VISIBLE);
    }


    private Handler timeoutHandler;

    /**
     * Runs 10 s after the last server search; if that search is still pending it stops waiting,
     * hides the progress bar, runs a local lookup on the current trimmed text and clears the
     * pending query.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (serverSearchPending) {
                // timeout API server -> search local
                serverSearchPending = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                searchLocal(et_search.getText().toString().trim());
                pendingSearchQuery = "";
            }
        }
    };

    /**
     * Removing earlier callbacks first keeps one timer alive, timed from the most recent server
     * search; the handler is created on first use.
     */
    public void startSearchTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }


    /**
     * True from sending a server query until its reply arrives or the timeout fires; both paths
     * check it, so only the first of them updates the screen.
     */
    private boolean serverSearchPending = false;

    private void searchOnServer(String query) {
        // Without a network nothing is sent and no search is marked pending; the user only sees a
        // toast.
        if (!WeatherUtils.isNetworkAvailable(this)) {
            dismissLoading();
            Toast.makeText(this, getString(R.string.rtimenetwork_not_found), Toast.LENGTH_LONG).show();
            return;
        }
        pendingSearchQuery = query;
        progressBar.setVisibility(View.VISIBLE);
        serverSearchPending = true;
        DebugLog.loge("searchOnServer");
        // The query is also passed as the search text so the reply, in onLocationSuccess, can be
        // matched with pendingSearchQuery.
        new GeocodeRequest().execute(LatLngQuery.getSearchUrl(query), "SEARCH_ADDRESS", true,this, LocationSource.LOCATION_REQUEST,query);

        startSearchTimeout();
    }


    private void searchLocal(String query)
    {
        // Skips a local lookup for the query already waiting on the server.
        if(pendingSearchQuery.equals(query))
        {
            return;
        }
        DebugLog.loge("searchLocal");

        ApplicationModules.getInstants().searchLocal(this, query, (key, results) -> {
            // Drops results for text the user has since changed, so slow lookups cannot overwrite
            // newer ones.
            if(searchQuery.equals(key))
            {
                try {
                    addresses.clear();
                    // Lists at most 50 results: 73 matches show the first 50, 12 matches show all
                    // 12.
                    if (results.size() >= 50) {
                        addresses.addAll(new ArrayList<>(results.subList(0, 50)));
                    } else {
                        addresses.addAll(results);
                    }
                    refreshAddressList();
                    // No local match sends the same query to the server; any match offers the
                    // recent-search label instead.
                    if (addresses.isEmpty()) {
                        tv_recent_search_address.setVisibility(View.GONE);
                        searchOnServer(query);
                    } else {
                        tv_recent_search_address.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
                });
    }

    /**
     * Parses into a JsonObject and then maps it to ResultSearch with Gson; malformed content makes
     * it return null instead of throwing.
     */
    private ResultSearch parseSearchResult(String content) {
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            JsonObject jsonElement = gson.fromJson(content, JsonObject.class);
            ResultSearch resultSearch = gson.fromJson(jsonElement, new com.google.gson.reflect.TypeToken<ResultSearch>() {
            }.getType());
            return resultSearch;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Caches a server reply under the key WeatherUtils derives from the search text, so later
     * local lookups can find it; empty text or missing results save nothing.
     */
    private void saveSearchResult(String searchText, ResultSearch resultSearch) {
        if (searchText == null || searchText.isEmpty() || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = WeatherUtils.toSearchKey(searchText);

        List<SearchAddressEntity> searchAddressEntities = new ArrayList<>();
        // Each result is converted on its own; one that throws, for example when it lacks
        // geometry, is skipped and the rest are still saved.
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            try {
                Address address = resultSearch.getResults().get(i);
                SearchAddressEntity entity = new SearchAddressEntity();
                entity.address_name = address.getFormatted_address();
                // Replies carry no country separately, so it is stored empty and the formatted
                // address holds the full name.
                entity.country_name = "";

                entity.latitude = address.getGeometry().getLocation().getLat();
                entity.longitude = address.getGeometry().getLocation().getLng();

                searchAddressEntities.add(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        searchAddress.results = searchAddressEntities;

        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);
    }
    @Override
    public void onLocationSuccess(LocationSource type, String result, String searchText) {
        super.onLocationSuccess(type, result, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (type.equals(LocationSource.LOCATION_REQUEST)) {

            // parse text into address object
            ResultSearch resultSearch = parseSearchResult(result);
            // Every parsed reply is cached, even one that no longer matches the pending query.
            if (resultSearch != null) {
                saveSearchResult(searchText, resultSearch);
            }
            // The reply ends the pending server search: its places (maybe none) are listed at
            // once, and the timeout no longer falls back.
            if (serverSearchPending && pendingSearchQuery.equals(searchText)) {
                serverSearchPending = false;
                progressBar.setVisibility(View.GONE);
                addresses.clear();
                // A reply that parsed to null or has no results leaves the list empty rather than
                // keeping older rows.
                if (resultSearch != null && resultSearch.getResults() != null)
                    addresses.addAll(resultSearch.getResults());
                refreshAddressList();
            }
        }
    }

    @Override
    public void onItemClick(View v, int pos, boolean longClick) {


        switch (v.getId()) {
            case R.id.rtimell_item_search: {
                dismissLoading();

                // Duplicates are found by comparing formatted addresses ignoring case against the
                // saved list, which may be null when nothing is saved yet.
                boolean isContain = false;
                List<Address> savedAddresses = Preference.getAddressList(FindLocaScreen.this);
                if (savedAddresses != null) {
                    for (int i = 0; i < savedAddresses.size(); i++) {
                        if (addresses.get(pos).getFormatted_address().equalsIgnoreCase(savedAddresses.get(i).getFormatted_address()) & savedAddresses.get(i).getFormatted_address() != null) {
                            isContain = true;
                            break;
                        }
                    }
                }

                // Only a new address is stored and returned under KEY_ADD_ADDRESS_SEARCH with
                // RESULT_OK; an already saved one closes the screen without setting a result.
                if (!isContain) {
                    Address address = this.addresses.get(pos);
                    Preference.addDataBase(this, address);
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    intent.putExtra("KEY_ADD_ADDRESS_SEARCH", this.addresses.get(pos));
                }
                finish();
                break;
            }
        }

    }


    /**
     * The banner is loaded into the bottom container only when AdBannerHelper allows ads.
     */
    public void showBottomBanner() {
        if (AdBannerHelper.canShowAds(this)) {
            DebugLog.loge("");
            AdBannerHelper.showBanner(this, bannerBottom, AdHolder.bannerAdId);
        }
    }

    /**
     * Back requests from the listener close the screen directly through onBack.
     */
    @Override
    public synchronized void onBackRequested() {
        onBack();
    }
}
