/*
 * Lets the user build a knock code from four buttons and store it under the "knockcode" key of the
 * private "Settings" preferences, which the knock-code service reads. The draft in code starts
 * from the stored value. Each button appends one letter and show_code redraws the label. Save
 * commits the draft, and reset clears both the stored value and the draft.
 */
package com.taldedex.batterysaverpokemongopro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class KnockCodeActivity extends AppCompatActivity {
    private Button buttonA,buttonB,buttonC,buttonD,save,reset;
    /**
     * Working draft of the code: the four button listeners append letters to it, and it is only
     * persisted when save is pressed.
     */
    private String code="";
    private TextView current_code;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logoactionbar);
        actionBar.setTitle("   Battery Saver for Go PRO!");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        setContentView(R.layout.knockcode);

        buttonA = (Button) findViewById(R.id.buttonA);
        buttonB = (Button) findViewById(R.id.buttonB);
        buttonC = (Button) findViewById(R.id.buttonC);
        buttonD = (Button) findViewById(R.id.buttonD);

        save = (Button) findViewById(R.id.buttonsave);
        reset = (Button) findViewById(R.id.buttonreset);

        current_code = (TextView) findViewById(R.id.current_code);
        final Vibrator vb=(Vibrator)getSystemService(VIBRATOR_SERVICE);

        current_code.setText(" " + sharedPreferences.getString("knockcode", "").toUpperCase());
        // The draft starts from the stored code in upper case, but taps append lower-case letters,
        // so a stored "AB" plus a tap on C gives "ABc". The service compares both sides in upper
        // case, so the mixed case does not matter there.
        code = sharedPreferences.getString("knockcode", "").toUpperCase();
        buttonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code += "a";
                vb.vibrate(50);
                // show_code renders the draft upper-cased with a leading space, matching the text
                // set from preferences in onCreate.
                show_code();
            }
        });

        buttonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code += "b";
                vb.vibrate(50);
                show_code();
            }
        });


        buttonC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code += "c";
                vb.vibrate(50);
                show_code();
            }
        });

        buttonD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code += "d";
                vb.vibrate(50);
                show_code();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPreferencesEditor.putString("knockcode",code);
                // commit writes synchronously, so the code is stored before the confirmation toast
                // is shown.
                sharedPreferencesEditor.commit();
                show_code();
                Toast.makeText(getApplicationContext(),R.string.knockcode_saved,Toast.LENGTH_SHORT).show();
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPreferencesEditor.putString("knockcode","");
                sharedPreferencesEditor.commit();
                // Clearing the draft too keeps a later save from writing back the code that was
                // just removed.
                code="";
                show_code();
            }
        });
    }

    private void show_code() {
        current_code.setText(" " + code.toUpperCase());
    }
}
