/*
 * Shows the current user's classes of one category in three lists: enrolled, open for enrollment
 * and ended. onCreate reads the category from the launching intent and fetches the current user to
 * get the ids of enrolled classes. It then attaches one ClassesAdapter per list and only
 * afterwards calls getAllClasses, so the adapters exist when results arrive. getAllClasses queries
 * every class of the category and sorts each one into the lists by its status and by whether its
 * id is among the user's enrolled ids. The adapters hold the activity's own lists, so filling
 * those lists and calling notifyDataSetChanged refreshes the screen.
 */
package app.zoa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class ClassesListActivity extends AppCompatActivity {

    RecyclerView currentlyEnrolledRV, availableRV, endedRV;
    /**
     * The activity itself, kept in a field so the anonymous callbacks below can reach a Context
     * where `this` would mean the callback object.
     */
    Context ctx = this;
    /**
     * AvailableClasses, EndedClasses and EnrolledClasses are handed to the adapters by reference
     * and filled in getAllClasses; AllClasses receives every query result whatever its status.
     */
    List<ParseObject> AllClasses = new ArrayList<>(), AvailableClasses = new ArrayList<>(), EndedClasses = new ArrayList<>(),
            EnrolledClasses = new ArrayList<>();
    /**
     * Object ids of the classes the user is enrolled in. It stays empty until the user fetch
     * succeeds, and getAllClasses tests membership against it.
     */
    List<String> myClasses = new ArrayList<>();
    /**
     * Set from the intent in onCreate; it picks the title and is the value matched against
     * CLASSES_CATEGORY in the query.
     */
    private String ClassCategory = "COMMON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classes_list);

        // The loader stays up across both network calls. It is hidden when the user fetch fails or
        // when the class query returns.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);

        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClassesListActivity.super.onBackPressed();
            }
        });

        //initialize the filter string
        ClassCategory = getIntent().getExtras().getString("ClassCategory");

        // Any other value leaves the title from the layout, but the string is still used as the
        // category filter.
        switch (ClassCategory){
            case "COMMON":
                ((TextView)findViewById(R.id.tvTitle)).setText("On Going Classes");
                break;
            case "SKILL":
                ((TextView)findViewById(R.id.tvTitle)).setText("Skill Development");
                break;
            case "SPORTS":
                ((TextView)findViewById(R.id.tvTitle)).setText("Sport Skills");
                break;
        }

        currentlyEnrolledRV = findViewById(R.id.currentlyEnrolledRV);
        availableRV = findViewById(R.id.availableRV);
        endedRV = findViewById(R.id.endedRV);

        // The user record is fetched first because splitting the lists needs the enrolled ids, so
        // the class query starts only from inside this callback.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){

                    // a user without enrolled classes keeps the empty list
                    List<String> enrolled = object.getList("enrolledClasses");
                    if(enrolled != null){
                        myClasses = enrolled;
                    }

                    // Each adapter gets its own list and a type string that selects the row label
                    // and colour. Its click handler indexes that same list, so a row position maps
                    // to the class shown in that row.
                    ClassesAdapter adapter = new ClassesAdapter(EnrolledClasses, ctx, new ClickListener() {
                        @Override
                        public void onPositionClicked(int position, View viewSource) {

                            Intent intent = new Intent(ctx, ClassDetailsActivity.class);
                            intent.putExtra("ClassObjectId", EnrolledClasses.get(position).getObjectId());
                            startActivity(intent);

                        }

                        @Override
                        public void onLongClicked(int position) {

                        }
                    }, "ENROLLED");

                    currentlyEnrolledRV.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
                    currentlyEnrolledRV.setAdapter(adapter);

                    // The local variable is reused for the next adapter; the first RecyclerView
                    // keeps its own instance.
                    adapter = new ClassesAdapter(AvailableClasses, ctx, new ClickListener() {
                        @Override
                        public void onPositionClicked(int position, View viewSource) {

                            Intent intent = new Intent(ctx, ClassDetailsActivity.class);
                            intent.putExtra("ClassObjectId", AvailableClasses.get(position).getObjectId());
                            startActivity(intent);

                        }

                        @Override
                        public void onLongClicked(int position) {

                        }
                    }, "AVAILABLE");

                    availableRV.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
                    availableRV.setAdapter(adapter);


                    adapter = new ClassesAdapter(EndedClasses, ctx, new ClickListener() {
                        @Override
                        public void onPositionClicked(int position, View viewSource) {

                            Intent intent = new Intent(ctx, ClassDetailsActivity.class);
                            intent.putExtra("ClassObjectId", EndedClasses.get(position).getObjectId());
                            startActivity(intent);

                        }

                        @Override
                        public void onLongClicked(int position) {

                        }
                    }, "ENDED");

                    endedRV.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false));
                    endedRV.setAdapter(adapter);

                    // Runs only after all three setAdapter calls, which the query callback relies
                    // on when it calls getAdapter().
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

        // Only the category is filtered on the server; status is checked on the device for each
        // result.
        ParseQuery query = ParseQuery.getQuery(Configurations.CLASSES_CLASS);
        query.whereEqualTo(Configurations.CLASSES_CATEGORY, ClassCategory);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // Hidden on success and on failure alike.
                findViewById(R.id.loader).setVisibility(View.GONE);

                if(e == null){

                    // Each object is tested against three rules that cannot overlap: AVAILABLE and
                    // not enrolled goes to Available, ENDED and enrolled goes to Ended, STARTED or
                    // AVAILABLE and enrolled goes to Enrolled. With myClasses = [a1] and results
                    // a1 AVAILABLE, b2 AVAILABLE, c3 ENDED, a1 lands in Enrolled, b2 in Available
                    // and c3 in no list. A STARTED class the user has not joined also appears
                    // nowhere.
                    for (ParseObject parseObject : objects) {

                        if(parseObject.getString(Configurations.CLASSES_STATUS).equals("AVAILABLE") &&
                                !myClasses.contains(parseObject.getObjectId())){

                            AvailableClasses.add(parseObject);

                        }

                        if(parseObject.getString(Configurations.CLASSES_STATUS).equals("ENDED") &&
                                myClasses.contains(parseObject.getObjectId())){

                            EndedClasses.add(parseObject);

                        }

                        if((parseObject.getString(Configurations.CLASSES_STATUS).equals("STARTED") || parseObject.getString(Configurations.CLASSES_STATUS).equals("AVAILABLE"))
                                && myClasses.contains(parseObject.getObjectId())){

                            EnrolledClasses.add(parseObject);

                        }

                    }

                    //reload the results layout
                    AllClasses.addAll(objects);

                    // The lists were changed in place, so a full refresh of each adapter redraws
                    // every row.
                    currentlyEnrolledRV.getAdapter().notifyDataSetChanged();
                    availableRV.getAdapter().notifyDataSetChanged();
                    endedRV.getAdapter().notifyDataSetChanged();

                }
                else {
                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                }

            }
        });

    }

    /**
     * Row adapter over a list owned by the activity. It keeps the reference rather than a copy, so
     * its size and rows follow the activity's changes once notified.
     */
    public class ClassesAdapter extends RecyclerView.Adapter<ClassesAdapter.ViewHolder> {

        private List<ParseObject> listdata;
        Context ctx;
        /**
         * ENROLLED, AVAILABLE or ENDED as passed by onCreate; any other value leaves the inflated
         * row with only its title set.
         */
        String type;
        private final ClickListener listener;
        private int index=0;



        public ClassesAdapter(List<ParseObject> listdata, Context ctx, ClickListener listener, String type) {

            this.listdata = listdata;
            this.ctx = ctx;
            this.listener = listener;
            this.type = type;

        }



        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View listItem= layoutInflater.inflate(R.layout.item_classes, parent, false);
            ViewHolder viewHolder = new ViewHolder(listItem, listener);
            return viewHolder;
        }




        /**
         * One adapter uses a single type, so every holder it recycles is restyled the same way,
         * and the icon hidden for ENROLLED and ENDED never needs to be shown again.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            ParseObject parseObject = listdata.get(position);

            holder.tvClassName.setText(parseObject.getString(Configurations.CLASSES_TITLE));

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




        @Override
        public int getItemCount() {
            return listdata.size();
        }



        /**
         * Caches the row's views and forwards taps to the adapter's listener with the holder's
         * current position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            private WeakReference<ClickListener> listenerRef;
            CardView classesMainCard, enroleAction;
            TextView tvClassName, enrolledText;
            ImageView nextIcon;



            private ViewHolder(View itemView,ClickListener listener) {
                super(itemView);


                // Held weakly here, while the adapter's final field keeps the same listener
                // reachable for as long as the adapter lives.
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
                // getAdapterPosition gives the row's place in the adapter's current data, which
                // the listener uses as an index into its list.
                listenerRef.get().onPositionClicked(getAdapterPosition(), v);
            }



            @Override
            public boolean onLongClick(View v) {
                listenerRef.get().onLongClicked(getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }



        }



        /**
         * Picks one element uniformly at random; Random.nextInt throws IllegalArgumentException
         * for an empty array.
         */
        public int getRandom(int[] array) {
            int rnd = new Random().nextInt(array.length);
            return array[rnd];
        }



        /**
         * Sixteen colour resource ids, an input of the kind getRandom takes.
         */
        private int[] colors=new int[]{R.color.c_1,R.color.c_2,R.color.c_3,R.color.c_4,R.color.c_5,R.color.c_6,R.color.c_7,R.color.c_8,
                R.color.c_9,R.color.c_10,R.color.c_11,R.color.c_12,R.color.c_13,R.color.c_14,R.color.c_15,R.color.c_16};



    }

    /**
     * Taps reported by the adapters; position indexes the list that was given to the reporting
     * adapter.
     */
    interface ClickListener {
        void onPositionClicked(int position, View viewSource);
        void onLongClicked(int position);
    }
}
