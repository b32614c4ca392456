/*
 * Runs the login screen: attemptLogin checks the typed fields, saves the username and starts a
 * LoginTask. The task's background step, performLogin, posts the credentials as JSON to the
 * server, and its onPostExecute opens the next screen or shows the error. performLogin writes the
 * reply's captchaRequired, csId and twoFactorAuth values into the fields captchaRequired,
 * captchaSessionId and twoFactorRequired. Later steps read them: onPostExecute picks SMSActivity
 * or WebViewShell from twoFactorRequired, and showErrorDialog and refreshCaptcha use the other two
 * to ask for and fetch a captcha image for the next try.
 */
package tr.com.prisabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Captcha session id taken from the last login reply's csId; empty until a reply carries one,
     * and placed in the captchaImg URL by refreshCaptcha.
     */
    String captchaSessionId = "";

    Button loginButton;
    EditText usernameText;
    EditText passwordText;
    EditText captchaText;
    ImageView captchaImage;
    ImageView refreshCaptchaButton;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor preferencesEditor;

    ConstraintLayout loginLayout;

    /**
     * Starts false from the constructor, so the first attempt needs no captcha; afterwards it
     * mirrors the last parsed reply's captchaRequired and gates the captcha check in attemptLogin,
     * the userCaptchaText request field and the captcha reload after an error dialog.
     */
    Boolean captchaRequired;
    /**
     * Kept from the last reply that had twoFactorAuth; a reply without that key leaves the earlier
     * value in place.
     */
    Boolean twoFactorRequired = false;

    boolean loggedIn;

    private static SecureRandom random = new SecureRandom();

    public LoginActivity() {
        AppState.getInstance();
        captchaRequired = false;
    }

    /**
     * Checks username, then password, then captcha (only while captchaRequired) and stops at the
     * first empty one, showing its message and focusing that field; when all pass it saves the
     * username and starts a fresh LoginTask, since an AsyncTask instance can be executed only
     * once.
     */
    private void attemptLogin() {

        EditText inputField = null;

        //usernameText, passwordText ve captchaText inputlarının texti
        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();
        String captchaSessionCodeUser = captchaText.getText().toString();

        if (username.length() == 0) {
            String msg = "Lütfen kullanıcı kodunu giriniz.";
            showErrorDialog(msg);
            inputField = usernameText;
        } else if (password.length() == 0) {
            String msg = "Lütfen şifrenizi giriniz.";
            showErrorDialog(msg);
            inputField = passwordText;
        } //Captcha Sorgulama
        else if (captchaRequired == true && captchaSessionCodeUser.length() == 0) {
            String msg = "Lütfen doğrulama kodunu giriniz.";
            showErrorDialog(msg);
            inputField = captchaText;
        } else {
            try {
                // Store values at the time of the login attempt.
                preferencesEditor = getSharedPreferences("LoginPersonInfo", MODE_PRIVATE).edit();
                preferencesEditor.putString("username", username);
                // commit writes synchronously, so the username is stored before the request starts
                // and is kept even if the login then fails; onCreate reads it back to prefill the
                // field.
                preferencesEditor.commit();

                final LoginTask loginTask = new LoginTask();
                loginTask.execute();

            } catch (Exception ex) {
                showErrorDialog(ex.toString());
            }
        }

        // Only the validation branches set inputField, so focus moves only when a required field
        // was empty.
        if (inputField != null) {
            inputField.requestFocus();
        }

    }

    /**
     * login işlemini gerçekleştiren metot
     */
    private String performLogin() {
        String username = ((EditText) findViewById(R.id.usernameText)).getText().toString();
        String password = ((EditText) findViewById(R.id.userpasswordText)).getText().toString();

        // Stays null and is returned when the status is not 200 or any exception is caught; only
        // the 200 branch returns earlier, with "success" or the server's msg, and onPostExecute
        // turns null into a generic toast.
        String message = null;


        // Obtain an HttpClient to connect using.
        final DefaultHttpClient httpClient = HttpClientHolder.getClient();
        final HttpPost httpPost = new HttpPost(ServerConfig.baseUrl + "/mFaturaGUI/NewNativeHandler");

        try {
            JSONObject jsonObject = new JSONObject();


            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("mPlatformType", "Android");
            // The key is the one MyFirebaseInstanceIDService.onNewToken writes the Firebase token
            // under.
            String deviceToken = new PreferencesStore(getApplicationContext()).getDeviceToken("deviceToken");
            jsonObject.put("pushNotificationToken", deviceToken);

            // Added only while the previous reply demanded a captcha.
            if (captchaRequired) {
                jsonObject.put("userCaptchaText", captchaText.getText().toString());
            }

            // The body is form-encoded, with operation=login and the JSON text as the parameters
            // field, not sent as raw JSON.
            final List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("operation", "login"));
            nameValuePairs.add(new BasicNameValuePair("parameters", jsonObject.toString()));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            Log.v("LoginActivity", httpPost.getURI().toString());

            HttpResponse httpResponse = httpClient.execute(httpPost);

            StringBuilder builder = new StringBuilder();
            StatusLine statusLine = httpResponse.getStatusLine();
            Log.v("LoginActivity", statusLine.getProtocolVersion() + ": " + statusLine.getStatusCode() + " --- " + statusLine.getReasonPhrase());

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                InputStream content = httpResponse.getEntity().getContent();

                // Lines are joined with no separator, which is enough for a single JSON document.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                Log.v("LoginActivity", builder.toString());
                JSONObject jo = new JSONObject(builder.toString());

                final Boolean successValue = jo.getBoolean("success");
                final JSONObject data = jo.getJSONObject("data");
                // Read before the success check, so a failed reply also updates captchaRequired,
                // and a reply lacking data or data.captchaRequired ends in the JSONException path
                // and null. Example:
                // {"success":false,"data":{"captchaRequired":true,"csId":"abc"},"msg":"m"} sets
                // captchaRequired true and captchaSessionId to abc and returns m, so the error
                // dialog's Tamam button then loads captchaImg?cid=abc.
                captchaRequired = data.getBoolean("captchaRequired");

                // Without csId the previous captcha session id is kept.
                if (data.has("csId")) {
                    captchaSessionId = data.getString("csId");
                }

                //iki faktörlü doğrulama için gerekli kontrol
                if (data.has("twoFactorAuth")) {
                    twoFactorRequired = data.getBoolean("twoFactorAuth");
                }

                if (successValue == true) {
                    return "success";
                } else {
                    if (captchaRequired && captchaSessionId == null && captchaSessionId.equals("")) {
                        Toast.makeText(LoginActivity.this, "csId boş ya da null geliyor..", Toast.LENGTH_SHORT).show();
                        return null;
                    } else {
                        // A failed reply must carry msg at the top level; without it getString
                        // throws and the method returns null.
                        return jo.getString("msg");
                    }
                }
            } else {
                // Frees the client's single connection for the next request.
                EntityUtils.consume(httpResponse.getEntity());
                Log.e(LoginActivity.class.toString(), "Failed JSON object");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public void setupLoginButton() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    /**
     * login butonunun layout’tan kaydırılması için kullanılan metot
     */
    public void setLoginButtonBias(float bias) {
        // verticalBias places the button between its vertical constraints, 0 at the top and 1 at
        // the bottom; onCreate sets 0.6 and refreshCaptcha 0.89 to move it below the captcha
        // views. The cast needs the button's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) loginButton.getLayoutParams();
        buttonParams.verticalBias = bias;

        loginButton.setLayoutParams(buttonParams);
    }

    /**
     * Hata dialogu
     */
    public void showErrorDialog(String alertMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Hata");
        alertDialog.setMessage(alertMessage);
        // When the last reply required a captcha, Tamam clears the old answer and reloads the
        // image for the same session without cmd=refresh; validation errors use this dialog too,
        // so they also reload it.
        alertDialog.setButton("Tamam", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (captchaRequired) {
                    captchaText.setText("");
                    refreshCaptcha(false);
                }
                return;
            }
        });
        alertDialog.show();
    }

    /**
     * Captcha işlemleri için kullanılan metot
     * refresh true ise alınan captcha değiştirilir.
     */
    public void refreshCaptcha(boolean refresh) {
        // Shows the captcha image, its refresh button and input, and moves the login button down
        // even if the fetch then fails; refresh true adds cmd=refresh for the current
        // captchaSessionId. The image is read on the calling thread, and on IOException the
        // previous bitmap stays.
        captchaImage.setVisibility(ImageView.VISIBLE);
        refreshCaptchaButton.setVisibility(ImageView.VISIBLE);
        captchaText.setVisibility(EditText.VISIBLE);
        setLoginButtonBias(0.89f);
        try {
            String url = "";
            if (refresh == true) {
                url = ServerConfig.baseUrl + "/yonetim/captchaImg?cid=" + captchaSessionId + "&cmd=refresh";
            } else {
                url = ServerConfig.baseUrl + "/yonetim/captchaImg?cid=" + captchaSessionId;
            }
            final URL imageUrl = new URL(url);
            InputStream captchaStream = imageUrl.openConnection().getInputStream();
            // decodeStream returns null for data it cannot decode, which clears the image view.
            Bitmap bmp = BitmapFactory.decodeStream(captchaStream);
            captchaStream.close();
            captchaImage.setImageBitmap(bmp);
            loginLayout.invalidate();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts StrictMode's default ban on network access from the main thread, which
        // refreshCaptcha depends on when called from the click listeners.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_login);

        usernameText = findViewById(R.id.usernameText);
        passwordText = findViewById(R.id.userpasswordText);
        captchaText = findViewById(R.id.captchaText);
        captchaImage = findViewById(R.id.captcha);
        refreshCaptchaButton = findViewById(R.id.refreshCaptch);
        refreshCaptchaButton.setImageResource(R.mipmap.refresh);
        loginLayout = findViewById(R.id.consLogin);

        loginButton = findViewById(R.id.login_button);
        captchaImage.setImageResource(R.mipmap.refresh);
        setLoginButtonBias(0.6f);
        sharedPreferences = getSharedPreferences("LoginPersonInfo", MODE_PRIVATE);
        // Prefills the username saved by the last attemptLogin; empty on first launch.
        usernameText.setText(sharedPreferences.getString("username", ""));
        setupLoginButton();

        TextView myText = findViewById(R.id.textView8);
        // Lets links in this text view respond to taps.
        myText.setMovementMethod(LinkMovementMethod.getInstance());

        //refreshCaptcha butonun yapacağı işler
        refreshCaptchaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshCaptcha(true);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * One instance per attempt: onPreExecute shows a spinner, doInBackground runs performLogin off
     * the UI thread, and onPostExecute dismisses the spinner in every branch before acting on the
     * result.
     */
    class LoginTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);

        @Override
        protected String doInBackground(final String... arguments) {

            return performLogin();
        }

        /**
         * Exception oluşması durumunda "onPostExecute" methodunun içine giriyoruz ve parametre olarak "null" değerini alıyoruz["DefaultHttpClient ve UrlEncodedFormEntity"]
         * Herşey yolundaysa  "onPostExecute" bloğu içerisinde  "success" u dinliyoruz
         *
         * @param message the object to display
         */
        @Override
        protected void onPostExecute(String message) {
            if (message == null) {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "İşleminiz teknik bir nedenden dolayı gerçekleştirilemiyor. Lütfen Daha sonra tekrar deneyin..", Toast.LENGTH_LONG).show();
                return;
            }

            if (message.equals("success")) {
                progressDialog.dismiss();
                loggedIn = true;
                Intent intent;
                // twoFactorRequired comes from the same reply; the SMSActivity path skips the
                // cookie sync, while CookieSyncHelper.syncCookies always runs before WebViewShell
                // is started.
                if (twoFactorRequired) {
                    intent = new Intent(LoginActivity.this, SMSActivity.class);
                } else {
                    CookieSyncHelper cookieSyncHelper = new CookieSyncHelper();
                    cookieSyncHelper.syncCookies(getApplicationContext());
                    intent = new Intent(LoginActivity.this, WebViewShell.class);
                }
                startActivity(intent);
            } else {
                progressDialog.dismiss();
                showErrorDialog(message);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable lets the user close the spinner with back, but nothing cancels the task,
            // so onPostExecute still runs.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
