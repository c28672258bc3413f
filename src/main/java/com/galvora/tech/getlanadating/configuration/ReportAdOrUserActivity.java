/*
 * Reads both extras once in onCreate and keeps them final for the send handler, and titles the
 * screen with the report type. Send trims the reason and refuses an empty one with an error
 * dialog. Otherwise it builds a report row holding a pointer to the reported user, the current
 * user, the type and the reason, and saves it in the background. On success a dialog confirms, and
 * its OK button closes the screen. On failure the server's message is shown, and the typed reason
 * stays for another try.
 */
package com.galvora.tech.getlanadating.configuration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Lets the current user report another user. Opened with the extras "userObjectID" (the user
 * reported) and "reportType" (what is reported). The user writes a reason; a report row is saved,
 * and the server marks the reported user on each new report.
 */
public class ReportAdOrUserActivity extends AppCompatActivity {

    EditText reasonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_ad_or_user);

        Bundle extras = getIntent().getExtras();
        // Both values are read once here and captured by the send handler.
        final String userObjectId = extras.getString("userObjectID");
        final String reportType = extras.getString("reportType");

        TextView titleText = findViewById(R.id.repTitleTxt);
        // The title is the report title string, a space, then the type as passed; for example, a
        // type "user" gives the title string followed by " user".
        titleText.setText(getString(R.string.reportTitle) + " " + reportType);
        reasonText = findViewById(R.id.repReasonTxt);

        Button backButt = findViewById(R.id.repBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button sendButt = findViewById(R.id.repSendButt);
        sendButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so that a reason of only spaces counts as empty.
                String reason = reasonText.getText().toString().trim();
                if (reason.isEmpty()) {
                    Configs.showErrorDialog(getString(R.string.reportNoReason), ReportAdOrUserActivity.this);
                    return;
                }
                ParseObject report = new ParseObject(Configs.classReports);
                // createWithoutData builds the pointer from the id alone, so the reported user is
                // never fetched here.
                report.put(Configs.keyReportedUser, ParseObject.createWithoutData(Configs.classUser, userObjectId));
                report.put(Configs.keyReportedBy, ParseUser.getCurrentUser());
                report.put(Configs.keyReportType, reportType);
                report.put(Configs.keyReportReason, reason);
                report.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Returning early skips the success dialog; the screen stays open with the
                        // reason still typed.
                        if (e != null) {
                            Configs.showErrorDialog(e.getMessage(), ReportAdOrUserActivity.this);
                            return;
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(ReportAdOrUserActivity.this);
                        alert.setMessage(R.string.reportSent);
                        alert.setTitle(R.string.app_name);
                        // finish runs only from this button, so the user sees the confirmation
                        // before the screen closes.
                        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alert.setIcon(R.drawable.logo);
                        alert.create().show();
                    }
                });
            }
        });
    }
}
