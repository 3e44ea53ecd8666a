/*
 * Shows the user's biodata in an editable form, prefilled from a JSON string passed in the
 * fragment arguments, and saves changes to the server through the AppDataStore session.
 * onViewCreated binds the views, copies each value out of the nested data object, and only then
 * attaches the listeners. Birth date, education and occupation cannot be typed into; tapping or
 * focusing them opens a date picker or a choice dialog, and the radios keep the gender code in
 * step. Saving validates the required fields and posts a form. On success it updates the stored
 * name and sends a local broadcast carrying the new values.
 */
package app.address;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.dialog.CustomAlertDialog;

import app.storage.AppDataStore;

import id.weldelin.istkalbis.R;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class EditBiodataFragment extends Fragment {

  /**
   * Cached in onCreate for the dialogs and the broadcast manager used later.
   */
  public Context context;
  public AppDataStore session;

  public View rootView;
  public EditText nameField, birthDateField, educationField, occupationField, phoneField;
  public RadioButton maleRadio, femaleRadio;
  public Button saveButton;

  public GifImageView loadingView;

  /**
   * gender holds the one-letter code sent to the server, L or P. birthDate holds the
   * year-month-day string sent as birthday; it is kept apart from the text shown in the date
   * field.
   */
  public String gender, birthDate;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.edit_biodata, container, false);
    return rootView;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.context = this.getContext();
    this.session = AppDataStore.getInstance(this.context);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindView(view);
    try {
      // Expects the data argument to hold a JSON string whose data object has every key read
      // below. A missing key throws JSONException, which skips setupListeners, so the form appears
      // but none of its handlers are attached.
      JSONObject json = new JSONObject(getArguments().getString("data"));
      JSONObject info = json.getJSONObject("data");
      nameField.setText(info.getString("nama"));
      birthDateField.setText(info.getString("tgl_lahir"));
      occupationField.setText(info.getString("pekerjaan"));
      educationField.setText(info.getString("pendidikan"));
      phoneField.setText(info.getString("no_telepon"));
      // Any gender value other than L is shown and stored as P.
      if (info.getString("gender").equals("L")) {
        maleRadio.setChecked(true);
        gender = "L";
      } else {
        femaleRadio.setChecked(true);
        gender = "P";
      }
      // tgl is read apart from tgl_lahir, so birthDate already holds a value to send even if the
      // user never opens the picker.
      birthDate = info.getString("tgl");
      // Listeners are attached after the radios are set, so the initial check does not trigger the
      // gender listeners.
      setupListeners();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public final void bindView(View view) {
    nameField = view.findViewById(R.id.fullname);
    birthDateField = view.findViewById(R.id.dob);
    educationField = view.findViewById(R.id.education);
    occupationField = view.findViewById(R.id.occupation);
    phoneField = view.findViewById(R.id.phone);
    loadingView = view.findViewById(R.id.loadMore);
    maleRadio = view.findViewById(R.id.genderMale);
    femaleRadio = view.findViewById(R.id.genderFemale);
    saveButton = view.findViewById(R.id.btnSave);

    // make some fields clickable and not editable
    birthDateField.setInputType(InputType.TYPE_NULL);
    educationField.setInputType(InputType.TYPE_NULL);
    occupationField.setInputType(InputType.TYPE_NULL);
  }

  public final void setupListeners() {
    birthDateField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
          new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
              // DatePicker months are zero-based, so one is added, and month and day are
              // zero-padded to two digits. For example, year 1990, month 2, day 5 gives 05/03/1990
              // on screen and 1990-03-05 in birthDate.
              String monthNumber = String.valueOf(month+1);
              String dayNumber = String.valueOf(day);
              String yearString = String.valueOf(year);

              if ((month+1) < 10)
                monthNumber = "0" + (month+1);
              if (day < 10)
                dayNumber = "0" + day;

              birthDateField.setText(dayNumber + "/" + monthNumber + "/" + yearString);
              birthDate = yearString + "-" + monthNumber + "-" + dayNumber;
            }
          }, 1984, 0, 1);
        datePickerDialog.setTitle(getString(R.string.date_of_birth));
        datePickerDialog.show();
      }
    });

    birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // Gaining focus, whether by a tap or by moving from another field, runs the click handler,
        // so a tap that only moves focus still opens the picker.
        if (b) {
          birthDateField.performClick();
        }
      }
    });

    educationField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Education choices come from a string array resource and are handed to the dialog
        // together with the field.
        ArrayList<String> educationsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.educations)));
        CustomAlertDialog dialog = new CustomAlertDialog(context, educationsList, educationField);
        dialog.create().show();
      }
    });

    educationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        if (b) {
          educationField.performClick();
        }
      }
    });

    occupationField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Occupation choices come from the session rather than from resources.
        CustomAlertDialog dialog = new CustomAlertDialog(context, session.getOccupations(), occupationField);
        dialog.create().show();
      }
    });

    occupationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        if (b) {
          occupationField.performClick();
        }
      }
    });

    maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only a radio becoming checked updates gender; the unchecked callback of the other radio
        // changes nothing.
        if (b) {
          gender = "L";
        }
      }
    });

    femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
          gender = "P";
        }
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AwesomeValidation awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);

        // Name, birth date, education and occupation must each contain a non-whitespace character.
        // Phone is sent without any check.
        awesomeValidation.addValidation(nameField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_fullname));
        awesomeValidation.addValidation(birthDateField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_birthdate));
        awesomeValidation.addValidation(educationField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_education));
        awesomeValidation.addValidation(occupationField, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_occupation));

        if (awesomeValidation.validate()) {
          // hide save button and show loading gif
          saveButton.setVisibility(View.GONE);
          loadingView.setVisibility(View.VISIBLE);

          FormBody.Builder builder = new FormBody.Builder();
          builder.add("fullname", nameField.getText().toString());
          // gender and birthDate come from the fields set at load time or by the listeners, not
          // from the widgets' text.
          builder.add("gender", gender);
          builder.add("birthday", birthDate);
          builder.add("mobile_phone", phoneField.getText().toString());
          builder.add("occupation", occupationField.getText().toString());
          builder.add("education", educationField.getText().toString());
          FormBody body = builder.build();

          String api_url = "https://bookshop.example/api/wl/updateBiodata";

          session.postJsonWithCallback(api_url, body, new AppDataStore.ResponseCallback() {
            @Override
            public void onCompleted(JSONObject result) {
              // show save button and hide loading gif
              loadingView.setVisibility(View.GONE);
              saveButton.setVisibility(View.VISIBLE);

              try {
                int code = result.getInt("code");
                // Any code other than 200 only restores the button. A reply without a code throws
                // and is printed.
                if (code == 200) {
                  // update stored full name
                  session.setFullName(nameField.getText().toString());
                  // show success dialog
                  CustomAlertDialog dialog = new CustomAlertDialog(context, R.layout.success_dialog);
                  dialog.create().show();
                  // broadcast updated biodata
                  Intent intent = new Intent("BROADCAST_BIODATA");
                  intent.putExtra("nama", nameField.getText().toString());
                  intent.putExtra("tgl_lahir", birthDateField.getText().toString());
                  intent.putExtra("tgl", birthDate);
                  intent.putExtra("no_telepon", phoneField.getText().toString());
                  intent.putExtra("pendidikan", educationField.getText().toString());
                  intent.putExtra("pekerjaan", occupationField.getText().toString());
                  intent.putExtra("gender", gender);
                  LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            @Override
            public void onAuthError(JSONObject result) {
              // trigger broadcast logout
              session.sendLogoutBroadcast();
            }
          }, null);
        }
      }
    });
  }
}
