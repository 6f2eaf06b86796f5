/*
 * Lets the signed-in user change their password, name or profile picture, or unlink Facebook. Each
 * section appears only when the current user fits it: password when a stored password exists, name
 * and picture when fbId is empty, and unlink when fbId is set and Util.isFacebookOpen is true. For
 * a picture, the camera or gallery result reaches onActivityResult, which decodes it at reduced
 * size, crops it to the avatar size, saves a JPEG to imageFile, sets imageTaken and shows a
 * rounded preview; the confirm button uploads that file. Each server call that succeeds replaces
 * the current user through UserHandler and closes the screen.
 */
package com.torbeto.secretmessage.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SMActivity;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.api.DownloadProfileImageButtonTask;
import com.torbeto.secretmessage.models.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picture state spans the camera or gallery round trip: imageFile and imageTaken are set in
 * onActivityResult and read later by the confirm button.
 */
public class ActivityProfile extends SMActivity {
	/**
	 * These request codes go to startActivityForResult and are matched in onActivityResult to tell
	 * a camera result from a gallery pick.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 200;
	private static final int EXISTING_PHOTO_REQUEST_CODE = 201;
	private Button changeProfilePictureButton;
	/**
	 * Holds the current picture: the camera's output file, or profilePic_tmp.jpg in the app's
	 * files directory for gallery picks. The confirm button uploads whatever file this holds.
	 */
	private File imageFile;
	/**
	 * File URI of imageFile, given to the camera as EXTRA_OUTPUT so the photo is written to that
	 * file.
	 */
	private Uri imageFileUri;
	/**
	 * True only after a scaled picture has been written to imageFile. A failed save sets it to
	 * false, and while it is false the confirm button refuses to upload.
	 */
	private boolean imageTaken;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the setup methods run, because each one finds its views
		// with findViewById.
		this.setContentView(R.layout.activity_profile);
		if (savedInstanceState == null) startFromScratch();
		else restoreState(savedInstanceState);
	}
	
	/**
	 * setupChangePicture also stores changeProfilePictureButton, which onActivityResult needs in
	 * order to show the preview.
	 */
	private void startFromScratch() {
		this.setupChangePassword();
		this.setupChangeName();
		this.setupChangePicture();
		this.setupUnlinkFacebookButton();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera result: the full-size photo already sits in imageFile. It is decoded down,
		// cropped to a square avatar and written back over the same file, so the smaller JPEG
		// replaces the original before the preview is shown.
		if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
			final Bitmap scaledImage = this.scaleFileToProfilePictureBitmap(this.imageFile.getPath());
			this.imageTaken = this.saveBitmap(scaledImage, this.imageFile.getPath());
			final Drawable displayDrawable = this.getProfilePictureDrawable(scaledImage, (int)this.getResources().getDimension(R.dimen.profile_picture_corner_radius));
			this.changeProfilePictureButton.setCompoundDrawablesWithIntrinsicBounds(displayDrawable, null, null, null);
		}
		else if (requestCode == EXISTING_PHOTO_REQUEST_CODE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			// DATA gives a local file path when the provider has one. DISPLAY_NAME is only checked
			// for presence on the gallery3d route.
			String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
			// The query uses the URI as returned, before the authority rewrite below, so the
			// cursor can be null when the provider does not answer it.
			Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			// Rewrites the gallery3d provider authority prefix, so the startsWith check and the
			// download below both use the rewritten URI.
			if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
				selectedImage = Uri.parse(selectedImage.toString().replace( "com.android.gallery3d", "com.google.android.gallery3d" ));
		    }
			// Move to first row
			if (cursor != null) {
			cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// Pictures from this provider give no local path, so the bytes are fetched on a
				// background thread through getBitmap. The result is posted back with
				// runOnUiThread, because the fields and the button are changed there.
				if (selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
					final int col_filename = cursor.getColumnIndex(filePathColumn[1]);
					cursor.close();
					// col_filename is -1 when the provider has no DISPLAY_NAME column; then
					// nothing is loaded and the earlier choice stays.
					if (col_filename != -1) {
						final Uri uriurl = selectedImage;
					    Thread thread = new Thread(new Runnable() {public void run() {
				    		Bitmap the_image = ActivityProfile.this.getBitmap("image_file_name.jpg", uriurl);
				    		ActivityProfile.this.runOnUiThread(new Runnable(){public void run() {
								// A picture that could not be read leaves the earlier choice.
								if (the_image == null) return;
								ActivityProfile.this.imageFile = new File(ActivityProfile.this.getFilesDir(), "profilePic_tmp.jpg");
								ActivityProfile.this.imageTaken = ActivityProfile.this.saveBitmap(the_image, ActivityProfile.this.imageFile.getPath());
								Drawable displayDrawable = ActivityProfile.this.getProfilePictureDrawable(the_image, (int)ActivityProfile.this.getResources().getDimension(R.dimen.profile_picture_corner_radius));
								ActivityProfile.this.changeProfilePictureButton.setCompoundDrawablesWithIntrinsicBounds(displayDrawable, null, null, null);
							}});
					    }});
					    thread.start();
					}
				}
				else {
					// Local case: the DATA column holds a file path, so the image is decoded
					// directly on the UI thread and saved as profilePic_tmp.jpg, overwriting any
					// earlier gallery pick.
					String picturePath = cursor.getString(columnIndex); 
					cursor.close();
					final Bitmap scaledImage = this.scaleFileToProfilePictureBitmap(picturePath);
					this.imageFile = new File(this.getFilesDir(), "profilePic_tmp.jpg");
					this.imageTaken = this.saveBitmap(scaledImage, this.imageFile.getPath());
					final Drawable displayDrawable = this.getProfilePictureDrawable(scaledImage, (int)this.getResources().getDimension(R.dimen.profile_picture_corner_radius));
					this.changeProfilePictureButton.setCompoundDrawablesWithIntrinsicBounds(displayDrawable, null, null, null);
				}
			}
			else if (selectedImage != null && selectedImage.toString().length() > 0) {
				final Uri uriurl = selectedImage;
			    Thread thread = new Thread(new Runnable() {public void run() {
		    		Bitmap the_image = ActivityProfile.this.getBitmap("image_file_name.jpg", uriurl);
		    		ActivityProfile.this.runOnUiThread(new Runnable(){public void run() {
						if (the_image == null) return;
						ActivityProfile.this.imageFile = new File(ActivityProfile.this.getFilesDir(), "profilePic_tmp.jpg");
						ActivityProfile.this.imageTaken = ActivityProfile.this.saveBitmap(the_image, ActivityProfile.this.imageFile.getPath());
						Drawable displayDrawable = ActivityProfile.this.getProfilePictureDrawable(the_image, (int)ActivityProfile.this.getResources().getDimension(R.dimen.profile_picture_corner_radius));
						ActivityProfile.this.changeProfilePictureButton.setCompoundDrawablesWithIntrinsicBounds(displayDrawable, null, null, null);
					}});
			    }});
			    thread.start();
			}
		}
	}

	/**
	 * Copies the picture behind uriurl to a file named key, then decodes that copy at avatar size.
	 * The copy goes in a dot-named folder on external storage when it is mounted, otherwise in the
	 * app's cache directory, and is overwritten on each call. A content URI is opened through the
	 * ContentResolver and any other URI as a URL stream. Any exception is logged and yields null,
	 * which both callers treat as keeping the earlier choice.
	 */
	private Bitmap getBitmap(String key, Uri uriurl) {
        File f;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            f = new File(Environment.getExternalStorageDirectory(), ".OCFL311");
        }
        else {
            f = this.getCacheDir();
        }

        // If the folder cannot be made, opening the output file below throws and the catch returns
        // null.
        if (!f.exists()) f.mkdirs();
        f = new File(f, key);

        try {
            InputStream is;
            if ("content".equals(uriurl.getScheme())) {
                is = this.getContentResolver().openInputStream(uriurl);
            }
            else {
                is = new URL(uriurl.toString()).openStream();
            }
            OutputStream os = new FileOutputStream(f);
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.close();
            is.close();
            // Decoding from the copied file rather than the stream lets
            // scaleFileToProfilePictureBitmap read it twice, once for its size and once for its
            // pixels.
            return this.scaleFileToProfilePictureBitmap(f.getPath());
        }
        catch (Exception ex) {
            Util.log("Exception: ", ex);
            ex.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Writes the bitmap as JPEG at quality 100 to path, replacing any file already there. Returns
	 * true on success and false when the file cannot be opened or written; the result goes
	 * straight into imageTaken.
	 */
	private boolean saveBitmap(Bitmap bitmap, String path) {
		try {
	        FileOutputStream fOut = new FileOutputStream(path);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	        fOut.flush();
	        fOut.close();
	        return true;
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    catch (IOException e)  {
	        e.printStackTrace();
	    }
		return false;
	}
	
	private void setupChangePassword() {
		final User currentUser = UserHandler.getCurrentUser();
		final View changePasswordView = this.findViewById(R.id.ap_change_password_view);
		View changePasswordToggle = this.findViewById(R.id.ap_change_password);
		// An empty stored password means the account has none, so the section is hidden rather
		// than wired.
		if (currentUser.getPassword().length() != 0) {
			changePasswordToggle.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				ActivityProfile.this.toggleOpenView(changePasswordView);
			}});
	
			final EditText changePasswordOld = (EditText)this.findViewById(R.id.ap_change_password_old_edit_text);
			final EditText changePasswordNew = (EditText)this.findViewById(R.id.ap_change_password_new_edit_text);
			final EditText changePasswordConfirm = (EditText)this.findViewById(R.id.ap_change_password_confirm_edit_text);
			View changePasswordSendButton = this.findViewById(R.id.ap_change_password_button);
			changePasswordSendButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				SoundHandler.playButtonClickSound();
	            if (Util.hasInternet(ActivityProfile.this)) {
	    			User currentUser = UserHandler.getCurrentUser();
	    			String oldPass = changePasswordOld.getText().toString();
	    			// The typed old password is hashed with Util.hashString and compared with the
	    			// value getPassword returns, so the stored value is expected in the same
	    			// hashed form.
	    			oldPass = Util.hashString(oldPass);
	    			String newPass = changePasswordNew.getText().toString();
	    			String confirmPass = changePasswordConfirm.getText().toString();
	    			// The checks run in order and stop at the first failure: a wrong old password,
	    			// then a new password under 6 characters ("abc12" is rejected, "abc123"
	    			// passes), then a confirmation that differs.
	    			if (!oldPass.equals(currentUser.getPassword())) {
	    				DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_password_old_mismatch_title, R.string.dialog_profile_password_old_mismatch_message, R.string.global_ok, null);
	    			}
	    			else if (newPass.length() < 6) {
	    				DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_password_new_incorrect_title, R.string.dialog_profile_password_new_incorrect_message, R.string.global_ok, null);
	    			}
	    			else if (!newPass.equals(confirmPass)) {
	    				DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_password_new_mismatch_title, R.string.dialog_profile_password_new_mismatch_message, R.string.global_ok, null);
	    			}
	    			else {
	    				APIHandler.setDialogMessage("Changing Password...");
	    				// Only the hash of the new password is sent. On success the response
	    				// becomes the new current user, so the next comparison uses what the
	    				// server returned. A response that does not parse as a user shows the
	    				// error dialog and keeps the screen open.
	    				APIHandler.changePassword(ActivityProfile.this, currentUser, Util.hashString(newPass), new Response.Listener<JSONObject>() {public void onResponse(JSONObject response) {
	    					try {
	    						User user = new User(response);
	    						UserHandler.setCurrentUser(ActivityProfile.this, user);
								DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_password_success_title, R.string.dialog_profile_password_success_message, R.string.global_ok, null);
								ActivityProfile.this.finish();
							}
	    					catch (JSONException e) {
								e.printStackTrace();
								DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_password_error_title, R.string.dialog_profile_password_error_message, R.string.global_ok, null);
							}
	    					
	    				}}, new Response.ErrorListener() {public void onErrorResponse(VolleyError error) {
	    					DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_password_error_title, R.string.dialog_profile_password_error_message, R.string.global_ok, null);
	    				}});
	    			}
	            }
	            else {
	            	DialogHelper.displayNoInternetDialog(ActivityProfile.this);
	            }
			}});
		}
		else {
			changePasswordToggle.setVisibility(View.GONE);
		}
	}
	
	private void setupChangeName() {
		final User currentUser = UserHandler.getCurrentUser();
		View changeNameToggle = this.findViewById(R.id.ap_change_name);
		// The name section is offered only to accounts without an fbId; otherwise its toggle is
		// hidden.
		if (currentUser.fbId.length() == 0) {
			final View changeNameView = this.findViewById(R.id.ap_change_name_view);
			changeNameToggle.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {ActivityProfile.this.toggleOpenView(changeNameView);}});
			final EditText nameEditText = (EditText)this.findViewById(R.id.ap_change_name_edit_text);
			View changeNameSubmit = this.findViewById(R.id.ap_change_name_button);
			changeNameSubmit.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				if (Util.hasInternet(ActivityProfile.this)) {
					String name = nameEditText.getText().toString();
					// Counts the field's characters as typed, without trimming: "Al" is rejected
					// and "Ann" is sent.
					if (nameEditText.length() > 2) {
						APIHandler.setDialogMessage("Changing name...");
						APIHandler.changeName(ActivityProfile.this, currentUser, name, new Response.Listener<JSONObject>() {public void onResponse(JSONObject response) {
							try {
								User newUser = new User(response);
								UserHandler.setCurrentUser(ActivityProfile.this, newUser);
								DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_name_success_title, R.string.dialog_profile_name_success_message, R.string.global_ok, null);
								ActivityProfile.this.finish();
							}
							catch (JSONException e) {
								e.printStackTrace();
								DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_name_error_title, R.string.dialog_profile_name_error_message, R.string.global_ok, null);
							}
						}}, new Response.ErrorListener() {public void onErrorResponse(VolleyError error) {
							DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_name_error_title, R.string.dialog_profile_name_error_message, R.string.global_ok, null);
						}});
					}
					else {
						DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_name_too_short_title, R.string.dialog_profile_name_too_short_message, R.string.global_ok, null);
					}
				}
				else {
	            	DialogHelper.displayNoInternetDialog(ActivityProfile.this);
	            }
			}});
		}
		else {
			changeNameToggle.setVisibility(View.GONE);
		}
	}
	
	private void setupChangePicture() {
		final User currentUser = UserHandler.getCurrentUser();
		this.changeProfilePictureButton = (Button)this.findViewById(R.id.ap_change_picture);
		// As with the name, picture changes are offered only when fbId is empty; otherwise the
		// button is hidden.
		if (currentUser.fbId.length() == 0) {
			// The current image URL is stored as the button's tag before the button is handed to
			// DownloadProfileImageButtonTask.
			changeProfilePictureButton.setTag(currentUser.imageUrl);
			new DownloadProfileImageButtonTask(this).execute(changeProfilePictureButton);
			final View changePictureView = this.findViewById(R.id.ap_change_picture_view);
			changeProfilePictureButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				ActivityProfile.this.toggleOpenView(changePictureView);
			}});
			
			View takePictureButton = this.findViewById(R.id.ap_change_picture_take);
			takePictureButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				// Each camera launch picks a fresh timestamped file, and its URI is kept in
				// imageFileUri.
				ActivityProfile.this.imageFile = getOutputImageFile();
				// No camera without a folder for the photo (e.g. storage unavailable).
				if (ActivityProfile.this.imageFile == null) return;
				ActivityProfile.this.imageFileUri = Uri.fromFile(ActivityProfile.this.imageFile);
			    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ActivityProfile.this.imageFileUri);
			    ActivityProfile.this.startActivityForResult(cameraIntent, TAKE_PHOTO_REQUEST_CODE);
			}});
			
			View existingPictureButton = this.findViewById(R.id.ap_change_picture_existing);
			existingPictureButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				// ACTION_PICK over the external image store returns the chosen item's URI as the
				// result intent's data, which onActivityResult reads.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				ActivityProfile.this.startActivityForResult(i, EXISTING_PHOTO_REQUEST_CODE);
			}});
			
			View confirmPictureTakenButton = this.findViewById(R.id.ap_change_picture_confirm);
			confirmPictureTakenButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				// imageTaken is tested first. With no saved picture, the none-taken dialog shows
				// whether or not there is a connection; the no-internet dialog appears only once a
				// picture is ready.
				if (ActivityProfile.this.imageTaken && Util.hasInternet(ActivityProfile.this)) {
					APIHandler.setDialogMessage("Uploading Picture...");
					// Uploads imageFile as last saved. On success the response replaces the
					// current user and the screen closes. A bad response or a request error shows
					// the upload error and leaves the picture in place for another try.
					APIHandler.uploadPicture(ActivityProfile.this, currentUser, ActivityProfile.this.imageFile, new Response.Listener<JSONObject>() {public void onResponse(JSONObject response) {
						try {
							User user = new User(response);
							UserHandler.setCurrentUser(ActivityProfile.this, user);
							Util.log(user.imageUrl);
							DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_picture_upload_success_title, R.string.dialog_profile_picture_upload_success_message, R.string.global_ok, null);
							ActivityProfile.this.finish();
						}
						catch (JSONException e) {
							e.printStackTrace();
							DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_picture_upload_error_title, R.string.dialog_profile_picture_upload_error_message, R.string.global_ok, null);
						}
					}}, new Response.ErrorListener() {public void onErrorResponse(VolleyError error) {
						DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_picture_upload_error_title, R.string.dialog_profile_picture_upload_error_message, R.string.global_ok, null);
					}});
				}
				else if (!ActivityProfile.this.imageTaken) {
					DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_picture_none_taken_title, R.string.dialog_profile_picture_none_taken_message, R.string.global_ok, null);
				}
				else {
	            	DialogHelper.displayNoInternetDialog(ActivityProfile.this);
	            }
			}});
		}
		else {
			changeProfilePictureButton.setVisibility(View.GONE);
		}
	}

	private void setupUnlinkFacebookButton() {
		final User currentUser = UserHandler.getCurrentUser();
		View unlinkFacebook = this.findViewById(R.id.ap_unlink_facebook);
		// Shown only when the user has an fbId and Util.isFacebookOpen returns true; otherwise the
		// button is hidden.
		if (currentUser.fbId.length() > 0 && Util.isFacebookOpen()) {
			unlinkFacebook.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				SoundHandler.playButtonClickSound();
	            if (Util.hasInternet(ActivityProfile.this)) {
	            	// The unlink runs only after the user confirms in the two-button dialog; the
	            	// cancel button has no listener.
	            	DialogHelper.twoButtonDialog(ActivityProfile.this, R.string.dialog_profile_unlink_title, R.string.dialog_profile_unlink_message, R.string.dialog_profile_unlink_button, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which) {
	    				// fbId is cleared on the in-memory user before the update is sent, and put back
	    				// if it fails. The Facebook session is closed only after the server accepts the update.
	    				final String fbId = currentUser.fbId;
	    				currentUser.fbId = "";
	    				APIHandler.setDialogMessage("Updating Facebook Details...");
	    				APIHandler.updateUser(ActivityProfile.this, currentUser, new Response.Listener<JSONObject>() {public void onResponse(JSONObject result) {
	    					try {
	    						// After the server accepts, the active Facebook session's token
	    						// information is closed and cleared before the response is parsed
	    						// into the new current user.
	    						Session session = Session.getActiveSession();
	    						session.closeAndClearTokenInformation();
	    						User newUser = new User(result);
	    						UserHandler.setCurrentUser(ActivityProfile.this, newUser);
	    						ActivityProfile.this.finish();
	    					}
	    					catch (JSONException e) {
	    						e.printStackTrace();
	    						DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_unlink_error_title, R.string.dialog_profile_unlink_error_message, R.string.global_ok, null);
	    					}
	    					
	    				}}, new Response.ErrorListener() {public void onErrorResponse(VolleyError error) {
	    					currentUser.fbId = fbId;
	    					DialogHelper.singleButtonDialog(ActivityProfile.this, R.string.dialog_profile_unlink_error_title, R.string.dialog_profile_unlink_error_message, R.string.global_ok, null);
	    				}});
	            	}}, R.string.global_cancel, null);
	            }
	            else {
	            	DialogHelper.displayNoInternetDialog(ActivityProfile.this);
	            }
	        }});
		}
		else {
			unlinkFacebook.setVisibility(View.GONE);
		}
	}
	
	private void restoreState(Bundle savedInstanceState) {
		
	}

	/**
	 * Plays the click sound itself, so the listeners that call it for toggles do not. Only GONE
	 * counts as closed: a VISIBLE or INVISIBLE view becomes GONE.
	 */
	private void toggleOpenView(View view) {
		SoundHandler.playButtonClickSound();
		if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
		else view.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a file path in a subfolder of the shared Pictures directory, creating the folder when
	 * needed and returning null if that fails. The file itself is not created here; the camera
	 * writes it. Names have one-second precision (IMG_ plus yyyyMMdd_HHmmss), so two photos taken
	 * in the same second would share a name.
	 */
	private static File getOutputImageFile() {
		// To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState() before doing this.
		
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
	    if (!mediaStorageDir.exists()) {
	        if (!mediaStorageDir.mkdirs()) {
	            Util.log("failed to create directory");
	            return null;
	        }
	    }
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	    return mediaFile;
	}
	
	/**
	 * Builds the preview bitmap at the size of the button_avatar_outline image. The picture is
	 * clipped to a rounded rectangle inset by profile_picture_margin on every side, and the
	 * outline is drawn on top at full size. pixels is the corner radius.
	 */
	private Drawable getProfilePictureDrawable(Bitmap sourceBitmap, int pixels) {
		Bitmap avatarImageOverlay = BitmapFactory.decodeResource(this.getResources(), R.drawable.button_avatar_outline);
        Bitmap output = Bitmap.createBitmap(avatarImageOverlay.getWidth(), avatarImageOverlay.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        // The source is cropped to the full overlay size and then drawn scaled into destRect,
        // which is two margins smaller in each dimension.
        Bitmap croppedBitmap = this.scaleCenterCrop(sourceBitmap, avatarImageOverlay.getHeight(), avatarImageOverlay.getWidth());
        int marginSize = (int)this.getResources().getDimension(R.dimen.profile_picture_margin);
        Paint paint = new Paint();
        final Rect srcRect = new Rect(0, 0, avatarImageOverlay.getWidth(), avatarImageOverlay.getHeight());
        final Rect destRect = new Rect(marginSize, marginSize, avatarImageOverlay.getWidth() - marginSize, avatarImageOverlay.getHeight() - marginSize);
        final Rect croppedRect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());

        RectF rectF = new RectF(destRect);
        float roundPx = pixels;
        paint.setAntiAlias(true);
        // Clears to transparent, so everything outside the rounded rectangle stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The gray fill only serves as a mask. With SRC_IN, the picture drawn next keeps pixels
        // only where this rectangle was painted and takes their alpha, so the corners come out
        // round.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(croppedBitmap, croppedRect, destRect, paint);
        // Drawn with no paint, so the default source-over mode applies and the outline sits over
        // the clipped picture.
        canvas.drawBitmap(avatarImageOverlay, srcRect, srcRect, null);
		return new BitmapDrawable(this.getResources(), output);
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
	 * outHeight; the second decodes pixels at the power-of-two sample size from
	 * calculateInSampleSize, which keeps memory low for large photos. The result is center-cropped
	 * to an avatar_widthSize square.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap scaleFileToProfilePictureBitmap(String picturePath) {
		int avatarSize = (int)this.getResources().getDimension(R.dimen.avatar_widthSize);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, decodeFile returns no pixels and only fills in the size
	    // fields of options.
	    @SuppressWarnings("unused")
		Bitmap bm = BitmapFactory.decodeFile(picturePath, options);
	    options.inSampleSize = calculateInSampleSize(options, avatarSize, avatarSize);
	    options.inJustDecodeBounds = false;
	    bm = BitmapFactory.decodeFile(picturePath, options);
	    
		return scaleCenterCrop(bm, avatarSize, avatarSize);
	}
	
	/**
	 * Doubles the sample size while both halved dimensions, divided by it, stay above the request,
	 * so neither decoded side drops below the request unless the original was already smaller.
	 * Example: 4000×3000 to 200×200 halves to 2000×1500. Size 2 gives 1000×750 and 4 gives
	 * 500×375; at 8, 1500/8 = 187 fails the height test, so 8 is returned and the decode is about
	 * 500×375. An image within the request returns 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
		    }
		}
		return inSampleSize;
	}

	/**
	 * Example: 500×375 into 200×200 gives ratios 0.4 and 0.533, so the scale is 0.533 and the
	 * scaled size is about 267×200. left is about -33, so roughly 33 px are cut from each side.
	 * The new bitmap takes the source's config.
	 */
	private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
		final int sourceWidth = source.getWidth();
	    final int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger
	    // of these two.
	    final float xScale = (float) newWidth / sourceWidth;
	    final float yScale = (float) newHeight / sourceHeight;
	    final float scale = Math.max(xScale, yScale);

	    // Now get the size of the source bitmap when scaled
	    final float scaledWidth = scale * sourceWidth;
	    final float scaledHeight = scale * sourceHeight;

	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    final float left = (newWidth - scaledWidth) / 2;
	    final float top = (newHeight - scaledHeight) / 2;

	    // The target rectangle for the new, scaled version of the source bitmap will now
	    // be
	    final RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    final Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    final Canvas canvas = new Canvas(dest);
	    // A null source rectangle draws the whole bitmap scaled into targetRect; parts with
	    // negative coordinates or past the edge fall outside the canvas and are cut off.
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
}
