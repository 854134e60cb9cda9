/*
 * Shows a single list of classes whose content depends on the category passed in the intent.
 * UPCOMING lists open classes the user has not enrolled in, and MANAGE lists every class. onCreate
 * fetches the current user for the enrolled ids, attaches one ClassesAdapter over AllClasses and
 * then calls getAllClasses, which queries the server and fills AllClasses before refreshing the
 * adapter. A tap on a row opens ClassDetailsActivity, except that a user whose type is ADMIN first
 * gets a dialog to edit the class in AddNewCourse or to view it. The adapter reads the same user
 * type to label admin rows differently.
 */
package app.zoa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zoa.AdminModule.AddNewCourse;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ClassesSingleListActivity extends AppCompatActivity {

    RecyclerView mainRV;
    /**
     * The activity itself, kept so the anonymous callbacks and dialog listeners have a Context to
     * build intents and dialogs with.
     */
    Context ctx = this;
    /**
     * The only list the adapter shows. It is filled in getAllClasses and indexed by the click
     * handlers.
     */
    List<ParseObject> AllClasses = new ArrayList<>();
    /**
     * Enrolled object ids from the user fetch; only the UPCOMING filter reads them, to hide
     * classes already joined.
     */
    List<String> myClasses = new ArrayList<>();
    /**
     * Replaced from the intent in onCreate. It chooses the title, the server filter and the
     * client-side filter in getAllClasses.
     */
    private String ClassCategory = "COMMON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classes_single_list);

        // Visible until the user fetch fails or the class query returns.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);

        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClassesSingleListActivity.super.onBackPressed();
            }
        });

        //initialize the filter string
        ClassCategory = getIntent().getExtras().getString("ClassCategory");

        // Any other category keeps the layout's title, and getAllClasses then adds nothing to the
        // list.
        switch (ClassCategory){
            case "UPCOMING":
                ((TextView)findViewById(R.id.tvTitle)).setText("Upcoming Classes");
                break;
            case "MANAGE":
                ((TextView)findViewById(R.id.tvTitle)).setText("Manage Classes");
                break;
        }

        mainRV = findViewById(R.id.mainRV);

        // The order is user fetch, then adapter, then query from inside this callback, so
        // getAdapter() is already set when the results arrive.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){

                    // a user without enrolled classes keeps the empty list
                    List<String> enrolled = object.getList("enrolledClasses");
                    if(enrolled != null){
                        myClasses = enrolled;
                    }

                    // One adapter of type AVAILABLE serves every category; admin rows are
                    // relabelled in onBindViewHolder whatever the type.
                    ClassesAdapter adapter = new ClassesAdapter(AllClasses, ctx, new ClassesSingleListActivity.ClickListener() {
                        @Override
                        public void onPositionClicked(int position, View viewSource) {

                            // The user type is read from the current user at tap time. A missing
                            // type takes the same path as a non-admin, and checking for null first
                            // keeps equals from being called on null.
                            if(ParseUser.getCurrentUser().getString(Configurations.USER_TYPE) != null){

                                if(ParseUser.getCurrentUser().getString(Configurations.USER_TYPE).equals("ADMIN")){

                                    // For admins, the positive button Edit opens AddNewCourse with
                                    // Type UPDATE and the class id, and the negative button View
                                    // Class opens the details screen. With setCancelable(false),
                                    // back or an outside tap doesn't dismiss the dialog, so one of
                                    // the two must be picked.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                                    dialog.setMessage("Choose action...")
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    Intent intent = new Intent(ctx, AddNewCourse.class);
                                                    intent.putExtra("Type", "UPDATE");
                                                    // position is the tapped row's index into
                                                    // AllClasses, captured by the dialog listener.
                                                    intent.putExtra("ClassObjectId", AllClasses.get(position).getObjectId());
                                                    startActivity(intent);

                                                }
                                            })
                                            .setNegativeButton("View Class", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    Intent intent = new Intent(ctx, ClassDetailsActivity.class);
                                                    intent.putExtra("ClassObjectId", AllClasses.get(position).getObjectId());
                                                    startActivity(intent);

                                                }
                                            })
                                            .setCancelable(false)
                                            .setIcon(R.drawable.logo);

                                    AlertDialog alert = dialog.create();
                                    alert.show();

                                }else{

                                    // A non-admin with a type set goes straight to the class
                                    // details.
                                    Intent intent = new Intent(ctx, ClassDetailsActivity.class);
                                    intent.putExtra("ClassObjectId", AllClasses.get(position).getObjectId());
                                    startActivity(intent);

                                }

                            }else{

                                Intent intent = new Intent(ctx, ClassDetailsActivity.class);
                                intent.putExtra("ClassObjectId", AllClasses.get(position).getObjectId());
                                startActivity(intent);

                            }

                        }

                        @Override
                        public void onLongClicked(int position) {

                        }
                    }, "AVAILABLE");

                    mainRV.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
                    mainRV.setAdapter(adapter);

                    getAllClasses();

                }
                else {
                    findViewById(R.id.loader).setVisibility(View.GONE);
                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                }
            }
        });


    }

    private void getAllClasses(){

        // With no where clause, MANAGE receives every class; UPCOMING asks the server only for
        // classes whose status is AVAILABLE.
        ParseQuery query = ParseQuery.getQuery(Configurations.CLASSES_CLASS);
        switch (ClassCategory){
            case "UPCOMING":
                query.whereEqualTo(Configurations.CLASSES_STATUS, "AVAILABLE");
                break;
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // Hidden whether the query succeeded or failed.
                findViewById(R.id.loader).setVisibility(View.GONE);

                if(e == null){

                    // MANAGE keeps the results as returned. UPCOMING drops classes listed in
                    // myClasses: with myClasses = [a1] and results a1 and b2, both AVAILABLE, only
                    // b2 is added. Its status test repeats the server filter, and any other
                    // category adds nothing.
                    switch (ClassCategory){
                        case "MANAGE":
                            AllClasses.addAll(objects);
                            break;
                        case "UPCOMING":
                            for (ParseObject parseObject : objects) {

                                if(parseObject.getString(Configurations.CLASSES_STATUS).equals("AVAILABLE") &&
                                        !myClasses.contains(parseObject.getObjectId())){

                                    AllClasses.add(parseObject);

                                }

                            }
                            break;
                    }

                    // AllClasses was changed in place, so a full refresh redraws the list.
                    mainRV.getAdapter().notifyDataSetChanged();

                }
                else {
                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                }

            }
        });

    }

    /**
     * Row adapter over the activity's AllClasses. It keeps the reference, so rows follow the list
     * after notifyDataSetChanged.
     */
    public class ClassesAdapter extends RecyclerView.Adapter<ClassesAdapter.ViewHolder> {

        private List<ParseObject> listdata;
        Context ctx;
        /**
         * Always AVAILABLE in this activity. It matters only for rows of users who are not admins.
         */
        String type;
        private final ClassesSingleListActivity.ClickListener listener;
        private int index=0;



        public ClassesAdapter(List<ParseObject> listdata, Context ctx, ClassesSingleListActivity.ClickListener listener, String type) {

            this.listdata = listdata;
            this.ctx = ctx;
            this.listener = listener;
            this.type = type;

        }



        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches the row itself.
            View listItem= layoutInflater.inflate(R.layout.item_classes, parent, false);
            ViewHolder viewHolder = new ViewHolder(listItem, listener);
            return viewHolder;
        }




        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            ParseObject parseObject = listdata.get(position);

            holder.tvClassName.setText(parseObject.getString(Configurations.CLASSES_TITLE));

            // Admin rows show MORE in black and keep the card colour from the layout. Every other
            // user, including one with no type, falls through to a type switch that styles the
            // card.
            if(ParseUser.getCurrentUser().getString(Configurations.USER_TYPE) != null){
                if(ParseUser.getCurrentUser().getString(Configurations.USER_TYPE).equals("ADMIN")){

                    holder.enrolledText.setText("MORE");
                    holder.enrolledText.setTextColor(Color.BLACK);

                }else {
                    // Since only AVAILABLE is passed here, a non-admin's rows show Enroll on a
                    // yellow card.
                    switch (type){
                        case "ENROLLED":

                            holder.enrolledText.setText("Enrolled");
                            holder.nextIcon.setVisibility(View.GONE);
                            holder.enroleAction.setCardBackgroundColor(ContextCompat.getColor(ctx,R.color.colorClassesGreen));

                            break;

                        case "AVAILABLE":

                            holder.enrolledText.setTextColor(Color.BLACK);
                            holder.enrolledText.setText("Enroll");
                            holder.enroleAction.setCardBackgroundColor(ContextCompat.getColor(ctx,R.color.colorClassesYellow));

                            break;

                        case "ENDED":

                            holder.enrolledText.setText("Ended");
                            holder.nextIcon.setVisibility(View.GONE);
                            holder.enroleAction.setCardBackgroundColor(ContextCompat.getColor(ctx,R.color.colorClassesGray));

                            break;
                    }
                }
            }else {
                // Same styling as the non-admin branch, for a user whose type is null.
                switch (type){
                    case "ENROLLED":

                        holder.enrolledText.setText("Enrolled");
                        holder.nextIcon.setVisibility(View.GONE);
                        holder.enroleAction.setCardBackgroundColor(ContextCompat.getColor(ctx,R.color.colorClassesGreen));

                        break;

                    case "AVAILABLE":

                        holder.enrolledText.setTextColor(Color.BLACK);
                        holder.enrolledText.setText("Enroll");
                        holder.enroleAction.setCardBackgroundColor(ContextCompat.getColor(ctx,R.color.colorClassesYellow));

                        break;

                    case "ENDED":

                        holder.enrolledText.setText("Ended");
                        holder.nextIcon.setVisibility(View.GONE);
                        holder.enroleAction.setCardBackgroundColor(ContextCompat.getColor(ctx,R.color.colorClassesGray));

                        break;
                }
            }

        }




        @Override
        public int getItemCount() {
            return listdata.size();
        }



        /**
         * Caches the row's views and passes taps to the listener together with the holder's
         * adapter position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private WeakReference<ClassesSingleListActivity.ClickListener> listenerRef;
            CardView classesMainCard, enroleAction;
            TextView tvClassName, enrolledText;
            ImageView nextIcon;



            private ViewHolder(View itemView, ClassesSingleListActivity.ClickListener listener) {
                super(itemView);


                // Held weakly, but the adapter's final listener field keeps it reachable while the
                // adapter exists.
                listenerRef =  new WeakReference<>(listener);




                classesMainCard = itemView.findViewById(R.id.classesMainCard);
                enroleAction = itemView.findViewById(R.id.enroleAction);
                tvClassName = itemView.findViewById(R.id.tvClassName);
                enrolledText = itemView.findViewById(R.id.enrolledText);
                nextIcon = itemView.findViewById(R.id.nextIcon);


                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);

            }




            @Override
            public void onClick(View v) {
                // The adapter position indexes AllClasses in the activity's click handler.
                listenerRef.get().onPositionClicked(getAdapterPosition(), v);
            }



            @Override
            public boolean onLongClick(View v) {
                listenerRef.get().onLongClicked(getAdapterPosition());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }



        }



        /**
         * Returns a uniformly random element; an empty array makes Random.nextInt throw
         * IllegalArgumentException.
         */
        public int getRandom(int[] array) {
            int rnd = new Random().nextInt(array.length);
            return array[rnd];
        }



        /**
         * Sixteen colour resource ids of the kind getRandom picks from.
         */
        private int[] colors=new int[]{R.color.c_1,R.color.c_2,R.color.c_3,R.color.c_4,R.color.c_5,R.color.c_6,R.color.c_7,R.color.c_8,
                R.color.c_9,R.color.c_10,R.color.c_11,R.color.c_12,R.color.c_13,R.color.c_14,R.color.c_15,R.color.c_16};



    }

    /**
     * Taps reported by the adapter. The position refers to the list the adapter shows.
     */
    interface ClickListener {
        void onPositionClicked(int position, View viewSource);
        void onLongClicked(int position);
    }
}
