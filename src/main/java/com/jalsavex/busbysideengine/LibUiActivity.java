/*
 * Shows a full-screen incident alert with a countdown, and reacts to the engine's replies about
 * the alert. On creation it registers itself as the engine's UI listener, reads the user name and
 * testing flag from the launching intent, and styles its views from the shared Common settings. It
 * then starts the engine timer, vibration and a countdown. Sliding the button cancels the incident
 * and the close icon resumes the engine; either way the countdown stops. If the countdown runs
 * out, it reports the finish, asks for a what3words location and swaps the countdown view for an
 * alert view with a map. Engine callbacks then fill in the words, map link, coordinates and SMS
 * delivery state.
 */
package com.jalsavex.busbysideengine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ncorti.slidetoact.SlideToActView;
import com.jalsavex.busbysideengine.location.LocationData;
import com.jalsavex.busbysideengine.location.PreferencesHelper;
import com.jalsavex.busbysideengine.rxjavaretrofit.network.model.BBSideEngineUIListener;
import com.jalsavex.busbysideengine.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class LibUiActivity extends AppCompatActivity implements BBSideEngineUIListener {

    RelativeLayout rlAlertView;
    RelativeLayout rlIncidentView;
    TextView tvUserName;
    TextView tvWord;
    ImageView ivClose;
    ImageView ivStatus;
    TextView tvlatlong;
    TextView tvSeconds;
    TextView tvFallDetected;
    TextView tvIncidentMessage;
    TextView tvStatus;

    SlideToActView swipe_button_view;
    RelativeLayout rlMainBg;
    String userName = "";
    String word = "";
    String mapUri = "";
    double latitude = 0.0d;
    double longitude = 0.0d;
    CountDownTimer countDownTimer;
    Vibrator vibrator;
    /**
     * Lets only the first not-yet-delivered SMS reply start a status fetch by sid, so later
     * replies only update the view.
     */
    boolean flagSMSStatus = true;
    boolean flagTestingMode = false;
    boolean flagFinishTimer = false;
    Common common = null;
    PreferencesHelper preferencesHelper = null;
    /**
     * Countdown length in seconds, set in init; setListener multiplies it by 1000 for the timer.
     */
    long remainTimer = 0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libui_view);
        common = Common.getInstance();
        preferencesHelper = PreferencesHelper.getPreferencesHelper();
        // The order matters: init sets remainTimer and finds the views, and setClick calls
        // setListener, which starts the countdown from that value.
        init();
        process();
        setClick();
    }

    public void init() {
        // Registering this instance routes the engine's SMS, email, cancel and alert callbacks to
        // the methods below.
        BBSideEngine.getInstance(null).setBBSideEngineListenerInLib(this);
        Intent intent = getIntent();
        // getting attached intent data
        userName = intent.getStringExtra("userName");

        flagTestingMode = getIntent().getBooleanExtra("flagTestingMode", false);
        rlAlertView = findViewById(R.id.rlAlertView);
        rlIncidentView = findViewById(R.id.rlIncidentView);
        tvlatlong = findViewById(R.id.tvlatlong);
        tvUserName = findViewById(R.id.tvUserName);
        tvStatus = findViewById(R.id.tvStatus);
        tvWord = findViewById(R.id.tvWord);
        tvUserName.setText(userName);
        ivClose = findViewById(R.id.ivClose);
        ivStatus = findViewById(R.id.ivStatus);
        tvFallDetected = findViewById(R.id.tvFallDetected);
        tvSeconds = findViewById(R.id.tvSeconds);
        swipe_button_view = findViewById(R.id.btnSwipeView);
        tvIncidentMessage = findViewById(R.id.tvIncidentMessage);
        rlMainBg = findViewById(R.id.rlMainBg);

        tvFallDetected.setTextColor(Color.parseColor(common.getHeaderTextColor()));
        tvIncidentMessage.setTextColor(Color.parseColor(common.getHeaderMessageColor()));
        rlMainBg.setBackgroundColor(Color.parseColor(common.getMainBackGroundColor()));

        // The interval is read as seconds, because setListener multiplies it by 1000; for example
        // 30 becomes a 30000 ms countdown.
        long time = common.getTimerInterval();
        if(flagTestingMode){
            // 5 seconds in testing mode
            time = 5L;
        }
        remainTimer = time;
        // Shows the full count before the first tick arrives.
        tvSeconds.setText(""+remainTimer);

        BBSideEngine.getInstance(null).timerStart();
    }

    public void setClick() {
        tvWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mapUri stays empty until onIncidentAlertCallback supplies a "map" value, so a
                // tap before then does nothing.
                if (!mapUri.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mapUri));
                    startActivity(intent);
                }
            }
        });
        setListener();
    }

    public void process() {
        swipe_button_view.setText(common.getSwipeBtnTitle());
        swipe_button_view.setTextAppearance(common.getSwipeBtnTextSize());
        swipe_button_view.setTextColor(Color.parseColor(common.getSwipeBtnTextColor()));
        swipe_button_view.setBackgroundResource(R.drawable.button_main_bg);
        swipe_button_view.setBackgroundTintList(ContextCompat.getColorStateList(LibUiActivity.this, common.getSwipeBtnBgColor()));
        if (common.getSwipeBtnThumbImage() != null) {
        }
        tvFallDetected.setText(common.getIncidentHeader());
        tvIncidentMessage.setText(common.getIncidentMessage());
    }

    @SuppressLint("SetTextI18n")
    public void setListener() {
        startVibrate();

        // Completing the slide stops the countdown and vibration before it reports the
        // cancellation to the engine. This way onFinish cannot fire after the incident is
        // cancelled.
        swipe_button_view.setOnSlideCompleteListener(slideToActView -> {
            if(countDownTimer != null){
                countDownTimer.cancel();
            }
            stopVibrate();
            BBSideEngine.getInstance(null).sideEngineCancelIncident();
            finish();
        });

        // With remainTimer 5, this runs 5000 ms and ticks about every 1000 ms. Integer division
        // drops the fraction, so 3999 ms left shows as 3.
        countDownTimer = new CountDownTimer(remainTimer * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                tvSeconds.setText(millisUntilFinished / 1000 + "");
            }

            @SuppressLint("MissingPermission")
            public void onFinish() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                stopVibrate();
                if (!flagFinishTimer) {
                    flagFinishTimer = true;
                }

                // The engine hears that the timer finished before the location fetch starts. The
                // fetch result comes back through onIncidentAlertCallback.
                BBSideEngine.getInstance(null).timerFinish();

                BBSideEngine.getInstance(null).fetchWhat3WordLocation(LibUiActivity.this);

                if (common.isAppInBackground()) {
                    BBSideEngine.getInstance(null).resumeSensorIfAppInBackground();
                    finish();
                }

                rlAlertView.setVisibility(View.VISIBLE);
                rlIncidentView.setVisibility(View.GONE);

                try {
                    // The stored location gives the map a first position before the engine
                    // replies. If nothing is stored, the coordinates keep their current values,
                    // 0.0 at start.
                    LocationData locationData = preferencesHelper.getLocationData(LibUiActivity.this);
                    if (locationData != null) {
                        latitude = locationData.getLatitude();
                        longitude = locationData.getLongitude();
                    }
                    setMap();
                    tvlatlong.setText("Latitude: " + latitude + " " + "Longitude: " + longitude);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }.start();

        // Unlike the slide, the close icon resumes the side engine rather than cancelling the
        // incident.
        ivClose.setOnClickListener(v -> {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            stopVibrate();
            BBSideEngine.getInstance(null).resumeSideEngine();
            finish();
        });
    }

    public void startVibrate() {
        // Waits 0 ms, vibrates 100 ms, pauses 200 ms, vibrates 300 ms, pauses 400 ms. Repeat index
        // 0 loops the whole pattern until cancel is called.
        long[] pattern = {0, 100, 200, 300, 400};
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, 0);
    }

    public void stopVibrate() {
        vibrator.cancel();
    }

    public void setMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        assert mapFragment != null;
        // The map is ready later, so the callback reads latitude and longitude at that time. Each
        // call adds one more marker and centres the camera on it.
        mapFragment.getMapAsync(mMap -> {
            LatLng currentLoc = new LatLng(latitude, longitude);
            mMap.setMinZoomPreference(10f);
            mMap.setMaxZoomPreference(20f);
            mMap.addMarker(new MarkerOptions()
                    .position(currentLoc)
                    .title("Current Location"));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLoc));
            mMap.animateCamera(CameraUpdateFactory.newLatLng(currentLoc));
        });
    }


    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    @Override
    public void onSendSMSCallback(boolean status, JSONObject response) {
        try {
            // Only a status of 200 leads to reading result.smsStatus; any other status shows the
            // failure icon.
            int mStatus = response.getInt("status");
            if (mStatus == 200) {
                JSONObject mJSONObjectResult = response.getJSONObject("result");
                String smsStatus = mJSONObjectResult.getString("smsStatus");
                if (smsStatus.equals("delivered")) {
                    tvStatus.setVisibility(View.GONE);
                    ivStatus.setVisibility(View.VISIBLE);
                    ivStatus.setImageResource(R.drawable.checked_white);

                } else {
                    // While the SMS is not yet "delivered", the text status stays visible and the
                    // icon stays hidden.
                    if (flagSMSStatus) {
                        flagSMSStatus = false;
                        String sid = mJSONObjectResult.getString("sid");
                        BBSideEngine.getInstance(null).fetchSmsStatus(sid);
                    }
                    tvStatus.setVisibility(View.VISIBLE);
                    ivStatus.setVisibility(View.GONE);
                }
            } else {
                tvStatus.setVisibility(View.GONE);
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(R.drawable.cancel_white);
                // set Failure UI
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onSendEmailCallback(boolean status, JSONObject response) {
    }

    @Override
    public void onIncidentCancelCallback(boolean status, JSONObject response) {
        try {
            response.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("SetTextI18n")
    @Override
    public void onIncidentAlertCallback(boolean status, JSONObject response) {
        try {
            // Each result field is optional, and a missing key keeps the earlier value. The map
            // and the coordinate text are still refreshed with whatever values are held.
            JSONObject mJSONObjectResult = response.getJSONObject("result");
            if(mJSONObjectResult.has("words")){
                word = mJSONObjectResult.getString("words");
                tvWord.setText("//"+word);
            }
            if(mJSONObjectResult.has("map")){
                mapUri = mJSONObjectResult.getString("map");
            }
            if(mJSONObjectResult.has("latitude")){
                latitude = mJSONObjectResult.getDouble("latitude");
            }
            if(mJSONObjectResult.has("longitude")){
                longitude = mJSONObjectResult.getDouble("longitude");
            }
            setMap();
            tvlatlong.setText("Latitude: " + latitude + " " + "Longitude: " + longitude);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
