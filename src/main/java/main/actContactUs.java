/*
 * Contact screen with links that open the dialer, a web page, an email app and Telegram channels,
 * plus a message form. The name and email from a successful send are stored in SettingsStore and
 * filled back in on the next visit. Send runs a chain of checks, shows a loading dialog and posts
 * the form with Volley; both response callbacks dismiss that dialog. A name of exactly
 * "getDevAndRegId" puts the device id and the Firebase token into the description box instead of
 * sending anything.
 */
package main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import customs.LoadingDialogs;
import customs.ToastHelper;

import ir.farahang.sorna.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////   Contact US Here   ////////////////////////////////////////
public class actContactUs extends Activity {
    /**
     * Form views are kept as fields because both the send listener and the response callback read
     * or clear them.
     */
    SettingsStore settings;
    TextView nameView, emailView, descriptionView;
    Dialog loadingDialog;
    Activity activity;

    //on create method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);
        // Kept so the anonymous listeners can hand an Activity to LoadingDialogs.
        activity = this;
        settings = new SettingsStore(this);
        //add color to statusBar in lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.appMainColor));
        }

        findViewById(R.id.tvCall51).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
                Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
                phoneCallIntent.setData(Uri.parse("tel:" + getString(R.string.phone1)));
                startActivity(phoneCallIntent);
            }
        });
        findViewById(R.id.tvCall21).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);
                phoneCallIntent.setData(Uri.parse("tel:" + getString(R.string.phone2)));
                startActivity(phoneCallIntent);
            }
        });
        findViewById(R.id.tvWebAddress).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://station.example/"));
                startActivity(intent);
            }
        });
        findViewById(R.id.tvEmail).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The "message/rfc822" type limits the chooser to email apps; when none is
                // installed startActivity throws ActivityNotFoundException and the second snackbar
                // is shown instead.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.farahangEmail)});
                try {
                    startActivity(intent);
                    final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "در حال ارسال ایمیل...", Snackbar.LENGTH_LONG);
                    snackbar.show();
                } catch (ActivityNotFoundException ex) {
                    final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "هیچ نرم افزار ایمیلی نصب نشده است.", Snackbar.LENGTH_LONG);
                    snackbar.show();
                }

            }
        });
        findViewById(R.id.llSornaNews).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/" + getString(R.string.sornanews).replace("@", "")));
                startActivity(intent);
            }
        });
        findViewById(R.id.llSorna24).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/" + getString(R.string.sorna24).replace("@", "")));
                startActivity(intent);
            }
        });
        findViewById(R.id.llRadioSorna).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://telegram.me/" + getString(R.string.radiosorna).replace("@", "")));
                startActivity(intent);
            }
        });

        nameView = findViewById(R.id.etName);
        // SettingsStore returns "" for a missing key, so an empty value means no name has been
        // saved yet.
        if (!settings.getString("contactName").isEmpty()) {
            nameView.setText(settings.getString("contactName"));
        }

        emailView = findViewById(R.id.etEmail);
        if (!settings.getString("contactEmail").isEmpty()) {
            emailView.setText(settings.getString("contactEmail"));
        }

        descriptionView = findViewById(R.id.etDescription);

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String emailText = emailView.getText().toString();
                if (emailText.isEmpty()) {
                    emailText = "no@Email.com";
                }
                if (descriptionView.getText().length() < 1) {
                    descriptionView.setText("");
                }
                // This branch runs only when the name is exactly "getDevAndRegId" and a Firebase
                // token exists; otherwise that name goes through the normal checks like any other.
                if (nameView.getText().length() > 0 && nameView.getText().toString().equals("getDevAndRegId")
                        && FirebaseInstanceId.getInstance().getToken() != null) {
                    String deviceIds = ("Device Id = " + new SettingsStore(getApplicationContext()).getString("DEVICE_ID")) + "\n\n" + ("Register Id = " + FirebaseInstanceId.getInstance().getToken()) + "\n";
                    descriptionView.setText(deviceIds);
                } else {
                    // Checks run in order: name present, description not empty, network available,
                    // email well formed. The first one that fails shows its toast and nothing is
                    // sent.
                    if (nameView.getText().length() < 1) {
                        new ToastHelper().showToast(getApplicationContext(), getString(R.string.nameError), getString(R.string.iconInfo));
                    } else if (!descriptionView.getText().toString().isEmpty()) {
                        if (new NetworkChecker(getApplicationContext()).isConnectingToNetwork()) {
                            if (Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
                                settings.setString("contactName", nameView.getText().toString());
                                if (!emailText.equals("no@Email.com")) {
                                    settings.setString("contactEmail", emailView.getText().toString());
                                }
                                // The dialog is created before the request so either callback can
                                // dismiss it.
                                loadingDialog = new LoadingDialogs().plsDialog(activity);
                                //post the message to the contact API
                                sendMessage(nameView.getText().toString(), emailText, getString(R.string.title) + descriptionView.getText().toString());
                            } else {
                                new ToastHelper().showToast(getApplicationContext(), getString(R.string.emailError), getString(R.string.iconInfo));
                            }
                        } else {
                            new ToastHelper().showToast(getApplicationContext(), getString(R.string.checkConnection), getString(R.string.iconInfo));
                        }
                    } else {
                        new ToastHelper().showToast(getApplicationContext(), getString(R.string.textErr), getString(R.string.iconInfo));
                    }
                }
            }
        });

    }

    /**
     * Posts name, email and body as form fields. A JSON reply always shows its "message" text, and
     * a true "result" clears all three fields. If "message" or "result" is missing or the reply is
     * not JSON, a generic error toast is shown. The loading dialog is dismissed before parsing, so
     * it closes in every case.
     */
    void sendMessage(final String name, final String email, final String body) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://station.example/api/v2/contact/send", new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    JSONObject obj = new JSONObject(response);
                    new ToastHelper().showToast(getApplicationContext(), obj.getString("message"), getString(R.string.iconInfo));
                    if (obj.getBoolean("result")) {
                        nameView.setText("");
                        emailView.setText("");
                        descriptionView.setText("");
                    }

                } catch (JSONException e) {
                    new ToastHelper().showToast(getApplicationContext(), getString(R.string.Error1), getString(R.string.iconInfo));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                new ToastHelper().showToast(getApplicationContext(), getString(R.string.Error1), getString(R.string.iconInfo));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("email", email);
                // A fixed app version suffix is added to every body.
                params.put("body", body + " - \n\n" + "نسخه برنامه : (40)" + "1.95");
                // Both values are "" when nothing has been stored under these keys.
                params.put("pass", new SettingsStore(actContactUs.this).getString("secPa3"));
                params.put("devid", new SettingsStore(getApplicationContext()).getString("DEVICE_ID"));
                return params;
            }
        };
        // A new request queue is created for each send.
        Volley.newRequestQueue(this).add(request);
    }
}
