/*
 * Lets the user edit discovery preferences: which genders to see, a maximum search distance and an
 * age range, all read from the Client singleton when the screen opens. Listeners keep the labels
 * current and set flagUpdate on any change. Leaving through back or the toolbar arrow then writes
 * the new values into Client, emits them over the socket as update_preferences and returns
 * RESULT_OK. The socket is connected on resume and disconnected on stop when the app has gone to
 * the background.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.github.nkzawa.socketio.client.Socket;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiscoveryPreferences extends AppCompatActivity {
    private static final String TAG = "mdiscoverypreferences";

    SwitchButton switchMan;
    SwitchButton switchWoman;

    RangeBar rangeBarDistance;
    TextView rangeValuesDistance;

    RangeBar rangeBarAge;
    TextView rangeValuesAge;

    TextView genderChoice;

    Client client;
    Socket socket;

    /**
     * Set to 1 by any switch or range listener, even if the value is later moved back;
     * onBackPressed sends only when it is 1.
     */
    int flagUpdate = 0;

    /**
     * Age bounds enforced by the age range listener.
     */
    private int min = 17;
    private int max = 100;

    /**
     * Init activity
     * @param savedInstanceState saved instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font before the layout is inflated; attachBaseContext wraps the context
        // so the font is applied.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FallingSky.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.discovery_preferences);

        socket = SocketStatic.getSocket();

        client = Client.getInstance();

        // The toolbar title comes from the TITLE extra of the starting intent.
        String title = getIntent().getStringExtra("TITLE");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        genderChoice = (TextView) findViewById(R.id.gender_choice);

        switchMan = (SwitchButton) findViewById(R.id.switchMan);
        switchWoman = (SwitchButton) findViewById(R.id.switchWoman);

        // Any value other than female or male checks both switches. setCheckedNoEvent, together
        // with attaching the listeners afterwards, keeps this setup from setting flagUpdate.
        if(client.getInterestedBy().equals("female")){
            switchWoman.setCheckedNoEvent(true);
            switchMan.setCheckedNoEvent(false);

            genderChoice.setText("Femme");
        }else if(client.getInterestedBy().equals("male")){
            switchMan.setCheckedNoEvent(true);
            switchWoman.setCheckedNoEvent(false);

            genderChoice.setText("Homme");
        }else{
            switchMan.setCheckedNoEvent(true);
            switchWoman.setCheckedNoEvent(true);
            genderChoice.setText("Homme, Femme");
        }

        // At least one switch stays on. Unchecking Man while Woman is off turns Woman back on
        // without an event, so the label becomes Femme rather than empty and the Woman listener is
        // not triggered.
        switchMan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                flagUpdate = 1;
                if(bChecked){
                    if(switchWoman.isChecked()){
                        genderChoice.setText("Homme, Femme");
                    }else{
                        genderChoice.setText("Homme");
                    }
                }else{
                    if(switchWoman.isChecked()){
                        genderChoice.setText("Femme");
                    }else{
                        switchWoman.setCheckedNoEvent(true);
                        genderChoice.setText("Femme");
                    }
                }

            }
        });

        // Mirrors the Man listener: unchecking Woman while Man is off turns Man back on, and the
        // label becomes Homme.
        switchWoman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bChecked) {
                flagUpdate = 1;
                if(bChecked){
                    if(switchMan.isChecked()){
                        genderChoice.setText("Homme, Femme");
                    }else{
                        genderChoice.setText("Femme");
                    }
                }else{
                    if(switchMan.isChecked()){
                        genderChoice.setText("Homme");
                    }else{
                        switchMan.setCheckedNoEvent(true);
                        genderChoice.setText("Homme");
                    }
                }

            }
        });

        rangeBarDistance = (RangeBar) findViewById(R.id.rangebarDistance);
        rangeValuesDistance = (TextView) findViewById(R.id.rangeValuesDistance);
        // The left pin is fixed at 1; only the right pin value is used as the search distance,
        // both in the label and when saving.
        rangeBarDistance.setRangePinsByValue(1, client.getSearchDistance());
        rangeValuesDistance.setText(client.getSearchDistance() + " km");

        rangeBarDistance.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                flagUpdate = 1;
                rangeValuesDistance.setText(rightPinValue + " km");

            }
        });

        rangeBarAge = (RangeBar) findViewById(R.id.rangebarAge);
        rangeValuesAge = (TextView) findViewById(R.id.rangeValuesAge);
        rangeBarAge.setRangePinsByValue(client.getSearchAgeMin(), client.getSearchAgeMax());
        rangeValuesAge.setText(client.getSearchAgeMin() + " - " + client.getSearchAgeMax() + " ans");

        rangeBarAge.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin values arrive as strings and are parsed so they can be compared with min and
                // max.
                int left = Integer.valueOf(leftPinValue);
                int right = Integer.valueOf(rightPinValue);
                flagUpdate = 1;
                // Clamps the range; for example, pins 16 and 30 are reset to 17 and 30 with the
                // label 17 - 30 ans. Only one side is clamped per call, and the left one is
                // checked first.
                if(left < min) {
                    rangeBar.setRangePinsByValue(min, right);
                    rangeValuesAge.setText(min + " - " + right + " ans");
                }
                else if(right > max) {
                    rangeBar.setRangePinsByValue(left, max);
                    rangeValuesAge.setText(left + " - " + max + " ans");
                }else {
                    rangeValuesAge.setText(leftPinValue + " - " + rightPinValue + " ans");
                }
            }
        });
    }

    /**
     * Send updated preferences if changed, then close
     */
    @Override
    public void onBackPressed() {

        if(flagUpdate == 1) {
            JSONObject data = new JSONObject();
            try {
                // Both checked gives male female, Woman only gives female, and any other state
                // gives male; the switch listeners keep at least one checked.
                if (switchWoman.isChecked()) {
                    if (switchMan.isChecked()) {
                        data.put("interested_by", "male female");
                        client.setInterestedBy("male female");
                    } else {
                        client.setInterestedBy("female");
                        data.put("interested_by", "female");
                    }
                } else {
                    client.setInterestedBy("male");
                    data.put("interested_by", "male");
                }

                // Client gets integers parsed from the pins, while the JSON carries the pin values
                // as strings.
                client.setSearchDistance(Integer.parseInt(rangeBarDistance.getRightPinValue()));
                client.setSearchAgeMin(Integer.parseInt(rangeBarAge.getLeftPinValue()));
                client.setSearchAgeMax(Integer.parseInt(rangeBarAge.getRightPinValue()));

                data.put("id", client.getFaceBookId());
                data.put("search_distance", rangeBarDistance.getRightPinValue());
                data.put("search_age_min", rangeBarAge.getLeftPinValue());
                data.put("search_age_max", rangeBarAge.getRightPinValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            socket.emit("update_preferences", data);

            // Returns the starting intent unchanged as the result, and only when something
            // changed; otherwise no result is set.
            Intent i = getIntent();
            setResult(Activity.RESULT_OK, i);
        }

        finish();
    }

    /**
     * The toolbar navigation arrow goes through the same save path as the back button.
     */
    private void goBack() {
        onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        //if not running in foreground, close connection
        if (Utils.isAppIsInBackground(this)) {
            socket.disconnect();
        }
    }

    /**
     * Connect to socket
     */
    private void checkConnection(){
        // Called from onResume, so the socket is reconnected if onStop disconnected it while the
        // app was in the background.
        if (!socket.connected()) {
            socket.connect();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnection();
    }
}
