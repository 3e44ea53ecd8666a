/*
 * Shows a bottom sheet that edits one profile field and posts the new value to a server. The
 * caller passes a "field" argument naming one of the KEY_ constants and a "data" argument holding
 * the current profile as JSON. onCreate reads the stored region ids and address from that JSON,
 * and onViewCreated then picks one setup method by the field. Region fields first fetch their
 * choices from the server; education and occupation use local lists, the birthday uses a date
 * picker, and address and phone are typed. Each setup method wires the confirm button to post the
 * chosen value through AppDataStore and dismiss on completion, and an auth error triggers a logout
 * broadcast.
 */
package app.subcategory;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.dialog.CustomAlertDialog;
import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields carry state between the lifecycle callbacks and the listeners built in the setup
 * methods, so each listener reads a field's value when it is clicked, not when it is created.
 */
public class ProfileCompletionDialog extends BottomSheetDialogFragment {
    /**
     * Set in onCreate from getContext(); used for the AppDataStore instance and to build the
     * picker dialogs.
     */
    public Context context;
    /**
     * Shared AppDataStore from getInstance; every network call and the logout broadcast go through
     * it.
     */
    public AppDataStore api;

    /**
     * For the four region fields, education, occupation and birthday, the input type is set to
     * TYPE_NULL, so the field only serves as a tap target for a picker; for address and phone the
     * user types into it.
     */
    public EditText inputField;
    /**
     * Has no listener until a setup method, or a finished region list load, sets one, so taps
     * before that do nothing.
     */
    public Button confirmButton;
    public Button cancelButton;
    public TextView alertMessage;
    /**
     * Holds the most recently created picker; each tap builds a fresh AlertDialog from the
     * CustomAlertDialog builder.
     */
    public AlertDialog pickerDialog;

    /**
     * Current profile parsed from the "data" argument in onCreate.
     */
    public JSONObject data;
    /**
     * Lets the anonymous listeners reach the fragment, since inside them this refers to the
     * listener itself.
     */
    public ProfileCompletionDialog self = this;

    /**
     * Chosen in onViewCreated: the four region fields and KEY_ADDRESS share one submit URL, and
     * the other four fields share another; stays null when the field argument matches no key.
     */
    public String submitUrl;
    /**
     * Region ids are seeded from data in onCreate and overwritten by the matching picker, so
     * confirming without picking resends the stored id.
     */
    public String provinceId;
    public String cityId;
    public String districtId;
    public String villageId;
    /**
     * education, occupation, birthday and phone start as null and are set only by their own input
     * handlers.
     */
    public String education;
    public String occupation;
    public String birthday;
    /**
     * Seeded from data in onCreate, then replaced by each edit of the address text.
     */
    public String address;
    public String phone;

    /**
     * Values of the "field" argument that select a branch in onViewCreated; for the four region
     * fields and the address, the same strings are also the JSON keys read in onCreate and the
     * form keys posted on confirm.
     */
    public static String KEY_PROVINCE = "id_provinsi";
    public static String KEY_CITY = "id_kota";
    public static String KEY_DISTRICT = "id_kecamatan";
    public static String KEY_VILLAGE = "id_kelurahan";
    public static String KEY_EDUCATION = "pendidikan";
    public static String KEY_OCCUPATION = "pekerjaan";
    public static String KEY_BIRTHDATE = "tgl_lahir";
    public static String KEY_ADDRESS = "alamat";
    public static String KEY_PHONE = "no_telepon";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        api = AppDataStore.getInstance(context);

        // Expects both "data" and "field" string arguments; only "data" is read here.
        Bundle args = getArguments();

