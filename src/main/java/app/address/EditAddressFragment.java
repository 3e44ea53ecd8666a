/*
 * Shows an editable postal address made of free text plus a four-level region chain (province,
 * city, district, village), where each level is picked from a dialog list. After the view exists,
 * the fragment binds its widgets and fetches the user's stored address into shared id and name
 * fields. Only then does it wire the save button and start the province load. Each successful
 * level load installs a picker on its field and, when the stored id for that level is not "0",
 * shows the stored name and loads the next level, so a saved address fills in top to bottom.
 * Picking a new value clears every lower level, resets its id to "0" and loads only the level
 * directly below; saving posts the four ids, the city name and the address text.
 */
package app.address;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * All state sits in public fields shared between the pickers and the network callbacks; callbacks
 * overwrite these fields when responses arrive, so order depends on which request finishes first.
 */
public class EditAddressFragment extends Fragment {

    /**
     * Ids use "0" to mean nothing chosen: pickers reset lower ids to "0", and the loaders check
     * for "0" before cascading. The names hold server or picked values, and cityName, not the city
     * field's text, is what gets saved.
     */
    public String provinceId, cityId, districtId, villageId, provinceName, cityName, districtName, villageName, addressText;
    public EditText addressInput, provinceInput, cityInput, districtInput, villageInput;
    /**
     * Option lists for each picker. Each list is cleared and refilled on a successful load, and
     * the picker reads it at click time, so a dialog always shows the latest list for that level.
     */
    public ArrayList<HashMap<String, String>> provinces = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> districts = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> villages = new ArrayList<HashMap<String, String>>();
    /**
     * Set to true when a region list load gets code 401 in the response body.
     */
    public boolean authRequired;
    public Button saveButton;
    /**
     * loadingView and errorView are single instances inflated in bindView and added to or removed
     * from contentLayout as overlays.
     */
    public View rootView, loadingView, errorView;
    public GifImageView loadingGif;
    public Context context;
    public FrameLayout contentLayout;
    public AppDataStore apiClient;
    /**
     * One spinner per region level, each shown only while that level's list request is pending.
     */
    public ProgressBar provinceProgress, cityProgress, districtProgress, villageProgress;

