/*
 * Crash screen shown after an uncaught exception: it inflates the crash layout, and tapping the
 * close area finishes this screen and then ends the process.
 */
package br.com.elnoza.integrador.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import br.com.elnoza.integrador.R;

public class CustomDialogCrash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_crash);

        LinearLayout llBtnClose = (LinearLayout) findViewById(R.id.llBtnClose);
        llBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialogCrash.this.finish();
                // Ends the whole process rather than only closing this screen.
                System.exit(0);
            }
        });
    }
}
