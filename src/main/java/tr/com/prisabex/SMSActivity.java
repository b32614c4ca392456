/*
 * Screen where the user enters an SMS activation code. The button checks the code's length, then
 * an AsyncTask posts the code with operation checkSms through the shared HTTP client, copies the
 * client's cookies into the WebView jar and SessionCookies, and parses the JSON reply. On success
 * it fills SessionInfo and opens WebViewShell; otherwise it shows the server's message or a fixed
 * fallback message in an error dialog. The lock and cookieStore fields keep the client's cookie
 * store across checks made from one instance of this activity.
 */
package tr.com.prisabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends Activity {

    /**
     * Guards the capture of cookieStore; each activity instance has its own lock, so it orders
     * only tasks started from this screen.
     */
    private Object lock;
    /**
     * Null until the first reply; after that it is pushed back onto the shared client instead of
     * being read from it again.
     */
    private CookieStore cookieStore;

    public SMSActivity() {
        lock = new Object();
        cookieStore = null;
    }
    /**
     * Runs on the background thread. Returns null when the server confirms the code, the server's
     * msg text when it rejects the code, and the fixed fallback message on a non-200 status or any
     * exception; SmsCheckTask treats null, and only null, as success.
     */
    private String smsKod() {
        EditText smsKodInput = findViewById(R.id.sms_kod);
        String smsKodInputString = smsKodInput.getText().toString();
        // http client holder
        HttpClient httpClient = HttpClientHolder.getClient();
        // The handler path is appended to ServerConfig.baseUrl, so changing that field also
        // changes where this request goes.
        HttpPost request = new HttpPost(ServerConfig.baseUrl + "/mFaturaGUI/NewNativeHandler");
        try {

            // json object parameters
            JSONObject jsonObjectParameters = new JSONObject();
            jsonObjectParameters.put("smsActivationKey", smsKodInputString);
            // list params
            List<NameValuePair> postValues = new ArrayList<NameValuePair>();
            postValues.add(new BasicNameValuePair("operation", "checkSms"));
            // The form body has two fields: operation=checkSms, and parameters holding a JSON
            // string such as {"smsActivationKey":"123456"}; UrlEncodedFormEntity URL-encodes both.
            postValues.add(new BasicNameValuePair("parameters", jsonObjectParameters.toString()));

            request.setEntity(new UrlEncodedFormEntity(postValues));
            // Executing on the shared client stores any cookies the reply sets in its cookie
            // store, which the block below copies.
            HttpResponse response = httpClient.execute(request);

            // Cookies are copied before the status is checked, so they reach the WebView and
            // SessionCookies even when the reply is an error.
            synchronized (lock) {
                if (cookieStore == null) {
                    cookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
                } else {
                    ((DefaultHttpClient) httpClient).setCookieStore(cookieStore);
                }
            }

            // Reset old Cookies on the Webview
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            List<Cookie> cookies = cookieStore.getCookies();

            SessionCookies sessionCookies = SessionCookies.getInstance();

            // Existing WebView cookies are removed before the client's cookies are added, so stale
            // cookies from an earlier session are dropped.
            cookieManager.removeAllCookie();
            CookieSyncManager.createInstance(getApplicationContext());

            // Set New Cookies on Webview
            if (cookies != null) {
                String cookieString;
                for (Cookie cookie : cookies) {
                    cookieString = cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain();
                    cookieManager.setCookie(cookie.getDomain(), cookieString);

                    // Create Session
                    sessionCookies.setCookies(cookies);
                    Log.d("CookieURL", cookie.getName() + "; Domain=" + cookie.getDomain());
                }
            }

            StringBuilder builder = new StringBuilder();
            // Only a 200 reply has its body read; other statuses consume the entity, which
            // releases the connection, and fall through to the fallback message.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = response.getEntity();
                InputStream content = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // Lines are joined without separators, which does not affect JSON parsing.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                // Expected reply: a boolean success plus either data or msg.
                JSONObject object = new JSONObject(builder.toString());

                // A missing success key throws JSONException, which is caught below and produces
                // the fallback message.
                Boolean success = object.getBoolean("success");

                if (success) {
                    // data is read as a string and parsed again, so it works whether it arrives as
                    // a nested object or as a JSON-encoded string.
                    JSONObject data = new JSONObject(object.getString("data"));

                    SessionInfo userDetails = SessionInfo.getInstance();
                    // Any missing key among these four throws JSONException; SessionInfo can then
                    // be partly filled while the method returns the fallback message.
                    userDetails.setLastLoginTime(data.getString("lastSuccessfullLoginTime"));
                    userDetails.setLastUnsuccessfulAccess(data.getString("lastUnsuccessfullAccessTime"));
                    userDetails.setName(data.getString("name"));
                    userDetails.setSurname(data.getString("surname"));
                    return null;

                } else {
                    String errorMessage = object.getString("msg");
                    return errorMessage;
                }
            } else {
                EntityUtils.consume(response.getEntity());
                Log.e(SMSActivity.class.toString(), "Failed JSON object");
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after a non-200 status or any caught exception.
        return "İşleminiz teknik bir nedenden dolayı gerçekleştirilemiyor. Lütfen Daha sonra tekrar deneyin..";
    }
    /**
     * Runs on the UI thread. An empty code or one shorter than six characters raises an alert and
     * puts focus back on the field; for example, 5 characters fails the second check, and 6 or
     * more start the request.
     */
    private void submitActivation() {
        EditText smsKodInput = findViewById(R.id.sms_kod);

        if (smsKodInput.length() == 0) {
            showAlert("SMS kodunu giriniz.");
            smsKodInput.requestFocus();
            return;
        }

        if (smsKodInput.length() < 6) {
            showAlert("Aktivasyon kodu geçersiz.");
            smsKodInput.requestFocus();
            return;
        }

        // A new task is created on each press, since an AsyncTask instance can be executed only
        // once.
        SmsCheckTask smsCheck = new SmsCheckTask();
        smsCheck.execute();
    }

    /* Shows an error message */
    public void showAlert(String message) {
        // The title and button text are fixed; the button's listener does nothing, and pressing it
        // closes the dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Hata");
        alertDialog.setMessage(message);

        alertDialog.setButton("Tamam", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the sms_kod field and btn_aktivaston button looked up in this
        // class.
        setContentView(R.layout.activity_sms);

        Button button = findViewById(R.id.btn_aktivaston);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitActivation();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.login; returning true makes the menu show.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is reported as handled but does nothing.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves smsKod off the UI thread and shows a spinner while it runs; the String result is null
     * on success, otherwise the message to show.
     */
    class SmsCheckTask extends AsyncTask<String, String, String> {

        /**
         * Built together with the task, so each check gets its own dialog tied to this activity.
         */
        ProgressDialog progressDialog = new ProgressDialog(SMSActivity.this);

        @Override
        protected String doInBackground(String... params) {
            return smsKod();
        }

        @Override
        protected void onPostExecute(String response) {

            // On null, WebViewShell opens and finds the cookies just stored in SessionCookies; any
            // other result is shown as an error.
            if (response == null) {
                progressDialog.dismiss();
                Intent intent = new Intent(SMSActivity.this, WebViewShell.class);
                startActivity(intent);
            } else {
                progressDialog.dismiss();
                showAlert(response);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only hides the dialog; nothing stops the request, and onPostExecute still
            // runs when it ends.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