    /**
     * Must run before any load or save method, since they all use these fields. It needs context
     * from onCreate because the overlays are inflated with it.
     */
    public final void bindView(View rootView){
        this.rootView = rootView;
        addressInput = rootView.findViewById(R.id.address);
        provinceInput = rootView.findViewById(R.id.province);
        cityInput = rootView.findViewById(R.id.city);
        districtInput = rootView.findViewById(R.id.district);
        villageInput = rootView.findViewById(R.id.village);
        saveButton = rootView.findViewById(R.id.btnSave);
        loadingGif = rootView.findViewById(R.id.loadMore);
        provinceProgress = rootView.findViewById(R.id.progress_01);
        cityProgress = rootView.findViewById(R.id.progress_02);
        districtProgress = rootView.findViewById(R.id.progress_03);
        villageProgress = rootView.findViewById(R.id.progress_04);
        contentLayout = rootView.findViewById(R.id.container);
        // Inflating with a null parent drops any layout params from the layout root, which is why
        // explicit params are set on both overlays below.
        loadingView = View.inflate(context,R.layout.loading_layout, null);
        errorView = View.inflate(context,R.layout.connection_error_layout, null);

        // MATCH_PARENT in both directions makes either overlay cover the whole content container
        // while attached.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(layoutParams);
        errorView.setLayoutParams(layoutParams);

        // Region fields are filled from selection dialogs, not typed in
        provinceInput.setInputType(InputType.TYPE_NULL);
        cityInput.setInputType(InputType.TYPE_NULL);
        districtInput.setInputType(InputType.TYPE_NULL);
        villageInput.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Hides the save button and shows the loading gif so the form can't be resent until the
     * callback restores them. It is reached only from the save listener wired by setupValidation,
     * which runs after loadUserDetail has filled the ids, or from its own retry actions.
     */
    public final void saveAddress(){
        saveButton.setVisibility(View.GONE);
        loadingGif.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id_provinsi", provinceId);
        formBuilder.add("id_kota", cityId);
        formBuilder.add("id_kecamatan", districtId);
        formBuilder.add("id_kelurahan", villageId);
        // The city is sent by name as well as by id; the name comes from loadUserDetail or the
        // city picker.
        formBuilder.add("kota", cityName);
        // The address is read from the field at send time, so edits made after loading are
        // included.
        formBuilder.add("alamat", addressInput.getText().toString());
        final FormBody formBody = formBuilder.build();

        // The button and gif are restored before the JSON is parsed, so the form becomes usable
        // again even when parsing throws.
        AppDataStore.ResponseCallback callback = new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                saveButton.setVisibility(View.VISIBLE);
                loadingGif.setVisibility(View.GONE);
                try{
                    int code = json.getInt("code");
                    // Code 200 shows a success dialog. Code 401 shows the full-screen error
                    // overlay with a retry button. Any other code shows the server's msg text in a
                    // Snackbar with a retry action. A response with no code key throws
                    // JSONException, which is only logged.
                    if(code==200){
                        new CustomAlertDialog(context,R.layout.success_dialog).create().show();
                    }
                    else if(code==401) {
                        contentLayout.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The overlay is detached before retrying so that the same view
                                // can be attached again if the retry fails too.
                                contentLayout.removeView(errorView);
                                saveAddress();
                            }
                        });
                    }
                    else{
                        Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                saveAddress();
                            }
                        }).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                // An auth failure reported by the data store is answered with a logout broadcast
                // rather than a retry.
                apiClient.sendLogoutBroadcast();
            }

        };

        apiClient.postJsonWithCallback("https://library.example/api/wl/updateAddress",formBody,callback,null);
    }

    /**
     * Caches the context and the shared data store before any view exists, because bindView and
     * every request callback use both.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        apiClient = AppDataStore.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.edit_address, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: the widgets must be bound before loadUserDetail adds the loading
        // overlay and its callback writes to the fields.
        bindView(view);
        loadUserDetail();
    }

    /**
     * Posts only page=1 and, on code 200, copies nine strings from data into the shared fields. A
     * missing key throws JSONException, and the fields fetched after it stay unset.
     */
    public final void loadUserDetail(){
        contentLayout.addView(loadingView);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", "1");
        final FormBody formBody = formBuilder.build();
        AppDataStore.ResponseCallback responseCallback = new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                // The loading overlay is removed first so that it is gone whatever the response
                // turns out to be.
                contentLayout.removeView(loadingView);
                try{
                    int code = json.getInt("code");
                    if(code==200){
                        JSONObject data = json.getJSONObject("data");
                        addressText = data.getString("alamat");
                        provinceName = data.getString("provinsi");
                        cityName = data.getString("kota");
                        districtName = data.getString("kecamatan");
                        villageName = data.getString("kelurahan");
                        provinceId = data.getString("id_provinsi");
                        cityId = data.getString("id_kota");
                        districtId = data.getString("id_kecamatan");
                        villageId = data.getString("id_kelurahan");
                        // The placeholders "-" (address) and "N/A" (region names) leave their
                        // fields empty, so validation will ask the user to fill them.
                        if(!addressText.equals("-")){
                            addressInput.setText(addressText);
                        }
                        if(!provinceName.equals("N/A")) {
                            provinceInput.setText(provinceName);
                        }
                        if(!cityName.equals("N/A")) {
                            cityInput.setText(cityName);
                        }
                        if(!districtName.equals("N/A")) {
                            districtInput.setText(districtName);
                        }
                        if(!villageName.equals("N/A")) {
                            villageInput.setText(villageName);
                        }
                        // The save listener is installed only here, so until the stored detail
                        // arrives, tapping Save does nothing and cannot send unset ids.
                        // loadProvinces then begins the top-down cascade.
                        setupValidation();
                        loadProvinces();
                    }
                    else if(code==401) {
                        // 401 from this request shows the retry overlay but, unlike the region
                        // loaders, does not set authRequired.
                        contentLayout.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                contentLayout.removeView(errorView);
                                loadUserDetail();
                            }
                        });
                    }
                    else{
                        Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadUserDetail();
                            }
                        }).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        };

        apiClient.postJsonWithCallback("https://library.example/api/wl/userDetail",formBody,responseCallback,null);
    }

    /**
     * Loads the cities of the given province id. On code 200, the cities list is replaced and a
     * picker is installed on the city field. That picker, and the cascade check below, decide
     * whether districts load next.
     */
    public final void loadCities(String id){
        cityProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", id);
        FormBody requestBody = formBuilder.build();
        AppDataStore.ResponseCallback responseCallback = new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                // The spinner is hidden before parsing, so it also disappears when the response is
                // an error or cannot be parsed.
                cityProgress.setVisibility(View.GONE);
                try{
                    int code = json.getInt("code");
                    if(code==200) {
                        JSONArray data = json.getJSONArray("data");
                        cities.clear();
                        apiClient.copyJsonArrayToList(cities,data);
                        // Each successful load installs a new listener that replaces the old one.
                        // The listener reads cities when clicked, so it always uses the latest
                        // list.
                        cityInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog is given the list and the city field. The choice
                                // callback updates only the shared city id and name, blanks the
                                // two lower fields, marks their ids "0", and loads the districts
                                // of the chosen city.
                                new CustomAlertDialog(context, cities, cityInput, new CustomAlertDialog.ChoiceListener() {
                                    @Override
                                    public void onChoice(String id, String name) {
                                        cityId = id;
                                        districtInput.setText("");
                                        villageInput.setText("");
                                        cityName = name;
                                        districtId = "0";
                                        villageId = "0";
                                        loadDistricts(cityId);
                                    }
                                }).create().show();
                            }
                        });
                        // Because the field takes no keyboard input, gaining focus (for example on
                        // the first tap of an unfocused field) fires the same click, so the picker
                        // opens without needing a second tap.
                        cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    cityInput.performClick();
                                }
                            }
                        });
                        // During the initial cascade, cityId still holds the stored id, so the
                        // stored name is shown and districts load. After a province pick, cityId
                        // is "0", so the chain stops here. For example, picking a new province
                        // loads its cities but leaves the district and village fields empty.
                        if(!cityId.equals("0")) {
                            cityInput.setText(cityName);
                            loadDistricts(cityId);
                        }
                    }
                    else if(code==401) {
                        // authRequired is set only by the region loaders, and then the same retry
                        // overlay as for the detail load is shown.
                        authRequired = true;
                        contentLayout.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                contentLayout.removeView(errorView);
                                // The retry reuses the province id captured when this load was
                                // requested, not whatever provinceId holds at click time.
                                loadCities(id);
                            }
                        });
                    }
                    else{
                        Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadCities(id);
                            }
                        }).show();
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        };
        apiClient.postJsonWithCallback("https://library.example/api/wl/kota", requestBody, responseCallback, null);
    }

    /**
     * Each tap builds a fresh validator over all five fields. The pattern accepts any text with at
     * least one non-whitespace character, so "  12 Main St" passes while "" or "   " fails. Only
     * the visible text is checked, not the ids, so a field blanked by a higher-level pick fails
     * until it is picked again.
     */
    public final void setupValidation(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AwesomeValidation authValidation = new AwesomeValidation(ValidationStyle.BASIC);
                authValidation.addValidation(addressInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_address));
                authValidation.addValidation(provinceInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_province));
                authValidation.addValidation(cityInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_city));
                authValidation.addValidation(districtInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_district));
                authValidation.addValidation(villageInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_village));
                // saveAddress runs only when all five checks pass; otherwise the validator marks
                // the failing fields.
                if(authValidation.validate()){
                    saveAddress();
                }
            }
        });
    }

    /**
     * Requests the full province list (page=1, no parent id). On code 200, a picker is installed
     * on the province field. If a stored province id exists, the stored name is shown and its
     * cities are loaded, which starts the cascade through the lower levels.
     */
    public final void loadProvinces() {
        provinceProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", "1");
        FormBody requestBody = formBuilder.build();
        AppDataStore.ResponseCallback responseCallback = new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                // The spinner is hidden before the response is examined, matching the other level
                // loaders.
                provinceProgress.setVisibility(View.GONE);
                try{
                    int code = json.getInt("code");
                    if(code==200) {
                        provinces.clear();
                        JSONArray data = json.getJSONArray("data");
                        apiClient.copyJsonArrayToList(provinces,data);
                        provinceInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new CustomAlertDialog(context, provinces, provinceInput, new CustomAlertDialog.ChoiceListener() {
                                    @Override
                                    public void onChoice(String id, String name) {
                                        // A new province invalidates every lower level: all three
                                        // lower fields are blanked and their ids set to "0", so
                                        // the later city load will not cascade further.
                                        provinceId = id;
                                        provinceName = name;
                                        cityInput.setText("");
                                        districtInput.setText("");
                                        villageInput.setText("");
                                        cityId = "0";
                                        districtId = "0";
                                        villageId = "0";
                                        loadCities(provinceId);
                                    }
                                }).create().show();
                            }
                        });
                        provinceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    provinceInput.performClick();
                                }
                            }
                        });
                        // A provinceId of "0" means no stored province, so the city list is never
                        // requested until the user picks one.
                        if(!provinceId.equals("0")) {
                            provinceInput.setText(provinceName);
                            loadCities(provinceId);
                        }
                    }
                    else if(code==401) {
                        // On 401, the retry calls loadProvinces again with no argument, because
                        // this request depends on no parent id.
                        authRequired = true;
                        contentLayout.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                contentLayout.removeView(errorView);
                                loadProvinces();
                            }
                        });
                    }
                    else{
                        Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadProvinces();
                            }
                        }).show();
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        };
        apiClient.postJsonWithCallback("https://library.example/api/wl/provinsi", requestBody, responseCallback,null);
    }

    /**
     * Loads the districts of the given city id, following the same pattern as loadCities, one
     * level lower.
     */
    public final void loadDistricts(String id){
        districtProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", id);
        FormBody requestBody = formBuilder.build();
        AppDataStore.ResponseCallback responseCallback = new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                // The spinner is hidden before any branch runs, so it never stays visible after a
                // reply.
                districtProgress.setVisibility(View.GONE);
                try{
                    int code = json.getInt("code");
                    if(code==200) {
                        districts.clear();
                        JSONArray data = json.getJSONArray("data");
                        apiClient.copyJsonArrayToList(districts,data);
                        // The listener is replaced on each successful load and reads districts at
                        // click time.
                        districtInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new CustomAlertDialog(context, districts, districtInput, new CustomAlertDialog.ChoiceListener() {
                                    @Override
                                    public void onChoice(String id, String name) {
                                        // Choosing a district resets only the village level,
                                        // because province and city are unaffected, and then loads
                                        // that district's villages.
                                        districtId = id;
                                        districtName = name;
                                        villageInput.setText("");
                                        villageId = "0";
                                        loadVillages(districtId);
                                    }
                                }).create().show();
                            }
                        });
                        districtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    districtInput.performClick();
                                }
                            }
                        });
                        // Cascades only while the stored or previously picked districtId is still
                        // set. It is "0" after a city pick, so villages wait for a district
                        // choice.
                        if(!districtId.equals("0")) {
                            districtInput.setText(districtName);
                            loadVillages(districtId);
                        }
                    }
                    else if(code==401) {
                        authRequired = true;
                        contentLayout.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                contentLayout.removeView(errorView);
                                // The retry reuses the city id this request was made with.
                                loadDistricts(id);
                            }
                        });
                    }
                    else{
                        Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadDistricts(id);
                            }
                        }).show();
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        };
        apiClient.postJsonWithCallback("https://library.example/api/wl/kecamatan", requestBody, responseCallback, null);
    }

    /**
     * Loads the villages of the given district id. This is the last level, so nothing further
     * cascades from here.
     */
    public final void loadVillages(String id){
        villageProgress.setVisibility(View.VISIBLE);
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("id", id);
        FormBody requestBody = formBuilder.build();
        AppDataStore.ResponseCallback responseCallback = new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                // The spinner is hidden first, as in the higher levels.
                villageProgress.setVisibility(View.GONE);
                try{
                    int code = json.getInt("code");
                    if(code==200) {
                        villages.clear();
                        JSONArray data = json.getJSONArray("data");
                        apiClient.copyJsonArrayToList(villages,data);
                        // The listener reads villages at click time, so it always offers the
                        // latest district's villages.
                        villageInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new CustomAlertDialog(context, villages, villageInput, new CustomAlertDialog.ChoiceListener() {
                                    @Override
                                    public void onChoice(String id, String name) {
                                        // Picking a village stores only its id and name; there is
                                        // no lower level to clear or load.
                                        villageId = id;
                                        villageName = name;
                                    }
                                }).create().show();
                            }
                        });
                        villageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if (hasFocus) {
                                    villageInput.performClick();
                                }
                            }
                        });
                        // The stored village name is shown only when villageId was not reset to
                        // "0" by a higher-level pick.
                        if(!villageId.equals("0")) {
                            villageInput.setText(villageName);
                        }
                    }
                    else if(code==401) {
                        // As at the other levels, 401 sets authRequired and shows the retry
                        // overlay.
                        authRequired = true;
                        contentLayout.addView(errorView);
                        Button retry = errorView.findViewById(R.id.btnRetry);
                        retry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                contentLayout.removeView(errorView);
                                // The retry repeats the request for the same district id that this
                                // call was made with.
                                loadVillages(id);
                            }
                        });
                    }
                    else{
                        Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG).setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadVillages(id);
                            }
                        }).show();
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onAuthError(JSONObject json) {
                apiClient.sendLogoutBroadcast();
            }
        };
        apiClient.postJsonWithCallback("https://library.example/api/wl/kelurahan", requestBody, responseCallback, null);
    }

}
