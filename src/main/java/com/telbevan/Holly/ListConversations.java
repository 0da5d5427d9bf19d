/*
 * Shows the user's conversations as a paged, swipe-refreshable list fed by a socket.io connection.
 * A page request (load_conversation_v2) goes out when the tab first becomes visible and again when
 * the list is scrolled to its end, and an 8-second timer resends it until a reply arrives. The
 * reply on load_conversation adds one placeholder per row, and one AddConversation task per row
 * parses the row and swaps it in. When the shared size counter reaches start+nbUsers, the start
 * offset in the Data singleton advances and the next page is allowed. Pictures come from a path
 * cached in preferences, else from S3, else from the server, and are saved and blurred for
 * display. Other socket events insert, reorder or delete rows, and each of these keeps the offset
 * and the size counter moving together.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setListeners runs from onViewCreated, and removeListener must be called from outside to
 * unregister the handlers and stop the timer; onAttach must run before either, since both rely on
 * mActivity.
 */
public class ListConversations extends Fragment {
	/**
	 * Cap on the start offset: at 105 or more, reaching the list end hides the footer and sends no
	 * more page requests.
	 */
	private static int MAX_LOAD_CONVERSATION_LOADED = 105;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listconversations, container, false);
	}

	/**
	 * Backing list shared with the adapter. The socket handlers and onPostExecute change it on the
	 * UI thread, while the picture tasks read it and change its rows from pool threads.
	 */
	ArrayList<Conversation> arraylistConversations = new ArrayList<Conversation>();
	ConversationAdapter conversationAdapter;
	ListView lv;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	SwipeRefreshLayout mSwipeRefreshLayout;
	View footer;
	ProgressBar progressBar;
	ProgressBar loader;
	private TextView emptyConversation;
	/**
	 * One socket shared through SocketStatic; handlers registered on it here are removed only by
	 * removeListener.
	 */
	private Socket socket = SocketStatic.getSocket();
	private FragmentActivity mActivity;
	private final static String TAG = "mlistconversations";
	Client client = Client.getInstance();
	private Data mData= Data.getInstance();
	/**
	 * Ids whose picture lookup has started but not finished; reLoadEmitPicture restarts the lookup
	 * for each of them.
	 */
	private ArrayList<String> pendingPictureIds = new ArrayList<>();
	/**
	 * Resends the page request every 8 s until a load_conversation reply cancels it. After cancel
	 * it is set to null and not recreated here, so later schedule calls are skipped by their null
	 * checks.
	 */
	private Timer restart = new Timer();
	/**
	 * Row count of the page being filled, compared in AddConversation.onPostExecute to decide when
	 * the page is done.
	 */
	private int nbUsers = 0;
	/**
	 * Counts parsed rows, plus inserted rows minus deleted ones, so that it equals the start
	 * offset once a page completes. It is atomic because rows increment it from pool threads.
	 */
	private AtomicInteger size = new AtomicInteger(0);
	/**
	 * 1 while a page's rows are still being filled; load_conversation replies that arrive
	 * meanwhile are dropped.
	 */
	private int loadingConversation = 0;
	/**
	 * True blocks scroll-triggered page requests. It starts true, so none are sent before the
	 * first page completes.
	 */
	Boolean flag_loading = true;
	Boolean addFooter = true;
	/**
	 * Lets only one refresh pair be outstanding; a v2 reply sets it back and stops the spinner.
	 */
	Boolean alreadySentCacheValue = true;
	/**
	 * Of these event names, load_conversation_v2 and load_new_conversation are only emitted,
	 * load_last_message and get_picture_conversation are both emitted and listened to, and the
	 * rest are only listened to.
	 */
	private static final String REQUEST_LOAD_CONVERSATION_V2 = "load_conversation_v2";
	private static final String REQUEST_CREATE_CONVERSATION = "create_conversation";
	private static final String REQUEST_LOAD_NEW_CONVERSATION = "load_new_conversation";
	private static final String REQUEST_LOAD_LAST_MESSAGE_V2 = "load_last_message_v2";
	private static final String REQUEST_CREATE_CONVERSATION_V2 = "create_conversation_v2";
	private static final String REQUEST_GET_PICTURE_CONVERSATION = "get_picture_conversation";
	private static final String REQUEST_LOAD_LAST_MESSAGE = "load_last_message";
	private static final String REQUEST_DELETE_CONVERSATION = "delete_conversation";
	private static final String REQUEST_LOAD_CONVERSATION = "load_conversation";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Handlers are registered first, so replies to the emits below and in setUserVisibleHint
		// have a listener.
		setListeners();
		preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		editor = preferences.edit();
		loader = (ProgressBar) view.findViewById(R.id.loader);
		loader.getIndeterminateDrawable()
				.setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
		emptyConversation = (TextView) view.findViewById(R.id.empty_conversations);

		conversationAdapter = new ConversationAdapter(mActivity, arraylistConversations);
		lv = (ListView) getView().findViewById(R.id.listView);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}
		});

		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; it is added to the list only by the first page of more than
		// 13 rows.
		footer = vi.inflate(R.layout.progress_bar, null, false);
		progressBar = (ProgressBar) footer.findViewById(R.id.pbFooterLoading);
		progressBar.getIndeterminateDrawable()
				.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
		lv.setAdapter(conversationAdapter);


		// Opening a chat marks the row read and passes the picture as JPEG bytes at quality 100.
		// The result goes to the activity, not this fragment, under REQUEST_CHAT_FROM_LIST.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				Conversation conversation = (Conversation) parent.getAdapter().getItem(position);
				conversation.setChecked(1);
				Intent i = new Intent(getActivity(), Chat.class);
				Bitmap b = conversation.getPicture();
				if (b != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					i.putExtra("RECEIVERPICTURE", byteArray);
				}
				i.putExtra("BLURRED", conversation.getBlurred());
				i.putExtra("RECEIVERID", conversation.getId());
				i.putExtra("MYID", client.getFaceBookId());
				i.putExtra("RECEIVERFIRSTNAME", conversation.getFirstName());
				getActivity().startActivityForResult(i, MainActivity.REQUEST_CHAT_FROM_LIST);
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// lastitem equals totalItemCount when the last item is on screen; for example
				// first 0, visible 10, total 10 means the end is reached. totalItemCount counts
				// the footer once it has been added.
				int lastitem = firstVisibleItem + visibleItemCount;
				boolean enable = false;
				// Pull-to-refresh only when the list is scrolled to its very top
				if (lv != null && lv.getChildCount() > 0) {
					boolean firstItemVisible = lv.getFirstVisiblePosition() == 0;
					boolean topOfFirstItemVisible = lv.getChildAt(0).getTop() == 0;
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				mSwipeRefreshLayout.setEnabled(enable);
				if (lastitem == totalItemCount && totalItemCount != 0) {
					// A new page needs the previous one to be complete (flag_loading false) and an
					// offset under the cap. Setting flag_loading right away keeps further scroll
					// events from sending duplicates.
					if (flag_loading == false && mData.getStartLoadConversation() < MAX_LOAD_CONVERSATION_LOADED) {
						footer.setVisibility(View.VISIBLE);
						flag_loading = true;
						if (restart != null) {
							restart.schedule(new ReloadConversations(), 8000, 8000);
						}
						JSONObject data = new JSONObject();
						try {
							data.put("start", mData.getStartLoadConversation());
							data.put("userone", client.getFaceBookId());
							data.put("latitude", client.getLatitude());
							data.put("longitude", client.getLongitude());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The reply comes back on load_conversation, handled by
						// handleLoadingConversations.
						socket.emit(REQUEST_LOAD_CONVERSATION_V2, data);
					}
					else if (mData.getStartLoadConversation() >= MAX_LOAD_CONVERSATION_LOADED) {
						footer.setVisibility(View.GONE);
					}
				}
				else {
					footer.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Asks the server for new conversations and for the latest messages. Its guard stays cleared
	 * until handleCreatingConversationV2 or handleLoadingLastMessageV2 resets it.
	 */
	private void refreshContent() {
		if (alreadySentCacheValue) {
			alreadySentCacheValue = false;
			JSONObject obj = new JSONObject();
			try {
				obj.put("id", client.getFaceBookId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			socket.emit(REQUEST_LOAD_NEW_CONVERSATION, obj);
			socket.emit(REQUEST_LOAD_LAST_MESSAGE, obj);
		}
	}

	/**
	 * The same listener instances must be passed to off in removeListener, so these fields are
	 * never reassigned.
	 */
	private void setListeners() {
		socket.on(REQUEST_LOAD_CONVERSATION, handleLoadingConversations);
		socket.on(REQUEST_GET_PICTURE_CONVERSATION, handlePictureConversation);
		socket.on(REQUEST_LOAD_LAST_MESSAGE, handleLoadingLastMessage);
		socket.on(REQUEST_LOAD_LAST_MESSAGE_V2, handleLoadingLastMessageV2);
		socket.on(REQUEST_DELETE_CONVERSATION, handleDeletingConversation);
		socket.on(REQUEST_CREATE_CONVERSATION, handleCreatingConversation);
		socket.on(REQUEST_CREATE_CONVERSATION_V2, handleCreatingConversationV2);
	}

	/**
	 * Cancelling the timer here is final, since restart is set to null and not recreated by this
	 * class.
	 */
	public void removeListener() {
		if (restart != null) {
			restart.cancel();
			restart = null;
		}
		socket.off(REQUEST_LOAD_CONVERSATION, handleLoadingConversations);
		socket.off(REQUEST_GET_PICTURE_CONVERSATION, handlePictureConversation);
		socket.off(REQUEST_LOAD_LAST_MESSAGE, handleLoadingLastMessage);
		socket.off(REQUEST_LOAD_LAST_MESSAGE_V2, handleLoadingLastMessageV2);
		socket.off(REQUEST_DELETE_CONVERSATION, handleDeletingConversation);
		socket.off(REQUEST_CREATE_CONVERSATION, handleCreatingConversation);
		socket.off(REQUEST_CREATE_CONVERSATION_V2, handleCreatingConversationV2);
	}

	/**
	 * Acknowledges the server at once, on the socket thread. The last argument must be an Ack or
	 * the cast throws. The single conversation object is then added on the UI thread.
	 */
	private Emitter.Listener handleCreatingConversation = new Emitter.Listener() {

		@Override
		public void call(final Object... args) {
			Ack ack = (Ack) args[args.length - 1];
			ack.call();
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					JSONObject data = (JSONObject) args[0];
					try {
						addNewConversation(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Array form: each object goes through addNewConversation. It also ends the pull-to-refresh
	 * spinner and re-arms refreshContent.
	 */
	private Emitter.Listener handleCreatingConversationV2 = new Emitter.Listener() {

		@Override
		public void call(final Object... args) {
				mActivity.runOnUiThread(new Runnable() {

					public void run() {
						JSONArray data = (JSONArray) args[0];
						mSwipeRefreshLayout.setRefreshing(false);
						alreadySentCacheValue = true;
						try {
							int length = data.length();
							for (int k = 0; k < length; k++) {
								JSONObject obj = data.getJSONObject(k);
								addNewConversation(obj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		}
	};

	/**
	 * Array form of the last-message update: each entry moves its row to the top, and the spinner
	 * and refresh guard are reset as in the V2 create handler.
	 */
	private Emitter.Listener handleLoadingLastMessageV2 = new Emitter.Listener() {

		@Override
		public void call(final Object... args) {
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					JSONArray data = (JSONArray) args[0];
					mSwipeRefreshLayout.setRefreshing(false);
					alreadySentCacheValue = true;
					try {
						int length = data.length();
						for (int k = 0; k < length; k++) {
							JSONObject obj = data.getJSONObject(k);
							reloadLastMessage(obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Acknowledged before the UI update, like handleCreatingConversation; a single update moves
	 * one row to the top.
	 */
	private Emitter.Listener handleLoadingLastMessage = new Emitter.Listener() {

		@Override
		public void call(final Object... args) {
			Ack ack = (Ack) args[args.length - 1];
			ack.call();
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					JSONObject data = (JSONObject) args[0];
					try {
						reloadLastMessage(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	/**
	 * Handles a page reply. The first reply cancels the resend timer, and a reply arriving while
	 * loadingConversation is 1 (such as a duplicate from a timer resend) is ignored. A null array
	 * shows the empty-list text.
	 */
	private Emitter.Listener handleLoadingConversations = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					final JSONArray data = (JSONArray) args[0];
					if (restart != null) {
						restart.cancel();
						restart = null;
					}
					if (loadingConversation == 0) {
						loadingConversation = 1;
						if (data != null) {
							emptyConversation.setVisibility(View.INVISIBLE);
							try {
								nbUsers = data.length();
								// A page of 14 rows adds the footer, while 13 or fewer do not;
								// addFooter makes this happen at most once.
								if (nbUsers > 13  && addFooter) {
									addFooter = false;
									lv.addFooterView(footer);
								}
								else if (nbUsers == 0) {
									flag_loading = true;
									footer.setVisibility(View.GONE);
									// No row to wait for: the page is done here.
									loader.setVisibility(View.INVISIBLE);
									loadingConversation = 0;
									if (arraylistConversations.isEmpty()) {
										emptyConversation.setVisibility(View.VISIBLE);
									}
								}
								// Rows of this page fill list slots start to start+nbUsers-1. Each
								// slot gets an empty placeholder first, which AddConversation's row
								// replaces in any order, wherever live rows have moved it. Example:
								// start 15 and 14 rows give slots 15..28.
								int end =  nbUsers + mData.getStartLoadConversation();
								for (int i = mData.getStartLoadConversation(); i < end; i++) {
									Conversation placeholder = new Conversation();
									arraylistConversations.add(i, placeholder);
									int k = i - mData.getStartLoadConversation();
									JSONArray rowFields = data.getJSONArray(k);
									AddConversation task = new AddConversation(rowFields, placeholder);
									task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else {
							loader.setVisibility(View.INVISIBLE);
							emptyConversation.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	};

	/**
	 * Parses one page row on a pool thread into a Conversation. onPostExecute puts it in the
	 * placeholder's slot, starts a picture lookup if no cached picture exists, and closes the page
	 * once the shared counter reaches start+nbUsers.
	 */
	private class AddConversation extends  AsyncTask<Void, Void, AtomicInteger> {
		private JSONArray rowFields;
		private boolean needPicture = false;
		private String idFacebook;
		private Conversation placeholder;
		private Conversation row;
		public AddConversation(JSONArray rowFields, Conversation placeholder) {
			this.rowFields = rowFields;
			this.placeholder = placeholder;
		}

		@Override
		protected AtomicInteger doInBackground(Void... params) {
			// Row layout: 0 id, 1 first name, 2 last message, 3 checked, 4 date, 5 time, 6
			// blurred, 7 age, 8 distance.
			try {
				// Counts this row toward the total that onPostExecute compares against
				// start+nbUsers.
				size.getAndIncrement();
				String id = rowFields.getString(0).toString();
				idFacebook = id;
				String firstname = rowFields.getString(1).toString();
				Bitmap picture = null;
				// Preferences map a user id to the folder of its saved picture. The default "null"
				// means nothing is cached, and the picture is then fetched after the row is
				// placed.
				String picturePath = preferences.getString(id, "null");
				int blurred = rowFields.getInt(6);
				if (picturePath.equals("null")){
					needPicture = true;
				}
				else {
					picture = Utils.loadImageFromStorage(picturePath, id + ".png");
					// Saved files hold the unblurred image: blurred 0 gets blurred for display,
					// while any other value is shown as stored.
					if (picture != null && blurred == 0) {
						picture = BlurBuilder.blur(mActivity, picture);
					}
					else if (picture == null) {
						// A path is recorded but the file can't be loaded, so the default image is
						// shown instead.
						picture = BitmapFactory.decodeResource(mActivity.getResources(),
								R.drawable.unknownperson);
					}
				}
				String lastMessage = rowFields.getString(2).toString();
				int checked = rowFields.getInt(3);
				String date = rowFields.getString(4).toString();
				String time = rowFields.getString(5).toString();
				int age = 0;
				if (!rowFields.isNull(7)) {
					age = rowFields.getInt(7);
				}
				double distance = 0;
				if (!rowFields.isNull(8)) {
					distance = rowFields.getDouble(8);
				}
				String datetime = "";
				if (!date.equals("null")) {
					// Keeps only HH:MM of the time: date "2020-01-02" with time "12:34:56" gives
					// "2020-01-02 12:34". A "null" date leaves the text empty.
					datetime = date + " " + time.substring(0, 5);
				}
				// The row takes its placeholder's place in onPostExecute, on the UI thread, where
				// rows added or removed meanwhile have moved it.
				row = new Conversation(picture, firstname, id, lastMessage, checked, datetime, blurred, age, distance);
				return size;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(AtomicInteger object) {
			// The placeholder's current slot is looked up here rather than stored, because inserts
			// at the top and deletions shift it.
			arraylistConversations.set(arraylistConversations.indexOf(placeholder), row);
			if (needPicture) {
				// pendingPictureIds lists ids whose picture is still pending; reLoadEmitPicture retries
				// them and the picture tasks remove them.
				pendingPictureIds.add(idFacebook);
				AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
				CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, idFacebook + "/image1.png", idFacebook);
				threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			conversationAdapter.notifyDataSetChanged();
			// Example: start 15 and 14 rows; when the counter reaches 29, start becomes 29, the
			// loader hides and scroll loading is enabled again.
			if (object.get() == nbUsers + mData.getStartLoadConversation()) {
				int newStart = mData.getStartLoadConversation() + nbUsers;
				mData.setStartLoadConversation(newStart);
				loader.setVisibility(View.INVISIBLE);
				lv.setVisibility(View.VISIBLE);
				loadingConversation = 0;
				flag_loading = false;
			}
		}
	}

	/**
	 * Runs on the Timer's own thread and resends the same page request as scrolling does, using
	 * the current offset.
	 */
	class ReloadConversations extends TimerTask {
		@Override
		public void run() {
			JSONObject data = new JSONObject();
			try {
				data.put("userone", client.getFaceBookId());
				data.put("start", mData.getStartLoadConversation());
				data.put("latitude", client.getLatitude());
				data.put("longitude", client.getLongitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			socket.emit(REQUEST_LOAD_CONVERSATION_V2, data);
		}
	}

	/**
	 * Checks whether the key <id>/image1.png exists in the bucket. If it does, the picture is
	 * downloaded; if it doesn't, or a client error occurs, the picture is requested over the
	 * socket and the reply reaches handlePictureConversation.
	 */
	private class CheckFileExistS3 extends AsyncTask <Void, Void, Boolean> {
		private String key;
		private AmazonS3 s3;
		private String idFacebook;
		public CheckFileExistS3(AmazonS3 s3, String key, String idFacebook) {
			this.s3 = s3;
			this.key = key;
			this.idFacebook = idFacebook;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return s3.doesObjectExist(Data.getInstance().getBucketName(), this.key);
			} catch (AmazonClientException e) {
				// No network: the server is asked instead.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean object) {
			if (object) {
				ReceiveFromS3 threadS3 = new ReceiveFromS3(s3,
						Data.getInstance().getBucketName(),
						idFacebook + "/image1.png", idFacebook);
				threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				JSONObject request = new JSONObject();
				try {
					request.put("id", idFacebook);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				socket.emit(REQUEST_GET_PICTURE_CONVERSATION, request);
			}
		}
	}

	/**
	 * Downloads the picture and hands it to SetPictureFromS3, which does the saving and blurring
	 * off the UI thread.
	 */
	private class ReceiveFromS3 extends AsyncTask<Void, Bitmap, Bitmap> {
		private String bucket;
		private AmazonS3 s3;
		private String key;
		String idFacebook;
		public ReceiveFromS3(AmazonS3 s3, String bucket, String key, String idFacebook) {
			this.s3 = s3;
			this.key = key;
			this.bucket = bucket;
			this.idFacebook = idFacebook;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Without a picture (no network), the placeholder is shown.
			return Utils.getBitmapFromS3(s3, bucket, key);
		}

		@Override
		protected void onPostExecute(Bitmap object) {
			SetPictureFromS3 t = new SetPictureFromS3(object, idFacebook);
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Attaches a downloaded picture to the first row with the matching id and removes the id from
	 * pendingPictureIds. It saves the PNG, records its path in preferences so later pages load it
	 * from storage, and blurs the copy shown.
	 */
	private class SetPictureFromS3 extends AsyncTask <JSONObject, Void, Void> {
		Bitmap image;
		String idFacebook;
		public SetPictureFromS3(Bitmap image, String idFacebook) {
			this.image = image;
			this.idFacebook = idFacebook;
		}
		@Override
		protected Void doInBackground(JSONObject... params) {

			// A missing download falls back to the placeholder image. Anything else is stored as
			// it is and blurred below for display only.
			if (image == null) {
				image = BitmapFactory.decodeResource(mActivity.getResources(),
						R.drawable.unknownperson);
			}
			// Rows with no id (placeholders) are skipped; the first row whose id matches wins.
			Conversation conversation = null;
			int length = arraylistConversations.size();
			int i = 0;
			boolean flag_found = false;
			while (i < length && !flag_found) {
				if ((arraylistConversations.get(i).getId() != null) && (arraylistConversations.get(i).getId().equals(idFacebook))) {
					conversation = arraylistConversations.get(i);
					flag_found = true;
				}
				else {
					i++;
				}
			}
			// The id leaves the pending list even if its row is gone, so reLoadEmitPicture won't
			// retry it.
			int index = pendingPictureIds.indexOf(idFacebook);
			if (index != -1) {
				pendingPictureIds.remove(index);
			}
			// i differs from length only when the loop stopped on a match.
			if (i != length && conversation != null) {
				if (image == null) {
					image = BitmapFactory.decodeResource(mActivity.getResources(),
							R.drawable.unknownperson);
				} else {
					String path = Utils.saveToInternalStorage(image, mActivity.getApplicationContext(),
							idFacebook + ".png");
					// commit writes synchronously, which is why it runs here on a pool thread.
					editor.putString(idFacebook, path);
					editor.commit();
					image = BlurBuilder.blur(mActivity, image);
				}
				// The row is changed in place: i was found off the UI thread and may be stale.
				conversation.setPicture(image);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void object) {
			conversationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Server reply holding an id and a picture string; decoding, saving and blurring move to a
	 * pool thread.
	 */
	private Emitter.Listener handlePictureConversation = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			mActivity.runOnUiThread(new Runnable() {

				public void run() {
					JSONObject data = (JSONObject) args[0];
					SetPicture t = new SetPicture(data);
					t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
	};

	/**
	 * Same flow as SetPictureFromS3, but the picture is decoded from the server's string. A "null"
	 * string gives the default image, which is neither saved nor blurred.
	 */
	private class SetPicture extends AsyncTask <Void, Void, Void> {
		JSONObject data;
		Bitmap image;
		public SetPicture(JSONObject data) {
			this.data = data;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String idFacebook = data.getString("id").toString();
				String pictureStr = data.getString("picture").toString();
				Bitmap picture;
				Conversation conversation = null;
				int length = arraylistConversations.size();
				int i = 0;
				boolean flag_found = false;
				while (i < length && !flag_found) {
					if ((arraylistConversations.get(i).getId() != null) && (arraylistConversations.get(i).getId().equals(idFacebook))) {
						conversation = arraylistConversations.get(i);
						flag_found = true;
					}
					else {
						i++;
					}
				}
				int index = pendingPictureIds.indexOf(idFacebook);
				if (index != -1) {
					pendingPictureIds.remove(index);
				}
				if (i != length && conversation != null) {
					if ("null".equals(pictureStr)) {
						picture = BitmapFactory.decodeResource(mActivity.getResources(),
								R.drawable.unknownperson);
					} else {
						picture = Utils.getBitmapFromString(pictureStr);
						String path = Utils.saveToInternalStorage(picture, mActivity.getApplicationContext(),
								idFacebook + ".png");
						editor.putString(idFacebook, path);
						editor.commit();
						picture = BlurBuilder.blur(mActivity, picture);
					}
					// The row is changed in place: i was found off the UI thread and may be stale.
					conversation.setPicture(picture);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void object) {
			conversationAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Removes the first row whose id equals user_one. The offset drops by one together with size
	 * (for example 30 to 29), so the next page starts right after the remaining rows.
	 */
	private Emitter.Listener handleDeletingConversation = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					JSONObject data = (JSONObject) args[0];
					try {
						String user = data.getString("user_one").toString();
						int flag_found = 0;
						int length = arraylistConversations.size();
						int i = 0;
						while(i < length && flag_found == 0) {
							// Placeholder rows of a page still loading have no id.
							if (user.equals(arraylistConversations.get(i).getId())) {
								arraylistConversations.remove(i);
								int temp = mData.getStartLoadConversation() - 1;
								mData.setStartLoadConversation(temp);
								// size follows the offset, or the next page never completes
								size.getAndDecrement();
								conversationAdapter.notifyDataSetChanged();
								flag_found = 1;
							}
							else {
								i++;
							}
						}
						if (arraylistConversations.isEmpty()) {
							emptyConversation.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	};


	/**
	 * Ignored until the first page has been requested and unless "me" is present. With me equal to
	 * 1 the other party is usertwo with firstname and age; otherwise it is userone with
	 * firstnametwo and agetwo.
	 */
	private void addNewConversation(JSONObject data) throws JSONException {
		if (mData.getAskedForConversations() && data.has("me")) {
			int me = data.getInt("me");
			double distance = 0.0;
			if (data.has("distance")) {
				distance = data.getDouble("distance");
			}
			int length = arraylistConversations.size();
			String idFacebook;
			String firstname;
			int age = 0;
			if (me == 1) {
				emptyConversation.setVisibility(View.INVISIBLE);
				firstname = data.getString("firstname");
				idFacebook = data.getString("usertwo");
				if (data.has("age")) {
					age = data.getInt("age");
				}
			}
			else {
				emptyConversation.setVisibility(View.INVISIBLE);
				firstname = data.getString("firstnametwo");
				if (data.has("agetwo")) {
					age = data.getInt("agetwo");
				}
				idFacebook = data.getString("userone");
			}
			int i = 0;
			boolean alreadyListed = false;
			while (i < length && !alreadyListed) {
				// Placeholder rows of a page still loading have no id.
				if (idFacebook.equals(arraylistConversations.get(i).getId())) {
					alreadyListed = true;
				}
				else {
					i++;
				}
			}

			// A new id goes at the top with no picture, checked 1 and last message "null". The
			// offset and size each grow by one (for example 29 to 30), and a picture lookup
			// starts.
			if (!alreadyListed) {
				int temp = mData.getStartLoadConversation() + 1;
				mData.setStartLoadConversation(temp);
				// size follows the offset, or the next page never completes
				size.getAndIncrement();
				pendingPictureIds.add(idFacebook);
				AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
				CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, idFacebook + "/image1.png", idFacebook);
				threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				Conversation conversation = new Conversation(null, firstname, idFacebook, "null", 1, "", 0, age, distance);
				arraylistConversations.add(0, conversation);
				lv.setVisibility(View.VISIBLE);
				conversationAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds the sender's row, takes it out, updates its message, date and read flag, and puts it
	 * back at index 0. An unknown sender leaves the list unchanged.
	 */
	private void reloadLastMessage(JSONObject data) throws JSONException {
		String senderId = data.getString("sender").toString();
		int checked = data.getInt("checked");
		int length = arraylistConversations.size();
		int i = 0;
		int flag_found = 0;
		Conversation conversation = null;
		while(i < length && flag_found == 0) {
			if (senderId.equals(arraylistConversations.get(i).getId())) {
				conversation = arraylistConversations.get(i);
				arraylistConversations.remove(i);
				flag_found = 1;
			} else {
				i++;
			}
		}
		if (i != length && conversation != null) {
			String lastMessage = data.getString("message").toString();
			String time = data.getString("timestamp");
			String date = data.getString("date");
			// The same HH:MM trimming as AddConversation: timestamp "08:15:00" gives "08:15".
			String datetime = date + " " + time.substring(0, 5);
			conversation.setLastMessage(lastMessage);
			conversation.setDate(datetime);
			conversation.setChecked(checked);
			arraylistConversations.add(0, conversation);
			conversationAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the row for userID as read, with checked set to 1, and redraws the list. An unknown id
	 * or a placeholder row changes nothing.
	 */
	public void setTextApparenceLastMessage(String userID) {
		int length = arraylistConversations.size();
		boolean flag_found = false;
		int i = 0;
		Conversation conversation = null;
		while(i < length && !flag_found) {
			if (arraylistConversations.get(i).getId() != null && arraylistConversations.get(i).getId().equals(userID)) {
				conversation = arraylistConversations.get(i);
				flag_found = true;
			} else {
				i++;
			}
		}
		if (conversation != null) {
			conversation.setChecked(1);
			// Writes the same object back to slot i; the visible change comes from setChecked.
			arraylistConversations.set(i, conversation);
			conversationAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every handler and task posts or reads through this reference, so it must be set before
		// they run.
		mActivity = (FragmentActivity) activity;
	}

	/**
	 * Each time the tab becomes visible, it asks for new conversations and latest messages. Only
	 * the first time, tracked in the Data singleton beyond this instance, does it request page one
	 * and start the resend timer.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (mData.getAskedForConversations() == false) {
				if (restart != null) {
					restart.schedule(new ReloadConversations(), 8000, 8000);
				}
				mData.setAskedForConversations(true);
				JSONObject data = new JSONObject();
				try {
					data.put("start", mData.getStartLoadConversation());
					data.put("userone", client.getFaceBookId());
					data.put("latitude", client.getLatitude());
					data.put("longitude", client.getLongitude());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				socket.emit(REQUEST_LOAD_CONVERSATION_V2, data);
			}
			JSONObject data = new JSONObject();
			try {
				data.put("id", client.getFaceBookId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			socket.emit(REQUEST_LOAD_NEW_CONVERSATION, data);
			socket.emit(REQUEST_LOAD_LAST_MESSAGE, data);
		}
	}

	/**
	 * Restarts the S3 check for every pending id. Ids leave the list only when a picture task
	 * finishes, so two calls in a row can start two lookups for the same id.
	 */
	public void reLoadEmitPicture() {
		int length = pendingPictureIds.size();
		for (int i = 0; i < length; i++) {
			AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
			CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, pendingPictureIds.get(i) + "/image1.png", pendingPictureIds.get(i));
			threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sets the custom view for tab 0 from Utils and binds the shared tab layout to the shared
	 * pager, both taken from Data.
	 */
	public void customTabLayout() {
		SmartTabLayout tabLayout = mData.getTabLayout();
		ViewPager viewPager = mData.getViewPager();
		tabLayout.setCustomTabView(Utils.customTabProvider(0, mActivity));
		tabLayout.setViewPager(viewPager);
	}

	/**
	 * Only calls super: socket listeners and the timer stay active until removeListener is called.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
