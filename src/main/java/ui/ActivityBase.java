package ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the app's screens that carry their own Toolbar as the action bar.
 */
public class ActivityBase extends AppCompatActivity {

    /** Uses the layout's Toolbar as this screen's action bar. */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
