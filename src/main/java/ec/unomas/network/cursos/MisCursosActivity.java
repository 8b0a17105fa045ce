/*
 * Displays the activity_mis_cursos layout as its whole screen, with no further setup, state or
 * behavior of its own in code.
 */
package ec.unomas.network.cursos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.network.R;

public class MisCursosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_cursos);
    }
}
