package com.telbevan.Holly;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: dialogs, ages, tabs, local and S3 pictures.
 */
public class Utils {

    /**
     * The app's version name, the same as android:versionName in the manifest.
     */
    private static final String VERSION = "1.0";
    /**
     * Pictures larger than this many pixels on their longer side are scaled down before upload.
     */
    private static final int MAX_PICTURE_SIZE = 800;

    public static void createDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Age in whole years of a birthday written dd/MM/yyyy, or 0 when the text is not such a date.
     */
    public static int calculateAge(String birthday) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).parse(birthday));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // One year less while this year's birthday is still to come.
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Tab views of the main screen. With type 1 the conversations tab (position 1) is marked as
     * having news; type 0 gives plain tabs.
     */
    public static SmartTabLayout.TabProvider customTabProvider(final int type, final Context context) {
        return new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View tab = LayoutInflater.from(context).inflate(R.layout.custom_tab, container, false);
                TextView title = (TextView) tab.findViewById(R.id.custom_tab_text);
                title.setText(adapter.getPageTitle(position));
                View news = tab.findViewById(R.id.custom_tab_news);
                news.setVisibility(type == 1 && position == 1 ? View.VISIBLE : View.GONE);
                return tab;
            }
        };
    }

    /**
     * Reads back a picture saved by saveToInternalStorage: path is the folder it returned.
     * Returns null when the file is missing.
     */
    public static Bitmap loadImageFromStorage(String path, String name) {
        try {
            File file = new File(path, name);
            return BitmapFactory.decodeStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the picture as PNG under the app's private image folder and returns that folder.
     */
    public static String saveToInternalStorage(Bitmap bitmapImage, Context context, String name) {
        File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(directory, name));
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Decodes a base64 picture; null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromString(String stringPicture) {
        byte[] decodedString = Base64.decode(stringPicture, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Uploads the picture as PNG to the app's bucket under key. Blocks, so it runs off the UI
     * thread.
     */
    public static void sendBitmapToS3(Bitmap bitmap, String key) {
        AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        compressImage(bitmap).compress(Bitmap.CompressFormat.PNG, 0, bos);
        ByteArrayInputStream bs = new ByteArrayInputStream(bos.toByteArray());
        s3.putObject(new PutObjectRequest(Data.getInstance().getBucketName(), key, bs, null));
    }

    /**
     * Downloads a picture from the bucket and closes the download. Null when S3 can't be reached
     * (no network, no credentials) or the object is not an image. Blocks, so it runs off the UI
     * thread.
     */
    public static Bitmap getBitmapFromS3(AmazonS3 s3, String bucket, String key) {
        InputStream inputStream;
        try {
            inputStream = new BufferedInputStream(s3.getObject(new GetObjectRequest(bucket, key)).getObjectContent());
        } catch (AmazonClientException e) {
            return null;
        }
        Bitmap picture = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return picture;
    }

    /**
     * Downloads the Facebook photo at url and keeps it as the user's picture n (1 to 3): in Client,
     * saved locally with its folder put under "image<n>" in editor (not committed), and on S3 under
     * "<id>/image<n>.png". Blocks, so it runs off the UI thread.
     */
    public static void keepFacebookPicture(String url, int n, Context context, SharedPreferences.Editor editor) throws IOException {
        InputStream in = new URL(url).openConnection().getInputStream();
        Bitmap image = BitmapFactory.decodeStream(in);
        in.close();
        Client client = Client.getInstance();
        if (n == 1) {
            client.setPicture(image);
        } else if (n == 2) {
            client.setPicture2(image);
        } else {
            client.setPicture3(image);
        }
        String path = saveToInternalStorage(image, context, "image" + n + ".png");
        sendBitmapToS3(image, client.getFaceBookId() + "/image" + n + ".png");
        editor.putString("image" + n, path);
    }

    /**
     * Scales the picture down so that its longer side is at most MAX_PICTURE_SIZE pixels.
     */
    public static Bitmap compressImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= MAX_PICTURE_SIZE) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width * MAX_PICTURE_SIZE / longer,
                height * MAX_PICTURE_SIZE / longer, true);
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
