/*
 * Lets the driver view and edit the stored profile: the name fields and photo are filled from
 * dS.getCredentials, and the photo is fetched from dS.getPhoto when none is cached. A new photo
 * comes from the camera or the gallery through onActivityResult, then is shrunk, shown, saved in
 * the session and uploaded. The rotate button turns the shown picture and keeps it in the image
 * field without uploading it. saveSettings writes the names and shown picture into the
 * credentials, sends them with editSettings, uploads image afterwards when one is set, and closes
 * the screen on success.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class SettingsActivity extends DriverFragmentActivity
{

	interface NOTIF
	{
		int NEW_TRIP = 1;
	}

	interface MENU
	{
		int LOGOUT = 1;
	}

	interface DIALOG
	{
		int TRIP = 1;
	}

	@Inject.Content
	public EditText mFirstName;

	@Inject.Content
	public EditText mLastName;

	@Inject.Content
	public EditText mEmail;

	@Inject.Content
	public EditText mPhone;

	@Inject.Content
	public TextView version;

	@Inject.Content
	public ImageView profilePic;

	@Inject.Content
	public ImageView rotate;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the camera and
	 * gallery answers apart by them.
	 */
	private final int REQUEST_CAMERA = 0;

	private final int SELECT_FILE = 1;

	public static boolean running = false;

	public static boolean showing = false;

	/**
	 * The last photo set through saveImage on this screen. saveSettings uploads it again whenever
	 * it is non-null.
	 */
	private Bitmap image = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The session is restored before dS.getCredentials below reads it.
		dS.restoreSession();
		setContentView(R.layout.profile);
		Inject.into(this);
		running = true;
		// Registers this screen with DriverMessageHandler; SplashActivity's leaveSplash chooses
		// its next screen by the registered activity.
		DriverMessageHandler.instance().setActivity(this);

		// Only NameNotFoundException is caught; it is reported through BugSense and the version
		// text is left unset.
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			version.setText("Driver Version:" + pInfo.versionName + " Serial Number:" + tManager.getDeviceId());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			BugSenseHandler.sendException(e);
		}

		final Credentials storedCreds = dS.getCredentials();
		if (storedCreds != null)
		{
			mEmail.setText(storedCreds.email);
			mFirstName.setText(storedCreds.firstName);
			mLastName.setText(storedCreds.lastName);
			mPhone.setText(storedCreds.phone);
			// A cached picture is shown at once. Otherwise it is fetched, and only a non-null
			// result shows the rotate button and is cached in the credentials; an error changes
			// nothing.
			if (storedCreds.getPicture() != null)
				profilePic.setImageBitmap(storedCreds.getPicture());
			else
			{
				dS.getPhoto(new Async.Observer<Bitmap>()
				{
					@Override
					public void onResult(Bitmap result)
					{
						if (result != null)
						{
							rotate.setVisibility(View.VISIBLE);
							profilePic.setImageBitmap(result);
							storedCreds.setPicture(result);
						}
					}

					@Override
					public void onError(Throwable error)
					{
					}
				});
			}
		}
		mActivityTitleId = R.string.sherlock_menu_name_settings;
	}

	public void setImage(View view)
	{

		selectImage();
	}

	@Inject.Listener
	public void rotate_OnClick(View v)
	{
		Bitmap bmap;

		// With no picture there is nothing to rotate, so the driver sees a message instead.
		if ((profilePic == null) || (profilePic.getDrawable() == null))
		{
			showInfo(getString(R.string.settings_add_photo_no_image));
		}
		else
		{

			Matrix matrix = new Matrix();
			matrix.preRotate(90);
			// The drawing cache is rebuilt so it holds the picture as currently drawn, which is
			// then turned by 90 degrees.
			profilePic.destroyDrawingCache();
			profilePic.buildDrawingCache();
			bmap = profilePic.getDrawingCache();

			Bitmap rotatedBitmap = Bitmap.createBitmap(bmap, 0, 0, 
					bmap.getWidth(), bmap.getHeight(), matrix, true);

			// The rotated picture is stored locally and in image only; its upload waits until
			// saveSettings.
			saveImage(rotatedBitmap);
		}
	}

	private void selectImage()
	{
		final CharSequence[] items = { getString(R.string.settings_add_photo_take_photo),
				getString(R.string.settings_add_photo_from_gallery),
				getString(R.string.settings_add_photo_cancel) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.settings_add_photo_title));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				// The chosen entry is matched by its label text, so each label must differ from
				// the others.
				if (items[item].equals(getString(R.string.settings_add_photo_take_photo)))
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its photo to temp.jpg at the root of external storage,
					// where onActivityResult looks for it.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, REQUEST_CAMERA);
				}
				else if (items[item].equals(getString(R.string.settings_add_photo_from_gallery)))
				{
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent, "Select File"),
							SELECT_FILE);
				}
				else if (items[item].equals(getString(R.string.settings_add_photo_cancel)))
				{
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed pick changes nothing.
		if (resultCode == RESULT_OK)
		{

			rotate.setVisibility(View.VISIBLE);

			if (requestCode == REQUEST_CAMERA)
			{
				// Searches the external storage root for the temp.jpg the camera wrote.
				File f = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : f.listFiles())
				{
					if (temp.getName().equals("temp.jpg"))
					{
						f = temp;
						break;
					}
				}
				try
				{
					BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
					btmapOptions.inDither = false; 

					btmapOptions.inPurgeable = true;
					btmapOptions.inInputShareable = true;
					btmapOptions.inTempStorage = new byte[32 * 1024];
					// A sample size above 1 makes the decoder read fewer pixels, which keeps
					// memory low before resize brings the picture to 300x300.
					btmapOptions.inSampleSize = 3;
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), btmapOptions);
					Bitmap bm = resize(bitmap);

					// uploadPhoto shows and stores the photo before sending it, so the screen
					// updates even if the upload fails.
					uploadPhoto(bm);

					// A copy is written as a JPEG at quality 85 under a Phoenix/default folder,
					// named by the current time in milliseconds, after temp.jpg is deleted.
					// Failures while writing it are only reported to BugSense, while failures
					// earlier in this block show the error message.
					String path = Environment.getExternalStorageDirectory() + File.separator + "Phoenix" + File.separator
							+ "default";
					f.delete();
					OutputStream fOut = null;
					File file = new File(path, String.valueOf(System.currentTimeMillis()) + ".jpg");
					try
					{
						fOut = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);

						fOut.flush();
					}
					catch (FileNotFoundException e)
					{
						BugSenseHandler.sendException(e);
						e.printStackTrace();
					}
					catch (IOException e)
					{
						BugSenseHandler.sendException(e);
						e.printStackTrace();
					}
					catch (Exception e)
					{
						BugSenseHandler.sendException(e);
						e.printStackTrace();
					}
					finally
					{
						try
						{
							if (fOut != null)
								fOut.close();
						}
						catch (IOException e)
						{
							BugSenseHandler.sendException(e);
						}
					}
				}
				catch (Exception e)
				{
					BugSenseHandler.sendException(e);
					e.printStackTrace();
					showMessage(R.string.settings_add_photo_error);
				}
			}
			else if (requestCode == SELECT_FILE)
			{
				Bitmap bm;
				Uri selectedImageUri = data.getData();

				// getPath turns the content URI into a file path so BitmapFactory can read it.
				String tempPath = getPath(selectedImageUri, this);

				BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
				btmapOptions.inDither = false; 

				btmapOptions.inPurgeable = true;
				btmapOptions.inInputShareable = true;
				btmapOptions.inTempStorage = new byte[32 * 1024];
				btmapOptions.inSampleSize = 3;

				// The first decode only checks that the file can be read; the second one produces
				// the bitmap that is resized.
				Bitmap bitmap = BitmapFactory.decodeFile(tempPath, btmapOptions);
				if (bitmap != null)
				{
					bm = BitmapFactory.decodeFile(tempPath, btmapOptions);

					bm = resize(bm);

					// Gallery pictures go through resize, are then scaled to 200x200 and turned by
					// -90 degrees before upload, unlike camera photos.
					Matrix matrix = new Matrix();

					matrix.preRotate(-90);
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 200, 200, true);
					Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
							scaledBitmap.getHeight(), matrix, true);

					uploadPhoto(rotatedBitmap);

				}
				else
				{
					showMessage(R.string.settings_add_photo_error);
				}
			}
		}
	}

	private void saveImage(Bitmap upload)
	{

		// Updates the view, the pending image and the stored session; nothing here touches the
		// network.
		profilePic.setImageBitmap(upload);
		profilePic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Remembered so that saveSettings uploads this picture after the settings are accepted.
		image = upload;

		// Writing the picture into the credentials and saving the session keeps it for the next
		// dS.getCredentials, as read in onCreate.
		final Credentials cred = dS.getCredentials();
		cred.setPicture(upload);

		dS.setCredentials(cred);
		dS.saveSession();
	}

	private void uploadPhoto(Bitmap upload)
	{

		saveImage(upload);
		// Success needs no action because the view and session were already updated; on error the
		// spinner is hidden and a message is shown.
		dS.uploadPhoto(upload, new Async.Observer<Void>()
		{
			@Override
			public void onError(Throwable error)
			{

				hideSpinner();
				showInfo(getString(R.string.settings_add_photo_error));
			}

			@Override
			public void onResult(Void result)
			{

			}
		});
	}

	// Scales the bitmap to 300x300
	private Bitmap resize(Bitmap bitmap_Source)
	{
		// Width and height get separate factors, so the aspect ratio is not kept; for example
		// 600x400 gives factors 0.5 and 0.75, and 600*0.5 = 300, 400*0.75 = 300.
		int w = 300;
		int h = 300;
		float factorH = h / (float) bitmap_Source.getHeight();
		float factorW = w / (float) bitmap_Source.getWidth();
		return Bitmap.createScaledBitmap(bitmap_Source, (int) (bitmap_Source.getWidth() * factorW),
				(int) (bitmap_Source.getHeight() * factorH), false);
	}

	public void saveSettings(View view)
	{
		final Credentials set = dS.getCredentials();
		final String name = mFirstName.getText().toString();
		final String lastname = mLastName.getText().toString();

		// A name is copied into the credentials only when it differs from the stored one.
		if ((name != null) && !set.firstName.equals(name))
		{
			set.setFirstName(name);
		}
		if ((lastname != null) && !set.lastName.equals(lastname))
		{
			set.setLastName(lastname);
		}

		// The picture saved is whatever the view draws at that moment, taken from its drawing
		// cache.
		if (profilePic != null)
		{
			profilePic.buildDrawingCache();
			Bitmap bmap = profilePic.getDrawingCache();

			set.setPicture(bmap);
		}
		// The session is saved locally before the server call, so the local edits remain even if
		// editSettings fails.
		dS.setCredentials(set);
		dS.saveSession();
		showSpinner();
		dS.editSettings(set, new Async.Observer<Void>()
		{
			@Override
			public void onError(Throwable error)
			{

				hideSpinner();
				showInfo(getString(R.string.settings_add_photo_error));
			}

			@Override
			public void onResult(Void result)
			{
				// The photo upload starts only after editSettings succeeds. The screen closes
				// after both succeed, or right away when there is no new image; any error hides
				// the spinner, shows a message and leaves the screen open.
				if (image != null)
					dS.uploadPhoto(image, new Async.Observer<Void>()
					{
						@Override
						public void onError(Throwable error)
						{

							hideSpinner();
							showInfo(getString(R.string.settings_add_photo_error));
						}

						@Override
						public void onResult(Void result)
						{
							hideSpinner();
							SettingsActivity.this.finish();
						}
					});
				else
				{
					hideSpinner();
					finish();
				}
			}
		});
	}

	public String getPath(Uri uri, Activity activity)
	{
		String[] projection =
		{ MediaStore.MediaColumns.DATA };
		// Reads the DATA column of the first row the query returns, which holds the file path.
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		int
			column_index =
				cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override
	public void logout()
	{
		// The confirmation appears only when no other alert is showing. Its button disconnects,
		// opens FinishDriverActivity with FLAG_ACTIVITY_CLEAR_TOP, sets MainActivity.finishMain
		// and closes this screen; the second disconnect runs only if the connection still reports
		// connected.
		if (!isShowingAlert())
		{

			showInfo(getString(R.string.driver_logout_title),
					getString(R.string.driver_logout_message), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							DriverMessageHandler.mConnection.disconnect();
							Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							if (DriverMessageHandler.mConnection.isConnected())
							{
								DriverMessageHandler.mConnection.disconnect();
							}
							MainActivity.finishMain = true;
							finish();
						}
					});
		}
	}

	public void logoutAttack()
	{
		// Runs the same shutdown steps as logout, under a dialog with its own title and message.
		if (!isShowingAlert())
		{
			showInfo(getString(R.string.driver_attack_detected_title), getString(R.string.driver_attack_detected_message),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							DriverMessageHandler.mConnection.disconnect();
							Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							if (DriverMessageHandler.mConnection.isConnected())
							{
								DriverMessageHandler.mConnection.disconnect();
							}
							MainActivity.finishMain = true;
							finish();
						}
					});
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// The logout menu item is handled here, and every other item goes to the base class.
		if (item.getItemId() == R.id.action_logout)
		{
			logout();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
