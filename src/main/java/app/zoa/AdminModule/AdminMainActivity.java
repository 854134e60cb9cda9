/*
 * Runs the admin home screen. If the current Parse user has an object id, it registers for push,
 * fetches the user's profile for a welcome line and avatar, and wires the action tiles. Each tile
 * animates, then opens its screen or dialog one second later. The gallery tile's "Add New" path
 * opens a multi-select image picker, whose result comes back to onActivityResult; there each image
 * is compressed to JPEG, uploaded as a ParseFile and stored in a new Gallery object. The push tile
 * collects a title and a message, then sends one push to each non-ADMIN user. The fields index and
 * saved are shared by the background upload loop and its save callbacks, and both are reset when
 * each batch starts.
 */
package app.zoa.AdminModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.zoa.ClassesSingleListActivity;
import app.zoa.Configurations;
import app.zoa.R;
import app.zoa.Settings;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class AdminMainActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a field so anonymous listeners and callbacks, where `this`
     * means the inner class, can pass it to dialogs, intents and Configurations helpers.
     */
    Context ctx = this;
    TextView TVWelcome;

    /**
     * Request code given to startActivityForResult for the image picker and checked again in
     * onActivityResult; with value 1, only results carrying that code are treated as gallery
     * uploads.
     */
    int PICK_IMAGE_MULTIPLE = 1;
    /**
     * Position of the image the background loop is working on, counted from 0 and reset to 0 at
     * the start of each multi-image batch.
     */
    int index = 0;
    /**
     * Number of Gallery objects whose background save has succeeded in the current batch; when it
     * reaches the picked-image count, the batch is reported as finished.
     */
    int saved = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_main);

        // initViews has to run before the fetch below, because the fetch callback writes into
        // TVWelcome, which initViews binds.
        initViews();

        // Everything else here depends on this check: without an object id no profile is loaded
        // and none of the tiles get click listeners, so tapping them does nothing.
        if(ParseUser.getCurrentUser().getObjectId()!=null)
        {
            // Refreshes the user from the server in the background; on error the callback does
            // nothing, so the welcome text and avatar keep whatever the layout shows.
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {

                    if(e==null)
                    {
                        // The stored FullName is uppercased, so a value of "sam" is shown as
                        // "Welcome back SAM!".
                        TVWelcome.setText("Welcome back "+object.getString("FullName").toUpperCase()+"!");

                        ImageView userImage = findViewById(R.id.userImage);
                        // The AVATAR file's URL is handed to the shared image loader, which fills
                        // userImage.
                        Configurations.LoadImageFromUrl(ctx, object.getParseFile("AVATAR").getUrl(),userImage);
                    }

                }
            });




            // Every tile follows this pattern: AnimateView plays on the tapped view, and a Handler
            // on the UI thread posts the action 1000 ms later, so the animation can run before the
            // next screen covers it.
            findViewById(R.id.imageContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    Configurations.AnimateView(ctx, view, 4);
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ctx,Settings.class);
                            startActivity(intent);
                        }
                    };
                    handler.postDelayed(runnable,1000);


                }
            });

            // Opens the same gallery management screen as the "Manage" choice in the gallery
            // tile's dialog.
            findViewById(R.id.actionManageSlider).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    Configurations.AnimateView(ctx, view, 4);
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ctx,ManageGalleryActivity.class);
                            startActivity(intent);
                        }
                    };
                    handler.postDelayed(runnable,1000);


                }
            });
            // Opens the class list with ClassCategory set to "MANAGE"; the add-class tile below
            // opens AddNewCourse with Type "NEW" in the same way.
            findViewById(R.id.actionManageClasses).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    Configurations.AnimateView(ctx, view, 4);
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ctx,ClassesSingleListActivity.class);
                            intent.putExtra("ClassCategory","MANAGE");
                            startActivity(intent);
                        }
                    };
                    handler.postDelayed(runnable,1000);


                }
            });
            findViewById(R.id.actionAddNewClass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    Configurations.AnimateView(ctx, view, 4);
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ctx,AddNewCourse.class);
                            intent.putExtra("Type","NEW");
                            startActivity(intent);
                        }
                    };
                    handler.postDelayed(runnable,1000);


                }
            });


            // The gallery tile does not navigate directly: it asks first whether to upload new
            // pictures or to manage the existing ones.
            findViewById(R.id.actionAddGalaryPhotos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    Configurations.AnimateView(ctx, view, 4);
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {


                            // The dialog is not cancelable, so it closes only through one of its
                            // two buttons: "Add New" opens the picker and "Manage" opens
                            // ManageGalleryActivity.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage("Choose action...")
                                    .setTitle(R.string.app_name)
                                    .setPositiveButton("Add New", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent intent = new Intent();
                                            intent.setType("image/*");
                                            // EXTRA_ALLOW_MULTIPLE lets the picker return several
                                            // images in ClipData; a single image may come back in
                                            // getData instead, and onActivityResult handles that
                                            // case in its own branch.
                                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                            intent.setAction(Intent.ACTION_GET_CONTENT);
                                            // The chooser's result returns to onActivityResult
                                            // with PICK_IMAGE_MULTIPLE as the request code.
                                            startActivityForResult(Intent.createChooser(intent, "Select Pictures"), PICK_IMAGE_MULTIPLE);

                                        }
                                    })
                                    .setNegativeButton("Manage", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent intent = new Intent(ctx,ManageGalleryActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .setCancelable(false)
                                    .setIcon(R.drawable.logo);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    };
                    handler.postDelayed(runnable,1000);


                }
            });


            findViewById(R.id.actionPushToAll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    Configurations.AnimateView(ctx, view, 4);
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            // A bottom sheet with title and message fields; it is cancelable, so
                            // closing it sends nothing.
                            final BottomSheetDialog dialog = new BottomSheetDialog(ctx, R.style.AppBottomSheetDialogTheme);

                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_two_inputs);

                            final Button button = dialog.findViewById(R.id.sendAction);
                            final EditText etTitle = dialog.findViewById(R.id.etTitle);
                            final EditText etMsg = dialog.findViewById(R.id.etMsg);
                            dialog.setCancelable(true);


                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View clickview) {
                                    // The title is checked before the message, so if both are
                                    // empty only the title is flagged "Required" on that tap.
                                    if (etTitle.getText().toString().isEmpty()) {
                                        etTitle.setError("Required");
                                    } else if (etMsg.getText().toString().isEmpty()) {
                                        etMsg.setError("Required");
                                    } else {
                                        // Targets every user whose UserType is not "ADMIN". The
                                        // limit is raised to Integer.MAX_VALUE so that a large
                                        // user base is not cut off at the query's default page
                                        // size.
                                        ParseQuery<ParseUser> parseQuery = ParseUser.getQuery();
                                        parseQuery.whereNotEqualTo("UserType","ADMIN");
                                        parseQuery.setLimit(Integer.MAX_VALUE);
                                        parseQuery.findInBackground(new FindCallback<ParseUser>() {
                                            @Override
                                            public void done(List<ParseUser> list, ParseException e) {
                                                // The dialog is dismissed as soon as the query
                                                // returns. On success the toast shows before any push
                                                // goes out.
                                                dialog.dismiss();
                                                if(e==null)
                                                {
                                                    Configurations.ShowToast(ctx,"Sent Successfully");

                                                    // Sends one push per user with the text "title,
                                                    // message"; for example, the title "Exam" and the
                                                    // message "Tomorrow 9am" become "Exam, Tomorrow
                                                    // 9am". The fields are read after the dialog is
                                                    // dismissed, and their text is still there.
                                                    for(ParseUser user: list)
                                                    {
                                                        Configurations.sendPushNotification(
                                                                etTitle.getText().toString()+", "+etMsg.getText().toString(),
                                                                user,ctx);
                                                    }
                                                }
                                                else
                                                {
                                                    // If the query fails, no push is sent and the
                                                    // error's localized message is shown in an alert.
                                                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                                }
                                            }
                                        });
                                    }
                                }
                            });


                            dialog.show();
                        }
                    };
                    handler.postDelayed(runnable,1000);


                }
            });




        }

    }

    /**
     * Handles the picker's result. Several images are uploaded one after another on a background
     * thread; a single image is decoded on the UI thread and saved in the background. A canceled
     * result or another request code shows a "Something went wrong" toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When an Image is picked

        final ProgressDialog dialog = new ProgressDialog(ctx);
        // Anything thrown on this thread, such as a failure to decode the single picked image,
        // lands in the catch below, which closes the progress dialog and shows a toast.
        try {
            if (requestCode == PICK_IMAGE_MULTIPLE) {
                if (resultCode == RESULT_OK) {
                    dialog.setTitle("Please wait");
                    dialog.setCancelable(false);
                    dialog.show();

                    // The ClipData branch is taken whenever the picker filled ClipData; only when
                    // it is absent does getData decide the single-image branch.
                    if (data.getClipData() != null) {
                        dialog.show();
                        // The loop runs on AsyncTask's background executor because
                        // imageParse.save() blocks until the upload finishes; changes to the
                        // dialog are posted back with runOnUiThread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // count is fixed before the loop starts, and the save callbacks
                                // compare against it to detect the end of the batch.
                                int count = data.getClipData().getItemCount();
                                index = 0;
                                saved = 0;
                                // Each pass decodes one image, updates the dialog message,
                                // compresses the image to JPEG at quality 100, uploads the file
                                // and starts a background save of a visible Gallery object. With
                                // three images the message goes 1, 2, 3, and the third successful
                                // save callback finds saved == 3 and closes the batch.
                                while (index < count) {
                                    try{
                                        Uri imageurl = data.getClipData().getItemAt(index).getUri();
                                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageurl);
                                        // the loop moves on before the UI thread shows the message, so remember which image this is
                                        final int finalI = index;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.setMessage("Uploading Image Number: "+(finalI+1));
                                            }
                                        });


                                        //CONVERT IMAGE TO BYTE STREAM
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        byte[] image = stream.toByteArray();

                                        //SAVE FILE TO PARSE
                                        final ParseFile imageParse = new ParseFile("Image.jpg", image);
                                        // The blocking save() uploads files one at a time, in pick
                                        // order, and makes sure each Gallery object refers to a
                                        // file that has already been uploaded.
                                        imageParse.save();

                                        final ParseObject uploadObject = new ParseObject("Gallery");
                                        uploadObject.put("ImageFile", imageParse);
                                        uploadObject.put("isHidden", false);

                                        // The object save is not awaited, so the loop moves
                                        // straight on to the next image and several saves can be
                                        // in progress at once.
                                        uploadObject.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // The save callback that finds every image saved
                                                    // closes the progress dialog and reports success.
                                                    if(++saved==count)
                                                    {
                                                        dialog.dismiss();
                                                        Configurations.simpleAlert("All Images Updated!",ctx);
                                                    }


                                                } else {
                                                    // A failed object save closes the dialog and shows
                                                    // the error. saved then stays below count, so the
                                                    // "All Images Updated!" alert does not appear for
                                                    // this batch.
                                                    dialog.dismiss();
                                                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);

                                                }
                                            }
                                        });

                                    }
                                    catch (final Exception e)
                                    {
                                        // If decoding or uploading one image fails, the dialog is
                                        // closed and the error is shown on the UI thread; the loop
                                        // still goes on to the remaining images.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                            }
                                        });
                                        e.printStackTrace();

                                    }
                                    // index advances after the try/catch, so failed images are
                                    // skipped as well as finished ones.
                                    index++;
                                }
                            }
                        });


                    } else if (data.getData() != null) {
                        dialog.show();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());

                        dialog.setMessage("Uploading Image");


                        //CONVERT IMAGE TO BYTE STREAM
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] image = stream.toByteArray();

                        //SAVE FILE TO PARSE
                        final ParseFile imageFile = new ParseFile("Image.jpg", image);
                        imageFile.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // The progress dialog closes as soon as the file is uploaded;
                                    // the Gallery object's save finishes later and reports its own
                                    // result as an alert.
                                    dialog.dismiss();
                                    final ParseObject uploadObject = new ParseObject("Gallery");
                                    uploadObject.put("ImageFile", imageFile);
                                    uploadObject.put("isHidden", false);

                                    uploadObject.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if(e==null){
                                                Configurations.simpleAlert("Gallery Updated!",ctx);
                                            }
                                            else
                                            {
                                                Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                            }
                                        }
                                    });
                                } else {
                                    dialog.dismiss();
                                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);

                                }
                            }
                        });

                    }
                } else {
                    // Reached when the picker does not return RESULT_OK, for example when the user
                    // backs out without choosing an image.
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached for any request code other than PICK_IMAGE_MULTIPLE.
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
        }

        // The superclass is called after the result has been handled, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the welcome TextView and, under the same object-id check as onCreate, registers this
     * installation for push.
     */
    private void initViews()
    {
        TVWelcome = findViewById(R.id.TVWelcome);

        if(ParseUser.getCurrentUser().getObjectId()!=null) {
            // Register this installation for push notifications
            Configurations.registerForPush();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
