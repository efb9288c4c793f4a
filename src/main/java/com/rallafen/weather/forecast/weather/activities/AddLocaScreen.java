/*
 * Activity that shows the saved address list, lets the user switch current-location use on or off,
 * delete selected addresses in an edit mode, and add addresses through FindLocaScreen. The address
 * list, the adapter, the editMode flag and the addressListChanged flag are shared by the view
 * callbacks, the adapter callbacks and onActivityResult. After each change, home-screen widgets
 * are refreshed and the notification service is restarted if the ongoing-notification preference
 * is set. Leaving the screen returns RESULT_OK, with an extra that tells the caller whether
 * anything changed.
 */
package com.rallafen.weather.forecast.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallafen.weather.forecast.weather.utils.AdBannerHelper;
import com.rallafen.weather.forecast.weather.utils.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Location.Address;
import com.rallafen.weather.forecast.weather.service.NotiSrv;
import com.rallafen.weather.forecast.weather.weather.AdHolder;
import com.rallafen.weather.forecast.weather.weather.listener.BackPressListener;
import com.rallafen.weather.forecast.weather.adapters.AddressListAdapter;
import com.realtimeforecast.weather.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class AddLocaScreen extends BaseActivity
        implements BackPressListener, AddressListAdapter.AddressClickListener {

    /**
     * Replaced in several places, and each new instance is built from the current addresses and
     * editMode, so the list reference and the edit state must be up to date before it is
     * recreated.
     */
    private AddressListAdapter adapter;
    /**
     * After initViews this is never null, because a null or empty stored list is swapped for a new
     * empty list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * True from a press on the edit button until the delete button is pressed with nothing
     * selected. It decides whether the edit or the delete button is visible.
     */
    private boolean editMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Once set it stays true for the life of the screen. It is set by adapter list changes, toggle
     * changes and a successful add, and it adds the KEY_ADDRESS_LIST_BE_CHANGED extra to the
     * returned result.
     */
    private boolean addressListChanged = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private RecyclerView locationList;
    Toolbar toolbar;
    private LinearLayout bannerLayout, addLocationLayout;
    private ImageView editLocationButton, deleteLocationButton;
    private ToggleButton currentLocationToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_his_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBanner();
    }

    @Override
    public synchronized void onBackRequested() {
        onBack();
    }

    @Override
    public void onAddressListChanged() {
        if (editMode) {
            getContext();
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList == null || addressList != null && addressList.size() == 0) {
                addresses = new ArrayList<>();
            }
            adapter = new AddressListAdapter(this, addresses, editMode, this, this);
            locationList.setAdapter(adapter);
        }

        addressListChanged = true;
        // With no addresses left, both buttons are hidden. Otherwise only the edit button is
        // forced visible, and the delete button keeps its state, so it stays shown while edit mode
        // is on.
        if (addresses.size() == 0) {
            editLocationButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.GONE);
        } else {
            editLocationButton.setVisibility(View.VISIBLE);
        }
        getContext();
        WeatherUtils.refreshWidgets(this);
        startNotiServiceIfNeeded();
    }

    @Override
    public void onLocationItemClick(View v,int position, boolean isItemChecked) {
        if (v.getId() == R.id.rtimell_my_location) {
            Intent intent = new Intent();
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            intent.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
            setResult(RESULT_OK, intent);
            finish();

        }
    }


    private void initViews() {
        // Addresses must be loaded before the adapter is built, since the adapter is constructed
        // from this list.
        addresses = Preference.getAddressList(this);

        if (addresses == null || addresses != null && addresses.size() == 0) {
            addresses = new ArrayList<>();
        }
        if (addresses.size() > 0) {
            Address address = addresses.get(0);
        }

        toolbar = (Toolbar) findViewById(R.id.rtimetoolbar_edit);
        bannerLayout = (LinearLayout) findViewById(R.id.rtimell_banner_edit);
        addLocationLayout = (LinearLayout) findViewById(R.id.rtimell_add_location);
        currentLocationToggle = (ToggleButton) findViewById(R.id.rtimetg_current_location);
        editLocationButton = (ImageView) findViewById(R.id.rtimeiv_edit_location);
        deleteLocationButton = (ImageView) findViewById(R.id.rtimeiv_delete_location);
        locationList = (RecyclerView) findViewById(R.id.rtimerv_my_location);

        adapter = new AddressListAdapter(this, addresses, editMode, this, this);
        getContext();
        LinearLayoutManager linearLayout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(linearLayout);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.refresh();
        // The screen starts outside edit mode, so only the edit button can be visible at first.
        deleteLocationButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        getContext();
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // The initial checked state is set before the listener is attached, so loading the
        // preference does not fire onCheckedChanged or mark the list as changed.
        currentLocationToggle.setChecked(currentLocationEnabled);


        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addressListChanged = true;
                if (isChecked) {
                    getContext();
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, AddLocaScreen.this);
                    currentLocationEnabled = true;
                } else {
                    getContext();
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, AddLocaScreen.this);
                    currentLocationEnabled = false;

                }
                getContext();
                // Flags current-location weather data for an update, since the source of the
                // current location may have changed.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(AddLocaScreen.this, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                getContext();
                WeatherUtils.refreshWidgets(AddLocaScreen.this);
                startNotiServiceIfNeeded();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        editLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        deleteLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing delete with no selection leaves edit mode and restores the edit button.
                // With a selection, it hands deletion to the adapter, which reports back through
                // onAddressListChanged.
                if (adapter != null) {
                    if (adapter.isSelectionEmpty()) {
                        editMode = false;
                        deleteLocationButton.setVisibility(View.GONE);
                        editLocationButton.setVisibility(View.VISIBLE);
                        adapter.setEditMode(editMode);

                    } else {
                        adapter.deleteSelected(0);
                    }

                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddLocaScreen.this, FindLocaScreen.class);
                // The request code 115 is the only one handled in onActivityResult.
                startActivityForResult(intent, 115);
            }
        });
        // Shown only for a non-empty list. With 0 saved addresses the edit button is GONE.
        editLocationButton.setVisibility(addresses.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showBanner() {
        if (AdBannerHelper.canShowAds(this)) {
            AdBannerHelper.showBanner(this, bannerLayout, AdHolder.MAIN_BANNER);
        }
    }

    private void startNotiServiceIfNeeded() {
        // The service is started only when the KEY_NOTIFICATION_ONGOING preference is true, so the
        // notification reflects the new locations.
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            startService(new Intent(this, NotiSrv.class));
        }
    }

    private void onBack() {
        getContext();
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        getContext();
        // Leaving is blocked when there is no address and current location is off. For example, 0
        // addresses with the toggle off shows the toast and stays on the screen, while 0 addresses
        // with the toggle on finishes with RESULT_OK.
        if ((Preference.getAddressList(this) == null || (addresses != null && addresses.size() == 0))
                && !useCurrentLocation) {
            getContext();
            Toast.makeText(this, getString(R.string.rtimetxt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        }
    }

    private void enterEditMode() {
        // The guard makes repeated presses harmless. It swaps the edit button for the delete
        // button, shows a hint toast, and either creates the adapter or switches the existing one
        // to edit mode before refreshing it.
        if (!editMode) {
            editMode = true;
            editLocationButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.VISIBLE);
            UtilsLib.showToast(this, getString(R.string.rtimelbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new AddressListAdapter(this, addresses, editMode, this, this);
                locationList.setAdapter(adapter);
            } else {
                adapter.setEditMode(editMode);
            }
            adapter.refresh();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK from request 115 is handled. A cancelled search leaves the list and the
        // flags unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 115:
                    addressListChanged = true;
                    addresses = Preference.getAddressList(this);
                    if (addresses == null || addresses != null && addresses.size() == 0) {
                        addresses = new ArrayList<>();
                    }
                    // Checked items are copied from the old adapter to the new one, so selections
                    // made in edit mode survive the reload after an add.
                    List<Integer> selectedItems = new ArrayList<>();
                    if (adapter != null) {
                        selectedItems = adapter.getSelectedItems();
                    }
                    adapter = new AddressListAdapter(this, addresses, editMode, this, this);
                    adapter.setSelectedItems(selectedItems);
                    locationList.setAdapter(adapter);
                    adapter.refresh();
                    // The same visibility rule as in onAddressListChanged: an empty list hides
                    // both buttons, and otherwise the edit button is shown.
                    if (addresses == null || addresses != null && addresses.size() == 0) {
                        editLocationButton.setVisibility(View.GONE);
                        deleteLocationButton.setVisibility(View.GONE);
                    } else {
                        editLocationButton.setVisibility(View.VISIBLE);
                    }
                    getContext();
                    WeatherUtils.refreshWidgets(this);
                    startNotiServiceIfNeeded();
                    break;
            }
        }
    }
}
