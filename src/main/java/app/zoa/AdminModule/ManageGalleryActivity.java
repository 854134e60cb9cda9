/*
 * Lets an admin browse every Gallery object in a grid and replace a tile's image. When the screen
 * opens, all Gallery objects are loaded into the static galleryList and the adapter is told to
 * redraw. Tapping a tile offers either viewing it in AdPhotos or changing it. Changing it records
 * the row in selectedRow and gets a photo from the camera or from an image picker.
 * onActivityResult then decodes the photo, uploads it as a JPEG ParseFile and saves it on that row
 * under Configurations.HOME_SLIDER_IMAGE, so selectedRow must be set before a result arrives.
 */
package app.zoa.AdminModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zoa.AdPhotos;
import app.zoa.Configurations;
import app.zoa.GalleryAdapter;
import app.zoa.R;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ManageGalleryActivity extends AppCompatActivity {

    Context ctx = this;
    /**
     * Static, so the list is shared by every instance of this activity; it is cleared and refilled
     * each time the Gallery query completes.
     */
    public static List<ParseObject> galleryList = new ArrayList<>();
    /**
     * The Gallery row whose image is being replaced. It is set when "Change Image" is chosen and
     * read by the upload in onActivityResult.
     */
    ParseObject selectedRow;
    RecyclerView galleryRV;

    /**
     * The request codes 0 and 1 tell onActivityResult whether the result came from the camera or
     * from the picker.
     */
    int CAMERA = 0;
    int GALLERY = 1;
    /**
     * Set by openCamera: the camera writes the full-size photo into file through imageURI, and
     * onActivityResult reads it back from file rather than from the returned Intent.
     */
    File file;
    Uri imageURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        // The clicked position indexes galleryList, so it matches the adapter's rows only while
        // the list is unchanged.
        GalleryAdapter adapter = new GalleryAdapter(R.layout.item_gallery, galleryList, ctx, new GalleryAdapter.ClickListener() {
            @Override
            public void onPositionClicked(final int position, final View view) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Choose action...")
                        .setTitle(R.string.app_name)
                        .setPositiveButton("View Image", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // AdPhotos receives the tapped position as "index" together with
                                // "What" set to "Slider".
                                Intent intent = new Intent(ctx, AdPhotos.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("index", position);
                                bundle.putString("What", "Slider");
                                intent.putExtras(bundle);
                                startActivity(intent);

                            }
                        })
                        .setNegativeButton("Change Image", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The row is captured now because the camera or picker result
                                // arrives later, in onActivityResult, which only has the request
                                // code to go on.
                                selectedRow = galleryList.get(position);

                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(ctx);
                                builderSingle.setTitle("Select source")
                                        .setIcon(R.drawable.logo)
                                        .setItems(new CharSequence[]{"Take a photo", "Pick from Gallery"},
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // which follows the order of the items array: 0 is
                                                        // "Take a photo" and 1 is "Pick from Gallery".
                                                        switch (which) {
                                                            case 0:
                                                                openCamera();
                                                                break;
                                                            case 1:
                                                                openGallery();
                                                                break;
                                                        }
                                                    }
                                                })
                                        .setNegativeButton("Cancel", null);
                                AlertDialog sourceDialog = builderSingle.create();
                                sourceDialog.show();


                            }
                        })
                        .setCancelable(false)
                        .setIcon(R.drawable.logo);
                AlertDialog dialog = builder.create();
                dialog.show();

            }

            @Override
            public void onLongClicked(int position) {
            }
        });

        // The grid's column count comes from Configurations.calculateNoOfColumns, called with the
        // context and 200.
        int numberofColumn = Configurations.calculateNoOfColumns(ctx,200);
        galleryRV = findViewById(R.id.galleryRV);
        galleryRV.setVisibility(View.VISIBLE);
        galleryRV.removeAllViews();
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(ctx, numberofColumn);
        galleryRV.setLayoutManager(mLayoutManager);
        galleryRV.setAdapter(adapter);

        // Fetches Gallery objects with no filter, so hidden rows appear too. The loader is hidden
        // whether or not the query fails; on failure the list stays empty.
        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gallery");
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                galleryList.clear();
                findViewById(R.id.loader).setVisibility(View.GONE);
                if(e==null)
                {
                    galleryList.addAll(list);
                    galleryRV.getAdapter().notifyDataSetChanged();
                }
            }
        });

    }

    public void openCamera()
    {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes to image.jpg at the root of external storage, so each capture overwrites
        // the last. FileProvider needs a provider declared with the authority packageName +
        // ".provider" to build the content URI.
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

        camera.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(camera, CAMERA);
    }

    public void openGallery()
    {
        Intent gallery = new Intent();
        gallery.setType("image/*");
        gallery.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(gallery, "Select Image"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a canceled camera or picker, are ignored without
        // any message.
        if (resultCode == RESULT_OK) {
            Bitmap photo = null;

            if (requestCode == CAMERA) {
                try{
                    int originalOrientation;
                    // The photo's EXIF orientation is turned into a rotation; for example,
                    // ORIENTATION_ROTATE_90 gives 90 degrees, so the bitmap is rotated and its
                    // width and height swap. Unknown or normal tags give 0.
                    ExifInterface exifReader = new ExifInterface(file.getPath());
                    originalOrientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    int degrees;
                    switch(originalOrientation){
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degrees = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degrees = 270;
                            break;
                        default:
                            degrees = 0;
                    }

                    Log.i("log-","ORIENTATION: " + originalOrientation);

                    Matrix m = new Matrix();
                    m.postRotate(degrees);
                    FileInputStream in = new FileInputStream(file);
                    // Passing null options decodes the photo at full resolution. OutOfMemoryError
                    // is caught along with IOException, and in either case photo is left null.
                    Bitmap bmpThumbnail = BitmapFactory.decodeStream(in, null, null);
                    in.close();
                    photo = Bitmap.createBitmap(bmpThumbnail, 0, 0, bmpThumbnail.getWidth(),
                            bmpThumbnail.getHeight(), m, true);
                }
                catch (IOException | OutOfMemoryError ex){
                    Log.i("log-",ex.getMessage());
                    photo = null;
                }

            } else if (requestCode == GALLERY) {
                try {
                    // A failed decode of the picked image is only logged, so photo stays null and
                    // the check below stops the upload.
                    photo = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Without a bitmap nothing is uploaded and selectedRow is left unchanged.
            if (photo == null) {
                Toast.makeText(ctx,"Something went wrong",Toast.LENGTH_LONG).show();
                return;
            }

            final ProgressDialog pd = new ProgressDialog(ctx);
            pd.setTitle("Saving Image");
            pd.setMessage("Saving image please wait....");
            pd.setCancelable(false);
            pd.show();



            //CONVERT IMAGE TO BYTE STREAM
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] image = stream.toByteArray();

            final ParseFile imageFile = new ParseFile("image.jpg", image);
            imageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e==null) {
                        // The file is uploaded first, so that the row stores an uploaded
                        // ParseFile; the progress dialog is closed on every outcome of either
                        // save.
                        selectedRow.put(Configurations.HOME_SLIDER_IMAGE, imageFile);

                        selectedRow.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                pd.dismiss();
                                if(e==null)
                                {

                                    // The grid is redrawn from the same list and a toast asks the
                                    // user to refresh the screen; no reload query is run here.
                                    galleryRV.getAdapter().notifyDataSetChanged();
                                    Toast.makeText(ctx,"Image saved, Kindly refresh the screen...",Toast.LENGTH_LONG).show();

                                }
                                else {
                                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                }
                            }
                        });
                    }
                    else {
                        pd.dismiss();
                        Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                    }
                }
            });

        }
    }
}
