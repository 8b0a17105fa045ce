/*
 * Decides where a launch goes and then always finishes itself. A deep link to links.app.example
 * whose path contains "join" opens JoinActivity with sponsor and side extras when no session
 * exists, or MainActivity with a toast when one does. Any other launch opens MainActivity when
 * logged in, passing along the intent's extras, or LoginActivity otherwise.
 */
package ec.unomas.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.utils.SessionManager;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check login
        boolean showMain = false;

        SessionManager session = new SessionManager(getApplicationContext());

        Uri data = getIntent().getData();
        if (data != null){
            String host = getIntent().getData().getHost();
            String route = getIntent().getData().getPath();
            String referral = getIntent().getData().getLastPathSegment();
            // Only this host with "join" in the path starts the signup flow; every other link
            // falls through to the normal start below.
            if (host.equals("links.app.example") && route.contains("join")){
                int logged = 0;
                if (session.isLoggedIn()){
                    // Ya tiene session!
                    logged = 1;
                }
                if (logged == 1){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.should_close_session_to_signup),Toast.LENGTH_SHORT).show();
                    Intent welcoming = new Intent(this,MainActivity.class);
                    startActivity(welcoming);
                }
                else {
                    Intent welcoming = new Intent(getApplicationContext(),JoinActivity.class);
                    // For path "/join/abc/A", the last segment "A" is the side and splitting on
                    // "/" gives ["", "join", "abc", "A"], so parts[2] "abc" is the sponsor.
                    if (referral.equals("A") || referral.equals("B")){
                        String link = getIntent().getData().getPath();
                        String[] parts = link.split("/");
                        String sponsor = parts[2];
                        welcoming.putExtra("sponsor",sponsor);
                        welcoming.putExtra("lado",referral.toUpperCase());
                    }
                    else {
                        // Any other last segment is taken as the sponsor itself, with side "X".
                        welcoming.putExtra("sponsor",referral);
                        welcoming.putExtra("lado","X");
                    }
                    startActivity(welcoming);
                }
            }
            else {
                showMain = true;
            }
        }
        else {
            showMain = true;
        }

        if (showMain) {
            if (session.isLoggedIn()){
                Intent main = new Intent(this,MainActivity.class);
                // Copies the launching intent's extras so MainActivity receives whatever the
                // launch carried.
                main.putExtras(getIntent());
                startActivity(main);
            }
            else {
                Intent login = new Intent(this,LoginActivity.class);
                startActivity(login);
            }
        }

        // Runs on every path, so this screen never stays in the back stack.
        finish();
    }
}
