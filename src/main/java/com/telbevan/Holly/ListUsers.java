package com.telbevan.Holly;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListUsers extends Fragment
// Class used to show the list of connected users
{
	ImageButton chatButton;
	ImageButton chatBackgroundButton;
	ImageButton nextButton;
	ImageButton nextBackgroundButton;

	ProgressBar loader;
	TextView refreshText;

	private static final String TAG = "mlistconnects";
	
	/**
	 * These static fields are shared by every instance and keep their values when the fragment is
	 * recreated.
	 */
	public static MyLocation location = new MyLocation(); 
	public static int flagLocation = 1;
	public static int flagTimer = 0;
	public static int flagFirstSelect = 0;
	public static int askedForUsers = 0;
	public static int flagTimerFilteredStarted = 0;
	public static int flagFirstLocation = 0;
	public static Timer timerFiltered = new Timer();
	public static Timer timer = new Timer(); 
	public static Timer noUserTimer = new Timer();

	SwipeFlingAdapterView flingContainer;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	
	private static final String REQUEST_SELECT_USERS_WITH_FILTER = "select_users_with_filter_v2";
	private static final String REQUEST_GET_USER_WITH_TIMING = "get_users_with_timing_v2";
	private static final String REQUEST_GET_PICTURE_CONVERSATION = "get_picture_conversation";

	private SwipeCardAdapter arrayAdapter;
	private FragmentActivity mActivity;
	private ArrayList<UserInformation> usersList = new ArrayList<UserInformation>();
	
	private String number_conversation = "number_conversation";

	private Client client = Client.getInstance();
	private Socket socket = SocketStatic.getSocket();

	JSONObject filterRequest = new JSONObject();
	private Boolean canCreateConversation = true;
	private ArrayList<String> pendingPictureIds = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	// Called when the fragment is created
	{
		View view = inflater.inflate(R.layout.listconnects, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	// Called when the view of the fragment is created, do the appearance changes and callbacks
	{
		super.onViewCreated(view, savedInstanceState);

		Iconify.with(new FontAwesomeModule()); 
		setHasOptionsMenu(true);
		
		// mActivity is set in onAttach, which runs before this method.
		preferences = PreferenceManager.getDefaultSharedPreferences(mActivity); 
		editor = preferences.edit(); 
		setListeners();

		try
		{
			// This object is the body of every filtered request. Latitude and longitude are added
			// once they are known.
			filterRequest.put("id", client.getFaceBookId());
			filterRequest.put("interestedby", client.getInterestedBy());
			filterRequest.put("search_distance", client.getSearchDistance());
			filterRequest.put("search_age_max", client.getSearchAgeMax());
			filterRequest.put("search_age_min", client.getSearchAgeMin());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		checkUserLocation();
		
		flingContainer = (SwipeFlingAdapterView) view.findViewById(R.id.frame);
		loader = (ProgressBar) getView().findViewById(R.id.loader);
		loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
		nextButton = (ImageButton) getView().findViewById(R.id.left); 
		nextBackgroundButton = (ImageButton) getView().findViewById(R.id.backgroundLeft);
		chatButton = (ImageButton) getView().findViewById(R.id.chat); 
		chatBackgroundButton = (ImageButton) getView().findViewById(R.id.backgroundRight);
		refreshText = (TextView) getView().findViewById(R.id.refreshText);
		
		nextButton.setOnClickListener(new View.OnClickListener() { // Listener of the button next/pass

			@Override
			public void onClick(View v)
			{
				flingContainer.getTopCardListener().selectLeft();
			}
		});
		
		chatButton.setOnClickListener(new View.OnClickListener() { // Listener of the button to launch a chat with a user

			@Override
			public void onClick(View v)
			{
				flingContainer.getTopCardListener().selectRight();
			}
		});

		// The adapter shares usersList, so each change to the list must be followed by
		// notifyDataSetChanged.
		arrayAdapter = new SwipeCardAdapter(getActivity().getBaseContext(), usersList); // Set the adapter to the list view
		flingContainer.setAdapter(arrayAdapter);

		flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
			// Listener for the animations

			@Override
			public void removeFirstObjectInAdapter() {}

			@Override
			public void onLeftCardExit(Object dataObject)
			{
				if (usersList.size() > 0)
				{
					usersList.remove(0);
				}
				arrayAdapter.notifyDataSetChanged();
				nextBackgroundButton.setVisibility(View.INVISIBLE);
				if (usersList.isEmpty())
				{
					flingContainer.setVisibility(View.INVISIBLE);
					chatButton.setVisibility(View.INVISIBLE); 
					chatBackgroundButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
					loader.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onRightCardExit(Object dataObject)
			{
				// When the limit is reached, the user is not removed from the list, so the same
				// card comes back and the dialog is shown instead of a chat.
				if (usersList.size() > 0 && canCreateConversation)
				{
					usersList.remove(0);
				}
				arrayAdapter.notifyDataSetChanged();

				if (canCreateConversation) 
				{				
					// This must run before the emit so that the counter and the flag already count
					// this conversation.
					newConversationOpened();
					chatBackgroundButton.setVisibility(View.INVISIBLE);
					JSONObject conversation = new JSONObject(); 
					// dataObject is the card's user and stays usable even though it was just
					// removed from usersList.
					UserInformation user = (UserInformation) dataObject;

					if( usersList.isEmpty() )
					{
						flingContainer.setVisibility(View.INVISIBLE);
						chatButton.setVisibility(View.INVISIBLE); 
						chatBackgroundButton.setVisibility(View.INVISIBLE);
						nextButton.setVisibility(View.INVISIBLE);
						loader.setVisibility(View.VISIBLE);
					}
					
					Calendar cal = Calendar.getInstance(); 
					// Uses the device's local time zone.
					String dateTimeSql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime()); 
					
					try
					{
						conversation.put("datetime", dateTimeSql);
						conversation.put("usertwo", user.getId());					
						conversation.put("userone", client.getFaceBookId());
						conversation.put("firstname", user.getFirstname());
						conversation.put("firstnametwo", client.getFirstName());	
						conversation.put("distance", user.getDistance());
						conversation.put("age", client.getAge());
						conversation.put("agetwo", user.getAge());
						socket.emit("create_conversation_v2", conversation);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					Intent chatIntent = new Intent(getActivity(), Chat.class);
					Bitmap b = user.getUserPicture();
					if(b!=null)
					{
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// The picture is sent to the chat as JPEG bytes in the intent.
						b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						chatIntent.putExtra("RECEIVERPICTURE", byteArray);
					}
					

					chatIntent.putExtra("MYID", client.getFaceBookId());
					chatIntent.putExtra("RECEIVERID", user.getId());
					chatIntent.putExtra("RECEIVERFIRSTNAME", user.getFirstname());
					chatIntent.putExtra("POSITION", 0);
					// Started from the activity with request code 3, so the result goes to the
					// activity's onActivityResult and not to this fragment.
					getActivity().startActivityForResult(chatIntent, MainActivity.REQUEST_CHAT_FROM_CARDS);
				}
				else
				{
					createDialogConversation(); 
				}
			}

			@Override
			public void onAdapterAboutToEmpty(int itemsInAdapter)
			{
				// flagFirstSelect stops the empty state from showing before the first answer from
				// the server.
				if (usersList.isEmpty() && flagFirstSelect == 1)
				{
					flingContainer.setVisibility(View.INVISIBLE);
					chatButton.setVisibility(View.INVISIBLE);
					nextBackgroundButton.setVisibility(View.INVISIBLE);
					chatBackgroundButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
					refreshText.setVisibility(View.INVISIBLE);
					loader.setVisibility(View.VISIBLE);
					
					// A cancelled timer cannot be reused. NoUserTiming cancels itself on its first
					// run after 5 s, so in effect it fires once.
					noUserTimer.cancel();
					noUserTimer = new Timer();
					noUserTimer.schedule(new NoUserTiming(), 5000, 5000);
				}
			}

			@Override
			public void onScroll(float scrollProgressPercent)
			{
				// A negative scroll means a move toward the pass side, and a positive scroll a
				// move toward the chat side.
				nextBackgroundButton.setVisibility(scrollProgressPercent < 0f ? View.VISIBLE : View.INVISIBLE);
				chatBackgroundButton.setVisibility(scrollProgressPercent > 0f ? View.VISIBLE : View.INVISIBLE);
			}
		});

		flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() { // Listener of a click on a user

			@Override
			public void onItemClicked(int itemPosition, Object dataObject)
			{
			}
		});
	}

	private void createDialogConversation()
	// Dialog shown when the limit of three conversations a day is reached
	{
		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create(); 
		alertDialog.setTitle("Plus de conversations disponibles...");
		alertDialog.setMessage("Oups ! Vous pouvez cr\u00e9er seulement 3 conversations par jour. En attendant,"
				+ " vous pouvez continuer \u00e0 d\u00e9couvrir vos partenaires !"); 
		
		
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() { // Button close
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				return;
			}
		});
		alertDialog.show(); 
	}

	@Override
	public void onResume()
	// Called when the fragment is resumed, updates the last connection and restarts the location service
	{
		super.onResume();
		try
		{
			updateLastConnection();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		restartLocation();

	}
	
	private void newConversationOpened()
	// Increase the value of conversation when one is opened
	{
		int openedConversations = preferences.getInt(number_conversation, 0);
		openedConversations++;
		editor.putInt(number_conversation, openedConversations).apply();
		// The counter is raised before the check, so the third conversation still opens and only
		// the fourth is refused (1, 2, 3 → blocked), which matches the dialog text.
		if (openedConversations > 2)
		{
			canCreateConversation = false;
		}

	}

	private Emitter.Listener handleIncomingPicture = new Emitter.Listener() { // Callback when the picture of a user is sent by the server
		@Override
		public void call(final Object... args) 
		{
			// Socket callbacks do not run on the UI thread, so the work is posted there before
			// views are touched.
			mActivity.runOnUiThread(new Runnable() {
	            public void run() {
	    			// args[0] is an object with "id" and "picture" fields.
	    			JSONObject data = (JSONObject) args[0];
	    			SetPictureFromServer t = new SetPictureFromServer(data);
	    			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
			});
		}
	};
	
	private Emitter.Listener handleIncomingUsers = new Emitter.Listener() { // Callback when the list of users is sent by the server
		@Override
		public void call(final Object... args) 
		{
			mActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	// args[0] is an array of user arrays, as read in addUser.
	            	JSONArray data = (JSONArray) args[0];
	        		try
	        		{
	        			// Clearing this on every answer allows GetUserTiming to send the next
	        			// request.
	        			askedForUsers = 0;
		        		if (data.length() > 0) // If there is a user in the range
		        		{
		        			flagTimerFilteredStarted = 0;
		        			// Only the first non-empty answer starts the 5 s polling. Later
		        			// answers leave the running timer as it is.
		        			if (flagFirstSelect == 0) // Start the 5 seconds timer on the first select
		        			{
		        				flagFirstSelect = 1;
		        				// A cancelled java.util.Timer cannot be scheduled again, so a new
		        				// one is created each time.
		        				timer.cancel();
		        				timer = new Timer();
		        				timer.schedule(new GetUserTiming(), 5000, 5000);
		        			}
		        			
		        			// A non-empty answer while the 120 s polling runs switches back to
		        			// asking every 5 s.
		        			if (flagTimer == 1) // Test for the user present range timer
		        			{
		        				flagTimer = 0;
		        				timerFiltered.cancel();
		        				timer.cancel();
		        				timer = new Timer();
		        				timer.schedule(new GetUserTiming(), 5000, 5000);
		        			}
		        		}
		        		else
		        		{
		        			// flagTimer makes this run once per empty period: the 5 s polling
		        			// stops and the filtered request is sent every 120 s until a non-empty
		        			// answer arrives.
		        			if (flagTimer == 0) 
		        			{
		        				flagTimerFilteredStarted = 1;
		        				flagFirstSelect = 1;
		        				flagTimer = 1;
		        				timer.cancel();
		        				timerFiltered.cancel();
		        				timerFiltered = new Timer();
		        				timerFiltered.schedule(new GetUserFilteredTiming(), 120000, 120000);
		        			}
		        		}
		        		for (int i = 0; i < data.length(); i++)
		        		{
		        			// Every element adds a card and makes the swipe controls visible.
		        			addUser(data.getJSONArray(i));
		        		}
		        		
		        		// If no card is left, the refresh text replaces the loader.
		        		if (usersList.isEmpty() && flagFirstSelect == 1)
		        		{
		        			chatBackgroundButton.setVisibility(View.INVISIBLE);
		        			nextBackgroundButton.setVisibility(View.INVISIBLE);
		        			loader.setVisibility(View.INVISIBLE);
		        			chatButton.setVisibility(View.INVISIBLE);
		        			nextButton.setVisibility(View.INVISIBLE);
		        			refreshText.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	catch (JSONException e)
		        	{
		        		e.printStackTrace();
		        	}
	            }
			});
		}
		
	};
	
	class GetUserTiming extends TimerTask
	// Timer to ask every 5 seconds for more users
	{
        @Override
        public void run() 
        {
        	JSONObject data = new JSONObject(); 
        	// Runs on the timer thread. A request is sent only when fewer than 4 cards remain and
        	// no earlier request is still unanswered.
        	if (arrayAdapter.getCount() < 4 && askedForUsers == 0) // Ask more contact if there is less than 4
        	{
        		askedForUsers = 1;
            	try
				{
					data.put("id", client.getFaceBookId());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
            	socket.emit(REQUEST_GET_USER_WITH_TIMING, data);
        	}
        }
    }

	MyLocation.LocationResult locationResult = new MyLocation.LocationResult()
	// Get the location
	{
		@Override
		public void gotLocation(Location location)
		{
			if (location != null)
			{
				client.setLatitude(location.getLatitude());
				client.setLongitude(location.getLongitude());
				
				JSONObject data = new JSONObject();
				try
				{
					data.put("id", client.getFaceBookId());
					data.put("longitude", client.getLongitude());
					data.put("latitude", client.getLatitude());
					filterRequest.put("longitude", client.getLongitude());
					filterRequest.put("latitude", client.getLatitude());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				socket.emit("update_location", data);
				// Set to 0 by checkUserLocation when there was no location. The first fix then
				// sends the filtered request once.
				if (flagLocation == 0) // For emit the location if the user don't have it
				{
					flagLocation = 1;
					socket.emit(REQUEST_SELECT_USERS_WITH_FILTER, filterRequest);
				}
			}
		}
	};
	
	private void checkUserLocation()
	// Check the first location of the user
	{
		// A position of exactly 0,0 is treated as no known location.
		if (client.getLatitude() == 0 && client.getLongitude() == 0)
		{
			flagLocation = 0;

		}
		else
		// If the user already has a location we emit it directly
		{
			try
			{
				filterRequest.put("longitude", client.getLongitude());
				filterRequest.put("latitude", client.getLatitude());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			socket.emit(REQUEST_SELECT_USERS_WITH_FILTER, filterRequest);
		}
		// Location updates start in both cases, so the stored position is refreshed even when one
		// is known.
		location.getLocation(mActivity, locationResult); // We launch the service
	}

	class GetUserFilteredTiming extends TimerTask 
	// Timer for every 2 minutes to check for a user in the range
	{
        @Override
        public void run() 
        {
        	socket.emit(REQUEST_SELECT_USERS_WITH_FILTER, filterRequest); 
        }
    }
	
	class NoUserTiming extends TimerTask
	// Timer showing the refresh text if there is still no user after 5 seconds
    {
		@Override
	    public void run() 
	    {
	
	    	mActivity.runOnUiThread(new Runnable() {
	            public void run()  
	            {
	            	noUserTimer.cancel();
	            	if (usersList.isEmpty() && flagFirstSelect == 1)
            		{
            			chatBackgroundButton.setVisibility(View.INVISIBLE);
            			nextBackgroundButton.setVisibility(View.INVISIBLE);
            			loader.setVisibility(View.INVISIBLE);
            			chatButton.setVisibility(View.INVISIBLE);
            			nextButton.setVisibility(View.INVISIBLE);
            			refreshText.setVisibility(View.VISIBLE);
            		}
	            	
	            }
	        });
    		
	    }
    }
	
	@Override
	public void onPause()
	// Called when the fragment is paused, we stop the GPS
	{
		super.onPause();
		if(location != null){
			location.stopUsingGPS(); 			
		}
		
	}

	private void addUser(JSONArray userFields) throws JSONException
	{
		// Each user is an array of [id, firstname, age, distance].
		double distance = userFields.getDouble(3);
		String id = userFields.getString(0).toString();
		// pendingPictureIds holds the ids whose picture is not set yet. The picture tasks remove
		// them, and reLoadEmitPicture retries the rest.
		pendingPictureIds.add(id);
		
		AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
		// The picture key is "<id>/image1.png" in the bucket given by Data.
		CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, id + "/image1.png", id);
		threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		
		String firstname = userFields.getString(1).toString(); 
		int age = userFields.getInt(2); 
		
		UserInformation user = new UserInformation(id, firstname, age, distance);

		usersList.add(user);

		arrayAdapter.notifyDataSetChanged();
		flingContainer.setVisibility(View.VISIBLE);
		chatButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		refreshText.setVisibility(View.INVISIBLE);
		loader.setVisibility(View.INVISIBLE);
	}
	
	private void setListeners()
	// Set the listeners
	{
		socket.on(REQUEST_GET_PICTURE_CONVERSATION, handleIncomingPicture); 
		socket.on(REQUEST_GET_USER_WITH_TIMING, handleIncomingUsers);
	}
	
	public void removeListener()
	// Remove the listeners
	{
		timer.cancel(); 
		timerFiltered.cancel(); 
		noUserTimer.cancel(); 
		location.stopUsingGPS();
		socket.off(REQUEST_GET_PICTURE_CONVERSATION, handleIncomingPicture); 
		socket.off(REQUEST_SELECT_USERS_WITH_FILTER, handleIncomingUsers);
		socket.off(REQUEST_GET_USER_WITH_TIMING, handleIncomingUsers);
	}

	public void reset()
	// Reset the fragment for a new connection
	{
		timer.cancel(); 
		timerFiltered.cancel();
		flagTimerFilteredStarted = 0; 
		flagFirstSelect = 0;
		flagTimer = 0;

		// flagFirstSelect is 0 again, so the next non-empty answer restarts the 5 s polling.
		usersList.clear(); 
		arrayAdapter.notifyDataSetChanged();

		try
		{
			// Only the search filters are refreshed. The id and the last position stay in the
			// request.
			filterRequest.put("interestedby", client.getInterestedBy());
			filterRequest.put("search_distance", client.getSearchDistance());
			filterRequest.put("search_age_max", client.getSearchAgeMax());
			filterRequest.put("search_age_min", client.getSearchAgeMin());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		loader.setVisibility(View.VISIBLE);
		chatButton.setVisibility(View.INVISIBLE); 
		nextButton.setVisibility(View.INVISIBLE);
		refreshText.setVisibility(View.INVISIBLE);
		
	}

	public void restartLocation()
	// Restart the GPS module
	{
		location.stopUsingGPS();
		// A new instance is used every time after stopping the old one.
		location = new MyLocation(); 
		location.getLocation(mActivity, locationResult);
	}

	/**
	 * Static, so it resets only the shared timers, flags and location, not the list of one
	 * instance.
	 */
	public static void cancelTimers()
	// Cancel timers and stop GPS
	{
		timer.cancel();
		timerFiltered.cancel();
		flagTimerFilteredStarted = 0;
		flagFirstSelect = 0;
		flagTimer = 0;
		flagFirstLocation = 0;
		location.stopUsingGPS();		
	}

	@Override
	public void onAttach(Activity activity)
	// Called when the fragment is attached to the activity
	{
		super.onAttach(activity);
		mActivity = (FragmentActivity) activity;
	} 

	public void updateLastConnection() throws JSONException
	/*
	 * Take the actual time on the device and store it every day for counting
	 * the number of conversations created by the user
	 */
	{
		Calendar cal = Calendar.getInstance();

		// A stored value of 0 means no connection was recorded yet, so the counter starts at zero.
		if (client.getLastConnection() == 0)
		{
			long now = cal.getTimeInMillis();
			client.setLastConnection(now);
			editor.putInt(number_conversation, 0).apply();
			editor.putLong("last_connection", now).apply();

		}
		else
		{
			long now = cal.getTimeInMillis();
			long msDiff = now - client.getLastConnection();
			long daysDiff = TimeUnit.MILLISECONDS.toDays(msDiff);
			// The test passes only when daysDiff is exactly zero, so the count is kept while less
			// than 24 hours have passed since the stored time (toDays truncates, so 23 h 59 min
			// gives 0). At 24 h or more, or a clock set back by a day or more, the counter is
			// reset to zero.
			if (daysDiff == 0)
			{
				if (preferences.getInt(number_conversation, 0) > 2)
				{
					canCreateConversation = false;
				}
				else
				{
					canCreateConversation = true;
				}

			}
			else
			{
				// The reset also stores the current time, so the next 24 h window starts from this
				// moment.
				client.setLastConnection(now);
				editor.putInt(number_conversation, 0).apply();
				editor.putLong("last_connection", now).apply();
				canCreateConversation = true;
			}
		}
	}

	@Override
	public void onStart()
	// Restart the filtered timer and the location
	{
		super.onStart();
		// onStop cancelled the filtered timer, so it is recreated and fires at once (delay 0),
		// then every 120 s.
		if (flagTimerFilteredStarted == 1) 
		{
			timerFiltered = new Timer(); 
			timerFiltered.schedule(new GetUserFilteredTiming(), 0, 120000);
		}
		// On the first start the location is already started by checkUserLocation. Later starts
		// need a new MyLocation because onStop stops the GPS.
		if (flagFirstLocation == 1)
		{
			location = new MyLocation();
			location.getLocation(mActivity, locationResult);
		}
		else
			flagFirstLocation = 1;
	}
	
	public void reLoadEmitPicture()
	// Reload the pictures not loaded yet
	{
		int length = pendingPictureIds.size();
		for (int i = 0; i < length; i++)
		{
			AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
			CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, pendingPictureIds.get(i) + "/image1.png", pendingPictureIds.get(i));
			threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onStop()
	// Called on the stop of the fragment
	{
		super.onStop();
		// Only the filtered timer is stopped here. The 5 s timer keeps running while the fragment
		// is stopped.
		if (flagTimerFilteredStarted == 1)
		{
			timerFiltered.cancel(); 
		}
		location.stopUsingGPS();
	}

	@Override
	public void onDetach()
	// Called when the fragment is detached
	{
		super.onDetach();
	}


	
	private class ReceiveFromS3 extends AsyncTask<Void, Bitmap, Bitmap>
	// Asynchronous method to collect the picture on Aws S3 and add it to the user in the user list
	{

		private AmazonS3 s3;
		private String key;
		private String bucket;
		String idFacebook;

		public ReceiveFromS3(AmazonS3 ms3, String mbucket, String mkey, String midFacebook)
		{
			s3 = ms3;
			key = mkey;
			bucket = mbucket;
			idFacebook = midFacebook;
		}

		@Override
		protected Bitmap doInBackground(Void... params)
		{
			// Returns null without network, or if the object is not a decodable image: the
			// placeholder is shown.
			Bitmap myBitmap = Utils.getBitmapFromS3(s3, bucket, key);
			return myBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap object)
		{
			SetPictureFromS3 t = new SetPictureFromS3(object, idFacebook);
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private class CheckFileExistS3 extends AsyncTask<Void, Void, Boolean>
	// Asynchronous method to know if the picture exist on Aws s3
	{
		private AmazonS3 s3;
		private String key;
		private String idFacebook;

		public CheckFileExistS3(AmazonS3 ms3, String mkey, String midFacebook)
		{
			s3 = ms3;
			key = mkey;
			idFacebook = midFacebook;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// If the object is missing, or S3 can't be reached, the picture is requested through
			// the socket, and the answer arrives in handleIncomingPicture.
			try
			{
				return s3.doesObjectExist(Data.getInstance().getBucketName(), key);
			}
			catch (AmazonClientException e)
			{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean object)
		{
			if (object)
			{
				ReceiveFromS3 threadS3 = new ReceiveFromS3(s3, Data.getInstance().getBucketName(), idFacebook + "/image1.png", idFacebook);
				threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				JSONObject request = new JSONObject(); 
				try
				{
					request.put("id", idFacebook);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				socket.emit(REQUEST_GET_PICTURE_CONVERSATION, request);
			}
		}
	}

	private void setCardPicture(String idFacebook, Bitmap image)
	// Puts the picture on the card of idFacebook, on the UI thread, which swipes and adds cards
	{
		UserInformation user = null;
		int i = 0;
		int flag = 0;
		int length = usersList.size();
		// This is a linear search by id. A match is removed here and put back at the same
		// index i below, replacing the entry in place. If nothing matches, i ends equal to
		// length.
		while (i < length && flag == 0)
		{
			if (usersList.get(i) != null && usersList.get(i).getId().equals(idFacebook))
			{
				user = usersList.get(i);
				usersList.remove(i);
				flag = 1;
			}
			else
				i++;
		}
		int index = pendingPictureIds.indexOf(idFacebook); 
		
		if( index != -1 )
		{
			pendingPictureIds.remove(index);					
		}
		
		// i differs from length only when a match was found, so user is not null here.
		if (i != length)
		{
			user.setUserPicture(image);
			usersList.add(i, user);
		}
		// Drops the current card views so the adapter rebuilds them and the new picture is
		// shown.
		flingContainer.removeAllViewsInLayout();
		arrayAdapter.notifyDataSetChanged();
	}

	private class SetPictureFromServer extends AsyncTask<JSONObject, Void, Void>
	// Asynchronous method to add the picture on the user list
	{

		Bitmap image;
		JSONObject data;
		String idFacebook;
		
		public SetPictureFromServer(JSONObject mdata)
		{
			data = mdata;
		}
		
		@Override
		protected Void doInBackground(JSONObject... params)
		{
			try
			{
				idFacebook = data.getString("id").toString();
				String image = data.getString("picture").toString();
				Bitmap picture;
	
				// The server sends the text "null" when there is no picture, and the placeholder
				// image is used instead.
				if ("null".equals(image))
				{
					picture = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.unknownperson);
				}
				else
				{
					picture = Utils.getBitmapFromString(image);
					// Pictures received from the server are blurred before they are shown on a
					// card.
					picture = BlurBuilder.blur(mActivity, picture);
				}
				// The card gets it in onPostExecute, on the UI thread, which swipes and adds cards.
				this.image = picture;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void object)
		{
			setCardPicture(idFacebook, image);
		}
	}
	
	private class SetPictureFromS3 extends AsyncTask<JSONObject, Void, Void>
	// Asynchronous method to add the picture on the user list
	{

		Bitmap image;
		String idFacebook;
		
		public SetPictureFromS3(Bitmap mImage, String midFacebook)
		{
			image = mImage;
			idFacebook = midFacebook;
		}
		
		@Override
		protected Void doInBackground(JSONObject... params)
		{
			// decodeStream gives null when the data cannot be decoded, and the placeholder is used
			// in that case.
			if (image == null)
			{
				image = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.unknownperson);
			}
			else
			{
				image = BlurBuilder.blur(mActivity, image);
			}
			// The card gets it in onPostExecute, on the UI thread, which swipes and adds cards.
			return null;
		}
	
		@Override
		protected void onPostExecute(Void object)
		{
			setCardPicture(idFacebook, image);
		}
	}
}
