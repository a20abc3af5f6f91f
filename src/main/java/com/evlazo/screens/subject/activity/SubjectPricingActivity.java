/*
 * Shows the subject pricing screen by inflating activity_pricing_subject and looking up three text
 * views by id.
 */
package com.evlazo.screens.subject.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.evlazo.R;

public class SubjectPricingActivity extends AppCompatActivity {

    private TextView strike1View;
    private TextView strike2View;
    private TextView strike3View;

    /**
     * One StrikethroughSpan is created when the class loads and is shared by every instance of
     * this activity.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pricing_subject);
        strike1View = (TextView)findViewById(R.id.strike_1);
        strike2View = (TextView)findViewById(R.id.strike_2);
        strike3View = (TextView)findViewById(R.id.strike_3);
    }

}