        // The five getString calls run in order, so when a key is absent the JSONException leaves
        // that field and every later one null; the exception is only printed.
        try {
            data = new JSONObject(args.getString("data"));
            provinceId = data.getString("id_provinsi");
            cityId = data.getString("id_kota");
            districtId = data.getString("id_kecamatan");
            villageId = data.getString("id_kelurahan");
            address = data.getString("alamat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.profile_completion_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before the branch below because every setup method uses inputField and
        // confirmButton.
        inputField = view.findViewById(R.id.inputData);
        confirmButton = view.findViewById(R.id.btnOK);
        cancelButton = view.findViewById(R.id.btnCancel);
        // Cancel dismisses without posting anything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });

        alertMessage = view.findViewById(R.id.alertMessage);

        Bundle args = getArguments();
        // Compared with equals against each KEY_ constant in turn; a value matching none leaves
        // only the cancel button working.
        String field = args.getString("field");
        if(field.equals(KEY_PROVINCE)){
            alertMessage.setText(getString(R.string.province));
            inputField.setHint(getString(R.string.hint_province));
            submitUrl = "https://portal.example/api/wl/updateAddress";
            // Provinces need no parent id, so they load at once; cities, districts and villages
            // are filtered by the parent id stored in data.
            loadProvinces();
        }
        else if(field.equals(KEY_CITY)){
            alertMessage.setText(getString(R.string.city));
            inputField.setHint(getString(R.string.hint_city));
            submitUrl = "https://portal.example/api/wl/updateAddress";
            // Lists the cities under the stored province id, not one chosen in this sheet, since
            // each sheet edits a single field.
            loadCities(provinceId);
        }
        else if(field.equals(KEY_DISTRICT)){
            alertMessage.setText(getString(R.string.district));
            inputField.setHint(getString(R.string.hint_district));
            submitUrl = "https://portal.example/api/wl/updateAddress";
            loadDistricts(cityId);
        }
        else if(field.equals(KEY_VILLAGE)){
            alertMessage.setText(getString(R.string.village));
            inputField.setHint(getString(R.string.hint_village));
            submitUrl = "https://portal.example/api/wl/updateAddress";
            loadVillages(districtId);
        }
        else if (field.equals(KEY_ADDRESS)) {
            alertMessage.setText(getString(R.string.address));
            inputField.setHint(getString(R.string.hint_address));
            submitUrl = "https://portal.example/api/wl/updateAddress";
            setupAddressInput();
        }
        else if(field.equals(KEY_EDUCATION)){
            alertMessage.setText(getString(R.string.education));
            inputField.setHint(getString(R.string.hint_education));
            // Education, occupation, birthday and phone all post to the second submit URL.
            submitUrl = "https://portal.example/api/wl/updateBiodata";
            setupEducationPicker();
        }
        else if(field.equals(KEY_OCCUPATION)){
            alertMessage.setText(getString(R.string.occupation));
            inputField.setHint(getString(R.string.hint_occupation));
            submitUrl = "https://portal.example/api/wl/updateBiodata";
            setupOccupationPicker();
        }
        else if(field.equals(KEY_BIRTHDATE)){
            alertMessage.setText(getString(R.string.birthday));
            inputField.setHint(getString(R.string.hint_birthday));
            submitUrl = "https://portal.example/api/wl/updateBiodata";
            setupBirthdayPicker();
        }
        else if(field.equals(KEY_PHONE)){
            alertMessage.setText(getString(R.string.phone));
            // This branch sets no hint; it switches the field to the phone keyboard instead.
            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
            submitUrl = "https://portal.example/api/wl/updateBiodata";
            setupPhonePicker();
        }
    }

    /**
     * Fetches page 1 of the province list; the picker and the confirm handler are wired only
     * inside the success callback, so until the response arrives, tapping the field or confirm
     * does nothing.
     */
    public final void loadProvinces(){
        // TYPE_NULL suppresses the keyboard, so the value can only come from the picker.
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("page", "1");
        FormBody params = parameters.build();
        api.postJsonWithCallback("https://portal.example/api/wl/provinsi", params, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {

                try {
                    // The status is read from the code field of the JSON body; any other code, or
                    // a missing key, leaves the sheet with no picker and no confirm action.
                    if (response.getInt("code") == HttpURLConnection.HTTP_OK) {

                        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
                        JSONArray array = response.getJSONArray("data");

                        // Fills items from the data array; the CustomAlertDialog below shows these
                        // entries and passes the chosen key and value to onChoice.
                        api.copyJsonArrayToList(items,array);

                        final CustomAlertDialog dialog = new CustomAlertDialog(context, items, inputField, new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoice(String key, String value) {
                                // Only the key is kept; the display value is ignored.
                                provinceId = key;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new AlertDialog is created on each tap, so the picker can be
                                // reopened after it closes.
                                pickerDialog = dialog.create();
                                pickerDialog.show();
                            }
                        });
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads provinceId at click time, so it posts the latest choice
                                // or, without one, the id from data.
                                FormBody.Builder parameters = new FormBody.Builder();
                                parameters.add("id_provinsi", provinceId);
                                FormBody params = parameters.build();
                                api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                                    @Override
                                    public void onCompleted(JSONObject response) {
                                        // The sheet closes as soon as the completion callback
                                        // runs; the response body is not checked.
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onAuthError(JSONObject response) {
                                        // An auth error on submit sends the logout broadcast and
                                        // does not dismiss the sheet.
                                        api.sendLogoutBroadcast();
                                    }
                                }, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {

                // An auth error while loading the list also triggers the logout broadcast.
                api.sendLogoutBroadcast();

            }
        }, null);
    }

    /**
     * Same flow as loadProvinces, but requests the cities under the given province id and stores
     * the choice in cityId; the parameter shadows the provinceId field, which stays untouched.
     */
    public final void loadCities(String provinceId){
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder parameters = new FormBody.Builder();
        // The parent id goes under the generic "id" key, while the submit below uses the field's
        // own key.
        parameters.add("id", provinceId);
        FormBody params = parameters.build();
        api.postJsonWithCallback("https://portal.example/api/wl/kota", params, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {

                try {
                    if (response.getInt("code") == HttpURLConnection.HTTP_OK) {

                        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
                        JSONArray array = response.getJSONArray("data");

                        api.copyJsonArrayToList(items,array);

                        final CustomAlertDialog dialog = new CustomAlertDialog(context, items, inputField, new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoice(String key, String value) {
                                // Writes the field cityId, which the confirm handler reads when
                                // tapped.
                                cityId = key;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pickerDialog = dialog.create();
                                pickerDialog.show();
                            }
                        });
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder parameters = new FormBody.Builder();
                                parameters.add("id_kota", cityId);
                                FormBody params = parameters.build();
                                api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                                    @Override
                                    public void onCompleted(JSONObject response) {
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onAuthError(JSONObject response) {
                                        api.sendLogoutBroadcast();
                                    }
                                }, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {

                api.sendLogoutBroadcast();

            }
        }, null);
    }

    /**
     * Same flow for districts: filtered by the given city id, with the choice kept in districtId
     * and posted under its own key.
     */
    public final void loadDistricts(String cityId){
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("id", cityId);
        FormBody params = parameters.build();
        api.postJsonWithCallback("https://portal.example/api/wl/kecamatan", params, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {

                try {
                    if (response.getInt("code") == HttpURLConnection.HTTP_OK) {

                        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
                        JSONArray array = response.getJSONArray("data");

                        api.copyJsonArrayToList(items,array);

                        final CustomAlertDialog dialog = new CustomAlertDialog(context, items, inputField, new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoice(String key, String value) {
                                districtId = key;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pickerDialog = dialog.create();
                                pickerDialog.show();
                            }
                        });
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder parameters = new FormBody.Builder();
                                parameters.add("id_kecamatan", districtId);
                                FormBody params = parameters.build();
                                api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                                    @Override
                                    public void onCompleted(JSONObject response) {
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onAuthError(JSONObject response) {
                                        api.sendLogoutBroadcast();
                                    }
                                }, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {

                api.sendLogoutBroadcast();

            }
        }, null);
    }

    /**
     * Same flow for villages: filtered by the given district id, with the choice kept in
     * villageId.
     */
    public final void loadVillages(String districtId){
        inputField.setInputType(InputType.TYPE_NULL);
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("id", districtId);
        FormBody params = parameters.build();
        api.postJsonWithCallback("https://portal.example/api/wl/kelurahan", params, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject response) {

                try {
                    if (response.getInt("code") == HttpURLConnection.HTTP_OK) {

                        final ArrayList<HashMap<String, String>> items = new ArrayList<>();
                        JSONArray array = response.getJSONArray("data");

                        api.copyJsonArrayToList(items,array);

                        final CustomAlertDialog dialog = new CustomAlertDialog(context, items, inputField, new CustomAlertDialog.ChoiceListener() {
                            @Override
                            public void onChoice(String key, String value) {
                                villageId = key;
                            }
                        });
                        inputField.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pickerDialog = dialog.create();
                                pickerDialog.show();
                            }
                        });
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FormBody.Builder parameters = new FormBody.Builder();
                                parameters.add("id_kelurahan", villageId);
                                FormBody params = parameters.build();
                                api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                                    @Override
                                    public void onCompleted(JSONObject response) {
                                        self.dismiss();
                                    }

                                    @Override
                                    public void onAuthError(JSONObject response) {
                                        api.sendLogoutBroadcast();
                                    }
                                }, null);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {

                api.sendLogoutBroadcast();

            }
        }, null);
    }

