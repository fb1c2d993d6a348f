/*
 * An activity that only runs the default AppCompatActivity creation and sets no content view.
 */
package br.com.elnoza.integrador.network;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TestServices extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
