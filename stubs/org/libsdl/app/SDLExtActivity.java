// Stand-in for the emulator: SDL with a native core and renderer, which is not rebuilt here.
// It only shows, as text, the ROM it was started with (the intent's data URI).
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDLExtActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textViewRom = new TextView(this);
        textViewRom.setText(String.valueOf(getIntent().getData()));
        setContentView(textViewRom);
    }
}
