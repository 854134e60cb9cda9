/*
 * An activity form that either creates a new class record in Parse or edits an existing one,
 * chosen by the "Type" intent extra ("NEW" or "UPDATE"). In UPDATE mode it fetches the stored
 * object in the background and fills the fields and the category radio buttons from it. Tapping
 * the cover opens an image picker, and onActivityResult puts the chosen bitmap into the cover view
 * and sets isImageSelected. The save button validates the form and shows a blocking progress
 * dialog. It then uploads the cover as a ParseFile before saving the record, and a new record then
 * triggers a push notification to every non-ADMIN user before the screen closes.
 */
package app.zoa.AdminModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import app.zoa.Configurations;
import app.zoa.R;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

public class AddNewCourse extends AppCompatActivity {

    /**
     * The activity itself, kept in a field so the anonymous listeners and Parse callbacks can pass
     * a Context, where `this` would be the inner class.
     */
    Context ctx = this;
    ImageView classCover;
    RadioButton typeSports,typeSkills,typeCommon;
    EditText etClassTitle,etTeacherName,etTimings,etDays,etAddress,etDescription;
    Button btnAddClass;
    /**
     * Set to true only in onActivityResult after a picked bitmap loads. NEW mode refuses to save
     * without it, and UPDATE mode uses it to decide whether to upload a new cover.
     */
    boolean isImageSelected = false;
    /**
     * Used only in UPDATE mode and stays null for NEW. It starts as an id-only reference and is
     * replaced by the fully fetched object once the fetch succeeds.
     */
    ParseObject ClassObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_new_class);

        /** INITIALIZING VIEWS */

        classCover = findViewById(R.id.classCover);
        typeSports = findViewById(R.id.typeSports);
        typeSkills = findViewById(R.id.typeSkills);
        typeCommon = findViewById(R.id.typeCommon);
        etClassTitle = findViewById(R.id.etClassTitle);
        etTeacherName = findViewById(R.id.etTeacherName);
        etTimings = findViewById(R.id.etTimings);
        etDays = findViewById(R.id.etDays);
        etAddress = findViewById(R.id.etAddress);
        etDescription = findViewById(R.id.etDescription);
        btnAddClass = findViewById(R.id.btnAddClass);

        // The three radio buttons form a hand-built exclusive group: checking one unchecks the
        // other two. Those two then fire their own listeners with b false, which do nothing. The
        // setChecked(true) on the button itself does not re-fire its listener, because it is
        // already checked.
        typeSports.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                {
                    typeSports.setChecked(true);
                    typeSkills.setChecked(false);
                    typeCommon.setChecked(false);
                }
            }
        });

        // Same exclusive-selection rule as the sports listener, with skills as the one left
        // checked.
        typeSkills.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                {
                    typeSports.setChecked(false);
                    typeSkills.setChecked(true);
                    typeCommon.setChecked(false);
                }
            }
        });

        // Same exclusive-selection rule, with common as the one left checked.
        typeCommon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                {
                    typeSports.setChecked(false);
                    typeSkills.setChecked(false);
                    typeCommon.setChecked(true);
                }
            }
        });

        // The launching intent must carry a "Type" string, and the same value later decides the
        // save path inside the click handler. Without extras or the key, these lines throw.
        Bundle bundle = getIntent().getExtras();
        String Type = bundle.getString("Type");
        // Any value other than "NEW" or "UPDATE" leaves the button text as the layout defines it
        // and ClassObject null.
        switch (Type)
        {
            case "NEW":
                btnAddClass.setText("Add Class");
                break;
            case "UPDATE":
                String ClassObjectId = bundle.getString("ClassObjectId");
                // createWithoutData builds a reference holding only the object id.
                // fetchInBackground then loads its fields asynchronously, so the form is filled
                // some time after onCreate returns, while the button label below is set at once.
                ClassObject = ParseObject.createWithoutData(Configurations.CLASSES_CLASS,ClassObjectId);
                ClassObject.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if(e==null)
                        {
                            ClassObject = object; // This is Now Updated Object.
                            String classCategory = ClassObject.getString(Configurations.CLASSES_CATEGORY);
                            // Stored category strings map onto the radio buttons, and note the
                            // stored value is "SKILL" not "SKILLS". Any other string leaves no
                            // button checked, so the type check on save would then stop the
                            // update.
                            switch (classCategory)
                            {
                                case "SPORTS":
                                    typeSports.setChecked(true);
                                    break;
                                case "SKILL":
                                    typeSkills.setChecked(true);
                                    break;
                                case "COMMON":
                                    typeCommon.setChecked(true);
                                    break;
                            }
                            ParseFile classImage = object.getParseFile(Configurations.CLASSES_IMAGE);
                            Configurations.LoadImageFromUrl(ctx,classImage.getUrl(),classCover);
                            // Padding is removed and the image is centre-cropped so the loaded
                            // cover fills the view. This is the same treatment onActivityResult
                            // applies to a newly picked image.
                            classCover.setPadding(0,0,0,0);
                            classCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Now populating data to ui items.
                            etClassTitle.setText(object.getString(Configurations.CLASSES_TITLE));
                            etDescription.setText(object.getString(Configurations.CLASSES_DESCRIPTION));
                            etTimings.setText(object.getString(Configurations.CLASSES_TIMINGS));
                            etTeacherName.setText(object.getString(Configurations.CLASSES_TEACHER));
                            etDays.setText(object.getString(Configurations.CLASSES_DAYS));
                            etAddress.setText(object.getString(Configurations.CLASSES_ADDRESS));
                            
                        }
                        else
                        {
                            // If the fetch fails, the message is shown and the form stays empty.
                            Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                        }
                    }
                });
                btnAddClass.setText("Update Class");
                break;
        }

        Configurations.AnimateView(ctx,findViewById(R.id.logo),3);

        /** UI Operations */

        btnAddClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validating
                if(etClassTitle.getText().toString().isEmpty())
                {
                    etClassTitle.setError("Required");
                }
                else if(etTeacherName.getText().toString().isEmpty())
                {
                    etTeacherName.setError("Required");
                }
                else if(etTimings.getText().toString().isEmpty())
                {
                    etTimings.setError("Required");
                }
                else if(etDays.getText().toString().isEmpty())
                {
                    etDays.setError("Required");
                }
                else if(etAddress.getText().toString().isEmpty())
                {
                    etAddress.setError("Required");
                }
                else if(etDescription.getText().toString().isEmpty())
                {
                    etDescription.setError("Required");
                }
                else if(!typeCommon.isChecked() && !typeSkills.isChecked() && !typeSports.isChecked())
                {
                    Configurations.simpleAlert("Kindly select the type first!",ctx);
                }
                else {
                    // now adding the class to the database!

                    // Dismissing keyboard
                    dismissKeyboard();

                    // The dialog is not cancelable, so every exit path below must dismiss it: the
                    // missing-image case, each failed upload or save, and each success callback.
                    final ProgressDialog progressDialog = new ProgressDialog(ctx);
                    progressDialog.setTitle("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    switch (Type)
                    {
                        case "NEW":
                            // A new class needs a cover. Without one, the dialog is dismissed and
                            // the break leaves the switch with nothing sent to the server.
                            if(!isImageSelected)
                            {
                                progressDialog.dismiss();
                                Configurations.simpleAlert("Kindly cover image first!",ctx);
                                break;
                            }
                            else
                            {
                                progressDialog.setMessage("Uploading Cover Image...");
                                // A fresh object, filled entirely from the form. In the category
                                // chain, the final else means SKILL, since validation already
                                // guaranteed one button is checked.
                                final ParseObject entity = new ParseObject(Configurations.CLASSES_CLASS);
                                // Adding Data to parse object...
                                if(typeCommon.isChecked())
                                {
                                    entity.put(Configurations.CLASSES_CATEGORY,"COMMON");
                                }
                                else if(typeSports.isChecked())
                                {
                                    entity.put(Configurations.CLASSES_CATEGORY,"SPORTS");
                                }
                                else
                                {
                                    entity.put(Configurations.CLASSES_CATEGORY,"SKILL");
                                }
                                // Only new classes get the "AVAILABLE" status and an empty
                                // "UserEnrolled" array. The UPDATE path never writes these keys,
                                // so an edit keeps the existing status and enrolments.
                                entity.put(Configurations.CLASSES_STATUS,"AVAILABLE");
                                entity.put(Configurations.CLASSES_TITLE,etClassTitle.getText().toString());
                                entity.put(Configurations.CLASSES_TEACHER,etTeacherName.getText().toString());
                                entity.put(Configurations.CLASSES_TIMINGS,etTimings.getText().toString());
                                entity.put(Configurations.CLASSES_DAYS,etDays.getText().toString());
                                entity.put(Configurations.CLASSES_ADDRESS,etAddress.getText().toString());
                                entity.put(Configurations.CLASSES_DESCRIPTION,etDescription.getText().toString());
                                entity.put("UserEnrolled",new JSONArray());

                                // uploading cover image of the class first.
                                Bitmap bitmap = ((BitmapDrawable) classCover.getDrawable()).getBitmap();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] image = stream.toByteArray();
                                ParseFile file = new ParseFile("Image.jpg", image);
                                // Order matters: the file is saved first so the object can
                                // reference a stored file. The dialog stays up until the object
                                // save finishes, or until the upload fails.
                                file.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null)
                                        {
                                            entity.put("ClassImage",file);
                                            // now save it in background
                                            entity.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    progressDialog.dismiss();
                                                    if(e==null)
                                                    {
                                                        // After the class is saved, every user whose
                                                        // "UserType" is not "ADMIN" is fetched to be
                                                        // notified. Integer.MAX_VALUE asks the query not to
                                                        // cap the result count itself.
                                                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                                                        query.whereNotEqualTo("UserType","ADMIN");
                                                        query.setLimit(Integer.MAX_VALUE);
                                                        query.findInBackground(new FindCallback<ParseUser>() {
                                                            @Override
                                                            public void done(List<ParseUser> users, ParseException e) {
                                                                // The toast is shown whatever the query result,
                                                                // because the class is already saved. If the user
                                                                // query fails, no notifications go out, but the
                                                                // screen still closes.
                                                                Configurations.ShowToast(ctx,"Saved successfully!");
                                                                if(e==null)
                                                                {
                                                                    for(ParseUser user: users)
                                                                    {
                                                                        String FullName = user.getString(Configurations.USER_FULLNAME);
                                                                        // Each message is built from the user's full name
                                                                        // and the title text as it reads in the form at
                                                                        // callback time.
                                                                        Configurations.sendPushNotification("Hi, "+FullName+", "+etClassTitle.getText().toString() + " was added.",user,ctx);
                                                                    }
                                                                }
                                                                // Closes the screen only after a notification call
                                                                // has been issued for each fetched user.
                                                                onBackPressed();
                                                            }
                                                        });
                                                    }
                                                    else
                                                    {
                                                        // On a failed object save the dialog is already
                                                        // gone. The alert shows the error and the screen
                                                        // stays open with the form intact, so the user can
                                                        // tap again.
                                                        Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            progressDialog.dismiss();
                                            Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                        }
                                    }
                                });
                            }
                            break;
                        // Form values are written onto the fetched object, overwriting category,
                        // title, teacher, timings, days, address and description. Other keys keep
                        // their stored values.
                        case "UPDATE":
                            // SAVING ACCORDING TO THAT OBJECT!
                            // SETTING DATA...
                            if(typeCommon.isChecked())
                            {
                                ClassObject.put(Configurations.CLASSES_CATEGORY,"COMMON");
                            }
                            else if(typeSports.isChecked())
                            {
                                ClassObject.put(Configurations.CLASSES_CATEGORY,"SPORTS");
                            }
                            else
                            {
                                ClassObject.put(Configurations.CLASSES_CATEGORY,"SKILL");
                            }
                            ClassObject.put(Configurations.CLASSES_TITLE,etClassTitle.getText().toString());
                            ClassObject.put(Configurations.CLASSES_TEACHER,etTeacherName.getText().toString());
                            ClassObject.put(Configurations.CLASSES_TIMINGS,etTimings.getText().toString());
                            ClassObject.put(Configurations.CLASSES_DAYS,etDays.getText().toString());
                            ClassObject.put(Configurations.CLASSES_ADDRESS,etAddress.getText().toString());
                            ClassObject.put(Configurations.CLASSES_DESCRIPTION,etDescription.getText().toString());
                            // With no newly picked image, only the text fields and category are
                            // saved, and the stored cover reference is left as it was.
                            if(!isImageSelected)
                            {
                                ClassObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        progressDialog.dismiss();
                                        if(e==null)
                                        {
                                            Configurations.ShowToast(ctx,"Updated successfully!");
                                            onBackPressed();
                                        }
                                        else
                                        {
                                            Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // saving the image first
                                progressDialog.setMessage("Uploading Cover Image...");
                                // Same two-step flow as for a new class: encode the picked bitmap,
                                // upload it, and only then save the object with the new file
                                // reference.
                                Bitmap bitmap = ((BitmapDrawable) classCover.getDrawable()).getBitmap();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                byte[] image = stream.toByteArray();
                                ParseFile file = new ParseFile("Image.jpg", image);
                                file.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null)
                                        {

                                            // Replaces the object's cover reference with the newly
                                            // uploaded file before the single save of all edited
                                            // fields.
                                            ClassObject.put("ClassImage",file);
                                            ClassObject.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    progressDialog.dismiss();
                                                    if(e==null)
                                                    {
                                                        Configurations.ShowToast(ctx,"Updated successfully!");
                                                        onBackPressed();
                                                    }
                                                    else
                                                    {
                                                        Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                                    }
                                                }
                                            });
                                        }
                                        else
                                        {
                                            // Upload failure leaves ClassObject holding the
                                            // unsaved form edits in memory, and the screen stays
                                            // open.
                                            progressDialog.dismiss();
                                            Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            }
        });

        classCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // Request code 200 must match the check in onActivityResult, or the picked image
                // is ignored.
                startActivityForResult(Intent.createChooser(intent,"Select Picture"),200);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled picks and other request codes are ignored, so a previous cover and the current
        // isImageSelected value stay unchanged.
        if(requestCode==200 && resultCode==RESULT_OK)
        {
            try {
                // Loads the picked content URI as a full bitmap. On an IOException the alert is
                // shown and the flag stays as it was, so a NEW save would still demand an image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), intent.getData());
                classCover.setImageBitmap(bitmap);
                classCover.setPadding(0,0,0,0);
                classCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                isImageSelected = true;

            } catch (IOException e) {
                Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the soft keyboard by asking the input manager to hide it for the window of each form
     * field in turn. This way it goes away whichever field currently has focus.
     */
    public void dismissKeyboard() {
        //getting input manager.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etClassTitle.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etTeacherName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etTimings.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etDays.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etAddress.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
    }
}