    /**
     * Address is free text: a watcher mirrors every edit into address, and confirm validates the
     * field before posting it.
     */
    public final void setupAddressInput(){
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each change, so after any edit address holds the full current text,
                // not just the last keystroke.
                address = s.toString();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern needs a non-whitespace character after optional leading whitespace,
                // so an empty or blank field fails; for example "" and "   " are rejected while "
                // a" passes.
                validation.addValidation(inputField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_address));
                // On failure nothing is posted and the sheet stays open, with AwesomeValidation
                // reporting the message on the field.
                if(validation.validate()){
                    // Success
                    FormBody.Builder parameters = new FormBody.Builder();
                    // Posts the mirrored value rather than reading the field; since validation
                    // needs text in the field, the watcher has run and address matches it.
                    parameters.add("alamat", address);
                    FormBody params = parameters.build();
                    api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            self.dismiss();
                        }

                        @Override
                        public void onAuthError(JSONObject response) {
                            api.sendLogoutBroadcast();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Education comes from the local educations string array; the field is tap-only, and the
     * watcher copies whatever text the field ends up holding into education.
     */
    public final void setupEducationPicker(){
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                education = s.toString();
            }
        });
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.educations)));
        // This constructor takes no choice listener, so education is set only by the watcher from
        // the field's text.
        final CustomAlertDialog dialog = new CustomAlertDialog(context, items, inputField);
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog = dialog.create();
                pickerDialog.show();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                // Same blank check as the address; since the field cannot be typed into, it passes
                // only once the field holds text, which the watcher has then copied into
                // education.
                validation.addValidation(inputField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_education));
                if(validation.validate()){
                    // Success
                    FormBody.Builder parameters = new FormBody.Builder();
                    parameters.add("education", education);
                    FormBody params = parameters.build();
                    api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            self.dismiss();
                        }

                        @Override
                        public void onAuthError(JSONObject response) {
                            api.sendLogoutBroadcast();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Same flow as education, but the entries come from api.getOccupations() and the value is kept
     * in occupation.
     */
    public final void setupOccupationPicker(){
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                occupation = s.toString();
            }
        });
        final CustomAlertDialog dialog = new CustomAlertDialog(context, api.getOccupations(), inputField);
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog = dialog.create();
                pickerDialog.show();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                validation.addValidation(inputField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_occupation));
                if(validation.validate()){
                    // Success
                    FormBody.Builder parameters = new FormBody.Builder();
                    parameters.add("occupation", occupation);
                    FormBody params = parameters.build();
                    api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            self.dismiss();
                        }

                        @Override
                        public void onAuthError(JSONObject response) {
                            api.sendLogoutBroadcast();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Birthday is picked from a date picker: the field shows the date as day/month/year, while
     * birthday keeps year-month-day for the server.
     */
    public final void setupBirthdayPicker(){
        inputField.setInputType(InputType.TYPE_NULL);
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new picker is built on each tap and always opens at 1 January 1984 (month
                // index 0), not at a date picked earlier.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        // DatePicker months are zero-based, hence the +1; month and day are
                        // zero-padded to two digits. Example: year 1990, month 2, day 5 shows
                        // "05/03/1990" and stores "1990-03-05".
                        String iMonth = String.valueOf(month + 1);
                        String iDay = String.valueOf(dayOfMonth);
                        String iYear = String.valueOf(year);

                        if (month + 1 < 10) {
                            iMonth = "0" + (month + 1);
                        }
                        if (dayOfMonth < 10) {
                            iDay = "0" + dayOfMonth;
                        }

                        // The visible text, which validation checks, is set only here together
                        // with birthday, so a passing field means birthday is set.
                        inputField.setText(iDay + "/" + iMonth + "/" + iYear);
                        birthday  = iYear + "-" + iMonth + "-" + iDay;

                    }
                }, 1984, 0, 1);

                datePickerDialog.setTitle(getString(R.string.hint_birthday));
                datePickerDialog.show();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                validation.addValidation(inputField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_birthdate));
                if(validation.validate()){
                    // Success
                    FormBody.Builder parameters = new FormBody.Builder();
                    // Sends the year-month-day form, not the displayed text.
                    parameters.add("birthday", birthday);
                    FormBody params = parameters.build();
                    api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            self.dismiss();
                        }

                        @Override
                        public void onAuthError(JSONObject response) {
                            api.sendLogoutBroadcast();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Phone is typed with the phone keyboard set in onViewCreated; a watcher mirrors edits into
     * phone, and confirm validates the pattern before posting.
     */
    public final void setupPhonePicker(){
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                phone = s.toString();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                // At least one digit is required. A leading "+" must be followed by digits.
                validation.addValidation(inputField, "(?=.*\\d)(^\\+\\d+)?[0-9\\s()-]*", getString(R.string.validate_phone));
                // A failed check posts nothing and keeps the sheet open.
                if(validation.validate()){
                    // Success
                    FormBody.Builder parameters = new FormBody.Builder();
                    // Posts the text as typed, including any spaces, parentheses or hyphens the
                    // pattern allows.
                    parameters.add("mobile_phone", phone);
                    FormBody params = parameters.build();
                    api.postJsonWithCallback(submitUrl, params, new AppDataStore.ResponseCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            // Like the other submits, this closes on any completion without
                            // checking the response.
                            self.dismiss();
                        }

                        @Override
                        public void onAuthError(JSONObject response) {
                            api.sendLogoutBroadcast();
                        }
                    }, null);
                }
            }
        });
    }
}
