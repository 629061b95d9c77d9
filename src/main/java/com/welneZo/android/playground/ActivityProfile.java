/*
 * Shows and edits the signed-in user's profile: name, email, PayPal id, avatar, four preference
 * switches and a list of purchased tests. onCreate makes two SQLExecutor calls and waits on get()
 * for each, then fills the views from the shared Data holder, reading the user from
 * Data.usersList.get(0) and the tests from Data.purchaseTestList. Each switch writes its setting
 * both into a static flag on Data and into Data.sPref. A new avatar goes through the crop library
 * into onActivityResult, which downsamples the picture, keeps it in Data as a JPEG stream and
 * sends it with SQLExecutor. Password changes are checked against the cached password field, and
 * an edited PayPal id is sent only in onDestroy.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class ActivityProfile extends AppCompatActivity
{
    EditText paypal;
    ImageView photo;
    /**
     * Copy of the stored password, loaded in onCreate; changePass validates against it and
     * replaces it after a successful change.
     */
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_v2);
        setTitle(R.string.title_profile);


        TextView userName = findViewById(R.id.tvProfileUserName);
        TextView userEmail = findViewById(R.id.tvProfileUserEmail);
        Switch showQuestions = findViewById(R.id.cbProfileConfirmations);
        Switch showHints = findViewById(R.id.cbShowHints);
        Switch useAutoAuth = findViewById(R.id.cbUseGoogleAutoAuth);
        Switch useFingerprintAuth = findViewById(R.id.cbUseFingerprintAuth);
        photo = findViewById(R.id.ivUserPhoto);
        paypal = findViewById(R.id.etPayPal);

        try
        {
            SQLExecutor executor = new SQLExecutor();
            // The "6" call with Data.userId has to finish before the reads below, all of which
            // take the user from index 0 of Data.usersList.
            executor.execute("6", Data.userId);
            executor.get();
        }
        catch (ExecutionException | InterruptedException e)
        {
            e.printStackTrace();
        }
        paypal.setText(Data.usersList.get(0).get("paypal_id"));
        userName.setText(Data.usersList.get(0).get("name"));
        userEmail.setText(Data.usersList.get(0).get("email"));
        password = Data.usersList.get(0).get("password");
        showQuestions.setChecked(Data.isShowConfirmation);
        showHints.setChecked(Data.isShowHints);
        useAutoAuth.setChecked(Data.isUseGoogleAutoAuth);
        useFingerprintAuth.setChecked(Data.isUseFingerprintAuth);
        // The avatar is decoded from Data.imageAvatarStream only when the user's image column is
        // non-empty; otherwise the layout's own image stays.
        if (!Data.usersList.get(0).get("image").equals(""))
            photo.setImageBitmap(BitmapFactory.decodeStream(Data.imageAvatarStream));

        showQuestions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (Data.isAudioOn)
                            Data.mpButton.start();
                        // Each switch stores 1 or 0 as an int in the preferences and mirrors the
                        // boolean in Data, so code that reads Data sees the change at once while
                        // apply() writes the preferences in the background.
                        SharedPreferences.Editor editor = Data.sPref.edit();
                        editor.putInt("show_confirms", isChecked ? 1 : 0);
                        Data.isShowConfirmation = isChecked;
                        editor.apply();
                    }
        });

        showHints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                SharedPreferences.Editor editor = Data.sPref.edit();
                editor.putInt("show_hints", isChecked ? 1 : 0);
                Data.isShowHints = isChecked;
                editor.apply();
            }
        });

        useAutoAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                SharedPreferences.Editor editor = Data.sPref.edit();
                // The key is spelled "avto_auth"; anything that reads this preference has to use
                // the same spelling.
                editor.putInt("avto_auth", isChecked ? 1 : 0);
                Data.isUseGoogleAutoAuth = isChecked;
                editor.apply();
            }
        });

        useFingerprintAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                if (isChecked)
                {
                    FingerprintManager fingerprintManager = (FingerprintManager) getApplicationContext().getSystemService(FINGERPRINT_SERVICE);
                    // Enabling saves the flag, together with the user's email and password under
                    // "user_login" and "user_password", only when fingerprint hardware is
                    // detected; without it nothing is written.
                    if (fingerprintManager.isHardwareDetected())
                    {
                        SharedPreferences.Editor editor = Data.sPref.edit();
                        editor.putInt("fingerprint_auth", 1);
                        editor.putString("user_login", Data.usersList.get(0).get("email"));
                        editor.putString("user_password", Data.usersList.get(0).get("password"));
                        Data.isUseFingerprintAuth = true;
                        editor.apply();
                    }
                }
                else
                {
                    SharedPreferences.Editor editor = Data.sPref.edit();
                    editor.putInt("fingerprint_auth", 0);
                    Data.isUseFingerprintAuth = false;
                    editor.apply();
                }
            }
        });

        ListView purchasedTestsList = findViewById(R.id.lvPurchasedTest);
        SQLExecutor executor = new SQLExecutor();
        // The "151" call takes no arguments; Data.purchaseTestList is read only after get()
        // returns.
        executor.execute("151");
        try
        {
            executor.get();
        }
        catch (ExecutionException | InterruptedException e)
        {
            e.printStackTrace();
        }


        // The header row is added, and the "no bought tests" text hidden, only when the list has
        // entries; with an empty list the text stays visible above an empty list view.
        if (Data.purchaseTestList.size() > 0)
        {
            ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.item_purchased_test_header, purchasedTestsList, false);
            purchasedTestsList.addHeaderView(header, null, false);
            findViewById(R.id.tvNoBoughtTest).setVisibility(View.GONE);
        }
        AdapterPurchasedTests adapter = new AdapterPurchasedTests(this, Data.purchaseTestList,
                R.layout.item_purchased_test, new String[0], new int[0]);
        purchasedTestsList.setAdapter(adapter);
        purchasedTestsList.setDividerHeight(0);

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, and that case
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (Data.isAudioOn) Data.mpButton.start();
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void chooseAvatar(View view)
    {
        if (Data.isAudioOn) Data.mpButton.start();
        // When write access to storage is not granted, a toast is shown and the cropper never
        // starts; this method does not ask for the permission itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this, R.string.toast_allow_access_to_device, Toast.LENGTH_LONG).show();
            return;
        }
        // The cropper enforces a 4:3 aspect ratio, and its result comes back through
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setAspectRatio(4, 3)
                .start(this);
    }

    public void changePass(View view)
    {
        if (Data.isAudioOn) Data.mpButton.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_password_change, null);
        builder.setView(dialogView);

        final EditText passOld = dialogView.findViewById(R.id.etChangePassOld);
        final EditText pass1 = dialogView.findViewById(R.id.etChangePass1);
        final EditText pass2 = dialogView.findViewById(R.id.etChangePass2);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is toggled on for the dialog; each exit path other than the validation
        // failures toggles it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                // Checks run in a fixed order: all three fields filled, then the old password
                // matching the cached value, then the two new fields matching. The first failure
                // shows its toast and rebuilds the dialog through changePass(view), which shows
                // empty fields.
                if (passOld.getText().toString().equals("") || pass1.getText().toString().equals("") || pass2.getText().toString().equals(""))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.hint_pass_not_filled), Toast.LENGTH_LONG).show();
                    changePass(view);
                    return;
                }
                if (!passOld.getText().toString().equals(password))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.incorrect_current_pass), Toast.LENGTH_LONG).show();
                    changePass(view);
                    return;
                }
                if (!pass1.getText().toString().equals(pass2.getText().toString()))
                {
                    Toast.makeText(getApplicationContext(), R.string.toast_registr_pass_dont_match, Toast.LENGTH_LONG).show();
                    changePass(view);
                    return;
                }

                SQLExecutor executor = new SQLExecutor();
                // The new password is saved against the email held in Data.usersList, using the
                // same "31" call as password recovery.
                executor.execute("31", Data.usersList.get(0).get("email"), pass1.getText().toString());
                try
                {
                    executor.get();
                }
                catch (ExecutionException | InterruptedException e)
                {
                    e.printStackTrace();
                }
                if (Data.CONNECTION_FAILED)
                {
                    Toast.makeText(getApplicationContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    return;
                }
                // The cached value is updated so that a second change in the same session checks
                // against the new password.
                password = pass1.getText().toString();
                Toast.makeText(getApplicationContext(), R.string.toast_completed, Toast.LENGTH_LONG).show();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        AlertDialog dialog2 = builder.create();
        dialog2.show();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result returns before the request code is checked at all.
        if (resultCode == RESULT_CANCELED)
        {
            return;
        }
        // 203: crop activity request
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)
            {
                Uri resultUri = result.getUriContent();
                // The cropped URI is shown at once; the smaller decoded copy below is the one that
                // gets stored and uploaded.
                photo.setImageURI(resultUri);

                try
                {
                    Data.imageAvatarStream = bitmap2InputStream(decodeImageFile(resultUri));
                    // For a ByteArrayInputStream, available() is the full byte count of the JPEG,
                    // because nothing has been read from it yet.
                    Data.imageAvatarSize = Data.imageAvatarStream.available();

                    SQLExecutor executor = new SQLExecutor();
                    // The upload gets "129", "users" and the user id; the new image and its size
                    // reach it only through the Data fields set just above.
                    executor.execute("129", "users", Data.userId);
                    executor.get();

                    // After the upload returns, the result code
                    // ActivityTeacherCabinet.AVATAR_UPDATE is set for the activity that started
                    // this one.
                    setResult(ActivityTeacherCabinet.AVATAR_UPDATE);
                }
                catch (IOException | InterruptedException | ExecutionException e)
                {
                    e.printStackTrace();
                }
            }
            // 204: crop error result
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                result.getError().printStackTrace();
            }
        }

    }
    /**
     * The bitmap is compressed to JPEG at quality 100 in memory, and the bytes are wrapped so they
     * can be read back as a stream.
     */
    public InputStream bitmap2InputStream(Bitmap bm)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return new ByteArrayInputStream(b);
    }

    /**
     * Decodes the image in two passes. The first reads only its bounds; the second decodes with a
     * power-of-two inSampleSize, chosen so the image is not shrunk much below 70 dp on either
     * side.
     */
    private Bitmap decodeImageFile(Uri uri) throws IOException
    {
        // Decode image size only
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Each pass opens a new stream, because the bounds pass has already consumed the first
        // one; try-with-resources closes each stream.
        try (InputStream in = getApplicationContext().getContentResolver().openInputStream(uri))
        {
            BitmapFactory.decodeStream(in, null, o);
        }

        // The new size we want to scale to
        int px = (int) (getResources().getDisplayMetrics().density * 70f);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true)
        {
            // The scale keeps doubling while both halved sides stay at least px. With density 2
            // (px 140) and a 1200x900 image: scale 2 gives 300x225 after halving, so it doubles
            // again; scale 4 gives 150x112, and 112 < 140 stops the loop at scale 4, about
            // 300x225. If the bounds pass fails, outWidth is -1 and the loop stops at scale 1.
            if (width_tmp / scale / 2 < px || height_tmp / scale / 2 < px)
            { // Remember: use int division before comparison!
                break;
            }
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        try (InputStream in = getApplicationContext().getContentResolver().openInputStream(uri))
        {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
            return bitmap;
        }
    }

    public void signOut(View view)
    {
        // Google sign-out runs only when a Google account is signed in. ActivityAuthorization is
        // then started in both cases, without finishing this activity.
        if (GoogleSignIn.getLastSignedInAccount(this) != null)
        {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            mGoogleSignInClient.signOut();
        }
        Intent intent = new Intent(this, ActivityAuthorization.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {

        // An edited PayPal id is sent only when the field differs from the loaded paypal_id. The
        // "150" call gets the email and the new id, and Data.userPayPal is updated; get() is not
        // called here.
        if (!Data.usersList.get(0).get("paypal_id").equals(paypal.getText().toString()))
        {
            SQLExecutor executor = new SQLExecutor();
            executor.execute("150", Data.usersList.get(0).get("email"), paypal.getText().toString());
            Data.userPayPal = paypal.getText().toString();
        }
        super.onDestroy();
    }

    public void showPayPalInfo(View view)
    {
        Toast.makeText(getApplicationContext(), getString(R.string.toast_paypal_info), Toast.LENGTH_LONG).show();
    }
}
